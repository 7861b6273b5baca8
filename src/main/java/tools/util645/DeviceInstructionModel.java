/*
 * Each public method picks a control code and either a data identifier or a control payload, then
 * hands them to PowerInstructions, which builds the hex frame. Read requests first reverse their
 * identifier byte by byte. The control payload carries the operator code and a validity deadline
 * five minutes ahead of the phone's clock.
 */
package tools.util645;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Builds DL/T 645 request frames. Data identifiers are written here high byte first, as the
 * standard lists them, and go into the frame low byte first.
 */
public class DeviceInstructionModel {
    /** 645-2007 读数据 */
    private static final String READ_07 = "11";
    /** 645-1997 读数据 */
    private static final String READ_97 = "01";
    /** 控制命令(拉合闸) */
    private static final String CONTROL = "1C";
    /** 操作者代码 C0..C3 */
    private static final String OPERATOR = "00000000";
    /** 控制命令的有效时长 */
    private static final int VALID_MINUTES = 5;

    /**
     * 1：正反组合  2：正向  3：反向  4: 无尖峰平谷组合有功总 11: 实时数据-645-97
     */
    public static String generateDataInstruction(String deviceId, int type) {
        // Reads default to the 2007 control code; only type 11 switches to the 1997 one with its
        // two-byte identifier.
        String code = READ_07;
        String di;
        switch (type) {
            case 1:
                di = "0000FF00";
                break;
            case 2:
                di = "0001FF00";
                break;
            case 3:
                di = "0002FF00";
                break;
            case 11:
                code = READ_97;
                di = "9010";
                break;
            // Type 4 and any unlisted type read identifier 00000000.
            default:
                di = "00000000";
                break;
        }
        return frame(deviceId, code, DeviceInstructionDataModel.updateStrOrder(di), false);
    }

    /**
     * 日冻结: 050600NN 冻结时间, 050601NN 正向, 050602NN 反向; NN 为 date(yyyy-MM-dd) 往前的冻结次数, 今天为 01
     */
    public static String generateFrozenDataInstruction(String deviceId, String date, boolean isTime, boolean isReverse) {
        // isTime wins over isReverse, so a time request ignores direction.
        String kind = isTime ? "00" : (isReverse ? "02" : "01");
        // Counting starts at 1 for today: yesterday's forward reading gives daysBefore 1, so NN is
        // the hex of 2.
        String di = "0506" + kind + IntegerUtils.intToHex(daysBefore(date) + 1);
        return frame(deviceId, READ_07, DeviceInstructionDataModel.updateStrOrder(di), false);
    }

    /**
     * 拉合闸: PA P0P1P2 C0..C3 N1 N2 N3..N8, N3..N8 为命令有效截止时间 ssmmhhDDMMYY
     */
    public static String generateControllerInstruction(String deviceId, DeviceControllerInstructionType type, int pwl, String pw, boolean gather) {
        String n1;
        switch (type) {
            case open:
                n1 = "1C";
                break;
            case open_intervention:
                n1 = "1B";
                break;
            default:
                n1 = "1A";
                break;
        }
        Calendar validUntil = Calendar.getInstance();
        validUntil.add(Calendar.MINUTE, VALID_MINUTES);
        // Locale.US keeps the digits ASCII, and HH is the 24-hour clock; a call at 14:30:15 gives
        // ss, mm, HH as 15, 35, 14.
        String n3n8 = new SimpleDateFormat("ssmmHHddMMyy", Locale.US).format(validUntil.getTime());
        // N2 is fixed at 00.
        String data = IntegerUtils.intToHex(pwl) + pw + OPERATOR + n1 + "00" + n3n8;
        return frame(deviceId, CONTROL, data, gather);
    }

    private static String frame(String deviceId, String controlCode, String data, boolean gather) {
        PowerInstructions instructions = new PowerInstructions();
        instructions.deviceNo = deviceId;
        instructions.controlCode = controlCode;
        instructions.dataIdentification = data;
        instructions.gather = gather;
        return instructions.toHexData();
    }

    /** 从 date 到今天的天数 */
    private static int daysBefore(String date) {
        try {
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            Calendar today = Calendar.getInstance();
            // Today is truncated to midnight to match the parsed date, so the difference is in
            // whole days.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            // Rounding absorbs the 23- or 25-hour days around daylight-saving changes.
            return (int) Math.round((today.getTimeInMillis() - day.getTime()) / 86400000.0);
        } catch (ParseException e) {
            // A bad date surfaces as an unchecked exception, which keeps the public builders free
            // of checked exceptions.
            throw new IllegalArgumentException("time 应为 yyyy-MM-dd: " + date, e);
        }
    }
}
