package kr.co.mitavik.libnfc;

import java.nio.ByteBuffer;

/**
 * Decodes a tag dump laid out as pages 4 and 5 in the first 8 bytes and page 15 in the last 4.
 * Every getter reads fixed offsets, so raw needs at least 8 bytes.
 */
public class BinaryData {
    byte[] raw;
    public BinaryData(byte[] data) {
        this.raw = data;
    }
    public int getItemId() {

        // This covers bytes 4 to 7, which overlap the bytes that the type, brand, attribute, color
        // and num getters split further.
        return getInt(4);

    }

    public int getRandomCode() {

        return getInt(0);

    }

    public int getCountryCode() {

        // This depends on raw ending with page 15. In a 48-byte dump it reads offsets 44 to 47.
        return getInt(raw.length - 4);

    }

    public int getItemType() {

        // Itemtype and brand get from raw[4]
        // |7|6|5|4|3|2|1|0|
        // itemType	= 6~7 bit
        // brand	= 0~5 bit

        int mask = 255;      // Mask 0x000000FF for byte take 0~255

        // Masking before the shift stops a negative byte from sign-extending. For example, 0xC5
        // gives itemType 3 here and brand 5 below.
        int itemType = raw[4] & mask;

        itemType = itemType >>> 6;

        return itemType;

    }

    public int getBrandOrLevel() {

        // Itemtype and brand get from raw[4]
        // |7|6|5|4|3|2|1|0|
        // itemType	= 6~7 bit
        // brand	= 0~5 bit

        int mask = 0xFF >>> 2;      // Mask 0x0000003F for byte take 0~63

        int brand = raw[4] & mask;

        return brand;

    }

    public int getWeaponTypeOrAttribute() {

        // Weapon type and color get from raw[5]
        // |7|6|5|4|3|2|1|0|
        // weaponType or attribute	= 3~7 bit
        // Color 		= 0~2 bit

        int mask = 255;      // Mask 0x000000FF for byte take 0~255

        // For example, 0x2B (00101011) gives 5 here and color 3 below.
        int weaponType = raw[5] & mask;

        weaponType = weaponType >>> 3;

        return weaponType;

    }

    public int getColor() {

        // Weapon type and color get from raw[5]
        // |7|6|5|4|3|2|1|0|
        // weaponType or attribute	= 3~7 bit
        // Color 		= 0~2 bit

        int mask = 0xFF >>> 5;      // Mask 0x00000007 for byte take 0~7

        int color = raw[5] & mask;

        return color;

    }

    public int getNum() {

        return raw[6] & 255;

    }

    @Override
    public String toString() {

        // The receiving side reads fields by position, so this order must not change.
        return String.format("%d|%d|%d|%d|%d|%d|%d|%d", getRandomCode(), getItemId(), getNum(), getBrandOrLevel(), getWeaponTypeOrAttribute(), getItemType(), getColor(), getCountryCode());
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------------------------------------------------

    private String getBin(byte[] data, int idx, int length) {
        StringBuilder sb = new StringBuilder();
        for(int i=idx; i<idx+length; i++) {
            if(sb.length()>0) sb.append(" ");
            sb.append(String.format("%8s", Integer.toBinaryString(data[i]&255)).replace(' ', '0'));
        }
        return sb.toString();
    }

    private int getInt(int idx) {
        byte temp[] = new byte[4];
        // ByteBuffer reads big-endian by default, so 00 00 01 02 gives 258. This throws if fewer
        // than 4 bytes remain after idx.
        System.arraycopy(raw, idx, temp, 0, 4);
        return ByteBuffer.wrap(temp).getInt();
    }
}
