/*
 * Runs the system ping command against an address and shows its newest output beside a list of
 * past addresses. A run starts from the button or a history row. It hides the history views and
 * launches a worker thread that executes "ping <address>", reads its output and keeps the last ten
 * lines in lastLines. The worker never touches views: it posts message 0 to handler for each line
 * and message 1 when it ends, and the handler redraws on the main thread. The volatile pinging
 * flag is shared by both threads, and a second tap, finish or the process ending stops a run.
 */
package com.mirotix.app.siegetreasure.fragmentmore.ping;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.fragmentmore.ping.database.SearchHistory;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Function: 实现网络ping测试功能
 */

public class PingActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Button pingButton;
    private EditText addressEdit;
    private TextView outputText;
    private TextView deleteAllText;
    private TextView historyRecordText;

    private RecyclerView historyRecycler;
    private SearchRecordAdapter historyAdapter;

    /**
     * Written by the main thread on start, stop and run end, and read by the worker right after
     * exec; volatile makes those writes visible across threads.
     */
    private volatile boolean pinging;
    private SearchHistory history;

    /**
     * Set by the worker and destroyed from the main thread to stop a run. Destroying it ends the
     * stream the worker reads, so its loop exits and message 1 restores the history views.
     */
    private Process pingProcess;
    /**
     * Only the worker thread writes this.
     */
    private String line;
    /**
     * Rolling window of the ten newest output lines, each ending in "\n"; it is recreated for
     * every run and rendered by message 0.
     */
    private String[] lastLines;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case View.NO_ID:
                    finish();
                    break;

                case R.id.bt_ping:
                    if (!pinging) {
                        // The address is stored trimmed and only if it is absent, so repeated
                        // pings do not duplicate history; the list is then reloaded so the new
                        // entry appears.
                        if (!history.hasRecord(addressEdit.getText().toString().trim())) {
                            history.addRecord(addressEdit.getText().toString().trim());
                            historyAdapter.setItems(history.queryRecords(""));
                        }
                        historyRecordText.setVisibility(View.GONE);
                        deleteAllText.setVisibility(View.GONE);
                        historyRecycler.setVisibility(View.GONE);
                        outputText.setVisibility(View.VISIBLE);

                        // Fresh empty strings hide an earlier run's output, and the concatenation
                        // in the handler never meets null.
                        lastLines = new String[] {
                                "", "", "", "", "", "", "", "", "", ""
                        };
                        pingButton.setText("停止");
                        outputText.setText("");
                        // Set before the thread starts so that a second tap takes the stop branch.
                        pinging = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runtime.exec(String) splits the command on whitespace, so
                                    // the address text becomes ping's argument.
                                    pingProcess = Runtime.getRuntime().exec("ping " + addressEdit.getText().toString());
                                    // stopped before the process was there
                                    if (!pinging)
                                        pingProcess.destroy();
                                    BufferedReader in = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
                                    int lines = 0;
                                    // readLine returns null once the process ends or is destroyed,
                                    // which ends the loop.
                                    while ((line = in.readLine()) != null) {
                                        line = line + "\n";
                                        // 只保留最近的十行输出
                                        if (lines < 10)
                                            lastLines[lines] = line;
                                        else {
                                            for (int i = 0; i < 9; i++)
                                                lastLines[i] = lastLines[i + 1];
                                            lastLines[9] = line;
                                        }
                                        // The handler runs on the main thread, so the worker only
                                        // signals and never changes views itself.
                                        handler.sendEmptyMessage(0);
                                        // The short pause limits how fast redraw messages queue on
                                        // the main thread.
                                        Thread.sleep(5);
                                        lines++;
                                    }
                                    in.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Sent on normal end, stop or exception alike, so the screen
                                    // returns to the history view and the button resets.
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        }).start();
                    } else {
                        // pingProcess is still null if the worker has not returned from exec yet;
                        // clearing pinging below lets the worker end that process itself.
                        if (pingProcess != null)
                            pingProcess.destroy();
                        pingButton.setText("开始");
                        outputText.setText("");
                        pinging = false;
                    }
                    break;

                case R.id.tv_deleteAll:
                    history.deleteAllRecords();
                    historyAdapter.setItems(history.queryRecords(""));
                    break;

            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Joins all ten slots; empty slots add nothing, so fewer than ten lines show
                    // without blank gaps.
                    outputText.setText(lastLines[0] + lastLines[1] + lastLines[2] + lastLines[3]
                            + lastLines[4] + lastLines[5] + lastLines[6] + lastLines[7] + lastLines[8] + lastLines[9]);
                    break;

                case 1:
                    pingButton.setText("开始");
                    pingButton.setEnabled(true);
                    // Resets the flag also for runs that end on their own, not only for runs
                    // stopped by a tap.
                    pinging = false;
                    historyRecordText.setVisibility(View.VISIBLE);
                    deleteAllText.setVisibility(View.VISIBLE);
                    historyRecycler.setVisibility(View.VISIBLE);
                    outputText.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Destroying the process ends the worker's read loop so the worker does not outlive the
        // screen.
        if (pingProcess != null) {
            pingProcess.destroy();
        }
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public Resources getResources() {
        // Pins the configuration, including font scale, to defaults on every lookup, as in the
        // other tool screens.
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

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(clickListener);

        // Backing store for the history list; the adapter receives a fresh query after each
        // change.
        history = new SearchHistory(this);

        deleteAllText = findViewById(R.id.tv_deleteAll);
        deleteAllText.setOnClickListener(clickListener);

        historyRecordText = findViewById(R.id.tv_ping_historical_record);
        historyRecycler = findViewById(R.id.mRecyclerView);
        historyRecycler.setLayoutManager(new LinearLayoutManager(this));

        // Every reload uses queryRecords(""), and deletion indexes into that same result by
        // position.
        historyAdapter = new SearchRecordAdapter(history.queryRecords(""), this);
        historyAdapter.setOnItemClickListener(new HeaderFooterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int position, final View view, long id) {
                // The adapter passes the tapped child view, so its id distinguishes a tap on the
                // address text from a tap on the delete control.
                switch (view.getId()) {
                    case R.id.tv_ping_record:
                        final TextView recordText = view.findViewById(R.id.tv_ping_record);
                        // Same start and stop logic as the ping button, but it pings the tapped
                        // record's text and adds nothing to history.
                        if (!pinging) {
                            historyRecordText.setVisibility(View.GONE);
                            deleteAllText.setVisibility(View.GONE);
                            historyRecycler.setVisibility(View.GONE);
                            outputText.setVisibility(View.VISIBLE);

                            lastLines = new String[] {
                                    "", "", "", "", "", "", "", "", "", ""
                            };
                            pingButton.setText("停止");
                            outputText.setText("");
                            pinging = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The record text is read here on the worker thread, when
                                        // the run starts.
                                        pingProcess = Runtime.getRuntime().exec("ping " + recordText.getText().toString());
                                        if (!pinging)
                                            pingProcess.destroy();
                                        BufferedReader in = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
                                        int lines = 0;
                                        while ((line = in.readLine()) != null) {
                                            line = line + "\n";
                                            if (lines < 10)
                                                lastLines[lines] = line;
                                            else {
                                                for (int i = 0; i < 9; i++)
                                                    lastLines[i] = lastLines[i + 1];
                                                lastLines[9] = line;
                                            }
                                            handler.sendEmptyMessage(0);
                                            Thread.sleep(5);
                                            lines++;
                                        }
                                        in.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                            }).start();
                        } else {
                            if (pingProcess != null)
                                pingProcess.destroy();
                            pingButton.setText("开始");
                            outputText.setText("");
                            pinging = false;
                        }
                        break;

                    case R.id.tv_ping_delete:
                        // Relies on adapter positions matching the order of queryRecords("");
                        // reloading afterwards keeps positions in step.
                        history.deleteRecord(history.queryRecords("").get(position));
                        historyAdapter.setItems(history.queryRecords(""));
                        break;
                }
            }
        });
        historyRecycler.setAdapter(historyAdapter);

        addressEdit = findViewById(R.id.et_ping);
        outputText = findViewById(R.id.tv_ping);

        pingButton = findViewById(R.id.bt_ping);
        pingButton.setOnClickListener(clickListener);

        // The screen starts idle, so the first tap starts a ping.
        pinging = false;
    }
}
