/*
 * Stand-in for the game's message server: https on localhost through okhttp's mockwebserver3. It
 * holds {"<proof>": [{"kind", "id"}, ...]} and answers a POST of {"proof", "ack"} with that
 * proof's messages above the ack, as one JSON line; an unknown proof gets 403.
 */
package standin;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageServer implements Closeable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private final HandshakeCertificates trusted;

    public MessageServer(String messages, int port) throws Exception {
        JSONObject byProof = new JSONObject(messages);
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        trusted = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String body = request.getBody() == null ? "" : request.getBody().utf8();
                requests.add(body);
                try {
                    JSONObject posted = new JSONObject(body);
                    JSONArray all = byProof.getJSONArray(posted.getString("proof"));
                    JSONArray answer = new JSONArray();
                    for (int index = 0; index < all.length(); index++)
                        if (all.getJSONObject(index).getLong("id") > posted.getLong("ack")) answer.put(all.get(index));
                    return new MockResponse(200, Headers.of("Content-Type", "application/json"), answer + "\n");
                } catch (Exception error) {
                    return new MockResponse(403, Headers.of(), "");
                }
            }
        });
        server.start(InetAddress.getByName("localhost"), port);
    }

    public SSLSocketFactory trust() {
        return trusted.sslSocketFactory();
    }

    public int port() {
        return server.getPort();
    }

    @Override public void close() {
        server.close();
    }
}
