/*
 * Thread that hosts a Looper for a ScannerHandler. The latch makes getHandler wait until run has
 * created the handler, so other threads never get null during start-up.
 */
package com.alrivia.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
final class ScannerThread extends Thread {
    private final ScannerActivityBase activity;
    private final CountDownLatch handlerLatch;
    private Handler handler;

    ScannerThread(ScannerActivityBase activity) {
        this.activity = activity;
        handlerLatch = new CountDownLatch(1);
    }

    Handler getHandler() {
        try {
            // Blocks until run counts down, so the thread must have been started. If the wait is
            // interrupted, the handler may still be null.
            handlerLatch.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new ScannerHandler(activity);
        // The count-down comes after the assignment, so a waiter released by the latch sees the
        // handler.
        handlerLatch.countDown();
        Looper.loop();
    }
}
