/*
 * Builds one-off signed tokens. A random six-character nonce is MD5-hashed to 32 lowercase hex
 * digits. sign then cuts that hash and the reversed current millisecond timestamp into the same
 * random number of parts and interleaves them. It appends that count and shifts every character by
 * a fixed rule. One shared SecureRandom supplies both the nonce and the part count, and a failing
 * step yields null instead of throwing.
 */
package app.gallery;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class HashUtil {


    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return 生成的签名令牌
     */
    public static String generateSignedToken() {
        String nonce = randomNonce();
        return sign(nonce, false);
    }


    public static String md5Hex(String data) {
        String myHash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(toBytes(data, Charset.forName("UTF-8")));
            // Two hex characters per byte, high nibble first, so a 16-byte MD5 digest gives 32
            // characters.
            char[] arr = new char[hash.length << 1];
            for (int i = 0, index = 0; i < hash.length; i++) {
                arr[index++] = HEX_DIGITS[(hash[i] & 0xF0) >>> 4];
                arr[index++] = HEX_DIGITS[hash[i] & 0xF];
            }
            myHash = new String(arr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myHash;
    }

    /**
     * 将特定字符串变形为期望的格式。
     *
     * @param target   目标字符串
     * @param isHashed 是否已进行过hash
     * @return 加密后的字符串
     */
    public static String sign(String target, boolean isHashed) {
        if (!isHashed) {
            target = md5Hex(target);
        }
        // Only a 32-character string passes, so a target marked as already hashed must be a full
        // MD5 hex string.
        if (target == null || target.length() != 32) {
            return null;
        }
        String hash;
        // Between 1 and 9 parts, so the count fits in the single digit appended below.
        int signLength = RANDOM.nextInt(9) + 1;
        //将32位MD5字符串分割成signLength份
        String[] hashArray = splitIntoParts(target, signLength);
        //将倒序时间戳字符串分割成signLength份
        String[] timestampArray = splitIntoParts(reversedTimestamp(), signLength);

        if (hashArray != null && timestampArray != null) {
            StringBuilder sb = new StringBuilder();
            //hash与时间戳按item顺序相互交替
            for (int i = 0; i < signLength; i++) {
                // With 2 parts and a 13-digit timestamp this gives 16 hash characters, 6 digits,
                // 16 hash characters, 7 digits, then "2": 46 characters before shifting.
                sb.append(hashArray[i]).append(timestampArray[i]);
            }
            //signLength本位数也追加在尾部
            sb.append(signLength);
            shuffleChars(sb);
            hash = sb.toString();
        } else {
            hash = null;
        }
        return hash;
    }


    /**
     * 将数字字符后移（0-4 加10，5-9 加12），其他字符前移20位。
     *
     * @param sb
     */
    private static void shuffleChars(StringBuilder sb) {
        int len = sb.length();
        for (int i = 0; i < len; i++) {
            char c = sb.charAt(i);
            // 0-4
            if (c > 47 && c < 53) {
                c += 10;
                // 5-9
            } else if (c > 52 && c < 58) {
                c += 12;
                //向前移动20位
            } else {
                c -= 20;
            }
            sb.setCharAt(i, c);
        }
    }

    /**
     * 如有参数将变成字节数组
     *
     * @param data    字符串
     * @param charset 字符集
     * @return 字节数组
     */
    private static byte[] toBytes(String data, Charset charset) {
        return data == null ? null : data.getBytes(charset);
    }

    /**
     * 将长字符串分割成若干份 (包括最后的剩余部分)
     *
     * @param str        目标字符串
     * @param partCount  份数
     * @return 分割好的字符数组
     */
    private static String[] splitIntoParts(String str, int partCount) {
        // sign treats this null as failure and returns null itself.
        if (str == null || str.length() < partCount) {
            return null;
        }
        String[] parts = new String[partCount];
        // Every part but the last has str.length()/partCount characters and the last takes the
        // rest: 13 digits in 3 parts give 4, 4 and 5.
        int partLength = str.length() / partCount;
        for (int i = 0; i < partCount; i++) {
            int startIndex = i * partLength;
            int endIndex = startIndex + partLength;
            if (i < partCount - 1) {
                parts[i] = str.substring(startIndex, endIndex);
            } else {
                parts[i] = str.substring(startIndex);
            }
        }
        return parts;
    }

    /**
     * 生成6位由数字和小写字母组成的随机字符串
     *
     * @return 随机字符串
     */
    private static String randomNonce() {
        String key = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(key.charAt(RANDOM.nextInt(key.length())));
        }
        return sb.toString();
    }

    /**
     * Reversing puts the fastest-changing millisecond digits first.
     */
    private static String reversedTimestamp() {
        String time = String.valueOf(System.currentTimeMillis());
        return new StringBuilder(time).reverse().toString();
    }

}
