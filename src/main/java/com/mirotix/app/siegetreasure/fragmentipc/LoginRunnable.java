/*
 * Performs the login on the executor using the credentials stored on the fragment, picking a
 * client by marker text in selectedDevice, and reports the outcome through uiHandler messages and
 * toasts.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Log;

class LoginRunnable implements Runnable {
    final LoginClickListener outer;

    LoginRunnable(LoginClickListener loginClickListener) {
        outer = loginClickListener;
    }

    public void run() {
        IpcPreviewFragment out = outer.outer.fragment;
        try {
            // Markers are checked in order, so a name containing both vendor markers takes the
            // first branch; each branch stores the returned info map and its own mode value.
            if (out.selectedDevice.contains("Dahua")) {
                out.deviceInfo = out.dahuaCamera.login(out.selectedDevice, out.username, out.password);
                out.mode = 21;
            } else if (out.selectedDevice.contains("HIKVISION")) {
                out.deviceInfo = out.hikvisionCamera.login(out.selectedDevice, out.username, out.password);
                out.mode = 22;
            } else  {
                out.deviceInfo = out.deviceSearcher.login(out.selectedDevice, out.username, out.password);
                // If deviceSearcher returns an empty result, the login falls back to
                // OnvifDeviceClient with the same credentials.
                if (out.deviceInfo.isEmpty()) {
                    out.deviceInfo = OnvifDeviceClient.getInstance().connectDevice(out.selectedDevice, out.username, out.password);
                }
                out.mode=20;
                // Audio is turned on only for a device-name marker or the ONVIF_IPNC manufacturer;
                // every other device in this branch has it turned off.
                if (out.selectedDevice.contains("TOPSEE") || "ONVIF_IPNC".equals(out.deviceInfo.get("Manufacturer"))) {
                    out.audioEnabled = true;
                } else {
                    out.audioEnabled = false;
                }
                Log.e(out.logTag, "测试是否含有topsee:" + out.selectedDevice + "是否包含：" + out.audioEnabled);
            }

            Log.e(out.logTag, "搜索时manufacturer:" + out.deviceInfo.get("Manufacturer"));
            // Reached only when no login call threw.
            out.uiHandler.sendEmptyMessage(19);
            out.uiHandler.sendEmptyMessage(-3);
        } catch (Exception e) {
            // The first client's nonzero lastError takes precedence; otherwise a zero lastError on
            // the second client is shown as wrong credentials, and a nonzero one as its mapped
            // message.
            if (out.dahuaCamera.lastError != 0) {
                out.showToast(ErrorMessages.getDahuaErrorMessage(out.dahuaCamera.lastError));

        } else if (out.hikvisionCamera.lastError == 0) {
                e.printStackTrace();
                out.showToast("用户名或密码错误");
            } else out.showToast(ErrorMessages.getHikvisionErrorMessage(out.hikvisionCamera.lastError));
        } finally {
            // Sent whether the login succeeded or failed.
            out.uiHandler.sendEmptyMessage(-2);
        }
    }
}
