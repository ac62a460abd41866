/*
 * Checks the settings screen from end to end. Each row opens a dialog or control, which the test
 * fills in and confirms. It then reads the value back where the app shows or stores it: the main
 * and splash screens, report rows, App.sharedPreferences or App.database. The helpers set the
 * order every test follows: clear the help intent main queued, open settings from the menu, act,
 * tap back, then resume main. The last test feeds empty, wrong and out-of-range values and checks
 * that each is refused with a toast or a field error and that nothing is stored.
 */
package com.alrelix.developer.gfsprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;


import com.alrelix.developer.gfsprinter.util.AppConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Settings: each change is stored at once and shows where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The scale settings dialog saves only with this password; the failing cases below use a
     * different one to show it is refused.
     */
    private static final String SCALE_PASSWORD = "examplecorp80974";

    @After
    public void stopService() {
        Host.stopService();
    }

    @Test
    public void companyNameShowsAsMainTitleAndOnTheNextSplash() {
        MainActivity main = Host.openMain();
        Activity settings = openSettings(main);

        // The company name dialog needs both a name and a password; 123456 is accepted as the
        // password here.
        Dialog dialog = openDialog(settings, R.id.lnr_company_name);
        type(dialog, R.id.edt_setting_cmpName, "Fresh Fruits");
        type(dialog, R.id.edt_setting_password, "123456");
        Host.tap(dialog.findViewById(R.id.btn_setting_ok));
        assertFalse(dialog.isShowing());
        // The settings row shows the new name at once, before leaving the screen.
        assertEquals("Fresh Fruits", Host.text(settings, R.id.tv_company_name));

        // Main shows the new title only after back, which also resumes main.
        back(settings, main);
        assertEquals("Fresh Fruits", Host.text(main, R.id.tv_title));
        // A newly built splash screen reads the stored name, so the name lasts beyond the open
        // screens.
        Activity splash = Robolectric.buildActivity(Splash_Activity.class).setup().get();
        assertEquals("Fresh Fruits", Host.text(splash, R.id.tv_splash_title));
    }

    @Test
    public void fieldTitlesShowOnMainAndInReportRows() {
        MainActivity main = Host.openMain();
        Activity settings = openSettings(main);
        // titles and rows are parallel: the dialog opened from rows[i] is given titles[i].
        String[] titles = {"Fruit", "Price", "Buyer"};
        int[] rows = {R.id.lnr_field1_title, R.id.lnr_field2_title, R.id.lnr_field3_title};
        for (int i = 0; i < 3; i++) {
            Dialog dialog = openDialog(settings, rows[i]);
            type(dialog, R.id.edt_title, titles[i]);
            Host.tap(dialog.findViewById(R.id.btn_save));
            assertFalse(dialog.isShowing());
        }
        back(settings, main);
        assertEquals("Fruit", Host.text(main, R.id.tv_field1_title));
        assertEquals("Price", Host.text(main, R.id.tv_field2_title));
        assertEquals("Buyer", Host.text(main, R.id.tv_field3_title));

        // Saving one entry with all three fields filled gives the report a row to show.
        type(main, R.id.actv_field1, "Apple");
        type(main, R.id.actv_field2, "10");
        type(main, R.id.actv_field3, "Bob");
        Host.tap(main.findViewById(R.id.btn_save));
        Activity report = Host.menu(main, R.id.report);
        // Idles the main looper so the RecyclerView lays out its rows before getChildAt(0) is
        // read; otherwise the row may not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((RecyclerView) report.findViewById(R.id.recyclerView)).getChildAt(0);
        assertNotNull(row);
        // Report rows are checked for the field 1 and field 3 titles only; the field 2 title is
        // not checked there.
        assertEquals("Fruit", ((TextView) row.findViewById(R.id.tv_product_title)).getText().toString());
        assertEquals("Buyer", ((TextView) row.findViewById(R.id.tv_customer_title)).getText().toString());
    }

    @Test
    public void printoutAndScaleSettingsAreStoredWhereTheAppReadsThem() {
        MainActivity main = Host.openMain();
        Activity settings = openSettings(main);

        Dialog headerFooter = openDialog(settings, R.id.tv_header_footer);
        type(headerFooter, R.id.edt_header, "FRESH FRUITS");
        // An empty sub-header is stored as an empty string rather than left out, so getString
        // below returns "" and not its null default.
        type(headerFooter, R.id.edt_sub_header, "");
        type(headerFooter, R.id.edt_footer, "COME AGAIN");
        Host.tap(headerFooter.findViewById(R.id.btn_setting_ok));
        assertEquals("FRESH FRUITS", App.sharedPreferences.getString(AppConstants.defaultHeaderKey, null));
        assertEquals("", App.sharedPreferences.getString(AppConstants.defaultSubHeaderKey, null));
        assertEquals("COME AGAIN", App.sharedPreferences.getString(AppConstants.defaultFooterKey, null));

        Dialog printCount = openDialog(settings, R.id.lnr_print_count);
        type(printCount, R.id.edt_print_count, "3");
        Host.tap(printCount.findViewById(R.id.btn_print));
        // The default of 1 would be returned if nothing were stored, so 3 shows the typed text was
        // saved as an int.
        assertEquals(3, App.sharedPreferences.getInt(AppConstants.defaultPrintCountKey, 1));
        assertEquals("3", Host.text(settings, R.id.tv_print_count));

        // The divider is stored as it is typed, with no button to confirm it.
        type(settings, R.id.edt_divider, "=");
        assertEquals("=", App.database.getPrintDivider());

        Dialog scale = openDialog(settings, R.id.tv_scale_settings);
        type(scale, R.id.edt_start_character, "2");
        // An empty end character is stored as -1, as the getEndCharacter check below shows.
        type(scale, R.id.edt_end_character, "");
        type(scale, R.id.edt_point_position, "4");
        type(scale, R.id.edt_weight_string_length, "8");
        type(scale, R.id.edt_password, SCALE_PASSWORD);
        Host.tap(scale.findViewById(R.id.btn_setting_ok));
        assertFalse(scale.isShowing());
        assertEquals(2, App.database.getStartCharacter());
        assertEquals(-1, App.database.getEndCharacter());
        assertEquals(4, App.database.getPointPosition());
        assertEquals(8, App.database.getWeightStringLength());
    }

    @Test
    public void chosenUnitShowsBesideTheWeight() {
        MainActivity main = Host.openMain();
        Activity settings = openSettings(main);
        Spinner unit = settings.findViewById(R.id.sp_unit);

        // Spinner position 0 gives "gm" and position 2 gives an empty unit. Idling lets the
        // selection callback run and store the unit before back is tapped.
        unit.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        back(settings, main);
        assertEquals("gm", Host.text(main, R.id.tv_unit));
        assertEquals("gm", App.sharedPreferences.getString(AppConstants.defaultUnitKey, null));

        // Settings is opened again because back finished the first instance.
        settings = openSettings(main);
        ((Spinner) settings.findViewById(R.id.sp_unit)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        back(settings, main);
        // The empty unit clears the label beside the weight and is stored as "" rather than
        // removing the key.
        assertEquals("", Host.text(main, R.id.tv_unit));
        assertEquals("", App.sharedPreferences.getString(AppConstants.defaultUnitKey, null));
    }

    @Test
    public void productAndCustomerSwitchesHideTheirFieldsAndMenuEntries() {
        MainActivity main = Host.openMain();
        Activity settings = openSettings(main);
        // One tap on each switch turns it off, as the GONE checks below show.
        Host.tap(settings.findViewById(R.id.sw_item));
        Host.tap(settings.findViewById(R.id.sw_customer));
        back(settings, main);

        // With both switches off, fields 1 to 3 and the total amount row are all hidden.
        for (int id : new int[]{R.id.lnr_field1, R.id.lnr_field2, R.id.lnr_total_amount, R.id.lnr_field3}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        Host.tap(main.findViewById(R.id.imgbtn_more));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(popup.getMenu().findItem(R.id.products).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.customers).isVisible());

        // Tapping the customer switch again brings back field 3 and the customers menu entry,
        // while field 1 stays hidden, so each switch governs only its own parts.
        settings = openSettings(main);
        Host.tap(settings.findViewById(R.id.sw_customer));
        back(settings, main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lnr_field3).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lnr_field1).getVisibility());
        Host.tap(main.findViewById(R.id.imgbtn_more));
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.customers).isVisible());
    }

    @Test
    public void settingsRefuseMissingOrWrongValues() {
        MainActivity main = Host.openMain();
        Activity settings = openSettings(main);

        Dialog company = openDialog(settings, R.id.lnr_company_name);
        // Each case is name, password and expected toast; the dialog must stay open after every
        // one.
        String[][] companyCases = {{"", "123456", "Please enter Company Name."},
                {"Shop", "", "Please enter Password."}, {"Shop", "654321", "Password is wrong."}};
        for (String[] c : companyCases) {
            type(company, R.id.edt_setting_cmpName, c[0]);
            type(company, R.id.edt_setting_password, c[1]);
            Host.tap(company.findViewById(R.id.btn_setting_ok));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(company.isShowing());
        }
        // After the wrong-password case, the typed password has been cleared from its field.
        assertEquals("", ((EditText) company.findViewById(R.id.edt_setting_password)).getText().toString());
        // None of the refused attempts wrote the title key.
        assertFalse(App.sharedPreferences.contains(AppConstants.appTitleKey));
        Host.tap(company.findViewById(R.id.btn_setting_cancel));

        Dialog field = openDialog(settings, R.id.lnr_field1_title);
        type(field, R.id.edt_title, "");
        Host.tap(field.findViewById(R.id.btn_save));
        assertEquals("Please enter field title.", ShadowToast.getTextOfLatestToast());
        assertTrue(field.isShowing());
        // The empty title leaves field 1 on its default, the product_name string.
        assertEquals(settings.getString(R.string.product_name), App.database.getField1Title());
        Host.tap(field.findViewById(R.id.btn_cancel));

        Dialog count = openDialog(settings, R.id.lnr_print_count);
        // An empty count, a non-numeric count and a zero count all give the same toast; the reset
        // makes sure each toast comes from its own tap.
        for (String value : new String[]{"", "two", "0"}) {
            ShadowToast.reset();
            type(count, R.id.edt_print_count, value);
            Host.tap(count.findViewById(R.id.btn_print));
            assertEquals("Please enter print count.", ShadowToast.getTextOfLatestToast());
            assertTrue(count.isShowing());
        }
        // None of the refused counts reached storage.
        assertFalse(App.sharedPreferences.contains(AppConstants.defaultPrintCountKey));
        Host.tap(count.findViewById(R.id.btn_cancel));

        Dialog scale = openDialog(settings, R.id.tv_scale_settings);
        // Each case is start character, end character, weight string length and password. The
        // cases are all fields empty, a weight string length of 0, and otherwise valid values with
        // a wrong password. Each one keeps the dialog open.
        String[][] scaleCases = {{"", "", "", SCALE_PASSWORD}, {"2", "9", "0", SCALE_PASSWORD}, {"2", "9", "8", "admin"}};
        for (String[] c : scaleCases) {
            type(scale, R.id.edt_start_character, c[0]);
            type(scale, R.id.edt_end_character, c[1]);
            type(scale, R.id.edt_weight_string_length, c[2]);
            type(scale, R.id.edt_password, c[3]);
            Host.tap(scale.findViewById(R.id.btn_setting_ok));
            assertTrue(scale.isShowing());
        }
        // The wrong password in the last case leaves an error on the password field.
        assertNotNull(((EditText) scale.findViewById(R.id.edt_password)).getError());
        // A number too long for an int is refused, with the right password too.
        type(scale, R.id.edt_start_character, "99999999999");
        type(scale, R.id.edt_password, SCALE_PASSWORD);
        Host.tap(scale.findViewById(R.id.btn_setting_ok));
        assertEquals(settings.getString(R.string.plz_enter_valid_number),
                ((EditText) scale.findViewById(R.id.edt_start_character)).getError().toString());
        // Neither the start character nor the weight string length was stored by any refused
        // attempt, including the cases whose other values were valid.
        assertFalse(App.sharedPreferences.contains("start_character"));
        assertFalse(App.sharedPreferences.contains("weight_string_length"));
    }

    /** Main menu -> Settings; the help screen the first start opens is set aside first. */
    private static Activity openSettings(MainActivity main) {
        shadowOf(main).clearNextStartedActivities();
        return Host.menu(main, R.id.action_settings);
    }

    /** The settings screen's back button, then the main screen comes back to the front. */
    private static void back(Activity settings, Activity main) {
        Host.tap(settings.findViewById(R.id.imgbtn_back));
        assertTrue(settings.isFinishing());
        // Every check made on main after back relies on this step.
        Host.resume(main);
    }

    /**
     * Taps a settings row and returns the most recently shown dialog, so a row that opens no
     * dialog would return whichever dialog was shown before it.
     */
    private static Dialog openDialog(Activity settings, int rowId) {
        Host.tap(settings.findViewById(rowId));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Casts to EditText, so an id that names another kind of view fails with a ClassCastException.
     */
    private static void type(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /**
     * The activity version of type; it is used for fields placed directly on a screen, such as the
     * divider and the main-screen inputs.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }
}
