// Stand-in for the EasyPlayer RTSP client (a native video player that can't be had here).
// It renders nothing: play() reports the stream as started (result code 2) without reading it,
// so the size is 0x0 and the codec unknown, and the frame it saves is that empty (black) picture.
package org.easydarwin.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ResultReceiver;
import android.view.TextureView;

import java.io.FileOutputStream;
import java.io.IOException;

public class EasyPlayerClient {
    private final TextureView view;
    private final ResultReceiver receiver;
    private String url;

    public interface I420DataCallback {
    }

    public EasyPlayerClient(Context context, String key, TextureView view, ResultReceiver receiver, I420DataCallback callback) {
        this.view = view;
        this.receiver = receiver;
    }

    public void play(String url, boolean audioEnabled) {
        this.url = url;
        if (receiver != null) {
            receiver.send(2, null);
        }
    }

    public void stop() {
        url = null;
    }

    public short getWidth() {
        return 0;
    }

    public short getHeight() {
        return 0;
    }

    public String getCodec() {
        return "";
    }

    /**
     * Saves the frame on show as a JPEG: nothing is rendered, so a black picture of the view's size.
     */
    public void saveBitmapInFile(String path) throws IOException {
        if (url == null) {
            throw new IOException("no stream playing");
        }
        Bitmap frame = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG not written");
            }
        }
    }
}
