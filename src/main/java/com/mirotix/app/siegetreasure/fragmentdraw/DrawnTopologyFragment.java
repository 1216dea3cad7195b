/*
 * Shows the saved topology images from FileUtils.TOPOLOGY_DIR in a grid backed by PreviewAdapter,
 * with pull-to-refresh, a placeholder when no files exist, and a floating button that opens the
 * drawing screen. A long press on a cell enters selection mode: the toolbar appears, refresh is
 * turned off, and taps then toggle single images or whole header groups. The fragment and its
 * inner listeners share the adapter's selectedFiles, viewCache, items and groupedItems. The
 * toolbar menu shares or deletes the selection, and the exit paths shown call exitSelectionMode so
 * the adapter, toolbar and refresh state reset together. All views are looked up in
 * onActivityCreated, so every listener relies on it having run first.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.gallery.FileUtils;
import app.gallery.HeaderHolder;
import app.gallery.PreviewAdapter;
import app.gallery.PreviewHolder;

import com.mirotix.app.siegetreasure.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @classname：DrawnTopologyFragment
 * @describe：已绘制拓扑图的画廊
 */
public class DrawnTopologyFragment extends Fragment {

    // Toolbar选择工具条控件
    private Toolbar toolbar;
    // 浮动动作按钮(fab)
    private FloatingActionButton fab;
    // 下拉刷新
    private SwipeRefreshLayout refreshLayout;
    // 网格视图
    private GridView gridView;
    // 适配器
    private PreviewAdapter adapter;
    // 列表为空时显示
    private LinearLayout emptyView;
    // 保存要分享的文件uri
    private List<Uri> shareUris;

    /**
     * Toolbar的OnMenuItemClickListener
     */
    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        // Handles the share and delete items that onActivityCreated inflates into the selection
        // toolbar; any other item falls through and is still reported as handled.
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.share:
                    // The list is created on first use and then reused, so it is cleared below
                    // before each share; otherwise files from an earlier share would be sent
                    // again.
                    if (shareUris == null) {
                        shareUris = new ArrayList<>();
                    }

                    // shareUris清空
                    shareUris.clear();
                    // 取得要分享的图片uri
                    for (int i = 0; i < adapter.selectedFiles.size(); i++) {
                        // URIs are added in the order of adapter.selectedFiles, which is the order
                        // the user picked the images.
                        shareUris.add(FileUtils.toUri(getActivity(), adapter.selectedFiles.get(i)));
                    }

