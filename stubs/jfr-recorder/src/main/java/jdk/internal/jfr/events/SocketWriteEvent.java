/*
 * Stand-in for the flight recorder's socket write event, with the fields IoTracer sets.
 */
package jdk.internal.jfr.events;

import com.oracle.jrockit.jfr.EventToken;
import com.oracle.jrockit.jfr.TimedEvent;

public final class SocketWriteEvent extends TimedEvent {
    public String host;
    public String address;
    public int port;
    public long bytesWritten;

    public SocketWriteEvent(final EventToken token) {
        super(token);
    }
}
