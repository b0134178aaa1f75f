/*
 * Stand-in for the flight recorder's event producer: it registers event classes, giving each an
 * enabled token, and keeps the recording that committed events are handed to.
 */
package com.oracle.jrockit.jfr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Producer {
    private final String name;
    private final Map<Class<?>, EventToken> tokens = new LinkedHashMap<Class<?>, EventToken>();
    private final List<TimedEvent> recording = Collections.synchronizedList(new ArrayList<TimedEvent>());

    public Producer(final String name) {
        this.name = name;
    }

    public synchronized EventToken addEvent(final Class<? extends TimedEvent> eventClass) {
        final EventToken token = new EventToken(this);
        tokens.put(eventClass, token);
        return token;
    }

    /** The token of a registered event class, or null. */
    public synchronized EventToken getToken(final Class<?> eventClass) {
        return tokens.get(eventClass);
    }

    /** The events committed so far, oldest first. */
    public List<TimedEvent> getRecording() {
        synchronized (recording) {
            return new ArrayList<TimedEvent>(recording);
        }
    }

    void record(final TimedEvent event) {
        recording.add(event);
    }

    @Override
    public String toString() {
        return name;
    }
}
