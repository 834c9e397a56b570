/*
 * Shows one order passed in as a serialized Order extra and lets the user cancel it, mark it
 * completed, or request a bill for it. The order's ids and starting status come from the extra,
 * and its product list is sorted and loaded into the adapter. A live listener on the order's
 * status node and each successful action both feed updateUI. updateUI sets the label and button
 * states and stores the status that the bill menu item checks. Each action writes the order node
 * and the agent's myorders copy together in one updateChildren call, behind a progress dialog, and
 * onDestroy detaches the listener.
 */
package in.dorledor.novelseeds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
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

public class ViewOrderDetailsAgentActivity extends AppCompatActivity {

    /**
     * One dialog per action (cancel, complete, bill request); each is non-cancelable, so the
     * screen stays blocked until that write's listener dismisses it.
     */
    ProgressDialog progressDialog, progressDialog2, progressDialog3;
    TextView curStatus, additionalText;
    Button cancel, complete;
    /**
     * order_uid and agent_uid build every database path written below; orderstatus holds the last
     * status passed to updateUI and decides what the bill menu item does.
     */
    String order_uid, agent_uid, orderstatus;
    /**
     * Kept as fields so onDestroy can remove exactly the listener attached in onCreate.
     */
    DatabaseReference orderstatusRef;
    ValueEventListener orderstatusListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order_details_agent);

        getSupportActionBar().setTitle("Order Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Cancelling order...");
        progressDialog.setCancelable(false);

        progressDialog2 = new ProgressDialog(this);
        progressDialog2.setTitle("Please wait");
        progressDialog2.setMessage("Changing order status...");
        progressDialog2.setCancelable(false);

        progressDialog3 = new ProgressDialog(this);
        progressDialog3.setTitle("Please wait");
        progressDialog3.setMessage("Sending bill request...");
        progressDialog3.setCancelable(false);

        // The Order must be present under the "Order" key, since its fields are read below with no
        // fallback.
        Order orderDetails = (Order) getIntent().getSerializableExtra("Order");
        curStatus = (TextView) findViewById(R.id.currentStatusViewOrderDetailsAgent);
        additionalText = (TextView) findViewById(R.id.extra_note_view_details_agent);

        cancel = (Button) findViewById(R.id.button_cancel_order_details_agent);
        complete = (Button) findViewById(R.id.button_completed_order_details_agent);

        // Completing asks for confirmation first; only the positive button reaches completeOrder,
        // and the negative one just closes the dialog.
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewOrderDetailsAgentActivity.this);

                builder.setTitle("Complete order");
                builder.setMessage("Is this order completed?");

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        completeOrder();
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

        // Cancelling is confirmed the same way, and only the positive button reaches cancelOrder.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewOrderDetailsAgentActivity.this);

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

        agent_uid = orderDetails.getAgent_uid();
        order_uid = orderDetails.getOrder_uid();
        orderstatus = orderDetails.getOrder_status();
        // This call needs curStatus, cancel and complete, so it can only run after the
        // findViewById calls above; it shows the status from the intent until the listener reports
        // the live value.
        updateUI(orderstatus);

        orderstatusRef = FirebaseUtils.getDatabase()
                .getReference("orders/" + order_uid + "/order_status");
        // keepSynced keeps this node cached locally and synced, so the status shown stays current
        // for as long as the listener is attached.
        orderstatusRef.keepSynced(true);
        orderstatusListener = orderstatusRef.addValueEventListener
                (new ValueEventListener() {
                     @Override
                     public void onDataChange(DataSnapshot dataSnapshot) {
                         // When the order is deleted, as cancelOrder does, the snapshot does not
                         // exist and the label is left as it was; otherwise the stored value is
                         // turned into the string that updateUI matches on.
                         if (dataSnapshot.exists()) {
                             String ordstatus = dataSnapshot.getValue().toString();
                             updateUI(ordstatus);
                         }
                     }

                     @Override
                     public void onCancelled(DatabaseError databaseError) {
                     }
                 }
                );

        String extranotetext = orderDetails.getExtra_note();
        // TextUtils.isEmpty treats both null and "" as no note.
        if (!TextUtils.isEmpty(extranotetext)) {
            additionalText.setText("Extra Note: "+extranotetext);
        } else {
            additionalText.setText("No extra note");
        }

        RecyclerView cartRecyclerView = (RecyclerView) findViewById(R.id.products_list_recyclerview_order_details);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        cartRecyclerView.setLayoutManager(layoutManager);
        cartRecyclerView.setNestedScrollingEnabled(false);
        CartAdapterOrderDetails cartadapter = new CartAdapterOrderDetails(this);
        cartRecyclerView.setAdapter(cartadapter);
        // Emptying the adapter first means only this order's items are shown.
        cartadapter.clearAdapter();

        ArrayList<CartItem> productsList = orderDetails.getProductsList();
        // The order's own list is sorted in place, then handed to the adapter one item at a time
        // in that order.
        Collections.sort(productsList, productsComparator);
        for (int i=0; i<productsList.size(); i++) {
            cartadapter.addProductToCart(productsList.get(i));
        }
    }

    /**
     * Orders items by product type, then by name within the same type, both case-insensitively
     * through upper-casing. For example, types "seeds" and "Fertilizer" put Fertilizer first, and
     * two "Seeds" items named "rice" and "Maize" put Maize first. Equal type and name return 0,
     * and Collections.sort is stable, so such items keep their input order.
     */
    public static Comparator<CartItem> productsComparator =
            new Comparator<CartItem>() {
                public int compare(CartItem o1, CartItem o2) {
                    String prod1 = o1.getProduct_type().toUpperCase();
                    String prod2 = o2.getProduct_type().toUpperCase();
                    int sComp = prod1.compareTo(prod2);
                    if (sComp==0) {
                        String n1 = o1.getProduct_name().toUpperCase();
                        String n2 = o2.getProduct_name().toUpperCase();
                        sComp = n1.compareTo(n2);
                    }
                    return sComp;
                }
            };

    /**
     * Both paths are set to null in a single updateChildren call, so the order and the agent's
     * entry for it are removed together or not at all. On success the screen closes; the status
     * listener then sees a missing snapshot and changes nothing.
     */
    private void cancelOrder() {
        progressDialog.show();

        HashMap<String,Object> updateData = new HashMap<>();
        updateData.put("orders/"+order_uid,null);
        updateData.put("agents/"+agent_uid+"/myorders/"+order_uid,null);
        // The root reference is needed because the map keys are full paths from the top of the
        // database.
        DatabaseReference databaseRef = FirebaseUtils.getDatabase().getReference();
        databaseRef.updateChildren(updateData)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) return; // the failure listener reports it
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Order cancelled successfully!",
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Failed changing order status! Please try again...", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes "COMPLETED" to the order's status and to the agent's copy in one call. On success the
     * admin is notified with the current user's display name, and updateUI is called directly so
     * both buttons are disabled and the bill menu item accepts requests even before the listener
     * reports the change.
     */
    private void completeOrder() {
        progressDialog2.show();

        HashMap<String,Object> updateData = new HashMap<>();
        updateData.put("orders/"+order_uid+"/order_status","COMPLETED");
        updateData.put("agents/"+agent_uid+"/myorders/"+order_uid+"/order_status","COMPLETED");
        DatabaseReference databaseRef = FirebaseUtils.getDatabase().getReference();
        databaseRef.updateChildren(updateData)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) return; // the failure listener reports it
                        progressDialog2.dismiss();
                        Toast.makeText(getApplicationContext(), "Order status updated successfully!",
                                Toast.LENGTH_LONG).show();
                        FirebaseNotification.sendNotificationToAdmin("Order Delivered!",
                                "Order delivered to " + FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                        updateUI("COMPLETED");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog2.dismiss();
                Toast.makeText(getApplicationContext(), "Failed updating order status!\nTry again after some time...", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each known status sets the label and the two buttons: only "ORDER PLACED" (shown as
     * UNPROCESSED) allows cancelling, only "PROCESSING" allows completing, and "COMPLETED", "Bill
     * Requested" and "CANCELLED" disable both. Matching is exact and case-sensitive, so any other
     * string leaves the label and buttons unchanged.
     */
    private void updateUI(String orderstatus) {
        // The status is stored before the switch, so the bill menu check sees every value passed
        // in, including ones the switch does not match.
        this.orderstatus = orderstatus;
        switch (orderstatus) {
            case "ORDER PLACED":
                curStatus.setText("UNPROCESSED");
                cancel.setEnabled(true);
                complete.setEnabled(false);
                break;
            case "COMPLETED":
                curStatus.setText(orderstatus);
                cancel.setEnabled(false);
                complete.setEnabled(false);
                break;
            case "Bill Requested":
                curStatus.setText(orderstatus);
                cancel.setEnabled(false);
                complete.setEnabled(false);
                break;
            case "PROCESSING":
                curStatus.setText(orderstatus);
                cancel.setEnabled(false);
                complete.setEnabled(true);
                break;
            case "CANCELLED":
                curStatus.setText(orderstatus);
                cancel.setEnabled(false);
                complete.setEnabled(false);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order_details_agent, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        boolean handleResult = false;

        switch (item.getItemId()) {
            // A bill can be requested only from "COMPLETED"; "Bill Requested" gives a toast saying
            // it was already requested, and every other status gives a toast saying the order is
            // not completed. All three branches report the click as handled.
            case R.id.action_request_bill:
              if (orderstatus.equals("COMPLETED")) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(ViewOrderDetailsAgentActivity.this);
                  builder.setTitle("Request bill");
                  builder.setMessage("Do you want to request bill for this order?");

                  builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                      public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                          requestBill();
                      }
                  });

                  builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                      public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                      }
                  });

                  AlertDialog dialog = builder.create();
                  dialog.show();
                  handleResult = true;
                }  else if (orderstatus.equals("Bill Requested")) {
                  Toast.makeText(getApplicationContext(), "Bill already requested!", Toast.LENGTH_LONG).show();
                  handleResult = true;
              } else {
                  Toast.makeText(getApplicationContext(), "Order is not completed yet!", Toast.LENGTH_LONG).show();
                  handleResult = true;
              }
                break;


            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                handleResult = true;
                break;
            default:
                // Items not handled here go to the superclass, whose result is returned as is.
                handleResult = super.onOptionsItemSelected(item);
        }

        return handleResult;
    }

    @Override
    protected void onDestroy() {
        orderstatusRef.removeEventListener(orderstatusListener);
        super.onDestroy();
    }

    /**
     * Uses the same two-path write as completeOrder, with "Bill Requested" as the status; the menu
     * check lets this run only after completion. On success the admin is notified, and updateUI
     * disables both buttons so that a second request from the menu only shows "Bill already
     * requested!".
     */
    private void requestBill() {
        progressDialog3.show();

        HashMap<String,Object> updateData = new HashMap<>();
        updateData.put("orders/"+order_uid+"/order_status","Bill Requested");
        updateData.put("agents/"+agent_uid+"/myorders/"+order_uid+"/order_status","Bill Requested");
        DatabaseReference databaseRef = FirebaseUtils.getDatabase().getReference();
        databaseRef.updateChildren(updateData)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) return; // the failure listener reports it
                        progressDialog3.dismiss();
                        Toast.makeText(getApplicationContext(), "Bill requested successfully!",
                                Toast.LENGTH_LONG).show();
                        FirebaseNotification.sendNotificationToAdmin("Bill Requested!",
                                "Bill requested by " + FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                        updateUI("Bill Requested");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog3.dismiss();
                Toast.makeText(getApplicationContext(), "Failed requesting bill!\nTry again after some time...", Toast.LENGTH_LONG).show();
            }
        });
    }
}
