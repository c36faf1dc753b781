/*
 * Runs a Runnable on the Android main thread: at once when the caller is already there, otherwise
 * by posting it to the main Looper's queue.
 */
package net.raltevo.mobile.data;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static void runOnMainThread(Runnable runnable) {
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();

        if (myLooper == mainLooper) {
            runnable.run();
        } else {
            Handler handler = new Handler(mainLooper);
            handler.post(runnable);
        }
    }
}
