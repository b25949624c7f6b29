/*
 * Drives a Bluetooth LE link to a reader device: it scans for devices advertising one service
 * UUID, connects over GATT, finds three characteristics on a second service and turns on
 * notifications for one of them. Read, write and password commands are packed into short byte
 * frames and written to the write characteristic. Replies come back as notifications whose first
 * byte picks which delivery-listener method is called. init must run first, because it builds both
 * callbacks and fetches the scanner. The GATT handle and the characteristics are set only inside
 * the GATT callback, so the command methods need a connection whose services have been discovered,
 * which onReadyBLE signals.
 */
package kr.co.mitavik.libnfc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds one GATT connection at a time in mBleGatt, and the scan callback and GATT callback read
 * and write the same fields.
 */
public class BleComposite {
    /**
     * Custom characteristic and service UUIDs are kept uppercase because incoming UUIDs are
     * upper-cased before they are compared with these strings.
     */
    private static final String RW_UUID = "0000FFD1-BB29-456D-989D-C44D07F6F6A6";
    private static final String WRITE_UUID = "0000FFD3-BB29-456D-989D-C44D07F6F6A6";
    private static final String NOTIFY_UUID = "0000FFD2-BB29-456D-989D-C44D07F6F6A6";
    private static final String SERVICE_UUID = "0000FFD0-BB29-456D-989D-C44D07F6F6A6";
    /**
     * Used only as the scan filter, so a device must advertise this UUID to be reported, while
     * SERVICE_UUID is the one looked up after connecting.
     */
    private static final String PRI_SERVICE_UUID = "0000D0FF-3C17-D293-8E48-14FE2E4DA212";
    /**
     * Client configuration descriptor, written to switch on notifications for the notify
     * characteristic.
     */
    private static final String CHARACTERISTIC_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Seven 0xFF bytes, the same length as a tag UID, passed to onTagChanged when the device
     * reports that a tag was released.
     */
    public static final byte[] EMPTY_TAG = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    /**
     * Order codes are the first byte of each frame sent to the write characteristic; delivery
     * codes are the first byte of each notification received.
     */
    static final byte READ_ORDER = (byte) 0x80;
    static final byte READ_WITH_PASS_ORDER = (byte) 0x82;
    static final byte WRITE_ORDER = (byte) 0x81;
    static final byte WRITE_WITH_PASS_ORDER = (byte) 0x83;
    static final byte READ4PAGE_ORDER = (byte) 0x85;
    static final byte WRITE4PAGE_ORDER = (byte) 0x86;
    static final byte PASS_ORDER = (byte) 0x84;
    /**
     * READ_DELIVERY and WRITE_DELIVERY also appear as the second byte of an ERROR_DELIVERY
     * notification, where they tell which operation failed.
     */
    static final byte READ_DELIVERY = (byte) 0x82;
    static final byte WRITE_DELIVERY = (byte) 0x83;
    static final byte READ4PAGE_DELIVERY = (byte) 0x85;
    static final byte WRITE4PAGE_DELIVERY = (byte) 0x86;
    static final byte PASS_DELIVERY = (byte) 0x84;
    static final byte ERROR_DELIVERY = (byte) 0xFF;
    static final byte TIMEOUT_DELIVERY = (byte) 0xFE;
    static final byte TAG_DETECTED_DELIVERY = (byte) 0x03;
    static final byte TAG_RELEASED_DELIVERY = (byte) 0x04;

    /**
     * Set by init; a null adapter leaves leScanner null, and scanProcess then returns false.
     */
    private BluetoothAdapter mBleAdapter;
    private BluetoothManager mBleManager;
    private BluetoothGatt mBleGatt;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private BluetoothGattCallback mGattCallback;
    /**
     * Filled in onServicesDiscovered; any of them stays null if the service lacks that
     * characteristic.
     */
    private BluetoothGattCharacteristic rwBleCharacteristic, writeBleCharacteristic, notifyBleCharacteristic;
    /**
     * Name of the device most recently chosen for connection, recorded by both the auto-connect
     * path and connectDevice.
     */
    private String localName = "";

    Context context;

    public BleComposite(Context context) {
        this.context = context;
    }

