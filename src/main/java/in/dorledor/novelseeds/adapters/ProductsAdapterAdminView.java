/*
 * Shows the product catalogue to the admin as cards with name, pack quantity and product image.
 * Products are appended by addProductToRecyclerView, replaced or removed by product uid through
 * itemChanged and itemRemoved, and cleared by clearAdapter, each notifying the view.
 * getSelectedProduct returns the Product behind a position so the caller can act on a tapped card.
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

public class ProductsAdapterAdminView extends RecyclerView.Adapter<ProductsAdapterAdminView.ViewHolder> {

    Context context;
    List<Product> productList = new ArrayList<>();
    /**
     * Created once from the constructor's context and reused for every inflated row.
     */
    private LayoutInflater mInflater;

    public ProductsAdapterAdminView(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    public void addProductToRecyclerView(Product product)
    {
        productList.add(product);
        // The appended product sits at size - 1, e.g. the fourth product added is notified at
        // position 3.
        notifyItemInserted(productList.size() - 1);
    }

    public void clearAdapter()
    {
        // Size is captured before removing because each removal at index 0 shrinks the list; one
        // range notification covers all removed positions, and an empty list sends nothing.
        int size = productList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                productList.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_item_products, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.productNameTV.setText(productList.get(position).getProduct_name());
        holder.quantityTV.setText(productList.get(position).getProduct_quantity());
        String strUri = productList.get(position).getProduct_image_url();
        // A null image URL sets the default placeholder directly so a recycled card does not keep
        // another product's image; otherwise Glide shows the same placeholder until loading
        // finishes, skipping the memory cache and reading from its disk cache on rebinds.
        if(strUri!=null) {
            Uri imageUri = Uri.parse(strUri);
            try {
                Glide.with(context)
                        .load(imageUri)
                        .placeholder(R.drawable.image_placeholder_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .into(holder.productImage);
            } catch (Exception e) {
                // image loading failures are ignored
            }
        }
        else {
            holder.productImage.setImageResource(R.drawable.image_placeholder_default);
        }
    }

    public Product getSelectedProduct(int position)
    {
        // Positions outside 0 to size - 1 throw IndexOutOfBoundsException.
        return productList.get(position);
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    public void itemChanged(Product product)
    {
        for(int i=0;i<productList.size();i++) {
            // Matches on product uid so an edited Product object replaces the stale one at the
            // same position; an unknown uid leaves the list untouched and sends no notification.
            if (productList.get(i).getProduct_uid().equals(product.getProduct_uid())) {
                productList.remove(i);
                productList.add(i, product);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void itemRemoved(Product product)
    {
        for(int i=0;i<productList.size();i++) {
            // Only the first product with that uid is removed before the whole list is redrawn.
            if (productList.get(i).getProduct_uid().equals(product.getProduct_uid())) {
                productList.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView productNameTV;
        TextView quantityTV;
        ImageView productImage;
        CardView card;

        public ViewHolder(View itemView) {
            super(itemView);

            // Views are resolved once per inflated card so binding only assigns values.
            productNameTV = (TextView)itemView.findViewById(R.id.product_name_rvadmin);
            quantityTV = (TextView)itemView.findViewById(R.id.product_quantity_rvadmin);
            productImage = (ImageView) itemView.findViewById(R.id.product_image_rvadmin);
            card = (CardView) itemView.findViewById(R.id.cardView_product);
        }

        @Override
        public void onClick(View v) {

        }
    }


}
