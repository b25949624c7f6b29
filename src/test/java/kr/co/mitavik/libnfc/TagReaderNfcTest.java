/*
 * Runs TagReaderActivity's NFC path end to end: the game starts a scan, the reader enables
 * foreground dispatch, and a tag is delivered the way Android delivers it. A tag holding the
 * password derived from its ID yields the decoded item on the success method, and any other
 * password yields the failure text on the error method. OK or back cancels the scan. The device
 * checks report NFC and Bluetooth state to Unity and send nothing when the object or method name
 * is empty or null. The expected item text is built through BinaryData, so the tests follow its
 * format.
 */
package kr.co.mitavik.libnfc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowNfcAdapter;

import kr.co.mitavik.libnfc.ble.BleComposite;
import standin.NfcTag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcTag.ShadowNfcA.class)
public class TagReaderNfcTest {
    @Rule public UnityMessages unity = new UnityMessages();

    /**
     * The seven-byte tag ID from which BleComposite.getPass derives the tag password; the
     * Bluetooth test reuses it.
     */
    static final byte[] ID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x67};

    private Activity game;
    private ActivityController<TagReaderActivity> reader;

    /** Android's part: the device, with or without NFC, runs the game. */
    private void startGame(boolean nfc) {
        ShadowChoreographer.setPaused(true);
        // Hardware, system feature and adapter state are set together, so each check sees the same
        // answer.
        ShadowNfcAdapter.setNfcHardwareExists(nfc);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Only an existing adapter can be enabled, so this step runs only when NFC is present.
        if (nfc) shadowOf(NfcAdapter.getDefaultAdapter(game)).setEnabled(true);
    }

    private void startNfcScan() {
        // StartNfc starts the reader from the game; the test builds the activity from the game's
        // started intent.
        TagReaderActivity.StartNfc(game, "ItemReader", "OnItem", "OnError");
        Intent opened = shadowOf(game).getNextStartedActivity();
        reader = Robolectric.buildActivity(TagReaderActivity.class, opened).setup();
    }

    /** Android's part: a tag in the field reaches the activity that enabled foreground dispatch. */
    private void layTag(NfcTag tag) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(game);
        // Fails unless the reader has enabled foreground dispatch.
        assertSame(reader.get(), shadowOf(adapter).getEnabledActivity());
        // The intent saved in the dispatch PendingIntent names the target; a copy with the
        // TECH_DISCOVERED action and the tag extra is what the system would send.
        Intent dispatched = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
        assertEquals(TagReaderActivity.class.getName(), dispatched.getComponent().getClassName());
        reader.newIntent(new Intent(dispatched).setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag.tag()));
    }

    /**
     * Builds a tag with the test ID, the given password and content on pages 4, 5 and 15.
     */
    static NfcTag itemTag(byte[] password) {
        return new NfcTag(ID, password, new byte[]{(byte) 0x80, (byte) 0x80})
                .page(4, 0x12, 0x34, 0x56, 0x78)
                .page(5, 0xC5, 0x2B, 0x07, 0x01)
                .page(15, 0x00, 0x00, 0x00, 0x52);
    }

    static String itemText() {
        byte[] raw = new byte[48];
        raw[0] = 0x12; raw[1] = 0x34; raw[2] = 0x56; raw[3] = 0x78;
        raw[4] = (byte) 0xC5; raw[5] = 0x2B; raw[6] = 0x07; raw[7] = 0x01;
        // Page 15 is the twelfth page counted from page 4, so its bytes land at 44 to 47 of the
        // 48-byte array, while pages 4 and 5 fill bytes 0 to 7.
        raw[47] = 0x52;
        return new BinaryData(raw).toString();
    }

    @Test
    public void nfcScanSendsTheDecodedItem() {
        startGame(true);
        startNfcScan();
        layTag(itemTag(BleComposite.getPass(ID)));

        assertTrue(unity.text(), unity.received("ItemReader", "OnItem", itemText()));
        assertTrue(reader.get().isFinishing());
    }

    @Test
    public void tagWithAnotherPasswordSendsTheFailure() {
        startGame(true);
        startNfcScan();
        // Any password other than getPass(ID) fails the authenticated read.
        layTag(itemTag(new byte[]{1, 2, 3, 4}));

        // The failure text goes to the error method, and no item is sent.
        assertTrue(unity.text(), unity.received("ItemReader", "OnError", "Transceive failed"));
        assertFalse(unity.text().contains("OnItem"));
        assertTrue(reader.get().isFinishing());
    }

    @Test
    public void okButtonOrBackCancelsTheScan() {
        startGame(true);
        startNfcScan();
        reader.get().findViewById(R.id.btnOK).performClick();
        assertTrue(unity.received("ItemReader", "OnError", "NFC_Canceled"));
        assertTrue(reader.get().isFinishing());

        // A new scan replaces the reader controller, so back is tried on a fresh activity.
        startNfcScan();
        reader.get().onBackPressed();
        assertTrue(reader.get().isFinishing());
        // Splitting on the error text gives three pieces for two occurrences, because the piece
        // after the last one is a newline and is not dropped; so OK and back each sent one cancel.
        assertEquals(3, unity.text().split("OnError\\(NFC_Canceled\\)").length);
    }

    @Test
    public void deviceChecksAnswerFromTheAdapters() {
        startGame(true);
        // NFC is present but Bluetooth is off, which CheckDevice reports as 1|0, NFC first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TagReaderActivity.CheckDevice(game, "ItemReader", "OnDevice");
        TagReaderActivity.CheckNfc(game, "ItemReader", "OnNfc");
        TagReaderActivity.CheckBluetooth(game, "ItemReader", "OnBluetooth");
        assertTrue(unity.received("ItemReader", "OnDevice", "1|0"));
        assertTrue(unity.received("ItemReader", "OnNfc", "true"));
        assertTrue(unity.received("ItemReader", "OnBluetooth", "false"));
    }

    @Test
    public void deviceChecksWithoutNfcOrMethodName() {
        startGame(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TagReaderActivity.CheckDevice(game, "ItemReader", "OnDevice");
        TagReaderActivity.CheckNfc(game, "ItemReader", "OnNfc");
        TagReaderActivity.CheckBluetooth(game, "ItemReader", "OnBluetooth");
        assertTrue(unity.received("ItemReader", "OnDevice", "0|1"));
        assertTrue(unity.received("ItemReader", "OnNfc", "false"));
        assertTrue(unity.received("ItemReader", "OnBluetooth", "true"));

        String before = unity.text();
        // Empty or null method names, and an empty object name, make each check send nothing, so
        // the captured text stays unchanged.
        TagReaderActivity.CheckDevice(game, "ItemReader", "");
        TagReaderActivity.CheckNfc(game, "ItemReader", null);
        TagReaderActivity.CheckBluetooth(game, "ItemReader", "");
        TagReaderActivity.CheckBluetooth(game, "", "OnBluetooth");
        assertEquals(before, unity.text());
    }
}
