/*
 * Builds the admin's profile tab. Name, email and photo come from the signed-in Firebase user
 * rather than from the database. A card opens the registered-agents list, and a company text view
 * is given clickable links. All setup runs once per view creation in onCreateView.
 */
package in.dorledor.novelseeds.admindashboard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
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

import in.dorledor.novelseeds.AgentListActivity;
import in.dorledor.novelseeds.R;

public class AdminDashProfile extends Fragment {

    /**
     * View references set in onCreateView before the click listener and the user data use them.
     */
    ImageView profile_image;
    TextView adminName, adminEmail;
    CardView viewRegAgents;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.frag_admin_dash_profile, container, false);

        profile_image = (ImageView) rootView.findViewById(R.id.admin_pic_profile);
        adminName = (TextView) rootView.findViewById(R.id.admin_name_profile);
        adminEmail = (TextView) rootView.findViewById(R.id.admin_email_profile);

        viewRegAgents = (CardView) rootView.findViewById(R.id.cardButtonViewRegAgents);
        viewRegAgents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built with the application context, and the fragment's
                // startActivity launches it from the host activity.
                Intent agentList = new Intent(getActivity().getApplicationContext(), AgentListActivity.class);
                startActivity(agentList);

            }
        });

        // Reads the cached signed-in user synchronously, so the fields below fill in at once with
        // no database call.
        FirebaseUser fuser = FirebaseAuth.getInstance().getCurrentUser();

        // The suffix marks the role, so a display name D is shown as "D (Admin)".
        adminName.setText(fuser.getDisplayName()+" (Admin)");
        adminEmail.setText(fuser.getEmail());
        TextView companyUrl = (TextView) rootView.findViewById(R.id.company_text_admin_profile);
        // The null check lets this code run with layouts that have no company text view.
        if (companyUrl != null) {
            // LinkMovementMethod makes link spans in the text respond to taps.
            companyUrl.setMovementMethod(LinkMovementMethod.getInstance());
        }

        Uri prof_pic_uri = fuser.getPhotoUrl();
        // Without a photo URL the image view keeps whatever image its layout sets.
        if (prof_pic_uri != null) {
            try {

                // The memory cache is skipped, but the disk cache keeps every variant, so a
                // reopened tab reloads the image from disk. The placeholder shows until loading
                // ends, and dontAnimate removes the fade-in.
                Glide.with(getActivity())
                        .load(prof_pic_uri)
                        .dontAnimate()
                        .placeholder(R.drawable.profile_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .fitCenter()
                        .into(profile_image);
            } catch (Exception e) {


            }
        }


        return rootView;
    }


}
