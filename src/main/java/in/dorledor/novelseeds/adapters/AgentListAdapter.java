/*
 * Backs a RecyclerView of agent cards from an in-memory list of Agent objects that callers add,
 * replace and remove one at a time. addAgentToRecyclerView appends, itemChanged and itemRemoved
 * find an entry by agent uid, and clearAdapter empties the list, each followed by a notification
 * so the view redraws. onBindViewHolder reads the agent at a position and fills the card's name,
 * optional store line, phone, code and profile picture. getCurrentAgent maps a position, such as a
 * tapped card, back to its Agent.
 */
package in.dorledor.novelseeds.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.models.Agent;

import java.util.ArrayList;
import java.util.List;

public class AgentListAdapter extends RecyclerView.Adapter<AgentListAdapter.ViewHolder> {

    /**
     * Context handed to Glide when loading profile pictures.
     */
    Context context;
    /**
     * Backing list whose order is the on-screen order; every position the RecyclerView passes in
     * indexes straight into it.
     */
    List<Agent> agentList = new ArrayList<>();

    public AgentListAdapter(Context context) {
        this.context = context;
    }

    public void addAgentToRecyclerView(Agent agent)
    {
        agentList.add(agent);
        // After the add the new item sits at size - 1, e.g. adding to a list of 3 agents notifies
        // position 3.
        notifyItemInserted(agentList.size() - 1);
    }

    public void clearAdapter()
    {
        // Size is captured before the loop because each removal at index 0 shrinks the list, so
        // the loop runs exactly that many times and one range notification covers positions 0 to
        // size - 1; an empty list sends no notification.
        int size = agentList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                agentList.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_agents_list, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        viewHolder.agentName.setText(agentList.get(i).getAgent_name());
        String store = agentList.get(i).getStore_name();
        // A null or empty store name hides the line; VISIBLE is set again in the other branch
        // because a recycled holder may still be GONE from an earlier agent.
        if(!TextUtils.isEmpty(store)) {
            viewHolder.agentStore.setVisibility(View.VISIBLE);
            viewHolder.agentStore.setText(agentList.get(i).getStore_name());
        }
        else
            viewHolder.agentStore.setVisibility(View.GONE);
        viewHolder.agentPhone.setText("Phone: "+agentList.get(i).getAgent_phone());
        viewHolder.agentCode.setText("Agent code: "+agentList.get(i).getAgent_code());

        String strUri = agentList.get(i).getAgent_profPicUrl();
        // A null URL shows the default picture directly, which also overwrites any image a
        // recycled holder still shows; otherwise Glide shows the placeholder until the download
        // finishes and, with memory cache skipped, reloads from its disk cache on rebinds.
        if(strUri!=null) {
            Uri imageUri = Uri.parse(strUri);
            try {
                Glide.with(context)
                        .load(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .placeholder(R.drawable.profile_default)
                        .skipMemoryCache(true)
                        .fitCenter()
                        .into(viewHolder.agent_image);
            } catch (Exception e) {
                // image loading failures are ignored
            }
        }
        else {
            viewHolder.agent_image.setImageResource(R.drawable.profile_default);
        }

    }

    public void itemChanged(Agent agent)
    {
        for(int i=0;i<agentList.size();i++) {
            // Matches on uid rather than object identity, so a fresh Agent instance replaces the
            // old one at the same position; if no uid matches, the list is unchanged and nothing
            // is notified.
            if (agentList.get(i).getAgent_uid().equals(agent.getAgent_uid())) {
                agentList.remove(i);
                agentList.add(i, agent);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void itemRemoved(Agent agent)
    {
        for(int i=0;i<agentList.size();i++) {
            if (agentList.get(i).getAgent_uid().equals(agent.getAgent_uid())) {
                agentList.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return agentList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView agentName;
        TextView agentStore;
        TextView agentPhone;
        TextView agentCode;
        ImageView agent_image;
        CardView card;

        public ViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per inflated card so later binds only set values.
            agent_image = (ImageView) itemView.findViewById(R.id.agent_profile_agent_list_card);
            agentName = (TextView) itemView.findViewById(R.id.agent_name_agent_list_card);
            agentStore = (TextView) itemView.findViewById(R.id.agent_store_name_agent_list_card);
            agentPhone = (TextView) itemView.findViewById(R.id.agent_phone_agent_list_card);
            agentCode = (TextView) itemView.findViewById(R.id.agent_code_agent_list_card);
            card = (CardView) itemView.findViewById(R.id.agent_list_card_id);
        }

    }

    public Agent getCurrentAgent(int position)
    {
        // Positions outside 0 to size - 1 throw IndexOutOfBoundsException.
        return agentList.get(position);
    }


}
