/*
 * Drives a CH34x USB serial adapter for Flutter through one shared instance. init485Tool creates
 * the driver and a MethodChannel, and openDevice enumerates and initialises the device, then
 * starts a background reader thread. The reader pushes each received chunk to Dart as a hex string
 * with state 2 on a channel named CHANNELNAME. writeData turns hex text into bytes and sends it.
 * Before init the driver is null, so open, config and write report failure instead of throwing;
 * each reply is a map holding a state code and a message.
 */
package tools

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.hardware.usb.UsbManager

import cn.wch.ch34xuartdriver.CH34xUARTDriver

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import tools.util645.HexUtils

val TAG: String = "Lz485Tool"

class Lz485Tool {

    /**
     * Null until init485Tool; the other methods reach it through ?. or after a null check.
     */
    var driver: CH34xUARTDriver? = null
    var context: Context? = null
    var usbManager: UsbManager? = null
    var result: MethodChannel.Result? = null
    /**
     * Volatile because the caller's thread writes it and the reader thread's loop reads it.
     */
    @Volatile var isOpen: Boolean = false
    var qiehuan: Int = 0
    /**
     * Holds the last ResumeUsbList result.
     */
    private var retval: Int = 0
    var binaryMessenger: BinaryMessenger? = null
    var methodChannel: MethodChannel? = null
    /**
     * Used both as the channel name and as the method name that invokeMethod pushes to Dart.
     */
    val CHANNELNAME: String = "Lz485Tool"
    var isReading = false
    /**
     * runReadMsg compares the current thread with this field, so a thread stops once a newer one
     * replaces it.
     */
    @Volatile private var reader: Thread? = null

    /**
     * Delegates to the companion, so any Lz485Tool() reaches the same instance.
     */
    fun getInstance(): Lz485Tool = Companion.getInstance()

    //初始化485串口工具
    fun init485Tool(
        usbManager: UsbManager,
        context: Context,
        result: MethodChannel.Result,
        binaryMessenger: BinaryMessenger
    ) {
        this.context = context
        this.usbManager = usbManager
        this.result = result
        this.binaryMessenger = binaryMessenger
        // Before this runs methodChannel is null, and pushes from the reader or test are skipped
        // through ?.
        methodChannel = MethodChannel(binaryMessenger, CHANNELNAME)
        driver = CH34xUARTDriver(usbManager, context, "cn.wch.wchusbdriver.USB_PERMISSION")
        // Without USB host support, a dialog appears that cannot be dismissed by touching outside,
        // and its confirm button exits the process; Dart gets state 0.
        if (!driver!!.UsbFeatureSupported()) {
            val dialog: AlertDialog = AlertDialog.Builder(this.context)
                .setTitle("提示")
                .setMessage("您的手机不支持USB HOST，请更换其他手机再试！")
                .setPositiveButton("确认") { _: DialogInterface?, _: Int -> System.exit(0) }
                .create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            this.result?.success(mapOf("state" to 0, "msg" to "您的手机不支持USB HOST，请更换其他手机再试！"))
            return
        }
        result.success(mapOf("state" to 1, "msg" to "485串口工具初始化成功！"))
    }


    //打开设备
    fun openDevice(result: MethodChannel.Result) {
        // -1 means enumeration or opening failed, 0 means opened, and any other value is reported
        // as missing permission (state 2). A null driver yields -1.
        retval = driver?.ResumeUsbList() ?: -1
        if (retval == -1) {// ResumeUsbList方法用于枚举CH34X设备以及打开相关设备
            result.success(mapOf("state" to 0, "msg" to "打开设备失败"))

        } else if (retval == 0) {
            if (driver != null && !driver!!.UartInit()) {//对串口设备进行初始化操作
                result.success(mapOf("state" to 0, "msg" to "初始化设备失败"))
                return
            }
            isOpen = true
            result.success(mapOf("state" to 1, "msg" to "打开设备成功"))
            // isReading stops repeated opens from starting a second reader thread; closeDevice clears
            // it so the next open starts a fresh one, and the old one then ends.
            if (!isReading) {
                isReading = true
                reader = Thread { runReadMsg() }
                reader!!.start()
            }
        } else {

            result.success(mapOf("state" to 2, "msg" to "未授权限"))

        }
    }

    //关闭设备
    fun closeDevice(result: MethodChannel.Result) {
        // Always replies state 1; clearing isOpen makes the reader loop exit at its next check.
        driver?.CloseDevice()
        isOpen = false
        isReading = false
        result.success(mapOf("state" to 1, "msg" to "关闭设备"))
    }

    //配置串口
    fun configDevice(data: ArrayList<Int>, result: MethodChannel.Result) {
        // data[0] is passed as an int, and the other four are cut to their low 8 bits by toByte,
        // so 256 becomes 0.
        var flag = if (driver != null) {
            driver!!.SetConfig(
                data[0], data[1].toByte(), data[2].toByte(), data[3].toByte(), data[4].toByte()
            )
        } else {
            false
        }
        result.success(mapOf("state" to if (flag) 1 else 0, "msg" to if (flag) "配置成功" else "配置失败"))
    }

    /**
     * 发送内容
     * */
    fun writeData(data: String, result: MethodChannel.Result) {
        // writeNum stays null when the driver is null, and that case is reported as a send
        // failure.
        var writeByte: ByteArray? = toByteArray(data)
        var writeNum: Int? = null
        if (writeByte != null) {
            writeNum = driver?.WriteData(writeByte, writeByte.size)
        } else {
            result.success(mapOf("state" to 0, "msg" to "内容为空"))
            return
        }
        // Success only needs a positive count; it is not compared with writeByte.size.
        if (writeNum != null && writeNum > 0) {
            result.success(mapOf("state" to 1, "msg" to "发送成功"))
        } else {
            result.success(mapOf("state" to 0, "msg" to "发送失败"))
        }

    }

