/*
 * Stand-in for an L5_TOUCH Bluetooth item reader, used under Robolectric for the reader's side of
 * the GATT connection. It advertises itself to the next LE scan, offers the reader's service with
 * its read/write, write and notify characteristics, and answers each order written to it with the
 * notification that the reader sends, using the NfcTag laid on it. Register ShadowReaderGatt with
 * @Config(shadows = ...).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class L5TouchReader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID ADVERTISED = UUID.fromString("0000D0FF-3C17-D293-8E48-14FE2E4DA212");
    static final UUID SERVICE = UUID.fromString("0000FFD0-BB29-456D-989D-C44D07F6F6A6");
    static final UUID READ_WRITE = UUID.fromString("0000FFD1-BB29-456D-989D-C44D07F6F6A6");
    static final UUID NOTIFY = UUID.fromString("0000FFD2-BB29-456D-989D-C44D07F6F6A6");
    static final UUID WRITE = UUID.fromString("0000FFD3-BB29-456D-989D-C44D07F6F6A6");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte[] NO_TAG = {-1, -1, -1, -1, -1, -1, -1};

    private static final Map<String, L5TouchReader> byAddress = new HashMap<>();

    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    // Radio events reach the app as asynchronous messages, which a pending layout pass does not hold back.
    private final Handler handler = Handler.createAsync(Looper.getMainLooper());
    private BluetoothGatt central;
    private NfcTag tag;
    private byte[] password;

    public L5TouchReader(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this);
        service.addCharacteristic(new BluetoothGattCharacteristic(READ_WRITE, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        byAddress.put(address, this);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Advertises the reader's service and name to the running LE scans and to the next one. */
    public void advertise() {
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        record.putLong(ADVERTISED.getLeastSignificantBits()).putLong(ADVERTISED.getMostSignificantBits());
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The RSSI of -50 and the timestamp of 0 are fixed here, whereas on a device each
        // ScanResult carries the measured signal strength and the time the advertisement was
        // received.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        scanner.addScanResult(result);
    }

    public void lay(NfcTag tag) {
        this.tag = tag;
        password = null;
        byte[] detected = new byte[8];
        detected[0] = 0x03;
        System.arraycopy(tag.id, 0, detected, 1, 7);
        send(detected);
    }

    public void lift() {
        tag = null;
        send(new byte[]{0x04});
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        central = gatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        handler.post(gatt::connect);
    }

    private void send(final byte[] notification) {
        if (central == null) return;
        final BluetoothGatt gatt = central;
        handler.post(() -> {
            notify.setValue(notification);
            Shadow.<ShadowBluetoothGatt>extract(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, notification);
        });
    }

    /** The read/write characteristic's value: two header bytes, then the laid tag's id. */
    byte[] uidValue() {
        byte[] value = new byte[9];
        System.arraycopy(tag == null ? NO_TAG : tag.id, 0, value, 2, 7);
        return value;
    }

    void written(UUID characteristic, byte[] value) {
        if (READ_WRITE.equals(characteristic)) {
            // A new name framed by zero bytes.
            Shadow.<ShadowBluetoothDevice>extract(device).setName(
                    new String(value, 1, value.length - 2, StandardCharsets.UTF_8));
        } else if (WRITE.equals(characteristic)) {
            send(answer(value));
        }
    }

    private byte[] answer(byte[] order) {
        if (tag == null) return new byte[]{(byte) 0xFE};
        int page = order[1] & 0xFF;
        switch (order[0]) {
            case (byte) 0x80: return pages((byte) 0x82, page, 1);
            case (byte) 0x82: return passes(order, 2) ? pages((byte) 0x82, page, 1) : error(0x82);
            case (byte) 0x81: return store((byte) 0x83, page, order, 1);
            case (byte) 0x83: return passes(order, 6) ? store((byte) 0x83, page, order, 1) : error(0x83);
            case (byte) 0x84:
                if (!passes(order, 1)) return error(0x84);
                password = tag.password;
                return new byte[]{(byte) 0x84, tag.pack[0], tag.pack[1]};
            case (byte) 0x85: return order[2] == 1 && password == null ? error(0x85) : pages((byte) 0x85, page, 4);
            case (byte) 0x86: return order[18] == 1 && password == null ? error(0x86) : store((byte) 0x86, page, order, 4);
            default: return error(order[0]);
        }
    }

    private boolean passes(byte[] order, int at) {
        return Arrays.equals(Arrays.copyOfRange(order, at, at + 4), tag.password);
    }

    private byte[] pages(byte delivery, int page, int count) {
        if ((page + count) * 4 > tag.memory.length) return error(delivery);
        byte[] answer = new byte[2 + count * 4];
        answer[0] = delivery;
        answer[1] = (byte) page;
        System.arraycopy(tag.memory, page * 4, answer, 2, count * 4);
        return answer;
    }

    private byte[] store(byte delivery, int page, byte[] order, int count) {
        if ((page + count) * 4 > tag.memory.length) return error(delivery);
        System.arraycopy(order, 2, tag.memory, page * 4, count * 4);
        return new byte[]{delivery, (byte) page};
    }

    private static byte[] error(int delivery) {
        return new byte[]{(byte) 0xFF, (byte) delivery};
    }

    @Implements(BluetoothGatt.class)
    public static class ShadowReaderGatt extends ShadowBluetoothGatt {
        @RealObject BluetoothGatt realGatt;

        private L5TouchReader reader() {
            return byAddress.get(realGatt.getDevice().getAddress());
        }

        /** As on a device, the disconnection is reported later, and not at all once closed. */
        @Implementation
        protected void disconnect() {
            reader().handler.post(super::disconnect);
        }

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (READ_WRITE.equals(characteristic.getUuid())) {
                // The value is filled in locally from the laid tag before Robolectric's read runs,
                // whereas a real BluetoothGatt fetches the characteristic's value from the remote
                // device.
                characteristic.setValue(reader().uidValue());
            }
            return super.readCharacteristic(characteristic);
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean written = super.writeCharacteristic(characteristic);
            if (written) {
                // The reader gets the written value at once, within this call, whereas a real
                // BluetoothGatt only starts the write to the remote device and returns before the
                // device has received it.
                reader().written(characteristic.getUuid(), characteristic.getValue());
            }
            return written;
        }
    }
}
