/*
 * Adds products through the admin dashboard UI and calls FirebaseNotification directly, then
 * checks the messages that FcmServer records: who each one went to (a topic or a device token),
 * its title and its body. addProduct is the shared UI path. It presses the add button, picks a
 * type, optionally takes a camera picture, ticks notify and saves. Each test reads the recorded
 * messages by index, so it expects them in the order that their actions ran.
 */
package in.dorledor.novelseeds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import fcm.FcmServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Notifications through the FCM stand-in (legacy HTTP API). */
public class NotificationTest extends AppTest {

    @Test
    public void adminAddingProductsWithNotifyReachesTheDealersOfTheirType() throws Exception {
        Activity dash = adminDashboard();

        // Type index 0 is expected to be Seed. Its message goes to the seed topic, and the title
        // names the category.
        addProduct(dash, 0, "Wheat", false);
        FcmServer.Message m = messages(1).get(0);
        assertEquals("/topics/seed", m.to);
        assertEquals("New product added in Seed", m.title);
        assertEquals("Open app to see more details...", m.body);

        // Index 2 is the Micro Nutrient category, and its message goes to the fertilizer topic, so
        // one topic covers more than one product type. This run also attaches a camera picture,
        // which shows that an image does not stop the notification.
        addProduct(dash, 2, "Zinc", true);
        m = messages(2).get(1);
        assertEquals("/topics/fertilizer", m.to);
        assertEquals("New product added in Micro Nutrient", m.title);
    }

    @Test
    public void dealerSendNeedsItsTokenAndAdminSendReachesEveryAdminToken() throws Exception {
        put("agent_tokens/d2", "dealer-token");
        put("admin_tokens", map("a1", "admin-token-1", "a2", "admin-token-2"));
        // Only d2 has an entry under agent_tokens. The assertion that exactly one message was sent
        // shows that the call for d1 sends nothing.
        FirebaseNotification.sendNotificationToAgent("d1", "Processing your order!", "Tap to see more details");
        FirebaseNotification.sendNotificationToAgent("d2", "Processing your order!", "Tap to see more details");
        idle();
        List<FcmServer.Message> sent = messages(1);
        assertEquals(1, sent.size());
        assertEquals("dealer-token", sent.get(0).to);

        FirebaseNotification.sendNotificationToAdmin("Order Delivered!", "Order delivered to Ravi Kumar");
        idle();
        sent = messages(3);
        // The two admin messages are compared as sets because the test does not fix the order in
        // which the admin_tokens children are sent.
        assertEquals(new HashSet<>(Arrays.asList("admin-token-1", "admin-token-2")),
                new HashSet<>(Arrays.asList(sent.get(1).to, sent.get(2).to)));
    }

    /** The + button, the type chosen, an optional camera picture, notify ticked, saved. */
    private static void addProduct(Activity dash, int type, String name, boolean picture) {
        dash.findViewById(R.id.fab_add_new_product).performClick();
        idle();
        choose(type);
        Activity add = next(dash);
        if (picture) {
            add.findViewById(R.id.product_image_add_product).performClick();
            idle();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent camera = shadowOf(add).getNextStartedActivity();
            shadowOf(add).receiveResult(camera, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
            idle();
        }
        type(add, R.id.ProductNameWrapperAddProduct, name);
        type(add, R.id.QuantityWrapperAddProduct, "10 kg");
        ((CheckBox) add.findViewById(R.id.checkbox_notify)).setChecked(true);
        click(add, R.id.add_product_button_id);
    }
}
