/*
 * Builds FCM legacy send messages and posts each from a background thread. Four entry points
 * funnel into sendTo: two fixed topics, one agent's token read from agent_tokens/<uid>, and each
 * token under admin_tokens. The last two read the database once before sending anything. Callers
 * get nothing back; the response code and any exception reach only the log.
 */
package in.dorledor.novelseeds;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

import in.dorledor.novelseeds.utilities.FirebaseUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends push notifications through FCM's legacy HTTP API. The endpoint and the server key are
 * the settings novelseeds.fcm.url and novelseeds.fcm.key (system properties).
 */
public class FirebaseNotification {

    /**
     * Used when the novelseeds.fcm.url property is not set.
     */
    private static final String FCM_URL = "https://fcm.googleapis.com/fcm/send";

    public static void sendNotificationToSeedAgents(String title, String body) {
        // The topic names seed and fertilizer match the ones AgentDashboardActivity subscribes
        // dealers to.
        sendTo(title, body, "/topics/seed");
    }

    public static void sendNotificationToFertilizerAgents(String title, String body) {
        sendTo(title, body, "/topics/fertilizer");
    }

    /** To the dealer's device, when it has registered a token. */
    public static void sendNotificationToAgent(String agentUid, final String title, final String body) {
        FirebaseUtils.getDatabase().getReference("agent_tokens/" + agentUid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // If no token is stored for the agent, no message is sent.
                        if (dataSnapshot.exists())
                            sendTo(title, body, dataSnapshot.getValue().toString());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /** To every admin device. */
    public static void sendNotificationToAdmin(final String title, final String body) {
        FirebaseUtils.getDatabase().getReference("admin_tokens")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // One request per child, so three admin tokens mean three threads and
                        // three POSTs; an empty node sends nothing.
                        for (DataSnapshot token : dataSnapshot.getChildren())
                            sendTo(title, body, token.getValue().toString());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /** One message to a device token or a topic ("/topics/..."), off the main thread. */
    public static void sendTo(final String title, final String body, final String to) {
        // Each message gets its own thread, since Android does not allow network I/O on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject notification = new JSONObject();
                    notification.put("title", title);
                    notification.put("body", body);
                    JSONObject message = new JSONObject();
                    // For a topic this gives
                    // {"to":"/topics/seed","notification":{"title":…,"body":…}}.
                    message.put("to", to);
                    message.put("notification", notification);

                    HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("novelseeds.fcm.url", FCM_URL)).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", "key=" + System.getProperty("novelseeds.fcm.key", ""));
                    OutputStream out = conn.getOutputStream();
                    out.write(message.toString().getBytes("UTF-8"));
                    out.close();
                    // getResponseCode completes the request and waits for FCM's answer; any code,
                    // error or not, is only logged.
                    Log.d("FirebaseNotification", "FCM answered " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    // Any failure, from building the JSON to the network, is logged and dropped
                    // here.
                    Log.e("FirebaseNotification", "sending failed", e);
                }
            }
        }).start();
    }
}
