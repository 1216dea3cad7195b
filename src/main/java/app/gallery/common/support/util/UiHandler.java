package app.gallery.common.support.util;

import android.os.Handler;
import android.os.Looper;

/** A handler of the main thread, for work that has to run on the UI thread. */
public class UiHandler {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static Handler get() {
        return HANDLER;
    }
}
