/*
 * Lists saved bills as report rows in a RecyclerView, each showing the serial number, date,
 * customer, product, weight with unit, amount and a delete icon. Binding reads the bill at the
 * position, reformats its stored timestamp to day-first order and keeps only the date. It labels
 * the customer and product fields with titles read from App.database at each bind, so a changed
 * title shows on the next bind. Delete taps go to the listener with the position, the bill and the
 * code 1, and setReports swaps the whole list and asks for a rebind.
 */
package com.alrelix.developer.gfsprinter.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelix.developer.gfsprinter.App;
import com.alrelix.developer.gfsprinter.R;
import com.alrelix.developer.gfsprinter.listener.ItemClickListener;
import com.alrelix.developer.gfsprinter.model.Bill;
import com.alrelix.developer.gfsprinter.util.AppUtils;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter {

    /**
     * The list is held by reference as given. The count and each bind read it.
     */
    private List<Bill> reports;

    private Activity activity;

    private ItemClickListener listener;

    public ReportAdapter(Activity activity, List<Bill> reports, ItemClickListener listener) {
        this.reports = reports;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReport((ReportViewHolder) holder, position);
    }

    public void bindReport(ReportViewHolder holder, final int position) {

        final Bill bill = reports.get(position);

        // Concatenating with an empty string turns the serial number into text, so setText does
        // not read a number as a resource id.
        holder.serialView.setText("" + bill.getSerialNumber());

        // The stored value is read with the year-first pattern and written back day-first, with a
        // single space before the time.
        String dateTime = AppUtils.convertDateFormat(bill.getDate(), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss");
        // Splitting on the space puts the date in parts[0] and the time in parts[1].
        String[] parts = dateTime.split(" ");

        // Only the date part is shown, the time is dropped.
        holder.dateView.setText(parts[0]);

        // The labels come from the database on every bind: Field3 titles the customer and Field1
        // titles the product.
        holder.customerTitleView.setText(App.database.getField3Title());
        holder.customerView.setText(bill.getCustomerName());

        holder.productTitleView.setText(App.database.getField1Title());
        holder.productView.setText(bill.getItemName());

        // Weight and unit are joined by one space. For example, a weight of 12.5 with unit "kg"
        // shows as "12.5 kg".
        holder.weightView.setText(bill.getWeight() + " " + bill.getUnit());

        holder.amountView.setText("" + bill.getAmount());

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position is captured at bind time, and 1 is the code sent with each delete
                // tap.
                listener.onItemClick(view, position, bill, 1);
            }
        });
    }

    public void setReports(List<Bill> reports) {
        this.reports = reports;
        notifyDataSetChanged();
    }

    public ReportViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for layout params, and attachToRoot is false because the
        // RecyclerView attaches the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_report, parent, false);
        return new ReportViewHolder(view);
    }

    /**
     * Caches the row's views once per inflated row, so each bind only sets text instead of looking
     * views up again.
     */
    public class ReportViewHolder extends RecyclerView.ViewHolder {

        public TextView serialView, dateView;

        public TextView customerTitleView, customerView;

        public TextView productTitleView, productView;

        public TextView weightView, amountView;

        public ImageView deleteButton;

        public ReportViewHolder(View view) {
            super(view);

            serialView = view.findViewById(R.id.tv_serial_number);

            dateView = view.findViewById(R.id.tv_date);

            customerTitleView = view.findViewById(R.id.tv_customer_title);
            customerView = view.findViewById(R.id.tv_customer);

            productTitleView = view.findViewById(R.id.tv_product_title);
            productView = view.findViewById(R.id.tv_product);

            weightView = view.findViewById(R.id.tv_weight);

            amountView = view.findViewById(R.id.tv_amount);

            deleteButton = view.findViewById(R.id.iv_delete);
        }
    }
}
