/*
 * Robolectric test of ShareActivity's share grid for one forum link. clickShare opens the activity
 * with url, title and description extras, clicks one cell and checks that the activity finishes.
 * Cell 0 goes through the WeChat SDK, which logs a refused request here. Cell 2 shows a toast that
 * QQ is not installed. Cell 4 starts the system chooser around an ACTION_SEND that carries the URL
 * as its text.
 */
package com.mirotix.app.siegetreasure.fragmentforum;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.mirotix.app.siegetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private static final String URL = "http://127.0.0.1/forum/thread-1.html";

    /**
     * Opens a fresh ShareActivity for each call, so every choice starts from the same screen, and
     * requires that the click finishes it.
     */
    private static ShareActivity clickShare(int position) {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("url", URL).putExtra("title", "攻城宝").putExtra("description", "监控安装");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, link).setup().get();
        GridView grid = (GridView) share.findViewById(R.id.gv_share);
        // getChildAt(position) is the laid-out cell itself; the idle then runs the work the click
        // posted before the finish check.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
        return share;
    }

    @Test
    public void linkGoesToWeChatQqOrTheSystemChooser() {
        // The WeChat SDK finds no WeChat here and says so in its log.
        ShareActivity share = clickShare(0);
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            // Any log line under the SDK's tag that starts with sendReq failed counts; |= keeps
            // the result once it has been found.
            refused |= item.msg.startsWith("sendReq failed");
        }
        assertTrue(refused);
        // The refused share starts no activity.
        assertNull(shadowOf(share).getNextStartedActivity());

        clickShare(2);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("QQ is not installed"));

        Intent chooser = shadowOf(clickShare(4)).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
