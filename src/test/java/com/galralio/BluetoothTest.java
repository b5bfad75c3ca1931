/*
 * Drives the Bluetooth methods from the Dart side under Robolectric and checks the events and
 * socket state they leave behind. BluetoothBridge is a singleton, so each test starts a fresh
 * activity and disconnects afterwards, which keeps one test's socket out of the next. Background
 * connects and writes report through posts to the main looper, which the tests wait for and run.
 */
package com.galralio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.bridge.BluetoothBridge;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private Dart dart;

    @Before
    public void start() {
        // Without these grants, the Bluetooth calls on newer API levels would be refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        dart = new Dart();
    }

    @After
    public void disconnect() {
        // Runs after every test, so BluetoothBridge's shared socket never carries into the next
        // test.
        dart.call("btDisconnect", null);
    }

    /** The socket that the adapter hands out for the device (one, under Robolectric). */
    private static BluetoothSocket socket() throws Exception {
        // For the same device, Robolectric returns the same shadow socket until
        // ShadowBluetoothDevice.reset(). That lets the test hold the very socket that btConnect
        // uses.
        return BluetoothBridge.adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(BluetoothBridge.INSTANCE.getSPP_UUID());
    }

    /** Waits for a background thread's post to the main thread, then runs it. */
    private static void awaitPost() throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s until the background thread has posted something, then
        // runs the main looper once.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> mac(String key, String value) {
        return Collections.singletonMap(key, value);
    }

    @Test
    public void pairedDevicesEnabledAndSavedMac() {
        BluetoothDevice named = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(named).setName("Bike");
        BluetoothDevice hidden = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(hidden).setShouldThrowSecurityExceptions(true);
        // The second device throws SecurityException when its name is read, so it is listed under
        // its own address. assertEquals on maps ignores order.
        shadowOf(BluetoothBridge.adapter).setBondedDevices(new HashSet<>(java.util.Arrays.asList(named, hidden)));
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Bike", MAC);
        expected.put("66:77:88:99:AA:BB", "66:77:88:99:AA:BB");
        assertEquals(expected, dart.value("btPairedDevices", null));

        shadowOf(BluetoothBridge.adapter).setEnabled(false);
        assertEquals(false, dart.value("btEnabled", null));
        shadowOf(BluetoothBridge.adapter).setEnabled(true);
        assertEquals(true, dart.value("btEnabled", null));

        dart.call("btSetSavedMac", mac("mac", MAC));
        assertEquals(MAC, BluetoothBridge.INSTANCE.getSavedMac());
    }

    @Test
    public void requestEnableStartsTheSystemRequestAndItsResultReachesDart() {
        // Starting the system request answers 0.
        assertEquals(0, dart.value("btRequestEnable", null));
        ShadowActivity.IntentForResult request = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(4101, request.requestCode);
        // Delivering the activity result should forward it to Dart as a "bt_enable_result" event
        // carrying the result code.
        shadowOf(dart.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Map<?, ?> event = dart.events.get(dart.events.size() - 1);
        assertEquals("bt_enable_result", event.get("type"));
        assertEquals(Activity.RESULT_OK, event.get("code"));

        dart.controller.pause().stop().destroy();
        // With the activity destroyed, btRequestEnable answers -99.
        assertEquals(-99, dart.value("btRequestEnable", null));
    }

    @Test
    public void connectKeepsOnlyTheLatestConnectionAndDisconnectCloses() throws Exception {
        // A connect overtaken by a disconnect while it blocks closes its socket and stays silent.
        BluetoothSocket stale = socket();
        // The connect thread now waits inside connect(), so the disconnect below overtakes it and
        // bumps connectionId.
        shadowOf(stale).blockConnect();
        dart.call("btConnect", mac("mac", MAC));
        dart.call("btDisconnect", null);
        // The released connect sees a different connectionId and closes its socket instead of
        // storing it.
        shadowOf(stale).unblockConnect();
        awaitPost();
        assertNull(BluetoothBridge.INSTANCE.getSocket());
        assertFalse(stale.isConnected());
        assertFalse(dart.types().contains("btConnected"));

        // Robolectric hands out one socket, closed now: the next connect gets a new one.
        ShadowBluetoothDevice.reset();
        dart.call("btConnect", mac("mac", MAC));
        awaitPost();
        BluetoothSocket current = socket();
        assertSame(current, BluetoothBridge.INSTANCE.getSocket());
        assertTrue(current.isConnected());
        assertTrue(dart.types().contains("btConnected"));

        // A new connect closes the earlier socket first (here the new one fails: it is the same).
        dart.call("btConnect", mac("mac", MAC));
        // The old socket is closed synchronously, before the background connect even starts. That
        // connect then fails, because it gets the same socket, which is now closed.
        assertFalse(current.isConnected());
        awaitPost();

        ShadowBluetoothDevice.reset();
        dart.call("btConnect", mac("mac", MAC));
        awaitPost();
        current = socket();
        assertTrue(current.isConnected());
        dart.call("btDisconnect", null);
        assertNull(BluetoothBridge.INSTANCE.getSocket());
        assertFalse(current.isConnected());
    }

    @Test
    public void writeQueuesUtf8BytesAndAFailedWriteIsLost() throws Exception {
        // With no socket, the write is refused at once.
        assertEquals(false, dart.value("btWrite", mac("text", "x")));
        dart.call("btConnect", mac("mac", MAC));
        awaitPost();
        // true means only that the text was queued. "é" takes two bytes in UTF-8 and "1" takes
        // one, so the sink holds three bytes.
        assertEquals(true, dart.value("btWrite", mac("text", "é1")));
        InputStream sent = shadowOf(socket()).getOutputStreamSink();
        byte[] bytes = new byte[3];
        assertEquals(3, sent.readNBytes(bytes, 0, 3));
        assertEquals("é1", new String(bytes, StandardCharsets.UTF_8));

        // An unconnected PipedOutputStream throws on write, so the queued write fails. The failure
        // is reported as "btLost", and the socket is closed and cleared.
        shadowOf(socket()).setOutputStream(new PipedOutputStream());
        assertEquals(true, dart.value("btWrite", mac("text", "x")));
        awaitPost();
        // types() has one entry per event, so events.size() - 1 indexes the latest event's type.
        assertEquals("btLost", dart.types().get(dart.events.size() - 1));
        assertNull(BluetoothBridge.INSTANCE.getSocket());
        assertFalse(socket().isConnected());
    }

    @Test
    public void discoveryRestartsAndAnswersWhatStartingReturned() {
        // Starting again while discovery is already running still answers true.
        assertEquals(true, dart.value("btStartDiscovery", null));
        assertTrue(BluetoothBridge.adapter.isDiscovering());
        assertEquals(true, dart.value("btStartDiscovery", null));
        // Without an adapter, btStartDiscovery answers false.
        BluetoothBridge.adapter = null;
        assertEquals(false, dart.value("btStartDiscovery", null));
    }
}
