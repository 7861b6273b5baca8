/*
 * Converts between hex strings, binary-digit strings and integers, mostly through string handling:
 * binary text is padded either by formatting it as a decimal number or by turning space padding
 * into zeros. Bit-index helpers map a number to a bit-mask byte plus a group byte and back. Groups
 * count from 0 in fnToStringData and getFnInt, and from 1 in getPnData and getDaIntData. The add
 * and subtract 0x33 helpers are applied byte by byte from PowerInstructions.
 */
package tools.util645;

import java.math.BigInteger;

public class IntegerUtils {

    public static Integer hexToInteger(String hexStr) {
        // intValue keeps only the low 32 bits, so "1FFFFFFFF" gives -1.
        return new BigInteger(hexStr, 16).intValue();
    }


    /**
     * 整数转16进制
     */
    public static String intToHex(Integer i) {
        // Output is lowercase and only a single digit is padded, so 5 → "05", 256 → "100" and -1 →
        // "ffffffff".
        String s = Integer.toHexString(i);
        if (s.length() == 1) {
            s = "0" + s;
        }
        return s;
    }

    public static String intToHex(String integer) {
        String s1 = Integer.toHexString(Integer.valueOf(integer));
        if (s1.length() == 1) {
            s1 = "0" + s1;
        }
        return s1;
    }

    public static String dataAdd33ToHex(String str) {
        StringBuffer sb = new StringBuffer();
        while (str.length() != 0) {
            String temp = str.substring(0, 2);
            if (!"-1".equals(temp)) {
                // Adds 0x33 without wrapping, so "12" → "45" but "FF" → "132". The input must have
                // even length or substring throws.
                temp = intToHex(hexToInteger(temp) + hexToInteger("33"));
            } else {
                sb.append( "32");
                str = str.substring(2);
                continue;
            }
            str = str.substring(2);
            sb.append(temp);
        }
        return sb.toString();
    }

    //如果是0x32则会变成0xff
    public static String dataSub33ToHex(String str) {
        StringBuffer sb = new StringBuffer();
        while (str.length() != 0) {
            String temp = str.substring(0, 2);
            if (!"32".equals(temp)) {
                // Below zero this gives eight digits, so "00" → "ffffffcd", of which dataIncrease
                // keeps "cd".
                temp = intToHex(hexToInteger(temp) - hexToInteger("33"));
            } else {
                sb.append( "FF");
                str = str.substring(2);
                continue;
            }
            str = str.substring(2);
            sb.append(temp);
        }
        return sb.toString();
    }


