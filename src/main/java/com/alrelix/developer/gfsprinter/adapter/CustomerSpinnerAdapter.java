/*
 * Backs a searchable drop-down of customers whose entries come from database searches rather than
 * from a fixed list. The list starts empty. The Filter returned by getFilter searches customers
 * for the typed text on a worker thread, and publishResults replaces the list with the matches and
 * tells the view to refresh. getCount, getView, getItem and the two customer getters all read that
 * current list by position, so a position is only valid against the list from the latest publish.
 * getItem gives the customer's name, and getItemId is just the position.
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
import com.alrelix.developer.gfsprinter.model.Customer;
import com.alrelix.developer.gfsprinter.util.DbHelper;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class CustomerSpinnerAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;

    private Activity activity;

    /**
     * Database helper built with the activity as context, through which every search goes.
     */
    private DbHelper dataSource;

    private ArrayList<Customer> customers = new ArrayList<>();

    public CustomerSpinnerAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        dataSource = new DbHelper(activity);
    }

    private ArrayList<Customer> queryCustomers(String query) {
        return this.dataSource.searchCustomers(query);
    }

    public String getCustomerName(int position) {
        return customers.get(position).getCustomerName();
    }

    public Customer getCustomer(int position) {
        return customers.get(position);
    }

    public int getCount() {

        // A null list is replaced by an empty one, so the count is 0 instead of a
        // NullPointerException.
        if (this.customers == null)
            this.customers = new ArrayList<>();

        return this.customers.size();
    }

    public Filter getFilter() {
        return filter;
    }

    public Object getItem(int position) {
        return getCustomerName(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {

        SpinnerViewHolder holder;

        if (view == null) {
            // A row is inflated only when no recycled view is offered. With a null root the true
            // flag has no effect, and the row comes back unattached.
            view = inflater.inflate(R.layout.row_spinner, null, true);

            holder = new SpinnerViewHolder();
            holder.nameView = view.findViewById(R.id.tv_item);

            // The holder is kept in the tag, so a reused view skips the findViewById lookup.
            view.setTag(holder);
        } else {
            holder = (SpinnerViewHolder) view.getTag();
        }

        // The position must be within the list from the latest publish, or get throws
        // IndexOutOfBoundsException.
        holder.nameView.setText(this.customers.get(position).getCustomerName());

        return view;
    }

    // Replaces the shown customers with the database matches for the typed text.
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null constraint leaves the list as it was and returns results with count 0. The
            // matches replace the list in publishResults, on the UI thread that reads it.
            if (constraint != null) {
                ArrayList<Customer> matches = queryCustomers(constraint.toString());

                results.values = matches;
                results.count = matches.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            // The cast holds because performFiltering only ever stores an ArrayList of customers
            // in values, and when it stores nothing the list stays as it was.
            if (results != null && results.values != null)
                customers = (ArrayList<Customer>) results.values;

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

    class SpinnerViewHolder {
        TextView nameView;
    }
}
