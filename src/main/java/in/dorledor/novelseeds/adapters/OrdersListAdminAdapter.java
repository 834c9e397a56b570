/*
 * Shows every order for the admin as a card with the ordering agent's name, the number of
 * products, the extra note, the order time and a coloured status badge. Orders are inserted at the
 * top by addOrderToRecyclerView, replaced or removed by order uid through itemChanged and
 * itemRemoved, and dropped all at once by clearAdapter, each notifying the view. onBindViewHolder
 * derives every displayed value from the Order at that position, and getCurrentOrder maps a
 * position back to its Order for click handling.
 */
package in.dorledor.novelseeds.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.models.CartItem;
import in.dorledor.novelseeds.models.Order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OrdersListAdminAdapter extends RecyclerView.Adapter<OrdersListAdminAdapter.ViewHolder> {

    /**
     * Context used to resolve colour resources for the status badge.
     */
    Context context;
    List<Order> orderList = new ArrayList<>();

    public OrdersListAdminAdapter(Context context) {
        this.context = context;
    }

    public void addOrderToRecyclerView(Order order)
    {
        // Each new order goes to index 0, so orders fed oldest first end up listed newest first.
        orderList.add(0,order);
        notifyItemInserted(0);
    }

    public void clearAdapter()
    {
        // Size is read before the loop because each removal at index 0 shrinks the list; one range
        // notification covers positions 0 to size - 1, and nothing is sent when empty.
        int size = orderList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                orderList.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_requests_list, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        viewHolder.orderAgentName.setText("From: "+orderList.get(i).getAgent_name());
        ArrayList<CartItem> cartItemArrayList = orderList.get(i).getProductsList();
        // Counts cart entries, not units, e.g. an order with 3 CartItems reads "3 products are
        // requested" whatever their bag counts.
        int order_size = cartItemArrayList.size();
        viewHolder.orderName.setText(order_size+" products are requested");
        String extra_note = orderList.get(i).getExtra_note();
        // A null or empty note shows a fixed "No extra note" text instead of a blank line.
        if(!TextUtils.isEmpty(extra_note))
            viewHolder.extraNote.setText("Note: "+extra_note);
        else
            viewHolder.extraNote.setText("No extra note");
        // The stored timestamp string is parsed as epoch milliseconds, so a non-numeric value
        // throws NumberFormatException; it is formatted in the device's default time zone as
        // 12-hour time with AM/PM followed by day/month/two-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat ("hh:mm:ss a dd/MM/yy");
        long order_time = Long.parseLong(orderList.get(i).getOrder_timestamp());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(order_time);
        String date = formatter.format(calendar.getTime());
        viewHolder.orderDate.setText("Ordered on: "+date);

        // Status strings are compared exactly: "ORDER PLACED" is relabelled "UNPROCESSED",
        // "CANCELLED" gets white on red, "COMPLETED" white on the accent colour, and any other
        // status keeps the default colours with its own text. Colours are set in every branch
        // because recycled holders keep the previous order's badge colours.
        if(orderList.get(i).getOrder_status().equals("ORDER PLACED")) {
            viewHolder.orderShipmentStatus.setBackgroundColor(context.getResources().getColor(R.color.status_background_color));
            viewHolder.orderShipmentStatus.setTextColor(context.getResources().getColor(R.color.primary_text));
            viewHolder.orderShipmentStatus.setText("UNPROCESSED");
        }
        else {
            if(orderList.get(i).getOrder_status().equals("CANCELLED")) {
                viewHolder.orderShipmentStatus.setBackgroundColor(Color.RED);
                viewHolder.orderShipmentStatus.setTextColor(Color.WHITE);
            }
            else if(orderList.get(i).getOrder_status().equals("COMPLETED")) {
                viewHolder.orderShipmentStatus.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                viewHolder.orderShipmentStatus.setTextColor(Color.WHITE);
            }
            else {
                viewHolder.orderShipmentStatus.setBackgroundColor(context.getResources().getColor(R.color.status_background_color));
                viewHolder.orderShipmentStatus.setTextColor(context.getResources().getColor(R.color.primary_text));

            }
            viewHolder.orderShipmentStatus.setText(orderList.get(i).getOrder_status());
        }

    }

    public Order getCurrentOrder(int position)
    {
        // Positions outside 0 to size - 1 throw IndexOutOfBoundsException.
        return orderList.get(position);
    }

    public void itemChanged(Order order)
    {
        for(int i=0;i<orderList.size();i++) {
            // Matches on order uid so an updated Order object replaces the old one at the same
            // position; an unknown uid leaves the list unchanged and sends no notification.
            if (orderList.get(i).getOrder_uid().equals(order.getOrder_uid())) {
                orderList.remove(i);
                orderList.add(i, order);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void itemRemoved(Order order)
    {
        for(int i=0;i<orderList.size();i++) {
            // Removes only the first entry with that uid, then redraws the whole list.
            if (orderList.get(i).getOrder_uid().equals(order.getOrder_uid())) {
                orderList.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView orderAgentName;
        TextView orderName;
        TextView orderDate;
        TextView extraNote;
        TextView orderShipmentStatus;
        CardView ordercard;

        public ViewHolder(View itemView) {
            super(itemView);

            // Card views are looked up once per inflated row so later binds only set values.
            orderAgentName = (TextView) itemView.findViewById(R.id.agent_name_admin_order);
            orderName = (TextView) itemView.findViewById(R.id.order_name_admin_order);
            extraNote = (TextView) itemView.findViewById(R.id.extra_note_admin_order);
            orderDate = (TextView) itemView.findViewById(R.id.order_date_admin_order);
            orderShipmentStatus = (TextView) itemView.findViewById(R.id.shipment_status_admin_order);
            ordercard = (CardView) itemView.findViewById(R.id.cardView_admin_order);
        }

    }
}
