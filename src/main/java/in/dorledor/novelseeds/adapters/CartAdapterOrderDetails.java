/*
 * Read-only counterpart of the cart list, used to show the products of an existing order. Items
 * are appended as given with no merging, and each row shows name with type, quantity and bag/box
 * count. It reuses the cart row layout but clears the remove icon's image in the ViewHolder and
 * attaches no click handler, so rows cannot be removed from this screen.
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

public class CartAdapterOrderDetails extends RecyclerView.Adapter<CartAdapterOrderDetails.ViewHolder> {

    Context mContext;
    ArrayList<CartItem> dataSet = new ArrayList<>();

    public CartAdapterOrderDetails(Context context) {
        mContext = context;
    }

    public void addProductToCart(CartItem cartItem)
    {
        dataSet.add(cartItem);
        // Unlike CartAdapter there is no name/quantity merge, so two entries for the same product
        // show as separate rows.
        notifyItemInserted(dataSet.size() - 1);
    }

    public void clearAdapter()
    {
        // Size is read before removing because each removal at index 0 shrinks the list; one range
        // notification then covers all removed rows, and an empty list sends none.
        int size = dataSet.size();
        if(size>0) {
            for (int i = 0; i < size; i++) {
                dataSet.remove(0);
            }
            notifyItemRangeRemoved(0, size);

        }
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

        viewHolder.product_name.setText(dataSet.get(position).getProduct_name()+" ("+dataSet.get(position).getProduct_type()+")");
        viewHolder.product_quantity.setText(dataSet.get(position).getProduct_quantity());
        viewHolder.product_count.setText("No. of bags/boxes: "+dataSet.get(position).getProduct_count());

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView product_name;
        TextView product_quantity;
        TextView product_count;
        ImageView remove_product;
        public ViewHolder(View itemView) {
            super(itemView);
            remove_product = (ImageView) itemView.findViewById(R.id.remove_item_from_cart);
            // The shared layout includes the remove control, so its image is cleared to leave the
            // row without a visible remove icon.
            remove_product.setImageDrawable(null);
            product_name = (TextView)itemView.findViewById(R.id.product_name_cart_card);
            product_quantity = (TextView)itemView.findViewById(R.id.quantity_cart_card);
            product_count = (TextView)itemView.findViewById(R.id.item_count_cart_card);
        }

    }

    public ArrayList<CartItem> getCartItemsList()
    {
        // Returns the backing list itself, so callers see any later additions.
        return dataSet;
    }

}
