/*
 * Read-only snapshot of receive statistics: bitrate plus received and dropped packet counts,
 * exposed only through getters. Both constructors are private, so no Java code outside this class
 * can create one. The one-argument form starts every value at zero.
 */
package veg.mediaplayer.sdk;

public
class BandwidthStat {
    final private MediaPlayer mediaPlayer;
    private float bitrate;
    private long recv_packets;
    private long drop_packets;

    private BandwidthStat(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
        bitrate = 0.0f;
        recv_packets = 0;
        drop_packets = 0;
    }

    private BandwidthStat(final MediaPlayer mediaPlayer, float bitrate, long recv_packets, long drop_packets){
        this.mediaPlayer = mediaPlayer;
        this.bitrate = bitrate;
        this.recv_packets = recv_packets;
        this.drop_packets = drop_packets;
    }

    public float getBitrate(){ return bitrate; }

    public long getDropPackets(){ return drop_packets; }

    public long getRecvPackets(){ return recv_packets; }
}
