/*
 * Stand-in for the flight recorder's event token: says whether its event is enabled and leads a
 * committed event to its producer's recording.
 */
package com.oracle.jrockit.jfr;

public class EventToken {
    private final Producer producer;
    private volatile boolean enabled = true;

    EventToken(final Producer producer) {
        this.producer = producer;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    Producer getProducer() {
        return producer;
    }
}
