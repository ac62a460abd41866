/*
 * Shows a static help layout whose only control is a back button. onCreate initialises the SDK,
 * inflates the layout and wires the button in initViews. Both that button and system back finish
 * the activity with a left-to-right slide animation.
 */
package com.alrelix.developer.gfsprinter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.sdk.core.SdkInitializer;
import com.alrelix.developer.gfsprinter.util.AppConstants;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;

    public void initViews() {
        try {
            backButton = findViewById(R.id.imgbtn_back);
            backButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void onClick(View view) {
        try {
            // Compared by identity with the stored button, so only that exact view triggers back.
            if (view == backButton) {
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SdkInitializer.initialize(getApplication(), AppConstants.hashSeed);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();
    }
}
