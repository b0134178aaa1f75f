/*
 * Stand-in for the flight recorder's file write event, with the fields IoTracer sets.
 */
package jdk.internal.jfr.events;

import com.oracle.jrockit.jfr.EventToken;
import com.oracle.jrockit.jfr.TimedEvent;

public final class FileWriteEvent extends TimedEvent {
    public String path;
    public long bytesWritten;

    public FileWriteEvent(final EventToken token) {
        super(token);
    }
}
