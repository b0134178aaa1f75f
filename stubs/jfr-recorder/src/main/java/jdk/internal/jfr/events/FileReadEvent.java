/*
 * Stand-in for the flight recorder's file read event, with the fields IoTracer sets.
 */
package jdk.internal.jfr.events;

import com.oracle.jrockit.jfr.EventToken;
import com.oracle.jrockit.jfr.TimedEvent;

public final class FileReadEvent extends TimedEvent {
    public String path;
    public long bytesRead;

    public FileReadEvent(final EventToken token) {
        super(token);
    }
}
