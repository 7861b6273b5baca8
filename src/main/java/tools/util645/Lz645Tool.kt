/*
 * Turns a numeric request type from a Flutter method call into an instruction string built by
 * DeviceInstructionModel, and parses response strings through DeviceInstructionDataModel. Both
 * methods answer through MethodChannel.Result with a map whose state is 1.
 */
package tools.util645

import io.flutter.plugin.common.MethodChannel

class Lz645Tool {
    companion object {
        /**
         * Renamed so the lazy property's JVM getter does not clash with the companion's
         * getInstance function.
         */
        @get:JvmName("lazyInstance")
        private val instance by lazy { Lz645Tool() }

        private fun getInstance(): Lz645Tool {
            return instance
        }
    }

    fun getInstance():Lz645Tool{
        return Companion.getInstance()
    }

    fun generateDeviceInstruction(type: Int, paramer: Map<String, Any>, result: MethodChannel.Result) {

        //设备id
        val deviceId = paramer["deviceId"] as String
        //`v`  7: 读取反向数据 6:日冻结数据   5:读取日冻结 1：正反组合  2：正向  3：反向   4: 无尖峰平谷组合有功总 11: 实时数据-645-97  \n8： 合闸,9： 允许合闸,10： 拉闸
        var instruction = ""
        //默认参数
        var hint = ""


        // Any other type leaves the instruction empty but still replies with state 1.
        when (type) {
            1, 2, 3, 4, 11 -> {
                instruction = DeviceInstructionModel.generateDataInstruction(deviceId, type)
                hint = "1：正反组合  2：正向  3：反向  4: 无尖峰平谷组合有功总 11: 实时数据-645-97"
            }
            5, 6, 7 -> {
                //5: 读取日冻结 6：读取日冻结  7：读取反向日冻结
                hint = "5: 日冻结时间  6： 日冻结数据  7：反向"
                val date = paramer["time"] as String
              // Type 5 sets the first flag, type 7 sets the second flag, and type 6 sets neither.
              instruction = DeviceInstructionModel.generateFrozenDataInstruction(deviceId, date, type == 5, type == 7)
            }
            8, 9, 10 -> {
                val pw = paramer["pw"] as String
                val pwl = paramer["pwl"] as Int
                val deviceType = paramer["deviceType"] as Int
                // Type 8 maps to open, type 9 maps to open_intervention, and type 10 maps to
                // close.
                val paramerType = if (type == 8) {
                    DeviceControllerInstructionType.open

                } else if (type == 9) {
                    DeviceControllerInstructionType.open_intervention
                } else {
                    DeviceControllerInstructionType.close
                }

               // The last flag is true only when deviceType equals 2.
               instruction = DeviceInstructionModel.generateControllerInstruction(deviceId, paramerType, pwl, pw, deviceType == 2)

                hint = "8：合闸 9：允许合闸 10：拉闸"
            }
        }

        // For example, type 3 gives a msg that ends with " v=3".
        hint += " v="+type
        val data = mapOf("state" to 1,"msg" to hint,"code" to type,"data" to instruction)
        result.success(data)
    }

    /**
     * 解析返回的示数数据
     */
    fun getDeviceResponData(data: String, result :MethodChannel.Result,) {

        val bean = DeviceInstructionDataModel(data)

        //返回数据
        val resultMap = mapOf("state" to 1,"data" to bean.responseData)
        result.success(resultMap)
    }
}
