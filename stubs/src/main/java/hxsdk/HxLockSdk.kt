// Stand-in for the "HX" lock maker's Bluetooth SDK and the locks and gateway that it reaches,
// which no registry serves. Two factory-new locks and one gateway are in range; each keeps its own
// state in memory. Written from what LzHXLockManager calls, nothing more.
package hxsdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID
import kotlin.random.Random

class HxLockException(message: String) : Exception(message)

class HxSdk {
    val locks = listOf(HxLock("C1:5A:3D:00:00:01", "HX-A01", -52, true), HxLock("C1:5A:3D:00:00:02", "HX-B02", -70, false))
    val gateways = listOf(HxGateway("G2:00:00:00:00:01", "HX-GW01", -60))
    private var adapter: BluetoothAdapter? = null
    private val main = Handler(Looper.getMainLooper())
    private val scans = mutableListOf<Runnable>()

    fun prepareBluetooth(context: Context) {
        adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    private fun bluetoothOn() = adapter?.isEnabled == true

    /** Reports each lock (or gateway) in range once, on the main thread, until stopScan. */
    fun <T> startScan(devices: List<T>, onFound: (T) -> Unit, onFail: (String) -> Unit) {
        if (!bluetoothOn()) return onFail("蓝牙未开启")
        devices.forEach { device -> Runnable { onFound(device) }.also { scans += it; main.post(it) } }
    }

    fun stopScan() {
        scans.forEach { main.removeCallbacks(it) }
        scans.clear()
    }

    fun connect(mac: String): HxLock {
        if (!bluetoothOn()) throw HxLockException("蓝牙未开启")
        return locks.firstOrNull { it.mac == mac } ?: throw HxLockException("锁不在附近")
    }

    /** Adds a factory-new lock and gives its lockData, the string that later calls pass back. */
    fun initLock(mac: String, chipType: Int): String {
        val lock = connect(mac)
        if (lock.key != null) throw HxLockException("锁已被添加，请先重置")
        lock.key = UUID.randomUUID().toString().replace("-", "")
        lock.chipType = chipType
        lock.log("添加锁", "app")
        return JSONObject().put("lockMac", mac).put("key", lock.key).toString()
    }

    /** Connects to the lock that lockData names, which must still hold that lockData's key. */
    fun lock(lockData: String): HxLock {
        val data = try { JSONObject(lockData) } catch (e: Exception) { throw HxLockException("lockData无效") }
        val lock = connect(data.optString("lockMac"))
        if (lock.key == null || lock.key != data.optString("key")) throw HxLockException("lockData无效或锁已重置")
        return lock
    }

    fun connectGateway(mac: String): HxGateway {
        if (!bluetoothOn()) throw HxLockException("蓝牙未开启")
        val gateway = gateways.firstOrNull { it.mac == mac } ?: throw HxLockException("网关不在附近")
        gateways.forEach { it.connected = it == gateway }
        return gateway
    }

    /** Sets up the connected gateway of that name; a Wi-Fi gateway is given its network too. */
    fun initGateway(name: String, wifiName: String?, wifiPwd: String?): HxGateway {
        val gateway = gateways.firstOrNull { it.name == name && it.connected } ?: throw HxLockException("网关未连接")
        if (wifiName != null && wifiName.isEmpty()) throw HxLockException("WiFi名称为空")
        gateway.wifiName = wifiName
        gateway.wifiPwd = wifiPwd
        gateway.initialised = true
        return gateway
    }
}

class HxGateway(val mac: String, val name: String, val rssi: Int) {
    var connected = false
    var initialised = false
    var wifiName: String? = null
    var wifiPwd: String? = null
}

class HxLock(val mac: String, val name: String, val rssi: Int, val hasFingerprint: Boolean) {
    /** Null while the lock is factory-new. */
    var key: String? = null
    var chipType = 0
    var paired = false
    var adminPw: String? = null
    var settings = factorySettings()
    val passcodes = linkedMapOf<String, LongArray>()
    val cards = linkedMapOf<String, LongArray>()
    val fingerprints = mutableListOf<String>()
    val log = mutableListOf<Map<String, Any>>()
    /** The lock's clock runs this far from the phone's; a factory-new lock's is a day behind. */
    private var clockOffset = -86_400_000L
    val battery = 90
    val model = "HX-S1"
    val firmware = "1.2.0"

    private fun factorySettings() = mutableMapOf<String, Any>("audio" to true, "remoteUnlock" to 0, "normallyOpen" to false)

    fun time() = System.currentTimeMillis() + clockOffset

    fun setTime(millis: Long) {
        clockOffset = millis - System.currentTimeMillis()
    }

    fun log(what: String, by: String) {
        log += mapOf("type" to what, "time" to time(), "by" to by)
    }

    fun unlock() = log("开锁", "app")

    fun addPasscode(pw: String, start: Long, end: Long) {
        if (pw.length !in 4..9 || !pw.all { it.isDigit() }) throw HxLockException("密码应为4到9位数字")
        if (pw in passcodes || pw == adminPw) throw HxLockException("密码已存在")
        passcodes[pw] = longArrayOf(start, end)
        log("添加密码", "app")
    }

    fun validPasscodes() = passcodes.filterValues { it[1] == 0L || it[1] > time() }

    fun remove(items: MutableMap<String, LongArray>, key: String, what: String) {
        items.remove(key) ?: throw HxLockException("${what}不存在")
        log("删除$what", "app")
    }

    fun clear(items: MutableMap<String, LongArray>, what: String) {
        items.clear()
        log("清空$what", "app")
    }

    /** The next card presented to the reader is enrolled. */
    fun addCard(start: Long, end: Long): String {
        val number = Random.nextLong(1_000_000_000L, 9_999_999_999L).toString()
        cards[number] = longArrayOf(start, end)
        log("添加IC卡", "app")
        return number
    }

    /** The finger is pressed four times; progress reports each press. */
    fun addFingerprint(progress: (Int, Int) -> Unit): String {
        if (!hasFingerprint) throw HxLockException("锁不支持指纹")
        for (press in 1..4) progress(press, 4)
        val number = Random.nextInt(1, 100_000).toString()
        fingerprints += number
        log("添加指纹", "app")
        return number
    }

    fun reset() {
        key = null
        paired = false
        adminPw = null
        settings = factorySettings()
        passcodes.clear()
        cards.clear()
        fingerprints.clear()
        log.clear()
    }
}
