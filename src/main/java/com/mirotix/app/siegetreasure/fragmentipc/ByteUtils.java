package com.mirotix.app.siegetreasure.fragmentipc;

import java.nio.charset.Charset;

import app.gallery.HashUtil;

/**
 * Hex and digest helpers for the packet templates and HTTP digests of the device protocols.
 * Templates are hex text; whitespace in them is only for reading.
 */
class ByteUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {
    }

    /**
     * "ff 00 FA05" gives {0xFF, 0x00, 0xFA, 0x05}: whitespace is skipped, case does not matter.
     */
    static byte[] hexToBytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The UTF-8 bytes of the text as hex pairs, each followed by a space: "0:" gives "30 3A ".
     */
    static String stringToHex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(Charset.forName("UTF-8"))) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]).append(' ');
        }
        return sb.toString();
    }

    /**
     * Two hex digits of one ASCII character: 'a' gives "61".
     */
    static String charToHex(char c) {
        return "" + HEX[(c >> 4) & 0xF] + HEX[c & 0xF];
    }

    /**
     * The four octets of a dotted IPv4 address as hex in network order: "192.168.1.10" gives
     * "C0A8010A".
     */
    static String ipToHex(String ip) {
        StringBuilder sb = new StringBuilder();
        for (String octet : ip.split("\\.")) {
            int value = Integer.parseInt(octet.trim());
            sb.append(HEX[(value >> 4) & 0xF]).append(HEX[value & 0xF]);
        }
        return sb.toString();
    }

    /**
     * MD5 of the text as lower-case hex, as HTTP digest authentication uses it.
     */
    static String hash(String text) {
        return HashUtil.md5Hex(text);
    }
}
