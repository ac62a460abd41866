/*
 * Shows a list of products in a RecyclerView, one row per product with its name, price and a
 * delete icon. onCreateViewHolder inflates the product row into a ProductViewHolder, and
 * onBindViewHolder fills it from the product at the given position. A tap on the delete icon is
 * passed to the listener given at construction, together with the position, the product and the
 * code 1. setProducts swaps the backing list and asks the RecyclerView to rebind its rows.
 */
package com.alrelix.developer.gfsprinter.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelix.developer.gfsprinter.R;
import com.alrelix.developer.gfsprinter.listener.ItemClickListener;
import com.alrelix.developer.gfsprinter.model.Product;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter {

    /**
     * The list is held by reference as given, and the count and every bind read it directly.
     */
    private List<Product> products;

    private Activity activity;

    private ItemClickListener listener;

    public ProductAdapter(Activity activity, List<Product> products, ItemClickListener listener) {
        this.products = products;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProduct((ProductViewHolder) holder, position);
    }

    public void bindProduct(ProductViewHolder holder, final int position) {

        final Product product = products.get(position);

        // Concatenating with an empty string shows a null name as "null" rather than passing null
        // to setText.
        holder.nameView.setText("" + product.getItemName());

        // The concatenation turns the price into a string, so setText shows it as text. An int
        // passed directly would be read as a resource id.
        holder.priceView.setText("" + product.getPrice());

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position is the one captured at bind time, and 1 is the code sent with each
                // delete tap.
                listener.onItemClick(view, position, product, 1);
            }
        });
    }

    public void setProducts(List<Product> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    public ProductViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so layout params resolve against it, while attachToRoot is false
        // because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product, parent, false);
        return new ProductViewHolder(view);
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView, priceView;

        public ImageView deleteButton;

        public ProductViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.tv_name);

            priceView = view.findViewById(R.id.tv_rate);

            deleteButton = view.findViewById(R.id.iv_delete);
        }
    }
}
