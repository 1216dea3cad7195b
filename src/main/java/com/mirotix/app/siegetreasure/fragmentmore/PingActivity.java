/*
 * Runs ping from a small form. The button and the toolbar share one click listener, a handler is
 * kept for updates, and the ping process is stored so that finish can stop it. onCreate only binds
 * the views and clears the running flag.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;

/**
 * ping
 */
public class PingActivity extends AppCompatActivity {
    EditText pingInput;
    TextView resultText;
    String[] command;
    String host;
    /**
     * Volatile, so a value written on one thread is seen by the others. onCreate starts it as
     * false.
     */
    volatile boolean running;
    Process pingProcess;
    Button pingButton;
    Handler handler = new PingHandler(this);
    private View.OnClickListener clickListener = new PingClickListener(this);
    private Toolbar toolbar;

    @Override
    public void finish() {
        super.finish();
        // Null until a ping has been launched. Destroying it on finish keeps the process from
        // outliving the screen.
        if (pingProcess != null) {
            pingProcess.destroy();
        }
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public Resources getResources() {
        // Forces default configuration values on every lookup, so the system font scale does not
        // alter this screen.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping);
        toolbar = findViewById(R.id.toolbar_ping);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(clickListener);
        pingInput = findViewById(R.id.et_ping);
        resultText = findViewById(R.id.tv_ping);
        pingButton = findViewById(R.id.bt_ping);
        pingButton.setOnClickListener(clickListener);
        running = false;
    }
}
