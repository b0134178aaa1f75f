/*
 * Stand-in for the flight recorder's timed event: it times its begin and end, and commit hands a
 * copy of it, fields and times, to the recording when it is to be written.
 */
package com.oracle.jrockit.jfr;

import java.lang.reflect.Field;

public abstract class TimedEvent implements Cloneable {
    private final EventToken token;
    private long startTime;
    private long endTime;

    protected TimedEvent(final EventToken token) {
        this.token = token;
    }

    public void reset() {
        startTime = 0;
        endTime = 0;
    }

    public void begin() {
        startTime = System.nanoTime();
        endTime = 0;
    }

    public void end() {
        endTime = System.nanoTime();
    }

    /** Whether the event is enabled and has been timed from begin to end. */
    public boolean shouldWrite() {
        return token.isEnabled() && startTime != 0 && endTime != 0;
    }

    public void commit() {
        if (shouldWrite()) {
            try {
                token.getProducer().record((TimedEvent) clone());
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e);
            }
        }
    }

    public long getDuration() {
        return endTime - startTime;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append(" duration=").append(getDuration()).append("ns");
        for (Field f : getClass().getFields()) {
            try {
                sb.append(' ').append(f.getName()).append('=').append(f.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}
