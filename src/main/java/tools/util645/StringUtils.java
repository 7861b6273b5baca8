/*
 * Forwards to DeviceInstructionDataModel.updateStrOrder, so both give identical results.
 */
package tools.util645;

public class StringUtils {
    /**
     * 按字节颠倒顺序
     */
    public static String updateStrOrder(String hex) {
        return DeviceInstructionDataModel.updateStrOrder(hex);
    }
}
