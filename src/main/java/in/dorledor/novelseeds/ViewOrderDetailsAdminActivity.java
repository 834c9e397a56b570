/*
 * Shows one order to an admin and lets the admin move it through its status values. The Order
 * passed in the launching intent supplies the ids, the note, the status and the product list. The
 * products are sorted and fed to a CartAdapterOrderDetails list, while two Realtime Database
 * listeners keep the status label, the action buttons and the agent's contact card current. Each
 * of the three buttons asks for confirmation, then writes the new status to both the global orders
 * node and the agent's own copy of the order in one updateChildren call. On success it notifies
 * the agent and refreshes the buttons through updateUI, and onDestroy detaches the listeners that
 * onCreate attached.
 */
package in.dorledor.novelseeds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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

import in.dorledor.novelseeds.adapters.CartAdapterOrderDetails;
import in.dorledor.novelseeds.models.CartItem;
import in.dorledor.novelseeds.models.Order;
import in.dorledor.novelseeds.utilities.FirebaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ViewOrderDetailsAdminActivity extends AppCompatActivity {

    /**
     * Ids read from the intent's Order, and every database path built here is composed from
     * order_uid and agent_uid. ordernote is the note as it was when the screen opened, and
     * processOrder appends dispatch details to it.
     */
    String order_uid, agent_uid, ordernote;
    TextView additionalNote;
    /**
     * Enabled or disabled by updateUI according to the current status.
     */
    Button processing, completed, cancel;
    TextView agentNameTV, agentStoreNameTV, agentPhoneTV, agentAddressTV, curStatus;
    ImageView agentProfPic;
    ProgressDialog progressDialog;
    /**
     * Status from the intent, used only for the first updateUI call before the database listener
     * reports.
     */
    String orderstatus;
    /**
     * Kept as a field so the positive-button callback of the processing dialog can read the text
     * typed into the dialog.
     */
    EditText input;
    /**
     * Kept so onDestroy can detach exactly the listeners that were attached; addValueEventListener
     * returns the listener it was given.
     */
    DatabaseReference orderstatusRef, agentRef;
    ValueEventListener orderstatusListener, agentListener;

    /**
     * Orders cart items by product type, then by product name, both compared upper-cased so case
     * does not matter. For example, types "seeds" and "Seeds" tie, and names "okra" and "Tomato"
     * then sort as OKRA before TOMATO.
     */
    public static Comparator<CartItem> productsComparator = new Comparator<CartItem>() {
        @Override
        public int compare(CartItem o1, CartItem o2) {
            String prod1 = o1.getProduct_type().toUpperCase();
            String prod2 = o2.getProduct_type().toUpperCase();

            //ascending order
            int sComp = prod1.compareTo(prod2);

            // The name only breaks ties between equal types.
            if(sComp == 0) {
                String n1 = o1.getProduct_name().toUpperCase();
                String n2 = o2.getProduct_name().toUpperCase();
                sComp = n1.compareTo(n2);
            }
            return sComp;

        }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order_details_admin);

        getSupportActionBar().setTitle("Order Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The launching intent must carry the Order under the key "Order", since every later step
        // reads from it.
        Order orderDetails = (Order) getIntent().getSerializableExtra("Order");

        //Read data from Order Object like order_status, extra_note etc
        agent_uid = orderDetails.getAgent_uid();
        order_uid = orderDetails.getOrder_uid();
        orderstatus = orderDetails.getOrder_status();
        ordernote = orderDetails.getExtra_note();

        additionalNote = (TextView) findViewById(R.id.additional_note_order_details_admin);
        // A null note shows a fixed placeholder text.
        if(ordernote != null) {
            additionalNote.setText("Extra Note: " + ordernote);
        } else {
            additionalNote.setText("Extra Note: " + "No extra note");
        }


        curStatus= (TextView) findViewById(R.id.currentStatusViewOrderDetails);
        agentProfPic = (ImageView) findViewById(R.id.agent_profile_order_details);
        agentNameTV = (TextView) findViewById(R.id.agent_name_order_details);
        agentStoreNameTV = (TextView) findViewById(R.id.agent_store_name_order_details);
        agentPhoneTV = (TextView) findViewById(R.id.agent_phone_order_details);
        agentAddressTV = (TextView) findViewById(R.id.agent_address_order_details);

        //Configure Progress Dialog
        progressDialog = new ProgressDialog(ViewOrderDetailsAdminActivity.this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Changing order status...");
        progressDialog.setCancelable(false);


        processing = (Button) findViewById(R.id.button_processing_order_details);
        completed = (Button) findViewById(R.id.button_completed_order_details);
        cancel = (Button) findViewById(R.id.button_cancel_order_details);

        //Setup UI depending on order_status
        updateUI(orderstatus);


        processing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(ViewOrderDetailsAdminActivity.this);

                builder.setTitle("Process Order");
                builder.setMessage("\nDo you want to process this order? Please confirm.\n");

                // The view is built from the application context rather than the themed activity,
                // so the text and hint colors are set explicitly.
                input = new EditText(getApplicationContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setHint("Write order dispatch details...");
                input.setTextColor(Color.BLACK);
                input.setHintTextColor(Color.GRAY);
                builder.setView(input);

                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Blank text is allowed, and processOrder then changes only the status and
                        // leaves the note alone.
                        String inputText = input.getText().toString();
                        processOrder(inputText);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        completed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewOrderDetailsAdminActivity.this);
                builder.setTitle("Complete order");
                builder.setMessage("Is this order completed?");

                // Confirming dismisses this dialog before the write starts, and the progress
                // dialog then covers the wait.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        completeOrder();
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewOrderDetailsAdminActivity.this);
                builder.setTitle("Cancel order");
                builder.setMessage("Do you want to cancel this order?");

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelOrder();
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

        RecyclerView cartRecyclerView;
        cartRecyclerView = (RecyclerView) findViewById(R.id.products_recyclerview_order_details_admin);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        cartRecyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is off so the list does not scroll separately from the scrolling parent
        // around it.
        cartRecyclerView.setNestedScrollingEnabled(false);
        CartAdapterOrderDetails cartadapter = new CartAdapterOrderDetails(this);
        cartRecyclerView.setAdapter(cartadapter);
        // Cleared before filling so only this order's products are listed.
        cartadapter.clearAdapter();

        ArrayList<CartItem> productsList = orderDetails.getProductsList();
        // Sorts the Order's own list in place before it is added, so the adapter receives items in
        // comparator order.
        Collections.sort(productsList, productsComparator);

        for(int i=0;i<productsList.size();i++) {
            cartadapter.addProductToCart(productsList.get(i));
        }

        //Track Change in Order Status for this particular order
        //Order Status should be updated on the UI if the status is changed
        orderstatusRef= FirebaseUtils.getDatabase().getReference("orders/" + order_uid + "/order_status");
        // keepSynced keeps a local copy of this node current, so the listener's first report can
        // come from that cache.
        orderstatusRef.keepSynced(true);

        // Fires once with the stored status and again whenever it changes. A status written by
        // another client, or by this screen's own writes, therefore updates the label and the
        // buttons.
        orderstatusListener = orderstatusRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node, such as after the agent deletes the order, is ignored.
                if (!dataSnapshot.exists()) return;
                // The node holds the status string, such as "PROCESSING".
                String ordstatus = dataSnapshot.getValue().toString();
                updateUI(ordstatus);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //Get Required data from Firebase
        //This Data includes Agent's Name, Store Name, Address, Profile Pic, Phone Number etc.
        getDataFromFirebase();
    }

    /**
     * Listens to the whole agent node and fills the contact card. The listener fires again
     * whenever the agent record changes, so the card is refreshed in place.
     */
    private void getDataFromFirebase() {
        agentRef = FirebaseUtils.getDatabase().getReference("agents/" + agent_uid);
        agentRef.keepSynced(true);

        agentListener = agentRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Children are copied into a map keyed by child name so fields can be read by key.
                // The click listener below captures this map, so it dials the number from the most
                // recent snapshot.
                HashMap<String,Object> hashmap=new HashMap<String,Object>();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    hashmap.put(data.getKey(), data.getValue());
                }

                // Any exception while reading or loading the picture url is swallowed, so the text
                // fields below are still filled.
                try {
                    Uri prof_pic_uri = Uri.parse(hashmap.get("agent_profPicUrl").toString());
                    if(prof_pic_uri != null) {
                        // Caches the image on disk but skips the memory cache, and shows the
                        // default profile drawable until the image arrives.
                        Glide.with(getApplicationContext())
                                .load(prof_pic_uri)
                                .dontAnimate()
                                .placeholder(R.drawable.profile_default)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(true)
                                .fitCenter()
                                .into(agentProfPic);
                    }
                } catch (Exception e) {

                }

                // Expects these four child keys in the agent record.
                agentNameTV.setText(hashmap.get("agent_name").toString());
                agentStoreNameTV.setText(hashmap.get("store_name").toString());
                agentPhoneTV.setText(hashmap.get("agent_phone").toString());
                agentAddressTV.setText(hashmap.get("agent_address").toString());

                agentPhoneTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phone_no = hashmap.get("agent_phone").toString();
                        // ACTION_DIAL opens the dialer with the number filled in, and the user
                        // still places the call.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:"+phone_no));
                        startActivity(callIntent);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /** Setup UI depending on Order Status
     *
     * @param orderstatus_str Order Status
     *
     * Possible Order Status:
     * ORDER PLACED-unprocessed
     * PROCESSING
     * COMPLETED
     * CANCELLED
     *
     * If any change in order status occurs, this method is called automatically
     *
     * */

    private void updateUI(final String orderstatus_str) {

        // The raw "ORDER PLACED" status is shown to the admin as UNPROCESSED, and every other
        // status string is shown as stored.
        if(orderstatus_str.equals("ORDER PLACED")) {
            curStatus.setText("UNPROCESSED");
        } else {
            curStatus.setText(orderstatus_str);
        }

        // Each known status sets which actions are offered: PROCESSING allows completing or
        // cancelling, while COMPLETED and CANCELLED disable all three buttons. A status string
        // matching none of these leaves the buttons as they were.
        if(orderstatus_str.equals("ORDER PLACED")) {
            completed.setEnabled(false);
            cancel.setEnabled(true);
        }
        else if(orderstatus_str.equals("PROCESSING")) {
            processing.setEnabled(false);
            completed.setEnabled(true);
            cancel.setEnabled(true);

        }
        else if(orderstatus_str.equals("COMPLETED")) {
            completed.setEnabled(false);
            processing.setEnabled(false);
            cancel.setEnabled(false);
        }
        else if(orderstatus_str.equals("CANCELLED")) {
            processing.setEnabled(false);
            completed.setEnabled(false);
            cancel.setEnabled(false);
        }

    }

    /**
     * Marks the order PROCESSING and, when dispatch text was typed, appends it to the note.
     * updateChildren writes every path in the map in one atomic multi-path update, so the orders
     * node and the agent's copy change together or not at all.
     */
    private void processOrder(String inputText) {
        progressDialog.show();
        HashMap<String, Object> updateData = new HashMap<String, Object>();
        updateData.put("orders/" + order_uid + "/order_status", "PROCESSING");
        updateData.put("agents/" + agent_uid + "/myorders/" + order_uid + "/order_status", "PROCESSING");

        // Example: note "Urgent" with input "Courier 12" becomes "Urgent\nDispatch Details
        // (Admin): Courier 12". With no prior note, the result starts with the newline.
        if(!TextUtils.isEmpty(inputText)) {
            String newNote;
            if(!TextUtils.isEmpty(ordernote)) {
                newNote = ordernote + "\nDispatch Details (Admin): " + inputText;
            } else {
                newNote = "\nDispatch Details (Admin): " + inputText;
            }
            updateData.put("orders/" + order_uid + "/extra_note", newNote);
            updateData.put("agents/" + agent_uid + "/myorders/" + order_uid + "/extra_note", newNote);
        }

        // Root reference, because the map keys are full paths from the root.
        DatabaseReference databaseRef = FirebaseUtils.getDatabase().getReference();

        databaseRef.updateChildren(updateData)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // On failure both listeners run, so returning here leaves dismissing the
                        // dialog and showing the error toast to the failure listener alone.
                        if (!task.isSuccessful()) return; // the failure listener reports it
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Order status updated successfully!", Toast.LENGTH_LONG).show();

                        // Passes the agent uid and the two message strings to
                        // FirebaseNotification.sendNotificationToAgent only after the write
                        // succeeded.
                        FirebaseNotification.sendNotificationToAgent(agent_uid, "Processing your order!", "Tap to see more details");

                        // Refreshes at once instead of waiting for the status listener, which
                        // reports the same value.
                        updateUI("PROCESSING");

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Failed updating order status!\nTry again after some time...", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Same two-path status write as processOrder, with COMPLETED and no change to the note.
     */
    private void completeOrder() {
        progressDialog.show();
        HashMap<String, Object> updateData = new HashMap<String, Object>();
        updateData.put("orders/" + order_uid + "/order_status", "COMPLETED");
        updateData.put("agents/" + agent_uid + "/myorders/" + order_uid + "/order_status", "COMPLETED");

        DatabaseReference databaseRef = FirebaseUtils.getDatabase().getReference();

        databaseRef.updateChildren(updateData)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) return; // the failure listener reports it
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Order status updated successfully!", Toast.LENGTH_LONG).show();

                        // Notifies the agent only after both status paths were written.
                        FirebaseNotification.sendNotificationToAgent(agent_uid, "Order completed!", "Tap to see more details");
                        updateUI("COMPLETED");

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Failed updating order status!\nTry again after some time...", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Same two-path status write, with CANCELLED; it is reachable from both the placed and the
     * processing state.
     */
    private void cancelOrder() {
        progressDialog.show();
        HashMap<String, Object> updateData = new HashMap<String, Object>();
        updateData.put("orders/" + order_uid + "/order_status", "CANCELLED");
        updateData.put("agents/" + agent_uid + "/myorders/" + order_uid + "/order_status", "CANCELLED");

        DatabaseReference databaseRef = FirebaseUtils.getDatabase().getReference();

        databaseRef.updateChildren(updateData)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) return; // the failure listener reports it
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Order status updated successfully!", Toast.LENGTH_LONG).show();
                        FirebaseNotification.sendNotificationToAgent(agent_uid, "Your order is cancelled!", "Tap to see more details");

                        updateUI("CANCELLED");

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Failed updating order status!\nTry again after some time...", Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home button enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // Detaches both listeners so they stop updating views of a destroyed activity.
        orderstatusRef.removeEventListener(orderstatusListener);
        agentRef.removeEventListener(agentListener);
        super.onDestroy();
    }

}