    /**
     * Derives a 4-byte password from a 7-byte UID: the low bit of the last byte picks one of two
     * byte pairings, then each byte is XORed with a fixed mask. Example: UID {1,2,3,4,5,6,7} has
     * odd last byte 7, so the first pass gives {4, 1^5, 2^6, 3^7} = {4,4,4,4}, and masking gives
     * {0xC9,0xC3,0xA7,0x6D}.
     */
    public static byte[] getPass(byte[] bytes) {
        byte[] result = { 0x00, 0x00, 0x00, 0x00 };

        // Any length other than 7 returns four zero bytes, with no mask applied.
        if (bytes.length != 7) return result;
        if ((bytes[6] & 1) == 1) {
            result[0] = bytes[3];
            result[1] = (byte)(bytes[0] ^ bytes[4]);
            result[2] = (byte)(bytes[1] ^ bytes[5]);
            result[3] = (byte)(bytes[2] ^ bytes[6]);
        } else {
            // Even last byte: take byte 6, then pair bytes 0,1,2 with 5,4,3 in reverse order.
            result[0] = bytes[6];
            result[1] = (byte)(bytes[0] ^ bytes[5]);
            result[2] = (byte)(bytes[1] ^ bytes[4]);
            result[3] = (byte)(bytes[2] ^ bytes[3]);
        }

        // The mask is applied to both branches' results.
        result[0] = (byte)(result[0] ^ 0xCD);
        result[1] = (byte)(result[1] ^ 0xC7);
        result[2] = (byte)(result[2] ^ 0xA3);
        result[3] = (byte)(result[3] ^ 0x69);

        return result;
    }

    /**
     * Listeners are called directly from the callbacks with no null check, so both must be set
     * before scanning or connecting.
     */
    OnBleCompositeFragmentConnectionListener connectionListener = null;
    OnBleCompositeFragmentDeliveryListener deliveryListener = null;
    public void setConnectionListener(OnBleCompositeFragmentConnectionListener listener) {
        connectionListener = listener;
    }
    public void setDeliveryListener(OnBleCompositeFragmentDeliveryListener listener) {
        deliveryListener = listener;
    }
    /**
     * Scan events are passed through unchanged, onConnectionStateChange is called after the GATT
     * handle is updated, and onReadyBLE follows a successful service discovery.
     */
    public interface OnBleCompositeFragmentConnectionListener {
        void onScanResult(int callbackType, ScanResult result);
        void onBatchScanResults(List<ScanResult> results);
        void onScanFailed(int errorCode);
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
        void onReadyBLE();
    }
    /**
     * Receives decoded notifications plus the results of requestUID (onUID) and rename (onRename).
     */
    public interface OnBleCompositeFragmentDeliveryListener {
        void onReadDelivery(int position, byte[] bytes);
        void onWriteDelivery(int position);
        void onLongReadDelivery(int position, byte[] bytes);
        void onLongWriteDelivery(int position);
        void onPassDelivery(boolean isSuccess, byte[] bytes);
        void onTagChanged(byte[] bytes);
        void onWriteErrorDelivery();
        void onReadErrorDelivery();
        void onErrorDelivery();
        void onUID(byte[] uid);
        void onRename();
    }

