/*
 * Drives the dealer's ordering path end to end: products seeded per type fill the dashboard grids,
 * rows are added to a cart through count dialogs, and placing the order writes it to both orders
 * and the dealer's myorders. The admin side then sees the request, and its status changes reach
 * the dealer's open list and the dealer's device. Other tests open the dealer's detail screen on
 * an order stored in both places and check which buttons the status enables. They also check that
 * every status change or deletion touches both copies and notifies each admin token, that denied
 * writes leave screen and data unchanged, and that a destroyed screen stops following the
 * database.
 */
package in.dorledor.novelseeds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import fcm.FcmServer;
import in.dorledor.novelseeds.admindashboard.AdminDashboardActivity;
import in.dorledor.novelseeds.agentdashboard.AgentDashboardActivity;
import in.dorledor.novelseeds.models.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dealer's home (products, cart, order), orders tab and order details. */
public class DealerOrderTest extends AppTest {

    /**
     * Positive button of the latest dialog, passed to answer to confirm it.
     */
    static final int YES = DialogInterface.BUTTON_POSITIVE;

    @Test
    public void orderPlacedFromHomeShowsInDealerOrdersAndAdminRequests() throws Exception {
        // Each product sits under its type path, for example Seed/s1, and dealer code 200 is
        // expected to show only the fertilizer and nutrient grids.
        product("Seed", "s1", "Wheat");
        product("Fertilizer", "f1", "Urea");
        product("Micro Nutrient", "m1", "Zinc");
        put("admin_tokens/a1", "admin-token");
        // An older order stored only under the dealer's myorders, so orders keeps just the one
        // placed below and it appears as the second row of the dealer's list.
        put("agents/d1/myorders/-0", order("-0", "PROCESSING"));
        Activity dash = dealerDashboard("200");
        assertEquals(View.GONE, dash.findViewById(R.id.llAgentdashSeed).getVisibility());
        RecyclerView fertilizer = list(root(dash), R.id.rvProductsAgentDashFertilizer);
        assertEquals("Urea", rowText(fertilizer, 0, R.id.product_name_rvadmin));
        RecyclerView nutrient = list(root(dash), R.id.rvProductsAgentDashNutrient);
        assertEquals("Zinc", rowText(nutrient, 0, R.id.product_name_rvadmin));

        // Urea is added twice with counts 3 and 2; the cart is expected to merge these into one
        // row of 5, giving two rows with Zinc.
        tapRow(fertilizer, 0);
        answer("3", YES);
        tapRow(fertilizer, 0);
        answer("2", YES);
        tapRow(nutrient, 0);
        answer("1", YES);
        RecyclerView cart = list(root(dash), R.id.rvCartAgentDash);
        assertEquals(2, cart.getAdapter().getItemCount());
        assertEquals("No. of bags/boxes: 5", rowText(cart, 0, R.id.item_count_cart_card));

        // Placing the order opens a dialog for an extra note, which becomes the note shown on both
        // details screens.
        click(dash, R.id.place_order_button_id);
        answer("Deliver by Friday", YES);
        assertEquals("Order placed successfully!", toast());
        // A successful order empties the cart.
        assertEquals(0, cart.getAdapter().getItemCount());
        // Takes the first key under orders, which is the new order since the seeded one lives only
        // under myorders.
        String key = ((java.util.Map<?, ?>) read("orders")).keySet().iterator().next().toString();
        assertEquals(read("orders/" + key), read("agents/d1/myorders/" + key));
        // The new-order message goes to the admin token stored under admin_tokens/a1.
        assertEquals("New order received!", messages(1).get(0).title);
        assertEquals("admin-token", messages(1).get(0).to);

        RecyclerView orders = list(root(dash), R.id.recyclerviewAgentOrders);
        // Two rows: the new order first with status UNPROCESSED, and the seeded PROCESSING order
        // second.
        assertEquals(2, orders.getAdapter().getItemCount());
        assertEquals("2 products are requested", rowText(orders, 0, R.id.order_name_agent_order));
        assertEquals("UNPROCESSED", rowText(orders, 0, R.id.shipment_status_agent_order));
        assertEquals("PROCESSING", rowText(orders, 1, R.id.shipment_status_agent_order));
        // The regex fixes only the month and year digits of the seeded timestamp and leaves the
        // rest open with .*, so the check does not depend on the host's time zone.
        assertTrue(rowText(orders, 1, R.id.order_date_agent_order).matches("Ordered on: \\d\\d:\\d\\d:\\d\\d .* \\d\\d/07/17"));
        tapRow(orders, 0);
        // next opens the details screen with the intent the row tap started, carrying the order.
        Activity details = next(dash);
        assertEquals("Extra Note: Deliver by Friday", text(root(details), R.id.extra_note_view_details_agent));
        assertEquals(2, list(root(details), R.id.products_list_recyclerview_order_details).getAdapter().getItemCount());

        signIn("a1", "Admin", "admin@example.com");
        // Recording the admin role in the session lets AdminDashboardActivity open directly
        // without the login screens.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("admin");
        Activity admin = launch(AdminDashboardActivity.class, null);
        RecyclerView requests = list(root(admin), R.id.recyclerviewAdminOrders);
        assertEquals("2 products are requested", rowText(requests, 0, R.id.order_name_admin_order));
        assertEquals("Note: Deliver by Friday", rowText(requests, 0, R.id.extra_note_admin_order));
        tapRow(requests, 0);
        Activity adminDetails = next(admin);
        assertEquals("Ravi Kumar", text(root(adminDetails), R.id.agent_name_order_details));
        assertEquals(2, list(root(adminDetails), R.id.products_recyclerview_order_details_admin).getAdapter().getItemCount());

        // After the admin confirms, the dealer's still-open orders list is expected to show
        // PROCESSING, so it follows the stored status live.
        click(adminDetails, R.id.button_processing_order_details);
        answer(null, YES);
        assertEquals("PROCESSING", rowText(orders, 0, R.id.shipment_status_agent_order));
        // Second message overall, addressed to this device's own instance token.
        FcmServer.Message toDealer = messages(2).get(1);
        assertEquals("Processing your order!", toDealer.title);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), toDealer.to);
    }

    /**
     * Dealer code 100 is expected to show only the seed grid. It also checks that an empty cart
     * and counts of "0" or "" are refused, that a cart row can be removed, and that code 300 shows
     * the seed grid with error texts for the empty types.
     */
    @Test
    public void homeShowsTheGridsOfTheBusinessTypeAndRefusesEmptyCountsAndCart() {
        product("Seed", "s1", "Wheat");
        Activity dash = dealerDashboard("100");
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.llAgentdashSeed).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.llAgentdashFertilizer).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.llAgentdashNutrient).getVisibility());

        click(dash, R.id.place_order_button_id);
        assertEquals("Cart is empty! Please add products first...", toast());
        RecyclerView seed = list(root(dash), R.id.rvProductsAgentDashSeed);
        RecyclerView cart = list(root(dash), R.id.rvCartAgentDash);
        // Both a zero and an empty count give the same toast and leave the cart empty.
        for (String count : new String[]{"0", ""}) {
            // Laying out the grid first makes row 0 exist, since tapRow asserts that the row is
            // present.
            rowText(seed, 0, R.id.product_name_rvadmin);
            tapRow(seed, 0);
            answer(count, YES);
            assertEquals("Please enter number of bags/boxes", toast());
            assertEquals(0, cart.getAdapter().getItemCount());
        }
        tapRow(seed, 0);
        answer("1", YES);
        rowText(cart, 0, R.id.item_count_cart_card);
        // The cart row is laid out by the rowText call just above, so its remove button can be
        // found and clicked.
        cart.getLayoutManager().findViewByPosition(0).findViewById(R.id.remove_item_from_cart).performClick();
        assertEquals(0, cart.getAdapter().getItemCount());
        tapRow(seed, 0);
        answer("2", YES);
        click(dash, R.id.place_order_button_id);
        answer("", YES);   // no note: the admin's details say so
        // Reads the single stored order as an Order and passes it as the Order extra, as the admin
        // list would.
        Order placed = FirebaseDatabase.getInstance().readNow("orders").getChildren().iterator().next().getValue(Order.class);
        Activity adminDetails = launch(ViewOrderDetailsAdminActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewOrderDetailsAdminActivity.class).putExtra("Order", placed));
        assertEquals("Extra Note: No extra note", text(root(adminDetails), R.id.additional_note_order_details_admin));

        // Changing the business type only in the session and relaunching shows that the dashboard
        // reads the code from there.
        session.setBusinessType("300");
        dash = launch(AgentDashboardActivity.class, null);
        // Advances the main looper three seconds so delayed work has run before visibility is
        // checked.
        later(3);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.rvProductsAgentDashSeed).getVisibility());
        // No fertilizer or nutrient products exist, so those grids show their error texts.
        assertEquals(View.VISIBLE, dash.findViewById(R.id.fertilizerErrorTVAgent).getVisibility());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.nutrientErrorTVAgent).getVisibility());
    }

    /**
     * Two admin tokens, so each status change below is expected to produce one message per token.
     */
    @Test
    public void detailsEnableButtonsByStatusAndKeepBothCopiesInStep() throws Exception {
        signIn("d1", "Ravi Kumar", "ravi@example.com");
        put("admin_tokens/a1", "admin-token-1");
        put("admin_tokens/a2", "admin-token-2");
        // For ORDER PLACED, cancel is enabled and complete is disabled, and a bill request is
        // refused with a toast.
        Activity details = details("o1", "ORDER PLACED");
        View cancel = details.findViewById(R.id.button_cancel_order_details_agent);
        View complete = details.findViewById(R.id.button_completed_order_details_agent);
        assertTrue(cancel.isEnabled());
        assertFalse(complete.isEnabled());
        shadowOf(details).clickMenuItem(R.id.action_request_bill);
        assertEquals("Order is not completed yet!", toast());

        // Only orders/o1 changes here, yet the buttons flip, so the screen follows that path live.
        put("orders/o1/order_status", "PROCESSING");
        assertFalse(cancel.isEnabled());
        assertTrue(complete.isEnabled());
        complete.performClick();
        answer(null, YES);
        // Completing writes the new status to both copies.
        assertEquals("COMPLETED", read("orders/o1/order_status"));
        assertEquals("COMPLETED", read("agents/d1/myorders/o1/order_status"));
        assertEquals(2, messages(2).size());
        for (FcmServer.Message m : messages(2)) assertEquals("Order Delivered!", m.title);

        shadowOf(details).clickMenuItem(R.id.action_request_bill);
        answer(null, YES);
        assertEquals("Bill Requested", read("orders/o1/order_status"));
        assertEquals("Bill Requested", read("agents/d1/myorders/o1/order_status"));
        // Waits for a fourth message, which must be the bill request.
        assertEquals("Bill Requested!", messages(4).get(3).title);
        // The stored Bill Requested status now blocks a second request.
        shadowOf(details).clickMenuItem(R.id.action_request_bill);
        assertEquals("Bill already requested!", toast());

        Activity placed = details("o2", "ORDER PLACED");
        // Cancelling an ORDER PLACED order deletes both copies and finishes the screen.
        placed.findViewById(R.id.button_cancel_order_details_agent).performClick();
        answer(null, YES);
        assertNull(read("orders/o2"));
        assertNull(read("agents/d1/myorders/o2"));
        assertTrue(placed.isFinishing());
    }

    @Test
    public void deniedWritesKeepTheOrderAndAClosedScreenStopsFollowingIt() {
        signIn("d1", "Ravi Kumar", "ravi@example.com");
        Activity details = details("o1", "PROCESSING");
        Activity placed = details("o2", "ORDER PLACED");
        // While writes are refused, the complete and cancel actions must leave the status text,
        // the button and the screen as they were.
        denyWrites(true);
        details.findViewById(R.id.button_completed_order_details_agent).performClick();
        answer(null, YES);
        assertEquals("PROCESSING", text(root(details), R.id.currentStatusViewOrderDetailsAgent));
        assertTrue(details.findViewById(R.id.button_completed_order_details_agent).isEnabled());
        placed.findViewById(R.id.button_cancel_order_details_agent).performClick();
        answer(null, YES);
        assertFalse(placed.isFinishing());

        // Writes are allowed just long enough to mark o1 COMPLETED, so the bill request that
        // follows reaches the failing write.
        denyWrites(false);
        put("orders/o1/order_status", "COMPLETED");
        denyWrites(true);
        shadowOf(details).clickMenuItem(R.id.action_request_bill);
        answer(null, YES);
        assertEquals("Failed requesting bill!\nTry again after some time...", toast());
        assertEquals("COMPLETED", text(root(details), R.id.currentStatusViewOrderDetailsAgent));

        denyWrites(false);
        // After destroy, a later status change must not reach the screen, so its database listener
        // is gone.
        destroy(details);
        put("orders/o1/order_status", "PROCESSING");
        assertEquals("COMPLETED", text(root(details), R.id.currentStatusViewOrderDetailsAgent));
    }

    /** The detail screen as the Orders tab opens it, for an order stored in both places. */
    private static Activity details(String key, String status) {
        // Both copies get the same data, as the actions on this screen update both.
        put("orders/" + key, order(key, status));
        put("agents/d1/myorders/" + key, order(key, status));
        // Reading back as Order builds the extra from the stored data rather than from the map.
        Order order = FirebaseDatabase.getInstance().readNow("orders/" + key).getValue(Order.class);
        return launch(ViewOrderDetailsAgentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewOrderDetailsAgentActivity.class).putExtra("Order", order));
    }

    /**
     * Builds one order with a single Wheat product of count 4 and a fixed timestamp, in the field
     * names the app reads.
     */
    private static Object order(String key, String status) {
        List<Object> products = Collections.<Object>singletonList(map("product_uid", "s1", "product_name", "Wheat",
                "product_type", "Seed", "product_quantity", "10 kg", "product_count", "4"));
        return map("order_uid", key, "order_timestamp", "1500000000000", "order_status", status,
                "agent_uid", "d1", "agent_name", "Ravi Kumar", "productsList", products);
    }

    private static void product(String type, String uid, String name) {
        // Stores a product under its type path, the path the dashboard grids are expected to read.
        put(type + "/" + uid, map("product_uid", uid, "product_type", type, "product_name", name, "product_quantity", "10 kg"));
    }

}
