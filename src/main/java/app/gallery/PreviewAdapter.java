/*
 * Backs a three-column grid of one directory's images, grouped under date headers with the newest
 * day first, plus a selection mode that shows check marks. ImageScanner fills files, groupedItems
 * and items. getView maps each entry of items to a layout by its value: a date string to a header,
 * an empty string to a header filler, a File to a thumbnail and null to a blank cell. Every view
 * built is cached by position with its holder as tag, so the selection mode methods can restyle
 * cells already built.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.customview.SquareImageViewByWidth;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PreviewAdapter extends BaseAdapter {

    private Context context;
    private String imageDir;

    public PictureAnimator styler;
    public List<File> files = new ArrayList<>();
    public List<Object> items = new ArrayList<>();

    /**
     * Reverse string order on the day keys puts the latest day's group first in items.
     */
    public Map<String, List<File>> groupedItems = new TreeMap<>(
            new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o2.compareTo(o1);
                }
            });

    /**
     * Holds every inflated cell by position, so each position is inflated once until reload;
     * getView reuses these views and ignores convertView.
     */
    public Map<Integer, View> viewCache = new HashMap<>();
    public boolean selectionMode;
    /**
     * Files currently checked. A header counts as checked when this list contains all of its day's
     * files.
     */
    public List<File> selectedFiles = new ArrayList<>();
    public HeaderHolder lastHeader;
    public PreviewHolder lastPreview;

    public PreviewAdapter(Context context, String imageDir) {
        this.context = context;
        this.imageDir = imageDir;
        this.styler = new PictureAnimator(context);

        ImageScanner.loadImages(imageDir, files, groupedItems, items);
    }

    /**
     * Only cached views are restyled here; cells built later pick up the mode from the flag in
     * getView.
     */
    public void enterSelectionMode() {

        for (Map.Entry<Integer, View> entry : viewCache.entrySet()) {
            Object holder = entry.getValue().getTag();
            // Filler and padding cells have no tag and are skipped; any other tagged view holds a
            // PreviewHolder.
            if (holder == null) continue;

            if (holder instanceof HeaderHolder) {
                lastHeader = (HeaderHolder) holder;
                styler.slideInHeaderAndUncheck(lastHeader.title, lastHeader.checkMark);
            } else {
                lastPreview = (PreviewHolder) holder;
                lastPreview.checkMark.setVisibility(View.VISIBLE);
                lastPreview.checkMark.setImageResource(R.mipmap.ic_picture_unchecked);
            }
        }

        selectionMode = true;
    }

    public void exitSelectionMode() {
        for (Map.Entry<Integer, View> entry : viewCache.entrySet()) {
            Object holder = entry.getValue().getTag();
            if (holder == null) continue;

            if (holder instanceof HeaderHolder) {
                lastHeader = (HeaderHolder) holder;
                styler.slideOutHeader(lastHeader.title, lastHeader.checkMark);
            } else {
                lastPreview = (PreviewHolder) holder;

                // The cache key is the position, so items.get of it is the file shown in that
                // cell. Checked thumbnails are zoomed back in.
                if ((selectedFiles.size() > 0)
                        && (selectedFiles.contains(items.get(entry.getKey())))) {
                    styler.zoomIn(lastPreview.image);
                }

                lastPreview.checkMark.setVisibility(View.GONE);
            }
        }

        // Cleared only after the loop, because the loop needs the selection to tell which
        // thumbnails to restore.
        selectedFiles.clear();
        selectionMode = false;
    }

    public void reload() {
        ImageScanner.loadImages(imageDir, files, groupedItems, items);
        // The cache must be dropped because the same positions may now map to different items.
        viewCache.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A cached view is returned as is, so its content and check state change only through the
        // selection mode methods or reload.
        if (viewCache.containsKey(position) && (viewCache.get(position) != null)) {
            view = viewCache.get(position);

        } else {
            Object item = items.get(position);

            if (item instanceof String) {
                if (item.equals("")) {
                    view = LayoutInflater.from(context).inflate(R.layout.layout_item_header_fill, parent, false);

                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.layout_item_header, parent, false);
                    final HeaderHolder holder = new HeaderHolder((ImageView) view.findViewById(R.id.iv_check_mark),
                            (TextView) view.findViewById(R.id.tv_header));

                    holder.title.setText((CharSequence) item);

                    if (selectionMode) {
                        // The header shows as checked only when every file of its day is selected.
                        if (selectedFiles.containsAll(groupedItems.get(item))) {
                            styler.slideInHeader(holder.title, holder.checkMark);
                        } else {
                            styler.slideInHeaderAndUncheck(holder.title, holder.checkMark);
                        }
                    }

                    view.setTag(holder);
                }

            } else if (item instanceof File) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_item_preview, parent, false);
                final PreviewHolder holder = new PreviewHolder((SquareImageViewByWidth) view.findViewById(R.id.siv_preview),
                        (ImageView) view.findViewById(R.id.iv_check_mark));

                // Thumbnails are requested at 200 by 200 pixels rather than at the full image
                // size.
                Glide.with(context).load(items.get(position)).override(200, 200).crossFade().into(holder.image);

                // A selected file gets its check whatever the mode flag says; otherwise the
                // unchecked mark appears only in selection mode.
                if (selectedFiles.contains(item)) {
                    styler.zoomOutAndCheck(holder.image, holder.checkMark);
                } else if (selectionMode) {
                    holder.checkMark.setVisibility(View.VISIBLE);
                    holder.checkMark.setImageResource(R.mipmap.ic_picture_unchecked);
                }

                view.setTag(holder);
            } else {
                // Reached for the null padding cells at the end of a group.
                view = LayoutInflater.from(context)
                        .inflate(R.layout.layout_item_preview_fill, parent, false);
            }

            viewCache.put(position, view);
        }

        return view;
    }
}
