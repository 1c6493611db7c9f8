/*
 * Encrypts and decrypts strings with AES-GCM under a fixed key built into the class and returns
 * the result as Base64 text. encrypt puts a random 12-byte IV in front of the ciphertext, which
 * includes the 128-bit tag, and decrypt splits that layout apart again. The two methods must
 * therefore agree on IV length, tag length and key.
 */
package com.mimebex.guardpatrol;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;
    /**
     * The string is turned into bytes with the platform default charset. AES accepts only 16, 24
     * or 32 key bytes; any other length makes cipher.init throw.
     */
    private static final byte[] PSK = "REPLACE_WITH_32_BYTE_REPORT_KEY!".getBytes(); // 32 bytes for AES-256

    public static String encrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh IV is drawn on every call because GCM must not reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);
        
        SecretKeySpec keySpec = new SecretKeySpec(PSK, "AES");
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec);
        
        // Both getBytes here and new String in decrypt use the default charset, so both sides must
        // run with the same one.
        byte[] ciphertext = cipher.doFinal(data.getBytes());
        
        // Output layout is IV then ciphertext plus tag. Example: a 5-byte plaintext gives 5 + 16 =
        // 21 bytes, 33 bytes in total, which is 44 Base64 characters.
        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + ciphertext.length);
        byteBuffer.put(iv);
        byteBuffer.put(ciphertext);
        
        return Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP);
    }

    public static String decrypt(String encryptedData) throws Exception {
        byte[] decoded = Base64.decode(encryptedData, Base64.NO_WRAP);
        ByteBuffer byteBuffer = ByteBuffer.wrap(decoded);
        
        byte[] iv = new byte[GCM_IV_LENGTH];
        // Decoded input shorter than 12 bytes makes this get throw BufferUnderflowException.
        byteBuffer.get(iv);
        
        byte[] ciphertext = new byte[byteBuffer.remaining()];
        byteBuffer.get(ciphertext);
        
        Cipher cipher = Cipher.getInstance(AES_MODE);
        SecretKeySpec keySpec = new SecretKeySpec(PSK, "AES");
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
        
        // doFinal checks the tag: altered data or a different key throws AEADBadTagException
        // instead of returning wrong text.
        byte[] plaintext = cipher.doFinal(ciphertext);
        return new String(plaintext);
    }
}
