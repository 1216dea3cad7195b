/*
 * Logs a message at a chosen level and shows it as a short toast, replacing any toast still
 * showing.
 */
package app.gallery;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class ToastUtils {

    private static Toast currentToast;

    public static final void showToast(Activity activity, String msg) {
        showLoggedToast(activity, msg, null);
    }

    public static final void showLoggedToast(final Activity activity, final String msg, String logLevel) {
        // Only "w" and "e" select warning or error; null or any other value logs at debug.
        if ("w".equals(logLevel)) {
            Log.w("sdkDemo", msg);
        } else if ("e".equals(logLevel)) {
            Log.e("sdkDemo", msg);
        } else {
            Log.d("sdkDemo", msg);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // currentToast is only touched on the UI thread, so cancelling the previous toast
                // here keeps a single toast on screen.
                if (currentToast != null) {
                    currentToast.cancel();
                    currentToast = null;
                }

                currentToast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                currentToast.show();
            }
        });
    }
}
