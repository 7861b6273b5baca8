/*
 * Small hex helpers that mostly delegate to IntegerUtils.
 */
package tools.util645;

import java.nio.charset.StandardCharsets;

public class HexUtils {
    /**
     * Lowercase hex, two digits a byte and no spaces, the form that DeviceInstructionDataModel
     * parses.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(IntegerUtils.byteToHex(b));
        }
        return sb.toString();
    }

    /**
     * The bytes of the hex pairs as UTF-8 text: "4142" gives "AB".
     */
    public static String hexStrToStr(String hex) {
        // Odd-length input drops its last digit, since the length is halved with integer division.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // The pairs are decoded as raw bytes first, so a multi-byte UTF-8 character spans several
        // pairs.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * hexToInteger and hexToDecimalism call the same IntegerUtils method and always agree.
     */
    public static Integer hexToInteger(String hex) {
        return IntegerUtils.hexToInteger(hex);
    }

    /**
     * 十六进制转十进制
     */
    public static Integer hexToDecimalism(String hex) {
        return IntegerUtils.hexToInteger(hex);
    }
}
