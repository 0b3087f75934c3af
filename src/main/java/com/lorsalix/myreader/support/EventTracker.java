package com.lorsalix.myreader.support;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts the app's events (and their total time, where one is given) for the statistics screen.
 */
public class EventTracker {
    private static final EventTracker instance = new EventTracker();
    private final Map<String, long[]> events = new TreeMap<>();

    public static EventTracker getInstance() {
        return instance;
    }

    public void logEvent(String name) {
        logEvent(name, 0);
    }

    public synchronized void logEvent(String name, long millis) {
        long[] e = events.get(name);
        if (e == null)
            events.put(name, e = new long[2]);
        e[0]++;
        e[1] += millis;
        Log.d("EventTracker", name + " " + millis);
    }

    /** Each event's name with its count and total time, in name order. */
    public synchronized Map<String, long[]> getEvents() {
        Map<String, long[]> copy = new TreeMap<>();
        for (Map.Entry<String, long[]> e : events.entrySet())
            copy.put(e.getKey(), e.getValue().clone());
        return copy;
    }

}
