package com.selronia.ozonoapp.Utilidades;

/**
 * Cifrado de las tramas que se envian al equipo y lectura de los valores de sus respuestas.
 * Los numeros de dos bytes van sin signo, byte alto primero; VR y O3 en decimas.
 */
public class Util {

    //CLAVE FIJA DEL PROTOCOLO, SE RECORRE CICLICAMENTE
    private static final byte[] KEY = {(byte) 0x5A, (byte) 0x3C, (byte) 0xA7, (byte) 0x19, (byte) 0xE4, (byte) 0x6D, (byte) 0x92, (byte) 0x0F};

    public static byte[] setEncryptMethod(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    private static int getWord(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    //TRAMA u: {'u', estado, tipo, N, VRhi, VRlo, TIEMPOhi, TIEMPOlo, O3hi, O3lo, 0, flags}
    public static float getVR(byte[] u) {
        return getWord(u, 4) / 10f;
    }

    public static int getTiempoGeneral(byte[] u) {
        return getWord(u, 6);
    }

    public static float getNivelO3(byte[] u) {
        return getWord(u, 8) / 10f;
    }

    //FLAGS: BIT 0 SENSOR O3 (ZE25) AGOTADO, BIT 1 ERROR DE SISTEMA
    public static boolean getZE25Status(int flags) {
        return (flags & 0x01) != 0;
    }

    public static boolean getErrorSistema(int flags) {
        return (flags & 0x02) != 0;
    }

    //TRAMA w: {'w', estado, SEGhi, SEGlo, O3hi, O3lo, 0, flags}
    public static int getTiempoAbandone(byte[] w) {
        return getWord(w, 2);
    }

    public static float getNivelO3Generando(byte[] w) {
        return getWord(w, 4) / 10f;
    }

    //TRAMA n: {'n', tipo, VRhi, VRlo}
    public static float getVRAutomocion(byte[] n) {
        return getWord(n, 2) / 10f;
    }
}
