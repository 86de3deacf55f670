/*
 * Checks RebornAlerts without a network. It covers turning a plan into alarms, a repeating job and
 * stored preferences; showing an alert when an alarm arrives; opening notification settings;
 * clearing; and rebuilding after a reboot. Alarms are fired either through their PendingIntent
 * with HostExample.deliver or straight at the receiver with fire.
 */
package online.zalnovex.commander;

import static online.zalnovex.commander.HostExample.alarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RebornAlertsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final long now = System.currentTimeMillis();

    /**
     * Each time in at becomes one alert whose message is m plus its index. For example, plan("p",
     * "", 5) gives alerts [{"at":5,"message":"m0"}] under generation g1, with raid and gift texts.
     * The endpoint is inserted without JSON escaping.
     */
    static String plan(String proof, String endpoint, long... at) {
        StringBuilder alerts = new StringBuilder();
        for (int index = 0; index < at.length; index++)
            alerts.append(index == 0 ? "" : ",").append("{\"at\":").append(at[index]).append(",\"message\":\"m").append(index).append("\"}");
        return "{\"channel\":\"News\",\"generation\":\"g1\",\"proof\":\"" + proof + "\",\"endpoint\":\"" + endpoint
            + "\",\"alerts\":[" + alerts + "],\"raid\":\"Raided\",\"gift\":\"Gift\"}";
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("reborn.alerts", Context.MODE_PRIVATE);
    }

    private void fire(int index, String generation) {
        // Sending straight to RebornAlerts.Alarm, bypassing AlarmManager, lets a test pick any
        // index and generation, including ones no alarm was set for.
        context.sendBroadcast(new Intent(context, RebornAlerts.Alarm.class).putExtra("index", index).putExtra("gen", generation));
        HostExample.idle();
    }

    @Test public void allowedIsFalseWhenNotificationsOrTheChannelAreBlocked() {
        assertTrue(RebornAlerts.allowed(context));
        // A reborn.base channel at IMPORTANCE_NONE counts as blocked. It is deleted before the
        // app-wide block is tried, so each cause is checked alone.
        notifications.createNotificationChannel(new NotificationChannel("reborn.base", "News", NotificationManager.IMPORTANCE_NONE));
        assertFalse(RebornAlerts.allowed(context));
        notifications.deleteNotificationChannel("reborn.base");
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(RebornAlerts.allowed(context));
    }

    @Test public void settingsOpensThisAppsNotificationSettings() {
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        RebornAlerts.settings(unity);
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(context.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test public void scheduleSetsAnAlarmPerFutureAlertKeepingIndexesAndAJob() throws Exception {
        // There is one alert a minute ago and one a minute ahead. Only the future one gets an
        // alarm, with request code 1, its index, while a count of 2 shows both alerts are kept.
        // The job repeats every 15 * 60,000 = 900,000 ms.
        RebornAlerts.schedule(context, plan("p", "https://localhost:1/", now - 60_000, now + 60_000));
        assertEquals(1, alarms(context).size());
        assertEquals(1, shadowOf(alarms(context).get(0).operation).getRequestCode());
        assertEquals(now + 60_000, alarms(context).get(0).getTriggerAtMs());
        assertEquals(2, prefs().getInt("count", 0));
        assertEquals(15 * 60_000L, context.getSystemService(JobScheduler.class).getPendingJob(783015).getIntervalMillis());
    }

    @Test public void blockedNotificationsOrBadJsonLeaveNothingScheduled() throws Exception {
        RebornAlerts.schedule(context, plan("p", "https://localhost:1/", now + 60_000));
        try {
            // The truncated JSON throws JSONException, and the earlier plan's alarm and job are
            // then expected to be gone.
            RebornAlerts.schedule(context, "{\"channel\":\"News\"");
        } catch (JSONException expected) {
        }
        assertTrue(alarms(context).isEmpty());
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications blocked, schedule is expected to store no plan and set no alarm, even
        // for a future alert.
        RebornAlerts.schedule(context, plan("p", "", now + 60_000));
        assertNull(prefs().getString("plan", null));
        assertTrue(alarms(context).isEmpty());
    }

    @Test public void ackIsKeptForTheSameProofAndRestartsForAnother() throws Exception {
        RebornAlerts.schedule(context, plan("p", ""));
        // commit writes synchronously, so ack 7 is stored before the next schedule reads it. The
        // same proof keeps it, and proof q resets it to 0.
        prefs().edit().putLong("ack", 7).commit();
        RebornAlerts.schedule(context, plan("p", "", now + 60_000));
        assertEquals(7, prefs().getLong("ack", 0));
        RebornAlerts.schedule(context, plan("q", ""));
        assertEquals(0, prefs().getLong("ack", -1));
    }

    @Test public void clearCancelsAlarmsJobAndNotifications() throws Exception {
        RebornAlerts.schedule(context, plan("p", "https://localhost:1/", now + 60_000, now + 120_000));
        // Delivering the first alarm puts a notification up, so clear is seen removing a
        // notification as well as the remaining alarm and the job.
        HostExample.deliver(alarms(context).get(0));
        RebornAlerts.clear(context);
        assertTrue(alarms(context).isEmpty());
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test public void deliveredAlarmShowsItsAlertOpeningTheLauncher() throws Exception {
        RebornAlerts.schedule(context, plan("p", "", now + 60_000));
        HostExample.deliver(alarms(context).get(0));
        // The alert at index 0 is expected under notification id 1.
        Notification note = shadowOf(notifications).getNotification(1);
        assertEquals("m0", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getResources().getIdentifier("ic_reborn_alert", "drawable", context.getPackageName()),
            note.getSmallIcon().getResId());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void oldGenerationLateAlarmOrEmptyMessageShowsNothing() throws Exception {
        // Alert 0 is due in a minute, alert 1 is 61 * 60,000 = 3,660,000 ms late, and the replace
        // empties alert 2's message. Firing 0 under the old generation g0, then 1 and 2, must show
        // nothing. Only 0 under g1 shows one.
        String plan = plan("p", "", now + 60_000, now - 61 * 60_000L, now + 60_000).replace("\"m2\"", "\"\"");
        RebornAlerts.schedule(context, plan);
        fire(0, "g0");
        fire(1, "g1");
        fire(2, "g1");
        assertEquals(0, notifications.getActiveNotifications().length);
        fire(0, "g1");
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test public void bootReinstallsTheStoredPlan() throws Exception {
        RebornAlerts.schedule(context, plan("p", "https://localhost:1/", now + 60_000));
        // After reboot drops everything, the boot broadcast is expected to restore the one alarm
        // and the job from the stored plan.
        HostExample.reboot(context);
        assertEquals(1, alarms(context).size());
        assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }
}
