package com.belrinor.bluetoothmesh.adk.internal.util;

import android.os.Handler;
import android.os.Looper;

import com.belrinor.bluetoothmesh.adk.BluetoothMeshException;
import com.belrinor.bluetoothmesh.adk_low.ApiException;

import java.util.concurrent.CountDownLatch;

/**
 * Runs stack calls on the main thread, which the native stack is driven from, and waits for them.
 */
public class MainThreadRunner {

    public void run(ApiExceptionThrowingRunnable runnable) throws ApiException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        ApiException[] failure = new ApiException[1];
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                runnable.run();
            } catch (ApiException e) {
                failure[0] = e;
            }
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    public void runRethrowing(ApiExceptionThrowingRunnable runnable) throws BluetoothMeshException {
        try {
            run(runnable);
        } catch (ApiException e) {
            throw new BluetoothMeshException(e);
        }
    }
}
