/*
 * Checks how BinaryData reads its fields from the raw pages of an item tag and formats them as
 * pipe-separated text.
 */
package kr.co.mitavik.libnfc;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BinaryDataTest {
    @Test
    public void fieldsComeFromPagesFourFiveAndFifteen() {
        byte[] raw = new byte[48];
        raw[2] = 0x01; raw[3] = 0x02;
        raw[4] = 0x45; raw[5] = 0x2B; raw[6] = (byte) 0x96; raw[7] = 0x01;
        raw[46] = 0x01; raw[47] = 0x52;

        // Bytes 0 to 3 give 0x00000102 = 258, bytes 4 to 7 give 0x452B9601 = 1160484353, byte 6
        // alone gives 0x96 = 150, and the last two bytes give 0x0152 = 338.
        assertEquals("258|1160484353|150|5|5|1|3|338", new BinaryData(raw).toString());
    }

    @Test
    public void bytesWithTheTopBitSetAreReadUnsignedInTheBitFields() {
        // Four-byte fields are signed ints: FF FF FF FE is -2, C5 FF FF 00 is 0xC5FFFF00, and 80
        // 00 00 00 is Integer.MIN_VALUE. The small fields taken from 0xC5 and 0xFF still come out
        // positive.
        byte[] raw = new byte[12];
        raw[0] = (byte) 0xFF; raw[1] = (byte) 0xFF; raw[2] = (byte) 0xFF; raw[3] = (byte) 0xFE;
        raw[4] = (byte) 0xC5; raw[5] = (byte) 0xFF; raw[6] = (byte) 0xFF; raw[8] = (byte) 0x80;
        BinaryData data = new BinaryData(raw);

        assertEquals(-2, data.getRandomCode());
        assertEquals(3, data.getItemType());
        assertEquals(5, data.getBrandOrLevel());
        assertEquals(31, data.getWeaponTypeOrAttribute());
        assertEquals(7, data.getColor());
        assertEquals(255, data.getNum());
        assertEquals(0xC5FFFF00, data.getItemId());
        assertEquals(Integer.MIN_VALUE, data.getCountryCode());
    }
}
