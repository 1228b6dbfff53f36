/*
 * Declares a single player type, STREAM.
 */
package com.torvevio.soudan.sonlikaer;

/**
 * How audio is played: streamed, or from a downloaded copy where the cache holds one.
 */
public enum PlayerType
{
    STREAM
}
