/*
 * Receives UDP datagrams on a fixed local port, parses each as JSON and rebroadcasts its voltage
 * and current as text extras. TesterService starts it once the target network is joined and stops
 * it on disconnect; closing the socket in onDestroy makes the blocked receive throw and ends the
 * loop.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class VCService extends IntentService {
    static String vcAction = "VC_ACTION";
    static String voltageKey = "Voltage";
    static String currentKey = "Current";
    /**
     * isRunning lets TesterService skip repeat starts; hasData tells whether the latest parsed
     * datagram carried a voltage.
     */
    static boolean isRunning;
    static boolean hasData;

    private DatagramSocket socket;

    public VCService() {
        super("VCService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing the socket makes receive in the worker thread throw, ending the loop.
        if(this.socket != null){
            this.socket.close();
            this.socket = null;

            isRunning = false;
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        isRunning = true;
        hasData = false;

        try{
            this.socket = new DatagramSocket(61234);
            // A datagram longer than 128 bytes is cut to the buffer, and the cut text normally
            // fails to parse and is skipped.
            byte[] buf = new byte[128];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            while(!this.socket.isClosed()) {
                this.socket.receive(packet);
                JSONObject obj;
                try {
                    obj = new JSONObject(new String(packet.getData(), 0, packet.getLength()));
                } catch (JSONException e) {
                    // A datagram that is not JSON is skipped; reception goes on.
                    continue;
                }
                Intent readings = new Intent(vcAction);
                // optString with a null fallback returns null only when the key is absent, so
                // hasData tracks whether Voltage was sent.
                if(obj.optString(voltageKey, null) != null)
                    hasData = true;
                else
                    hasData = false;

                // {"Voltage":"3.7","Current":"0.5"} gives "3.7 V" and "0.5 A"; a missing key
                // gives an empty reading.
                readings.putExtra(voltageKey, obj.optString(voltageKey) + " V");
                readings.putExtra(currentKey, obj.optString(currentKey) + " A");
                sendBroadcast(readings);
            }
        }
        catch (Exception e){ }
        hasData = false;
        // Reception has ended (stopped, or the port could not be bound), so TesterService may
        // start the service again.
        isRunning = false;
    }
}
