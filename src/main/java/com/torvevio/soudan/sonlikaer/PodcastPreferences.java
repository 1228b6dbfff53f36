/*
 * Reads the player type from the default shared preferences, STREAM when unset; valueOf needs the
 * stored string to name a PlayerType constant.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