                    // 隐式跳转到多张图片分享
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/*");
                    // The cast holds because shareUris is only ever assigned the ArrayList created
                    // above.
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) shareUris);
                    // Without this read grant the receiving app could not open the URIs that
                    // FileUtils.toUri produced.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "发送图片到："));

                    // 退出选择模式
                    exitSelectionMode();
                    break;
                // Nothing is deleted until OK is pressed; cancel leaves selection mode and the
                // selection unchanged.
                case R.id.delete:
                    // 弹出AlertDialog确定删除
                    new AlertDialog.Builder(getActivity()).setTitle("确定删除？").setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // For each selected file, the image is deleted along with the
                                    // .0 and .1 files of the same base name in the TOPOLOGY_DIR
                                    // directory. Companions are removed only if the image itself
                                    // still exists.
                                    for (int i = 0; i < adapter.selectedFiles.size(); i++) {
                                        // 删除文件以及同名的 .0、.1 文件
                                        File file = adapter.selectedFiles.get(i);
                                        if (file.exists()) {
                                            file.delete();
                                            String name = file.getName();
                                            // Strips the extension at the last dot, for example
                                            // net.png gives net, so net.0 and net.1 are the
                                            // companion names looked up next.
                                            name = name.substring(0, name.lastIndexOf("."));
                                            // The directory is created again for each file;
                                            // createDirectory returns the File whether or not
                                            // mkdirs made anything.
                                            File topologyDir = createDirectory(FileUtils.TOPOLOGY_DIR);
                                            File companion = new File(topologyDir, name + ".0");
                                            if (companion.exists()) {
                                                companion.delete();
                                            }
                                            companion = new File(topologyDir, name + ".1");
                                            if (companion.exists()) {
                                                companion.delete();
                                            }
                                        }
                                    }
                                    // 退出选择模式
                                    exitSelectionMode();
                                    // 重新加载文件
                                    reloadFiles();
                                }
                            }).show();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * SwipeRefreshLayout的OnRefreshListener
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The reload runs synchronously on this thread, and the delayed message then stops the
            // spinner, so the indicator stays visible for about one second after each pull.
            reloadFiles();
            handler.sendEmptyMessageDelayed(3, 1000);
        }
    };

    /**
     * 下拉刷新时延时退出下拉刷新状态
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 3, the one posted by refreshListener, is handled; any other
            // message is ignored.
            if (msg.what == 3) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * 导航按钮退出选择模式，浮动按钮启动绘制
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toolbar's navigation icon has no view id, so View.NO_ID identifies it here,
            // while the floating button is matched by R.id.fab_drawn; both share this one
            // listener.
            switch (v.getId()) {
                case View.NO_ID:
                    // 退出选择模式
                    exitSelectionMode();
                    break;
                case R.id.fab_drawn:
                    // 判断是否获取相应权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)) {
                        // 询问是否获取权限
                        new AlertDialog.Builder(getActivity()).setTitle("请允许攻城宝使用存储、相机权限").setMessage("为便于您绘制WIFI地图，绘制底图，绘制工程图拍摄底图等操作。我们需要访问您设备上的照片、媒体内容，以及获取相机权限进行底图的拍摄和视频录制。您也可以通过\"设置-隐私设置\"等查看更多的权限说明和进行相应的设置。").setNegativeButton(android.R.string.cancel, null).setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            // requestPermissions exists only from API level M, which is why this
                            // callback is marked for that level; the dialog is only built when the
                            // version check above passed.
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 获取权限
                                getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 7);
                            }
                        }).show();
                        // The drawing screen is not opened on this tap; once both storage and
                        // camera are granted, a later tap gets past the check.
                        return;
                    }

                    // 退出选择模式
                    if (toolbar.getVisibility() == View.VISIBLE) {
                        // Toolbar visibility serves as the fragment's selection-mode flag, so a
                        // visible toolbar means a selection must be cleared before leaving.
                        exitSelectionMode();
                    }

                    // 启动绘制拓扑图的Activity
                    Intent intent = new Intent("com.mirotix.app.siegetreasure.fragmentdraw.DrawnTopologyActivity");
                    // The screen is started by action string with request code 2, and
                    // onActivityResult reloads the grid when it returns RESULT_OK.
                    startActivityForResult(intent, 2);
                    // 动画过渡
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the child views are found later through the activity in
        // onActivityCreated.
        return inflater.inflate(R.layout.fragment_draw, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 获取控件
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_drawn);
        // This menu supplies the share and delete ids that menuClickListener switches on.
        toolbar.inflateMenu(R.menu.menu_preview_toobar);
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_drawn);
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_drawn);

        // 绑定监听器
        toolbar.setNavigationOnClickListener(navClickListener);
        toolbar.setOnMenuItemClickListener(menuClickListener);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        refreshLayout.setOnRefreshListener(refreshListener);
        fab.setOnClickListener(navClickListener);

        // 设置适配器
        gridView = (GridView) getActivity().findViewById(R.id.gridView_drawn_topological);
        emptyView = (LinearLayout) getActivity().findViewById(R.id.ll_welcome_drawn_topology);
        // updateEmptyState reads adapter.files, so the adapter must exist before that call and
        // before it is attached to the grid.
        adapter = new PreviewAdapter(getActivity(), FileUtils.TOPOLOGY_DIR);
        updateEmptyState();
        gridView.setAdapter(adapter);

        // 绑定监听器
        gridView.setOnScrollListener(new ScrollListener(adapter));
        gridView.setOnItemClickListener(new ItemClickListener(adapter));
        gridView.setOnItemLongClickListener(new LongClickListener(adapter));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, so a RESULT_OK from either launch of the drawing screen, new
        // or opened from the grid, triggers a reload.
        switch (resultCode) {
            case Activity.RESULT_OK:
                reloadFiles();
                break;
            case Activity.RESULT_CANCELED:
            default:
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Leaves selection mode when the fragment is hidden, so the toolbar is not still showing a
        // stale selection when it is shown again.
        if (hidden && toolbar.getVisibility() == View.VISIBLE) {
            exitSelectionMode();
        }
    }

    /**
     * GridView的OnScrollListener
     */
    private class ScrollListener implements GridView.OnScrollListener {

