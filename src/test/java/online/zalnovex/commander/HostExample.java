/*
 * The host's part: starts the stand-in Unity activity, does what the game's scripts and Android
 * would do, and prints what the code did. Run as the README says.
 */
package online.zalnovex.commander;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.AndroidKeyStore;
import standin.MessageServer;

/**
 * Its static helpers (idle, reboot, alarms, deliver, runJob, finish, jobParameters) are also used
 * by RebornAlertsTest and RebornAlertsSyncTest, so changing how they behave changes those tests
 * too.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Each part runs only when its system property is set, except restart, which always runs. It
     * comes last because begin leaves the Unity activity finishing.
     */
    @Test public void run() throws Exception {
        UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Context context = unity.getApplicationContext();
        if (System.getProperty("plan") != null) alerts(unity, context);
        if (System.getProperty("credential") != null) credential();
        restart(unity);
    }

    private static void alerts(UnityPlayerActivity unity, Context context) throws Exception {
        // The plan property names a file whose whole text is the JSON plan; a missing file throws
        // here and fails the run.
        String plan = Files.readString(Path.of(System.getProperty("plan")));
        // Blocking comes before allowed and schedule are called, so both see it. RebornAlertsTest
        // expects schedule then to store no plan and set no alarm.
        if ("off".equals(System.getProperty("notifications"))) {
            shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
            System.out.println("notifications blocked in the system settings");
        }
        System.out.println("allowed: " + RebornAlerts.allowed(context));
        // A failing schedule, such as malformed JSON throwing JSONException, is printed rather
        // than thrown, so the reboot, settings and clear steps still report.
        try {
            RebornAlerts.schedule(context, plan);
        } catch (Exception error) {
            System.out.println("schedule threw: " + error);
        }
        printScheduled(context);
        // Each alarm fires at once, whatever its trigger time. The snapshot taken just before lets
        // printNotifications list only what that alarm posted.
        for (ScheduledAlarm alarm : alarms(context)) {
            Set<Notification> before = shown(context);
            deliver(alarm);
            System.out.println("alarm " + shadowOf(alarm.operation).getRequestCode() + " delivered");
            printNotifications(context, before);
        }
        if (System.getProperty("messages") != null) sync(context, plan);
        // Sync runs before this point. The printout after the reboot shows what the boot broadcast
        // rebuilt from the stored plan, since reboot first removes every alarm and job.
        reboot(context);
        System.out.println("after reboot:");
        printScheduled(context);
        RebornAlerts.settings(unity);
        Intent settings = shadowOf(unity).getNextStartedActivity();
        System.out.println("settings started: " + settings.getAction() + " for "
            + settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
        // RebornAlertsTest expects clear to remove the alarms, the job and the notifications, so
        // both printouts should be empty. The empty set makes printNotifications list every
        // notification still up.
        RebornAlerts.clear(context);
        System.out.println("after clear:");
        printScheduled(context);
        printNotifications(context, Collections.emptySet());
    }

    private static void sync(Context context, String plan) throws Exception {
        URL endpoint = new URL(new org.json.JSONObject(plan).optString("endpoint", "https://localhost:0"));
        // Only a localhost endpoint is served; for any other host no job runs.
        if (!endpoint.getHost().equals("localhost")) return;
        try (MessageServer server = new MessageServer(Files.readString(Path.of(System.getProperty("messages"))), endpoint.getPort())) {
            // This default is JVM-wide. Every later HttpsURLConnection trusts the server's own
            // certificate, and the setting stays after the server closes.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.trust());
            // The second run should post the ack stored by the first, so the server answers only
            // with newer messages.
            for (int run = 1; run <= 2; run++) {
                Set<Notification> before = shown(context);
                // Counting requests beforehand means a run that posted nothing, for example over
                // plain http, prints none instead of the previous body.
                int seen = server.requests.size();
                runJob();
                System.out.println("sync run " + run + ": request "
                    + (server.requests.size() > seen ? server.requests.get(seen) : "none"));
                printNotifications(context, before);
                System.out.println("  ack " + context.getSharedPreferences("reborn.alerts", Context.MODE_PRIVATE).getLong("ack", 0));
            }
        }
    }

    private static void credential() throws Exception {
        AndroidKeyStore.install();
        String value = System.getProperty("credential"), purpose = System.getProperty("purpose", "");
        System.out.println("decrypt before any key: " + RebornSwitchActivity.protectCredential(purpose, value, false));
        // The result is Base64 text. For the six-byte value secret, RebornSwitchActivityTest
        // expects it to decode to 12 + 6 + 16 = 34 bytes.
        String blob = RebornSwitchActivity.protectCredential(purpose, value, true);
        System.out.println("encrypted: " + blob);
        System.out.println("decrypted under " + purpose + ": " + RebornSwitchActivity.protectCredential(purpose, blob, false));
        // Decrypting under another purpose, empty by default, is expected to throw
        // AEADBadTagException. That is caught and printed so the run goes on.
        try {
            System.out.println("decrypted under other: " + RebornSwitchActivity.protectCredential(System.getProperty("other", ""), blob, false));
        } catch (Exception error) {
            System.out.println("decrypt under other threw: " + error);
        }
    }

    private static void restart(UnityPlayerActivity unity) {
        // The intent begin started is read from the Unity activity's shadow. It is expected to
        // carry a previous binder extra and to leave that activity finishing.
        RebornSwitchActivity.begin();
        Intent started = shadowOf(unity).getNextStartedActivity();
        System.out.println("begin started " + started.getComponent().getClassName()
            + " with binder " + (started.getExtras().getBinder("previous") != null) + "; unity finished: " + unity.isFinishing());
        ActivityController<RebornSwitchActivity> trampoline = Robolectric.buildActivity(RebornSwitchActivity.class, started).setup();
        // Eight seconds of looper time passes the point where RebornSwitchActivityTest expects the
        // relaunch, between 6.8 and 7.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Intent launch = shadowOf(trampoline.get()).getNextStartedActivity();
        System.out.println("trampoline started " + (launch == null ? "nothing" : launch.getComponent().getClassName()
            + " flags 0x" + Integer.toHexString(launch.getFlags()) + " (NEW_TASK|CLEAR_TASK is 0x"
            + Integer.toHexString(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK) + ")")
            + "; finished: " + trampoline.get().isFinishing());
    }

    /**
     * Under Robolectric, broadcasts and PendingIntent sends only queue work on the main looper.
     * Idling runs everything now due, so receivers have finished before the caller checks results.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A reboot drops every alarm and job; Android then sends BOOT_COMPLETED.
    static void reboot(Context context) {
        for (ScheduledAlarm alarm : alarms(context)) context.getSystemService(AlarmManager.class).cancel(alarm.operation);
        context.getSystemService(JobScheduler.class).cancelAll();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    static List<ScheduledAlarm> alarms(Context context) {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    static void deliver(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        idle();
    }

    static RebornAlerts runJob() throws Exception {
        // The job is run by calling onStartJob directly with id 783015, the id RebornAlertsTest
        // finds pending; JobScheduler never runs it.
        RebornAlerts service = Robolectric.buildService(RebornAlerts.class).create().get();
        // By the JobService contract, true means the work continues after onStartJob returns and
        // ends with jobFinished. Only in that case is there anything to wait for.
        if (service.onStartJob(jobParameters(783015))) finish(service);
        return service;
    }

    static void finish(RebornAlerts service) throws Exception {
        // Waits at most 30 seconds of wall-clock time and then returns without failing, so the
        // caller's assertions must catch a job that never finished.
        long end = System.currentTimeMillis() + 30_000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
            // Sleeping lets work on other threads, such as the job's network request, progress.
            // Idling then runs whatever that work posted to the main looper.
            Thread.sleep(20);
            idle();
        }
    }

    // The hidden constructor: the job id first of the ints, nulls and zeros elsewhere.
    static JobParameters jobParameters(int id) throws Exception {
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            if (constructor.getParameterCount() != 13) continue;
            Class<?>[] types = constructor.getParameterTypes();
            Object[] values = new Object[13];
            // Non-primitive slots stay null, int slots get 0 except index 2, which gets the id,
            // and boolean slots get false. A null left in any other primitive slot would make
            // newInstance throw IllegalArgumentException.
            for (int index = 0; index < 13; index++)
                if (types[index] == int.class) values[index] = index == 2 ? id : 0;
                else if (types[index] == boolean.class) values[index] = false;
            constructor.setAccessible(true);
            return (JobParameters)constructor.newInstance(values);
        }
        throw new IllegalStateException("no JobParameters constructor");
    }

    static Set<Notification> shown(Context context) {
        // Notifications are compared by reference, so one counts as already shown only if the
        // manager returns the same object again.
        Set<Notification> notes = Collections.newSetFromMap(new IdentityHashMap<>());
        for (StatusBarNotification note : context.getSystemService(NotificationManager.class).getActiveNotifications())
            notes.add(note.getNotification());
        return notes;
    }

    private static void printScheduled(Context context) {
        // Trigger times are epoch milliseconds. Job intervals print as 900000 ms, which is 15
        // minutes, for the job RebornAlertsTest checks.
        for (ScheduledAlarm alarm : alarms(context))
            System.out.println("  alarm request " + shadowOf(alarm.operation).getRequestCode() + " at " + alarm.getTriggerAtMs());
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs())
            System.out.println("  job " + job.getId() + " every " + job.getIntervalMillis() + " ms");
    }

    private static void printNotifications(Context context, Set<Notification> before) {
        for (StatusBarNotification posted : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification note = posted.getNotification();
            if (before.contains(note)) continue;
            Intent open = shadowOf(note.contentIntent).getSavedIntent();
            System.out.println("  notification " + posted.getId() + " channel " + note.getChannelId()
                + " title '" + note.extras.getCharSequence(Notification.EXTRA_TITLE) + "' text '"
                + note.extras.getCharSequence(Notification.EXTRA_TEXT) + "' opens "
                + (open.getComponent() == null ? "nothing" : open.getComponent().getShortClassName()));
        }
    }
}
