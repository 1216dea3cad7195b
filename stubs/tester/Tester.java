// Stand-in for the installer's test box ("攻城宝" tester, a device): it sends the JSON readings the
// IP-camera tab shows, {"Voltage":"<v>","Current":"<a>"}, as UDP datagrams to 127.0.0.1:61234.
// Usage: java -cp target/classes tester.Tester <voltage> <current> [count, default 60] [interval ms, default 1000]
package tester;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Tester {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: tester.Tester <voltage> <current> [count] [interval ms]");
            System.exit(2);
        }
        int count = args.length > 2 ? Integer.parseInt(args[2]) : 60;
        long interval = args.length > 3 ? Long.parseLong(args[3]) : 1000;
        byte[] data = ("{\"Voltage\":\"" + args[0] + "\",\"Current\":\"" + args[1] + "\"}").getBytes("UTF-8");
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < count; i++) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 61234));
                Thread.sleep(interval);
            }
        }
    }
}
