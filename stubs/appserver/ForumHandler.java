/*
 * Part of the stand-in for the app's server (see AppServer.java and README): what the forum
 * screens ask of it. The forum's web root /var/www/html is the served folder, so an uploaded
 * avatar is served at the path AvatarLoader asks for.
 * - POST .../sethead?headpath=<dir under /var/www/html>, multipart part "img": stores the file
 *   there and answers 405, the status SetHeadActivity counts as done; 400 if it can't.
 * - GET .../credit?uid=N: {"errcode":0,"credit":N,"title":...} from forum/credits.properties under
 *   the served folder (lines uid=credits; none means 0); the title follows the credits.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumHandler implements HttpHandler {

    private static final String WEB_ROOT = "/var/www/html/";
    private static final int[] RANK_CREDITS = {50, 200, 500, 1000, 3000};
    private static final String[] RANK_TITLES = {"新手上路", "注册会员", "中级会员", "高级会员", "金牌会员", "论坛元老"};

    private final File root;

    public ForumHandler(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (exchange.getRequestURI().getPath().endsWith("/sethead")) {
            boolean stored = "POST".equals(exchange.getRequestMethod())
                    && storeAvatar(param(query, "headpath"), exchange.getRequestHeaders().getFirst("Content-Type"),
                    readAll(exchange.getRequestBody()));
            AppServer.reply(exchange, stored ? 405 : 400, new byte[0]);
        } else {
            String uid = param(query, "uid");
            if (uid == null) {
                AppServer.reply(exchange, 400, new byte[0]);
                return;
            }
            int credit = Integer.parseInt(credits().getProperty(uid, "0").trim());
            int rank = 0;
            while (rank < RANK_CREDITS.length && credit >= RANK_CREDITS[rank]) {
                rank++;
            }
            AppServer.reply(exchange, "{\"errcode\":0,\"credit\":" + credit + ",\"title\":\"" + RANK_TITLES[rank] + "\"}");
        }
    }

    private Properties credits() throws IOException {
        Properties credits = new Properties();
        File file = new File(root, "forum/credits.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                credits.load(in);
            }
        }
        return credits;
    }

    /** Writes the one file of a multipart body into the web root's folder dir. */
    private boolean storeAvatar(String dir, String contentType, byte[] body) throws IOException {
        if (dir == null || !dir.startsWith(WEB_ROOT) || contentType == null || !contentType.contains("boundary=")) {
            return false;
        }
        byte[] boundary = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), 0);
        int end = start < 0 ? -1 : indexOf(body, boundary, start);
        Matcher name = Pattern.compile("filename=\"([^\"/\\\\]+)\"").matcher(
                new String(body, 0, Math.max(start, 0), StandardCharsets.UTF_8));
        if (end < 0 || !name.find()) {
            return false;
        }
        File folder = new File(root, dir.substring(WEB_ROOT.length()));
        if (!folder.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            return false;
        }
        folder.mkdirs();
        Files.write(new File(folder, name.group(1)).toPath(), Arrays.copyOfRange(body, start + 4, end));
        return true;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static String param(String query, String key) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
