/*
 * One shared atomic counter starting at 1000 hands out 1001, 1002 and so on, distinct across
 * threads within one process.
 */
package com.torvevio.soudan.sonlikaer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        return lastCode.incrementAndGet();
    }
}
