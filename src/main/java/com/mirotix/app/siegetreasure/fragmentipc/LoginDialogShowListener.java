/*
 * Prepares the login dialog once it is shown: it prefills the username, offers the fragment's
 * passwords as completions for the password field, and attaches LoginClickListener to the positive
 * button.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

class LoginDialogShowListener implements DialogInterface.OnShowListener {
    final IpcPreviewFragment fragment;
    final EditText usernameInput;
    final AutoCompleteTextView passwordInput;

    LoginDialogShowListener(IpcPreviewFragment ipcPreviewFragment, EditText usernameInput, AutoCompleteTextView passwordInput) {
        fragment=ipcPreviewFragment;
        this.usernameInput=usernameInput;
        this.passwordInput=passwordInput;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onShow(DialogInterface dialog) {
        fragment.loadPasswords();
        usernameInput.setText("admin");
        ArrayAdapter<String> passwordAdapter = new ArrayAdapter<>(fragment.activity, android.R.layout.simple_list_item_1, fragment.passwords);
        passwordInput.setAdapter(passwordAdapter);

        // The dialog's buttons exist only once it is shown, hence onShow; a listener set directly
        // on the button replaces the default positive handling, which would dismiss the dialog.
        Button loginButton = fragment.loginDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        loginButton.setOnClickListener(new LoginClickListener(this));
    }
}
