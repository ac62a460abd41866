/*
 * Lists customers from the database in a RecyclerView. A search box filters them by name, a
 * floating button adds one, and a password check guards deleting one or all of them. Two lists are
 * kept: allCustomers is the last full read from DbHelper, and filteredCustomers is the list handed
 * to CustomerAdapter and refilled in place after each search edit, add or delete. Each database
 * change is followed by a fresh getAllCustomers read rather than an edit of the local lists.
 * Deletion compares the typed password with the one held by App.database, so App.onCreate must
 * have run.
 */
package com.alrelix.developer.gfsprinter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.core.SdkInitializer;
import com.alrelix.developer.gfsprinter.adapter.CustomerAdapter;
import com.alrelix.developer.gfsprinter.listener.ItemClickListener;
import com.alrelix.developer.gfsprinter.model.Customer;
import com.alrelix.developer.gfsprinter.util.AppConstants;
import com.alrelix.developer.gfsprinter.util.AppUtils;
import com.alrelix.developer.gfsprinter.util.DbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Customers_Activity extends Activity implements TextWatcher, View.OnClickListener, ItemClickListener {
    private TextView titleView;
    private TextView rightTitleView;
    private EditText searchField;
    private ImageButton backButton;
    private RecyclerView recyclerView;
    private FloatingActionButton addButton;

    private CustomerAdapter adapter;
    private DbHelper customerRepository;

    /**
     * The adapter's list; it is refilled with clear and addAll so the same instance is kept, then
     * passed again through setCustomers.
     */
    private ArrayList<Customer> filteredCustomers = new ArrayList<>();
    /**
     * Every customer from the last repository read; the search filter always starts from this
     * list, never from the filtered one.
     */
    private ArrayList<Customer> allCustomers = new ArrayList<>();
    /**
     * Gives year-month-day and 24-hour time to the second, used as a new customer's date text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Needs customerRepository set first, as onCreate does; a failure anywhere is only printed,
     * leaving the rest of the list setup undone.
     */
    private void initViews() {
        try {
            titleView = findViewById(R.id.title_left_text);
            titleView.setText(getString(R.string.customers));
            rightTitleView = findViewById(R.id.title_right_text);
            rightTitleView.setOnClickListener(this);
            searchField = findViewById(R.id.edt_search);
            searchField.addTextChangedListener(this);
            addButton = findViewById(R.id.fab_add);
            addButton.setOnClickListener(this);
            backButton = findViewById(R.id.imgbtn_back);
            backButton.setOnClickListener(this);

            recyclerView = findViewById(R.id.recyclerView);

            allCustomers = customerRepository.getAllCustomers();
            filteredCustomers.clear();
            filteredCustomers.addAll(allCustomers);

            // The adapter is built once and bound to filteredCustomers, so later updates go
            // through setCustomers on the same object.
            if (adapter == null) {
                adapter = new CustomerAdapter(this, filteredCustomers, this);
            }

            LinearLayoutManager llManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(llManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the anonymous listeners reach the activity, where this would mean the listener.
     */
    private Activity getActivity() {
        return this;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Filtering is a case-insensitive substring test on the name, run over allCustomers: the query
     * "ra" keeps "Bravo" and "Sierra" but drops "Delta", and an empty query keeps every customer.
     */
    @Override
    public void afterTextChanged(Editable s) {
        filteredCustomers.clear();
        for (Customer customer : allCustomers) {
            if (customer.getCustomerName().toLowerCase().contains(s.toString().toLowerCase())) {
                filteredCustomers.add(customer);
            }
        }
        adapter.setCustomers(filteredCustomers);
    }

    /**
     * Opens a modal dialog 90% of the screen width (1080 px gives 972 px) with a transparent
     * window background, so the layout's own shape shows. It is not cancelable, so only Save or
     * Cancel closes it.
     */
    public void showAddCustomerDialog(Activity activity) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_add_customer);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = (int) (AppUtils.getDisplayMetrics(activity).widthPixels * 0.9);
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            Button saveButton = dialog.findViewById(R.id.btn_save);
            final EditText customerNameField = dialog.findViewById(R.id.edt_customer_name);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String custName = customerNameField.getText().toString();
                        // Only an exactly empty name is refused; a name made only of spaces passes
                        // and is saved.
                        if(!custName.equals("")){
                            Customer customer = new Customer();
                            customer.setCustomerName(custName);
                            customer.setDate(dateFormat.format(new Date()));
                            customerRepository.insertCustomer(customer);
                            // After the insert, the full list is read back from the repository and
                            // shown unfiltered.
                            allCustomers = customerRepository.getAllCustomers();
                            filteredCustomers.clear();
                            filteredCustomers.addAll(allCustomers);
                            adapter.setCustomers(filteredCustomers);
                        } else {
                            customerNameField.setError("Please enter customer name.");
                            // Returning here keeps the dialog open with the error on the field.
                            return;
                        }
                    } catch (Exception e) {
                        // On failure the toast is shown, and control still falls through to hide
                        // the keyboard and dismiss the dialog.
                        AppUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
                        e.printStackTrace();
                    }
                    AppUtils.hideKeyboard(v, getActivity());
                    dialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboard(v, getActivity());
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the password before deleting. position is -1 to delete every customer, or otherwise
     * an index into filteredCustomers, the list as currently shown, so it must match the adapter's
     * displayed rows rather than allCustomers.
     */
    public void showPasswordDialog(final Activity activity, final int position) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_password);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = (int) (AppUtils.getDisplayMetrics(activity).widthPixels * 0.9);
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            Button deleteButton = dialog.findViewById(R.id.btn_delete);
            final EditText passwordField = dialog.findViewById(R.id.edt_password);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        String password = passwordField.getText().toString();
                        // An empty or wrong entry keeps the dialog open; a wrong one also clears
                        // the field.
                        if (password.equals("")) {
                            Toast.makeText(activity, "Please enter Password.", Toast.LENGTH_SHORT).show();
                        } else if (!password.equals(App.database.getPassword())) {
                            passwordField.setText("");
                            Toast.makeText(activity, "Password is wrong.", Toast.LENGTH_SHORT).show();
                        } else {
                            // A position of -1 deletes every customer
                            if (position == -1) {
                                customerRepository.deleteAllCustomers();
                            } else {
                                customerRepository.deleteCustomer(filteredCustomers.get(position).getCustomerId());
                            }
                            // Reloads from the repository after the delete so both lists match the
                            // database.
                            allCustomers = customerRepository.getAllCustomers();
                            filteredCustomers.clear();
                            filteredCustomers.addAll(allCustomers);
                            adapter.setCustomers(filteredCustomers);
                            // Clearing the search text fires afterTextChanged, which refilters
                            // allCustomers with an empty query and so again shows every customer.
                            searchField.setText("");
                            dialog.dismiss();
                            AppUtils.hideKeyboard(v, getActivity());
                        }
                    } catch (Exception e) {
                        // Errors are only printed and leave the dialog open.
                        e.printStackTrace();
                    }

                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboard(v, getActivity());
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // super starts finishing the activity first, and the transition then replaces the default
        // closing animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SdkInitializer.initialize(getApplication(), AppConstants.hashSeed);
            setContentView(R.layout.activity_products);
            // DbHelper is created before initViews because initViews reads the customer list from
            // it; a failure in this block is only printed.
            customerRepository = new DbHelper(this);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.imgbtn_back:
                    AppUtils.hideKeyboard(view, getActivity());
                    onBackPressed();
                    break;
                case R.id.title_right_text:
                    // The right-hand title text deletes every customer, hence the -1 position.
                    showPasswordDialog(this, -1);
                    break;
                case R.id.fab_add:
                    showAddCustomerDialog(getActivity());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only type 1 from the adapter opens the delete dialog for that row; other types are ignored.
     */
    @Override
    public void onItemClick(View view, int position, Object object, int type) {
        if (type == 1) {
            showPasswordDialog(this, position);
        }
    }
}
