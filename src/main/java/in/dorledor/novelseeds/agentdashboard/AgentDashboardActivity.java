/*
 * Builds the dealer dashboard from a PagerAgentDash of 3 pages bound to a TabLayout, then
 * registers this device for notifications. The token write and the topic changes each run only
 * while their SessionManager flag is false. The token flag is set only after a successful write of
 * a non-null token, so a failed or null attempt is retried on the next start. The subscribed flag
 * is set at once, without waiting for FCM to confirm.
 */
package in.dorledor.novelseeds.agentdashboard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.SessionManager;
import in.dorledor.novelseeds.utilities.FirebaseUtils;

/**
 * Dealer dashboard: the tabs Home, Orders and Profile. Registers this device for the dealer's
 * notifications: its token at agent_tokens/<uid>, and the topics of its business type ("seed" for
 * 100 and 300, "fertilizer" for 200 and 300).
 */
public class AgentDashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_dashboard);
        getSupportActionBar().setTitle("Dealer Dashboard");

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayoutAgentDash);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pagerAgentDash);
        viewPager.setAdapter(new PagerAgentDash(getSupportFragmentManager(), 3));
        tabLayout.setupWithViewPager(viewPager);

        final SessionManager session = new SessionManager(getApplicationContext());
        if (!session.isTokenUpdated()) {
            // getToken can return null before the device has a token; such a write is not counted
            // as done.
            String token = FirebaseInstanceId.getInstance().getToken();
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            FirebaseUtils.getDatabase().getReference("agent_tokens").child(uid).setValue(token)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful() && token != null) session.updateToken();
                        }
                    });
        }
        if (!session.isSubscribed()) {
            String businessType = session.getBusinessType();
            // Each topic is either subscribed or unsubscribed, so a dealer whose type changed
            // drops the old topic. For example, 200 unsubscribes seed and subscribes fertilizer.
            subscribe("seed", businessType.equals("100") || businessType.equals("300"));
            subscribe("fertilizer", businessType.equals("200") || businessType.equals("300"));
            session.setSubscribed();
        }
    }

    private void subscribe(String topic, boolean subscribe) {
        if (subscribe)
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        else
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