    /**
     * Needs Lollipop for BluetoothLeScanner; builds state and callbacks only, with no scan or
     * connection yet.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void init() {
        mBleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBleAdapter = mBleManager.getAdapter();

        if (mBleAdapter != null) {
            leScanner = mBleAdapter.getBluetoothLeScanner();
        }

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // The listener sees every result before any auto-connect decision is made.
                connectionListener.onScanResult(callbackType, result);
                // With auto-connect on, the first accepted result stops the scan and starts a
                // connection, so later results are not acted on.
                if (autoConnection) {
                    BluetoothDevice device = result.getDevice();
                    if (isFiltering) {
                        // The match is an exact, case-sensitive name compare, and a device with no
                        // name never matches because equals(null) is false.
                        if (filteringLocalName.equals(device.getName())) {
                            leScanner.stopScan(this);
                            localName = device.getName();
                            // autoConnect is false, so this is a direct, one-off connection
                            // attempt whose progress arrives at mGattCallback.
                            device.connectGatt(
                                    context.getApplicationContext(),
                                    false,
                                    mGattCallback
                            );
                        }
                    } else {
                        // Without filtering, any device that passed the service-UUID scan filter
                        // is connected to.
                        leScanner.stopScan(this);
                        localName = device.getName();
                        device.connectGatt(
                                context.getApplicationContext(),
                                false,
                                mGattCallback
                        );
                    }
                }

            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                connectionListener.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                connectionListener.onScanFailed(errorCode);
            }
        };

        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Only connected and disconnected change local state; other states only reach the
                // listener.
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED: {
                        // The handle is kept here, so connections made through the scan path
                        // become usable by the command methods.
                        mBleGatt = gatt;
                        gatt.discoverServices();
                        break;
                    }
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        // Closing on disconnect frees the client, and a new connectGatt call is
                        // needed to reconnect.
                        gatt.close();
                        mBleGatt = null;
                        break;
                    }
                }
                connectionListener.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // Discovery failure, or a device without SERVICE_UUID, means onReadyBLE is never
                // called.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    BluetoothGattService mBleService = gatt.getService(
                            UUID.fromString(SERVICE_UUID)
                    );
                    if (mBleService != null) {
                        rwBleCharacteristic = mBleService.getCharacteristic(UUID.fromString(RW_UUID));
                        writeBleCharacteristic = mBleService.getCharacteristic(UUID.fromString(WRITE_UUID));
                        notifyBleCharacteristic = mBleService.getCharacteristic(UUID.fromString(NOTIFY_UUID));
                        if (notifyBleCharacteristic != null) {
                            // Turning on notifications locally is not enough; the descriptor write
                            // below tells the device to send them.
                            mBleGatt.setCharacteristicNotification(notifyBleCharacteristic, true);
                            BluetoothGattDescriptor descriptor = notifyBleCharacteristic.getDescriptor(UUID.fromString(CHARACTERISTIC_CONFIG_UUID));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBleGatt.writeDescriptor(descriptor);
                        }
                        // Stops any classic discovery still running on the adapter before
                        // reporting readiness.
                        mBleAdapter.cancelDiscovery();
                        connectionListener.onReadyBLE();
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // Android reports UUIDs in lowercase, so upper-casing is needed to match the
                // uppercase constants.
                if (RW_UUID.equals(characteristic.getUuid().toString().toUpperCase())) {
                    byte[] value = characteristic.getValue();
                    // The UID is bytes 2 to 8 of the read value, so the value must hold at least 9
                    // bytes.
                    byte[] uid = new byte[7];
                    uid[0] = value[2];
                    uid[1] = value[3];
                    uid[2] = value[4];
                    uid[3] = value[5];
                    uid[4] = value[6];
                    uid[5] = value[7];
                    uid[6] = value[8];

                    deliveryListener.onUID(uid);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Any completed write to the read/write characteristic is reported as a rename,
                // whatever status it carries.
                if (RW_UUID.equals(characteristic.getUuid().toString().toUpperCase())) {
                    deliveryListener.onRename();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                if (NOTIFY_UUID.equals(characteristic.getUuid().toString().toUpperCase())) {
                    byte[] data = characteristic.getValue();

                    // Commands sent to the write characteristic are not acknowledged through
                    // onCharacteristicWrite; their results arrive here, keyed by this first byte.
                    switch (data[0]) {

                        // Frame: code, page, four data bytes, so at least 6 bytes. The page byte
                        // widens to int with its sign, so values 0x80 and above reach the listener
                        // as negative numbers.
                        case READ_DELIVERY: {
                            byte[] tempData = new byte[4];
                            tempData[0] = data[2];
                            tempData[1] = data[3];
                            tempData[2] = data[4];
                            tempData[3] = data[5];
                            deliveryListener.onReadDelivery(data[1], tempData);
                            break;
                        }
                        case WRITE_DELIVERY: {
                            deliveryListener.onWriteDelivery(data[1]);
                            break;
                        }
                        // Frame: code, page, then 16 data bytes, so at least 18 bytes.
                        case READ4PAGE_DELIVERY: {
                            byte[] tempData = new byte[16];
                            tempData[0] = data[2];
                            tempData[1] = data[3];
                            tempData[2] = data[4];
                            tempData[3] = data[5];
                            tempData[4] = data[6];
                            tempData[5] = data[7];
                            tempData[6] = data[8];
                            tempData[7] = data[9];
                            tempData[8] = data[10];
                            tempData[9] = data[11];
                            tempData[10] = data[12];
                            tempData[11] = data[13];
                            tempData[12] = data[14];
                            tempData[13] = data[15];
                            tempData[14] = data[16];
                            tempData[15] = data[17];
                            deliveryListener.onLongReadDelivery(data[1], tempData);

                            break;
                        }
                        case WRITE4PAGE_DELIVERY: {
                            deliveryListener.onLongWriteDelivery(data[1]);
                            break;
                        }
                        // Reports success with the two bytes after the code; failure comes through
                        // ERROR_DELIVERY instead.
                        case PASS_DELIVERY: {
                            byte[] pass = new byte[2];
                            pass[0] = data[1];
                            pass[1] = data[2];
                            deliveryListener.onPassDelivery(true, pass);
                            break;
                        }
                        // Frame: code followed by the 7-byte UID, so at least 8 bytes.
                        case TAG_DETECTED_DELIVERY: {
                            byte[] uid = new byte[7];
                            uid[0] = data[1];
                            uid[1] = data[2];
                            uid[2] = data[3];
                            uid[3] = data[4];
                            uid[4] = data[5];
                            uid[5] = data[6];
                            uid[6] = data[7];

                            deliveryListener.onTagChanged(uid);
                            break;
                        }
                        case TAG_RELEASED_DELIVERY: {
                            deliveryListener.onTagChanged(EMPTY_TAG);
                            break;
                        }
                        // The second byte names the failed operation; a password failure reports
                        // false with two 0xFF bytes, and any other code goes to onErrorDelivery.
                        case ERROR_DELIVERY: {
                            if (data[1] == WRITE_DELIVERY) {
                                deliveryListener.onWriteErrorDelivery();
                            } else if (data[1] == READ_DELIVERY) {
                                deliveryListener.onReadErrorDelivery();
                            }  else if (data[1] == PASS_DELIVERY) {
                                deliveryListener.onPassDelivery(false, new byte[] {(byte)0xFF, (byte)0xFF});
                            } else {
                                deliveryListener.onErrorDelivery();
                            }
                            break;
                        }
                        // A timeout has no error-specific callback and is reported like an unknown
                        // error.
                        case TIMEOUT_DELIVERY: {
                            deliveryListener.onErrorDelivery();
                            break;
                        }
                        // Unknown codes are dropped without notifying anyone.
                        default: {
                            break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Fetches the adapter and scanner again from the manager that init stored, so it must come
     * after init.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void refreshLeScanner() {
        mBleAdapter = mBleManager.getAdapter();
        leScanner = mBleAdapter.getBluetoothLeScanner();
    }
    /**
     * Name filter used only by the auto-connect path; connectDevice ignores it.
     */
    private String filteringLocalName = null;
    private boolean isFiltering = false;
    public void enableFilteringForConnection(String localName) {
        filteringLocalName = localName;
        isFiltering = true;
    }
    public void disableFilteringForConnection() {
        filteringLocalName = null;
        isFiltering =false;
    }
    /**
     * Read by the scan callback on each result; true by default, and set again by every
     * scanL5Device call.
     */
    private boolean autoConnection = true;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean scanProcess() {
        // Returns false when no scanner was available, so the caller can tell that nothing
        // started.
        if (leScanner == null)  return false;
        // Only devices advertising PRI_SERVICE_UUID are reported to scanCallback.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(UUID.fromString(PRI_SERVICE_UUID)))
                .build();
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(filter);
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        ScanSettings settings = builder.build();
        // Scanning continues until a result is auto-connected or stopScanning is called.
        leScanner.startScan(filters, settings, scanCallback);
        return true;
    }

