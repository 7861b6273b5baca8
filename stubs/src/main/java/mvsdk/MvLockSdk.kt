// Stand-in for the "Mv" (全房通) lock maker's Bluetooth SDK and the locks that it reaches, which no
// registry serves. Two factory-new locks are in range; each keeps its own state in memory. The SDK
// holds one Bluetooth connection at a time. Written from what LzMvLockManager calls, nothing more.
package mvsdk

import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

class MvLockException(message: String) : Exception(message)

class MvSdk {
    val locks = listOf(MvLock("D4:36:39:00:00:01", "MV-L01", -48), MvLock("D4:36:39:00:00:02", "MV-L02", -75))
    /** The lock that the one Bluetooth connection is open to. */
    var connected: MvLock? = null
        private set
    private val main = Handler(Looper.getMainLooper())
    private val scans = mutableListOf<Runnable>()

    /** Reports each lock in range once, on the main thread, until stopScan. */
    fun startScan(onFound: (MvLock) -> Unit) {
        locks.forEach { lock -> Runnable { onFound(lock) }.also { scans += it; main.post(it) } }
    }

    fun stopScan() {
        scans.forEach { main.removeCallbacks(it) }
        scans.clear()
    }

    fun disconnect() {
        connected = null
    }

    /** Connects to the lock, which must be in range and, unless factory-new is asked for, added. */
    fun connect(mac: String, added: Boolean = true): MvLock {
        val lock = locks.firstOrNull { it.mac == mac } ?: throw MvLockException("锁不在附近")
        connected = lock
        if (added && lock.key == null) throw MvLockException("锁未添加或已重置")
        return lock
    }

    /** Adds a factory-new lock and gives its deviceData. */
    fun initLock(mac: String): Map<String, String> {
        val lock = connect(mac, added = false)
        if (lock.key != null) throw MvLockException("锁已被添加，请先重置")
        lock.key = UUID.randomUUID().toString().replace("-", "")
        lock.lockId = Random.nextInt(100_000, 999_999).toString()
        return mapOf("lockMac" to mac, "lockId" to lock.lockId!!, "lockKey" to lock.key!!)
    }
}

class MvLock(val mac: String, val name: String, val rssi: Int) {
    /** Null while the lock is factory-new. */
    var key: String? = null
    var lockId: String? = null
    var adminPw: String? = null
    /** Passcodes by id: pw, start, end, note. */
    val passcodes = linkedMapOf<Int, List<Any>>()
    /** Cards by id: card number, manager id, type. */
    val cards = linkedMapOf<Int, List<Any>>()
    /** Fingerprints by id: manager id. */
    val fingerprints = linkedMapOf<Int, String>()
    val unlocks = mutableListOf<Int>()
    private var nextId = 1
    /** The lock's clock runs this far from the phone's; a factory-new lock's is an hour behind. */
    private var clockOffset = -3_600_000L

    fun time() = System.currentTimeMillis() + clockOffset

    fun setTime(millis: Long) {
        clockOffset = millis - System.currentTimeMillis()
    }

    fun <T> add(items: MutableMap<Int, T>, item: T): Int = nextId++.also { items[it] = item }

    fun <T> delete(items: MutableMap<Int, T>, id: Int, what: String) {
        items.remove(id) ?: throw MvLockException("${what}不存在")
    }

    /** The card reader reads the next card presented and gives its number. */
    fun readCard() = Random.nextLong(1_000_000_000L, 9_999_999_999L).toString()

    /** A temporary passcode from the lock's key and the period; the lock takes it for that period. */
    fun tempPasscode(type: Int, start: Int, end: Int, note: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key!!.toByteArray(), "HmacSHA256")) }
        val digest = mac.doFinal("$type:$start:$end".toByteArray())
        val code = (ByteBuffer.wrap(digest).int and Int.MAX_VALUE) % 100_000_000
        val pw = String.format("%08d", code)
        add(passcodes, listOf(pw, start.toString(), end.toString(), note))
        return pw
    }

    fun reset() {
        key = null
        lockId = null
        adminPw = null
        passcodes.clear()
        cards.clear()
        fingerprints.clear()
        unlocks.clear()
    }
}
