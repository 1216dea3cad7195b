/*
 * Shows a fixed layout whose toolbar back arrow closes the screen; overriding finish makes every
 * close play the same slide transition.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mirotix.app.siegetreasure.R;

/**
 * Shows the app's QR code (mipmap qr_code) for another phone to scan.
 */
public class SweepActivity extends AppCompatActivity {

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the slide-out animation replaces the default exit transition.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sweep);

        Toolbar toolbar = findViewById(R.id.toolbar_sweep);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
