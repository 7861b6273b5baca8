/*
 * Holds one frame's fields and serialises them to a hex string in this order: optional head, start
 * byte, the device number with its byte pairs reversed, the start byte again, the control code, a
 * data-length byte, the data, a checksum and the end byte. toHexData adds 0x33 to each data byte
 * unless isSrcHexData is set, and drops the head when gather is set. toHexDataNotAdd always keeps
 * the head and sends the data unchanged. deviceNo and dataIdentification must be non-null before
 * either call.
 */
package tools.util645;

public class PowerInstructions {

    /**
     * 控制码
     */
    public String controlCode;

    /**
     * 数据长度L
     */
    public Integer length;

    /**
     * 数据域,数据标识码
     */
    public String dataIdentification;

    /**
     * 校验码
     */
    public String Check;

    public String head = "FEFEFEFE";

    /**
     * When true, toHexData leaves out head.
     */
    public boolean gather = false;

    /**
     * 帧起始符
     */
    public String identification = "68";


    /**
     * When true, toHexData sends dataIdentification as given instead of adding 0x33 to each byte.
     */
    public boolean isSrcHexData = false;

    /**
     * 帧结束符
     */
    public String endIdentification = "16";

    /**
     * 表地址
     */
    public String deviceNo ;

    public String toHexData() {
        StringBuffer str = new StringBuffer();
        StringBuffer str2 = new StringBuffer();
        if (!gather) {
            str2.append(head);
        }
        str.append(identification);
        str.append(powerNoChangeOrder(deviceNo)); //反序处理
        str.append(identification);
        str.append(controlCode);

        // The length is counted on the untransformed data, which matches because dataIncrease
        // keeps two characters per byte; for example, 8 characters → "04".
        str.append(IntegerUtils.intToHex(dataIdentification.length() / 2));
        if(!isSrcHexData) {
            str.append(dataIncrease(dataIdentification, true));
        }else {
            str.append(dataIdentification);
        }

        // The checksum input runs from the first start byte through the data, so the head and the
        // end byte are outside it.
        str.append(CheckSumUtil.makeCheckSum(str.toString()));
        str2.append(str);
        str2.append(endIdentification);
        return str2.toString();
    }

    public String toHexDataNotAdd() {
        StringBuffer str = new StringBuffer();
        StringBuffer str2 = new StringBuffer();
        str2.append(head);
        str.append(identification);
        str.append(powerNoChangeOrder(deviceNo)); //反序处理
        str.append(identification);
        str.append(controlCode);
        str.append(IntegerUtils.intToHex(dataIdentification.length() / 2));
        str.append(dataIdentification);
        str.append(CheckSumUtil.makeCheckSum(str.toString()));
        str2.append(str);
        str2.append(endIdentification);
        return str2.toString();
    }

    public String dataIncrease(String strData, boolean flag) {
        String temp = "";
        StringBuffer sb = new StringBuffer();
        if (flag) {
            for (int i = 1; i <= strData.length() / 2; i++) {
                temp = strData.substring(i * 2 - 2, i * 2);
                temp = IntegerUtils.dataAdd33ToHex(temp);
                if (temp.length() > 2) {
                    // Keeping the last two digits wraps the byte, so "CD" + 0x33 → "100" → "00",
                    // and "00" − 0x33 → "cd".
                    temp = temp.substring(temp.length() - 2);
                }
                sb.append(temp);
            }
        } else {
            for (int i = 1; i <= strData.length() / 2; i++) {
                temp = strData.substring(i * 2 - 2, i * 2);
                temp = IntegerUtils.dataSub33ToHex(temp);
                if (temp.length() > 2) {
                    temp = temp.substring(temp.length() - 2);
                }
                sb.append(temp);
            }
        }
        return sb.toString();
    }

    public String powerNoChangeOrder(String strNo) {
        StringBuffer str = new StringBuffer();
        while (strNo.length() > 0) {
            // Moves two characters at a time from the end, so "123456" → "563412"; an odd length
            // throws.
            str.append(strNo.substring(strNo.length() - 2, strNo.length()));
            strNo = strNo.substring(0, strNo.length() - 2);
        }
        return str.toString();
    }

}
