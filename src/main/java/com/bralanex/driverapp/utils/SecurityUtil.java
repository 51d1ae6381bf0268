/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a fixed key and IV
 * built from constant strings, and passes ciphertext around as Base64 text. Both methods look up
 * an algorithm code for the current device through DBHelper, keyed by
 * SplashScreenActivity.device_Identifier. Code 0 means nothing is stored yet, so the first call of
 * either method picks 1 on API 26 and above or 2 below that, stores it, and every later call
 * reuses it. An unknown code leaves the cipher null, and the method then returns null, as it does
 * on any exception.
 */
package com.bralanex.driverapp.utils;

import android.os.Build;

import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.db.DBHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    private String secretKey = "SECRET_KEY_PLACEHOLDER";
    private String salt = "SALT_PLACEHOLDER";
    private String key = "KEY_PLACEHOLDER";


    public String encrypt(String data) {
        try {
            // The IV string has 16 characters, which gives 16 bytes, the AES block size that CBC
            // requires.
            IvParameterSpec ivSpec = new IvParameterSpec("encryptionIntVec".getBytes(StandardCharsets.UTF_8));
            // AES accepts 16-, 24- or 32-byte keys; this 32-character string gives a 32-byte,
            // AES-256 key.
            SecretKeySpec secretKeySpec = new SecretKeySpec("PLACEHOLDER_AES_KEY_32_BYTES_XXX".getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = null;
            // The cipher variant is chosen once per device and remembered in the database
            int algo = DBHelper.getAlgo(SplashScreenActivity.device_Identifier);
            if (algo == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cipher = Cipher.getInstance("AES_256/CBC/PKCS5Padding");
                    DBHelper.InsertAlgo(SplashScreenActivity.device_Identifier, 1);
                } else {
                    cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    DBHelper.InsertAlgo(SplashScreenActivity.device_Identifier, 2);
                }
            } else if (algo == 1) {
                cipher = Cipher.getInstance("AES_256/CBC/PKCS5Padding");
            } else if (algo == 2) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            if (cipher != null) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
                // getBytes uses the platform default charset, and decrypt rebuilds the string with
                // that same default.
                byte[] enc_data_bytes = cipher.doFinal(data.getBytes());
                // java.util.Base64 exists only from API 26, so older devices use
                // android.util.Base64, whose DEFAULT flag breaks lines and ends the text with a
                // newline.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String base64String = Base64.getEncoder().encodeToString(enc_data_bytes);
                    return base64String;
                } else {
                    String base64String = android.util.Base64.encodeToString(enc_data_bytes, android.util.Base64.DEFAULT);
                    return base64String;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the stored code is not 0, 1 or 2, or when any step above threw.
        return null;

    }

    public String decrypt(String data) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec("encryptionIntVec".getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKeySpec = new SecretKeySpec("PLACEHOLDER_AES_KEY_32_BYTES_XXX".getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = null;
            // The cipher variant is chosen once per device and remembered in the database
            int algo = DBHelper.getAlgo(SplashScreenActivity.device_Identifier);
            if (algo == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cipher = Cipher.getInstance("AES_256/CBC/PKCS5Padding");
                    DBHelper.InsertAlgo(SplashScreenActivity.device_Identifier, 1);
                } else {
                    cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    DBHelper.InsertAlgo(SplashScreenActivity.device_Identifier, 2);
                }
            } else if (algo == 1) {
                cipher = Cipher.getInstance("AES_256/CBC/PKCS5Padding");
            } else if (algo == 2) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }
            if (cipher != null) {
                // The key and IV match those in encrypt, so text encrypted there decrypts here.
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The Base64 decoder must match the encoder that produced the text, which is
                    // chosen by the same API-level test as in encrypt.
                    return new String(cipher.doFinal(Base64.getDecoder().decode(data)));
                } else {
                    return new String(cipher.doFinal(android.util.Base64.decode(data, android.util.Base64.DEFAULT)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null here covers an unknown algorithm code as well as failures such as malformed Base64
        // or bad padding.
        return null;
    }
}
