/*
 * Backs a searchable drop-down of products, filled from item searches in the database as the user
 * types. The Filter from getFilter runs searchItems with the typed text off the UI thread.
 * publishResults then swaps in the matching products and notifies the view. Every position-based
 * method reads the current list, so positions refer to the latest published matches. getItem
 * returns the product's name rather than the product, and getProduct gives the whole object for a
 * chosen position.
 */
package com.alrelix.developer.gfsprinter.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alrelix.developer.gfsprinter.R;
import com.alrelix.developer.gfsprinter.model.Product;
import com.alrelix.developer.gfsprinter.util.DbHelper;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class ProductSpinnerAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;

    private Activity activity;

    /**
     * Helper for the item searches, created once per adapter with the activity as context.
     */
    private DbHelper dataSource;

    private ArrayList<Product> products = new ArrayList<>();

    public ProductSpinnerAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        dataSource = new DbHelper(activity);
    }

    private ArrayList<Product> queryProducts(String query) {
        return this.dataSource.searchItems(query);
    }

    public String getProductName(int position) {
        return products.get(position).getItemName();
    }

    public Product getProduct(int position) {
        return products.get(position);
    }

    public int getCount() {

        // A null list is treated as empty and replaced, so the count falls back to 0.
        if (this.products == null)
            this.products = new ArrayList<>();

        return this.products.size();
    }

    public Filter getFilter() {
        return filter;
    }

    public Object getItem(int position) {
        return getProductName(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {

        ItemViewHolder holder;

        if (view == null) {
            // A new row is inflated only when no view is offered for reuse. The null root makes
            // the true flag moot, so the row is returned unattached.
            view = inflater.inflate(R.layout.row_spinner, null, true);

            holder = new ItemViewHolder();
            holder.nameView = view.findViewById(R.id.tv_item);

            // Storing the holder in the tag lets a reused view skip the findViewById lookup.
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }

        // The position must index the list from the latest publish, otherwise get throws.
        holder.nameView.setText(this.products.get(position).getItemName());

        return view;
    }

    // Replaces the shown products with the database matches for the typed text.
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null constraint leaves the list as it was and returns results with count 0. The
            // matches replace the list in publishResults, on the UI thread that reads it.
            if (constraint != null) {
                ArrayList<Product> matches = queryProducts(constraint.toString());

                results.values = matches;
                results.count = matches.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            // The cast holds because values is only ever set to an ArrayList of products. When it
            // is null the current list is kept.
            if (results != null && results.values != null)
                products = (ArrayList<Product>) results.values;

            // With no matches the data set is invalidated instead of changed, but the list was
            // already replaced by the empty result just above.
            if (results != null && results.count > 0)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            else
                notifyDataSetInvalidated();
        }
    };

    class ItemViewHolder {
        TextView nameView;
    }
}
