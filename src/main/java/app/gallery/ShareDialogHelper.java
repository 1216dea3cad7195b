/*
 * Builds a confirmation dialog that, when accepted, opens the system chooser to send one image Uri
 * to another app. A single eagerly created instance is shared, and each dialog carries its own
 * context and Uri in its listener.
 */
package app.gallery;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class ShareDialogHelper {

    private static final ShareDialogHelper instance = new ShareDialogHelper();

    private ShareDialogHelper() {
    }

    public static ShareDialogHelper getInstance() {
        return instance;
    }

    public Dialog createShareDialog(Context context, Uri imageUri) {
        return new AlertDialog.Builder(context)
                .setTitle("是否分享？")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new ShareClickListener(context, imageUri))
                .create();
    }

    private class ShareClickListener implements DialogInterface.OnClickListener {

        private Context context;
        private Uri uri;

        public ShareClickListener(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // The image travels as a stream extra. The read grant lets the chosen app open a
            // content Uri, such as one from FileUtils.toUri.
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, "发送图片到："));
        }
    }
}