        /**
         * The same adapter instance as the fragment's field, passed in so the listener works on
         * its viewCache.
         */
        private PreviewAdapter adapter;

        public ScrollListener(PreviewAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Refresh is allowed only when the first cell sits exactly at the top; when
            // firstVisibleItem is 0, child 0 is that cell, and a null child also counts as at the
            // top.
            if (firstVisibleItem == 0) {
                View firstView = view.getChildAt(firstVisibleItem);
                refreshLayout.setEnabled((firstView == null || firstView.getTop() == 0));
            }

            // 清缓存
            int beforeStart = firstVisibleItem - 1;
            // Removes cached views one to three positions outside the visible range on each side;
            // with firstVisibleItem 10 and 6 visible cells it drops 9, 8, 7 and 17, 18, 19, while
            // 16, just past the last visible cell 15, is kept.
            int beforeEnd = firstVisibleItem - 3;
            int afterStart = firstVisibleItem + visibleItemCount + 1;
            int afterEnd = firstVisibleItem + visibleItemCount + 3;

            for (int i = beforeStart; i >= beforeEnd; i--) {
                if (adapter.viewCache.containsKey(i)) {
                    adapter.viewCache.remove(i);
                }
            }

            for (int i = afterStart; i <= afterEnd; i++) {
                if (adapter.viewCache.containsKey(i)) {
                    adapter.viewCache.remove(i);
                }
            }
        }
    }

    /**
     * GridView的OnItemLongClickListener
     */
    private class LongClickListener implements GridView.OnItemLongClickListener {

        private PreviewAdapter adapter;