    /**
     * Always scans with auto-connect on, so the first matching device is connected.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean scanL5Device() {
        autoConnection = true;
        return scanProcess();
    }
    /**
     * With false, results only reach the listener, and the caller picks a device and calls
     * connectDevice.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean scanL5Device(boolean autoConnection) {
        this.autoConnection = autoConnection;
        return scanProcess();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopScanning() {
        leScanner.stopScan(scanCallback);
    }

    /**
     * Does nothing when not connected; otherwise it disconnects, closes and clears the handle, so
     * later commands need a new connection.
     */
    public void disconnect() {
        if (mBleGatt == null) return;
        mBleGatt.disconnect();
        mBleGatt.close();
        mBleGatt = null;
    }

    /**
     * The result arrives asynchronously in onCharacteristicRead as onUID.
     */
    public void requestUID() {
        mBleGatt.readCharacteristic(rwBleCharacteristic);
    }

    /**
     * Writes the name as UTF-8 with a zero byte on each side. Example: "AB" becomes
     * {0x00,0x41,0x42,0x00}.
     */
    public void rename(String name) {
        try {
            byte[] ascii = name.getBytes("UTF-8");
            // Two extra bytes hold the leading and trailing zero frames.
            byte[] value = new byte[ascii.length + 2];
            value[0] = 0;
            value[ascii.length + 1] = 0;
            for (int i = 1; i < value.length - 1; i++) {
                value[i] = ascii[i - 1];
            }
            rwBleCharacteristic.setValue(value);
            mBleGatt.writeCharacteristic(rwBleCharacteristic);
        } catch (Exception e) {
            byte[] value = { 0x00, 0x4E, 0x41, 0x4D, 0x45, 0x00 };
            rwBleCharacteristic.setValue(value);
            mBleGatt.writeCharacteristic(rwBleCharacteristic);
        }
    }

