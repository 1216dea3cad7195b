// Stand-in for the EasyPlayer RTSP client (a native video player that can't be had here).
// The player runs only with a licence key, and this stand-in holds no licence: it refuses every key.
// play() starts no stream and sends RESULT_KEY_REFUSED instead of the video size's code (2), and
// there is no frame for saveBitmapInFile to save.
package org.easydarwin.video;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;

public class EasyPlayerClient {
    /** Sent to the result receiver when play() is refused for the key. */
    public static final int RESULT_KEY_REFUSED = -1;

    private final ResultReceiver receiver;

    public interface I420DataCallback {
    }

    public EasyPlayerClient(Context context, String key, TextureView view, ResultReceiver receiver, I420DataCallback callback) {
        this.receiver = receiver;
    }

    public void play(String url, boolean audioEnabled) {
        Log.e("EasyPlayerClient", "licence key refused, not playing " + url);
        if (receiver != null) {
            receiver.send(RESULT_KEY_REFUSED, null);
        }
    }

    public void stop() {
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
        throw new IOException("no stream: the licence key was refused");
    }
}
