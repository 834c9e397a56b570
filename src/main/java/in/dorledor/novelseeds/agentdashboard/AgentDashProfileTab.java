/*
 * Shows the signed-in agent's profile. Name, email and photo come from the Firebase user. Store
 * name, phone, address and dealer code come live from the agent's record at "agents/<uid>". A
 * floating button opens the profile setup screen with an edit tag, and a customer-care text opens
 * the phone dialer. getAgentPhoneAddress attaches a value listener that onDestroyView removes, so
 * each view creation adds one listener and each view destruction removes it.
 */
package in.dorledor.novelseeds.agentdashboard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.SetupAgentProfileActivity;
import in.dorledor.novelseeds.models.Agent;
import in.dorledor.novelseeds.utilities.FirebaseUtils;

public class AgentDashProfileTab extends Fragment {

    ImageView agentProfileImage;
    TextView agentName, agentEmail, storeName, agentPhone, agentAddress, agentCode;
    FloatingActionButton editProfile;
    /**
     * Points to "agents/<uid>". It is stored so onDestroyView detaches from the same path.
     */
    DatabaseReference agentRef;
    /**
     * The listener instance attached in getAgentPhoneAddress, kept for removal.
     */
    ValueEventListener agentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_agent_profile, container, false);
        editProfile = (FloatingActionButton) rootView.findViewById(R.id.fab_edit_agent_prof);
        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editActivity = new Intent(getActivity().getApplicationContext(), SetupAgentProfileActivity.class);
                // The string extra under the key prevActivity tags this launch as a profile edit
                // for the setup screen.
                editActivity.putExtra("prevActivity", "editAgentProfile");
                startActivity(editActivity);
            }
        });

        agentProfileImage = (ImageView) rootView.findViewById(R.id.agent_pic_profile);
        agentName = (TextView) rootView.findViewById(R.id.agent_name_profile);
        agentEmail = (TextView) rootView.findViewById(R.id.agent_email_profile);
        storeName = (TextView) rootView.findViewById(R.id.agent_store_name_profile);
        agentPhone = (TextView) rootView.findViewById(R.id.agent_phone_profile);
        agentAddress = (TextView) rootView.findViewById(R.id.agent_address_profile);
        agentCode = (TextView) rootView.findViewById(R.id.agent_code_profile);

        TextView companyUrl = (TextView) rootView.findViewById(R.id.company_text_agent_profile);
        if (companyUrl != null) {
            companyUrl.setMovementMethod(LinkMovementMethod.getInstance());
        }


        FirebaseUser fuser = FirebaseAuth.getInstance().getCurrentUser();

        agentName.setText(fuser.getDisplayName());
        agentEmail.setText(fuser.getEmail());
        // The database fields fill in asynchronously. Until the first onDataChange, those text
        // views keep their layout text.
        getAgentPhoneAddress(fuser);

        //On Click Listener to open the dialer with the support number
        TextView customerCareTV = (TextView) rootView.findViewById(R.id.customer_care_agent_profile);
        customerCareTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixed support number passed to the dialer.
                String phone_no = "+910000000000";
                // ACTION_DIAL only opens the dialer with the number filled in. The user still
                // places the call, so no call permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // Building the data as "tel:" plus the number lets the dialer take it as a phone
                // URI.
                callIntent.setData(Uri.parse("tel:" + phone_no));
                startActivity(callIntent);
            }
        });

        return rootView;
    }

    private void getAgentPhoneAddress(FirebaseUser fuser) {
        // For a uid of U this reads the single record "agents/U". keepSynced keeps a local copy
        // current, so the text can fill from the cache.
        agentRef = FirebaseUtils.getDatabase().getReference("agents/" + fuser.getUid());
        agentRef.keepSynced(true);
        // onDataChange fires once with the current record and again on any change under it. Edits
        // saved from the setup screen therefore appear while this view exists.
        agentListener = agentRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The snapshot is mapped onto Agent by matching its field names. Each getter below
                // supplies one line of text.
                Agent agent = dataSnapshot.getValue(Agent.class);

                storeName.setText(agent.getStore_name());
                // The text is prefixed with a label, so a stored phone P is shown as "Phone: P".
                // The address and dealer code follow the same pattern.
                agentPhone.setText("Phone: " + agent.getAgent_phone());
                agentAddress.setText("Address: " + agent.getAgent_address());
                agentCode.setText("Dealer code: " + agent.getAgent_code());

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // With no photo URL, the image view keeps whatever image its layout sets.
        Uri prof_pic_uri = fuser.getPhotoUrl();
        if (prof_pic_uri != null) {
            try {

                // The memory cache is skipped, but the disk cache keeps every variant, so a
                // reopened tab reloads the image from disk. The placeholder shows until the load
                // ends.
                Glide.with(getActivity())
                        .load(prof_pic_uri)
                        .dontAnimate()
                        .placeholder(R.drawable.profile_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .fitCenter()
                        .into(agentProfileImage);
            } catch (Exception e) {


            }
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the value listener so the text views of a destroyed view are no longer updated.
        agentRef.removeEventListener(agentListener);
        super.onDestroyView();
    }
}
