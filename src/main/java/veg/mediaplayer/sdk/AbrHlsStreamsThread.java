/*
 * Runs on its own thread to fetch the HLS playlist at the configured connection URL and store the
 * parsed variant list on the shared player. When the list is present, it logs each variant's URL,
 * ID, bandwidth, codecs and resolution. It then wakes whoever waits on waitGetHLSStreams and
 * clears the player's reference to this thread.
 */
package veg.mediaplayer.sdk;

import android.util.Log;

class AbrHlsStreamsThread extends MediaPlayer.HLSThread {
    final private MediaPlayer mediaPlayer;

    AbrHlsStreamsThread(final MediaPlayer mediaPlayer){
        super(mediaPlayer);
        this.mediaPlayer = mediaPlayer;
    }

    public void run() {
        M3U8 ml = new M3U8();
        ml.getDataAndParse(this.mediaPlayer.playerConfig.getConnectionUrl());
        // The assignment happens even when the list is null; logging is then skipped, but the
        // notify below still fires.
        this.mediaPlayer.abrHLSStreams = ml.getChannelList();
        if (this.mediaPlayer.abrHLSStreams != null) {
            if (DebugGuard.LOG) Log.i("MediaPlayer", "=>abrGetHLSStreams URL:" + this.mediaPlayer.playerConfig.getConnectionUrl() + "  i:" + this.mediaPlayer.abrHLSStreams.size());
            for (int i = 0; i < this.mediaPlayer.abrHLSStreams.size(); i++)
                Log.i("MediaPlayer", "abrGetHLSStreams URL:" + this.mediaPlayer.abrHLSStreams.get(i).URL + " ID:" + this.mediaPlayer.abrHLSStreams.get(i).ID + " BANDWIDTH:" + this.mediaPlayer.abrHLSStreams.get(i).BANDWIDTH + " CODECS:" + this.mediaPlayer.abrHLSStreams.get(i).CODECS + " RESOLUTION:" + this.mediaPlayer.abrHLSStreams.get(i).RESOLUTION + " ");
        }
        // The notify comes after the list is stored, so a woken waiter can read abrHLSStreams.
        this.mediaPlayer.waitGetHLSStreams.notify("abrGetHLSStreams list ready.");
        this.mediaPlayer.abrGetHLSStreamsThread = null;
        if (DebugGuard.LOG) Log.i("MediaPlayer", "=>abrGetHLSStreams end.");
    }
}
