/*
 * Shows a subtitle string in the text view and restyles it on every call. The text is 14sp normal
 * weight on a translucent black background, on one line or wrapped as the caller chose. The view
 * is made visible before the text is set.
 */
package veg.mediaplayer.sdk;

import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

class ShowTextSubtitleTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    final String finalSubtitleString;
    final boolean single_line;

    ShowTextSubtitleTask(final MediaPlayer mediaPlayer, final String finalSubtitleString, final boolean is_single_line){
        this.mediaPlayer = mediaPlayer;
        this.finalSubtitleString = finalSubtitleString;
        this.single_line = is_single_line;
    }

    @Override
    public void run() {
        if (DebugGuard.LOG) Log.v("MediaPlayer", "OnReceiveSubtitle: subtitleTextView: " + finalSubtitleString + " single_line " + single_line);
        this.mediaPlayer.subtitleTextView.setVisibility(View.VISIBLE);
        // When true, the text is kept to one line; when false, it may wrap across lines.
        this.mediaPlayer.subtitleTextView.setSingleLine(single_line);
        this.mediaPlayer.subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.mediaPlayer.subtitleTextView.setTypeface(null, Typeface.NORMAL);
        // This is an ARGB color: alpha 0x90 is 144 of 255, about 56 percent opaque black.
        this.mediaPlayer.subtitleTextView.setBackgroundColor(0x90000000);
        this.mediaPlayer.subtitleTextView.setText(finalSubtitleString);
    }
}
