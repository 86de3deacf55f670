/*
 * Provides a keystore-backed AES-GCM helper that protects a credential string, and a trampoline
 * activity that restarts the game in a fresh task. begin is called from the current Unity
 * activity: it passes a new binder to this activity and finishes the caller. onResume then polls
 * every 100 ms until that binder is dead or 7 seconds have passed, and then starts the launcher
 * intent with the task cleared.
 */
package online.zalnovex.commander;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Holds a binder created in the previous activity's process and relaunches the
// game once that binder is gone or a short timeout has passed.
public final class RebornSwitchActivity extends Activity {
    private static final String PREVIOUS = "previous";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBinder previous;
    private long deadline;

    /**
     * Encrypts value, or decrypts a blob this method produced, with purpose used as additional
     * authenticated data, so decrypting under a different purpose fails the GCM tag check and
     * throws. The key is created only when encrypting; decrypting before any key exists returns
     * null.
     */
    public static String protectCredential(
        String purpose, String value, boolean encrypt) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = (SecretKey)store.getKey(
            "swc-reload-credential", null);
        if (key == null && encrypt) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                "swc-reload-credential",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_NONE).build());
            key = generator.generateKey();
        }
        if (key == null) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] aad = purpose.getBytes(StandardCharsets.UTF_8);
        if (encrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(aad);
            byte[] iv = cipher.getIV();
            // The cipher chooses a random IV, and the blob format depends on that IV being exactly
            // 12 bytes.
            if (iv.length != 12) return null;
            byte[] encrypted = cipher.doFinal(
                value.getBytes(StandardCharsets.UTF_8));
            // The blob is the IV followed by the ciphertext with its 16-byte tag appended, encoded
            // as Base64 with no line breaks.
            byte[] blob = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
            return Base64.encodeToString(blob, Base64.NO_WRAP);
        }
        byte[] blob = Base64.decode(value, Base64.NO_WRAP);
        // 28 is 12 IV bytes plus the 16-byte tag, which is the size of the blob for an empty
        // plaintext.
        if (blob.length < 28) return null;
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
            128, Arrays.copyOfRange(blob, 0, 12)));
        cipher.updateAAD(aad);
        return new String(cipher.doFinal(
            blob, 12, blob.length - 12), StandardCharsets.UTF_8);
    }

    public static void begin() {
        Activity current = UnityPlayer.currentActivity;
        Intent intent = new Intent(current, RebornSwitchActivity.class);
        Bundle extras = new Bundle();
        // The binder lives in the calling process, so it stops being alive once that process is
        // gone.
        extras.putBinder(PREVIOUS, new Binder());
        intent.putExtras(extras);
        current.startActivity(intent);
        current.finish();
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle extras = getIntent().getExtras();
        previous = extras == null ? null : extras.getBinder(PREVIOUS);
        // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or stretch the
        // 7-second wait.
        deadline = SystemClock.elapsedRealtime() + 7_000;
    }

    @Override protected void onResume() {
        super.onResume();
        handler.post(this::openGame);
    }

    @Override protected void onPause() {
        // Removing callbacks stops polling while the activity is paused, and onResume starts it
        // again.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private void openGame() {
        // Guards against relaunching the game twice once finish has been called.
        if (isFinishing()) return;
        if (previous != null
            && previous.isBinderAlive()
            && SystemClock.elapsedRealtime() < deadline) {
            handler.postDelayed(this::openGame, 100);
            return;
        }
        Intent launch = getPackageManager()
            .getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // These flags clear the existing task, so the game starts at the root of a fresh task.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        // The activity finishes even when no launch intent exists.
        finish();
    }
}
