/*
 * Hands out increasing codes from 1000. The AtomicInteger keeps them distinct across threads, and
 * the count restarts with each process.
 */
package com.selratia.ensay;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes. Each call gives a new one, so a PendingIntent made with flags 0
 * never reuses an older one with its old extras.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
