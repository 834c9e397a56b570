/*
 * Builds the dealer's ordering screen. For each product type the stored business type allows, it
 * shows a three-column grid kept live by a child listener on that type's top-level node, plus a
 * cart list and an order button. A tap on a grid cell goes through askProductCount into the
 * CartAdapter. placeOrder copies the cart into an Order, writes it to two paths at once, then
 * clears the cart and notifies the admins. Each listener is kept in productListeners under its
 * node name so onDestroyView can detach it. A check after 3000 ms, and every removal, decide
 * between showing a grid or its empty message.
 */
package in.dorledor.novelseeds.agentdashboard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import in.dorledor.novelseeds.FirebaseNotification;
import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.SessionManager;
import in.dorledor.novelseeds.adapters.CartAdapter;
import in.dorledor.novelseeds.adapters.ProductsAdapterAgentView;
import in.dorledor.novelseeds.models.CartItem;
import in.dorledor.novelseeds.models.Order;
import in.dorledor.novelseeds.models.Product;
import in.dorledor.novelseeds.utilities.FirebaseUtils;
import in.dorledor.novelseeds.utilities.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Home tab of the agent dashboard. It shows the product grids of the agent's business type; a tap
 * on a product adds bags/boxes of it to the cart, and the cart is sent as one order.
 */
public class AgentDashHomeTab extends Fragment {

