/*
 * Runs TagReaderActivity's Bluetooth path as the game starts it. With Bluetooth on, it scans,
 * connects only to the L5 touch reader, sends the decoded item laid on it to Unity, and closes the
 * connection on destroy. The OK button cancels with an error message. With Bluetooth off, it asks
 * the system to enable Bluetooth and listens for NFC tags meanwhile. GATT traffic goes to
 * L5TouchReader through its shadow class.
 */
package kr.co.mitavik.libnfc;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.alsavio.snackworld.aos.UnityMessages;
import com.alsavio.snackworld.aos.UnityPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import kr.co.mitavik.libnfc.ble.BleComposite;
import standin.L5TouchReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = L5TouchReader.ShadowReaderGatt.class)
public class TagReaderBluetoothTest {
    @Rule public UnityMessages unity = new UnityMessages();

    private ActivityController<TagReaderActivity> reader;

    /** Android's part: location allowed, Bluetooth on or off, and the game asking for a scan. */
    private void startBluetoothScan(boolean bluetoothOn) {
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // BLE scanning needs location permission, so both are granted before the scan starts.
        shadowOf(app).grantPermissions(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // StartBluetooth only starts TagReaderActivity from the game; the test builds that
        // activity from the started intent, as the system would.
        TagReaderActivity.StartBluetooth(game, "ItemReader", "OnItem", "OnError");
        reader = Robolectric.buildActivity(TagReaderActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Lets the scan, the connection and their callbacks run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bluetoothScanSendsTheDecodedItem() {
        L5TouchReader speaker = new L5TouchReader("00:11:22:33:44:01", "Speaker");
        L5TouchReader device = new L5TouchReader("00:11:22:33:44:55", "L5_TOUCH_01");
        speaker.advertise();
        device.advertise();
        startBluetoothScan(true);
        // The toast confirms the reader is waiting on Bluetooth.
        assertEquals("블루투스 기기에 아이템을 올려주세요.", ShadowToast.getTextOfLatestToast());
        // The other device, advertising under another name, is never connected.
        assertEquals(0, shadowOf(speaker.device()).getBluetoothGatts().size());

        // The tag holds the password that getPass derives from its ID, so the read succeeds.
        device.lay(TagReaderNfcTest.itemTag(BleComposite.getPass(TagReaderNfcTest.ID)));
        ShadowLooper.idleMainLooper();

        assertTrue(unity.text(), unity.received("ItemReader", "OnItem", TagReaderNfcTest.itemText()));
        assertTrue(reader.get().isFinishing());
        reader.pause().stop().destroy();
        // Idles so anything the teardown queued has run before the GATT is checked.
        ShadowLooper.idleMainLooper();
        // Destroying the activity must close the connection to the reader.
        assertTrue(shadowOf(shadowOf(device.device()).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void okButtonCancelsTheBluetoothScan() {
        startBluetoothScan(true);
        reader.get().findViewById(R.id.btnOK).performClick();

        // Cancelling sends Bluetooth_Canceled to the error method named at start.
        assertTrue(unity.received("ItemReader", "OnError", "Bluetooth_Canceled"));
        assertTrue(reader.get().isFinishing());
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnAndListensForNfcTags() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        startBluetoothScan(false);

        // The enable request goes through startActivityForResult from the reader activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(reader.get()).getNextStartedActivityForResult().intent.getAction());
        assertEquals("NFC로 아이템을 스캔합니다.", ShadowToast.getTextOfLatestToast());
        // Meanwhile NFC foreground dispatch is enabled for the reader, so a tag can still be read.
        assertSame(reader.get(), shadowOf(NfcAdapter.getDefaultAdapter(reader.get())).getEnabledActivity());
    }
}
