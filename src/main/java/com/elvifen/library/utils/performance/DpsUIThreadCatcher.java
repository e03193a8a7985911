/*
 * Warns when the calling code runs on the main thread while performance logging is enabled. The
 * warning names the calling method and is followed by a few outer stack frames.
 */
package com.elvifen.library.utils.performance;

import android.os.Looper;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

public class DpsUIThreadCatcher {

    // below values allow quickly adjust the desired stack information
    private static int STACK_DEPTH = 4;
    // index 3 is the caller of catchMeIfYouCan()
    private static int STACK_BEGIN_INDEX = 3;

    public static void catchMeIfYouCan() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                int _stackIndex = STACK_BEGIN_INDEX;
                // With begin 3 and depth 4, frames 3 to 6 are read: frame 3 supplies the names in
                // the warning, and frames 4 to 6 are logged as raw lines.
                int _stackEndIndex = STACK_BEGIN_INDEX + STACK_DEPTH;
                // getStackTrace lists frames innermost first, so rising indexes walk outward from
                // the caller.
                StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                StackTraceElement e = stes[_stackIndex++];
                String methodName = e.getMethodName();
                String className = e.getClassName();
                DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);
                while (_stackIndex < _stackEndIndex) {
                    e = stes[_stackIndex];
                    DpsLog.w(DpsLogCategory.PERFORMANCE, e.toString());
                    _stackIndex++;
                }
            }
        }
    }
}
