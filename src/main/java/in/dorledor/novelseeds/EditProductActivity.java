/*
 * Reads one product node once, fills the name and quantity fields and shows its picture, then lets
 * the admin write the two fields back or, after a yes/no dialog, remove the whole node. Load,
 * update and delete all go through prodRef, which onCreate builds from the two intent extras, so
 * both button handlers rely on onCreate having run first. Each write has its own non-cancelable
 * progress dialog, closed on success or failure. The activity finishes only when the write
 * succeeded, so a failed save or delete leaves the screen open for another try.
 */
package in.dorledor.novelseeds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import in.dorledor.novelseeds.models.Product;
import in.dorledor.novelseeds.utilities.FirebaseUtils;

import java.util.HashMap;

/**
 * Admin screen for one product, read from productType/productUid. Name and quantity can be changed
 * and saved, or the product deleted.
 */
public class EditProductActivity extends AppCompatActivity {

    ImageView productImage;
    TextInputLayout productNameWrapper, quantityWrapper;
    Button saveProduct, deleteProduct;
    /**
     * progressDialog covers saving and progressDialog2 deleting; being non-cancelable, each is
     * closed only by its write's listeners.
     */
    ProgressDialog progressDialog, progressDialog2;
    /**
     * Set once in onCreate and shared by the load, updateProduct and deleteProduct.
     */
    DatabaseReference prodRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product);

        getSupportActionBar().setTitle("Edit Product");
        // With the up arrow shown, onOptionsItemSelected turns a tap on it into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressDialog = new ProgressDialog(EditProductActivity.this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Saving product...");
        progressDialog.setCancelable(false);

        progressDialog2 = new ProgressDialog(EditProductActivity.this);
        progressDialog2.setTitle("Please wait");
        progressDialog2.setMessage("Deleting product...");
        progressDialog2.setCancelable(false);

        productImage = (ImageView) findViewById(R.id.product_image_edit_product);
        productNameWrapper = (TextInputLayout) findViewById(R.id.ProductNameWrapperEditProduct);
        quantityWrapper = (TextInputLayout) findViewById(R.id.QuantityWrapperEditProduct);
        saveProduct = (Button) findViewById(R.id.save_product_button_id);
        deleteProduct = (Button) findViewById(R.id.delete_product_button_id);

        String prodType = getIntent().getStringExtra("productType");
        String prodUid = getIntent().getStringExtra("productUid");
        // The node is the child named by the uid under the top-level node named by the type, e.g.
        // type "Seed" and uid "abc" give Seed/abc.
        prodRef = FirebaseUtils.getDatabase().getReference(prodType).child(prodUid);

        // The product is read once; the fields then belong to the admin until Save.
        prodRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue maps the node's fields onto a Product, whose name and quantity go
                // straight into the two text fields.
                Product product = dataSnapshot.getValue(Product.class);
                productNameWrapper.getEditText().setText(product.getProduct_name());
                quantityWrapper.getEditText().setText(product.getProduct_quantity());
                String strUri = product.getProduct_image_url();
                // Without an image URL Glide is not called and the ImageView keeps what the layout
                // gives it.
                if (strUri != null) {
                    // The placeholder shows until the picture arrives. skipMemoryCache with
                    // DiskCacheStrategy.ALL makes repeat loads come from Glide's disk cache, not
                    // memory.
                    Glide.with(getApplicationContext()).load(Uri.parse(strUri))
                            .placeholder(R.drawable.image_placeholder_default)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .into(productImage);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        saveProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String prodName = productNameWrapper.getEditText().getText().toString().trim();
                String quantity = quantityWrapper.getEditText().getText().toString().trim();

                // Errors from an earlier attempt are cleared first, so only a field that fails now
                // shows one.
                productNameWrapper.setErrorEnabled(false);
                quantityWrapper.setErrorEnabled(false);

                // Checks stop at the first empty field: with both empty, only the name error
                // shows. The trimmed values are what gets saved, e.g. "  Wheat " is stored as
                // "Wheat".
                if (TextUtils.isEmpty(prodName)){
                    productNameWrapper.setError("Product name cannot be empty");
                }else if (TextUtils.isEmpty(quantity)){
                    quantityWrapper.setError("Quantity cannot be empty");
                }else {
                    updateProduct(prodName, quantity);
                }
            }
        });

        deleteProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is removed until the admin picks yes; no just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(EditProductActivity.this);

                builder.setTitle("Delete product");
                builder.setMessage("Do you want to delete this product?");

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteProduct();
                    }
                });

                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Only name and quantity change; uid, type, picture and timestamp stay as they are.
     */
    private void updateProduct(String name, String quantity) {
        progressDialog.show();
        // The keys are the node's field names product_name and product_quantity. updateChildren
        // writes only these two keys.
        HashMap<String, Object> updateData = new HashMap<String, Object>();
        updateData.put("product_name", name);
        updateData.put("product_quantity", quantity);
        prodRef.updateChildren(updateData).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // On success the dialog closes and the screen finishes; the failure listener below
                // handles errors and keeps the screen open.
                if (task.isSuccessful()){
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Product updated successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Failed to update product! Try again...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void deleteProduct() {
        progressDialog2.show();
        // removeValue deletes the whole product node, every field with it.
        prodRef.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Same pattern as the update: finish only on success, with errors reported by the
                // failure listener.
                if (task.isSuccessful()){
                    progressDialog2.dismiss();
                    Toast.makeText(getApplicationContext(), "Product deleted successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog2.dismiss();
                Toast.makeText(getApplicationContext(), "Failed to delete product! Try again...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; every other item goes to the default handling.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
