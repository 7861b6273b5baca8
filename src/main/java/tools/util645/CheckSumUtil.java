/*
 * Computes one-byte additive checksums over a byte array or over a hex string read two digits per
 * byte; main prints one sample.
 */
package tools.util645;

public class CheckSumUtil {
    public static String byteToHex(byte[] bs) {
        byte sum = 0;
        for (int i = 0; i < bs.length; i++) {// 求总和
            sum += bs[i];
        }
        // The sum wraps as a byte and the mask brings it back to 0 to 255, so 0x7f plus 0x02 gives
        // 129, printed "81"; no zero padding is added, so a total of 5 prints "5".
        return Integer.toHexString(sum & 0xFF);
    }

    public static String makeCheckSum(String hex) {
        int chk = 0;
        int len = hex.length();
        for (int i = 0; i < len; i = i + 2) { // 循环计算累加和
            chk += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        // For "0102ff" the sum is 1+2+255=258, mod 256 gives 2, padded to "02".
        String chks = Integer.toHexString(chk % 256);
        if (chks.length() < 2) {
            chks = "0" + chks;
        }
        return chks;
    }

    public static void main(String[] args) {
        String hex = makeCheckSum("05010802000009000000010208281943270301017F02");
        System.out.println(hex);
    }

}