    public static String toBinaryString(String hexString) {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < hexString.length(); index++) {
            Integer i = HexUtils.hexToDecimalism(hexString.substring(index, index + 1));
            // Integer.valueOf reads the binary digits as a decimal number so that %04d can
            // zero-pad them: '1' → "1" → 1 → "0001".
            buffer.append(String.format("%04d", Integer.valueOf(Integer.toBinaryString(i))));
        }
        return buffer.toString();
    }

    public static String toBinary(int num) {
        // The padding trick needs the binary text to fit an int as a decimal number, so num must
        // be 0 to 1023; 1024 throws NumberFormatException.
        return String.format("%04d", Integer.valueOf(Integer.toBinaryString(num)));
    }

    public static String toBinary(int num, int size) {
        // Long.valueOf allows num up to 524287, and results wider than size are not cut.
        return String.format("%0" + size + "d", Long.valueOf(Integer.toBinaryString(num)));
    }


    /**
     * The value after StringUtils.updateStrOrder, as 16 binary digits: "0004" → 1024.
     */
    public static String toBinary(String hexStr) {
        String str = StringUtils.updateStrOrder(hexStr);
        return String.format("%16s", Integer.toBinaryString(hexToInteger(str))).replace(' ', '0');
    }


    /**
     * The binary digits, left-padded with zeros to size.
     */
    public static String toBinary(String hexStr, Integer size) {
        int intValue = hexToInteger(hexStr);
        String str = Integer.toBinaryString(intValue);
        return String.format("%" + size + "s", str).replace(' ', '0');
    }

    public static int[] binaryToArr(String binaryStr) {
        byte[] bs = binaryStr.getBytes();
        int[] index = new int[bs.length];
        for (int i = 0; i < bs.length; i++) {
            // Subtracting 48, the code of '0', maps "101" to [1, 0, 1].
            index[i] = bs[i] - 48;
        }
        return index;
    }


    public static String binaryToHex(String binaryStr) {
        return Integer.toHexString(Integer.parseInt(binaryStr, 2));
    }

    public static int binaryToInteger(String binaryStr) {
        return Integer.parseInt(binaryStr, 2);
    }

    public static int getFnInt(String str) {
        Integer de1 = HexUtils.hexToInteger(str.substring(0, 2));
        Integer de2 = HexUtils.hexToInteger(str.substring(2));
        //反转字符串
        String de1str = new StringBuffer(toBinary(de1)).reverse().toString();
        // Reversing the binary text lets indexOf find the lowest set bit. For example, de1 = 4
        // ("0100" → "0010") and de2 = 1 give 3 + 8 = 11, the inverse of fnToStringData(11). With
        // de1 = 0 the result is de2 * 8.
        return de1str.indexOf("1") + 1 + de2 * 8;
    }

    public static int getDaInt(String str) {
        Integer de1 = HexUtils.hexToInteger(str.substring(0, 2));
        Integer de2 = HexUtils.hexToInteger(str.substring(2));
        int val = de1;
        int val2 = de2 - 1;
        val2 = val2 * 8;
        // de1 is a plain number here, not a bit mask, so de1 = 3 and de2 = 2 give 3 + 8 = 11.
        return val + val2;

    }

    public static int getDaIntData(String str) {
        Integer de1 = HexUtils.hexToInteger(str.substring(0, 2));
        Integer de2 = HexUtils.hexToInteger(str.substring(2));
        if (de1.equals(128)) {
            return 8 * (de2);
        }
        //反转字符串
        String de1str = new StringBuffer(toBinary(de1)).reverse().toString();
        int val = de1str.indexOf("1") + 1;
        int val2 = de2 - 1;
        val2 = val2 * 8;
        // Groups count from 1 here, so de1 = 4 and de2 = 2 give 3 + 8 = 11, the inverse of
        // getPnData(11).
        return val + val2;
    }

    //把正整数转成16进制的数据标识
    public static String fnToStringData(int index) {
        StringBuffer sb = new StringBuffer();
        // Bits 1..8 of each group: 8 is bit 8 of group 0 ("8000"), 9 bit 1 of group 1 ("0101").
        int mo = (index - 1) % 8 + 1;
        int de = (index - mo) / 8;
        String str = Integer.toHexString(de);
        if (str.length() == 1) {
            str = "0" + str;
        }

        sb.append("1");
        for (int i = 0; i < mo - 1; i++) {
            sb.append("0");
        }
        // sb is the binary text of 2^(mo-1), at most "80" for mo = 8. Index 11 gives mo 3 and de
        // 1, then "100" → "04", so the result is "0401".
        String bits = binaryToHex(sb.toString());
        if (bits.length() == 4) {
            bits = bits.substring(2, 4);
        }
        if (bits.length() == 1) {
            bits = "0" + bits;
        }
        return bits + str;
    }


    //转pn数据标识
    public static String getPnData(int num) {
        StringBuffer sb = new StringBuffer();
        // A multiple of 8 (mo = 0) becomes bit 8 of group num/8, so 8 → "8001". Otherwise the
        // group is de + 1, so 11 → "0402".
        int mo = num % 8;
        int de = (num - mo) / 8;
        String str = Integer.toHexString(de + 1);
        if (mo == 0) {
            str = "80" + intToHex(num / 8);
            return str;
        }
        if (str.length() == 1) {
            str = "0" + str;
        }
        if (mo != 0) {
            sb.append("1");
        } else {

            sb.append("0");
        }
        for (int i = 0; i < mo - 1; i++) {
            sb.append("0");
        }
        String bits = binaryToHex(sb.toString());
        if (bits.length() == 4) {
            bits = bits.substring(2, 4);
        }
        if (bits.length() == 1) {
            bits = "0" + bits;
        }
        return bits + str;
    }

    public static String daToStringData(int index) {
        return getPnData(index);
    }


    public static int updateStrOrderAndHexToInteger(String hexString) {
        return hexToInteger(StringUtils.updateStrOrder(hexString));
    }

    public static String IntegerToHexAndUpdateStrOrder(int i) {
        String str = intToHex(i);
        // Pads to four hex digits before reordering, so 1024 → "400" → "0400".
        int lin = 4 - str.length();
        if (lin > 0) {
            for (int j = 0; j < lin; j++) {
                str = "0" + str;
            }
        }
        return StringUtils.updateStrOrder(str);
    }


    /**
     * 获取测量点
     *
     * @param hexStr
     * @return
     */
    public static int getMeasuringPoint(String hexStr) {
        String str = IntegerUtils.toBinary(IntegerUtils.hexToInteger(hexStr), 16);
        // Keeping the first 12 of 16 digits drops the low 4 bits, so "00F3" → 243 →
        // 0000000011110011 → 15.
        str = str.substring(0, 12);
        return binaryToInteger(str);
    }

    public static String byteToHex(byte b) {
        //Returns a hexadecimal string representing the specified 8-bit byte.

        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }


}
