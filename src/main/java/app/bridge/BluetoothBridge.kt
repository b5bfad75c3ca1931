/*
 * Holds the Bluetooth state that connect, write and disconnect share: the adapter, the one current
 * socket, a connection counter, the saved device address and a single write thread. Code that
 * reads or replaces socket or connectionId synchronizes on the object.
 */
package app.bridge

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.util.UUID
import java.util.concurrent.Executors

/** Bluetooth SPP state. The object itself is the lock for socket and connectionId. */
internal object BluetoothBridge {
    @JvmField var adapter: BluetoothAdapter? = null
    var socket: BluetoothSocket? = null
    // Bumped by every connect and disconnect, so a connect still in flight knows it is stale.
    var connectionId = 0
    var savedMac = ""
    /** Writes go out one after another, in call order. */
    val executor = Executors.newSingleThreadExecutor()
    /** The standard Serial Port Profile service. */
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    // Nothing names another service, so the one tried first is the standard one too.
    val SPP_UUID_ALT: UUID = SPP_UUID

    /** Callers hold the lock. A close that throws still forgets the socket. */
    fun closeSocket() {
        try { socket?.close() } catch (e: Exception) { /* already closed */ }
        // Clearing the field is what lets getSocket() return null once a connection ends.
        socket = null
    }
}
