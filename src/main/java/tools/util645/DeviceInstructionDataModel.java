/*
 * Parses one hex-encoded device reply into fields and turns it into a readable map. The
 * constructor classifies the string by its prefix. A framed meter reply is split into address,
 * control code, length and a payload whose bytes are shifted back by 33H, and the payload's
 * leading identifier is then cut off as the instruction. Other prefixes yield a state and device
 * ID, or raw text. getResponseData picks a branch from these fields, reverses byte order with
 * updateStrOrder and scales the digits by a power of ten. The message helpers map status codes to
 * text.
 */
package tools.util645;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInstructionDataModel {
    /**
     * 校验码
     */
    private String check;
    /**
     * 前导fe字符
     */
    private final String hex_head = "fefefefe";
    /**
     * 起始标志
     */
    private final String hex_begin = "68";
    /**
     * 结束标志
     */
    private final String hex_end = "16";
    /**
     * 是否单纯文本
     */
    private boolean isSimple = false;

    /**
     * 集中器
     */
    private boolean isGather = false;
    /**
     * 是否07规则
     */
    private boolean is645_07 = false;
    /**
     * 是否97规则
     */
    private boolean is645_97 = false;

    /**
     * 设备状态
     */
    private int state = 0;
    /**
     * WuXing 编辑IP
     */
    private boolean isWuXingChangeIp = false;
    /**
     * 十六进制值
     */
    private String hex_data;
    /**
     * 反馈数据
     */
    private String data;

    /**
     * 设备ID
     */
    private String deviceId;
    /**
     * 控制码
     */
    private String controlCode;
    /**
     * 长度
     */
    private int length;

    /**
     * Leading identifier of the decoded payload. It is four hex digits when the payload begins
     * with 1090 or 28c0, otherwise eight digits when at least eight are present. It stays null if
     * neither applies or the frame lacks the end marker.
     */
    private String instruction;

    /**
     * Leaves every field at its default, so getResponseData returns a map holding only a null
     * device number.
     */
    DeviceInstructionDataModel() {

    }

    /**
     * 数据格式
     * 写数据
     * 1.68 DeviceId 68 控制码(1: 下发,9上报) 长度 数据+0x33
     * 例如: 68 05 05 44 01 68 04 13 00 4A 36 33 33 16
     * 4.电量信息:
     * 4.1 68 DeviceID 68 11 08 总电量(4)单向有功总电量(4)尖电量(4)峰电量(4)平电量(4) 谷电量(4):
     * 例如:68 13 00 33 08 00 00 20 9A 00 00 00 46 00 00 00 7D 00 00 00 00 00 00 00 00 16
     * 4.2 68 DeviceID 68 11 19 总电量(4)尖电量(4)峰电量(4)平电量(4) 谷电量(4)
     * 电压 A,B,C相电流 0.001A, 电流 0.001(4)各类功率(3)正向有功 反向有功 第一象限无功 第二象限无功 第三象限无功 第四象限无功
     * A 相电量 B 相电量 C 相电量 合相功率 A 相功率 B 相功率 C 相功率(4)合相功率因素 A相功率因素 B相功率因素 C相功因素(2)
     * 频率 A相角度 B相角度 C相角度(1)各相温度
     */
    public DeviceInstructionDataModel(String hex_data) {
        // The field keeps the string as received, for error and unknown replies; only the
        // parameter is trimmed below.
        this.hex_data = hex_data;
        // Replies with these delimiters are decoded to text as a whole and flagged as IP-change
        // answers; no device ID is extracted.
        if (hex_data.startsWith("7b22") && hex_data.endsWith("7d")) {
            this.isWuXingChangeIp = true;
            data = HexUtils.hexStrToStr(hex_data);
        } else if (hex_data.startsWith("FE") || hex_data.startsWith("fe") || hex_data.startsWith(hex_begin)) {
            // Drops every leading fe pair, in either case, so that the 68 start flag comes first.
            while ("FE".equals(hex_data.substring(0, 2)) || "fe".equals(hex_data.substring(0, 2))) {
                hex_data = hex_data.substring(2);
            }
            hex_data = hex_data.substring(2);//68
            // The address is six bytes (12 digits) sent low byte first, so it is reversed
            // pairwise: 112233445566 becomes 665544332211.
            String id = hex_data.substring(0, 12);//设备号
            deviceId = powerNoChangeOrder(id);
            // Skips the 12 address digits plus the second 68 flag.
            hex_data = hex_data.substring(14);
            controlCode = hex_data.substring(0, 2);
            hex_data = hex_data.substring(2);
            // The length field counts payload bytes, so the payload spans length*2 hex digits.
            length = HexUtils.hexToInteger(hex_data.substring(0, 2));
            hex_data = hex_data.substring(2);
            // Without the end marker, data stays null and getResponseData returns only the device
            // number.
            if (hex_data.endsWith(hex_end)) {
                //剩下的都是数据不包含 <data><check><end>
                data = dataIncrease(hex_data.substring(0, length * 2), false);
                // The payload stops before the checksum and end marker, and each of its bytes has
                // 33H removed. Two four-digit identifiers mark the older layout; any other payload
                // of eight or more digits has an eight-digit identifier. A shorter payload is kept
                // whole in data, with no instruction.
                if (data.startsWith("1090") || data.startsWith("28c0")) {
                    this.is645_97 = true;
                    instruction = data.substring(0, 4);
                    data = data.substring(4);
                } else if (data.length() >= 8) {
                    this.is645_07 = true;
                    instruction = data.substring(0, 8);
                    data = data.substring(8);
                }
            }
            // Control code 1f with instruction 000000FF marks the reply as plain; the instruction
            // itself is still kept.
            if (controlCode.equals("1f")) {
                //集中器
                if ("000000FF".equals(instruction)) {
                    this.isSimple = true;
                }
            }
        } else {
            //过滤设备号不重要
            this.isSimple = true;
            // Not a 68-framed reply. isSimple is set first and is cleared only for the 0d0a case.
            if (hex_data.startsWith("55aa") || hex_data.startsWith("66aa")) {
                // Skips the first five bytes. The next byte is the state, and the following six
                // bytes are the device ID, kept in received order.
                String sub = hex_data.substring(10);
                this.state = IntegerUtils.hexToInteger(sub.substring(0, 2));
                deviceId = sub.substring(2).substring(0, 12);
            } else if (hex_data.startsWith("0d0a")) {
                // Raw text reply, kept as data so that getResponseData decodes it into a message.
                data = hex_data;
                this.isSimple = false;
            } else {
                // The whole string is decoded to text, and its first two characters are dropped to
                // form the device ID.
                deviceId = HexUtils.hexStrToStr(hex_data).substring(2);
            }
        }
    }


    /**
     * Builds an ordered map whose first key is always the device number. Branches are tested in
     * order, so the IP-change and text replies take precedence over any control code, and dc is
     * handled before the general failure codes that start with d. Control codes match only in
     * lower case.
     */
    public Object getResponseData() {
        Map<String, Object> map = new LinkedHashMap<>();
        //设备号为公共数据
        map.put("设备号", deviceId);
        // No decoded payload exists, so nothing beyond the device number is known.
        if (data == null) {
            return map;
        }
        if (this.isWuXingChangeIp) {
            map.put("status", 1);
            map.put("code", 0);
            map.put("data", data);
            map.put("msg", "物信4G电表修改IP回复");
        } else if (data.startsWith("0d0a") && data.endsWith("0d0a")) {
            map.put("status", 1);
            map.put("code", 0);
            // After decoding, line feeds become spaces and carriage returns are removed.
            map.put("msg", HexUtils.hexStrToStr(data).replaceAll("\n", " ").replaceAll("\r", ""));
        } else if ("9c".equals(controlCode)) {
            //拉合闸
            if (data == null || data.length() == 0) {
                map.put("msg", "调用拉合闸成功");
                return map;
            } else {
                // Switching reply: the payload bytes are reversed and read as a number, and the
                // result is status 1 with the matching text from getCtrSuccessMsg.
                int code = HexUtils.hexToInteger(updateStrOrder(data));
                map.put("status", 1);
                map.put("code", code);
                map.put("msg", getCtrSuccessMsg(code));
            }
        } else if ("dc".equals(controlCode)) {
            // Switching refusal: the code is read the same way, with status 0 and text from
            // getCtrErrorMsg.
            int code = HexUtils.hexToInteger(updateStrOrder(data));
            map.put("status", 0);
            map.put("code", code);
            map.put("msg", getCtrErrorMsg(code));
        } else if (this.controlCode != null && this.controlCode.startsWith("d")) {
            //命令失败状态
            int code = HexUtils.hexToInteger(updateStrOrder(data));
            map.put("status", 0);
            map.put("code", code);
            map.put("errData", hex_data);
            map.put("msg", "操作失败:" + this.getErrorMsg(code));
        } else if (this.instruction == null) {
            // No identifier was cut from the payload, so the raw reply is passed back as unknown
            // data.
            map.put("data", hex_data);
            map.put("status", 0);
            map.put("code", 0);
            map.put("msg", "未知数据");
        } else {
            // Identifiers containing one of three six-digit codes drop their first two digits, so
            // one case label covers them: 05010605 becomes 010605.
            String d = (this.instruction.contains("010605") || this.instruction.contains("000605") || this.instruction.contains("020605"))
                    ? this.instruction.substring(2) : this.instruction;
            // These formats give 2, 3 and 4 decimals, returned as text; values not passed through
            // a format stay plain doubles.
            DecimalFormat format2 = new DecimalFormat("0.00");
            DecimalFormat format3 = new DecimalFormat("0.000");
            DecimalFormat format4 = new DecimalFormat("0.0000");
            switch (d) {
                case "00000000":
                case "1090":
                    // The reversed digits are read as a decimal number and divided by 100: payload
                    // 78563412 reverses to 12345678 and gives 123456.78.
                    map.put("总电量", Double.parseDouble(updateStrOrder(data)) / 100);
                    break;
                case "000605":
                    // The reversed payload needs at least ten digits, which parseBcdTime reads as
                    // year, month, day, hour and minute.
                    map.put("冻结时间", this.parseBcdTime(updateStrOrder(data)));
                    break;
                case "00010202":
                case "00020202":
                case "00030202":
                case "00000602":
                case "00010602":
                case "00020602":
                case "00030602":
                    //电流/功率因数
                    map.put("data", format3.format(Double.parseDouble(updateStrOrder(data)) / 1000));
                    map.put("status", 1);
                    map.put("code", 0);
                    break;
                case "00000302":
                case "00010302":
                case "00020302":
                case "00030302":
                    //有功功率
                    map.put("data", format4.format(Double.parseDouble(updateStrOrder(data)) / 10000));
                    map.put("status", 1);
                    map.put("code", 0);
                    break;
                case "00010102":
                case "00020102":
                case "00030102":
                    //电压
                    map.put("data", Double.parseDouble(updateStrOrder(data)) / 10);
                    map.put("status", 1);
                    map.put("code", 0);
                    break;
                case "00FF0000":
                case "00FF0100":
                case "00FF0200":
                case "010605":
                case "020605":
                    // Only a 40-digit payload is split, into five four-byte values, each reversed
                    // on its own and divided by 100; any other length is returned raw.
                    if (data.length() == 40) {
                        map.put("总电量", Double.valueOf(updateStrOrder(data.substring(0, 8))) / 100);
                        map.put("尖电量", Double.valueOf(updateStrOrder(data.substring(8, 16))) / 100);
                        map.put("峰电量", Double.valueOf(updateStrOrder(data.substring(16, 24))) / 100);
                        map.put("平电量", Double.valueOf(updateStrOrder(data.substring(24, 32))) / 100);
                        map.put("谷电量", Double.valueOf(updateStrOrder(data.substring(32, 40))) / 100);
                    } else {
                        map.put("data", data);
                    }
                    break;
                case "01009004":
                    // Skips the first eight bytes. The next four bytes each become a number and
                    // are joined by dots, and the following two bytes, reversed, come after a
                    // colon.
                    data = data.substring(16);
                    map.put("data", IntegerUtils.hexToInteger(data.substring(0, 2)) +
                            "." + IntegerUtils.hexToInteger(data.substring(2, 4))
                            + "." + IntegerUtils.hexToInteger(data.substring(4, 6))
                            + "." + IntegerUtils.hexToInteger(data.substring(6, 8))
                            + ":" + IntegerUtils.hexToInteger(updateStrOrder(data.substring(8, 12))));
                    map.put("status", 1);
                    map.put("code", 0);
                    map.put("msg", "修改成功");
                    break;
                case "01106004":
                    try {
                        // Layout after the type byte: that byte and the next five are skipped.
                        // Then come five energies of 4 bytes, three voltages of 2, three currents
                        // of 3, four powers of 3, four power factors of 2, one more 3-byte value
                        // scaled by 1000 and four 2-byte values scaled by 10. Each cut shortens
                        // data, so offsets restart at zero, and data ends up holding whatever
                        // follows.
                        map.put("device_type", IntegerUtils.hexToInteger(data.substring(0, 2)));
                        data = data.substring(12);
                        map.put("total", format2.format(Double.parseDouble(updateStrOrder(data.substring(0, 8))) / 100));
                        map.put("top", format2.format(Double.parseDouble(updateStrOrder(data.substring(8, 16))) / 100));
                        map.put("peak", format2.format(Double.parseDouble(updateStrOrder(data.substring(16, 24))) / 100));
                        map.put("flat", format2.format(Double.parseDouble(updateStrOrder(data.substring(24, 32))) / 100));
                        map.put("valley", format2.format(Double.parseDouble(updateStrOrder(data.substring(32, 40))) / 100));
                        //电压
                        data = data.substring(40);
                        map.put("aV", Double.parseDouble(updateStrOrder(data.substring(0, 4))) / 10);
                        map.put("bV", Double.parseDouble(updateStrOrder(data.substring(4, 8))) / 10);
                        map.put("cV", Double.parseDouble(updateStrOrder(data.substring(8, 12))) / 10);
                        //电流
                        data = data.substring(12);
                        map.put("aA", format3.format(Double.parseDouble(updateStrOrder(data.substring(0, 6))) / 1000));
                        map.put("bA", format3.format(Double.parseDouble(updateStrOrder(data.substring(6, 12))) / 1000));
                        map.put("cA", format3.format(Double.parseDouble(updateStrOrder(data.substring(12, 18))) / 1000));
                        //各类功率
                        data = data.substring(18);
                        map.put("power_total", format4.format(Double.parseDouble(updateStrOrder(data.substring(0, 6))) / 10000));
                        map.put("aP", format4.format(Double.parseDouble(updateStrOrder(data.substring(6, 12))) / 10000));
                        map.put("bP", format4.format(Double.parseDouble(updateStrOrder(data.substring(12, 18))) / 10000));
                        map.put("cP", format4.format(Double.parseDouble(updateStrOrder(data.substring(18, 24))) / 10000));
                        //功率因素
                        data = data.substring(24);
                        map.put("power_factors_total", format3.format(Double.parseDouble(updateStrOrder(data.substring(0, 4))) / 1000));
                        map.put("aPF", format3.format(Double.parseDouble(updateStrOrder(data.substring(4, 8))) / 1000));
                        map.put("bPF", format3.format(Double.parseDouble(updateStrOrder(data.substring(8, 12))) / 1000));
                        map.put("cPF", format3.format(Double.parseDouble(updateStrOrder(data.substring(12, 16))) / 1000));

                        data = data.substring(16);
                        map.put("mA", format3.format(Double.valueOf(updateStrOrder(data.substring(0, 6))) / 1000));
                        map.put("aC°", Double.parseDouble(updateStrOrder(data.substring(6, 10))) / 10);
                        map.put("bC°", Double.parseDouble(updateStrOrder(data.substring(10, 14))) / 10);
                        map.put("cC°", Double.parseDouble(updateStrOrder(data.substring(14, 18))) / 10);
                        map.put("mC°", Double.parseDouble(updateStrOrder(data.substring(18, 22))) / 10);
                        data = data.substring(22);
                    } catch (Exception e) {
                        // A short or malformed payload stops at the failing field; keys already
                        // added stay and status is 0.
                        map.put("status", 0);
                        map.put("code", 0);
                        break;
                    }
                    map.put("status", 1);
                    map.put("code", 0);
                    break;
                case "02010004":
                    // The payload is returned with its byte order reversed and no scaling.
                    map.put("data", updateStrOrder(data));
                    map.put("status", 1);
                    map.put("code", 0);
                    break;
                default:
                    // An unrecognised identifier is reported as the full instruction, not the
                    // shortened label used by the switch.
                    map.put("type", instruction);
                    break;
            }
        }
        return map;
    }

    /**
     * Reads the first ten characters as YYMMDDhhmm and returns 20YY-MM-DD hh:mm:00. Digits are
     * copied as they are, and fewer than ten characters throw.
     */
    public String parseBcdTime(String data) {
        char[] arr = data.toCharArray();
        StringBuffer sb = new StringBuffer().append("20");
        sb.append(arr[0]);
        sb.append(arr[1]);
        sb.append("-");
        sb.append(arr[2]);
        sb.append(arr[3]);
        sb.append("-");
        sb.append(arr[4]);
        sb.append(arr[5]);
        sb.append(" ");
        sb.append(arr[6]);
        sb.append(arr[7]);
        sb.append(":");
        sb.append(arr[8]);
        sb.append(arr[9]);
        sb.append(":00");
        return sb.toString();
    }

    /**
     * Each listed code is a single bit; zero, combined bits or any other value give the undefined
     * text.
     */
    public String getCtrErrorMsg(int code) {
        switch (code) {
            case 1:
                return "电表挂起";
            case 2:
                return "MAC错误";
            case 4:
                return "密码错误/未授权";
            case 8:
                return "身份认证超时";
            case 0x10:
                return "执行时间无效";
            case 0x20:
                return "拉闸失败(保电)";
            case 0x40:
                return "预跳闸失败(保电)";
            case 0x80:
                return "预跳闸持续时间无效";
            default:
                return "未定义状态";
        }
    }

    /**
     * Codes 1, 2 and 4 name the switch-on, allow-switch-on and switch-off results; any other value
     * gives the undefined text.
     */
    public String getCtrSuccessMsg(int code) {
        switch (code) {
            case 1:
                return "合闸成功";
            case 2:
                return "允许合闸成功";
            case 4:
                return "拉闸成功";
            default:
                return "未定义状态";
        }
    }

    /**
     * Here 0 has its own text, the other listed codes are single bits, and combined bits fall to
     * the undefined text.
     */
    public String getErrorMsg(int code) {
        switch (code) {
            case 0:
                return ("其他错误");
            case 1:
                return ("无请求数据");
            case 2:
                return ("密码错误/未授权");
            case 4:
                return ("通信速率不能更改");
            case 8:
                return ("年时区数超");
            case 0x10:
                return ("日时段数超");
            case 0x20:
                return ("费率数超");
            case 0x40:
                return ("保留");
            default:
                return "未定义状态";
        }
    }

    /**
     * 获取到的系数是反的，重新排序
     */
    public static String updateStrOrder(String hex) {
        // Reverses byte order two hex digits at a time from the end, so 0a0b0c becomes 0c0b0a. An
        // empty string gives an empty result, and an odd length throws.
        StringBuffer sb_new = new StringBuffer();
        String sub_hex;
        while (hex.length() > 0) {
            sub_hex = hex.substring(hex.length() - 2, hex.length());
            sb_new.append(sub_hex);
            hex = hex.substring(0, hex.length() - 2);
        }
        return sb_new.toString();
    }

    /**
     * Same pairwise reversal as updateStrOrder; the constructor uses it for the device address.
     */
    public String powerNoChangeOrder(String hex) {
        StringBuffer sb_new = new StringBuffer();
        String sub_hex;
        while (hex.length() > 0) {
            sub_hex = hex.substring(hex.length() - 2, hex.length());
            sb_new.append(sub_hex);
            hex = hex.substring(0, hex.length() - 2);
        }
        return sb_new.toString();
    }

    /**
     * 按字节加或减33H
     *
     * @param flag     是否加33H
     */
    private String dataIncrease(String hex_data, boolean flag) {
        // Works on two-digit groups, so a trailing odd digit is ignored. The conversions come from
        // IntegerUtils. When subtracting, a result longer than two digits is cut to its last two,
        // which keeps two output digits per input byte.
        String hex_res;
        StringBuffer sb_res = new StringBuffer();
        String hex_byte;
        if (flag) {//为true则加33H
            for (int i = 1; i <= hex_data.length() / 2; i++) {
                hex_byte = hex_data.substring(i * 2 - 2, i * 2);//以2位进行截取转换
                hex_res = IntegerUtils.dataAdd33ToHex(hex_byte);//+33转换
                sb_res.append(hex_res);
            }
        } else {
            for (int i = 1; i <= hex_data.length() / 2; i++) {
                hex_byte = hex_data.substring(i * 2 - 2, i * 2);
                hex_res = IntegerUtils.dataSub33ToHex(hex_byte);//-33转换
                if (hex_res.length() > 2) {//如果出现 fcc4这样的结果则取后两位
                    hex_res = hex_res.substring(hex_res.length() - 2);
                }
                sb_res.append(hex_res);
            }
        }
        return sb_res.toString();
    }
}
