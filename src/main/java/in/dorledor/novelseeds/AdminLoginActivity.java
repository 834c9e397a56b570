/*
 * Checks typed admin credentials against the single admin record in the database and, on a match,
 * starts an admin session and opens the dashboard. A tap on login first requires both fields to be
 * non-empty. It then reads the admin node once, copies its children into a map and compares the
 * username and password entries with the input.
 */
package in.dorledor.novelseeds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import in.dorledor.novelseeds.admindashboard.AdminDashboardActivity;
import in.dorledor.novelseeds.utilities.FirebaseUtils;

import java.util.HashMap;

public class AdminLoginActivity extends AppCompatActivity {

    TextInputLayout adminUsername, adminPassword;
    Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_login);

        getSupportActionBar().setTitle("Admin Login");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        adminUsername = (TextInputLayout) findViewById(R.id.usernameAdminLoginWrapper);
        adminPassword = (TextInputLayout) findViewById(R.id.passwordAdminLoginWrapper);
        login = (Button) findViewById(R.id.login_admin_button_id);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the product form, these values are not trimmed, so any leading or
                // trailing spaces must match the stored values exactly.
                final String username = adminUsername.getEditText().getText().toString();
                final String password = adminPassword.getEditText().getText().toString();

                adminUsername.setErrorEnabled(false);
                adminPassword.setErrorEnabled(false);

                // Only the first empty field is flagged. The database is read only when both
                // fields are filled.
                if (TextUtils.isEmpty(username)){
                    adminUsername.setError("Please enter username");
                }else if (TextUtils.isEmpty(password)){
                    adminPassword.setError("Please enter password");
                }else {
                    final ProgressDialog progress = new ProgressDialog(AdminLoginActivity.this);
                    progress.setTitle("Please wait");
                    progress.setMessage("Verifying entered credentials...");
                    progress.setCancelable(false);
                    progress.show();
                    DatabaseReference adminRef = FirebaseUtils.getDatabase().getReference("admin");
                    // keepSynced keeps a local copy of the admin node current, so the one-time
                    // read can be answered from that cache.
                    adminRef.keepSynced(true);
                    adminRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            progress.dismiss();
                            // Each direct child of admin becomes a map entry keyed by its name, so
                            // the node is read as holding username and password children. The
                            // stored values are compared with the input through toString.
                            HashMap<String, Object> adminHashmap = new HashMap<>();
                            for (DataSnapshot data : dataSnapshot.getChildren()){
                                adminHashmap.put(data.getKey(),data.getValue());
                            }
                            // An absent or empty admin node gives an empty map. It is reported
                            // with the same message as a mismatch.
                            if (!adminHashmap.isEmpty()){
                                if (adminHashmap.get("username").toString().equals(username) && adminHashmap.get("password").toString().equals(password)){
                                    Toast.makeText(getApplicationContext(),"Admin login successful...",Toast.LENGTH_LONG).show();
                                    // The session is recorded with "admin" before the dashboard
                                    // opens.
                                    new SessionManager(AdminLoginActivity.this).createLoginSession("admin");
                                    // After a 200 ms delay the dashboard starts with NEW_TASK and
                                    // CLEAR_TASK, which removes this login screen and everything
                                    // below it from the back stack.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(AdminLoginActivity.this, AdminDashboardActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    },200);
                                }else {
                                    Toast.makeText(getApplicationContext(), "Invalid username or password...", Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(), "Invalid username or password...", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            progress.dismiss();
                            Toast.makeText(getApplicationContext(), "Failed verifying credentials! Try again...", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * The action bar up arrow finishes the activity.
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
