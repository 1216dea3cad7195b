/*
 * Stand-in for the account part of the app's own server (see README), at /SSCWebApp/app: the
 * app_url actions getcode, identify, info, login and forgetpassword, answered as the screens read
 * them (one line of JSON with errcode). The SMS the real server sends (a verification code, a new
 * password) is printed on the console instead. Accounts are kept in memory while it runs.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AccountHandler implements HttpHandler {

    private static final Pattern QUERY = Pattern.compile("action=([^&]*)&json=(.*)", Pattern.DOTALL);
    private static final Pattern MEMBER =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static class Account {
        String passwordMd5;
        final String mobile;
        /** The user's numeric id, answered as sessionid (the forum screens read it as the uid). */
        final String id;

        Account(String passwordMd5, String mobile, String id) {
            this.passwordMd5 = passwordMd5;
            this.mobile = mobile;
            this.id = id;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    /** The code last sent to each mobile. */
    private final Map<String, String> codes = new HashMap<>();
    /** Mobiles whose code was confirmed and that have no profile (account) yet. */
    private final Set<String> verified = new HashSet<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher request = QUERY.matcher(query == null ? "" : query);
        if (!request.matches()) {
            AppServer.reply(exchange, 400, new byte[0]);
            return;
        }
        Map<String, String> json = members(URLDecoder.decode(request.group(2), "UTF-8"));
        String reply;
        switch (request.group(1)) {
            case "getcode":
                reply = getCode(json.get("mobile"));
                break;
            case "identify":
                reply = identify(json.get("mobile"), json.get("code"));
                break;
            case "info":
                reply = info(json.get("username"), json.get("password"), json.get("mobile"));
                break;
            case "login":
                reply = login(json.get("username"), json.get("check"));
                break;
            case "forgetpassword":
                reply = forgetPassword(json.get("username"));
                break;
            default:
                AppServer.reply(exchange, 404, new byte[0]);
                return;
        }
        AppServer.reply(exchange, reply);
    }

    private String getCode(String mobile) {
        if (findByMobile(mobile) != null) {
            return answer(40003);
        }
        if (verified.contains(mobile)) {
            return answer(40002);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": verification code " + code);
        return answer(0);
    }

    private String identify(String mobile, String code) {
        if (code == null || !code.equals(codes.get(mobile))) {
            return answer(40005);
        }
        codes.remove(mobile);
        verified.add(mobile);
        return answer(0);
    }

    private String info(String username, String passwordMd5, String mobile) {
        if (find(username) != null) {
            return answer(40006);
        }
        Account account = new Account(passwordMd5, mobile, String.valueOf(accounts.size() + 1));
        accounts.put(username, account);
        verified.remove(mobile);
        return answer(0, "sessionid", account.id);
    }

    /** The user is named by username or by mobile. */
    private String login(String user, String check) {
        String name = find(user);
        if (name == null) {
            return verified.contains(user) ? answer(40002, "mobile", user) : answer(40008);
        }
        if (!accounts.get(name).passwordMd5.equals(unsign(check))) {
            return answer(40009);
        }
        return answer(0, "sessionid", accounts.get(name).id, "username", name);
    }

    private String forgetPassword(String user) {
        String name = find(user);
        if (name == null) {
            return answer(40008);
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        Account account = accounts.get(name);
        account.passwordMd5 = md5Hex(password.toString());
        System.out.println("SMS to " + account.mobile + ": new password for " + name + " " + password);
        return answer(0);
    }

    /** The account's username, looked up by username or by mobile; null if there is none. */
    private String find(String user) {
        return accounts.containsKey(user) ? user : findByMobile(user);
    }

    private String findByMobile(String mobile) {
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (entry.getValue().mobile.equals(mobile)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Undoes HashUtil.sign: maps the characters back, then takes the MD5 parts from between the
     * reversed-timestamp parts (n parts each, n the last digit). Null if check is not in that form.
     */
    static String unsign(String check) {
        if (check == null || check.length() != 46) {
            return null;
        }
        StringBuilder plain = new StringBuilder();
        for (char c : check.toCharArray()) {
            if (c >= ':' && c <= '>') {
                plain.append((char) (c - 10));
            } else if (c >= 'A' && c <= 'E') {
                plain.append((char) (c - 12));
            } else {
                plain.append((char) (c + 20));
            }
        }
        int parts = plain.charAt(45) - '0';
        if (parts < 1 || parts > 9) {
            return null;
        }
        StringBuilder md5 = new StringBuilder();
        for (int i = 0, at = 0; i < parts; i++) {
            int hashLength = i < parts - 1 ? 32 / parts : 32 - (parts - 1) * (32 / parts);
            int timeLength = i < parts - 1 ? 13 / parts : 13 - (parts - 1) * (13 / parts);
            md5.append(plain, at, at + hashLength);
            at += hashLength + timeLength;
        }
        return md5.toString();
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"errcode":code, name:value, ...} with string values. */
    private static String answer(int errcode, String... fields) {
        StringBuilder json = new StringBuilder("{\"errcode\":").append(errcode);
        for (int i = 0; i < fields.length; i += 2) {
            json.append(",\"").append(fields[i]).append("\":\"")
                    .append(fields[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }

    /** The string members of the flat JSON object the app sends. */
    private static Map<String, String> members(String json) {
        Map<String, String> members = new HashMap<>();
        for (Matcher member = MEMBER.matcher(json); member.find(); ) {
            members.put(unescape(member.group(1)), unescape(member.group(2)));
        }
        return members;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("btnfr".indexOf(c) >= 0) {
                    c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
