/*
 * Drives the real main screen under Robolectric. A scale reading is simulated by writing text into
 * the weight view, the product, rate and customer fields are filled directly or through their
 * dropdowns, and buttons are tapped. Each test then checks the three totals on screen, field
 * errors, toasts or dialogs, and the rows that Save left in LogTable, ItemTable and CustomerTable,
 * read back with SQL through Host.query. Host opens the main screen for each test, and stopService
 * runs after each one.
 */
package com.alrelix.developer.gfsprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.TextView;

import com.alrelix.developer.gfsprinter.model.Bill;
import com.alrelix.developer.gfsprinter.model.Customer;
import com.alrelix.developer.gfsprinter.model.Product;
import com.alrelix.developer.gfsprinter.util.DbHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The main screen's weighing, totals and bills on the bundled database. */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void stopService() {
        Host.stopService();
    }

    @Test
    public void weighsTotalsAndOffersStoredProductsAndCustomers() {
        MainActivity main = Host.openMainPastHelp();
        // The product and customer go straight into the database so the dropdowns have something
        // to offer.
        DbHelper db = new DbHelper(main);
        Product apple = new Product();
        apple.setItemName("Apple");
        apple.setPrice(12.5);
        db.insertItem(apple);
        Customer ravi = new Customer();
        ravi.setCustomerName("Ravi");
        db.insertCustomer(ravi);

        weigh(main, "1.250", R.id.imgbtn_add);
        weigh(main, "0.214", R.id.imgbtn_add);
        // Two adds: count 2, weight 1.250 + 0.214 = 1.464, and amount 0.00 because no rate is set
        // yet.
        assertTotals(main, "2", "1.464", "0.00");

        AutoCompleteTextView product = main.findViewById(R.id.actv_field1);
        AutoCompleteTextView customer = main.findViewById(R.id.actv_field3);
        // The half of filtering that runs on the filter's own thread leaves the list that the
        // dropdown reads on the main thread as it was.
        for (AutoCompleteTextView field : new AutoCompleteTextView[]{product, customer}) {
            // performFiltering is protected, so it is reached by reflection with the prefix "a".
            ReflectionHelpers.callInstanceMethod(((Filterable) field.getAdapter()).getFilter(), "performFiltering",
                    ReflectionHelpers.ClassParameter.from(CharSequence.class, "a"));
            assertEquals(0, field.getAdapter().getCount());
        }
        pick(product, "Ap", "Apple");
        // Picking the product fills its stored rate, and the amount follows: 1.464 × 12.5 = 18.30.
        assertEquals("12.5", Host.text(main, R.id.actv_field2));
        assertTotals(main, "2", "1.464", "18.30");

        pick(customer, "ra", "Ravi");

        // − takes off the reading on screen; at count 0 it changes nothing.
        weigh(main, "0.214", R.id.imgbtn_minus);
        // 1.464 − 0.214 = 1.250, and 1.250 × 12.5 = 15.625, shown rounded as 15.63.
        assertTotals(main, "1", "1.250", "15.63");
        weigh(main, "1.250", R.id.imgbtn_minus);
        weigh(main, "1.250", R.id.imgbtn_minus);
        assertTotals(main, "0", "0.000", "0.00");

        weigh(main, "2.000", R.id.imgbtn_add);
        // The rate stays 12.5 after the minus taps: 2.000 × 12.5 = 25.00.
        assertTotals(main, "1", "2.000", "25.00");
        Host.tap(main.findViewById(R.id.imgbtn_clear));
        assertTotals(main, "0", "0.000", "0.00");
        // Clear resets the totals and also empties all three fields, checked at once by joining
        // their texts.
        assertEquals("", Host.text(main, R.id.actv_field1) + Host.text(main, R.id.actv_field2) + Host.text(main, R.id.actv_field3));
    }

    @Test
    public void saveStoresTheBillWithNewProductAndCustomer() {
        MainActivity main = Host.openMainPastHelp();
        weigh(main, "2.500", R.id.imgbtn_add);
        fill(main, "Rice", "40", "Ravi");
        Host.tap(main.findViewById(R.id.btn_save));

        // Save stores the bill, shows this toast and stores the new product and customer
        // alongside.
        assertEquals("Record added Successfully.", ShadowToast.getTextOfLatestToast());
        List<String> bills = Host.query("SELECT serial_number, user_id, weight, unit_id, unit, item_name,"
                + " printf('%.2f', price), customer_name, item_count, printf('%.2f', amount), date FROM LogTable");
        assertEquals(1, bills.size());
        // Expected row: serial 1, user_id 0 without activation, weight 2.500 in unit 1 "kg", rate
        // 40.00, item_count 1 for the single add, amount 2.500 × 40 = 100.00, and a yyyy-MM-dd
        // HH:mm:ss date.
        assertTrue(bills.get(0), bills.get(0).matches(
                "1\\|0\\|2\\.500\\|1\\|kg\\|Rice\\|40\\.00\\|Ravi\\|1\\|100\\.00\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(List.of("Rice|40.00"), Host.query("SELECT item_name, printf('%.2f', price) FROM ItemTable"));
        assertEquals(List.of("Ravi"), Host.query("SELECT customer_name FROM CustomerTable"));
        // Saving also resets the totals.
        assertTotals(main, "0", "0.000", "0.00");
    }

    @Test
    public void saveTakesStoredNamesTypedWithoutTheDropdownAndChargesASingleWeighing() {
        MainActivity main = Host.openMainPastHelp();
        // Two bills are saved first, so Rice and Ravi are already stored when the third is typed.
        for (String[] bill : new String[][]{{"Rice", "40", "Ravi"}, {"Wheat", "30", "Asha"}}) {
            weigh(main, "1.000", R.id.imgbtn_add);
            fill(main, bill[0], bill[1], bill[2]);
            Host.tap(main.findViewById(R.id.btn_save));
        }
        // Stored names typed, not picked, a rate other than the stored one, and no add pressed.
        weigh(main, "2.000", 0);
        fill(main, "Rice", "45", "Ravi");
        Host.tap(main.findViewById(R.id.btn_save));
        // Third row: the reading was only set, never added, yet it is charged with count 0, and
        // the typed rate 45 is used over the stored 40, so 2.000 × 45 = 90.00.
        assertEquals("2.000|0|Rice|45.00|Ravi|90.00", Host.query("SELECT weight, item_count, item_name,"
                + " printf('%.2f', price), customer_name, printf('%.2f', amount) FROM LogTable").get(2));
    }

    @Test
    public void saveChecksEachEnabledFieldAndStoresNamesOnce() {
        MainActivity main = Host.openMainPastHelp();
        weigh(main, "1.000", R.id.imgbtn_add);

        // Each attempt blanks one field; the matching error must appear and nothing may be saved.
        fill(main, "", "40", "Ravi");
        assertNotNull(errorAfterSave(main, R.id.actv_field1));
        // Empty, a lone point and zero written two ways are all refused as rates.
        for (String rate : new String[]{"", ".", "0", "0.00"}) {
            fill(main, "Rice", rate, "Ravi");
            assertNotNull(rate, errorAfterSave(main, R.id.actv_field2));
        }
        fill(main, "Rice", "40", "");
        assertNotNull(errorAfterSave(main, R.id.actv_field3));
        // The failed saves stored neither a bill nor a product.
        assertEquals(List.of(), Host.query("SELECT * FROM LogTable"));
        assertEquals(List.of(), Host.query("SELECT * FROM ItemTable"));

        // Names already stored are not stored again.
        for (int i = 0; i < 2; i++) {
            fill(main, "Rice", "40", "Ravi");
            // No error on the customer field means the save went through.
            assertNull(errorAfterSave(main, R.id.actv_field3));
        }
        assertEquals(List.of("Rice|Ravi", "Rice|Ravi"), Host.query("SELECT item_name, customer_name FROM LogTable"));
        assertEquals(List.of("Rice"), Host.query("SELECT item_name FROM ItemTable"));
        assertEquals(List.of("Ravi"), Host.query("SELECT customer_name FROM CustomerTable"));

        // With both fields switched off in Settings only the weight is needed.
        Activity settings = Host.menu(main, R.id.action_settings);
        Host.tap(settings.findViewById(R.id.sw_item));
        Host.tap(settings.findViewById(R.id.sw_customer));
        settings.onBackPressed();
        weigh(main, "0.750", 0);
        Host.tap(main.findViewById(R.id.btn_save));
        // Third row, since two were saved above: nothing added, so count 0, and no rate, so amount
        // 0.00.
        assertEquals("0.750|0|0.00", Host.query("SELECT weight, item_count, printf('%.2f', amount) FROM LogTable").get(2));
    }

    @Test
    public void withoutActivationSaveAndPrintStopAtThirtyBills() {
        MainActivity main = Host.openMainPastHelp();
        DbHelper db = new DbHelper(main);
        // 29 bills go straight into the table, with user id 0 as for an app not activated.
        for (int i = 0; i < 29; i++) {
            Bill bill = new Bill();
            bill.setUserId(0);
            bill.setDate("2024-03-05 10:00:00");
            bill.setWeight("1.000");
            db.insertSale(bill);
        }
        weigh(main, "1.000", R.id.imgbtn_add);
        fill(main, "Rice", "40", "Ravi");
        Host.tap(main.findViewById(R.id.btn_save));
        // The 30th bill, saved through the screen, is still accepted.
        assertEquals(30, Host.query("SELECT * FROM LogTable").size());

        String limit = main.getString(R.string.max_print_limit);
        // At 30 both Save and Print show the limit message instead; neither adds a row nor clears
        // the product field.
        for (int button : new int[]{R.id.btn_save, R.id.btn_print}) {
            weigh(main, "1.000", R.id.imgbtn_add);
            fill(main, "Rice", "40", "Ravi");
            Host.tap(main.findViewById(button));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(limit, shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
            assertEquals(30, Host.query("SELECT * FROM LogTable").size());
            assertEquals("Rice", Host.text(main, R.id.actv_field1));
        }
    }

    /** The scale shows the reading; then the button (if any) is tapped. */
    private static void weigh(MainActivity main, String reading, int button) {
        ((TextView) main.findViewById(R.id.tv_weight)).setText(reading);
        // 0 stands for no button, used to set a reading without adding it.
        if (button != 0) {
            Host.tap(main.findViewById(button));
        }
    }

    private static void fill(MainActivity main, String product, String rate, String customer) {
        ((TextView) main.findViewById(R.id.actv_field1)).setText(product);
        ((TextView) main.findViewById(R.id.actv_field2)).setText(rate);
        ((TextView) main.findViewById(R.id.actv_field3)).setText(customer);
    }

    /** Taps Save and returns the error the field shows then. */
    private static CharSequence errorAfterSave(MainActivity main, int field) {
        // Errors are cleared first, so the result comes only from this save.
        for (int id : new int[]{R.id.actv_field1, R.id.actv_field2, R.id.actv_field3}) {
            ((TextView) main.findViewById(id)).setError(null);
        }
        Host.tap(main.findViewById(R.id.btn_save));
        return ((TextView) main.findViewById(field)).getError();
    }

    /**
     * Types into the field and taps the only suggestion in its dropdown. Robolectric's filter runs
     * at once, but its windows report visibility GONE, so the widget leaves the dropdown it filled
     * hidden; it is shown here as a visible window would show it.
     */
    private static void pick(AutoCompleteTextView field, String typed, String offered) {
        field.requestFocus();
        field.setText(typed);
        // Idling the main looper lets the filtering results reach the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, field.getAdapter().getCount());
        // Only the stored name matches the typed prefix.
        assertEquals(offered, field.getAdapter().getItem(0));
        field.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping row 0 of the popup should copy the suggestion into the field.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(offered, field.getText().toString());
    }

    private static void assertTotals(MainActivity main, String count, String weight, String amount) {
        // Comparing lists makes a failure show all three values at once.
        assertEquals(Arrays.asList(count, weight, amount), Arrays.asList(Host.text(main, R.id.tv_total_count),
                Host.text(main, R.id.tv_total_weight), Host.text(main, R.id.tv_total_amount)));
    }
}
