/*
 * Lists the products held by DbHelper, lets the user filter them by name, add new ones through a
 * dialog, and delete one or all of them after a password check. Two lists hold the shared state:
 * allProducts is the latest full copy read from the database, and displayedProducts is the
 * filtered view that the adapter shows. Every insert or delete reloads allProducts from the
 * database and then refills displayedProducts. Search text is always matched against allProducts,
 * so the two lists must be kept in step in that order.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.core.SdkInitializer;
import com.alrelix.developer.gfsprinter.util.AppConstants;
import com.alrelix.developer.gfsprinter.util.AppUtils;
import com.alrelix.developer.gfsprinter.adapter.ProductAdapter;
import com.alrelix.developer.gfsprinter.listener.ItemClickListener;
import com.alrelix.developer.gfsprinter.model.Product;
import com.alrelix.developer.gfsprinter.util.DbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Products_Activity extends Activity implements TextWatcher, OnClickListener, ItemClickListener {

    private ImageButton backButton;
    private TextView titleText, titleRightText;
    private EditText searchEditText;
    private FloatingActionButton addButton;
    private RecyclerView recyclerView;
    private ProductAdapter adapter;

    private DbHelper database;
    /**
     * The adapter receives this same list instance, and it is cleared and refilled in place rather
     * than replaced.
     */
    private ArrayList<Product> displayedProducts = new ArrayList<>();
    /**
     * This is the source for both search filtering and row lookups after a reload, so it must be
     * reread from the database after every insert or delete.
     */
    private ArrayList<Product> allProducts = new ArrayList<>();
    /**
     * Produces a second-precision, 24-hour timestamp string that is stored on each newly added
     * product.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup is only printed, so the screen stays open with whatever views
        // were bound before the exception.
        try {
            SdkInitializer.initialize(getApplication(), AppConstants.hashSeed);
            setContentView(R.layout.activity_products);
            // The database must exist before initViews, because initViews reads every item from
            // it.
            database = new DbHelper(this);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {

        try {
            titleText = findViewById(R.id.title_left_text);
            titleText.setText(getString(R.string.products));
            titleRightText = findViewById(R.id.title_right_text);
            titleRightText.setOnClickListener(this);
            searchEditText = findViewById(R.id.edt_search);
            searchEditText.addTextChangedListener(this);
            addButton = findViewById(R.id.fab_add);
            addButton.setOnClickListener(this);
            backButton = findViewById(R.id.imgbtn_back);
            backButton.setOnClickListener(this);
            recyclerView = findViewById(R.id.recyclerView);

            // At startup the displayed list is an unfiltered copy of every stored product.
            allProducts = database.getAllItems();
            displayedProducts.clear();
            displayedProducts.addAll(allProducts);
            // The adapter is created only once, and later refreshes go through setProducts.
            if (adapter == null) {
                adapter = new ProductAdapter(this, displayedProducts, this);
            }
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Activity getActivity() {
        return Products_Activity.this;
    }

    /**
     * Builds a borderless, non-cancelable dialog that can only be closed with Save or Cancel, and
     * on a valid Save inserts a product stamped with the current time.
     */
    public void showAddProductDialog(final Activity activity) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_add_product);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // The dialog is 90% of the screen width; for example, 1080 px gives (int) 972.0, which
            // is 972 px.
            windowParams.width = (int) (AppUtils.getDisplayMetrics(activity).widthPixels * 0.9);
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(windowParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            Button saveButton = dialog.findViewById(R.id.btn_save);
            final EditText nameEdit = dialog.findViewById(R.id.edt_item_name);
            final EditText rateEdit = dialog.findViewById(R.id.edt_item_rate);

            saveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String itemName = nameEdit.getText().toString();
                        String itemRate = rateEdit.getText().toString();
                        // Only an exactly empty name is rejected, so a name made only of spaces is
                        // accepted. An early return keeps the dialog open so the error can be
                        // seen.
                        if (itemName.equals("")) {
                            nameEdit.setError("Please enter product name.");
                            return;
                        }
                        // The empty string and "." are rejected before parseDouble, which would
                        // throw on them, and a rate that parses to 0 is rejected as well. Any
                        // other text that will not parse throws, and the catch below shows a
                        // toast.
                        if (itemRate.equals("") || itemRate.equals(".") || Double.parseDouble(itemRate) == 0) {
                            rateEdit.setError("Please enter product rate.");
                            return;
                        }

                        Product product = new Product();
                        product.setItemName(itemName);
                        product.setPrice(Double.parseDouble(itemRate));
                        product.setDate(dateFormat.format(new Date()));
                        database.insertItem(product);

                        // Reloading after the insert brings back the stored row. The list then
                        // shows every product whatever the search box holds.
                        allProducts = database.getAllItems();
                        displayedProducts.clear();
                        displayedProducts.addAll(allProducts);
                        adapter.setProducts(displayedProducts);
                    } catch (Exception e) {
                        AppUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
                        e.printStackTrace();
                    }
                    // This runs after both success and exception, so the dialog closes in either
                    // case, but not after a validation return.
                    AppUtils.hideKeyboard(view, getActivity());
                    dialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.hideKeyboard(view, getActivity());
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A productIndex of -1 means delete every product. Any other value is a position in
     * displayedProducts, the filtered list, not in allProducts.
     */
    public void showPasswordDialog(final Activity activity, final int productIndex) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_password);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.width = (int) (AppUtils.getDisplayMetrics(activity).widthPixels * 0.9);
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(windowParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            Button deleteButton = dialog.findViewById(R.id.btn_delete);
            final EditText passwordEdit = dialog.findViewById(R.id.edt_password);

            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String passwordString = passwordEdit.getText().toString();
                        if (passwordString.equals("")) {
                            Toast.makeText(activity, "Please enter Password.", Toast.LENGTH_SHORT).show();
                        } else if (!passwordString.equals(App.database.getPassword())) {
                            // On a wrong password the field is cleared and the dialog stays open
                            // for another try.
                            passwordEdit.setText("");
                            Toast.makeText(activity, "Password is wrong.", Toast.LENGTH_SHORT).show();
                        } else {
                            if (productIndex == -1) {
                                // delete all products
                                database.deleteAllItems();
                            } else {
                                // The position refers to the filtered list, so the row is taken
                                // from displayedProducts to find the correct item id.
                                database.deleteItem(displayedProducts.get(productIndex).getItemId());
                            }

                            allProducts = database.getAllItems();
                            displayedProducts.clear();
                            displayedProducts.addAll(allProducts);
                            adapter.setProducts(displayedProducts);
                            // Clearing the search fires afterTextChanged, which filters the
                            // freshly loaded allProducts again using the empty query.
                            searchEditText.setText("");

                            dialog.dismiss();
                            AppUtils.hideKeyboard(view, getActivity());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.hideKeyboard(view, getActivity());
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(View view, int position, Object object, int clickMode) {
        switch (clickMode) {
            case 1:
                showPasswordDialog(Products_Activity.this, position);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        try {

            switch (view.getId()) {

                case R.id.title_right_text:
                    // Passing -1 tells the password dialog to delete all products.
                    showPasswordDialog(Products_Activity.this, -1);
                    break;

                case R.id.imgbtn_back:
                    AppUtils.hideKeyboard(view, getActivity());
                    onBackPressed();
                    break;

                case R.id.fab_add:

                    showAddProductDialog(getActivity());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide animation, which matches the enter-from-right animation used
        // when a screen is opened.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Filtering is a case-insensitive substring match, so an empty query keeps every product;
        // for example, "INK" matches "Pink Paper".
        displayedProducts.clear();
        for (Product product : allProducts) {
            if (product.getItemName().toLowerCase().contains(editable.toString().toLowerCase())) {
                displayedProducts.add(product);
            }
        }
        adapter.setProducts(displayedProducts);
    }
}
