package tools.util645;

/**
 * Kinds of controller instruction; valueOf matches these lowercase names exactly.
 */
enum DeviceControllerInstructionType {
    //闭合灯
    close,
    //开启灯
    open,
    //分闸命令
    open_intervention,
;
}