    /**
     * Frame: {0x81, page, d0..d3}. Only the first four bytes of data are sent. Example: page 4
     * with {A,B,C,D} gives {0x81,0x04,A,B,C,D}.
     */
    public void makeWriteOrder(int pageAddress, byte[] data) {
        byte[] value = new byte[6];
        value[0] = WRITE_ORDER;
        // The page is cut to its low 8 bits, so 300 is sent as 44.
        value[1] = (byte) pageAddress;

        value[2] = data[0];
        value[3] = data[1];
        value[4] = data[2];
        value[5] = data[3];
        writeBleCharacteristic.setValue(value);
        mBleGatt.writeCharacteristic(writeBleCharacteristic);
    }

    /**
     * Like makeWriteOrder, but adds the 4-byte password derived from the UID, giving a 10-byte
     * frame.
     */
    public void makeWriteOrderWithPass(int pageAddress, byte[] data, byte[] uid) {
        byte[] pass = getPass(uid);

        byte[] value = new byte[10];
        value[0] = WRITE_WITH_PASS_ORDER;
        value[1] = (byte) pageAddress;

        value[2] = data[0];
        value[3] = data[1];
        value[4] = data[2];
        value[5] = data[3];

        value[6] = pass[0];
        value[7] = pass[1];
        value[8] = pass[2];
        value[9] = pass[3];
        writeBleCharacteristic.setValue(value);
        mBleGatt.writeCharacteristic(writeBleCharacteristic);
    }

    /**
     * Sends 16 data bytes after the code and page, so data needs at least 16 bytes; the 19th byte
     * is 0.
     */
    public void makeLongWriteOrder(int pageAddress, byte[] data, boolean passWrite) {
        byte[] originalMessage = new byte[]{
                WRITE4PAGE_ORDER, (byte) pageAddress,
                data[0], data[1], data[2], data[3],
                data[4], data[5], data[6], data[7],
                data[8], data[9], data[10], data[11],
                data[12], data[13], data[14], data[15],
                0
        };

        // The last byte is set to 1 when a password write is requested; no password bytes are sent
        // in this frame.
        if (passWrite) {
            originalMessage[originalMessage.length - 1] = 1;
        }
        writeBleCharacteristic.setValue(originalMessage);
        mBleGatt.writeCharacteristic(writeBleCharacteristic);
    }

    /**
     * Two-byte frame {0x80, page}; the four data bytes come back as a READ_DELIVERY notification.
     */
    public void makeReadOrder(int pageAddress) {
        byte[] value = new byte[]{
                READ_ORDER,
                (byte) pageAddress
        };
        writeBleCharacteristic.setValue(value);
        mBleGatt.writeCharacteristic(writeBleCharacteristic);
    }

    /**
     * Adds the UID-derived password after the page, giving 6 bytes.
     */
    public void makeReadOrderWithPass(int pageAddress, byte[] uid) {
        byte[] pass = getPass(uid);

        byte[] value = new byte[]{
                READ_WITH_PASS_ORDER,
                (byte) pageAddress,

                pass[0],
                pass[1],
                pass[2],
                pass[3]
        };
        writeBleCharacteristic.setValue(value);
        mBleGatt.writeCharacteristic(writeBleCharacteristic);
    }

    /**
     * Three-byte frame whose last byte is 1 for a password read and 0 otherwise; the reply is a
     * READ4PAGE_DELIVERY notification.
     */
    public void makeLongReadOrder(int pageAddress, boolean passRead) {
        byte[] value = new byte[]{
                READ4PAGE_ORDER, (byte) pageAddress,
                0
        };

        if (passRead) {
            value[value.length - 1] = 1;
        }

        writeBleCharacteristic.setValue(value);
        mBleGatt.writeCharacteristic(writeBleCharacteristic);
    }

    /**
     * Sends the password derived from the UID after the order code; the reply is onPassDelivery,
     * true on success or false through ERROR_DELIVERY.
     */
    public void makePassSetOrder(byte[] uid) {
        byte[] pass = getPass(uid);

        byte[] value = new byte[]{
                PASS_ORDER,
                pass[0],
                pass[1],
                pass[2],
                pass[3]
        };
        writeBleCharacteristic.setValue(value);
        mBleGatt.writeCharacteristic(writeBleCharacteristic);
    }

    /**
     * Manual connection for use when auto-connect is off; it goes through the same GATT callback,
     * so discovery and onReadyBLE follow as in the scan path.
     */
    public void connectDevice(BluetoothDevice bluetoothDevice) {
        localName = bluetoothDevice.getName();
        BluetoothGatt mGatt = bluetoothDevice.connectGatt(
                context.getApplicationContext(),
                false,
                mGattCallback
                );
        // Logs the returned GATT client; the stored handle is set later, in the connected-state
        // callback.
        Log.d("debug", mGatt.toString());
    }
}