    View rootView;
    CartAdapter cartAdapter;
    Button placeOrder;
    ProgressDialog progressDialog;
    /**
     * Maps a node name to the listener attached to it, e.g. "Seed" to its ChildEventListener;
     * showProducts fills it and onDestroyView empties it.
     */
    HashMap<String, ChildEventListener> productListeners = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_agent_home, container, false);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Placing order...");
        progressDialog.setCancelable(false);

        LinearLayout seedLayout = (LinearLayout) rootView.findViewById(R.id.llAgentdashSeed);
        LinearLayout fertilizerLayout = (LinearLayout) rootView.findViewById(R.id.llAgentdashFertilizer);
        LinearLayout nutrientLayout = (LinearLayout) rootView.findViewById(R.id.llAgentdashNutrient);

        // Business types: 100 = Seed, 200 = Fertilizer and Micro Nutrient, 300 = all three. The
        // other sections stay hidden and are not read.
        String businessType = new SessionManager(getActivity()).getBusinessType();
        // Any other value hides the Seed section, and without 200 or 300 below the other two are
        // hidden too, so no node is read.
        if (businessType.equals("100") || businessType.equals("300")) {
            showProducts("Seed", (RecyclerView) rootView.findViewById(R.id.rvProductsAgentDashSeed),
                    (TextView) rootView.findViewById(R.id.seedErrorTVAgent));
        } else
            seedLayout.setVisibility(View.GONE);

        if (businessType.equals("200") || businessType.equals("300")) {
            showProducts("Fertilizer", (RecyclerView) rootView.findViewById(R.id.rvProductsAgentDashFertilizer),
                    (TextView) rootView.findViewById(R.id.fertilizerErrorTVAgent));
            // Fertilizer and Micro Nutrient are separate nodes, each with its own grid, adapter
            // and listener.
            showProducts("Micro Nutrient", (RecyclerView) rootView.findViewById(R.id.rvProductsAgentDashNutrient),
                    (TextView) rootView.findViewById(R.id.nutrientErrorTVAgent));
        } else {
            fertilizerLayout.setVisibility(View.GONE);
            nutrientLayout.setVisibility(View.GONE);
        }

        RecyclerView cartRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvCartAgentDash);
        cartRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Nested scrolling is off so the cart list moves with its parent instead of scrolling on
        // its own.
        cartRecyclerView.setNestedScrollingEnabled(false);
        cartAdapter = new CartAdapter(getActivity());
        cartRecyclerView.setAdapter(cartAdapter);

        placeOrder = (Button) rootView.findViewById(R.id.place_order_button_id);
        placeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty cart the note dialog never opens.
                if (cartAdapter.getItemCount() == 0) {
                    Toast.makeText(getActivity(), "Cart is empty! Please add products first...", Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Place Order");
                builder.setMessage("Add a note to this order (optional)");

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setHint("Extra note...");
                builder.setView(input);

                builder.setPositiveButton("Place order", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The note is trimmed here; placeOrder then stores an empty note as null.
                        placeOrder(input.getText().toString().trim());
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

        return rootView;
    }

    /**
     * Fills one grid live from the node of the given type, as the admin products screen does: added
     * children are appended, changed and removed ones are matched by uid. After 3000 ms an empty
     * grid gives way to its empty message.
     */
    private void showProducts(String productType, final RecyclerView recyclerView, final TextView errorTV) {
        // Each grid gets its own adapter, so two types never share a list.
        final ProductsAdapterAgentView adapter = new ProductsAdapterAgentView(getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The tapped cell's position is passed to this grid's adapter to get the
                        // product for the count dialog.
                        askProductCount(adapter.getSelectedProduct(position));
                    }
                })
        );

        DatabaseReference prodRef = FirebaseUtils.getDatabase().getReference(productType);
        // keepSynced keeps a local copy of this node up to date even while no listener is
        // attached.
        prodRef.keepSynced(true);
        // addChildEventListener returns the listener it was given, which is stored under the node
        // name for removal later.
        productListeners.put(productType, prodRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Any added child shows the grid at once, without waiting for the 3000 ms check.
                recyclerView.setVisibility(View.VISIBLE);
                errorTV.setVisibility(View.GONE);
                adapter.addProductToRecyclerView(dataSnapshot.getValue(Product.class));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                adapter.itemChanged(dataSnapshot.getValue(Product.class));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A removal can leave the grid empty, so visibility is decided again.
                adapter.itemRemoved(dataSnapshot.getValue(Product.class));
                showGridOrMessage(adapter, recyclerView, errorTV);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));

        // This Handler uses the main thread's looper, so run() may change views. If nothing has
        // arrived after 3000 ms the message shows, and a later onChildAdded brings the grid back.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showGridOrMessage(adapter, recyclerView, errorTV);
            }
        }, 3000);
    }

    private void showGridOrMessage(ProductsAdapterAgentView adapter, RecyclerView recyclerView, TextView errorTV) {
        // Shows the grid when the adapter holds at least one product, and the message when it
        // holds none.
        if (adapter.getItemCount() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            errorTV.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            errorTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks how many bags/boxes of the product to add. The cart merges it with a line of the same
     * name and quantity.
     */
    private void askProductCount(final Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(product.getProduct_name() + " (" + product.getProduct_quantity() + ")");
        builder.setMessage("Enter number of bags/boxes");

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Number of bags/boxes");
        builder.setView(input);

        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String count = input.getText().toString().trim();
                // Empty input and any value that parses to 0, such as "00", are refused with a
                // toast.
                if (TextUtils.isEmpty(count) || Integer.parseInt(count) == 0) {
                    Toast.makeText(getActivity(), "Please enter number of bags/boxes", Toast.LENGTH_SHORT).show();
                } else {
                    // The cart line takes the product's uid, name, type and quantity into a new
                    // CartItem of its own.
                    CartItem cartItem = new CartItem();
                    cartItem.setProduct_uid(product.getProduct_uid());
                    cartItem.setProduct_name(product.getProduct_name());
                    cartItem.setProduct_type(product.getProduct_type());
                    cartItem.setProduct_quantity(product.getProduct_quantity());
                    // Parsing and printing again normalises the count, e.g. "007" is stored as
                    // "7".
                    cartItem.setProduct_count(Integer.toString(Integer.parseInt(count)));
                    cartAdapter.addProductToCart(cartItem);
                }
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

    /**
     * Writes the order to orders/<key> and to the agent's copy under agents/<uid>/myorders/<key>
     * in one multi-path update. The cart empties only when the write succeeds.
     */
    private void placeOrder(String note) {
        progressDialog.show();
        final FirebaseUser fuser = FirebaseAuth.getInstance().getCurrentUser();
        // push().getKey() makes a new unique key on the client without writing anything. The same
        // key serves as order_uid and in both paths.
        String key = FirebaseUtils.getDatabase().getReference("orders").push().getKey();

        Order order = new Order();
        order.setOrder_uid(key);
        // Device time in milliseconds, stored as a string.
        order.setOrder_timestamp(Long.toString(System.currentTimeMillis()));
        order.setOrder_status("ORDER PLACED");
        order.setAgent_uid(fuser.getUid());
        order.setAgent_name(fuser.getDisplayName());
        order.setExtra_note(note.isEmpty() ? null : note);
        // A copy, because the cart's own list is cleared after the order is placed.
        order.setProductsList(new ArrayList<>(cartAdapter.getCartItemsList()));

        HashMap<String, Object> updateData = new HashMap<>();
        // Both paths go into one updateChildren on the root, so the two copies are written
        // together or not at all.
        updateData.put("orders/" + key, order);
        updateData.put("agents/" + fuser.getUid() + "/myorders/" + key, order);
        FirebaseUtils.getDatabase().getReference().updateChildren(updateData)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The cart is cleared and the admins notified only on success. On failure
                        // the cart keeps its lines for another try.
                        if (task.isSuccessful()) {
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), "Order placed successfully!", Toast.LENGTH_LONG).show();
                            cartAdapter.clearAdapter();
                            // This reaches each token stored under admin_tokens.
                            FirebaseNotification.sendNotificationToAdmin("New order received!",
                                    "Order placed by " + fuser.getDisplayName());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Failed to place order! Try again...", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Each listener is removed from the node it was added to, found again by its name. The map
        // is then cleared, so a view built again holds only its own listeners.
        for (Map.Entry<String, ChildEventListener> listener : productListeners.entrySet())
            FirebaseUtils.getDatabase().getReference(listener.getKey()).removeEventListener(listener.getValue());
        productListeners.clear();
        super.onDestroyView();
    }
}
