/*
 * Shows the admin product dashboard: three grids, Seed, Fertilizer and Micro Nutrient, filled from
 * Firebase Realtime Database nodes of those names, plus a button that opens the add-product screen
 * for a chosen type and tap-to-edit on any product. onCreateView builds the views and adapters
 * first and then attaches the database listeners, which write straight into those adapters.
 * onDestroyView detaches the listeners through the stored listener fields. Seed and nutrient use
 * child events that add, replace or remove one item at a time, while fertilizer clears and
 * rebuilds its whole list on each change. Each section's empty-message text is set by its
 * callbacks and by a check posted three seconds after attaching.
 */
package in.dorledor.novelseeds.admindashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import in.dorledor.novelseeds.AddProductActivity;
import in.dorledor.novelseeds.EditProductActivity;
import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.SessionManager;
import in.dorledor.novelseeds.adapters.ProductsAdapterAdminView;
import in.dorledor.novelseeds.models.Product;
import in.dorledor.novelseeds.utilities.FirebaseUtils;
import in.dorledor.novelseeds.utilities.RecyclerItemClickListener;

public class AdminDashProducts extends Fragment {

    View rootView;
    RecyclerView recyclerViewSeed, recyclerViewFertilizer, recyclerViewNutrient;
    ProductsAdapterAdminView adapterSeed, adapterFertilizer, adapterNutrient;
    FloatingActionButton addProduct;
    CoordinatorLayout fragProducts;
    TextView seedErrorTV, fertilizerErrorTV, nutrientErrorTV;
    /**
     * Section toggle state: 0 means shown with an up arrow, 1 means collapsed with a down arrow.
     * flagNutri has no initializer, but an int field defaults to 0, so all three sections start
     * expanded.
     */
    int flagSeed = 0;
    int flagFerti = 0;
    int flagNutri;
    /**
     * These fields keep the instances returned when the listeners are added, so onDestroyView can
     * remove exactly those registrations.
     */
    ChildEventListener seedListener, nutrientListener;
    ValueEventListener fertiListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frag_admin_dash_products, container, false);

        addProduct = (FloatingActionButton) rootView.findViewById(R.id.fab_add_new_product);
        addProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item order matches the dialog's which index: 0 seed, 1 fertilizer, 2 micro
                // nutrient. The chosen label is passed on as the productType extra, and the labels
                // are the same strings as the node names read below.
                final CharSequence[] type = { "Seed", "Fertilizer", "Micro Nutrient" };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Add Product");
                builder.setItems(type, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0)
                            addSeedProduct(type[which]);
                        else if(which == 1)
                            addFertilizerProduct(type[which]);
                        else if(which == 2)
                            addNutrientProduct(type[which]);
                    }

                });
                // The neutral button only closes the dialog; nothing is started.
                builder.setNeutralButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        final ImageView expandSeed = (ImageView) rootView.findViewById(R.id.expandSeedAdminDash);
        final ImageView expandFertilizer = (ImageView) rootView.findViewById(R.id.expandFertilizerAdminDash);
        final ImageView expandNutrient = (ImageView) rootView.findViewById(R.id.expandNutrientAdminDash);
        final LinearLayout seedLayout = (LinearLayout) rootView.findViewById(R.id.llAdmindashSeed);
        final LinearLayout fertilizerLayout = (LinearLayout) rootView.findViewById(R.id.llAdmindashFertilizer);
        final LinearLayout nutrientLayout = (LinearLayout) rootView.findViewById(R.id.llAdmindashNutrient);

        // Each tap flips the seed flag, hiding or showing the section and swapping the arrow. The
        // two listeners below work the same way for their own sections.
        expandSeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flagSeed == 0){
                    seedLayout.setVisibility(View.GONE);
                    expandSeed.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                    flagSeed = 1;
                }
                else {
                    seedLayout.setVisibility(View.VISIBLE);
                    expandSeed.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                    flagSeed = 0;
                }
            }
        });

        expandFertilizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flagFerti == 0){
                    fertilizerLayout.setVisibility(View.GONE);
                    expandFertilizer.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                    flagFerti = 1;
                }
                else {
                    fertilizerLayout.setVisibility(View.VISIBLE);
                    expandFertilizer.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                    flagFerti = 0;
                }
            }
        });

        expandNutrient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flagNutri == 0){
                    nutrientLayout.setVisibility(View.GONE);
                    expandNutrient.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                    flagNutri = 1;
                }
                else {
                    nutrientLayout.setVisibility(View.VISIBLE);
                    expandNutrient.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                    flagNutri = 0;
                }
            }
        });


        seedErrorTV = (TextView) rootView.findViewById(R.id.seedErrorTV);
        fertilizerErrorTV = (TextView) rootView.findViewById(R.id.fertilizerErrorTV);
        nutrientErrorTV = (TextView) rootView.findViewById(R.id.nutrientErrorTV);

        // set up the RecyclerView seed
        recyclerViewSeed = (RecyclerView) rootView.findViewById(R.id.rvProductsAdminDashSeed);
        // One column count is shared by all three grids.
        int numberOfColumns = 3;
        recyclerViewSeed.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns));
        adapterSeed = new ProductsAdapterAdminView(getActivity());
        recyclerViewSeed.setAdapter(adapterSeed);

        // set up the RecyclerView fertilizer
        recyclerViewFertilizer = (RecyclerView) rootView.findViewById(R.id.rvProductsAdminDashFertilizer);
        recyclerViewFertilizer.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns));
        adapterFertilizer = new ProductsAdapterAdminView(getActivity());
        recyclerViewFertilizer.setAdapter(adapterFertilizer);

        // set up the RecyclerView nutrient
        recyclerViewNutrient = (RecyclerView) rootView.findViewById(R.id.rvProductsAdminDashNutrient);
        recyclerViewNutrient.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns));
        adapterNutrient = new ProductsAdapterAdminView(getActivity());
        recyclerViewNutrient.setAdapter(adapterNutrient);

        // With nested scrolling off, the grids do not take part in nested scrolling with an
        // enclosing parent.
        recyclerViewSeed.setNestedScrollingEnabled(false);
        recyclerViewFertilizer.setNestedScrollingEnabled(false);
        recyclerViewNutrient.setNestedScrollingEnabled(false);

        // Seed RecyclerView click opens the product for editing
        recyclerViewSeed.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        // The position comes from the touch listener and indexes the seed
                        // adapter's list directly.
                        Product product = adapterSeed.getSelectedProduct(position);
                        editProduct(product);
                    }
                })
        );

        // Fertilizer RecyclerView click opens the product for editing
        recyclerViewFertilizer.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        Product product = adapterFertilizer.getSelectedProduct(position);
                        editProduct(product);
                    }
                })
        );

        // Nutrient RecyclerView click opens the product for editing
        recyclerViewNutrient.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        Product product = adapterNutrient.getSelectedProduct(position);
                        editProduct(product);
                    }
                })
        );

        fragProducts = (CoordinatorLayout) rootView.findViewById(R.id.frag_admin_products);

        // This runs after fragProducts has been found, because the snackbar is anchored to that
        // layout.
        checkInternet();
        SessionManager sessionManager = new SessionManager(getActivity());
        sessionManager.getBusinessType();

        // Each listener below is attached every time the view is created and removed when it is
        // destroyed.
        sendTokenToFirebase();
        // The listeners are attached only after all three adapters and recycler views exist,
        // because their callbacks touch them directly.
        getSeedDataFromFirebase();
        getFertilizerDataFromFirebase();
        getNutrientDataFromFirebase();

        return rootView;
    }

    /**
     * The snackbar appears only when neither mobile nor Wi-Fi is connected and at least one reports
     * DISCONNECTED. Other states, such as CONNECTING, show nothing.
     */
    private void checkInternet() {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without one of the two networks (e.g. Wi-Fi only) has no info for it.
        NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE),
                wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {

        } else if ((mobile != null && mobile.getState() == NetworkInfo.State.DISCONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.DISCONNECTED)) {
            Snackbar snackbar = Snackbar.make(fragProducts, "No internet connection!", Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    /**
     * Writes this device's messaging token under the signed-in user's uid, once per session flag.
     * The flag is set only when a token was written, so a failed write or a token not yet issued
     * is tried again the next time; once set, later calls only log.
     */
    private void sendTokenToFirebase() {
        // The application context is used for the session, while the role and token flag are read
        // from it.
        final SessionManager session = new SessionManager(getActivity().getApplicationContext());

        // If the token has not been sent yet
        if (!session.isTokenUpdated()) {
            String userRole = session.getUserRole();
            String token = FirebaseInstanceId.getInstance().getToken();
            final FirebaseUser fuser = FirebaseAuth.getInstance().getCurrentUser();

            // Only the role "admin" writes to admin_tokens; every other role writes to
            // agent_tokens.
            if (userRole.equals("admin")) {
                DatabaseReference admintokens = FirebaseUtils.getDatabase().getReference("admin_tokens");
                // The token is stored under the user's uid, so a later write replaces that user's
                // earlier token rather than adding a new one.
                admintokens.child(fuser.getUid()).setValue(token).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // In Firebase, setValue(null) deletes the child and can still succeed, so
                        // the null check keeps the flag unset until a real token is written.
                        if (!task.isSuccessful() || token == null) return;
                        Log.d("AdminHome", "admin Token updated");
                        session.updateToken();
                    }
                });

            } else {
                DatabaseReference agenttokens = FirebaseUtils.getDatabase().getReference("agent_tokens");
                // Same write and completion check as the admin branch, but under agent_tokens.
                agenttokens.child(fuser.getUid()).setValue(token).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful() || token == null) return;
                        Log.d("AdminHome", "admin Token updated");
                        session.updateToken();
                    }
                });
            }
        }
        else
            Log.d("TAG","token already updated....");
    }

    /**
     * This and the next two methods do the same thing; only the type label they receive differs.
     */
    private void addSeedProduct(CharSequence charSequence) {
        Intent addProductIntent = new Intent(getActivity(), AddProductActivity.class);
        addProductIntent.putExtra("productType", charSequence);
        startActivity(addProductIntent);
    }

    private void addFertilizerProduct(CharSequence charSequence) {
        Intent addProductIntent = new Intent(getActivity(), AddProductActivity.class);
        addProductIntent.putExtra("productType", charSequence);
        startActivity(addProductIntent);
    }

    private void addNutrientProduct(CharSequence charSequence) {
        Intent addProductIntent = new Intent(getActivity(), AddProductActivity.class);
        addProductIntent.putExtra("productType", charSequence);
        startActivity(addProductIntent);
    }

    private void getSeedDataFromFirebase() {

        DatabaseReference seedRef = FirebaseUtils.getDatabase().getReference("Seed");
        // keepSynced keeps a local copy of this node synced, so reads can be served from the
        // device cache.
        seedRef.keepSynced(true);
        // onChildAdded fires once for each existing child when the listener is attached and again
        // for each later child, so the grid fills one item at a time in the order received.
        seedListener = seedRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Any arriving child proves the node is not empty, so the grid is shown and the
                // message hidden.
                recyclerViewSeed.setVisibility(View.VISIBLE);
                seedErrorTV.setVisibility(View.GONE);
                Product p = dataSnapshot.getValue(Product.class);
                adapterSeed.addProductToRecyclerView(p);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // The uid lookup inside the adapter replaces the old entry in place, so the card
                // keeps its position.
                adapterSeed.itemChanged(dataSnapshot.getValue(Product.class));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // After the removal the count is checked again; for example, removing the only
                // product leaves 0, so the grid is hidden and the message shown.
                adapterSeed.itemRemoved(dataSnapshot.getValue(Product.class));
                if(adapterSeed.getItemCount() != 0) {
                    recyclerViewSeed.setVisibility(View.VISIBLE);
                    seedErrorTV.setVisibility(View.GONE);
                }
                else {
                    recyclerViewSeed.setVisibility(View.GONE);
                    seedErrorTV.setVisibility(View.VISIBLE);
                }
            }

            // Moves are ignored, so the grid keeps the order in which children were added.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The Handler is made on the thread running onCreateView, so the check runs on that
        // thread. An empty node never calls onChildAdded, so this check after 3000 ms is what
        // shows the message when nothing arrives. A later child still hides it again through
        // onChildAdded.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(adapterSeed.getItemCount() != 0) {
                    recyclerViewSeed.setVisibility(View.VISIBLE);
                    seedErrorTV.setVisibility(View.GONE);
                }
                else {
                    recyclerViewSeed.setVisibility(View.GONE);
                    seedErrorTV.setVisibility(View.VISIBLE);
                }
            }
        }, 3000);

    }

    private void getFertilizerDataFromFirebase() {

        DatabaseReference fertiRef = FirebaseUtils.getDatabase().getReference("Fertilizer");
        fertiRef.keepSynced(true);
        // A value listener gets the whole node each time, so any single change rebuilds the full
        // fertilizer list in the snapshot's child order.
        fertiListener = fertiRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing comes before the exists check, so a deleted node also empties the grid
                // instead of leaving stale items.
                adapterFertilizer.clearAdapter();

                if (dataSnapshot.exists()) {
                    recyclerViewFertilizer.setVisibility(View.VISIBLE);
                    fertilizerErrorTV.setVisibility(View.GONE);
                    // Each child is deserialized into a Product and appended, which sends one
                    // insert notification per item.
                    for (DataSnapshot product : dataSnapshot.getChildren()) {
                        Product p = product.getValue(Product.class);
                        adapterFertilizer.addProductToRecyclerView(p);
                    }
                } else {
                    recyclerViewFertilizer.setVisibility(View.GONE);
                    fertilizerErrorTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Same delayed empty check as seed. If the first snapshot takes longer than 3 s, the
        // message shows until onDataChange sets the visibility again.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(adapterFertilizer.getItemCount() != 0) {
                    recyclerViewFertilizer.setVisibility(View.VISIBLE);
                    fertilizerErrorTV.setVisibility(View.GONE);
                }
                else {
                    recyclerViewFertilizer.setVisibility(View.GONE);
                    fertilizerErrorTV.setVisibility(View.VISIBLE);
                }
            }
        }, 3000);

    }

    /**
     * The editor receives the product's uid and its own stored type field, not the section it was
     * tapped in.
     */
    public void editProduct(Product product) {
        String productUid = product.getProduct_uid();
        String productType = product.getProduct_type();

        Intent editProduct = new Intent(getActivity(), EditProductActivity.class);
        editProduct.putExtra("productUid", productUid);
        editProduct.putExtra("productType", productType);
        getActivity().startActivity(editProduct);
    }

    private void getNutrientDataFromFirebase() {

        // The node name includes a space and matches the third label offered in the add dialog.
        DatabaseReference nutrientRef = FirebaseUtils.getDatabase().getReference("Micro Nutrient");
        nutrientRef.keepSynced(true);
        // Same child-event handling as seed, applied to the nutrient adapter and views.
        nutrientListener = nutrientRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                recyclerViewNutrient.setVisibility(View.VISIBLE);
                nutrientErrorTV.setVisibility(View.GONE);
                Product p = dataSnapshot.getValue(Product.class);
                adapterNutrient.addProductToRecyclerView(p);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                adapterNutrient.itemChanged(dataSnapshot.getValue(Product.class));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // As with seed, the count after removal decides between showing the grid and
                // showing the message.
                adapterNutrient.itemRemoved(dataSnapshot.getValue(Product.class));
                if(adapterNutrient.getItemCount() != 0) {
                    recyclerViewNutrient.setVisibility(View.VISIBLE);
                    nutrientErrorTV.setVisibility(View.GONE);
                }
                else {
                    recyclerViewNutrient.setVisibility(View.GONE);
                    nutrientErrorTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Delayed empty check for the nutrient section, with the same 3000 ms timing as the other
        // two.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(adapterNutrient.getItemCount() != 0) {
                    recyclerViewNutrient.setVisibility(View.VISIBLE);
                    nutrientErrorTV.setVisibility(View.GONE);
                }
                else {
                    recyclerViewNutrient.setVisibility(View.GONE);
                    nutrientErrorTV.setVisibility(View.VISIBLE);
                }
            }
        }, 3000);

    }

    @Override
    public void onDestroyView() {
        // A fresh reference to each path is used here; the stored listener objects identify which
        // registrations to drop.
        FirebaseUtils.getDatabase().getReference("Seed").removeEventListener(seedListener);
        FirebaseUtils.getDatabase().getReference("Fertilizer").removeEventListener(fertiListener);
        FirebaseUtils.getDatabase().getReference("Micro Nutrient").removeEventListener(nutrientListener);
        // The listeners are removed before the base class tears the view down, so no callback runs
        // after that point and writes into the adapters.
        super.onDestroyView();
    }
}
