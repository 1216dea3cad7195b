// Stand-in for the EasyPlayer RTSP client (a native video player that can't be had here).
// It renders nothing: play() reports the stream as started (result code 2) without reading it,
// so the size is 0x0 and the codec unknown, and there is never a frame to save.
package org.easydarwin.video;

import android.content.Context;
import android.os.ResultReceiver;
import android.view.TextureView;

import java.io.IOException;

public class EasyPlayerClient {
    private final ResultReceiver receiver;
    private String url;

    public interface I420DataCallback {
    }

    public EasyPlayerClient(Context context, String key, TextureView view, ResultReceiver receiver, I420DataCallback callback) {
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

    public void saveBitmapInFile(String path) throws IOException {
        throw new IOException("no frame to save" + (url == null ? "" : " from " + url));
    }
}
