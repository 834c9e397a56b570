/*
 * Checks that the admin dashboard's profile tab shows the signed-in admin and that its dealers
 * button opens the dealer list. The test seeds two dealers, one with a store name and a
 * notification token. It opens the profile tab through the pager and reads the admin's texts, then
 * opens the list and checks row order and row texts. Finally it taps rows and picks from each
 * row's dialog, expecting a dial intent, an FCM message with a success toast, or a toast saying no
 * token is stored.
 */
package in.dorledor.novelseeds;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin's profile and the registered dealers. */
public class AdminProfileTest extends AppTest {

    @Test
    public void profileShowsTheAdminAndOpensTheSortedDealerList() throws Exception {
        // Key d1 is Zara Khan, yet the asserts below expect Dev Patel in row 0, so the list is not
        // shown in key order.
        put("agents/d1", map("agent_uid", "d1", "agent_name", "Zara Khan", "store_name", "Khan Seeds", "agent_phone", "9000000002", "agent_address", "Nashik", "agent_code", "100"));
        // This dealer has no store_name, which is why the assert on row 0's store view expects it
        // GONE.
        put("agents/d2", map("agent_uid", "d2", "agent_name", "Dev Patel", "agent_phone", "9000000001", "agent_address", "Pune", "agent_code", "300"));
        // Only d1 gets a token, so notifying Dev Patel further down ends in the no-device toast
        // instead of an FCM message.
        put("agent_tokens/d1", "tok-d1");
        Activity dash = adminDashboard();
        ((ViewPager) dash.findViewById(R.id.pagerAdminDash)).setCurrentItem(2);
        // Lets the page change settle on the main looper before the profile views are read.
        idle();
        View profile = dash.getWindow().getDecorView();
        assertEquals("Asha Rao (Admin)", text(profile, R.id.admin_name_profile));
        assertEquals("asha@example.com", text(profile, R.id.admin_email_profile));

        // click returns the activity launched from the intent the button started, so dealers is
        // null if nothing was started.
        Activity dealers = click(dash, R.id.cardButtonViewRegAgents);
        assertTrue(dealers instanceof AgentListActivity);
        RecyclerView list = list(dealers.getWindow().getDecorView(), R.id.recyclerviewAgentList);
        // rowText measures and lays out the list first, since rows exist for findViewByPosition
        // only after layout.
        assertEquals("Dev Patel", rowText(list, 0, R.id.agent_name_agent_list_card));
        assertEquals("Zara Khan", rowText(list, 1, R.id.agent_name_agent_list_card));
        assertEquals("Khan Seeds", rowText(list, 1, R.id.agent_store_name_agent_list_card));
        assertEquals("Phone: 9000000002", rowText(list, 1, R.id.agent_phone_agent_list_card));
        assertEquals("Agent code: 100", rowText(list, 1, R.id.agent_code_agent_list_card));
        assertEquals(View.GONE, list.getLayoutManager().findViewByPosition(0).findViewById(R.id.agent_store_name_agent_list_card).getVisibility());

        // Opens the row's option dialog; item 0 is read back as the call entry for that dealer.
        tapRow(list, 0);
        assertEquals("Call Dev Patel", dialog().getListView().getAdapter().getItem(0).toString());
        // Choosing item 0 should start a dial intent, not a call, carrying the dealer's stored
        // phone as a tel: URI.
        choose(0);
        Intent call = shadowOf(dealers).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:9000000001", call.getDataString());

        tapRow(list, 1);
        choose(1);
        assertEquals("tok-d1", messages(1).get(0).to);
        assertEquals("Payment Notification!", messages(1).get(0).title);
        assertEquals("Payment notification sent successfully to Zara Khan", toast());
        // Row 0 is Dev Patel, whose missing token gives the toast checked next instead of a second
        // message.
        tapRow(list, 0);
        choose(1);
        assertEquals("Dev Patel has no device registered for notifications!", toast());
    }

}
