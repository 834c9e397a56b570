/*
 * Covers the admin's product editor and the farmer profile form against the database. Each test
 * seeds data with put, drives screens by typing and clicking, then checks the outcome on screen
 * (grid rows, field errors, whether the activity is finishing) and in the stored tree through
 * read. The product tests go through the admin dashboard's seed grid, or launch
 * EditProductActivity with the productType and productUid extras. The farmer tests reach
 * SetupFarmerProfileActivity from the start screen or launch it directly, and the signed-in
 * account supplies the name, the email and the picture URL.
 */
package in.dorledor.novelseeds;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import java.util.Map;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

/** Editing a product, and farmer sign-up. */
public class ProductEditAndFarmerTest extends AppTest {

    /**
     * These are the TextInputLayout wrappers whose error text the assertions read.
     */
    static final int NAME = R.id.ProductNameWrapperEditProduct, QTY = R.id.QuantityWrapperEditProduct;
    static final String MUST = "This field is compulsory!";

    @Test
    public void adminEditsASeedQuantityAndDeletesAnotherFromTheGrid() {
        put("Seed/s1", product("s1", "Wheat", "10 kg"));
        put("Seed/s2", product("s2", "Rice", "5 kg"));
        Activity dash = adminDashboard();
        RecyclerView seeds = (RecyclerView) dash.findViewById(R.id.rvProductsAdminDashSeed);
        // Row 0 is Wheat (s1), so the tap on row 1 further down opens Rice (s2).
        assertEquals("10 kg", rowText(seeds, 0, R.id.product_quantity_rvadmin));

        tapRow(seeds, 0);
        Activity edit = next(dash);
        assertEquals("Wheat", field(edit, NAME));
        type(edit, QTY, "20 kg");
        // A save finishes the editor and updates the quantity shown in the grid. The name that was
        // not touched stays as it was in the stored node.
        press(edit, R.id.save_product_button_id);
        assertTrue(edit.isFinishing());
        assertEquals("20 kg", rowText(seeds, 0, R.id.product_quantity_rvadmin));
        assertEquals("Wheat", ((Map<?, ?>) read("Seed/s1")).get("product_name"));

        tapRow(seeds, 1);
        edit = next(dash);
        press(edit, R.id.delete_product_button_id);
        // Confirming the delete dialog removes the node. The grid then shrinks to the one Wheat
        // row, which shows the adapter follows removals from the database.
        answer(null, BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertNull(read("Seed/s2"));
        assertEquals(1, seeds.getAdapter().getItemCount());
        assertEquals("Wheat", rowText(seeds, 0, R.id.product_name_rvadmin));
    }

    @Test
    public void editRefusesAnEmptyNameOrQuantityAndNoKeepsTheProduct() {
        put("Seed/s1", product("s1", "Wheat", "10 kg"));
        Activity edit = launch(EditProductActivity.class,
                new Intent().putExtra("productType", "Seed").putExtra("productUid", "s1"));
        View root = edit.getWindow().getDecorView();
        // Two spaces are rejected like an empty name, so the name check ignores whitespace.
        type(edit, NAME, "  ");
        press(edit, R.id.save_product_button_id);
        assertEquals("Product name cannot be empty", error(root, NAME));
        type(edit, NAME, "Barley");
        type(edit, QTY, "");
        press(edit, R.id.save_product_button_id);
        // Once the name is valid, its error is cleared and only the quantity error remains.
        assertNull(error(root, NAME));
        assertEquals("Quantity cannot be empty", error(root, QTY));

        press(edit, R.id.delete_product_button_id);
        // Declining the dialog keeps the editor open. The stored node stays exactly as seeded, so
        // neither rejected save wrote the Barley name.
        answer(null, BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());
        assertEquals(product("s1", "Wheat", "10 kg"), read("Seed/s1"));
    }

    @Test
    public void farmerSignsUpFromTheStart() {
        signIn("f1", "Gopal", "gopal@example.com");
        Activity farmer = click(start(), R.id.farmer_user_role_button_id);
        type(farmer, R.id.farmerPhoneSetupWrapper, "9845012345");
        // A save with the city empty shows the compulsory message and writes no farmers node at
        // all.
        press(farmer, R.id.save_farmer_button_id);
        assertEquals(MUST, error(farmer.getWindow().getDecorView(), R.id.farmerCitySetupWrapper));
        assertNull(read("farmers"));

        type(farmer, R.id.farmerCitySetupWrapper, "Mysuru");
        press(farmer, R.id.save_farmer_button_id);
        // The node joins the account's uid, name and email with the typed phone and city. The
        // exact map equality also proves that no farmer_profPicUrl key is written here.
        assertEquals(map("farmer_uid", "f1", "farmer_name", "Gopal", "farmer_email", "gopal@example.com",
                "farmer_phone", "9845012345", "farmer_city", "Mysuru"), read("farmers/f1"));
        // A successful save also records the farmer role in SessionManager.
        assertEquals("farmer", new SessionManager(farmer).getUserRole());
        assertTrue(farmer.isFinishing());
    }

    @Test
    public void farmerFormIsPrefilledAndRequiresEachField() {
        // Unlike the test above, this account has a photo URL, which the saved node must carry as
        // farmer_profPicUrl.
        FirebaseAuth.getInstance().signIn("f1", "Gopal", "gopal@example.com", "https://p.example/g.jpg");
        // The stored node has an old name and no email. The expected values in shown use the
        // account's name and email but the stored phone and city.
        put("farmers/f1", map("farmer_uid", "f1", "farmer_name", "Old", "farmer_phone", "111", "farmer_city", "Hassan"));
        Activity farmer = launch(in.dorledor.novelseeds.farmerdashboard.SetupFarmerProfileActivity.class, null);
        View root = farmer.getWindow().getDecorView();
        int[] ids = {R.id.FarmerNameSetupWrapper, R.id.farmerEmailSetupWrapper, R.id.farmerPhoneSetupWrapper, R.id.farmerCitySetupWrapper};
        String[] shown = {"Gopal", "gopal@example.com", "111", "Hassan"};
        // Each field in turn is checked for its prefilled text, cleared, expected to give the
        // compulsory error on save, and then restored, so that it is the only empty field when its
        // check runs.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], field(farmer, ids[i]));
            type(farmer, ids[i], "");
            press(farmer, R.id.save_farmer_button_id);
            assertEquals(MUST, error(root, ids[i]));
            type(farmer, ids[i], shown[i]);
        }
        // With every field restored, this save goes through.
        press(farmer, R.id.save_farmer_button_id);
        assertEquals("https://p.example/g.jpg", ((Map<?, ?>) read("farmers/f1")).get("farmer_profPicUrl"));
    }

    /**
     * Every product seeded here has type Seed, which matches the Seed/ path it is put under.
     */
    private static Map<String, Object> product(String uid, String name, String quantity) {
        return map("product_uid", uid, "product_type", "Seed", "product_name", name, "product_quantity", quantity);
    }

    /**
     * Running idle after the click makes sure its effects, such as writes and dialogs, are in
     * place before the next assertion.
     */
    private static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
