/*
 * Keeps an in-memory list of products and binds each one to a card that shows the product's name,
 * its quantity and an image loaded with Glide. Callers push data in through the add, change,
 * remove and clear methods, and each method sends RecyclerView a matching notification so the
 * screen follows the list. Change and remove find a product by its uid. getSelectedProduct reads
 * the same list by position, so a tapped card's position maps to the product shown on it.
 */
package in.dorledor.novelseeds.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.models.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductsAdapterAgentView extends RecyclerView.Adapter<ProductsAdapterAgentView.ViewHolder>{

    Context context;
    /**
     * Backing list: screen position i is index i here. It starts empty, so getItemCount is 0 until
     * something is added.
     */
    List<Product> productList = new ArrayList<>();
    private LayoutInflater mInflater;

    public ProductsAdapterAgentView(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    public void addProductToRecyclerView(Product product) {
        productList.add(product);
        // The product is appended at the end, so the inserted position is the old size; for
        // example, adding to 4 items notifies position 4.
        notifyItemInserted(productList.size() - 1);
    }

    /**
     * Removes index 0 once per original item, then sends one range notification for all of them.
     * When the list is already empty it sends nothing.
     */
    public void clearAdapter(){
        int size = productList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                productList.remove(0);
            }
            // Sent only after the list is emptied, so RecyclerView's recount of 0 matches the
            // removed range 0 to size.
            notifyItemRangeRemoved(0, size);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {
        public TextView productNameTV;
        public TextView quantityTV;
        ImageView productImage;
        CardView card;

        /**
         * Views are looked up once per holder, so each bind only sets values.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            productNameTV = (TextView) itemView.findViewById(R.id.product_name_rvadmin);
            quantityTV = (TextView) itemView.findViewById(R.id.product_quantity_rvadmin);
            card = (CardView) itemView.findViewById(R.id.cardView_product);
            productImage = (ImageView) itemView.findViewById(R.id.product_image_rvadmin);
        }

        @Override
        public void onClick(View v) {

        }

    }

    @Override
    public ProductsAdapterAgentView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // passed only for layout parameters.
        View view = mInflater.inflate(R.layout.recyclerview_item_products, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductsAdapterAgentView.ViewHolder holder, int position) {

        holder.productNameTV.setText(productList.get(position).getProduct_name());

        holder.quantityTV.setText(productList.get(position).getProduct_quantity());
        String strUri = productList.get(position).getProduct_image_url();
        // Holders are recycled, so the null case must still set the placeholder; otherwise a card
        // could keep the previous product's image.
        if (strUri != null) {
            Uri imageUri = Uri.parse(strUri);
            try {
                // The placeholder shows while loading. The disk cache keeps both source and
                // resized images, and the memory cache is skipped, so each bind reads from disk or
                // the network.
                Glide.with(context).load(imageUri)
                        .placeholder(R.drawable.image_placeholder_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .into(holder.productImage);
            } catch (Exception e) {

            }
        } else {
            holder.productImage.setImageResource(R.drawable.image_placeholder_default);
        }
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Linear search by uid. The first match is replaced in place so its position is kept; when no
     * uid matches, nothing changes and no notification is sent.
     */
    public void itemChanged(Product product) {
        for(int i=0; i<productList.size(); i++){
            if(productList.get(i).getProduct_uid().equals(product.getProduct_uid())){
                productList.remove(i);
                productList.add(i,product);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Same uid search as itemChanged, but the match is dropped and later items shift down one
     * position.
     */
    public void itemRemoved(Product product) {
        for(int i=0; i<productList.size(); i++){
            if(productList.get(i).getProduct_uid().equals(product.getProduct_uid())){
                productList.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Position must be within 0..size-1, or List.get throws.
     */
    public Product getSelectedProduct(int position) {
        return productList.get(position);
    }
}
