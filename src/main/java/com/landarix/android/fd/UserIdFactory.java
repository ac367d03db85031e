/*
 * Builds a per-device user ID by hashing, with SHA-256, a random UUID stored in the "houndify"
 * preferences together with the platform ANDROID_ID. The digest is encoded as URL-safe Base64 with
 * no line wrapping. The result is cached in the public static userId, so it is computed once per
 * process unless that field is reset.
 */
package com.landarix.android.fd;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.landarix.android.sdk.util.Exposed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

@Exposed
public class UserIdFactory {

    public static String userId = null;

    @Exposed
    public static synchronized String get(Context c) {
        if (userId != null) {
            return userId;
        }
        else {
            userId = generate(c);
            return userId;
        }
    }

    private static String getInstallationId(Context c) {
        SharedPreferences sp = c.getSharedPreferences("houndify", Context.MODE_PRIVATE);
        String id;
        // The first call creates and saves the token; apply() writes it asynchronously.
        if( !sp.contains("user_id_token") ) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("user_id_token",id).apply();
        }
        else {
            id = sp.getString("user_id_token", null);
        }
        return id;
    }

    private static synchronized String generate(Context c) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            md.update(getInstallationId(c).getBytes());
            md.update(Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID).getBytes());

            // The 32-byte digest encodes to 44 characters, one of them '=' padding, since
            // NO_PADDING is not set.
            return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on the Java platform, so this branch is not expected
            // to run.
            throw new RuntimeException("SHA-256 doesn't exist!  This should never happen");
        }
    }
}
