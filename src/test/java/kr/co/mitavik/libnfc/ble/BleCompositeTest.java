package kr.co.mitavik.libnfc.ble;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class BleCompositeTest {
    @Test
    public void passwordComesFromTheTagId() {
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0x87, (byte) 0xE7, 0x2C},
                BleComposite.getPass(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x67}));
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0x96, (byte) 0xF6, 0x78},
                BleComposite.getPass(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}));
        assertArrayEquals(new byte[4], BleComposite.getPass(new byte[]{0x04, 0x11, 0x22, 0x33}));
    }
}
