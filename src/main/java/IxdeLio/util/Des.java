package IxdeLio.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Des {
    // One DES block in ECB mode; each of the first 8 chars of data and key is one byte.
    // mode 1 encrypts and returns 16 hex chars, mode 0 decrypts and returns 8 chars.
    public String des(String data, String key, int mode) {
        byte[] in = new byte[8];
        byte[] keyBytes = new byte[8];
        String ret = "";
        int i = 0;
        for (i = 0; i < 8; i++) {
            // The cast keeps only each char's low byte. Data or a key shorter than 8 chars throws
            // here, outside the try.
            in[i] = (byte) data.charAt(i);
            keyBytes[i] = (byte) key.charAt(i);
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // Any mode but 1 decrypts.
            cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
            byte[] out = cipher.doFinal(in);
            for (i = 0; i < 8; i++) {
                if (mode == 1) {
                    ret = ret + String.format("%02X", out[i] & 0xff);
                } else {
                    ret = ret + (char) (out[i] & 0xff);
                }
            }
        } catch (Exception e) {
            // Any cipher failure gives an empty string.
            ret = "";
        }
        return ret;
    }
}
