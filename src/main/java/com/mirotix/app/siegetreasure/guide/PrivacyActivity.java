/*
 * Shows one text document on a screen with a toolbar. onCreate takes the toolbar title from
 * titleId and the body from textId, so a subclass changes the document by overriding only those
 * two. The toolbar's up arrow and the back key both go through onBackPressed.
 */
package com.mirotix.app.siegetreasure.guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;

/**
 * Shows the privacy policy; LicenseActivity shows the licence agreement the same way.
 */
public class PrivacyActivity extends AppCompatActivity {

    protected int titleId() {
        return R.string.privacy_title;
    }

    protected int textId() {
        return R.string.privacy_text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);

        Toolbar toolbar = findViewById(R.id.toolbar_document);
        toolbar.setTitle(titleId());
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns non-null after setSupportActionBar has installed the
        // toolbar, so these two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView documentText = findViewById(R.id.tv_document);
        documentText.setText(textId());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has started finishing the screen, so this animation replaces the
        // default one for that exit: the previous screen slides in from the left while this one
        // leaves to the right.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }
}
