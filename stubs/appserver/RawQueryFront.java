/*
 * Part of the stand-in for the app's own server (see AppServer). A request line whose query holds
 * characters a URI may not hold ({ } " < > ...) is answered with 400 by the JDK's HTTP server
 * before any handler sees it. This front listens on the app's port, percent-encodes those
 * characters in each request line (the handlers read them back decoded) and passes the exchange on
 * to the HTTP server, one request per connection.
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class RawQueryFront implements Runnable {

    private static final String NOT_IN_URI = "\"<>[\\]^`{|}";

    private final ServerSocket listener = new ServerSocket();
    private final int backendPort;

    RawQueryFront(int port, int backendPort) throws IOException {
        this.backendPort = backendPort;
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        daemon(this);
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void run() {
        while (!listener.isClosed()) {
            try {
                final Socket client = listener.accept();
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        relay(client);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (Socket front = client; Socket backend = new Socket("127.0.0.1", backendPort)) {
            front.setSoTimeout(30000);
            backend.setSoTimeout(30000);
            final InputStream request = front.getInputStream();
            final OutputStream toBackend = backend.getOutputStream();
            copyHead(request, toBackend, true);
            daemon(new Runnable() {
                @Override
                public void run() {
                    pipe(request, toBackend);
                }
            });
            InputStream response = backend.getInputStream();
            copyHead(response, front.getOutputStream(), false);
            pipe(response, front.getOutputStream());
        } catch (IOException e) {
            // the client or the server went away; the exchange ends here
        }
    }

    /** Copies the start line and headers, encoding the request target and asking to close after. */
    private static void copyHead(InputStream in, OutputStream out, boolean request) throws IOException {
        String line = readLine(in);
        if (request && line != null) {
            line = encodeTarget(line);
        }
        for (; line != null; line = readLine(in)) {
            if (line.isEmpty()) {
                out.write("Connection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            if (!line.regionMatches(true, 0, "Connection:", 0, 11)) {
                out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        throw new IOException("connection closed in the headers");
    }

    private static String encodeTarget(String requestLine) {
        int start = requestLine.indexOf(' ') + 1;
        int end = requestLine.lastIndexOf(' ');
        if (start <= 0 || end < start) {
            return requestLine;
        }
        StringBuilder line = new StringBuilder(requestLine.substring(0, start));
        for (char c : requestLine.substring(start, end).toCharArray()) {
            if (c <= ' ' || c >= 0x7f || NOT_IN_URI.indexOf(c) >= 0) {
                line.append(String.format("%%%02X", (int) c));
            } else {
                line.append(c);
            }
        }
        return line.append(requestLine.substring(end)).toString();
    }

    /** One line without its CR LF, bytes as ISO-8859-1 (so UTF-8 passes through unchanged); null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        String text = line.toString("ISO-8859-1");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void pipe(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "app server front");
        thread.setDaemon(true);
        thread.start();
    }
}
