package com.torvevio.soudan.sonlikaer;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: events are only written to the log.
 */
public final class Analytics
{
    private Analytics()
    {
    }

    static void logEvent(String category, String action, String label)
    {
        Log.i("Analytics", "event " + category + " / " + action + " / " + label);
    }

    static void logAction(String category, String action, String label)
    {
        Log.i("Analytics", "action " + category + " / " + action + " / " + label);
    }
}
