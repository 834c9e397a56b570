/*
 * Exercises the admin's order list and order details screen. The order helper writes each order
 * twice, under orders/<key> and under the dealer's myorders, along with the dealer's profile and
 * push token. The tests then tap rows, press status buttons, answer dialogs and check four things:
 * both database copies, the list row, the details screen and the messages sent. One test covers
 * ordering, processing and completion; another covers live status updates and cancel styling; the
 * last covers denied writes and listeners stopping after the screens are destroyed.
 */
package in.dorledor.novelseeds;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import fcm.FcmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The admin's requests and order details. */
public class AdminOrdersTest extends AppTest {

    /**
     * o1 is a minute older than o2, so newest-first ordering puts o2 at row 0 and o1 at row 1. The
     * stored status "ORDER PLACED" is expected to show as "UNPROCESSED", and the row text counts
     * the items: 1 for o2, 3 for o1.
     */
    @Test
    public void ordersShowNewestFirstAndTheAdminProcessesAndCompletesOne() throws Exception {
        long now = System.currentTimeMillis();
        order("o1", now - 60000, "Urgent", item("Tomato", "Seed"), item("Urea", "Fertilizer"), item("chilli", "Seed"));
        order("o2", now, null, item("Zinc", "Micro Nutrient"));
        Activity dash = adminDashboard();
        RecyclerView list = list(dash.getWindow().getDecorView(), R.id.recyclerviewAdminOrders);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("From: Dev Patel", rowText(list, 0, R.id.agent_name_admin_order));
        assertEquals("1 products are requested", rowText(list, 0, R.id.order_name_admin_order));
        assertEquals("No extra note", rowText(list, 0, R.id.extra_note_admin_order));
        assertEquals("UNPROCESSED", rowText(list, 0, R.id.shipment_status_admin_order));
        assertEquals("3 products are requested", rowText(list, 1, R.id.order_name_admin_order));
        assertEquals("Note: Urgent", rowText(list, 1, R.id.extra_note_admin_order));

        tapRow(list, 1);
        Activity details = next(dash);
        View d = details.getWindow().getDecorView();
        assertEquals("Dev Patel", text(d, R.id.agent_name_order_details));
        assertEquals("Green Agro", text(d, R.id.agent_store_name_order_details));
        assertEquals("9876543210", text(d, R.id.agent_phone_order_details));
        assertEquals("12 Market Road, Pune", text(d, R.id.agent_address_order_details));
        assertEquals("UNPROCESSED", text(d, R.id.currentStatusViewOrderDetails));
        RecyclerView products = list(d, R.id.products_recyclerview_order_details_admin);
        // The expected order groups Fertilizer before Seed, and within Seed puts "chilli" before
        // "Tomato"; a plain case-sensitive name sort would not do that, since 'T' sorts before
        // 'c'.
        assertEquals("Urea (Fertilizer)", rowText(products, 0, R.id.product_name_cart_card));
        assertEquals("chilli (Seed)", rowText(products, 1, R.id.product_name_cart_card));
        assertEquals("Tomato (Seed)", rowText(products, 2, R.id.product_name_cart_card));
        // Completed stays disabled until the order has been marked processing.
        assertFalse(d.findViewById(R.id.button_completed_order_details).isEnabled());

        d.findViewById(R.id.button_processing_order_details).performClick();
        // The dialog text is appended to the existing note, giving "Urgent" + "\nDispatch Details
        // (Admin): " + input, and the result is written to both copies of the order.
        answer("Bus 42", DialogInterface.BUTTON_POSITIVE);
        for (String path : new String[]{"orders/o1/", "agents/d1/myorders/o1/"}) {
            assertEquals("PROCESSING", read(path + "order_status"));
            assertEquals("Urgent\nDispatch Details (Admin): Bus 42", read(path + "extra_note"));
        }
        // The status change is pushed to the dealer's token, taken from agent_tokens/d1.
        List<FcmServer.Message> sent = messages(1);
        assertEquals("tok-d1", sent.get(0).to);
        assertEquals("Processing your order!", sent.get(0).title);
        assertFalse(d.findViewById(R.id.button_processing_order_details).isEnabled());
        assertTrue(d.findViewById(R.id.button_completed_order_details).isEnabled());
        // The dashboard row changes without reopening the list, so the list follows the orders
        // live.
        assertEquals("PROCESSING", rowText(list, 1, R.id.shipment_status_admin_order));

        d.findViewById(R.id.button_completed_order_details).performClick();
        // Completing asks for no text, so the positive button is pressed with no input.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("COMPLETED", read("agents/d1/myorders/o1/order_status"));
        assertEquals("COMPLETED", text(d, R.id.currentStatusViewOrderDetails));
        // Once COMPLETED, all three status buttons are disabled.
        for (int id : new int[]{R.id.button_processing_order_details, R.id.button_completed_order_details, R.id.button_cancel_order_details})
            assertFalse(d.findViewById(id).isEnabled());
        assertEquals("COMPLETED", rowText(list, 1, R.id.shipment_status_admin_order));
        assertEquals("Order completed!", messages(2).get(1).title);
    }

