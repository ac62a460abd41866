/*
 * Shows a contact screen where the website, email and phone text views become tappable links, each
 * opening another app: a browser, an email chooser or the dialer. onCreate inflates the layout and
 * calls initViews, which finds the views and passes each linked one through linkify. linkify wraps
 * the view's current text in a ClickableSpan, and that span's click handler picks the action from
 * the tapped view's id. The back button and system back both finish the activity with a
 * left-to-right slide animation.
 */
package com.alrelix.developer.gfsprinter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sdk.core.SdkInitializer;
import com.alrelix.developer.gfsprinter.util.AppConstants;

public class ContactUsActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView websiteView;
    private TextView addressView;
    private TextView emailOneView;
    private TextView emailTwoView;
    private TextView contactView;

    /**
     * Must run after setContentView, since it looks up views in the inflated layout; any failure
     * is only printed and stops the remaining lookups, leaving later views unlinked.
     */
    public void initViews() {
        try {
            backButton = findViewById(R.id.imgbtn_back);
            backButton.setOnClickListener(this);

            websiteView = findViewById(R.id.tv_website);
            linkify(websiteView);
            addressView = findViewById(R.id.tv_address);
            emailOneView = findViewById(R.id.tv_email1);
            linkify(emailOneView);
            emailTwoView = findViewById(R.id.tv_email2);
            linkify(emailTwoView);
            contactView = findViewById(R.id.tv_contact);
            linkify(contactView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the text already in the view, so the layout must set it before this runs; each view
     * gets its own span, so the clicked flag only affects that view's colour.
     */
    private void linkify(TextView textView) {
        String str = textView.getText().toString();
        SpannableString ss = new SpannableString(str);
        ClickableSpan clickSpan = new ClickableSpan() {
            // Set on the first tap and never reset, so the link switches from R.color.blue to
            // R.color.colorAccent and keeps that colour.
            boolean clicked = false;

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                int color = clicked ? ContextCompat.getColor(getActivity(), R.color.colorAccent) : ContextCompat.getColor(getActivity(), R.color.blue);
                ds.setColor(color);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View view) {
                clicked = true;
                // The view passed here is the TextView holding the span, so its id tells which
                // link was tapped; an id with no case does nothing.
                switch (view.getId()) {
                    case R.id.tv_contact:
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:+910000000000"));
                            startActivity(callIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.tv_website:
                        try {
                            String url = "http://" + websiteView.getText();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.tv_email1:
                        try {
                            Intent email = new Intent(Intent.ACTION_SEND);
                            // The message/rfc822 type narrows the chooser to apps that handle
                            // email; the recipient is the tapped view's text and the subject is
                            // the app name.
                            email.setType("message/rfc822");
                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailOneView.getText().toString()});
                            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            email.putExtra(Intent.EXTRA_TEXT, "");
                            startActivity(Intent.createChooser(email, "Send Email"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Same as the first address, but the recipient comes from the second email
                    // view.
                    case R.id.tv_email2:
                        try {
                            Intent email = new Intent(Intent.ACTION_SEND);
                            email.setType("message/rfc822");
                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTwoView.getText().toString()});
                            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            email.putExtra(Intent.EXTRA_TEXT, "");
                            startActivity(Intent.createChooser(email, "Send Email"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        // The contact line only links the part after its first 10 characters
        if (textView == contactView) {
            // Precondition: the contact text has at least 10 characters, or setSpan throws and
            // initViews only prints the error.
            ss.setSpan(clickSpan, 10, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ss.setSpan(clickSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(ss);
        // LinkMovementMethod routes taps to the ClickableSpan, so without it onClick never fires;
        // the transparent highlight hides the background shown while a link is pressed.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Gives the anonymous span the activity as a Context, since this inside it refers to the span.
     */
    private Activity getActivity() {
        return this;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super starts finishing the activity first, and the transition then replaces the default
        // closing animation.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.imgbtn_back:
                    onBackPressed();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs on every creation of this activity, including recreation after a configuration
        // change.
        SdkInitializer.initialize(getApplication(), AppConstants.hashSeed);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        initViews();
    }
}
