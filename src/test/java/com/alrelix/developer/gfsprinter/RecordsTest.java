/*
 * Drives the Products, Customers and Reports screens through Host as a user would, then checks
 * both what their lists and totals show and what the app's database tables hold. Each test reaches
 * the main screen past its help screen, opens a screen from the main menu, and seeds data either
 * through the screens' dialogs or directly through DbHelper. The helpers tap a view and take the
 * latest dialog, type into its fields, enter a password and read the latest toast, and read each
 * RecyclerView row as its non-empty texts joined with spaces.
 */
package com.alrelix.developer.gfsprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrelix.developer.gfsprinter.model.Bill;
import com.alrelix.developer.gfsprinter.model.Product;
import com.alrelix.developer.gfsprinter.util.AppUtils;
import com.alrelix.developer.gfsprinter.util.DbHelper;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Products, Customers and Reports screens on the bundled database. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Runs after every test, because MainActivity keeps the printer service in a static field that
     * would otherwise carry into the next test.
     */
    @After
    public void stopService() {
        Host.stopService();
    }

    @Test
    public void productsAreAddedSearchedAndDeletedWithThePassword() {
        Activity products = Host.menu(Host.openMainPastHelp(), R.id.products);
        // The add button's tap opens a dialog, which open() picks up as ShadowDialog's latest.
        Dialog add = open(products, R.id.fab_add);
        // An empty name with a valid rate is refused: the dialog stays open with an error on the
        // name field, so the same fields are typed into again.
        type(add, R.id.edt_item_name, "");
        type(add, R.id.edt_item_rate, "5");
        Host.tap(add.findViewById(R.id.btn_save));
        assertNotNull(((EditText) add.findViewById(R.id.edt_item_name)).getError());
        type(add, R.id.edt_item_name, "Wheat");
        // A rate of 0 is refused with an error on the rate field, while 30.5 is then accepted.
        type(add, R.id.edt_item_rate, "0");
        Host.tap(add.findViewById(R.id.btn_save));
        assertNotNull(((EditText) add.findViewById(R.id.edt_item_rate)).getError());
        type(add, R.id.edt_item_rate, "30.5");
        Host.tap(add.findViewById(R.id.btn_save));
        // A valid save closes the dialog, so the next product needs a fresh one.
        assertFalse(add.isShowing());
        add = open(products, R.id.fab_add);
        type(add, R.id.edt_item_name, "Rice");
        type(add, R.id.edt_item_rate, "40");
        Host.tap(add.findViewById(R.id.btn_save));
        // Rows list name then rate as a double, Rice before Wheat, though Wheat was added first.
        assertEquals(List.of("Rice 40.0", "Wheat 30.5"), rows(products));

        ((EditText) products.findViewById(R.id.edt_search)).setText("whe");
        // The lower-case search "whe" matches Wheat.
        assertEquals(List.of("Wheat 30.5"), rows(products));
        // Row 0 is the first row of the filtered list, Wheat; its delete icon opens the password
        // dialog that password() fills in.
        Host.tap(row(products, 0).findViewById(R.id.iv_delete));
        assertEquals("Please enter Password.", password(""));
        assertEquals("Password is wrong.", password("654321"));
        // A wrong password deletes nothing: both rows are still in ItemTable, and the dialog stays
        // the latest one for the next try.
        assertEquals(2, Host.query("SELECT * FROM ItemTable").size());
        password("123456");
        // Only the tapped row is deleted; Rice, hidden by the search, remains.
        assertEquals(List.of("Rice"), Host.query("SELECT item_name FROM ItemTable"));
        assertEquals(List.of("Rice 40.0"), rows(products));

        // The title's right-hand text deletes every product once the password is given.
        Host.tap(products.findViewById(R.id.title_right_text));
        assertEquals("Password is wrong.", password("1"));
        assertEquals(1, Host.query("SELECT * FROM ItemTable").size());
        password("123456");
        assertEquals(List.of(), Host.query("SELECT * FROM ItemTable"));
        assertEquals(List.of(), rows(products));
    }

    @Test
    public void customersAreAddedSearchedAndDeletedLeavingProducts() {
        MainActivity main = Host.openMainPastHelp();
        // A product is written straight to ItemTable so the end of the test can show that clearing
        // customers leaves it alone.
        Product rice = new Product();
        rice.setItemName("Rice");
        new DbHelper(main).insertItem(rice);
        Activity customers = Host.menu(main, R.id.customers);
        assertEquals("Customers", ((TextView) customers.findViewById(R.id.title_left_text)).getText().toString());
        // The empty name is refused and the other two are saved; each dialog is dismissed, since a
        // refused one would stay open.
        for (String name : new String[]{"", "Ravi", "Asha"}) {
            Dialog add = open(customers, R.id.fab_add);
            type(add, R.id.edt_customer_name, name);
            Host.tap(add.findViewById(R.id.btn_save));
            assertEquals(name.isEmpty(), ((EditText) add.findViewById(R.id.edt_customer_name)).getError() != null);
            add.dismiss();
        }
        // Customers list sorted by name, Asha before Ravi.
        assertEquals(List.of("Asha", "Ravi"), rows(customers));

        ((EditText) customers.findViewById(R.id.edt_search)).setText("rav");
        assertEquals(List.of("Ravi"), rows(customers));
        Host.tap(row(customers, 0).findViewById(R.id.iv_delete));
        password("123456");
        assertEquals(List.of("Asha"), Host.query("SELECT customer_name FROM CustomerTable"));

        Host.tap(customers.findViewById(R.id.title_right_text));
        assertEquals("Please enter Password.", password(""));
        assertEquals(1, Host.query("SELECT * FROM CustomerTable").size());
        password("123456");
        assertEquals(List.of(), Host.query("SELECT * FROM CustomerTable"));
        assertEquals(List.of(), rows(customers));
        assertEquals(List.of("Rice"), Host.query("SELECT item_name FROM ItemTable"));
    }

    @Test
    public void reportsListTheChosenDaysAndDeleteWithThePassword() {
        MainActivity main = Host.openMainPastHelp();
        ((TextView) main.findViewById(R.id.tv_weight)).setText("2.500");
        Host.tap(main.findViewById(R.id.imgbtn_add));
        ((TextView) main.findViewById(R.id.actv_field1)).setText("Rice");
        ((TextView) main.findViewById(R.id.actv_field2)).setText("40");
        ((TextView) main.findViewById(R.id.actv_field3)).setText("Ravi");
        Host.tap(main.findViewById(R.id.btn_save));
        DbHelper db = new DbHelper(main);
        // Two more sales go straight into LogTable, on 5 and 6 March 2024, one in grams and one in
        // kilograms.
        sale(db, "2024-03-05 09:00:00", "500.000", 0, "Wheat", 20);
        sale(db, "2024-03-06 18:00:00", "1.250", 1, "Oil", 50);

        Activity reports = Host.menu(main, R.id.report);
        // Before any search the screen lists one record, the sale saved through the main screen,
        // not the two seeded March sales.
        assertTotals(reports, "1", "2.500 kg", "100.00");
        assertTrue(rows(reports).get(0), rows(reports).get(0).contains("Rice Customer Name Ravi 2.500 kg 100.0"));

        search(reports, 5, 6);
        assertEquals("05-03-2024", ((TextView) reports.findViewById(R.id.edt_from)).getText().toString());
        // The 5 to 6 March range holds the two seeded sales: 500 gm + 1.250 kg = 1.750 kg, and 20
        // + 50 = 70.00.
        assertTotals(reports, "2", "1.750 kg", "70.00");
        // The first row shown is the 5 March Wheat sale, its text starting with serial number 2.
        assertTrue(rows(reports).get(0), rows(reports).get(0).startsWith("2 05-03-2024 Product Name Wheat"));

        Host.tap(row(reports, 0).findViewById(R.id.iv_delete));
        assertEquals("Password is wrong.", password("000000"));
        // After the wrong password, all three sales are still in LogTable.
        assertEquals(3, Host.query("SELECT * FROM LogTable").size());
        password("123456");
        // Only Wheat is removed; Rice and Oil stay in their table order.
        assertEquals(List.of("Rice", "Oil"), Host.query("SELECT item_name FROM LogTable"));
        // Totals are worked out again over the searched range, leaving only Oil.
        assertTotals(reports, "1", "1.250 kg", "50.00");

        Host.tap(reports.findViewById(R.id.title_right_text));
        password("123456");
        // Deleting all clears the whole table, including the Rice sale outside the searched range.
        assertEquals(List.of(), Host.query("SELECT * FROM LogTable"));
        assertTotals(reports, "0", "0.000 kg", "0.00");
        assertEquals(List.of(), rows(reports));
    }

    @Test
    public void reportTotalsCoverWholeDaysInTheUnitSetInSettings() {
        MainActivity main = Host.openMainPastHelp();
        DbHelper db = new DbHelper(main);
        // The first and last sales lie one second before and at the very start of the days outside
        // the range; the middle three lie at either end of 5 and 6 March.
        sale(db, "2024-03-04 23:59:59", "9.000", 1, "Before", 1);
        sale(db, "2024-03-05 00:00:00", "500.000", 0, "Wheat", 20);
        sale(db, "2024-03-06 12:00:00", "0.250", 2, "Salt", 5);
        sale(db, "2024-03-06 23:59:59", "1.250", 1, "Oil", 50);
        sale(db, "2024-03-07 00:00:00", "9.000", 1, "After", 1);

        Activity reports = Host.menu(main, R.id.report);
        search(reports, 5, 6);
        // Only the three inside count: 0.500 + 0.250 + 1.250 = 2.000 kg, the unit-id-2 sale summed
        // as kilograms, and 20 + 5 + 50 = 75.00.
        assertTotals(reports, "3", "2.000 kg", "75.00");

        Activity settings = Host.menu(main, R.id.action_settings);
        ((Spinner) settings.findViewById(R.id.sp_unit)).setSelection(0);
        // The spinner's selection is handled on the main looper, so the clock runs on before
        // leaving settings.
        Host.wait(Duration.ofMillis(100));
        settings.onBackPressed();
        reports = Host.menu(main, R.id.report);
        search(reports, 5, 6);
        // The same three sales are now totalled in grams; the amounts do not change.
        assertTotals(reports, "3", "2000.000 gm", "75.00");
    }

    @Test
    public void reportPdfIsWrittenToThePrintFolder() throws Exception {
        // The PDF is written under external storage, which must report itself mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Host.openMainPastHelp();
        DbHelper db = new DbHelper(main);
        sale(db, "2024-03-05 09:00:00", "500.000", 0, "Wheat", 20);
        sale(db, "2024-03-06 18:00:00", "1.250", 1, "Oil", 50);
        Activity reports = Host.menu(main, R.id.report);
        search(reports, 5, 6);

        Dialog name = open(reports, R.id.btn_pdf);
        // The name dialog opens with a name that already ends in .pdf.
        assertTrue(((EditText) name.findViewById(R.id.edt_pdf_name)).getText().toString().endsWith(".pdf"));
        type(name, R.id.edt_pdf_name, "");
        Host.tap(name.findViewById(R.id.btn_save));
        assertEquals("Please enter PDF Name.", ShadowToast.getTextOfLatestToast());
        type(name, R.id.edt_pdf_name, "march");
        Host.tap(name.findViewById(R.id.btn_save));
        // A name without the .pdf ending is refused with a toast, and the dialog stays open.
        assertEquals("Please enter valid PDF Name.", ShadowToast.getTextOfLatestToast());
        assertTrue(name.isShowing());
        type(name, R.id.edt_pdf_name, "march.pdf");
        Host.tap(name.findViewById(R.id.btn_save));
        // Lets the clock run so the PDF is written and its toast shown before the file is read.
        Host.wait(Duration.ofMillis(200));

        File pdf = new File(AppUtils.getPrintFolder(), "march.pdf");
        assertTrue(pdf.getPath(), pdf.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // On success the toast shows the file's absolute path.
        assertEquals(pdf.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        PdfReader reader = new PdfReader(pdf.getPath());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        // The rate prints as 0.0 because sale() sets none; each row keeps its own unit while the
        // total is in kilograms.
        for (String shown : new String[]{"Serial No. Date Product Rate Weight Amount", "1 05-03-2024 Wheat 0.0 500.000 gm 20.00",
                "2 06-03-2024 Oil 0.0 1.250 kg 50.00", "Total Records: 2", "Total Weight: 1.750 kg", "Total Amount: 70.00"}) {
            assertTrue(shown + " in\n" + text, text.contains(shown));
        }
    }

    /**
     * Writes a sale directly to LogTable, leaving out the main screen and the rate.
     */
    private static void sale(DbHelper db, String date, String weight, int unitId, String item, double amount) {
        Bill bill = new Bill();
        bill.setDate(date);
        bill.setWeight(weight);
        bill.setUnitId(unitId);
        // The unit name follows the id: 0 is gm, 1 is kg, 2 is empty.
        bill.setUnit(new String[]{"gm", "kg", ""}[unitId]);
        bill.setItemName(item);
        bill.setAmount(amount);
        db.insertSale(bill);
    }

    /** Picks the 5th to the given day of March 2024 in the two date pickers and taps Search. */
    private static void search(Activity reports, int fromDay, int toDay) {
        // Each pair is a date field's id and the day to pick in it.
        for (int[] pick : new int[][]{{R.id.edt_from, fromDay}, {R.id.edt_to, toDay}}) {
            DatePickerDialog picker = (DatePickerDialog) open(reports, pick[0]);
            // DatePickerDialog counts months from 0, so 2 is March.
            picker.updateDate(2024, 2, pick[1]);
            Host.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        }
        Host.tap(reports.findViewById(R.id.btn_search));
    }

    private static void assertTotals(Activity reports, String count, String weight, String amount) {
        // Compares all three totals as one list so that a failure shows every value.
        assertEquals(Arrays.asList(count, weight, amount), Arrays.asList(
                ((TextView) reports.findViewById(R.id.tv_total_record)).getText().toString(),
                ((TextView) reports.findViewById(R.id.tv_total_weight)).getText().toString(),
                ((TextView) reports.findViewById(R.id.tv_total_amount)).getText().toString()));
    }

    /** Taps the view and returns the dialog it opened. */
    private static Dialog open(Activity activity, int id) {
        Host.tap(activity.findViewById(id));
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Enters the password in the open password dialog, taps Delete and returns the latest toast. */
    private static String password(String password) {
        // Relies on the password dialog being the latest dialog, which still holds after a wrong
        // password, so the helper can be called again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edt_password, password);
        Host.tap(dialog.findViewById(R.id.btn_delete));
        return ShadowToast.getTextOfLatestToast();
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The row at that position must already be laid out, or its view holder is null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of each row the list shows, joined with spaces. */
    private static List<String> rows(Activity activity) {
        // Lets posted list updates, such as a search filter or a reload after a delete, run before
        // the rows are read.
        Host.wait(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Reads only the child views the RecyclerView has laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    /**
     * Unlike Host.screen, this reads hidden views too, skips hints and collects the texts
     * depth-first.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
