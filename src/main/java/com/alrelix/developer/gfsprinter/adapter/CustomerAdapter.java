/*
 * Shows a list of customers in a RecyclerView, one row per customer with its name and a delete
 * icon. The RecyclerView calls onCreateViewHolder, which inflates the row layout into a
 * CustomerViewHolder, and then onBindViewHolder, which fills that holder from the customer at the
 * given position. A tap on a row's delete icon goes to the listener given at construction,
 * together with the row's position, its customer and the code 1. setCustomers swaps the whole
 * backing list and asks the RecyclerView to rebind its rows.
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
import com.alrelix.developer.gfsprinter.model.Customer;

import java.util.List;

public class CustomerAdapter extends RecyclerView.Adapter {

    /**
     * The list is held by reference as given, and both the item count and each bind read it.
     */
    private List<Customer> customers;

    private Activity activity;

    private ItemClickListener listener;

    public CustomerAdapter(Activity activity, List<Customer> customers, ItemClickListener listener) {
        this.customers = customers;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCustomer((CustomerViewHolder) holder, position);
    }

    public void bindCustomer(CustomerViewHolder holder, final int position) {

        final Customer customer = customers.get(position);

        // Concatenating with an empty string turns a null name into the text "null" instead of
        // passing null to setText.
        holder.nameView.setText("" + customer.getCustomerName());

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position is the one captured when this row was bound, and 1 is the action
                // code sent with every delete tap.
                listener.onItemClick(view, position, customer, 1);
            }
        });
    }

    public void setCustomers(List<Customer> customers) {
        this.customers = customers;
        notifyDataSetChanged();
    }

    public CustomerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, but the parent is
        // still passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_customer, parent, false);
        return new CustomerViewHolder(view);
    }

    public class CustomerViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;

        public ImageView deleteButton;

        public CustomerViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.tv_name);

            deleteButton = view.findViewById(R.id.iv_delete);
        }
    }
}
