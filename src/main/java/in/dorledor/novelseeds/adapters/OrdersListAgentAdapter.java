/*
 * Shows an agent's own orders as cards with the number of products, the order time and a coloured
 * status badge, without the agent name or note shown on the admin list. New orders are inserted at
 * the top, updates and removals are matched by order uid, and clearAdapter drops everything, each
 * notifying the view. getCurrentOrder returns the Order behind a position so the caller can open
 * its details.
 */
package in.dorledor.novelseeds.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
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

public class OrdersListAgentAdapter extends RecyclerView.Adapter<OrdersListAgentAdapter.ViewHolder> {

    /**
     * Context used to resolve the badge colour resources.
     */
    Context context;
    List<Order> orderList = new ArrayList<>();

    public OrdersListAgentAdapter(Context context) {
        this.context = context;
    }

    public void addOrderToRecyclerView(Order order)
    {
        // Inserting at index 0 keeps the most recently added order first, e.g. orders added A, B,
        // C display as C, B, A.
        orderList.add(0,order);
        notifyItemInserted(0);
    }

    public void clearAdapter()
    {
        // The size is fixed before removing because every removal at index 0 shortens the list; a
        // single range notification then covers all removed rows, and an empty list sends none.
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
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row_orders_list, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        ArrayList<CartItem> cartItemArrayList = orderList.get(i).getProductsList();
        // The figure is the number of CartItem entries in the order, not the sum of their bag/box
        // counts.
        int order_size = cartItemArrayList.size();
        viewHolder.orderName.setText(order_size+" products are requested");
        // The timestamp string must hold epoch milliseconds; Long.parseLong throws
        // NumberFormatException otherwise, and the result is rendered in the device's default time
        // zone as hh:mm:ss AM/PM then dd/MM/yy.
        SimpleDateFormat formatter = new SimpleDateFormat ("hh:mm:ss a dd/MM/yy");
        long order_time = Long.parseLong(orderList.get(i).getOrder_timestamp());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(order_time);
        String date = formatter.format(calendar.getTime());
        viewHolder.orderDate.setText("Ordered on: "+date);
        // Exact string comparison decides the badge: "ORDER PLACED" shows as "UNPROCESSED",
        // "CANCELLED" is white on red, "COMPLETED" is white on the accent colour, and any other
        // value keeps default colours and shows its own text. Both colours are set in each branch
        // so a recycled card never keeps an earlier badge style.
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
        // A position outside the list throws IndexOutOfBoundsException.
        return orderList.get(position);
    }

    public void itemChanged(Order order)
    {
        for(int i=0;i<orderList.size();i++) {
            // Finds the order by uid and swaps in the new object at the same index so its card
            // stays in place; with no match nothing changes or is notified.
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
            // Stops after the first uid match and redraws the full list.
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

        TextView orderName;
        TextView orderDate;
        TextView orderShipmentStatus;
        CardView card;

        public ViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.agent_order_card);
            orderName = (TextView) itemView.findViewById(R.id.order_name_agent_order);
            orderDate = (TextView) itemView.findViewById(R.id.order_date_agent_order);
            orderShipmentStatus = (TextView) itemView.findViewById(R.id.shipment_status_agent_order);
        }

    }
}
