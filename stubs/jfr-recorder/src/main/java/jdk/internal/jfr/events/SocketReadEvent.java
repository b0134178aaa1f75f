/*
 * Stand-in for the flight recorder's socket read event, with the fields IoTracer sets.
 */
package jdk.internal.jfr.events;

import com.oracle.jrockit.jfr.EventToken;
import com.oracle.jrockit.jfr.TimedEvent;

public final class SocketReadEvent extends TimedEvent {
    public String host;
    public String address;
    public int port;
    public long bytesRead;
    public int timeout;

    public SocketReadEvent(final EventToken token) {
        super(token);
    }
}
