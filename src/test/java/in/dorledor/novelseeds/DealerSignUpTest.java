/*
 * Covers the dealer's sign-up form, the token and topic work of the dealer dashboard, and the
 * profile tab with its edit screen. Sign-up is checked for field errors, a bad dealer code,
 * refused writes and finally a saved record with session role and business type. The dashboard
 * must store its token only when none exists and keep topic subscriptions matching the dealer
 * code. Editing the code updates the stored record and session and clears the subscribed flag, so
 * the next dashboard launch subscribes to the topics of the new code. The last checks show that a
 * closed tab or a destroyed dashboard stops following database changes.
 */
package in.dorledor.novelseeds;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeSet;

import in.dorledor.novelseeds.agentdashboard.AgentDashboardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dealer sign-up and profile edit, the dealer dashboard (token, topics) and the profile tab. */
public class DealerSignUpTest extends AppTest {

    @Test
    public void signUpFromStartChecksFieldsSavesDealerAndOpensDashboard() {
        // The photo URL passed at sign-in is expected back as agent_profPicUrl in the saved
        // record.
        FirebaseAuth.getInstance().signIn("d1", "Ravi Kumar", "ravi@example.com", "http://127.0.0.1:1/ravi.jpg");
        Activity setup = click(start(), R.id.agent_user_role_button_id);
        // Name and email come from the signed-in account, not from typing.
        assertEquals("Ravi Kumar", field(setup, R.id.AgentNameSetupWrapper));
        assertEquals("ravi@example.com", field(setup, R.id.emailSetupWrapper));

        // An empty store name fails with the compulsory-field error before any code check.
        fill(setup, "", "200");
        assertEquals("This field is compulsory!", error(root(setup), R.id.storeNameSetupWrapper));
        // Code 150 is rejected and nothing is written under agents.
        fill(setup, "Kumar Agro", "150");
        assertEquals("Invalid agent code!", error(root(setup), R.id.agentcodeSetupWrapper));
        assertNull(read("agents"));
        // With writes refused, the save fails with a toast, opens no screen and stores no role.
        denyWrites(true);
        fill(setup, "Kumar Agro", "200");
        later(1);
        assertEquals("Agent login failed! Try again...", toast());
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertNull(session().getUserRole());

        denyWrites(false);
        fill(setup, "Kumar Agro", "200");
        // Phone and address come from fill; every other field comes from sign-in or the form.
        assertEquals(map("agent_uid", "d1", "agent_name", "Ravi Kumar", "store_name", "Kumar Agro",
                "agent_email", "ravi@example.com", "agent_phone", "98765", "agent_address", "Main Road, Pune",
                "agent_code", "200", "agent_profPicUrl", "http://127.0.0.1:1/ravi.jpg"), read("agents/d1"));
        assertEquals("agent", session().getUserRole());
        assertEquals("200", session().getBusinessType());
        later(1);
        assertTrue(next(setup) instanceof AgentDashboardActivity);
    }

    @Test
    public void dashboardStoresTokenOnceAndSubscribesToTheTopicsOfItsCode() {
        // A topic left from another dealer must be dropped, so code 200 leaves only fertilizer.
        FirebaseMessaging.getInstance().subscribeToTopic("seed"); // left from an earlier dealer
        dealerDashboard("200");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("agent_tokens/d1"));
        assertEquals(topics("fertilizer"), FirebaseMessaging.getInstance().getSubscribedTopics());
        assertTrue(session().isSubscribed());

        // A token already stored is not overwritten when the dashboard opens again.
        put("agent_tokens/d1", "earlier");
        launch(AgentDashboardActivity.class, null);
        assertEquals("earlier", read("agent_tokens/d1"));
    }

    @Test
    public void profileTabShowsDetailsAndItsEditChangesCodeAndTopics() {
        Activity dash = dealerDashboard("300");
        // Code 300 subscribes to both fertilizer and seed.
        assertEquals(topics("fertilizer", "seed"), FirebaseMessaging.getInstance().getSubscribedTopics());
        ((ViewPager) dash.findViewById(R.id.pagerAgentDash)).setCurrentItem(2);
        idle();
        assertEquals("Ravi Kumar ravi@example.com Kumar Agro Phone: 98765 Address: Main Road, Pune Dealer code: 300", profile(dash));

        dash.findViewById(R.id.customer_care_agent_profile).performClick();
        Intent dial = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+910000000000", dial.getDataString());

        // The edit screen reuses the sign-up form's fields, prefilled from the stored dealer.
        Activity edit = click(dash, R.id.fab_edit_agent_prof);
        assertEquals("Kumar Agro", field(edit, R.id.storeNameSetupWrapper));
        assertEquals("300", field(edit, R.id.agentcodeSetupWrapper));
        type(edit, R.id.phoneSetupWrapper, "11111");
        type(edit, R.id.agentcodeSetupWrapper, "100");
        click(edit, R.id.save_button_id);
        assertEquals("Profile updated successfully...", toast());
        assertTrue(edit.isFinishing());
        assertEquals("100", read("agents/d1/agent_code"));
        assertEquals("100", session().getBusinessType());
        // The cleared flag makes the next dashboard launch subscribe again, which leaves only seed
        // for code 100.
        assertFalse(session().isSubscribed());
        assertEquals("Ravi Kumar ravi@example.com Kumar Agro Phone: 11111 Address: Main Road, Pune Dealer code: 100", profile(dash));

        TextView store = (TextView) dash.findViewById(R.id.agent_store_name_profile);
        RecyclerView orders = list(root(dash), R.id.recyclerviewAgentOrders);
        ((ViewPager) dash.findViewById(R.id.pagerAgentDash)).setCurrentItem(0);
        idle();
        // Tab 0 is current now, so the profile tab's text keeps the old store name.
        put("agents/d1/store_name", "Patil Agro");   // the closed tab follows it no more
        assertEquals("Kumar Agro", store.getText().toString());
        // After destroy, the orders list must not pick up the new order.
        destroy(dash);
        put("agents/d1/myorders/o1", map("order_uid", "o1", "order_timestamp", "1500000000000", "order_status", "ORDER PLACED",
                "productsList", Arrays.asList(map("product_name", "Wheat"))));
        assertEquals(0, orders.getAdapter().getItemCount());

        launch(AgentDashboardActivity.class, null);
        assertEquals(topics("seed"), FirebaseMessaging.getInstance().getSubscribedTopics());
    }


    /**
     * Fills the form with the given store and code, fixed phone and address, then saves.
     */
    private static void fill(Activity setup, String store, String code) {
        type(setup, R.id.storeNameSetupWrapper, store);
        type(setup, R.id.phoneSetupWrapper, "98765");
        type(setup, R.id.addressSetupWrapper, "Main Road, Pune");
        type(setup, R.id.agentcodeSetupWrapper, code);
        click(setup, R.id.save_button_id);
    }

    private static String profile(Activity dash) {
        // Joins the six profile texts with single spaces, with no leading space.
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.agent_name_profile, R.id.agent_email_profile, R.id.agent_store_name_profile,
                R.id.agent_phone_profile, R.id.agent_address_profile, R.id.agent_code_profile})
            b.append(b.length() == 0 ? "" : " ").append(text(root(dash), id));
        return b.toString();
    }


    private static TreeSet<String> topics(String... names) {
        // assertEquals uses the set's equals, which ignores order, so the topics can be compared
        // in any order.
        return new TreeSet<>(Arrays.asList(names));
    }

    private static SessionManager session() {
        // A new SessionManager on each call, reading the values the app has stored at that moment.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }
}
