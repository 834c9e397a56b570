/*
 * Covers admin login, the admin dashboard's product grids and adding a product. Tests set database
 * nodes with put, open screens through the start, login or dashboard helpers, and check errors,
 * toasts, visibility, stored nodes and sent messages. A product is added under the node named
 * after its type, and the dashboard grids follow those nodes live. The last test feeds a real PNG
 * through the picture picker and checks that the stored image URL points at a JPEG file under the
 * storage bucket directory.
 */
package in.dorledor.novelseeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import in.dorledor.novelseeds.admindashboard.AdminDashboardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Admin login, the admin's products and adding a product. */
public class AdminProductsTest extends AppTest {

    /**
     * Validation is checked one field at a time: an empty username gives a username error; once a
     * username is typed, that error clears and an empty password gives a password error.
     */
    @Test
    public void adminLogsInOnlyWithTheStoredCredentials() {
        signIn("a1", "Asha Rao", "asha@example.com");
        Activity login = click(start(), R.id.admin_user_role_button_id);
        type(login, R.id.passwordAdminLoginWrapper, "s3cret");
        login.findViewById(R.id.login_admin_button_id).performClick();
        assertEquals("Please enter username", error(root(login), R.id.usernameAdminLoginWrapper));
        type(login, R.id.usernameAdminLoginWrapper, "boss");
        type(login, R.id.passwordAdminLoginWrapper, "");
        login.findViewById(R.id.login_admin_button_id).performClick();
        assertNull(error(root(login), R.id.usernameAdminLoginWrapper));
        assertEquals("Please enter password", error(root(login), R.id.passwordAdminLoginWrapper));

        // With no admin node, a credential check fails the same way as a wrong password, with the
        // same toast.
        type(login, R.id.passwordAdminLoginWrapper, "s3cret");   // no admin node yet
        login.findViewById(R.id.login_admin_button_id).performClick();
        idle();
        assertEquals("Invalid username or password...", toast());
        put("admin", map("username", "boss", "password", "s3cret"));
        type(login, R.id.passwordAdminLoginWrapper, "wrong");
        login.findViewById(R.id.login_admin_button_id).performClick();
        later(1);
        assertEquals("Invalid username or password...", toast());
        // Each failed attempt shows exactly one toast, and no next screen is started.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(next(login));

        // A successful dashboard login stores the role "admin" in the session.
        assertTrue(adminDashboard() instanceof AdminDashboardActivity);
        assertEquals("admin", new SessionManager(RuntimeEnvironment.getApplication()).getUserRole());
    }

