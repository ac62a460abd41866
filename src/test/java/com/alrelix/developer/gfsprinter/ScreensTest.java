/*
 * Drives the app's screens under Robolectric through the Host helper and checks what each user
 * action leads to. It covers the register screen's key checks and skip path, the one-time help
 * launch, the six main-menu screens and their back buttons, the weight colour dialog, the contact
 * links and the email pattern. Each test starts from a launched or opened activity and acts on
 * views by id. It then reads back the next started intent, the latest dialog or toast, view state
 * or App.database. Host.stopService runs after every test.
 */
package com.alrelix.developer.gfsprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.alrelix.developer.gfsprinter.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Register, weight colour, main menu, help and contact us, each from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * JUnit runs this after each test, pass or fail, so nothing Host started in one test is still
     * running in the next.
     */
    @After
    public void stopService() {
        Host.stopService();
    }

    @Test
    public void registerShowsSerialRefusesAWrongKeyAndSkipOpensMainUnregistered() {
        Activity register = Host.launch();
        // Clears the intents the launch queued, so the null checks below see only what the taps
        // start.
        shadowOf(register).clearNextStartedActivities();
        // The register screen fills in the serial key itself; the test types nothing into this
        // field.
        assertFalse(((EditText) register.findViewById(R.id.edt_serial_key)).getText().toString().isEmpty());

        // Tapping Register with the licence field still empty raises no alert and starts no
        // screen.
        Host.tap(register.findViewById(R.id.btn_register));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(register).getNextStartedActivity());

        ((EditText) register.findViewById(R.id.edt_licence_key)).setText("WRONGKEY");
        // A wrong licence key shows the invalid-licence alert, starts nothing and leaves the
        // database not logged in.
        Host.tap(register.findViewById(R.id.btn_register));
        assertEquals(register.getString(R.string.invalid_licence_key),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(App.database.isLoggedIn());

        // Skip opens MainActivity and finishes the register screen, and the user is still not
        // logged in.
        Host.tap(register.findViewById(R.id.btn_skip));
        assertTrue(Host.next(register) instanceof MainActivity);
        assertTrue(register.isFinishing());
        assertFalse(App.database.isLoggedIn());
    }

    @Test
    public void helpOpensOnTheFirstStartOfMainOnly() {
        // The first MainActivity is expected to queue HelpActivity as its first started screen.
        MainActivity main = Host.openMain();
        assertTrue(Host.next(main) instanceof HelpActivity);
        shadowOf(main).clearNextStartedActivities();

        // A second MainActivity built in the same test starts nothing, which shows the first start
        // was recorded in stored state.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void menuOpensEachScreenAndItsBackButtonReturns() {
        MainActivity main = Host.openMain();
        // Takes the help intent off the queue so each menu tap below is read on its own.
        Host.next(main);
        // items and screens are parallel arrays: the menu item at index i must open the class at
        // index i, so both must keep the same length and order.
        int[] items = {R.id.action_settings, R.id.products, R.id.customers, R.id.report, R.id.help, R.id.contact_us};
        Class<?>[] screens = {SettingsActivity.class, Products_Activity.class, Customers_Activity.class,
                Reports_Activity.class, HelpActivity.class, ContactUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            Activity screen = Host.menu(main, items[i]);
            assertEquals(screens[i], screen.getClass());
            Host.tap(screen.findViewById(R.id.imgbtn_back));
            // The class name is the failure message, so a failure names the screen whose back
            // button did not finish it.
            assertTrue(screens[i].getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void chosenWeightColourIsShownAndKeptAcrossRestarts() {
        MainActivity main = Host.openMain();
        Host.menu(main, R.id.change_color);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All five colour choices must be present in the dialog.
        for (int id : new int[]{R.id.rb_red, R.id.rb_blue, R.id.rb_green, R.id.rb_yellow, R.id.rb_white}) {
            assertNotNull(dialog.findViewById(id));
        }
        Host.tap(dialog.findViewById(R.id.rb_green));
        Host.tap(dialog.findViewById(R.id.btn_ok));

        // getColor returns the packed colour int, which is compared directly with the TextView's
        // current text colour.
        int green = main.getResources().getColor(R.color.green);
        assertFalse(dialog.isShowing());
        assertEquals(green, ((TextView) main.findViewById(R.id.tv_weight)).getCurrentTextColor());
        // A fresh MainActivity shows the same colour, so the choice is stored and not only applied
        // to the open view.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(green, ((TextView) restarted.findViewById(R.id.tv_weight)).getCurrentTextColor());
    }

    @Test
    public void contactLinksOpenDialerBrowserAndMail() {
        MainActivity main = Host.openMain();
        Activity contact = Host.menu(main, R.id.contact_us);

        TextView phone = contact.findViewById(R.id.tv_contact);
        // The phone link begins at index 10, so the first ten characters of the text are not
        // clickable.
        assertEquals(10, ((Spanned) phone.getText()).getSpanStart(span(phone)));
        span(phone).onClick(phone);
        assertEquals(Intent.ACTION_DIAL, shadowOf(contact).getNextStartedActivity().getAction());

        TextView website = contact.findViewById(R.id.tv_website);
        span(website).onClick(website);
        Intent browse = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://" + website.getText(), browse.getDataString());

        // Both email views must open a chooser that wraps an ACTION_SEND whose recipient array
        // holds only that view's own text.
        for (int id : new int[]{R.id.tv_email1, R.id.tv_email2}) {
            TextView email = contact.findViewById(id);
            span(email).onClick(email);
            Intent chooser = shadowOf(contact).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertArrayEquals(new String[]{email.getText().toString()}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
    }

    @Test
    public void emailPatternTakesAHyphenAndNeedsADotBeforeTheDomainEnd() {
        // A hyphen in the local part is accepted, but a domain with no dot before its last part is
        // refused.
        assertTrue(AppUtils.emailPattern.matcher("shop-owner@example.com").matches());
        assertFalse(AppUtils.emailPattern.matcher("owner@example!com").matches());
    }

    /**
     * Finds the clickable spans across the whole text and fails the test unless there is exactly
     * one, so a click cannot land on the wrong link.
     */
    private static ClickableSpan span(TextView view) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        return spans[0];
    }
}
