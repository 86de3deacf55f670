/*
 * Runs the sync job against a local HTTPS MessageServer and checks the body it posts, the
 * notifications it shows and the ack it stores in the reborn.alerts preferences. Each test stores
 * a plan through RebornAlerts.schedule and then runs the job with HostExample.runJob.
 */
package online.zalnovex.commander;

import static online.zalnovex.commander.RebornAlertsTest.plan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class RebornAlertsSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MessageServer server;

    private String serve(String messages) throws Exception {
        // Port 0 lets the server pick a free port. Trusting its certificate JVM-wide lets the
        // job's HTTPS request reach it.
        server = new MessageServer(messages, 0);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trust());
        return "https://localhost:" + server.port() + "/sync";
    }

    private long ack() {
        // The default of -1 tells an ack that was never written apart from a stored 0.
        return context.getSharedPreferences("reborn.alerts", Context.MODE_PRIVATE).getLong("ack", -1);
    }

    private int shown() {
        return context.getSystemService(NotificationManager.class).getActiveNotifications().length;
    }

    @After public void stop() {
        if (server != null) server.close();
    }

    @Test public void jobShowsNewMessagesAndMovesTheAck() throws Exception {
        RebornAlerts.schedule(context, plan("p", serve("{\"p\":[{\"kind\":\"raid\",\"id\":5},{\"kind\":\"gift\",\"id\":6}]}")));
        HostExample.runJob();
        assertEquals("{\"proof\":\"p\",\"ack\":0}", server.requests.get(0));
        assertEquals(2, shown());
        // Messages 5 and 6 are both shown, and the ack becomes 6, the highest id; the second
        // request then carries it.
        assertEquals(6, ack());
        HostExample.runJob();
        assertEquals("{\"proof\":\"p\",\"ack\":6}", server.requests.get(1));
    }

    @Test public void plainHttpSendsNothingAndNon200KeepsTheAck() throws Exception {
        // Only the scheme changes to http, and the job is expected to send nothing at all.
        RebornAlerts.schedule(context, plan("p", serve("{\"p\":[{\"kind\":\"raid\",\"id\":5}]}").replace("https", "http")));
        HostExample.runJob();
        assertTrue(server.requests.isEmpty());
        // The server has no messages for proof unknown, so it answers 403. The ack must stay 0 and
        // nothing may be shown.
        RebornAlerts.schedule(context, plan("unknown", "https://localhost:" + server.port() + "/"));
        HostExample.runJob();
        assertEquals(1, server.requests.size());
        assertEquals(0, ack());
        assertEquals(0, shown());
    }

    @Test public void missingKindStopsAtTheLastShownMessage() throws Exception {
        RebornAlerts.schedule(context, plan("p", serve(
            "{\"p\":[{\"kind\":\"raid\",\"id\":5},{\"kind\":\"none\",\"id\":6},{\"kind\":\"gift\",\"id\":7}]}")));
        HostExample.runJob();
        // The plan has texts only for raid and gift, so message 6 of kind none ends the run.
        // Message 5 is shown and acked, and 7 is never reached.
        assertEquals(5, ack());
        assertEquals(1, shown());
    }

    @Test public void resultAfterStopOrANewPlanShowsNothing() throws Exception {
        String endpoint = serve("{\"p\":[{\"kind\":\"raid\",\"id\":5}]}");
        for (int run = 0; run < 2; run++) {
            RebornAlerts.schedule(context, plan("p", endpoint));
            RebornAlerts service = Robolectric.buildService(RebornAlerts.class).create().get();
            JobParameters job = HostExample.jobParameters(783015);
            // The test holds the RebornAlerts class lock from the request through the stop or the
            // new plan. A job that takes the same lock to handle its answer can only do so after
            // both.
            synchronized (RebornAlerts.class) {
                service.onStartJob(job);
                while (server.requests.size() <= run) Thread.sleep(10);
                if (run == 0) service.onStopJob(job);
                else RebornAlerts.schedule(context, plan("p", endpoint, System.currentTimeMillis() + 60_000));
            }
            HostExample.finish(service);
            assertEquals(0, shown());
            assertEquals(0, ack());
        }
    }
}
