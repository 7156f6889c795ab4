/*
 * Tests Util's XOR frame cipher and its readers of reply frames, which take two-byte fields
 * unsigned and high byte first, some divided by ten, plus the two flag bits.
 */
package com.selronia.ozonoapp;

import static com.selronia.ozonoapp.Generador.frame;
import static org.junit.Assert.*;

import com.selronia.ozonoapp.Utilidades.Util;
import org.junit.Test;

/** The frame encryption and the readers of the device's replies. */
public class UtilTest {

    @Test
    public void encryptionXorsEachPositionWithTheSameKeyInANewArray() {
        byte[] plain = frame('s', 2, 6, 3, 0x0B, 0xB8, 0, 0, 0, 0, 0xFF, 0x80, 1, 2, 3, 4, 5, 6, 7, 8);
        byte[] copy = plain.clone();
        byte[] zeros = new byte[plain.length];
        byte[] cipher = Util.setEncryptMethod(plain);
        // Encrypting zeros yields the key itself, since x ^ 0 is x. The cipher must equal plain
        // XOR key and decrypt on a second pass. It must also leave the input untouched and depend
        // only on position, so a one-byte frame gets the same first byte.
        byte[] key = Util.setEncryptMethod(zeros);
        assertArrayEquals(copy, plain);
        assertEquals(plain.length, cipher.length);
        assertFalse(java.util.Arrays.equals(plain, cipher));
        for (int i = 0; i < plain.length; i++) assertEquals(plain[i] ^ key[i], cipher[i]);
        assertArrayEquals(plain, Util.setEncryptMethod(cipher));
        assertEquals(cipher[0], Util.setEncryptMethod(frame('s'))[0]);
        assertEquals(0, Util.setEncryptMethod(new byte[0]).length);
    }

    @Test
    public void readersTakeUnsignedHighByteFirstNumbers() {
        // 0xFF 0xFF read unsigned is 65535, so VR is 6553.5; 0x01 0x2C is 300; 0x80 0x00 is 32768,
        // giving 3276.8 where a signed read would go negative.
        byte[] u = frame('u', 2, 3, 2, 0xFF, 0xFF, 0x01, 0x2C, 0x80, 0x00, 0, 0);
        assertEquals(6553.5f, Util.getVR(u), 0.001f);
        assertEquals(300, Util.getTiempoGeneral(u));
        assertEquals(3276.8f, Util.getNivelO3(u), 0.001f);
        byte[] w = frame('w', 4, 0x02, 0x58, 0x00, 0x96, 0, 0);
        assertEquals(600, Util.getTiempoAbandone(w));
        assertEquals(15.0f, Util.getNivelO3Generando(w), 0.001f);
        assertEquals(5.0f, Util.getVRAutomocion(frame('n', 0, 0x00, 0x32)), 0.001f);
    }

    @Test
    public void flagsAreSensorSpentBitZeroAndSystemErrorBitOne() {
        boolean[][] cases = {{false, false}, {true, false}, {false, true}, {true, true}};
        // The index is the flags value: 1 alone is the spent sensor, 2 alone the system error, 3
        // both.
        for (int flags = 0; flags < 4; flags++) {
            assertEquals(cases[flags][0], Util.getZE25Status(flags));
            assertEquals(cases[flags][1], Util.getErrorSistema(flags));
        }
    }
}
