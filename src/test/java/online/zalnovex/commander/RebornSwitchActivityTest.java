/*
 * Checks two parts of RebornSwitchActivity. protectCredential encrypts or decrypts a string under
 * a purpose with a key from the in-memory AndroidKeyStore. begin finishes the Unity activity and
 * starts a trampoline that later relaunches the game with NEW_TASK and CLEAR_TASK.
 */
package online.zalnovex.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import javax.crypto.AEADBadTagException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class RebornSwitchActivityTest {
    @Test public void credentialRoundTripsUnderItsPurposeOnly() throws Exception {
        // A fresh keystore in each test keeps keys made by other tests out.
        AndroidKeyStore.install();
        String blob = RebornSwitchActivity.protectCredential("login", "secret", true);
        // For the six-byte secret, the blob decodes to 12 + 6 + 16 = 34 bytes.
        assertEquals(12 + 6 + 16, Base64.decode(blob, Base64.NO_WRAP).length);
        assertEquals("secret", RebornSwitchActivity.protectCredential("login", blob, false));
        try {
            RebornSwitchActivity.protectCredential("pay", blob, false);
            throw new AssertionError("decrypted under another purpose");
        } catch (AEADBadTagException expected) {
        }
    }

    @Test public void decryptGivesNullBeforeAKeyOrForAShortBlob() throws Exception {
        AndroidKeyStore.install();
        // 28 bytes is the size of an empty value's blob (12 + 16). Before any key exists,
        // decrypting it gives null.
        String blob = Base64.encodeToString(new byte[28], Base64.NO_WRAP);
        assertNull(RebornSwitchActivity.protectCredential("login", blob, false));
        RebornSwitchActivity.protectCredential("login", "secret", true);
        // Once a key exists, a 27-byte blob, one short of that size, also gives null rather than
        // throwing.
        assertNull(RebornSwitchActivity.protectCredential("login", Base64.encodeToString(new byte[27], Base64.NO_WRAP), false));
    }

    private ActivityController<RebornSwitchActivity> begin() {
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        RebornSwitchActivity.begin();
        assertTrue(unity.isFinishing());
        return Robolectric.buildActivity(RebornSwitchActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
    }

    private void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test public void beginRelaunchesTheGameInAFreshTask() {
        ActivityController<RebornSwitchActivity> trampoline = begin();
        // 7,100 ms of looper time is enough for the launch. It must use exactly
        // NEW_TASK|CLEAR_TASK and leave the trampoline finishing.
        pass(7_100);
        Intent launch = shadowOf(trampoline.get()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.getFlags());
        assertTrue(trampoline.get().isFinishing());
    }

    @Test public void trampolineWaitsWhileTheBinderLivesAndStopsWhilePaused() {
        ActivityController<RebornSwitchActivity> trampoline = begin();
        // Nothing launches by 6,800 ms. While paused it holds back for two more seconds without
        // finishing, and after resume it launches as soon as due tasks run.
        pass(6_800);
        assertNull(shadowOf(trampoline.get()).getNextStartedActivity());
        trampoline.pause();
        pass(2_000);
        assertNull(shadowOf(trampoline.get()).getNextStartedActivity());
        assertFalse(trampoline.get().isFinishing());
        trampoline.resume();
        pass(0);
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(trampoline.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
