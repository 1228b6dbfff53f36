package com.torvevio.soudan.sonlikaer;

/**
 * Work that a screen runs in the background and drops with its service binding.
 */
public abstract class BackgroundTask
{
}
