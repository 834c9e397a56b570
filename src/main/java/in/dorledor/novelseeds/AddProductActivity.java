/*
 * Lets a user create a product record whose type comes from the "productType" extra of the
 * launching intent, with an optional photo. Picking runs through selectImage and onPickResult,
 * which compresses the image to local storage and keeps its file URI in compressUri. On submit, a
 * null compressUri sends the form straight to saveToFirebase. Otherwise saveImageToFirebase
 * uploads the file first and hands the resulting download URL to saveToFirebaseIncImage. Both save
 * methods write a Product under the database node named after the type, may notify agents, and
 * close the activity on success.
 */
package in.dorledor.novelseeds;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.iceteck.silicompressorr.SiliCompressor;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickResult;

import in.dorledor.novelseeds.models.Product;
import in.dorledor.novelseeds.utilities.FirebaseUtils;

import java.io.File;

public class AddProductActivity extends AppCompatActivity implements IPickResult{

    ImageView productImage;
    TextView productType;
    /**
     * Raw type string from the intent. It names the database root node the product is written
     * under and chooses which agents get notified.
     */
    String prodType;
    TextInputLayout productNameWrapper, quantityWrapper;
    Button addProduct;
    CheckBox checkBoxNotify;
    /**
     * progressDialog covers the database write and progressDialog2 covers the image upload. Both
     * are non-cancellable, so each stays up until its matching listener dismisses it.
     */
    ProgressDialog progressDialog, progressDialog2;
    /**
     * Stays null until a picked image has been compressed. Whether this is null decides if
     * submitting uploads a photo.
     */
    Uri compressUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);

        getSupportActionBar().setTitle("Add New Product");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressDialog = new ProgressDialog(AddProductActivity.this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Adding product...");
        progressDialog.setCancelable(false);

        progressDialog2 = new ProgressDialog(AddProductActivity.this);
        progressDialog2.setTitle("Please wait");
        progressDialog2.setMessage("Saving product image...");
        progressDialog2.setCancelable(false);

        productImage = (ImageView) findViewById(R.id.product_image_add_product);
        productType = (TextView) findViewById(R.id.product_type_add_product);
        productNameWrapper = (TextInputLayout) findViewById(R.id.ProductNameWrapperAddProduct);
        quantityWrapper = (TextInputLayout) findViewById(R.id.QuantityWrapperAddProduct);
        addProduct = (Button) findViewById(R.id.add_product_button_id);
        checkBoxNotify = (CheckBox) findViewById(R.id.checkbox_notify);

        // The same extra is read twice, once for the visible label and once for prodType.
        productType.setText(getIntent().getStringExtra("productType"));
        prodType = getIntent().getStringExtra("productType");

        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        addProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are trimmed, so a name of only spaces counts as empty.
                String prodName = productNameWrapper.getEditText().getText().toString().trim();
                String quantity = quantityWrapper.getEditText().getText().toString().trim();

                // Earlier errors are cleared first, so after each tap only the current failing
                // check shows a message.
                productNameWrapper.setErrorEnabled(false);
                quantityWrapper.setErrorEnabled(false);

                // Checks run in order: name, then quantity, then the image decides the save path.
                // For example, an empty name with an empty quantity reports only the name.
                if (TextUtils.isEmpty(prodName)){
                    productNameWrapper.setError("Product name cannot be empty");
                }else if (TextUtils.isEmpty(quantity)){
                    quantityWrapper.setError("Quantity cannot be empty");
                }else if (compressUri != null){
                    saveImageToFirebase(prodType,prodName,quantity,compressUri);

                }
                else {
                    saveToFirebase(prodType,prodName,quantity);
                }
            }
        });

    }

    /**
     * Writes a Product with no image URL. push().getKey() generates a new unique child key on the
     * client, and that key is also stored as product_uid so the record carries its own node key.
     * The timestamp is the current epoch milliseconds as a decimal string. On success the dialog
     * closes, agents may be notified and the activity finishes. On failure a toast is shown and
     * the activity also finishes, discarding the form.
     */
    public void saveToFirebase(final String prodType, String name, String quantity){
        progressDialog.show();
        Product product = new Product();
        product.setProduct_type(prodType);
        product.setProduct_name(name);
        product.setProduct_quantity(quantity);
        product.setTimestamp(Long.toString(System.currentTimeMillis()));
        final DatabaseReference prodRef = FirebaseUtils.getDatabase().getReference(prodType);
        String key = prodRef.push().getKey();
        product.setProduct_uid(key);
        prodRef.child(key).setValue(product).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    progressDialog.dismiss();
                    // Agents are notified only when the box is ticked. Seed goes to seed agents,
                    // while Fertilizer and Micro Nutrient both go to fertilizer agents. Any other
                    // type sends nothing.
                    if(checkBoxNotify.isChecked() && prodType.equals("Seed")) {
                        FirebaseNotification.sendNotificationToSeedAgents("New product added in " + prodType, "Open app to see more details...");
                    }else if (checkBoxNotify.isChecked() && prodType.equals("Fertilizer")){
                        FirebaseNotification.sendNotificationToFertilizerAgents("New product added in " + prodType, "Open app to see more details...");
                    }else if (checkBoxNotify.isChecked() && prodType.equals("Micro Nutrient")){
                        FirebaseNotification.sendNotificationToFertilizerAgents("New product added in " + prodType, "Open app to see more details...");
                    }
                    Toast.makeText(getApplicationContext(), "Product added successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Failed to add product! Try again...", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Same write as saveToFirebase, but it also stores the download URL of the uploaded image. In
     * this code it is called only from the upload success branch of saveImageToFirebase.
     */
    public void saveToFirebaseIncImage(final String prodType, String name, String quantity, String imageUrl){
        progressDialog.show();
        Product product = new Product();
        product.setProduct_type(prodType);
        product.setProduct_name(name);
        product.setProduct_quantity(quantity);
        product.setTimestamp(Long.toString(System.currentTimeMillis()));
        final DatabaseReference prodRef = FirebaseUtils.getDatabase().getReference(prodType);
        String key = prodRef.push().getKey();
        product.setProduct_uid(key);
        product.setProduct_image_url(imageUrl);
        prodRef.child(key).setValue(product).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    progressDialog.dismiss();
                    if(checkBoxNotify.isChecked() && prodType.equals("Seed")) {
                        FirebaseNotification.sendNotificationToSeedAgents("New product added in " + prodType, "Open app to see more details...");
                    }else if (checkBoxNotify.isChecked() && prodType.equals("Fertilizer")){
                        FirebaseNotification.sendNotificationToFertilizerAgents("New product added in " + prodType, "Open app to see more details...");
                    }else if (checkBoxNotify.isChecked() && prodType.equals("Micro Nutrient")){
                        FirebaseNotification.sendNotificationToFertilizerAgents("New product added in " + prodType, "Open app to see more details...");
                    }
                    Toast.makeText(getApplicationContext(), "Product added successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Failed to add product! Try again...", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Uploads the compressed file to storage under a folder named by the app_name string resource,
     * then product_images, using the file's last path segment as the object name. The compressUri
     * parameter shadows the field of the same name. On success the upload dialog closes and the
     * URL goes to saveToFirebaseIncImage, which shows the other dialog. On failure a toast is
     * shown but the activity stays open, so the form can be submitted again.
     */
    public void saveImageToFirebase(final String prodType, final String prodName, final String quantity, Uri compressUri){
        progressDialog2.show();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference productImagesRef = storage.getReference(getString(R.string.app_name)).child("product_images");
        StorageReference prodImagesStorageRef = productImagesRef.child(compressUri.getLastPathSegment());
        prodImagesStorageRef.putFile(compressUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if (task.isSuccessful()){
                    // The download URL taken from the finished upload snapshot is the string
                    // stored in the product record.
                    String downloadUrl = task.getResult().getDownloadUrl().toString();
                    progressDialog2.dismiss();
                    saveToFirebaseIncImage(prodType, prodName, quantity, downloadUrl);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog2.dismiss();
                Toast.makeText(getApplicationContext(), "Failed adding product into database!\nTry after some time...",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the picker dialog, which offers camera or gallery. The result comes back through
     * onPickResult because the activity implements IPickResult.
     */
    private void selectImage(){
        PickSetup setup = new PickSetup()
                .setTitle("Add Photo")
                .setFlip(true)
                .setCameraButtonText("Take a photo")
                .setGalleryButtonText("Select from gallery");

        PickImageDialog.build(setup).show(this);
    }

    /**
     * On success it compresses the picked image, stores the compressed file's URI in compressUri
     * for the next submit and previews it in productImage. A later pick replaces the earlier
     * compressUri. On error compressUri is left as it was.
     */
    @Override
    public void onPickResult(PickResult result) {
        if (result.getError() == null) {
            Uri selectedImageUri = result.getUri();
            String compressedfilepath = compressImageWithSili(selectedImageUri);
            compressUri = Uri.fromFile(new File(compressedfilepath));
            final ProgressBar loadingProgress = new ProgressBar(this);
            loadingProgress.setVisibility(View.VISIBLE);
            // Returning false from both listener callbacks lets Glide carry on with its normal
            // handling of the result or error. skipMemoryCache makes each preview load bypass the
            // in-memory cache.
            Glide.with(getApplicationContext()).load(compressUri)
                    .placeholder(R.drawable.image_placeholder_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<Uri, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                            loadingProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            loadingProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .skipMemoryCache(true)
                    .into(productImage);
        }
        else{
            //Handle possible errors
            Toast.makeText(this, "Error getting image! Please try again...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compresses the image into the media/images folder under a directory named after the package
     * on external storage. It returns the compressed file's path, which onPickResult turns into a
     * file URI.
     */
    public String compressImageWithSili(Uri imageUri){
        return SiliCompressor.with(this).compress(imageUri.toString(), new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ getPackageName() + "/media/images"));
    }

    /**
     * The action bar up arrow finishes the activity. Other items fall through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