    /**
     * Row 0 is the newer o2 and row 1 is o1, so the first details screen is for o2 and the second
     * for o1.
     */
    @Test
    public void statusFollowsTheDealerAndCancelTurnsTheRowRed() throws Exception {
        long now = System.currentTimeMillis();
        order("o1", now - 60000, "Urgent", item("Urea", "Fertilizer"));
        order("o2", now, null, item("Zinc", "Micro Nutrient"));
        Activity dash = adminDashboard();
        RecyclerView list = list(dash.getWindow().getDecorView(), R.id.recyclerviewAdminOrders);
        rowText(list, 0, R.id.shipment_status_admin_order);
        tapRow(list, 0);
        Activity details = next(dash);
        details.findViewById(R.id.button_processing_order_details).performClick();
        // With no prior note and empty dispatch text, extra_note stays unset while the status
        // still becomes PROCESSING.
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("PROCESSING", read("orders/o2/order_status"));
        assertNull(read("orders/o2/extra_note"));
        // The details screen follows orders/o2 live: a status written elsewhere shows at once, and
        // cancel becomes disabled.
        put("orders/o2/order_status", "COMPLETED");   // the dealer completes it
        assertEquals("COMPLETED", text(details.getWindow().getDecorView(), R.id.currentStatusViewOrderDetails));
        assertFalse(details.findViewById(R.id.button_cancel_order_details).isEnabled());

        tapRow(list, 1);
        details = next(dash);
        details.findViewById(R.id.button_cancel_order_details).performClick();
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // Cancel writes CANCELLED to both copies and disables processing.
        assertEquals("CANCELLED", read("orders/o1/order_status"));
        assertEquals("CANCELLED", read("agents/d1/myorders/o1/order_status"));
        assertFalse(details.findViewById(R.id.button_processing_order_details).isEnabled());
        TextView status = (TextView) rowView(list, 1).findViewById(R.id.shipment_status_admin_order);
        assertEquals("CANCELLED", status.getText().toString());
        // A cancelled row gets a red ColorDrawable background and white text.
        assertEquals(Color.RED, ((ColorDrawable) status.getBackground()).getColor());
        assertEquals(Color.WHITE, status.getCurrentTextColor());
        // Index 1 is the cancel message; index 0 is the processing message sent for o2.
        assertEquals("Your order is cancelled!", messages(2).get(1).title);
    }

    @Test
    public void deniedWritesChangeNothingAndClosedScreensStopFollowingTheOrders() {
        order("o1", System.currentTimeMillis(), null, item("Urea", "Fertilizer"));
        Activity dash = adminDashboard();
        RecyclerView list = list(root(dash), R.id.recyclerviewAdminOrders);
        rowText(list, 0, R.id.shipment_status_admin_order);
        tapRow(list, 0);
        Activity details = next(dash);
        // With writes denied, the processing attempt shows the failure toast, the screen keeps
        // UNPROCESSED and the button stays enabled for a retry.
        denyWrites(true);
        details.findViewById(R.id.button_processing_order_details).performClick();
        answer("Bus 42", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Failed updating order status!\nTry again after some time...", toast());
        assertEquals("UNPROCESSED", text(root(details), R.id.currentStatusViewOrderDetails));
        assertTrue(details.findViewById(R.id.button_processing_order_details).isEnabled());
        // The status is changed while writes are allowed, then writes are denied again, so the
        // completed and cancel attempts below both fail and their buttons stay enabled.
        denyWrites(false);
        put("orders/o1/order_status", "PROCESSING");
        denyWrites(true);
        for (int id : new int[]{R.id.button_completed_order_details, R.id.button_cancel_order_details}) {
            details.findViewById(id).performClick();
            answer(null, DialogInterface.BUTTON_POSITIVE);
            assertTrue(details.findViewById(id).isEnabled());
        }
        assertEquals("PROCESSING", text(root(details), R.id.currentStatusViewOrderDetails));

        denyWrites(false);
        // Removing the order empties the list, which is why the item count checked at the end is
        // 0.
        put("orders/o1", null);   // the dealer cancels it meanwhile
        destroy(details);
        destroy(dash);
        // This write comes after both screens are destroyed, so the details text staying at
        // PROCESSING shows its listener was removed.
        put("orders/o1/order_status", "COMPLETED");
        assertEquals("PROCESSING", text(root(details), R.id.currentStatusViewOrderDetails));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * rowText runs first so the row at that position is laid out, because findViewByPosition
     * returns null for positions that are not laid out.
     */
    private static View rowView(RecyclerView list, int position) {
        rowText(list, position, R.id.shipment_status_admin_order);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** An order as the dealer's app writes it: both copies, with the dealer's node and token. */
    @SafeVarargs
    private static void order(String key, long time, String note, Map<String, Object>... items) {
        // The order's agent fields point at d1, whose profile fields are what the details screen
        // displays. order_timestamp is epoch milliseconds as a String, and productsList is a list,
        // so items keep the order given here.
        put("agents/d1/agent_uid", "d1");
        put("agents/d1/agent_name", "Dev Patel");
        put("agents/d1/store_name", "Green Agro");
        put("agents/d1/agent_phone", "9876543210");
        put("agents/d1/agent_address", "12 Market Road, Pune");
        put("agents/d1/agent_code", "300");
        put("agent_tokens/d1", "tok-d1");
        Map<String, Object> order = map("order_uid", key, "order_timestamp", Long.toString(time), "order_status", "ORDER PLACED",
                "agent_uid", "d1", "agent_name", "Dev Patel", "extra_note", note, "productsList", Arrays.asList(items));
        put("orders/" + key, order);
        put("agents/d1/myorders/" + key, order);
    }

    /**
     * product_uid is the lowercased name, so "Tomato" becomes "tomato"; quantity "1 kg" and count
     * "2" are the same for every item.
     */
    private static Map<String, Object> item(String name, String type) {
        return map("product_uid", name.toLowerCase(), "product_name", name, "product_type", type, "product_quantity", "1 kg", "product_count", "2");
    }

}
