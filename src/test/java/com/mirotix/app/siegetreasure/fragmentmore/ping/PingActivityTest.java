/*
 * Exercises the ping screen against the loopback address. A tap starts a ping whose replies fill
 * the output text. A second tap stops it and swaps the output for the history list. The list keeps
 * each host only once, and its records can be tapped, cleared all at once or deleted one by one.
 * Every wait goes through MoreTab.waitFor, because the replies arrive only after some time has
 * passed.
 */
package com.mirotix.app.siegetreasure.fragmentmore.ping;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.fragmentmore.MoreTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PingActivityTest {

    private Activity ping;

    private TextView output() {
        return ping.findViewById(R.id.tv_ping);
    }

    private RecyclerView history() {
        return ping.findViewById(R.id.mRecyclerView);
    }

    /**
     * The list is measured and laid out at a fixed 480 × 800 first, because a RecyclerView binds
     * no view holders until layout, and findViewHolderForAdapterPosition would return null.
     */
    private View record(int position, int id) {
        RecyclerView list = history();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Waits for ping's replies, then stops it and waits for the history to come back. */
    private void replyThenStop() throws InterruptedException {
        // A reply from the loopback host must appear before the stop tap, so each round proves
        // that a ping really ran.
        assertTrue("ping replies", MoreTab.waitFor(() -> output().getText().toString().contains("from 127.0.0.1")));
        ping.findViewById(R.id.bt_ping).performClick();
        assertTrue(MoreTab.waitFor(() -> history().getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, output().getVisibility());
    }

    @Test
    public void pingShowsRepliesAndKeepsTheHostInTheHistory() throws InterruptedException {
        ping = MoreTab.open(R.id.bt_ping);
        ((EditText) ping.findViewById(R.id.et_ping)).setText("127.0.0.1");
        ping.findViewById(R.id.bt_ping).performClick();
        // Right after the tap, the output is shown and the button carries its stop label.
        assertEquals(View.VISIBLE, output().getVisibility());
        assertEquals("停止", ((TextView) ping.findViewById(R.id.bt_ping)).getText().toString());
        replyThenStop();
        assertEquals(1, history().getAdapter().getItemCount());

        // the same host again is not listed twice; a tap on its record pings it
        ping.findViewById(R.id.bt_ping).performClick();
        replyThenStop();
        // Pinging the same host again leaves the count at one.
        assertEquals(1, history().getAdapter().getItemCount());
        TextView record = (TextView) record(0, R.id.tv_ping_record);
        assertEquals("127.0.0.1", record.getText().toString());
        // Tapping the record starts a ping for its host, which the replies awaited by
        // replyThenStop prove.
        record.performClick();
        replyThenStop();

        ping.findViewById(R.id.tv_deleteAll).performClick();
        // The clear-all control empties the list at once, with no looper run needed.
        assertEquals(0, history().getAdapter().getItemCount());

        ping.findViewById(R.id.bt_ping).performClick();
        replyThenStop();
        // The per-record delete control removes the only record.
        record(0, R.id.tv_ping_delete).performClick();
        assertEquals(0, history().getAdapter().getItemCount());

        // a ping that ends by itself (no host) gives the button back: one tap pings again
        ((EditText) ping.findViewById(R.id.et_ping)).setText("");
        // With an empty host, the ping ends by itself and the history comes back without a stop
        // tap. The next tap must then start a ping, not act as a stop.
        ping.findViewById(R.id.bt_ping).performClick();
        assertTrue(MoreTab.waitFor(() -> history().getVisibility() == View.VISIBLE));
        ((EditText) ping.findViewById(R.id.et_ping)).setText("127.0.0.1");
        ping.findViewById(R.id.bt_ping).performClick();
        replyThenStop();
    }

    @Test
    public void stopRightAfterStartEndsThatPing() throws InterruptedException {
        ping = MoreTab.open(R.id.bt_ping);
        ((EditText) ping.findViewById(R.id.et_ping)).setText("127.0.0.1");
        // Two taps come with no looper run between them. Once that ping ends, the history shows
        // and the button is back to its start label.
        ping.findViewById(R.id.bt_ping).performClick();
        ping.findViewById(R.id.bt_ping).performClick();
        assertTrue(MoreTab.waitFor(() -> history().getVisibility() == View.VISIBLE));
        assertEquals("开始", ((TextView) ping.findViewById(R.id.bt_ping)).getText().toString());
    }
}
