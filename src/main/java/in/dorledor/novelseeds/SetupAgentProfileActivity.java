/*
 * Shows and saves the agent profile of the signed-in Firebase user. The form is filled from the
 * user account (name, email, photo) and from a one-time read of agents/<uid>. On save, the fields
 * are trimmed and checked in a fixed order, then merged into agents/<uid>. Whether a
 * "prevActivity" extra is present picks the outcome: an edit updates the business type and
 * finishes, while a first login creates a login session and opens the agent dashboard in a fresh
 * task. The user captured in onCreate is shared by the read, the click handler and the save.
 */
package in.dorledor.novelseeds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import in.dorledor.novelseeds.agentdashboard.AgentDashboardActivity;
import in.dorledor.novelseeds.models.Agent;
import in.dorledor.novelseeds.utilities.FirebaseUtils;

import java.util.HashMap;

public class SetupAgentProfileActivity extends AppCompatActivity {

    TextInputLayout name, email, phone, address, agentcode, store;
    ImageView profileImage;
    Button save;
    ProgressDialog progress;
    /**
     * Only tested against null and never read for its text. It is null when UserRoleActivity
     * starts this screen, because that intent carries no extras.
     */
    String prevActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_agent_profile);
        getSupportActionBar().setTitle("Update Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        prevActivity = getIntent().getStringExtra("prevActivity");

        progress = new ProgressDialog(this);
        progress.setTitle("Please wait");
        progress.setMessage("Saving your information...");
        // Not cancelable, so the user cannot dismiss it while the write is pending. It is
        // dismissed only by the success branch of the completion listener or by the failure
        // listener.
        progress.setCancelable(false);

        name = (TextInputLayout) findViewById(R.id.AgentNameSetupWrapper);
        store = (TextInputLayout) findViewById(R.id.storeNameSetupWrapper);
        email = (TextInputLayout) findViewById(R.id.emailSetupWrapper);
        phone = (TextInputLayout) findViewById(R.id.phoneSetupWrapper);
        address = (TextInputLayout) findViewById(R.id.addressSetupWrapper);
        profileImage = (ImageView) findViewById(R.id.agent_profile_pic_setup_id);
        agentcode = (TextInputLayout) findViewById(R.id.agentcodeSetupWrapper);

        // Declared final so the listener and click handler can capture it. Assumes a user is
        // signed in before this screen opens.
        final FirebaseUser fuser = FirebaseAuth.getInstance().getCurrentUser();

        // get previous details of agent
        DatabaseReference agentRef = FirebaseUtils.getDatabase().getReference("agents/" + fuser.getUid());
        // Keeps this path mirrored locally by the Firebase client, so the read below can be served
        // from the local copy.
        agentRef.keepSynced(true);
        // Reads once and does not refill the fields if the record changes later. Name and email
        // are not taken from the record; they come from the account further down.
        agentRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A new agent has no record yet, so the four fields stay empty for the user to
                // fill.
                if(dataSnapshot.exists()) {
                    Agent agent = dataSnapshot.getValue(Agent.class);
                    store.getEditText().setText(agent.getStore_name());
                    phone.getEditText().setText(agent.getAgent_phone());
                    address.getEditText().setText(agent.getAgent_address());
                    agentcode.getEditText().setText(agent.getAgent_code());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        Uri prof_pic_uri = fuser.getPhotoUrl();
        if(prof_pic_uri!=null) {
            try {
                // The default drawable shows while the image loads. Any exception from the load is
                // swallowed, leaving the placeholder.
                Glide.with(getApplicationContext()).load(prof_pic_uri).dontAnimate().placeholder(R.drawable.profile_default).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).fitCenter().into(profileImage);
            } catch (Exception ex) {
            }
        }

        name.getEditText().setText(fuser.getDisplayName());
        email.getEditText().setText(fuser.getEmail());

        save = (Button) findViewById(R.id.save_button_id);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String agentName = name.getEditText().getText().toString().trim();
                final String agentEmail = email.getEditText().getText().toString().trim();
                final String storeName = store.getEditText().getText().toString().trim();
                final String agentPhone = phone.getEditText().getText().toString().trim();
                final String agentAddress = address.getEditText().getText().toString().trim();
                final String agentCode = agentcode.getEditText().getText().toString().trim();
                // An empty string stands for "no photo". saveAgentDataToFirebase then leaves the
                // stored photo key untouched.
                String agentProfPicUrl = "";
                // getPhotoUrl() returns null when the account has no photo. The
                // NullPointerException is caught, so the value stays "".
                try {
                    agentProfPicUrl = fuser.getPhotoUrl().toString();
                } catch(Exception e){}

                // Clears the errors left by the previous click before validating again.
                name.setErrorEnabled(false);
                email.setErrorEnabled(false);
                store.setErrorEnabled(false);
                phone.setErrorEnabled(false);
                address.setErrorEnabled(false);
                agentcode.setErrorEnabled(false);

                // The else-if chain flags only the first failing field per click. For example,
                // with store and phone both empty, only store shows an error.
                if (TextUtils.isEmpty(agentName)) {
                    name.setError("This field is compulsory!");
                } else if (TextUtils.isEmpty(agentEmail)) {
                    email.setError("This field is compulsory!");
                } else if (TextUtils.isEmpty(storeName)) {
                    store.setError("This field is compulsory!");
                } else if (TextUtils.isEmpty(agentPhone)) {
                    phone.setError("This field is compulsory!");
                } else if (TextUtils.isEmpty(agentAddress)) {
                    address.setError("This field is compulsory!");
                } else if (TextUtils.isEmpty(agentCode)) {
                    agentcode.setError("This field is compulsory!");
                } else if (!(agentCode.equals("100") || agentCode.equals("200") || agentCode.equals("300"))) {
                    agentcode.setError("Invalid agent code!");
                    Toast.makeText(getApplicationContext(), "Invalid agent code!", Toast.LENGTH_SHORT).show();
                } else {
                    // The account UID becomes the record key under agents.
                    saveAgentDataToFirebase(fuser.getUid(), agentName, agentEmail, storeName, agentPhone, agentAddress, agentCode, agentProfPicUrl);
                }
            }
        });

    }


    private void saveAgentDataToFirebase(String uid, String agentName, String agentEmail, String storeName,
                                         String agentPhone, String agentAddress, final String agentCode, String agentProfPicUrl) {

        progress.show();

        HashMap<String, Object> updateData = new HashMap<String, Object>();
        updateData.put("agent_uid", uid);
        updateData.put("agent_name", agentName);
        updateData.put("store_name", storeName);
        updateData.put("agent_email", agentEmail);
        updateData.put("agent_phone", agentPhone);
        updateData.put("agent_address", agentAddress);
        updateData.put("agent_code", agentCode);

        if(!agentProfPicUrl.equals(""))
            updateData.put("agent_profPicUrl", agentProfPicUrl);

        // updateChildren merges only the given keys into agents/<uid>. Other children of that
        // record keep their values.
        DatabaseReference dbRef = FirebaseUtils.getDatabase().getReference("agents");
        dbRef.child(uid).updateChildren(updateData)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) return; // the failure listener reports it
                        progress.dismiss();
                        final SessionManager sessionManager = new SessionManager(SetupAgentProfileActivity.this);
                        if(prevActivity!=null) {
                            Toast.makeText(getApplicationContext(), "Profile updated successfully...", Toast.LENGTH_LONG).show();
                            // For example, with "100" stored and "200" saved, the mismatch
                            // triggers clearSubscription. Saving "100" again keeps the
                            // subscription.
                            String prevBT = sessionManager.getBusinessType();
                            if(!prevBT.equals(agentCode)) // business type changed: clear subscription
                                sessionManager.clearSubscription();

                            // Stored on every successful edit, whether or not the type changed.
                            sessionManager.setBusinessType(agentCode);
                            SetupAgentProfileActivity.this.finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Agent login successful...", Toast.LENGTH_LONG).show();
                            // First-login path: the session is created only after the profile
                            // write succeeds.
                            sessionManager.createLoginSession("agent");
                            sessionManager.setBusinessType(agentCode);

                            // The Handler binds to the current thread's looper and starts the
                            // dashboard 200 ms later.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    Intent agentDashboard = new Intent(SetupAgentProfileActivity.this, AgentDashboardActivity.class);
                                    // CLEAR_TASK with NEW_TASK empties the back stack, so this
                                    // screen and the role picker are gone and Back from the
                                    // dashboard does not return to them.
                                    agentDashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(agentDashboard);
                                }
                            }, 200);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progress.dismiss();
                        // Picks the message with the same null test used on success.
                        if(prevActivity!=null)
                            Toast.makeText(getApplicationContext(), "Failed to update profile! Try again...", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getApplicationContext(), "Agent login failed! Try again...", Toast.LENGTH_LONG).show();
                    }
                });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar Up arrow just finishes, returning to whatever screen started this
            // one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
