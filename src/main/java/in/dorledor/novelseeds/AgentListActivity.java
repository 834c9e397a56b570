/*
 * Shows every agent stored under the agents node, sorted by name, and lets the user call an agent
 * or send that agent a payment notification. onCreate wires the list and its tap handler, then
 * getAgentDataFromFirebase reads the node once and fills the adapter. A tap takes the agent from
 * the adapter and opens a dialog. Its second choice runs sendPaymentNotification, which looks up
 * the agent's device token before sending.
 */
package in.dorledor.novelseeds;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import in.dorledor.novelseeds.adapters.AgentListAdapter;
import in.dorledor.novelseeds.models.Agent;
import in.dorledor.novelseeds.utilities.FirebaseUtils;
import in.dorledor.novelseeds.utilities.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AgentListActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    SwipeRefreshLayout refreshAgentList;
    AgentListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_list);

        getSupportActionBar().setTitle("Registered Dealers");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        refreshAgentList = (SwipeRefreshLayout) findViewById(R.id.refreshAgentList);
        // The pull gesture is switched off. The layout serves only as a loading indicator driven
        // by setRefreshing.
        refreshAgentList.setClickable(false);
        refreshAgentList.setEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerviewAgentList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AgentListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
                this,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The agent is read from the adapter by position, so positions follow the
                        // sorted order in which the list was filled.
                        final Agent agent = adapter.getCurrentAgent(position);
                        final CharSequence[] items = {"Call " + agent.getAgent_name(), "Send Payment Notification"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(AgentListActivity.this);
                        builder.setTitle("Choose Action");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choice 0 opens the dialer with the number prefilled through a
                                // tel: URI rather than placing the call. Choice 1 sends the
                                // payment notification.
                                if (which == 0){
                                    dialog.dismiss();
                                    String phone_no = agent.getAgent_phone();
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                    callIntent.setData(Uri.parse("tel:" + phone_no));
                                    startActivity(callIntent);
                                }else if (which == 1){
                                    dialog.dismiss();
                                    sendPaymentNotification(agent);
                                }
                            }
                        });
                        // Cancel has no listener, so it only closes the dialog.
                        builder.setNegativeButton("Cancel",null);
                        builder.show();
                    }
                }
        ));


        getAgentDataFromFirebase();
    }

    /**
     * Reads agent_tokens/<agent uid> once. A missing entry means the agent has no registered
     * device, and nothing is sent. Otherwise the stored value's string form is passed as the token
     * to FirebaseNotification.sendTo, and the success toast follows that call.
     */
    public void sendPaymentNotification(final Agent agent){
        String agentId = agent.getAgent_uid();
        DatabaseReference tokenRef = FirebaseUtils.getDatabase().getReference("agent_tokens/" + agentId);
        tokenRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    Toast.makeText(getApplicationContext(), agent.getAgent_name() + " has no device registered for notifications!", Toast.LENGTH_LONG).show();
                    return;
                }
                String token = dataSnapshot.getValue().toString();
                FirebaseNotification.sendTo("Payment Notification!","Dear Sir,\nYour payment is overdue, Please pay outstanding payments to our below company bank account.\nExample Agro Pvt Ltd\nAcc No: 000000000000000\nIFSC Code: XXXX0000000\nBank: Example Bank, Example Branch",token);
                Toast.makeText(getApplicationContext(), "Payment notification sent successfully to " + agent.getAgent_name(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Failed sending payment notification! Try again...", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads all agents once while the spinner shows. The adapter is cleared first so a reload does
     * not duplicate rows. Each child is mapped to an Agent, the list is sorted, and then the
     * agents are added one by one. An absent node hides the list, and a cancelled read only stops
     * the spinner.
     */
    private void getAgentDataFromFirebase(){
        refreshAgentList.setRefreshing(true);
        DatabaseReference agentRef = FirebaseUtils.getDatabase().getReference("agents");
        agentRef.keepSynced(true);
        agentRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                adapter.clearAdapter();
                if (dataSnapshot.exists()){
                    recyclerView.setVisibility(View.VISIBLE);
                    List<Agent> agentList = new ArrayList<>();
                    Agent agent;
                    for (DataSnapshot data : dataSnapshot.getChildren()){
                        agent = data.getValue(Agent.class);
                        agentList.add(agent);
                    }
                    // Sorting uses String.compareTo, which is case-sensitive. For example, the
                    // names Ravi, anil and Bala end up as Bala, Ravi, anil, because upper-case
                    // letters sort before lower-case ones.
                    Collections.sort(agentList, new Comparator<Agent>() {
                        @Override
                        public int compare(Agent a1, Agent a2) {
                            return a1.getAgent_name().compareTo(a2.getAgent_name());
                        }
                    });
                    for (int i=0; i<agentList.size(); i++){
                        adapter.addAgentToRecyclerView(agentList.get(i));
                    }
                    refreshAgentList.setRefreshing(false);
                }else {
                    recyclerView.setVisibility(View.GONE);
                    refreshAgentList.setRefreshing(false);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                refreshAgentList.setRefreshing(false);
            }
        });
    }

    /**
     * The action bar up arrow finishes the activity. Other items get the default handling.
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
