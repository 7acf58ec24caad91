package com.baidu.library;

/**
 * RC4 with the class's own fixed key, written out here because the JDK and Android name the
 * cipher differently. RC4 is symmetric: decrypt(encrypt(x)) is x.
 */
public class RC4Util {
    /**
     * Fixed key. Changing it makes all earlier ciphertext unreadable.
     */
    private static final byte[] KEY = {
            0x7c, 0x79, 0x70, 0x5e, 0x48, 0x0d, 0x2E, 0x02, 0x17, 0x0f, 0x32, 0x13, 0x64, 0x06, 0x4E, 0x11
    };

    public static byte[] encrypt(byte[] data) {
        return crypt(data);
    }

    public static byte[] decrypt(byte[] data) {
        return crypt(data);
    }

    private static byte[] crypt(byte[] data) {
        // The state is rebuilt on each call, so every call starts the keystream from its
        // beginning. That is why encrypt and decrypt can share this method.
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // & 0xff turns the signed key byte into 0..255.
            j = (j + s[i] + (KEY[i % KEY.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        // Same length as the input. An empty array gives an empty array.
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
