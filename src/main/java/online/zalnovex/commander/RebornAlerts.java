/*
 * Schedules local reminder notifications from a JSON plan and, when the plan names an endpoint,
 * polls that endpoint periodically for server messages to show. schedule stores the plan in
 * private preferences, then installs one wake-up alarm per future alert and a periodic network
 * job. The Alarm receiver shows an alert when its alarm fires and reinstalls the alarms after boot
 * or an app update. onStartJob posts the proof and the last acknowledged id, then shows the
 * returned messages. The stored plan, alert count, owner hash and ack id are shared state, and
 * every change to them or display of messages runs under the class lock.
 */
package online.zalnovex.commander;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RebornAlerts extends JobService {
    private static final String CHANNEL = "reborn.base";
    private static final String TAG = "RebornAlerts";
    /**
     * One fixed job id is used to both schedule and cancel, so a new plan replaces the previous
     * periodic job instead of adding a second one.
     */
    private static final int JOB = 783015;
    /**
     * Holds the current sync thread. onStopJob sets it to null, so a thread still running sees
     * that it is stale and skips showing its messages.
     */
    private volatile Thread worker;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("reborn.alerts", Context.MODE_PRIVATE);
    }

    /**
     * A channel that has not been created yet counts as allowed, so schedule can pass this check
     * before it creates the channel.
     */
    public static boolean allowed(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
        return notifications.areNotificationsEnabled()
            && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    public static void settings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    /**
     * Alarm intents are told apart only by their request code, because extras take no part in
     * PendingIntent matching. That is why clear can cancel them with an empty generation, and
     * FLAG_UPDATE_CURRENT puts the current generation on an intent that already exists.
     */
    private static PendingIntent alarm(Context context, int index, String generation) {
        return PendingIntent.getBroadcast(context, index, new Intent(context, Alarm.class)
            .putExtra("index", index).putExtra("gen", generation),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static synchronized void clear(Context context) {
        SharedPreferences values = prefs(context);
        // The count is read before it is removed, because it tells how many alarm request codes
        // must be cancelled. owner and ack are kept, so a new plan with the same proof keeps its
        // acknowledgement.
        int count = values.getInt("count", 0);
        values.edit().remove("plan").remove("count").commit();
        context.getSystemService(JobScheduler.class).cancel(JOB);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        for (int index = 0; index < count; index++) alarms.cancel(alarm(context, index, ""));
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    /**
     * If the JSON fails to parse after clear has run, nothing stays scheduled. When notifications
     * are blocked, the method returns without storing any plan.
     */
    public static synchronized void schedule(Context context, String value) throws Exception {
        clear(context);
        if (!allowed(context)) return;
        JSONObject plan = new JSONObject(value);
        context.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL, plan.getString("channel"), NotificationManager.IMPORTANCE_DEFAULT));
        SharedPreferences values = prefs(context);
        // Only a SHA-256 hash of the proof is stored. It is used to tell whether the new plan
        // belongs to the same owner as the old one.
        String owner = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
            .digest(plan.optString("proof").getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // The last acknowledged message id carries over only when the owner hash matches. A
        // different proof restarts the ack at 0.
        long ack = owner.equals(values.getString("owner", null)) ? values.getLong("ack", 0L) : 0L;
        values.edit().putString("plan", value).putInt("count", plan.getJSONArray("alerts").length())
            .putString("owner", owner).putLong("ack", ack).commit();
        install(context, plan);
    }

    private static void install(Context context, JSONObject plan) throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        JSONArray list = plan.getJSONArray("alerts");
        for (int index = 0; index < list.length(); index++) {
            long at = list.getJSONObject(index).getLong("at");
            // An alert whose time has passed gets no alarm, but its index still holds its request
            // code, and the stored count includes it.
            if (at > System.currentTimeMillis())
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(context, index, plan.getString("generation")));
        }
        // The periodic job exists only when the plan has an endpoint. 15 minutes is the shortest
        // period JobScheduler allows.
        if (!plan.optString("endpoint").isEmpty()) {
            JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, RebornAlerts.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L).build();
            if (context.getSystemService(JobScheduler.class).schedule(job) != JobScheduler.RESULT_SUCCESS)
                Log.w(TAG, "Background sync unavailable");
        }
    }

    /**
     * Returns false when notifications are blocked, the message is empty or there is no launch
     * intent. The sync loop stops at the first false.
     */
    private static boolean show(Context context, int id, String message) {
        if (!allowed(context) || message.isEmpty()) return false;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return false;
        PendingIntent open = PendingIntent.getActivity(context, 0, launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The small icon is looked up by resource name at runtime, and tapping the notification
        // opens the app's launcher activity.
        Notification note = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(context.getResources().getIdentifier("ic_reborn_alert", "drawable", context.getPackageName()))
            .setContentTitle("Star Wars Commander").setContentText(message)
            .setStyle(new Notification.BigTextStyle().bigText(message))
            .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).build();
        context.getSystemService(NotificationManager.class).notify(id, note);
        return true;
    }

    /**
     * Returning true keeps the job running until the worker calls jobFinished on the main thread.
     * When there is no plan or notifications are blocked, it returns false and does no work.
     */
    @Override public boolean onStartJob(JobParameters job) {
        String value = prefs(this).getString("plan", null);
        if (value == null || !allowed(this)) return false;
        worker = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject plan = new JSONObject(value);
                URL url = new URL(plan.getString("endpoint"));
                // A non-https endpoint ends the run here. The finally block still reports the job
                // as finished.
                if (!url.getProtocol().equals("https")) return;
                connection = (HttpURLConnection)url.openConnection();
                // Redirects are not followed, so a 3xx response fails the HTTP_OK check below and
                // ends this run.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                long after = prefs(this).getLong("ack", 0L);
                String body = new JSONObject().put("proof", plan.getString("proof")).put("ack", after).toString();
                try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                String response;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // Only the first line of the response is parsed, as a JSON array of objects
                    // that each hold a kind and an id.
                    response = reader.readLine();
                }
                JSONArray messages = new JSONArray(response);
                synchronized (RebornAlerts.class) {
                    // The result is dropped if onStopJob or a newer run has replaced worker, or if
                    // schedule stored a different plan while the request was in flight.
                    if (Thread.currentThread() != worker || !value.equals(prefs(this).getString("plan", null))) return;
                    for (int index = 0; index < messages.length(); index++) {
                        JSONObject item = messages.getJSONObject(index);
                        String kind = item.getString("kind");
                        // The message text is read from the plan under the key named by kind, and
                        // a missing key throws, which ends the loop. The notification id comes
                        // from the hash of kind, so a new message of the same kind replaces the
                        // one already shown.
                        if (!show(this, 1000 + kind.hashCode(), plan.getString(kind))) break;
                        // The ack moves forward one shown message at a time. For ids 5, 6 and 7,
                        // if showing 6 fails, the ack stays at 5 and 6 and 7 are requested again
                        // on the next run.
                        prefs(this).edit().putLong("ack", item.getLong("id")).apply();
                    }
                }
            } catch (Exception error) {
                Log.w(TAG, "Sync deferred: " + error.getClass().getSimpleName());
            } finally {
                if (connection != null) connection.disconnect();
                // false asks for no retry of this run; the periodic schedule still continues.
                new Handler(Looper.getMainLooper()).post(() -> jobFinished(job, false));
            }
        }, "Reborn alerts");
        worker.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters job) {
        worker = null;
        return false;
    }

    /**
     * Handles both the per-alert alarm intents and the boot-completed and package-replaced
     * actions, all under the same class lock as schedule.
     */
    public static final class Alarm extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            synchronized (RebornAlerts.class) {
                try {
                    String value = prefs(context).getString("plan", null);
                    if (value == null || !allowed(context)) return;
                    JSONObject plan = new JSONObject(value);
                    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                        install(context, plan);
                    } else if (plan.getString("generation").equals(intent.getStringExtra("gen"))) {
                        int index = intent.getIntExtra("index", -1);
                        JSONObject item = plan.getJSONArray("alerts").getJSONObject(index);
                        // An alert is shown only within an hour of its time, so an alarm that
                        // arrives 59 minutes late still shows and one that arrives 61 minutes late
                        // is dropped. The notification id is index + 1.
                        if (System.currentTimeMillis() - item.getLong("at") < 60 * 60_000L)
                            show(context, index + 1, item.getString("message"));
                    }
                } catch (Exception error) {
                    Log.w(TAG, "Reminder unavailable: " + error.getClass().getSimpleName());
                }
            }
        }
    }
}
