/*
 * Prepares the set-IP dialog each time it is shown. It reloads the remembered passwords, fills in
 * defaults, and offers the passwords as suggestions. It then replaces the OK button's click
 * handling with SetIpClickListener, so the dialog stays open when input is wrong instead of
 * closing on every press.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

class SetIpDialogShowListener implements DialogInterface.OnShowListener {
    final IpcPreviewFragment fragment;
    final EditText usernameInput;
    final EditText startIpInput;
    final EditText lastOctetInput;
    final AutoCompleteTextView passwordInput;

    SetIpDialogShowListener(IpcPreviewFragment ipcPreviewFragment, EditText editText, EditText editText1, EditText editText2, AutoCompleteTextView autoCompleteTextView) {
        fragment=ipcPreviewFragment;
        usernameInput=editText;
        startIpInput=editText1;
        lastOctetInput=editText2;
        passwordInput=autoCompleteTextView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onShow(DialogInterface dialog) {
        // Runs before the adapter is built, so the suggestions include passwords saved since the
        // last time the dialog was shown.
        fragment.loadPasswords();
        usernameInput.setText("admin");
        startIpInput.setText("");
        lastOctetInput.setText("1");
        ArrayAdapter<String> passwordAdapter = new ArrayAdapter<>(fragment.activity, android.R.layout.simple_list_item_1, fragment.passwords);
        passwordInput.setAdapter(passwordAdapter);

        // Dialog buttons exist only after the dialog is shown, which is why this is done in
        // onShow.
        Button okButton = fragment.setIpDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new SetIpClickListener(this));
    }
}
