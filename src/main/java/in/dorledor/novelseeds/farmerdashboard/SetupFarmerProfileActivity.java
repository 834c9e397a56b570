/*
 * Lets a signed-in user save a farmer record and start a farmer session. onCreate prefills the
 * form: name, email and picture come from the Firebase Auth user, and phone and city come from a
 * one-time read of farmers/<uid>. The save button validates the four fields and builds a Farmer,
 * then hands it to saveFarmerDataToFirebase. That method writes the record, then either starts the
 * "farmer" session and finishes, or shows a failure toast and leaves the form open. The progress
 * dialog is shared state: it is shown before the write and dismissed in whichever callback runs.
 */
package in.dorledor.novelseeds.farmerdashboard;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.SessionManager;
import in.dorledor.novelseeds.models.Farmer;
import in.dorledor.novelseeds.utilities.FirebaseUtils;

/**
 * Farmer sign-up. Saves the farmer's details to farmers/<uid>, starts the farmer session and
 * closes; there is no farmer dashboard.
 */
public class SetupFarmerProfileActivity extends AppCompatActivity {

    /**
     * The wrappers are kept instead of their EditTexts because validation errors are set on the
     * TextInputLayout, while text is reached through getEditText().
     */
    TextInputLayout name, email, phone, city;
    ImageView profileImage;
    Button save;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_farmer_profile);
        getSupportActionBar().setTitle("Update Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The dialog is not cancelable, so back or an outside touch cannot hide it while the write
        // is pending; only the two callbacks in saveFarmerDataToFirebase dismiss it.
        progress = new ProgressDialog(this);
        progress.setTitle("Please wait");
        progress.setMessage("Saving your information...");
        progress.setCancelable(false);

        name = (TextInputLayout) findViewById(R.id.FarmerNameSetupWrapper);
        email = (TextInputLayout) findViewById(R.id.farmerEmailSetupWrapper);
        phone = (TextInputLayout) findViewById(R.id.farmerPhoneSetupWrapper);
        city = (TextInputLayout) findViewById(R.id.farmerCitySetupWrapper);
        profileImage = (ImageView) findViewById(R.id.farmer_profile_pic_setup_id);

        // Precondition: a user must already be signed in. This object is dereferenced without a
        // null check here, when the picture loads and again when saving.
        final FirebaseUser fuser = FirebaseAuth.getInstance().getCurrentUser();

        // get previous details of farmer
        DatabaseReference farmerRef = FirebaseUtils.getDatabase().getReference("farmers/" + fuser.getUid());
        // keepSynced(true) keeps this location's local copy current, so the single read below can
        // be answered from an up-to-date cache.
        farmerRef.keepSynced(true);
        // This is a one-shot read, not a live listener, so later remote changes never overwrite
        // what the user is typing. Only phone and city come from the stored record; name and email
        // always come from the Auth account.
        farmerRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A first-time farmer has no node here, so phone and city stay empty and must be
                // typed in.
                if(dataSnapshot.exists()) {
                    Farmer farmer = dataSnapshot.getValue(Farmer.class);
                    phone.getEditText().setText(farmer.getFarmer_phone());
                    city.getEditText().setText(farmer.getFarmer_city());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Without an Auth photo the image view keeps whatever its layout sets.
        Uri prof_pic_uri = fuser.getPhotoUrl();
        if(prof_pic_uri!=null) {
            try {
                // Memory caching is skipped and everything goes to the disk cache, so each open
                // reloads the picture from disk rather than from memory.
                Glide.with(getApplicationContext()).load(prof_pic_uri).dontAnimate().placeholder(R.drawable.profile_default).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).fitCenter().into(profileImage);
            } catch (Exception ex) {
            }
        }

        // These are set synchronously, before the database read above returns, so phone and city
        // can appear a moment after name and email.
        name.getEditText().setText(fuser.getDisplayName());
        email.getEditText().setText(fuser.getEmail());

        save = (Button) findViewById(R.id.save_farmer_button_id);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String farmerName = name.getEditText().getText().toString().trim();
                String farmerEmail = email.getEditText().getText().toString().trim();
                String farmerPhone = phone.getEditText().getText().toString().trim();
                String farmerCity = city.getEditText().getText().toString().trim();

                // Errors are cleared first, so at most one error shows per tap: the first empty
                // field in the order name, email, phone, city. For example, a name of "  " trims
                // to "" and gets the error even when city is also empty; city's error appears only
                // after a name is given.
                name.setErrorEnabled(false);
                email.setErrorEnabled(false);
                phone.setErrorEnabled(false);
                city.setErrorEnabled(false);

                if (TextUtils.isEmpty(farmerName)) {
                    name.setError("This field is compulsory!");
                } else if (TextUtils.isEmpty(farmerEmail)) {
                    email.setError("This field is compulsory!");
                } else if (TextUtils.isEmpty(farmerPhone)) {
                    phone.setError("This field is compulsory!");
                } else if (TextUtils.isEmpty(farmerCity)) {
                    city.setError("This field is compulsory!");
                } else {
                    // The uid comes from the Auth user, not the form, so farmer_uid always equals
                    // the key the record is written under.
                    Farmer farmer = new Farmer();
                    farmer.setFarmer_uid(fuser.getUid());
                    farmer.setFarmer_name(farmerName);
                    farmer.setFarmer_email(farmerEmail);
                    farmer.setFarmer_phone(farmerPhone);
                    farmer.setFarmer_city(farmerCity);
                    // The picture URL is stored only when the Auth account has one; otherwise the
                    // field stays unset on the Farmer.
                    if (fuser.getPhotoUrl() != null)
                        farmer.setFarmer_profPicUrl(fuser.getPhotoUrl().toString());
                    saveFarmerDataToFirebase(farmer);
                }
            }
        });

    }

    /**
     * setValue replaces the whole child farmers/<farmer_uid>, so anything stored there that Farmer
     * does not carry is dropped.
     */
    private void saveFarmerDataToFirebase(Farmer farmer) {
        progress.show();

        DatabaseReference dbRef = FirebaseUtils.getDatabase().getReference("farmers");
        dbRef.child(farmer.getFarmer_uid()).setValue(farmer)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // onComplete also runs on failure; this check leaves failures to the
                        // failure listener below, which dismisses the dialog and keeps the form
                        // open for a retry.
                        if (task.isSuccessful()) {
                            progress.dismiss();
                            // The session is created before finish(). No other screen is started,
                            // so the user lands back on whatever launched this activity.
                            new SessionManager(SetupFarmerProfileActivity.this).createLoginSession("farmer");
                            Toast.makeText(getApplicationContext(), "Farmer login successful...", Toast.LENGTH_LONG).show();
                            SetupFarmerProfileActivity.this.finish();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), "Farmer login failed! Try again...", Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate only finishes the screen; nothing is saved on that
        // path.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
