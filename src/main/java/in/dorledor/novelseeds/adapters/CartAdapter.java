/*
 * Holds the cart being built in memory and shows one row per distinct product, each with a remove
 * icon. addProductToCart merges an incoming CartItem into an existing row when name and quantity
 * both match, adding the bag/box counts, and otherwise appends it as a new row. getCartItemsList
 * returns the adapter's own list, so removals made through the row icons and later additions are
 * what the caller reads back when the cart is submitted.
 */
package in.dorledor.novelseeds.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.models.CartItem;

import java.util.ArrayList;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

    Context mContext;
    ArrayList<CartItem> dataSet = new ArrayList<>();

    public CartAdapter(Context context) {
        mContext = context;
    }

    /**
     * Counts are kept as strings, so a merge parses both with Integer.parseInt and a non-numeric
     * count throws NumberFormatException. Example: an existing row with count "3" plus an added
     * item with count "2" and the same name and quantity becomes "5", and the incoming CartItem
     * object is not stored.
     */
    public void addProductToCart(CartItem cartItem)
    {
        String new_product_name = cartItem.getProduct_name();
        String new_product_quantity = cartItem.getProduct_quantity();
        String new_product_count = cartItem.getProduct_count();
        boolean itemExists = false;
        for(int i=0;i<dataSet.size();i++) {
            // Both fields must match, so the same product in a different pack quantity becomes its
            // own row.
            if (dataSet.get(i).getProduct_name().equals(new_product_name) && dataSet.get(i).getProduct_quantity().equals(new_product_quantity)) {
                itemExists = true;
                int original_product_count = Integer.parseInt(dataSet.get(i).getProduct_count());
                int new_product_count_int = Integer.parseInt(new_product_count);
                int sum_products_count = original_product_count +new_product_count_int;
                dataSet.get(i).setProduct_count(Integer.toString(sum_products_count));
                break;
            }
        }
        if(!itemExists) {
            dataSet.add(cartItem);
            notifyItemInserted(dataSet.size() - 1);
        }
        else
            notifyDataSetChanged();
    }

    public void clearAdapter()
    {
        dataSet.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cart_list_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Rows show the name followed by the product type in parentheses, then quantity and the
        // count prefixed by its label.
        viewHolder.product_name.setText(dataSet.get(position).getProduct_name()+" ("+dataSet.get(position).getProduct_type()+")");
        viewHolder.product_quantity.setText(dataSet.get(position).getProduct_quantity());
        viewHolder.product_count.setText("No. of bags/boxes: "+dataSet.get(position).getProduct_count());

        viewHolder.remove_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the item at the position captured when this row was bound, then redraws
                // the whole list.
                dataSet.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView product_name;
        TextView product_quantity;
        TextView product_count;
        ImageView remove_product;
        public ViewHolder(View itemView) {
            super(itemView);
            remove_product = (ImageView) itemView.findViewById(R.id.remove_item_from_cart);
            product_name = (TextView)itemView.findViewById(R.id.product_name_cart_card);
            product_quantity = (TextView)itemView.findViewById(R.id.quantity_cart_card);
            product_count = (TextView)itemView.findViewById(R.id.item_count_cart_card);
        }

    }

    public ArrayList<CartItem> getCartItemsList()
    {
        // Returns the backing list itself rather than a copy.
        return dataSet;
    }

}
