/*
 * Defines string keys that name device operations: reading meter energy totals and daily frozen
 * data, switching a meter's supply off or on, checking online state, reloading devices and
 * changing their IP and port. Each constant's value is spelled exactly like its own name. The
 * class holds no state and no methods and serves only as a shared set of constant keys.
 */
package tools.util645;

/**
 * Every field is a public static final String literal. A key built at runtime must be compared
 * with equals, because only literals share identity. Changing a value changes the key string for
 * every user of that constant, even though the constant's name stays the same.
 */
public class DeviceFunctions {
    /**
     * Hex解码功能
     */
    public final static String func_hex = "func_hex";
    /*
    查询设备是否在线
     */
    public final static String func_device_online = "func_device_online";
    public final static String func_device_offline = "func_device_offline";
    /**
     * 查询电表设备
     */
    public final static String func_query_device = "func_query_device";
    /**
     * 刷新设备
     */
    public final static String func_device_wx_reload = "func_device_wx_reload";
    /**
     * 更新物信旧IP端口
     */
    public final static String func_device_wx_old_change_ip_port = "func_device_wx_old_change_ip_port";
    /**
     * 更新物信新IP端口
     */
    public final static String func_device_wx_new_change_ip_port = "func_device_wx_new_change_ip_port";

    /**
     * 刷新亿码的设备
     */
    public final static String func_device_yima_reload = "func_device_yima_reload";
    /**
     * 更新亿码IP端口
     */
    public final static String func_device_yima_change_ip_port = "func_device_yima_change_ip_port";

    public final static String func_device_htr_change_ip_port = "func_device_htr_change_ip_port";
    /**
     * 国网智能电表
     * 查询总电量
     */
    public final static String func_get_newest_power_data = "func_get_newest_power_data";
    public final static String func_get_newest_power_data_single = "func_get_newest_power_data_single";
    /**
     * 查询总电量,再加查分电量信息:总电量+电量+电压+电流+各类功率/功率元数/三相角度/温度等
     */
    public final static String func_get_newest_power_data_front = "func_get_newest_power_data_front";
    /**
     * 老规约
     */
    public final static String func_get_newest_power_data_97 = "func_get_newest_power_data_97";
    /**
     * 查询总电压&电流
     */
    public final static String func_device_voltages_ampere = "func_device_voltages_ampere";

    public final static String func_get_newest_power_data_reverse = "func_get_newest_power_data_reverse";
    public final static String func_get_day_freeze_data_front = "func_get_day_freeze_data_front";
    public final static String func_get_day_freeze_data_reverse = "func_get_day_freeze_data_reverse";
    public final static String func_get_day_freeze_data_time = "func_get_day_freeze_data_time";

    /**
     * 拉闸
     */
    public final static String func_turn_off_immediately = "func_turn_off_immediately";
    /**
     * 老拉闸
     */
    public final static String func_turn_off_immediately_97 = "func_turn_off_immediately_97";
    /**
     * 合闸
     */
    public final static String func_turn_on_immediately = "func_turn_on_immediately";
    /**
     * 老合闸
     */
    public final static String func_turn_on_immediately_97 = "func_turn_on_immediately_97";
    /**
     * 允许合闸
     */
    public final static String func_turn_on_manually = "func_turn_on_manually";

    /**
     * 获取当前设备时间
     * 读取终端相关参数再读时间
     *68 42 33 00 47 53 18 91 89 11 68 13 00 03 20 9A 07 00 7C 16
     *68 42 33 00 47 53 18 91 89 11 68 93 89 05 06 00 52 11 18 DD 16
     */
    public final static String func_device_query_time = "func_device_query_time";
}