    /**
     * Product grids per type, their "no products" messages, the admin token write and the
     * add-product shortcut.
     */
    @Test
    public void productsShowLiveInTheirGridsAndPlusOpensAddProduct() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the mobile network entry means asking ConnectivityManager for the mobile
        // network returns null, and the dashboard must still load.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);   // a Wi-Fi-only device
        put("Seed/s1", product("s1", "Seed", "Tomato", "10 g"));
        put("Fertilizer/f1", product("f1", "Fertilizer", "Urea", "50 kg"));
        Activity dash = adminDashboard();
        RecyclerView seed = list(root(dash), R.id.rvProductsAdminDashSeed);
        RecyclerView ferti = list(root(dash), R.id.rvProductsAdminDashFertilizer);
        assertEquals("Tomato", rowText(seed, 0, R.id.product_name_rvadmin));
        assertEquals("10 g", rowText(seed, 0, R.id.product_quantity_rvadmin));
        assertEquals("Urea", rowText(ferti, 0, R.id.product_name_rvadmin));
        // After the delay, the nutrient grid, which has no products, shows its error text while
        // the seed grid hides it; the device token is stored under admin_tokens/<admin uid>.
        later(3);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.nutrientErrorTV).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.seedErrorTV).getVisibility());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("admin_tokens/a1"));

        put("Micro Nutrient/m1", product("m1", "Micro Nutrient", "Zinc", "1 kg"));
        put("Seed/s2", product("s2", "Seed", "Chilli", "5 g"));
        put("Fertilizer/f2", product("f2", "Fertilizer", "DAP", "50 kg"));
        // Renaming s1 in place updates row 0 rather than adding a row; s2 takes row 1 because it
        // was added after s1.
        put("Seed/s1/product_name", "Tomato F1");
        assertEquals(View.GONE, dash.findViewById(R.id.nutrientErrorTV).getVisibility());
        assertEquals("Zinc", rowText(list(root(dash), R.id.rvProductsAdminDashNutrient), 0, R.id.product_name_rvadmin));
        assertEquals("Tomato F1", rowText(seed, 0, R.id.product_name_rvadmin));
        assertEquals("Chilli", rowText(seed, 1, R.id.product_name_rvadmin));
        assertEquals(2, ferti.getAdapter().getItemCount());
        assertEquals("DAP", rowText(ferti, 1, R.id.product_name_rvadmin));
        // Deleting every seed brings the seed error text back.
        put("Seed/s1", null);
        put("Seed/s2", null);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.seedErrorTV).getVisibility());

        // Each tap on the expand control toggles the seed section between GONE and VISIBLE.
        dash.findViewById(R.id.expandSeedAdminDash).performClick();
        assertEquals(View.GONE, dash.findViewById(R.id.llAdmindashSeed).getVisibility());
        dash.findViewById(R.id.expandSeedAdminDash).performClick();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.llAdmindashSeed).getVisibility());

        click(dash, R.id.fab_add_new_product);
        // Choice index 2 is expected to open AddProductActivity with the type "Micro Nutrient".
        choose(2);
        Activity add = next(dash);
        assertEquals("Micro Nutrient", text(root(add), R.id.product_type_add_product));

        // After the token node is deleted, a fresh dashboard launch does not write it again, so
        // this write does not depend on whether the node exists.
        put("admin_tokens", null);   // stored once only
        launch(AdminDashboardActivity.class, null);
        assertNull(read("admin_tokens"));
    }

    @Test
    public void addedProductIsStoredUnderItsTypeAndShown() throws Exception {
        Activity dash = adminDashboard();
        click(dash, R.id.fab_add_new_product);
        choose(2);
        Activity add = next(dash);
        ((CheckBox) add.findViewById(R.id.checkbox_notify)).setChecked(true);
        add.findViewById(R.id.add_product_button_id).performClick();
        // The name is validated before the quantity; each press shows only the first missing
        // field's error.
        assertEquals("Product name cannot be empty", error(root(add), R.id.ProductNameWrapperAddProduct));
        type(add, R.id.ProductNameWrapperAddProduct, "Chelated Zinc 12%");
        add.findViewById(R.id.add_product_button_id).performClick();
        assertEquals("Quantity cannot be empty", error(root(add), R.id.QuantityWrapperAddProduct));
        type(add, R.id.QuantityWrapperAddProduct, "500 g");
        add.findViewById(R.id.add_product_button_id).performClick();
        idle();

        Map<?, ?> nutrients = (Map<?, ?>) read("Micro Nutrient");
        assertEquals(1, nutrients.size());
        // The new node's key is generated, and its product_uid must equal that key.
        String key = (String) nutrients.keySet().iterator().next();
        Map<?, ?> p = (Map<?, ?>) nutrients.get(key);
        assertEquals(key, p.get("product_uid"));
        assertEquals("Micro Nutrient", p.get("product_type"));
        assertEquals("Chelated Zinc 12%", p.get("product_name"));
        assertEquals("500 g", p.get("product_quantity"));
        // timestamp is milliseconds as a String and must be within a minute of now.
        assertTrue(Math.abs(Long.parseLong((String) p.get("timestamp")) - System.currentTimeMillis()) < 60000);
        assertEquals("Product added successfully!", toast());
        // On success the add screen finishes and the dashboard grid picks up the product live.
        assertTrue(add.isFinishing());
        assertEquals("Chelated Zinc 12%", rowText(list(root(dash), R.id.rvProductsAdminDashNutrient), 0, R.id.product_name_rvadmin));
        assertEquals("New product added in Micro Nutrient", messages(1).get(0).title);
    }

    @Test
    public void pickedPictureIsCompressedUploadedAndLinked() throws Exception {
        File png = File.createTempFile("pick", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 64x48 PNG gives the picker a real image to decode and recompress.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity add = launch(AddProductActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddProductActivity.class).putExtra("productType", "Fertilizer"));
        // A cancelled pick shows the error toast and leaves the product without an image.
        pick(add, Activity.RESULT_CANCELED, null);
        assertEquals("Error getting image! Please try again...", toast());
        pick(add, Activity.RESULT_OK, Uri.fromFile(png));
        type(add, R.id.ProductNameWrapperAddProduct, "Potash");
        type(add, R.id.QuantityWrapperAddProduct, "25 kg");
        add.findViewById(R.id.add_product_button_id).performClick();
        idle();

        Map<?, ?> products = (Map<?, ?>) read("Fertilizer");
        Map<?, ?> p = (Map<?, ?>) products.values().iterator().next();
        assertEquals("Potash", p.get("product_name"));
        // The stored URL is a file URI for a .jpg inside FirebaseStorage.bucketDir(), so the PNG
        // was converted to JPEG and uploaded before the product was saved.
        Uri url = Uri.parse((String) p.get("product_image_url"));
        assertEquals("file", url.getScheme());
        File stored = new File(url.getPath());
        assertTrue(stored.isFile());
        assertTrue(stored.getPath().endsWith(".jpg"));
        assertTrue(stored.getCanonicalPath().startsWith(FirebaseStorage.bucketDir().getCanonicalPath()));
    }

    /** Taps the picture, picks from the gallery and answers with the result. */
    private static void pick(Activity add, int resultCode, Uri file) {
        // The picture tap opens a choice dialog whose negative button starts the gallery request;
        // the helper answers that request with resultCode and a data URI, which is null for the
        // cancelled case.
        add.findViewById(R.id.product_image_add_product).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        shadowOf(add).receiveResult(request.intent, resultCode, new Intent().setData(file));
        idle();
    }


    /**
     * Builds a product map with the same keys as the Product fields; every product gets the same
     * fixed timestamp string.
     */
    private static Map<String, Object> product(String uid, String type, String name, String quantity) {
        return map("product_uid", uid, "product_type", type, "product_name", name, "product_quantity", quantity, "timestamp", "1700000000000");
    }

}
