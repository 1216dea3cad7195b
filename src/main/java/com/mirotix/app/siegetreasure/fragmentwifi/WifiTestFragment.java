/*
 * Builds a three-page tabbed screen inside the host activity's pager: a channel monitor with a
 * band choice and a BSSID filter, a latency, download and upload speed test, and a grid of saved
 * map pictures with multi-select, delete and share. Background threads, namely the Wi-Fi scan and
 * the speed-test worker, never touch views; they write shared fields such as speed, resultText,
 * toastMessage and the bssid and ssid lists, then post a numbered message to uiHandler, which does
 * all view work on the main thread. Picture selection state lives in the PreviewAdapter, and the
 * listeners here edit it directly, while the toolbar, pull-to-refresh and pager scrolling are
 * switched together when selection mode starts and ends. onActivityCreated must run before any
 * listener fires, since it looks up the toolbar and pager and builds the pages.
 */
package com.mirotix.app.siegetreasure.fragmentwifi;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.FileUtils;
import app.gallery.HeaderHolder;
import app.gallery.LocationUtils;
import app.gallery.PreviewAdapter;
import app.gallery.PreviewHolder;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.customview.ControlScrollViewPager;
import com.mirotix.app.siegetreasure.customview.SpeedTestView;
import com.mirotix.app.siegetreasure.customview.WifiMonitorTextureView;
import com.mirotix.app.siegetreasure.viewpicture.ViewPictureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiTestFragment extends Fragment {

    private WifiManager wifiManager;
    /**
     * Length of the download phase in milliseconds. It is counted as summed read time across as
     * many connections as needed, and time spent connecting is left out because the clock restarts
     * after each getInputStream.
     */
    private static int testDurationMs = 5000;

    /**
     * Request code for starting the map drawing activity; onActivityResult reloads the pictures
     * only for this code together with RESULT_OK.
     */
    private static int requestCodeWifiMap = 1;

    /**
     * Prebuilt page views and their tab titles, kept in the same order: index 0 is the channel
     * monitor, 1 the speed test and 2 the map grid. PageChangeListener and onHiddenChanged rely on
     * the monitor being at index 0.
     */
    private List<View> pageViews;
    private List<String> pageTitles;

    /**
     * Its frequency and bssidFilter are read and written directly from this class: the scan thread
     * compares frequency against 2.4f and 5.0f, and the filter dialog edits bssidFilter.
     */
    public WifiMonitorTextureView monitorView;
    private RadioGroup bandRadioGroup;
    private ImageButton filterButton;
    private List<ScanResult> scanResults;
    private ScanResult currentScanResult;
    /**
     * Parallel lists filled by the scan thread, where the SSID at index i belongs to the BSSID at
     * index i. The filter dialog shows ssids but stores bssids.get(which). Both lists are cleared
     * at the start of each scan.
     */
    private List<String> bssids = new ArrayList<>();
    private List<String> ssids = new ArrayList<>();

    private SpeedTestView speedGauge;
    private LinearLayout delayLayout, downloadLayout, uploadLayout;
    private TextView delayText, downloadText, uploadText;
    private Button startButton;
    /**
     * animCircleLeft is the circle that moves, and animCircleRight only supplies the far end of
     * its travel in initAnimators. The arrows show direction: the latency stage shows both,
     * download shows the left one and upload the right one.
     */
    private ImageView animCircleLeft;
    private ImageView animCircleRight;
    private ImageView animArrowLeft;
    private ImageView animArrowRight;
    /**
     * Built lazily by initAnimators on the first start click. Handler cases 5 to 7 start them,
     * cases -5 to -7 cancel them, and all three move animCircleLeft.
     */
    private ValueAnimator delayAnimator,uploadAnimator,downloadAnimator;
    private Animation fadeAnimation;

    /**
     * Map page views. refreshLayout wraps the grid, and welcomeView takes the grid's place when
     * there are no pictures.
     */
    private SwipeRefreshLayout refreshLayout;
    private ScrollView welcomeView;
    private GridView mapGrid;
    private PreviewAdapter pictureAdapter;
    private FloatingActionButton mapFab;
    /**
     * Reused for each share action and cleared first. It is always created as an ArrayList, which
     * the cast passed to putParcelableArrayListExtra depends on.
     */
    private List<Uri> shareUris;

    /**
     * Toolbar owned by the activity and visible only during picture selection. Its visibility also
     * serves as the selection-mode check for the map button and for back handling.
     */
    private Toolbar toolbar;
    private ControlScrollViewPager pager;
    /**
     * True from startSpeedTest until the worker ends or stopSpeedTest runs. The start button
     * toggles between starting and stopping a test based on this flag.
     */
    private boolean testing = false;

    /**
     * Worker of the current or most recent test; stopSpeedTest interrupts it.
     */
    private Thread testThread;
    private Dialog networkWarningDialog;
    /**
     * Created on first use by handler cases 12 and 13 and shown again after that. Cases -12 and
     * -13 dismiss them only when they are showing.
     */
    private ProgressDialog resolveDialog, stopDialog;

    /**
     * Handoff fields from worker threads to uiHandler. A thread writes the value and then sends
     * the message that displays it: case 0 shows toastMessage, cases 8 to 10 show resultText and
     * case 11 shows speed.
     */
    private String toastMessage,resultText;
    private int speed;

    /**
     * Handles the selection toolbar's menu. Delete asks for confirmation, removes each selected
     * file that still exists, then leaves selection mode and reloads the grid. Share turns each
     * selected file into a Uri through FileUtils and sends them all in one multi-item intent with
     * read permission granted. The listener returns true in every case, so the toolbar treats the
     * item as handled.
     */
    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int resId = item.getItemId();
            if (resId == R.id.delete) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("确定删除？").setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (int i = 0; i < pictureAdapter.selectedFiles.size(); i++) {
                                    File file = pictureAdapter.selectedFiles.get(i);
                                    if (file.exists()) file.delete();
                                }
                                exitSelectionMode();
                                refreshPictures();
                            }
                        }).show();
            } else if (resId == R.id.share) {
                if (shareUris == null) shareUris = new ArrayList<>();
                shareUris.clear();
                for (int i = 0; i < pictureAdapter.selectedFiles.size(); i++) {
                    shareUris.add(FileUtils.toUri(getActivity(),pictureAdapter.selectedFiles.get(i)));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) shareUris);
                startActivity(Intent.createChooser(intent, "发送图片到："));
                // Selection ends as soon as the chooser is launched, without waiting for the user
                // to pick a target.
                exitSelectionMode();
            }
            return true;
        }
    };

    /**
     * Starts selection mode on a long press. A press while already selecting, or on a cell whose
     * view has no tag, is consumed and does nothing, and returning true keeps an item click from
     * following. The holder type of the cell decides the case: a header selects its whole group,
     * and a preview selects one file. Afterwards the toolbar appears, pull-to-refresh is disabled
     * and the pager gets setCanScroll(false); exitSelectionMode reverses all three.
     */
    private AdapterView.OnItemLongClickListener pictureLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (pictureAdapter.selectionMode) return true;
            Object tag = pictureAdapter.viewCache.get(position).getTag();
            if (tag == null) return true;
            pictureAdapter.enterSelectionMode();
            if (tag instanceof HeaderHolder) { //选中整个分组
                pictureAdapter.lastHeader = (HeaderHolder) tag;
                pictureAdapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_checked);
                for (Map.Entry<String,List<File>> group : pictureAdapter.groupedItems.entrySet()) {
                    List<File> groupItems = group.getValue();
                    // A header's own cell holds no file, so the group is found through the item
                    // three cells after the header in items, which is the group's first file.
                    if (!groupItems.contains(pictureAdapter.items.get(position + 3))) continue;
                    pictureAdapter.selectedFiles.addAll(groupItems);
                    for (int i = 0,size = groupItems.size();i < size;i++) {
                        File file = groupItems.get(i);
                        int start = pictureAdapter.items.indexOf(file);
                        // Only previews still held in viewCache are animated. Files of the group
                        // that are off screen are recorded in selectedFiles and nothing else.
                        if (pictureAdapter.viewCache.containsKey(start)) {
                            PreviewHolder last = (PreviewHolder) pictureAdapter.viewCache.get(start).getTag();
                            pictureAdapter.styler.zoomOutAndCheck(last.image, last.checkMark);
                        }
                    }
                    // The loop stops after the first group that contains that file.
                    break;
                }
            } else {
                pictureAdapter.lastPreview = (PreviewHolder) tag;
                pictureAdapter.styler.zoomOutAndCheck(pictureAdapter.lastPreview.image, pictureAdapter.lastPreview.checkMark);
                File file = (File) pictureAdapter.items.get(position);
                pictureAdapter.selectedFiles.add(file);
                for (Map.Entry<String,List<File>> group : pictureAdapter.groupedItems.entrySet()) {
                    List<File> groupItems = group.getValue();
                    if (groupItems.size() != 1 || file != groupItems.get(0)) continue;
                    // A single-file group is fully selected once its only file is picked, so its
                    // header, three cells before the file, is checked too. A header scrolled out of
                    // viewCache gets its mark from getView when it is built again.
                    if (pictureAdapter.viewCache.containsKey(position - 3)) {
                        pictureAdapter.lastHeader = (HeaderHolder) pictureAdapter.viewCache.get(position - 3).getTag();
                        pictureAdapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_checked);
                    }
                }
            }
            toolbar.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(false);
            pager.setCanScroll(false);
            // The title shows selected over total, for example 3/12 when three of twelve files are
            // picked.
            toolbar.setTitle(pictureAdapter.selectedFiles.size() + "/" + pictureAdapter.files.size());
            return true;
        }
    };

    /**
     * Outside selection mode, a tap on a file opens the viewer, and header or other non-file cells
     * do nothing. Inside selection mode, a tap toggles either a whole group (header cell) or one
     * file (preview cell). The group header's check mark is kept in step with whether every file
     * of its group is selected, and selection mode ends when nothing remains selected.
     */
    private AdapterView.OnItemClickListener pictureClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (pictureAdapter.selectionMode) {
                Object tag = pictureAdapter.viewCache.get(position).getTag();
                if (tag != null) {
                    if (tag instanceof HeaderHolder) { //单击分组标题图片
                        pictureAdapter.lastHeader = (HeaderHolder) tag;
                        File lastFile = (File) pictureAdapter.items.get(position + 3);
                        for (Map.Entry<String,List<File>> group : pictureAdapter.groupedItems.entrySet()) {
                            List<File> groupItems = group.getValue();
                            if (!groupItems.contains(lastFile)) continue;
                            // A group counts as selected only when every one of its files is in
                            // selectedFiles, so tapping the header of a partly selected group
                            // completes it instead of clearing it.
                            if (pictureAdapter.selectedFiles.containsAll(groupItems)) { //当前处于选中状态则取消
                                pictureAdapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_unchecked);
                                for (int i = 0; i < groupItems.size(); i++) {
                                    File file = groupItems.get(i);
                                    int start = pictureAdapter.items.indexOf(file);
                                    if (pictureAdapter.viewCache.containsKey(start)) {
                                        Object holder = pictureAdapter.viewCache.get(start).getTag();
                                        if (holder != null) {
                                            pictureAdapter.lastPreview = (PreviewHolder) holder;
                                            pictureAdapter.styler.zoomInAndUncheck(pictureAdapter.lastPreview.image, pictureAdapter.lastPreview.checkMark);
                                        }
                                    }
                                    // Each file is removed from selectedFiles whether or not its
                                    // view is cached, so files that are off screen are deselected
                                    // too.
                                    pictureAdapter.selectedFiles.remove(file);
                                }
                            } else if (groupItems.contains(lastFile)) { //当前处于未选状态则选中
                                pictureAdapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_checked);
                                for (int i = 0; i < groupItems.size(); i++) {
                                    File file = groupItems.get(i);
                                    // Files that are already selected are skipped, so they are not
                                    // animated twice or added to the selectedFiles list a second
                                    // time.
                                    if (pictureAdapter.selectedFiles.contains(file)) continue;
                                    int start = pictureAdapter.items.indexOf(file);
                                    if (pictureAdapter.viewCache.containsKey(start)) {
                                        Object holder = pictureAdapter.viewCache.get(start).getTag();
                                        if (holder != null) {
                                            pictureAdapter.lastPreview = (PreviewHolder) holder;
                                            pictureAdapter.styler.zoomOutAndCheck(pictureAdapter.lastPreview.image, pictureAdapter.lastPreview.checkMark);
                                        }
                                    }
                                    pictureAdapter.selectedFiles.add(file);
                                }
                            }
                            break;
                        }
                    } else { //单击非分组标题图片
                        pictureAdapter.lastPreview = (PreviewHolder) tag;
                        File lastFile = (File) pictureAdapter.items.get(position);
                        if (pictureAdapter.selectedFiles.contains(lastFile)) { //当前处于选中状态则取消
                            pictureAdapter.styler.zoomInAndUncheck(pictureAdapter.lastPreview.image, pictureAdapter.lastPreview.checkMark);
                            // This check runs before lastFile is removed further down, so it finds
                            // a group that was fully selected until this tap, and only that
                            // group's header is unchecked.
                            for (Map.Entry<String,List<File>> group : pictureAdapter.groupedItems.entrySet()) {
                                List<File> groupItems = group.getValue();
                                if (!groupItems.contains(lastFile) || !pictureAdapter.selectedFiles.containsAll(groupItems)) continue;
                                // The header cell's index in items is where the group key itself
                                // is stored, so indexOf on the key locates the header view in
                                // viewCache. A header scrolled out of it gets its mark from getView
                                // when it is built again.
                                int cacheKey = pictureAdapter.items.indexOf(group.getKey());
                                if (pictureAdapter.viewCache.containsKey(cacheKey)) {
                                    pictureAdapter.lastHeader = (HeaderHolder) pictureAdapter.viewCache.get(cacheKey).getTag();
                                    pictureAdapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_unchecked);
                                }
                                break;
                            }
                            pictureAdapter.selectedFiles.remove(lastFile);
                        } else { //当前处于未选状态则选中
                            pictureAdapter.styler.zoomOutAndCheck(pictureAdapter.lastPreview.image, pictureAdapter.lastPreview.checkMark);
                            pictureAdapter.selectedFiles.add(lastFile);
                            // Here the add happens before the check, so the header is checked only
                            // when this tap completes its group. For a group of three with two
                            // files already selected, tapping the third checks the header.
                            for (Map.Entry<String,List<File>> group : pictureAdapter.groupedItems.entrySet()) {
                                List<File> groupItems = group.getValue();
                                if (!groupItems.contains(lastFile) || !pictureAdapter.selectedFiles.containsAll(groupItems)) continue;
                                int cacheKey = pictureAdapter.items.indexOf(group.getKey());
                                if (pictureAdapter.viewCache.containsKey(cacheKey)) {
                                    pictureAdapter.lastHeader = (HeaderHolder) pictureAdapter.viewCache.get(cacheKey).getTag();
                                    pictureAdapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_checked);
                                }
                                break;
                            }
                        }
                    }
                    toolbar.setTitle(pictureAdapter.selectedFiles.size() + "/" + pictureAdapter.files.size());
                }
                // This runs even when the tapped cell had no tag, so selection mode ends whenever
                // selectedFiles is empty.
                if (pictureAdapter.selectedFiles.size() == 0) exitSelectionMode();
            } else {
                Object item = pictureAdapter.items.get(position);
                if (item instanceof File) {
                    // The viewer gets the whole file list through a static field and the tapped
                    // file's index within that list. The grid position is not used because grid
                    // positions also count non-file cells such as headers.
                    ViewPictureActivity.pictures = pictureAdapter.files;
                    Intent intent = new Intent("com.mirotix.app.siegetreasure.viewpicture.ViewPictureActivity");
                    intent.putExtra("encPosition", pictureAdapter.files.indexOf(item));
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Allows pull-to-refresh only when the grid is scrolled to its very top, and trims viewCache
     * around the visible range.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Refresh is enabled only when the first child's top is at 0, meaning no part of row
            // zero is scrolled off; a null child also enables it. When position 0 is not the first
            // visible item, the enabled state is left as it was.
            if (firstVisibleItem == 0) {
                View firstView = view.getChildAt(firstVisibleItem);
                if (firstView == null || firstView.getTop() == 0) refreshLayout.setEnabled(true);
                else refreshLayout.setEnabled(false);
            }
            // Drops cached views for the three positions just above the first visible one and for
            // positions first+count+1 to first+count+3 below it. With first 9 and count 12, that
            // removes 6 to 8 and 22 to 24. The click listeners look up cells by position, so this
            // limits them to views near the screen.
            for (int i = firstVisibleItem - 1; i >= firstVisibleItem - 3; i--) {
                if (pictureAdapter.viewCache.containsKey(i)) pictureAdapter.viewCache.remove(i);
            }
            int lastBehind = firstVisibleItem + visibleItemCount;
            for (int j = lastBehind + 1; j <= lastBehind + 3; j++) {
                if (pictureAdapter.viewCache.containsKey(j)) pictureAdapter.viewCache.remove(j);
            }
        }
    };

    /**
     * Runs the channel monitor only while its page, index 0, is selected, and stops it when the
     * user moves to another tab.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            if (position == 0) monitorView.startMonitoring();
            else monitorView.stopMonitoring();
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    /**
     * Serves the prebuilt page views instead of creating new ones. instantiateItem attaches the
     * stored view and returns that view as its own key, destroyItem detaches it, and
     * isViewFromObject compares by identity. The same view objects are reused whenever a page is
     * recreated, so their contents persist.
     */
    private class PagerViewAdapter extends PagerAdapter {

        private List<View> pageViews;
        private List<String> pageTitles;

        public PagerViewAdapter(List<View> pageViews,List<String> pageTitles) {
            this.pageViews = pageViews;
            this.pageTitles = pageTitles;
        }

        @Override
        public void destroyItem(ViewGroup container,int position,Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container,int position) {
            View pageView = pageViews.get(position);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view,Object object) {
            return view == object;
        }
    }

    /**
     * Maps the two radio buttons to the band values 2.4f and 5.0f that the scan filter compares
     * against. Any other id leaves the frequency unchanged.
     */
    private class BandCheckedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group,int checkedId) {
            switch (checkedId) {
                case R.id.rb_24g:
                    monitorView.setCurrentFrequency(2.4f);
                    break;
                case R.id.rb_5g:
                    monitorView.setCurrentFrequency(5.0f);
                    break;
            }
        }
    }


    /**
     * Runs three stages in order on a new thread: ping latency, then about five seconds of
     * download, then five upload attempts. Each stage starts its animation with a positive message
     * (5, 6, 7), stops it with the matching negative one (-5, -6, -7), and posts its result with
     * 8, 9 or 10 after writing resultText. Any exception outside a single upload attempt,
     * including the InterruptedException used for stopping, jumps to the outer catch, which tears
     * down every stage and shows a toast. Message 3 goes first, so the result texts are cleared
     * and the button label is switched before the worker begins.
     */
    private void startSpeedTest() {
        uiHandler.sendEmptyMessage(3);
        testThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    //ping
                    uiHandler.sendEmptyMessage(5);
                    // Sends six echo requests with a three-second deadline and reads the command's
                    // output line by line. Thread.sleep between lines throws InterruptedException
                    // if the thread has been interrupted, which is how a stop ends this stage.
                    Process process = Runtime.getRuntime().exec("ping -c 6 -w 3 " + "www.baidu.com");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    boolean gotResult = false;
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.contains("avg")) {
                            //截取平均延时
                            int start = line.indexOf("/", 20);
                            // Take the summary line rtt min/avg/max/mdev =
                            // 12.345/23.456/34.567/1.234 ms. The first slash at or after index 20
                            // is the one after the minimum, at index 29. The next dot is at 32,
                            // and the substring between them is 23, the integer part of the
                            // average.
                            int end = line.indexOf(".", start);
                            uiHandler.sendEmptyMessage(-5);
                            resultText = line.substring(start + 1,end) + " ms";
                            uiHandler.sendEmptyMessage(8);
                            gotResult = true;
                            break;
                        } else {
                            Thread.sleep(5);
                        }
                    }
                    bufferedReader.close();
                    process.destroy();
                    // When no summary line appears, for example because every reply was lost
                    // before the deadline, the latency is reported as more than the three-second
                    // deadline.
                    if (!gotResult) {
                        uiHandler.sendEmptyMessage(-5);
                        resultText = ">3000 ms";
                        uiHandler.sendEmptyMessage(8);
                    }
                    //下载
                    uiHandler.sendEmptyMessage(6);
                    // These are running totals, so each gauge value is the average rate since the
                    // phase began, not the rate of the latest read. uploadSpeedSum and
                    // uploadCount, declared here, are reset again before the upload stage.
                    long currentTime = 0,startTime,uploadSpeedSum = 0;
                    float currentBytes = 0,uploadCount = 0;
                    int read;
                    InputStream inputStream;
                    // A 1 MiB buffer. A read may return fewer bytes than that, and only the count
                    // it returns is added.
                    byte[] buf = new byte[1048576];
                    //累计下载时间与字节数，跨连接不清零
                    while (currentTime < testDurationMs) {
                        //微信的安装包
                        connection = (HttpURLConnection)new URL("http://dldir1.qq.com/weixin/android/weixin8042android2460.apk").openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setDoInput(true);
                        connection.connect();
                        inputStream = connection.getInputStream();
                        startTime = System.currentTimeMillis();
                        // The gauge is refreshed at most every 500 ms of wall time, with the
                        // schedule restarting at the start time of each connection.
                        long nextGaugeTime = startTime + 500;
                        while ((read = inputStream.read(buf, 0, 1048576)) > 0) {
                            // A stop interrupts this thread, which the blocking reads do not notice.
                            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                            long newTime = System.currentTimeMillis();
                            currentBytes += read;
                            // Only the time between successive reads is added, so the wait for the
                            // first read of each connection, measured from startTime, counts,
                            // while connection setup before getInputStream does not.
                            currentTime += newTime - startTime;
                            if (newTime >= nextGaugeTime) {
                                nextGaugeTime += 500;
                                // speed is in KB/s. For example, 2,048,000 bytes over 1000 ms is
                                // 2048 bytes per ms, which times 1000 and divided by 1024 gives
                                // 2000.
                                speed = (int) (currentBytes / currentTime * 1000 / 1024);
                                uiHandler.sendEmptyMessage(11);
                            }
                            // Going past the limit closes this connection and ends the inner loop,
                            // and the outer loop's condition then fails. If the server ends the
                            // stream before the limit, read returns -1 and the outer loop opens a
                            // fresh connection that keeps adding to the same totals.
                            if (currentTime > testDurationMs) {
                                inputStream.close();
                                connection.disconnect();
                                break;
                            }
                            startTime = newTime;
                        }
                        inputStream.close();
                        connection.disconnect();
                    }
                    // The download result is the last gauge reading, so it reflects the average at
                    // the most recent 500 ms mark rather than a final recomputation. If no mark
                    // was reached, speed keeps whatever value it held before.
                    uiHandler.sendEmptyMessage(-6);
                    resultText = speed + " KB/s";
                    uiHandler.sendEmptyMessage(9);
                    //上传
                    speed = 0;
                    // With speed just set to 0, this zeroes the gauge between the download and
                    // upload stages.
                    uiHandler.sendEmptyMessage(11);
                    uiHandler.sendEmptyMessage(7);
                    byte[] uploadBytes;
                    OutputStream outputStream;
                    long spend;
                    uploadSpeedSum = 0;
                    uploadCount = 0;
                    // The payload repeats a four-character phrase until it has at least 40960
                    // characters, which takes exactly 10240 copies. Under Android's default UTF-8
                    // each of these characters takes three bytes, so fileLength is 122880.
                    StringBuilder s = new StringBuilder("上传测速");
                    while (s.length() < 10240 * 4) s.append("上传测速");
                    uploadBytes = s.toString().getBytes();
                    int fileLength = uploadBytes.length;
                    // This makes five independent POST attempts. A failed attempt is logged and
                    // skipped without aborting the test; a stop ends it before the next attempt.
                    for (int i = 0; i < 5; i++) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        try {
                            connection = (HttpURLConnection)new URL("http://speedtest1.sc.189.cn.prod.hosts.ooklaserver.net:8080/upload?r=0.1234567890").openConnection();
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(5000);
                            connection.setDoOutput(true);
                            outputStream = connection.getOutputStream();
                            startTime = System.currentTimeMillis();
                            outputStream.write(uploadBytes);
                            outputStream.flush();
                            inputStream = connection.getInputStream();
                            spend = System.currentTimeMillis() - startTime;
                            // Rate in KB/s from the bytes sent over the time until the response
                            // stream opened. For example, 122880 bytes in 200 ms gives 122880 *
                            // 1000 / 1024 / 200 = 600. A spend of 0 ms makes this long division
                            // throw ArithmeticException, which the inner catch treats as a failed
                            // attempt.
                            speed = (int) (fileLength * 1000 / 1024 / spend);
                            // Here uploadCount counts successful attempts and uploadSpeedSum sums
                            // their per-attempt speeds, so the reported upload figure is the mean
                            // of those speeds.
                            uploadCount++;
                            uploadSpeedSum += speed;
                            uiHandler.sendEmptyMessage(11);
                            outputStream.close();
                            inputStream.close();
                            connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    uiHandler.sendEmptyMessage(-7);
                    // uploadCount is a float, so this is float division. If every attempt fails, 0
                    // is divided by 0, which gives NaN, and the int cast turns NaN into 0 KB/s.
                    resultText = (int) (uploadSpeedSum / uploadCount) + " KB/s";
                    uiHandler.sendEmptyMessage(10);
                    uiHandler.sendEmptyMessage(-3);
                    // closes the stop dialog of a stop pressed during the last upload attempt
                    uiHandler.sendEmptyMessage(-13);
                    testing = false;
                } catch (Exception e) {
                    // Stops all three stage animations without tracking which one was running,
                    // closes both progress dialogs, resets the button and gauge through -3, and
                    // ends with a toast.
                    e.printStackTrace();
                    testing = false;
                    if (connection != null) connection.disconnect();
                    uiHandler.sendEmptyMessage(-12);
                    uiHandler.sendEmptyMessage(-5);
                    uiHandler.sendEmptyMessage(-6);
                    uiHandler.sendEmptyMessage(-7);
                    uiHandler.sendEmptyMessage(-3);
                    uiHandler.sendEmptyMessage(-13);
                    toastMessage = "测试未完成";
                    uiHandler.sendEmptyMessage(0);
                }
            }
        });
        testThread.start();
        testing = true;
    }

    /**
     * This reads view positions, so it is deferred until the first start click, when layout is
     * done. distance is the horizontal distance between the two circles.
     */
    private void initAnimators() {
        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_alpha);

        float distance = animCircleRight.getX()-animCircleLeft.getX();
        // Example: with the left circle at x 100 and the right one at 600, distance is 500, and
        // every animator moves the left circle's leftMargin between 0 and 500 pixels.
        delayAnimator = ValueAnimator.ofFloat(0,distance);
        delayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated float is truncated to whole pixels and written back as the left
                // margin. setLayoutParams then causes the relayout that moves the circle.
                int currentValue = ((Float) animation.getAnimatedValue()).intValue();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) animCircleLeft.getLayoutParams();
                lp.leftMargin = currentValue;
                animCircleLeft.setLayoutParams(lp);
            }
        });
        delayAnimator.setDuration(800);
        delayAnimator.setInterpolator(new LinearInterpolator());
        // The delay animation sweeps back and forth, while download (distance to 0) and upload
        // (0 to distance) restart from the same end on each pass.
        delayAnimator.setRepeatCount(ValueAnimator.INFINITE);
        delayAnimator.setRepeatMode(ValueAnimator.REVERSE);

        downloadAnimator = ValueAnimator.ofFloat(distance,0);
        downloadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = ((Float) animation.getAnimatedValue()).intValue();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) animCircleLeft.getLayoutParams();
                lp.leftMargin = currentValue;
                animCircleLeft.setLayoutParams(lp);
            }
        });
        downloadAnimator.setDuration(600);
        downloadAnimator.setInterpolator(new LinearInterpolator());
        downloadAnimator.setRepeatCount(ValueAnimator.INFINITE);

        uploadAnimator = ValueAnimator.ofFloat(0,distance);
        uploadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = ((Float) animation.getAnimatedValue()).intValue();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) animCircleLeft.getLayoutParams();
                lp.leftMargin = currentValue;
                animCircleLeft.setLayoutParams(lp);
            }
        });
        uploadAnimator.setDuration(600);
        uploadAnimator.setInterpolator(new LinearInterpolator());
        uploadAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * Inflates the three page layouts with the pager as parent only for layout parameters, with
     * attach set to false because PagerViewAdapter attaches them later. It wires their listeners
     * and fills pageViews and pageTitles. pager must already be set, which onActivityCreated
     * ensures. The circles and arrows start invisible and appear only through the handler's stage
     * messages.
     */
    private void initViews() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //channel wifi monitor view page
        View wifiMonitorView = inflater.inflate(R.layout.layout_wifi_monitor,pager,false);
        monitorView = wifiMonitorView.findViewById(R.id.wifiMonitorTextureView);
        bandRadioGroup = wifiMonitorView.findViewById(R.id.rg_wifi_monitor);
        bandRadioGroup.setOnCheckedChangeListener(new BandCheckedListener());
        filterButton = wifiMonitorView.findViewById(R.id.ib_wifi_filter);
        filterButton.setOnClickListener(clickListener);

        //speed test page
        View speedTestView = inflater.inflate(R.layout.layout_speed_test,pager,false);
        speedGauge = speedTestView.findViewById(R.id.speedTestView);
        delayLayout = speedTestView.findViewById(R.id.ll_delay);
        downloadLayout = speedTestView.findViewById(R.id.ll_download);
        uploadLayout = speedTestView.findViewById(R.id.ll_upload);
        delayText = speedTestView.findViewById(R.id.tv_delay);
        downloadText = speedTestView.findViewById(R.id.tv_download);
        uploadText = speedTestView.findViewById(R.id.tv_upload);

        startButton = speedTestView.findViewById(R.id.bt_begin_speedtest);
        startButton.setOnClickListener(clickListener);

        animCircleLeft = speedTestView.findViewById(R.id.c1);
        animCircleLeft.setVisibility(View.INVISIBLE);
        animCircleRight = speedTestView.findViewById(R.id.c2);
        animCircleRight.setVisibility(View.INVISIBLE);
        animArrowLeft = speedTestView.findViewById(R.id.left);
        animArrowLeft.setVisibility(View.INVISIBLE);
        animArrowRight = speedTestView.findViewById(R.id.right);
        animArrowRight.setVisibility(View.INVISIBLE);

        //wifi map page
        View wifiMapView = inflater.inflate(R.layout.layout_wifi_map,pager,false);

        refreshLayout = wifiMapView.findViewById(R.id.srl_wifi_map);
        welcomeView = wifiMapView.findViewById(R.id.sv_welcome_wifi_map);
        mapGrid = wifiMapView.findViewById(R.id.gridView_wifi_map);
        mapFab = wifiMapView.findViewById(R.id.fab_wifi_map);
        // The adapter reads pictures from the map directory, and updateEmptyView right after it
        // picks the welcome view or the grid based on the file count.
        pictureAdapter = new PreviewAdapter(getActivity(), FileUtils.WIFI_MAP_DIR);
        updateEmptyView();
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        // Pull-to-refresh locks paging and reloads. After a fixed 1 s delay, message 4 stops the
        // spinner and unlocks paging again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pager.setCanScroll(false);
                refreshPictures();
                uiHandler.sendEmptyMessageDelayed(4, 1000);
            }
        });
        mapGrid.setAdapter(pictureAdapter);
        mapGrid.setOnScrollListener(scrollListener);
        mapGrid.setOnItemClickListener(pictureClickListener);
        mapGrid.setOnItemLongClickListener(pictureLongClickListener);
        mapFab.setOnClickListener(clickListener);

        pageViews = new ArrayList<>();
        pageViews.add(wifiMonitorView);
        pageViews.add(speedTestView);
        pageViews.add(wifiMapView);
        pageTitles = new ArrayList<>();
        pageTitles.add(getString(R.string.channel_monitor));
        pageTitles.add(getString(R.string.speed_test));
        pageTitles.add(getString(R.string.wifi_map));
    }

    /**
     * Shared by the map button, the filter button, the start button and the toolbar's navigation
     * button, and dispatched on view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // On Android 6.0 and later, if either storage or camera permission is missing, an
                // explanation dialog comes first and nothing else happens on this tap. Its
                // positive button requests both permissions through the activity with request code
                // 7, so the result is delivered to the activity, not to this fragment.
                case R.id.fab_wifi_map:
                    //动态获取权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                            || getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("请允许攻城宝使用存储、相机权限")
                                .setMessage("为了便于您绘制WIFI地图，绘制底图,绘制工程图拍摄底图等操作。我们需要访问设备上的照片、媒体内容，以及获取相机权限进行底图的拍摄和视频录制。您也可以通过\"设置-隐私设置\"等查看更多的权限说明和进行相应的设置。")
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, 7);
                                    }
                                }).show();
                    } else {
                        // While selecting, the button ends selection mode instead of opening the
                        // drawing screen. The drawing screen is started for a result, so
                        // onActivityResult can reload the grid when it returns RESULT_OK.
                        if (toolbar.getVisibility() == View.VISIBLE) {
                            exitSelectionMode();
                        } else {
                            //启动wifimap activity
                            startActivityForResult(new Intent("com.mirotix.app.siegetreasure.fragmentwifi.WifiMapDrawnActivity"),
                                    requestCodeWifiMap);
                            getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                        }
                    }
                    break;

                //wifi monitor view
                case R.id.ib_wifi_filter:
                    // Wi-Fi is switched on if needed before scanning. On 6.0 and later the scan is
                    // skipped when location is off or coarse location is not granted, and a dialog
                    // offers the location settings instead.
                    if (!wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!LocationUtils.isLocationEnabled(getActivity())
                                || getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("位置信息已关闭").setMessage("从 Android 6.0 之后，在某些情况下软件无法在位置信息关闭的状态下扫描Wi-Fi。")
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    }).show();
                            break;
                        }
                    }

                    // Scanning runs on its own thread. It hands the parallel lists to the handler
                    // through message 2, or shows a toast through message 0 when no network of the
                    // chosen band is found. startScan only requests a new scan, and getScanResults
                    // returns the latest results the system already holds.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!bssids.isEmpty()) bssids.clear();
                            if (!ssids.isEmpty()) ssids.clear();
                            wifiManager.startScan();
                            scanResults = wifiManager.getScanResults();
                            for (int i = 0; i < scanResults.size(); i++) {
                                currentScanResult = scanResults.get(i);
                                // ScanResult.frequency is in MHz, so 2.4 GHz channels fall below
                                // 3000 and 5 GHz channels above 5000. frequency is compared
                                // to the same float literals that BandCheckedListener assigns.
                                if (monitorView.frequency == 2.4f && currentScanResult.frequency < 3000
                                        || monitorView.frequency == 5.0f && currentScanResult.frequency > 5000) {
                                    bssids.add(currentScanResult.BSSID);
                                    ssids.add(currentScanResult.SSID);
                                }
                            }
                            if (!bssids.isEmpty()) {
                                uiHandler.sendEmptyMessage(2);
                            } else {
                                toastMessage = "未扫描到可用信号！";
                                uiHandler.sendEmptyMessage(0);
                            }
                        }
                    }).start();
                    break;

                //speed test view
                case R.id.bt_begin_speedtest:
                    if (delayAnimator == null) {
                        initAnimators();
                    }
                    // The same button stops a running test.
                    if (testing) {
                        stopSpeedTest();
                    } else {
                        ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        // Only Wi-Fi starts the test at once. A mobile network whose subtype name
                        // contains LTE asks for confirmation in a dialog built once and reused.
                        // Any other connected network, or no network, only shows a toast.
                        if (networkInfo != null && networkInfo.isAvailable()) {
                            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) { //WiFi network
                                startSpeedTest();
                            } else if (networkInfo.getSubtypeName().contains("LTE")) { //4G network
                                if (networkWarningDialog == null) {
                                    TextView textView = new TextView(getActivity());
                                    textView.setText("建议使用WIFI测试，土豪请随意 \uD83D\uDE00");
                                    textView.setGravity(Gravity.CENTER);
                                    networkWarningDialog = new AlertDialog.Builder(getActivity())
                                            .setTitle("正在使用4G网络，是否继续测试？").setView(textView)
                                            .setNegativeButton("取消", null)
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startSpeedTest();
                                                }
                                            }).create();
                                }
                                networkWarningDialog.show();
                            } else { //other network
                                toastMessage = "非WIFI下仅对4G网络开放！";
                                uiHandler.sendEmptyMessage(0);
                            }
                        } else {
                            toastMessage = "网络不可用！";
                            uiHandler.sendEmptyMessage(0);
                        }
                    }
                    break;

                // The toolbar navigation button has no id; it shares this listener and leaves
                // selection mode here.
                case View.NO_ID:
                    exitSelectionMode();
                    break;
            }
        }
    };

    /**
     * Reloads the adapter's files and then recomputes whether the welcome view or the grid is
     * shown, so the empty state follows deletions and new drawings.
     */
    private void refreshPictures() {
        pictureAdapter.reload();
        updateEmptyView();
    }

    /**
     * An empty file list shows the welcome view in place of the grid.
     */
    private void updateEmptyView() {
        if (pictureAdapter.files.size() == 0) {
            welcomeView.setVisibility(View.VISIBLE);
            mapGrid.setVisibility(View.GONE);
        } else {
            welcomeView.setVisibility(View.GONE);
            mapGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses everything a long press set up: the adapter's selection state, the toolbar,
     * pull-to-refresh and pager scrolling. It is reached from back, the toolbar navigation button,
     * the map button, both menu actions and deselecting the last item.
     */
    private void exitSelectionMode() {
        pictureAdapter.exitSelectionMode();
        toolbar.setVisibility(View.GONE);
        refreshLayout.setEnabled(true);
        pager.setCanScroll(true);
    }

    /**
     * The worker sees the interrupt at its next download read or upload attempt, ends through its
     * catch block and clears the stop dialog (-13); it clears it too when it finishes anyway.
     */
    private void stopSpeedTest() {
        // Message 13 shows the stop dialog before the interrupt is sent, and the worker's -13
        // closes it. testing is cleared at once, so the button's next tap takes the start branch
        // without waiting for the worker to finish.
        uiHandler.sendEmptyMessage(13);
        //测试线程Thread的终止
        testThread.interrupt();
        testing = false;
    }

    /**
     * Lets the host activity route back presses here. It returns true when back was used to leave
     * selection mode and false when the fragment did not handle it.
     */
    public boolean handleBackPressed(){
        if (toolbar.getVisibility() == View.VISIBLE) {
            exitSelectionMode();
            return true;
        }
        return false;
    }

    /**
     * Stops the monitor when the fragment is hidden. When the fragment is shown again, the monitor
     * restarts only if its page is current and it reports its layout as ready.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            //fragment被切换到后台
            if (monitorView.isRunning()) monitorView.stopMonitoring();
        } else {
            //fragment显示在前台
            if (pager.getCurrentItem() == 0 && monitorView.isLayoutReady()) monitorView.startMonitoring();
        }
    }

    /**
     * Main-thread side of every worker handoff, keyed by message code: positive codes start a
     * stage or show something, and the matching negative codes stop or dismiss it. A Handler built
     * without a looper argument binds to the looper of the thread that creates the fragment. Cases
     * 0 and 8 to 11 read the shared fields when the message is handled, not when it was sent.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -13: //关闭停止测试对话框
                    if (stopDialog != null && stopDialog.isShowing()) stopDialog.dismiss();
                    break;
                case -12: //关闭解析服务器对话框
                    if (resolveDialog != null && resolveDialog.isShowing()) resolveDialog.dismiss();
                    break;
                case -7: //停止上传动画
                    uploadLayout.clearAnimation();
                    uploadAnimator.cancel();
                    animCircleLeft.setVisibility(View.INVISIBLE);
                    animArrowRight.setVisibility(View.INVISIBLE);
                    break;
                case -6: //停止下载动画
                    downloadLayout.clearAnimation();
                    downloadAnimator.cancel();
                    animCircleLeft.setVisibility(View.INVISIBLE);
                    animArrowLeft.setVisibility(View.INVISIBLE);
                    break;
                case -5: //停止延时动画
                    delayLayout.clearAnimation();
                    delayAnimator.cancel();
                    animCircleLeft.setVisibility(View.INVISIBLE);
                    animArrowLeft.setVisibility(View.INVISIBLE);
                    animArrowRight.setVisibility(View.INVISIBLE);
                    break;
                case -3: //测速结束
                    // Zeroes the gauge by posting 11 back to this handler, so the reset is drawn
                    // after the current message.
                    speed = 0;
                    uiHandler.sendEmptyMessage(11);
                    startButton.setText("开始测速");
                    break;
                case 0: //提示信息
                    Toast.makeText(getActivity(),toastMessage,Toast.LENGTH_SHORT).show();
                    break;
                case 2: //选择要显示的信号
                    // The filter is cleared before the dialog opens, so each dialog starts with
                    // nothing checked, matching the all-false checked array. Cancel clears
                    // whatever was ticked, and OK keeps the filter as the ticks built it.
                    if (!monitorView.bssidFilter.isEmpty()) monitorView.bssidFilter.clear();
                    new AlertDialog.Builder(getActivity())
                            .setTitle("选择要显示的信号（不选则显示全部）")
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) { //i是点击的按钮的ID
                                    if (!monitorView.bssidFilter.isEmpty()) monitorView.bssidFilter.clear();
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setMultiChoiceItems(ssids.toArray(new String[ssids.size()]), new boolean[bssids.size()], new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // which indexes both lists, so the BSSID added or removed is
                                    // the one belonging to the ticked SSID.
                                    if (isChecked) monitorView.bssidFilter.add(bssids.get(which));
                                    else monitorView.bssidFilter.remove(bssids.get(which));
                                }
                            })
                            .show();
                    break;
                case 3: //开始测速
                    delayText.setText("");
                    downloadText.setText("");
                    uploadText.setText("");
                    startButton.setText("停止测速");
                    break;
                case 4: //刷新完成
                    refreshLayout.setRefreshing(false);
                    pager.setCanScroll(true);
                    break;
                case 5: //开始延时测试动画
                    delayLayout.startAnimation(fadeAnimation);
                    animCircleLeft.setVisibility(View.VISIBLE);
                    animArrowLeft.setVisibility(View.VISIBLE);
                    animArrowRight.setVisibility(View.VISIBLE);
                    delayAnimator.start();
                    break;
                case 6: //开始下载测试动画
                    downloadLayout.startAnimation(fadeAnimation);
                    animCircleLeft.setVisibility(View.VISIBLE);
                    animArrowLeft.setVisibility(View.VISIBLE);
                    downloadAnimator.start();
                    break;
                case 7: //开始上传测试动画
                    uploadLayout.startAnimation(fadeAnimation);
                    animCircleLeft.setVisibility(View.VISIBLE);
                    animArrowRight.setVisibility(View.VISIBLE);
                    uploadAnimator.start();
                    break;
                case 8:
                    delayText.setText(resultText);
                    break;
                case 9:
                    downloadText.setText(resultText);
                    break;
                case 10:
                    uploadText.setText(resultText);
                    break;
                case 11: //显示当前速度
                    speedGauge.setSpeed(speed);
                    break;
                case 12:
                    if (resolveDialog == null) {
                        resolveDialog = ProgressDialog.show(getActivity(), "", "正在解析最近的服务器地址...", false);
                    } else {
                        resolveDialog.show();
                    }
                    break;
                case 13:
                    if (stopDialog == null) {
                        stopDialog = ProgressDialog.show(getActivity(), "", "正在停止测试...", false);
                    } else {
                        stopDialog.show();
                    }
                    break;
            }
        }
    };

    /**
     * Connects the fragment to views owned by the activity: the selection toolbar, the pager and
     * the tabs are found through the activity, not through this fragment's own layout. pager is
     * looked up before initViews because the pages are inflated against it, and the adapter is set
     * only after initViews has filled pageViews and pageTitles. An offscreen limit of 2 keeps all
     * three pages attached from any tab.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //获取WifiManager
        wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        toolbar = getActivity().findViewById(R.id.toolbar_wifi_map);
        toolbar.inflateMenu(R.menu.menu_preview_toobar);
        // The navigation button has no id, so clickListener handles it in its NO_ID case.
        toolbar.setNavigationOnClickListener(clickListener);
        toolbar.setOnMenuItemClickListener(menuClickListener);
        //ViewPager 子页面
        pager = getActivity().findViewById(R.id.container_wifi);
        //缓存的page数量
        pager.setOffscreenPageLimit(2);
        initViews();
        PagerAdapter pagerAdapter = new PagerViewAdapter(pageViews,pageTitles);
        //设置ViewPager的适配器，即放入相应的内容
        pager.setAdapter(pagerAdapter);
        TabLayout tabLayout = getActivity().findViewById(R.id.tabs_wifi);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        //将上面两个控件关联，并且ViewPager会对应适配器中的getPageTitle()方法得到的选项卡的名称。
        tabLayout.setupWithViewPager(pager);
        //为ViewPager添加滑动事件，滑动时开启监测
        pager.addOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Inflates only the fragment's own layout; the pages are built later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi, container, false);
    }

    /**
     * Reloads the grid only after a successful return from the drawing screen started with
     * requestCodeWifiMap.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == requestCodeWifiMap) refreshPictures();
    }

    /**
     * Stops the monitor if it is running, then blocks the main thread for 100 ms before the
     * platform's own pause handling. An interrupt during that wait is only logged.
     */
    @Override
    public void onPause() {
        if (monitorView.isRunning()) monitorView.stopMonitoring();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

}