    /**
     * 测试
     * @param result
     */
    fun test(result: MethodChannel.Result) {
        // Pushes a fixed payload with state 1 to Dart, then replies to the caller.
        methodChannel?.invokeMethod(CHANNELNAME, mapOf("state" to 1, "data" to "0000000000"))
        result.success(mapOf("state" to 1, "msg" to "调用成功"))
    }

    //读取接收到的内容
    fun runReadMsg() {
        //接收数据缓冲区
        val usbData = ByteArray(2048)
        // Polls without sleeping for as long as isOpen stays true and no newer reader has started.
        while (true) {
            if (!isOpen || Thread.currentThread() !== reader) {
                break
            }
            // A null driver gives a count of 0, so nothing is pushed and the loop checks again.
            val count = driver?.ReadData(usbData, 2048) ?: 0

            if (count > 0) {
                // 先复制本次数据，避免下一次读取覆盖缓冲区
                val received = usbData.copyOfRange(0, count)
                // invokeMethod is called on the main thread, so each push is launched on
                // Dispatchers.Main instead of the reader thread.
                GlobalScope.launch(Dispatchers.Main) {
                    methodChannel?.invokeMethod(
                        CHANNELNAME, mapOf(
                            "state" to 2,
                            "data" to HexUtils.bytesToHexString(received)
                        )
                    )
                }

            }
        }
    }

    // 转换16进制字符串
    private fun toHexString(arg: ByteArray?, length: Int): String? {
        // Each byte becomes two lowercase hex digits plus a space, for example bytes -1 and 10
        // give "ff 0a ", and a null array gives "". length must not exceed arg.size.
        var result: String? = ""
        if (arg != null) {
            for (i in 0 until length) {
                result += ((if (arg[i] < 0) arg[i] + 256 else arg[i].toInt()).toString(16).let {
                    if (it.length == 1) {
                        "0" + Integer.toHexString((if (arg[i] < 0) arg[i] + 256 else arg[i].toInt()))
                    } else Integer.toHexString(
                        (if (arg[i] < 0) arg[i] + 256 else arg[i].toInt())
                    )
                }) + ' '
            }
            return result
        }
        return ""
    }

    // 将16进制字符串转换成数组
    private fun toByteArray(arg: String?): ByteArray? {
        if (arg != null) {
            // Spaces are dropped first; more than 1000 non-space characters overflow this buffer
            // and throw.
            val newArg = CharArray(1000)
            val length = arg.toCharArray().size
            var j = 0
            for (i in 0..length - 1) {
                if (arg.toCharArray()[i].toInt() != ' '.code) {
                    newArg[j++] = arg.toCharArray()[i]
                }
            }
            // An odd count is padded with a trailing zero nibble, so "ABC" gives nibbles 10, 11,
            // 12, 0 and bytes 0xAB, 0xC0.
            val evenLength = if (j % 2 == 0) j else j + 1
            if (evenLength != 0) {
                val nibbles = IntArray(evenLength)
                nibbles[evenLength - 1] = 0
                for (i in 0..j - 1) {
                    // Characters that are not hex digits leave their nibble at 0.
                    if (newArg[i].code >= 0x30 && newArg[i].code <= 0x39) {
                        nibbles[i] = (newArg[i].code - 0x30)
                    } else if (newArg[i].code >= 0x61 && newArg[i].code <= 0x66) {
                        nibbles[i] = (newArg[i].code - 0x61 + 10)
                    } else if (newArg[i].code >= 0x41 && newArg[i].code <= 0x46) {
                        nibbles[i] = (newArg[i].code - 0x41 + 10)
                    }
                }
                val result = ByteArray(evenLength / 2)
                for (i in result.indices) {
                    // The high nibble comes first, so "0a 1F" gives 0x0A and 0x1F; null or empty
                    // input returns an empty array.
                    result[i] = (nibbles[i * 2] * 16 + nibbles[i * 2 + 1]).toByte()
                }
                return result
            }
        }
        return ByteArray(0)
    }

    // 去除空格并追加回车换行后转换成字节数组
    private fun toByteArray2(arg: String?): ByteArray? {
        val result: ByteArray?
        if (arg != null) {
            // Spaces are stripped, CR LF is appended, and each character code is cut to a byte, so
            // "AT" gives 65, 84, 13, 10. The two added characters share the 1000 slots, so more
            // than 998 non-space characters throw.
            val newArg = CharArray(1000)
            var length = arg.toCharArray().size
            var j = 0
            for (i in 0..length - 1) {
                if (arg.toCharArray()[i].toInt() != ' '.code) {
                    newArg[j++] = arg.toCharArray()[i]
                }
            }
            newArg[j++] = '\r'
            newArg[j++] = '\n'
            length = j
            result = ByteArray(length)
            for (i in 0..length - 1) {
                result[i] = (newArg[i].code).toByte()
            }
        } else {
            result = ByteArray(0)
        }

        return result
    }

    companion object {
        /**
         * lazy is synchronized by default, so concurrent first calls still create one instance.
         */
        private val lazyInstance = lazy { Lz485Tool() }
        private fun getInstance(): Lz485Tool = lazyInstance.value
    }
}
