/*
 * Lets a caller on any thread get a task onto the main thread; on the main thread the task
 * finishes before the call returns.
 */
package com.ixlerel.huawei_push_platform.util;

import android.os.Handler;
import android.os.Looper;

public class CommonUtil {
    /** Runs the task on the main thread: at once when called there, else posted to it. */
    public static void runMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            // A new Handler is made per call, and posted tasks run later, in posting order, on the
            // main looper.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
