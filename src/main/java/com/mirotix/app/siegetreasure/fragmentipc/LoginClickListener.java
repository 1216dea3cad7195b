/*
 * Copies the dialog's username and password into the fragment, shows a progress message, and runs
 * LoginRunnable on the fragment's executor, which reads those fields from the fragment.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
    final LoginDialogShowListener outer;

    LoginClickListener(LoginDialogShowListener loginDialogShowListener) {
        outer = loginDialogShowListener;
    }

    @Override
    public void onClick(View view) {
        outer.fragment.username = outer.usernameInput.getText().toString();
        outer.fragment.password = outer.passwordInput.getText().toString();
        outer.fragment.showProgress("正在登录，请等待...");
        outer.fragment.executor.execute(new LoginRunnable(this));
    }
}
