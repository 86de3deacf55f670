/*
 * Checks under Robolectric that the built app resolves its Commander name and app_icon mipmap, and
 * that the package's launch intent targets UnityPlayerActivity.
 */
package online.zalnovex.commander;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test public void resourcesAndLauncherAreFound() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Commander", context.getString(R.string.app_name));
        assertEquals("app_icon", context.getResources().getResourceEntryName(R.mipmap.app_icon));
        // getLaunchIntentForPackage returns null when no launcher activity is declared, so that
        // case fails below with a NullPointerException rather than an assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
    }
}
