/*
 * Shows the signed-in agent's own orders, read live from the database path
 * "agents/<uid>/myorders". onCreateView sets up the RecyclerView and adapter, then
 * getDataFromFirebase attaches a child listener that passes additions, changes and removals to the
 * adapter. The reference and listener are stored in fields so onDestroyView can detach them, which
 * pairs one attach with one detach per view. Tapping a row sends that position's Order to the
 * agent details activity. The list is hidden whenever it holds no orders.
 */
package in.dorledor.novelseeds.agentdashboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.ViewOrderDetailsAgentActivity;
import in.dorledor.novelseeds.adapters.OrdersListAgentAdapter;
import in.dorledor.novelseeds.models.Order;
import in.dorledor.novelseeds.utilities.FirebaseUtils;
import in.dorledor.novelseeds.utilities.RecyclerItemClickListener;

public class AgentDashOrdersTab extends Fragment {

    RecyclerView recyclerView;
    OrdersListAgentAdapter adapter;
    /**
     * Set in getDataFromFirebase and reused in onDestroyView. It must be assigned before the view
     * is destroyed.
     */
    DatabaseReference dbRef;
    /**
     * The exact listener instance to remove when the view goes away.
     */
    ChildEventListener ordersListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_agent_orders, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerviewAgentOrders);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new OrdersListAgentAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // On every insert the list scrolls to position 0, wherever the new rows were placed.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                recyclerView.smoothScrollToPosition(0);
                super.onItemRangeInserted(positionStart, itemCount);
            }
        });

        //to handle Click events on RecyclerView
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        // start new activity on click

                        //create intent to open new activity
                        Intent orderDetails = new Intent(getActivity(), ViewOrderDetailsAgentActivity.class);

                        //Get the order object and send the whole object to the order details activity
                        Order myOrder = adapter.getCurrentOrder(position);
                        // The key "Order" must match the key the agent details activity reads. The
                        // Order must be a serializable or parcelable type to go into the intent.
                        orderDetails.putExtra("Order", myOrder);
                        getActivity().startActivity(orderDetails);
                    }
                })
        );

        // The database listener is attached here for each new view of this tab, and removed in
        // onDestroyView.
        getDataFromFirebase();

        return rootView;
    }

    private void getDataFromFirebase() {
        // The user id chooses which agent's orders subtree is read.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // For a uid of U, the listener watches "agents/U/myorders". Each child there is read as
        // one Order.
        dbRef = FirebaseUtils.getDatabase().getReference("agents/"+user.getUid()+"/myorders");
        // keepSynced keeps this subtree cached and current, so a reopened tab can fill from local
        // data.
        dbRef.keepSynced(true);
        // Fires onChildAdded for each existing order and then for each new one, so the first load
        // and later inserts share one path.
        ordersListener = dbRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // An added order makes the list visible again after an empty-state hide.
                recyclerView.setVisibility(View.VISIBLE);
                Order order = dataSnapshot.getValue(Order.class);
                adapter.addOrderToRecyclerView(order);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // The adapter finds which row the changed order replaces.
                adapter.itemChanged(dataSnapshot.getValue(Order.class));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                adapter.itemRemoved(dataSnapshot.getValue(Order.class));
                // If a removal takes the count from 1 to 0, the list is hidden; otherwise it stays
                // shown.
                if (adapter.getItemCount() == 0)
                    recyclerView.setVisibility(View.GONE);
                else recyclerView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // After 3000 ms on the main thread, the list is hidden if no order has arrived. This
        // covers an empty subtree, where no child callback ever fires.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                } else recyclerView.setVisibility(View.VISIBLE);
            }
        }, 3000);


    }

    @Override
    public void onDestroyView() {
        // Uses the reference stored by getDataFromFirebase so the same path and listener are
        // detached.
        dbRef.removeEventListener(ordersListener);
        super.onDestroyView();
    }
}