        public LongClickListener(PreviewAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press during selection mode does nothing, yet true is still returned so the
            // press is consumed and no item click follows.
            if (!adapter.selectionMode) {
                Object tag = adapter.viewCache.get(position).getTag();

                // A cached view without a tag starts no selection, but the long press is still
                // consumed.
                if (tag != null) {
                    // 进入选择模式
                    adapter.enterSelectionMode();
                    if (tag instanceof HeaderHolder) {
                        adapter.lastHeader = (HeaderHolder) tag;
                        adapter.styler.slideInHeader(adapter.lastHeader.title, adapter.lastHeader.checkMark);

                        for (Map.Entry<String, List<File>> group : adapter.groupedItems.entrySet()) {
                            List<File> val = group.getValue();
                            // Assumes the header's first file lies three items after the header in
                            // adapter.items; the group holding that file is the one selected in
                            // full.
                            Object f = adapter.items.get(position + 3);
                            if (val.contains(f)) {
                                adapter.selectedFiles.addAll(val);
                                for (int i = 0; i < val.size(); i++) {
                                    f = val.get(i);
                                    int index = adapter.items.indexOf(f);
                                    // Only members whose views are cached get the check animation;
                                    // the others are added to selectedFiles without one.
                                    if (adapter.viewCache.containsKey(index)) {
                                        PreviewHolder holder = (PreviewHolder) adapter.viewCache.get(index).getTag();
                                        adapter.styler.zoomOutAndCheck(holder.image, holder.checkMark);
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        // Long press on an image: it is animated as checked and becomes the first
                        // entry of the new selection.
                        adapter.lastPreview = (PreviewHolder) tag;
                        adapter.styler.zoomOutAndCheck(adapter.lastPreview.image, adapter.lastPreview.checkMark);
                        File f = (File) adapter.items.get(position);
                        adapter.selectedFiles.add(f);
                        for (Map.Entry<String, List<File>> group : adapter.groupedItems.entrySet()) {
                            List<File> val = group.getValue();
                            // Uses == rather than equals, so this matches only when the group
                            // holds the very same File object as adapter.items.
                            if (val.size() == 1 && f == val.get(0)) {
                                // Only for a one-file group: the file is the group's first, so its
                                // header is three items back. Selecting it completes the group, so
                                // the header gets checked too. A header not built yet reads the
                                // selection when getView builds it.
                                int index = position - 3;
                                if (adapter.viewCache.containsKey(index)) {
                                    adapter.lastHeader = (HeaderHolder) adapter.viewCache.get(index).getTag();
                                    adapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_checked);
                                }
                            }
                        }
                    }
                    // The toolbar is shown and pull-to-refresh disabled so a reload cannot run
                    // while a selection is open.
                    toolbar.setVisibility(View.VISIBLE);
                    refreshLayout.setEnabled(false);
                    // Shows selected over total files, for example 2/7 after one long press
                    // selected a two-file group out of seven files.
                    toolbar.setTitle(adapter.selectedFiles.size() + "/" + adapter.files.size());
                }
            }
            return true;
        }
    }

    /**
     * GridView的OnItemClickListener
     */
    private class ItemClickListener implements GridView.OnItemClickListener {

        private PreviewAdapter adapter;

        public ItemClickListener(PreviewAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps toggle selection while selection mode is on; otherwise they open the tapped
            // drawing.
            if (adapter.selectionMode) {
                Object tag = adapter.viewCache.get(position).getTag();

                if (tag != null) {
                    if (tag instanceof HeaderHolder) {
                        adapter.lastHeader = (HeaderHolder) tag;
                        // As in the long-press handler, the first file of the tapped header's
                        // group is taken to lie three items after the header.
                        File f = (File) adapter.items.get(position + 3);
                        for (Map.Entry<String, List<File>> group : adapter.groupedItems.entrySet()) {
                            List<File> val = group.getValue();
                            // A fully selected group is cleared in full; a partly selected or
                            // unselected group falls to the next branch and is completed.
                            if (val.contains(f) && adapter.selectedFiles.containsAll(val)) {
                                adapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_unchecked);

                                for (int i = 0; i < val.size(); i++) {
                                    File member = val.get(i);
                                    int index = adapter.items.indexOf(member);
                                    if (adapter.viewCache.containsKey(index)) {
                                        PreviewHolder holder = (PreviewHolder) adapter.viewCache.get(index).getTag();
                                        if (holder != null) {
                                            adapter.lastPreview = holder;
                                            adapter.styler.zoomInAndUncheck(adapter.lastPreview.image, adapter.lastPreview.checkMark);
                                        }
                                    }
                                    // Removal happens for every member, including those whose
                                    // views are not cached and so got no animation.
                                    adapter.selectedFiles.remove(member);
                                }
                                break;
                            } else if (val.contains(f)) {
                                adapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_checked);

                                for (int i = 0; i < val.size(); i++) {
                                    File member = val.get(i);
                                    // Members already selected are skipped, so no file is added
                                    // twice and none is animated again.
                                    if (!adapter.selectedFiles.contains(member)) {
                                        int index = adapter.items.indexOf(member);
                                        if (adapter.viewCache.containsKey(index)) {
                                            PreviewHolder holder = (PreviewHolder) adapter.viewCache.get(index).getTag();
                                            if (holder != null) {
                                                adapter.lastPreview = holder;
                                                adapter.styler.zoomOutAndCheck(adapter.lastPreview.image, adapter.lastPreview.checkMark);
                                            }
                                        }
                                        adapter.selectedFiles.add(member);
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        adapter.lastPreview = (PreviewHolder) tag;
                        File f = (File) adapter.items.get(position);
                        // Tapping a selected image deselects it; the group header is unchecked
                        // only when the group was complete before this tap.
                        if (adapter.selectedFiles.contains(f)) {
                            adapter.styler.zoomInAndUncheck(adapter.lastPreview.image, adapter.lastPreview.checkMark);
                            for (Map.Entry<String, List<File>> group : adapter.groupedItems.entrySet()) {
                                List<File> val = group.getValue();
                                if (val.contains(f) && adapter.selectedFiles.containsAll(val)) {
                                    // Here the header is found by looking up the group key itself
                                    // in adapter.items, not by the three-item offset. The group
                                    // must be fully selected before f is removed, because removing
                                    // f breaks the full selection. A header not built yet reads the
                                    // selection when getView builds it.
                                    int index = adapter.items.indexOf(group.getKey());
                                    if (adapter.viewCache.containsKey(index)) {
                                        adapter.lastHeader = (HeaderHolder) adapter.viewCache.get(index).getTag();
                                        adapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_unchecked);
                                    }
                                    break;
                                }
                            }
                            adapter.selectedFiles.remove(f);
                        } else {
                            // The file is added before the containsAll test, so the tap that
                            // completes a group is the one that checks its header.
                            adapter.styler.zoomOutAndCheck(adapter.lastPreview.image, adapter.lastPreview.checkMark);
                            adapter.selectedFiles.add(f);
                            for (Map.Entry<String, List<File>> group : adapter.groupedItems.entrySet()) {
                                List<File> val = group.getValue();
                                if (val.contains(f) && adapter.selectedFiles.containsAll(val)) {
                                    int index = adapter.items.indexOf(group.getKey());
                                    if (adapter.viewCache.containsKey(index)) {
                                        adapter.lastHeader = (HeaderHolder) adapter.viewCache.get(index).getTag();
                                        adapter.lastHeader.checkMark.setImageResource(R.mipmap.ic_picture_checked);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // Refreshes the count title after any change to the selection.
                    toolbar.setTitle(adapter.selectedFiles.size() + "/" + adapter.files.size());
                }

                // Clearing the last selected file ends selection mode on its own, hiding the
                // toolbar and enabling refresh again.
                if (adapter.selectedFiles.size() == 0) {
                    exitSelectionMode();
                }
            } else {
                // 打开已绘制的拓扑图
                Object object = adapter.items.get(position);
                // Outside selection mode, taps on header cells are ignored; only File items open
                // the drawing screen.
                if (object instanceof File) {
                    // 获取文件名
                    String filename = ((File) object).getName();
                    Intent intent = new Intent("com.mirotix.app.siegetreasure.fragmentdraw.DrawnTopologyActivity");
                    // The drawing screen gets the base name without its extension, for example
                    // net.png is passed as net.
                    intent.putExtra("filename", filename.substring(0, filename.lastIndexOf(".")));
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
            }
        }
    }

    /**
     * 重新加载文件
     */
    private void reloadFiles() {
        // Reloads the adapter's data and then re-evaluates the empty placeholder, so a delete that
        // removes the last file shows the placeholder.
        adapter.reload();
        updateEmptyState();
    }

    /**
     * 根据文件数量切换空视图和网格
     */
    private void updateEmptyState() {
        // Exactly one of the placeholder and the grid is visible at a time, chosen by whether
        // adapter.files is empty.
        if (adapter.files.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the adapter's selection, then hides the toolbar that other code reads as the
     * selection-mode flag and enables pull-to-refresh again.
     */
    private void exitSelectionMode() {
        adapter.exitSelectionMode();
        toolbar.setVisibility(View.GONE);
        refreshLayout.setEnabled(true);
    }

    /**
     * mkdirs creates any missing parent directories; the returned File is used only as a parent
     * path.
     */
    private File createDirectory(String dir) {
        File folder = new File(dir);
        folder.mkdirs();
        return folder;
    }

    /**
     * Returns true when the back press was used to leave selection mode, and false when no
     * selection was open so the caller can apply its own back handling.
     */
    public boolean handleBackPressed() {
        if (toolbar.getVisibility() == View.VISIBLE) {
            exitSelectionMode();
            return true;
        }
        return false;
    }
}
