/*
 * Stand-in for the entry point of the QQ open SDK, which no package registry serves (see README).
 * It cannot hand a share to QQ, so it reports through the listener why the share did not go.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "QQ", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "Qzone", params, listener);
    }

    private void share(Activity activity, String target, Bundle params, IUiListener listener) {
        String what = target + " share of " + params.getString("targetUrl") + " (app " + appId + ")";
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            listener.onError(new UiError(what + ": this stand-in cannot hand it to QQ"));
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(what + ": QQ is not installed"));
        }
    }
}
