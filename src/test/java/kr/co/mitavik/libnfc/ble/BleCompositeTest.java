/*
 * Checks BleComposite against an L5TouchReader over GATT. Scanning finds and connects to the
 * reader, each order is written as bytes, and its answer comes back through the delivery listener.
 * Wrong passwords and a removed tag come back as errors. Events records every listener call as a
 * short string. after() clears that list, runs one call and drains the main looper, so each
 * assertion sees only that call's events. written() returns the bytes last written to the reader's
 * first GATT connection, which shows how each order is laid out.
 */
package kr.co.mitavik.libnfc.ble;

import android.Manifest.permission;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.L5TouchReader;
import standin.NfcTag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = L5TouchReader.ShadowReaderGatt.class)
public class BleCompositeTest {
    /**
     * The two IDs differ only in the last byte, which is enough for OTHER_ID to yield a different
     * password.
     */
    static final byte[] ID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x67};
    static final byte[] OTHER_ID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    private final Events events = new Events();
    private BleComposite ble;
    private L5TouchReader reader;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Scanning needs fine location, granted before init.
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION);
        ble = new BleComposite(app);
        ble.init();
        // One Events object serves as both listeners, so all calls land in one list.
        ble.setConnectionListener(events);
        ble.setDeliveryListener(events);
        reader = new L5TouchReader("00:11:22:33:44:55", "L5_TOUCH_01");
    }

    private void connect() {
        reader.advertise();
        ble.scanL5Device();
        ShadowLooper.idleMainLooper();
        // Laying the tag goes through after() so the looper is drained before the first order; the
        // tag's 0x12 0x34 comes back as the password-set answer below.
        after(() -> reader.lay(new NfcTag(ID, BleComposite.getPass(ID), new byte[]{0x12, 0x34})));
    }

    private List<String> after(Runnable call) {
        // Clearing first keeps earlier events, such as the connection ones, out of each check.
        events.seen.clear();
        call.run();
        ShadowLooper.idleMainLooper();
        return events.seen;
    }

    private byte[] written(Runnable call) {
        call.run();
        // Only the first GATT connection to the reader is read, which is the one the scan opened.
        BluetoothGatt gatt = shadowOf(reader.device()).getBluetoothGatts().get(0);
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @Test
    public void readerCallsReachTheReaderAndComeBackThroughTheListener() {
        reader.advertise();
        ble.scanL5Device();
        ShadowLooper.idleMainLooper();
        // connection 2 is BluetoothProfile.STATE_CONNECTED; containsAll allows other events and
        // any order.
        assertTrue(events.seen.toString(), events.seen.containsAll(Arrays.asList("scan L5_TOUCH_01", "connection 2", "ready")));

        reader.lay(new NfcTag(ID, BleComposite.getPass(ID), new byte[]{0x12, 0x34}).page(4, 0x12, 0x34, 0x56, 0x78));
        // Laying a tag reports its ID without any order being sent.
        assertEquals(Arrays.asList("tag 04112233445567"), after(() -> {}));
        assertEquals(Arrays.asList("uid 04112233445567"), after(ble::requestUID));
        // The read with the right password and the plain read both return page 4 as laid.
        assertEquals(Arrays.asList("read 4 12345678"), after(() -> ble.makeReadOrderWithPass(4, ID)));
        assertEquals(Arrays.asList("read 4 12345678"), after(() -> ble.makeReadOrder(4)));
        // Lifting the tag reports an ID of all FF bytes.
        assertEquals(Arrays.asList("tag FFFFFFFFFFFFFF"), after(reader::lift));
    }

    @Test
    public void writesPasswordsAndFourPageOrdersAreAnswered() {
        connect();
        byte[] page = {9, 9, 9, 9};
        byte[] pages = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4};
        assertEquals(Arrays.asList("write 8"), after(() -> ble.makeWriteOrder(8, page)));
        assertEquals(Arrays.asList("write 9"), after(() -> ble.makeWriteOrderWithPass(9, page, ID)));
        // Setting the password with the matching ID succeeds and returns the bytes given to the
        // tag.
        assertEquals(Arrays.asList("pass true 1234"), after(() -> ble.makePassSetOrder(ID)));
        assertEquals(Arrays.asList("longWrite 10"), after(() -> ble.makeLongWriteOrder(10, pages, true)));
        // Pages 8 and 9 hold the 09s from the two writes, and pages 10 and 11 hold the first eight
        // bytes of the long write at 10, so the four-page read from 8 gives 09090909 09090909
        // 01010101 02020202.
        assertEquals(Arrays.asList("longRead 8 09090909090909090101010102020202"), after(() -> ble.makeLongReadOrder(8, true)));
        assertEquals(Arrays.asList("rename"), after(() -> ble.rename("L5_TOUCH_09")));
        // The rename order changes the name the reader device reports.
        assertEquals("L5_TOUCH_09", reader.device().getName());
    }

    @Test
    public void wrongPasswordsAndMissingTagsComeBackAsErrors() {
        connect();
        assertEquals(Arrays.asList("readError"), after(() -> ble.makeReadOrderWithPass(4, OTHER_ID)));
        assertEquals(Arrays.asList("writeError"), after(() -> ble.makeWriteOrderWithPass(4, new byte[4], OTHER_ID)));
        // With OTHER_ID the password set fails and returns FFFF instead of the tag's bytes.
        assertEquals(Arrays.asList("pass false FFFF"), after(() -> ble.makePassSetOrder(OTHER_ID)));
        assertEquals("a four-page read with the password needs it set first",
                Arrays.asList("error"), after(() -> ble.makeLongReadOrder(4, true)));

        // Once the tag is lifted, a read gets no answer and times out into the generic error.
        after(reader::lift);
        assertEquals("time-out", Arrays.asList("error"), after(() -> ble.makeReadOrder(4)));
    }

    @Test
    public void ordersCarryThePasswordOnlyWhenAsked() {
        connect();
        byte[] pass = BleComposite.getPass(ID);
        // A plain read writes the lead byte 0x80 and the page; the password forms use another lead
        // byte and add the four getPass(ID) bytes at the end.
        assertArrayEquals(new byte[]{(byte) 0x80, 4}, written(() -> ble.makeReadOrder(4)));
        assertArrayEquals(new byte[]{(byte) 0x82, 4, pass[0], pass[1], pass[2], pass[3]},
                written(() -> ble.makeReadOrderWithPass(4, ID)));
        assertArrayEquals(new byte[]{(byte) 0x81, 6, 1, 2, 3, 4}, written(() -> ble.makeWriteOrder(6, new byte[]{1, 2, 3, 4})));
        assertArrayEquals(new byte[]{(byte) 0x83, 6, 1, 2, 3, 4, pass[0], pass[1], pass[2], pass[3]},
                written(() -> ble.makeWriteOrderWithPass(6, new byte[]{1, 2, 3, 4}, ID)));
        assertArrayEquals(new byte[]{(byte) 0x84, pass[0], pass[1], pass[2], pass[3]}, written(() -> ble.makePassSetOrder(ID)));
        assertArrayEquals(new byte[]{(byte) 0x85, 4, 0}, written(() -> ble.makeLongReadOrder(4, false)));
        assertArrayEquals(new byte[]{(byte) 0x85, 4, 1}, written(() -> ble.makeLongReadOrder(4, true)));
        // Byte 18 holds the password flag, just as the long read order carries it as its third
        // byte.
        assertEquals(0, written(() -> ble.makeLongWriteOrder(4, new byte[16], false))[18]);
        assertEquals(1, written(() -> ble.makeLongWriteOrder(4, new byte[16], true))[18]);
        // Rename writes the name between two zero bytes.
        assertArrayEquals(new byte[]{0, 'N', 'o', '2', 0}, written(() -> ble.rename("No2")));
    }

    @Test
    public void autoConnectionFollowsTheLocalNameFilter() {
        L5TouchReader second = new L5TouchReader("00:11:22:33:44:66", "L5_TOUCH_02");
        reader.advertise();
        // The filter is set before the scan starts. The first reader, already advertising, is
        // skipped, while the second, appearing later, is connected.
        ble.enableFilteringForConnection("L5_TOUCH_02");
        ble.scanL5Device();
        second.advertise();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(reader.device()).getBluetoothGatts().size());
        assertEquals(1, shadowOf(second.device()).getBluetoothGatts().size());
        assertTrue(events.seen.contains("ready"));
    }

    @Test
    public void scanWithoutAutoConnectionOnlyReportsTheReader() {
        reader.advertise();
        // With auto-connection off, the scan result is reported but no connection is opened.
        ble.scanL5Device(false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("scan L5_TOUCH_01"), events.seen);
        assertEquals(0, shadowOf(reader.device()).getBluetoothGatts().size());
    }

    @Test
    public void passwordComesFromTheTagId() {
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0x87, (byte) 0xE7, 0x2C}, BleComposite.getPass(ID));
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0x96, (byte) 0xF6, 0x78}, BleComposite.getPass(OTHER_ID));
        assertArrayEquals(new byte[4], BleComposite.getPass(new byte[]{0x04, 0x11, 0x22, 0x33}));
    }

    /** Writes down each listener call with its arguments. */
    static class Events implements BleComposite.OnBleCompositeFragmentConnectionListener,
            BleComposite.OnBleCompositeFragmentDeliveryListener {
        final List<String> seen = new ArrayList<>();

        /**
         * Uses two upper-case hex digits per byte, so byte arrays compare as plain strings.
         */
        static String hex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02X", b));
            return sb.toString();
        }

        @Override public void onScanResult(int callbackType, ScanResult result) { seen.add("scan " + result.getDevice().getName()); }
        @Override public void onBatchScanResults(List<ScanResult> results) { seen.add("batch"); }
        @Override public void onScanFailed(int errorCode) { seen.add("scanFailed"); }
        /**
         * newState is recorded as the bare number, so "connection 2" is the connected state.
         */
        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) { seen.add("connection " + newState); }
        @Override public void onReadyBLE() { seen.add("ready"); }
        @Override public void onReadDelivery(int position, byte[] bytes) { seen.add("read " + position + " " + hex(bytes)); }
        @Override public void onWriteDelivery(int position) { seen.add("write " + position); }
        @Override public void onLongReadDelivery(int position, byte[] bytes) { seen.add("longRead " + position + " " + hex(bytes)); }
        @Override public void onLongWriteDelivery(int position) { seen.add("longWrite " + position); }
        @Override public void onPassDelivery(boolean isSuccess, byte[] bytes) { seen.add("pass " + isSuccess + " " + hex(bytes)); }
        @Override public void onTagChanged(byte[] bytes) { seen.add("tag " + hex(bytes)); }
        @Override public void onWriteErrorDelivery() { seen.add("writeError"); }
        @Override public void onReadErrorDelivery() { seen.add("readError"); }
        @Override public void onErrorDelivery() { seen.add("error"); }
        @Override public void onUID(byte[] uid) { seen.add("uid " + hex(uid)); }
        @Override public void onRename() { seen.add("rename"); }
    }
}
