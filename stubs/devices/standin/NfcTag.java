/*
 * Stand-in for an NFC item tag, used under Robolectric in place of the tag's radio: a 7-byte id,
 * 4-byte pages and a password. Through NfcA.transceive it answers PWD_AUTH (0x1B + 4 password
 * bytes: the 2-byte PACK, or "Transceive failed" as Android raises it) and FAST_READ (0x3A, first
 * page, last page: those pages' bytes). Register ShadowNfcA with @Config(shadows = ...).
 */
package standin;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NfcTag {
    private static final Map<String, NfcTag> inField = new HashMap<>();

    final byte[] id;
    final byte[] password;
    final byte[] pack;
    final byte[] memory = new byte[45 * 4];

    public NfcTag(byte[] id, byte[] password, byte[] pack) {
        this.id = id;
        this.password = password;
        this.pack = pack;
    }

    public NfcTag page(int page, int... data) {
        for (int i = 0; i < 4; i++) memory[page * 4 + i] = (byte) data[i];
        return this;
    }

    /** Brings the tag into the field: the Tag that Android hands to the foreground activity. */
    public Tag tag() {
        inField.put(Arrays.toString(id), this);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_A}, new Bundle[]{nfcA}, 0);
    }

    byte[] answer(byte[] command) throws IOException {
        if (command.length == 5 && command[0] == 0x1B && Arrays.equals(Arrays.copyOfRange(command, 1, 5), password)) {
            return pack.clone();
        }
        if (command.length == 3 && command[0] == 0x3A && command[1] <= command[2] && command[2] * 4 < memory.length) {
            return Arrays.copyOfRange(memory, command[1] * 4, (command[2] + 1) * 4);
        }
        throw new IOException("Transceive failed");
    }

    @Implements(NfcA.class)
    public static class ShadowNfcA extends ShadowBasicTagTechnology {
        @RealObject NfcA realNfcA;

        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            NfcTag tag = inField.get(Arrays.toString(realNfcA.getTag().getId()));
            if (tag == null || !isConnected()) throw new IOException("Transceive failed");
            return tag.answer(data);
        }
    }
}
