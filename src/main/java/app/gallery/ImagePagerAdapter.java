/*
 * Pages through a list of image files, with one image view per page filled by Glide. Views are
 * kept per position in viewMap and reused when a page is created again, while destroyItem only
 * detaches the view and clears its pending load. currentView just holds whichever view the last
 * create or destroy call touched.
 */
package app.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mirotix.app.siegetreasure.customview.PageImageView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private List<File> files;
    private PageImageView currentView;
    private Map<Integer, PageImageView> viewMap = new HashMap<>();

    public ImagePagerAdapter(Context context, List<File> files) {
        this.context = context;
        this.files = files;
    }

    /**
     * Expects a name containing a dot, since the cut is at the last dot: 'a.b.jpg' gives 'a.b'.
     */
    private String getFileNameWithoutExtension(int position) {
        String fileName = files.get(position).getName();
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        currentView = viewMap.get(position);
        // Clearing stops any pending load into the view before it is detached, so a late result
        // does not land in a removed page.
        Glide.clear(currentView);
        container.removeView(currentView);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getFileNameWithoutExtension(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if (viewMap.containsKey(position) && (viewMap.get(position) != null)) {
            currentView = viewMap.get(position);
        } else {
            currentView = new PageImageView(context);
            viewMap.put(position, currentView);
        }

        Glide.with(context).load(files.get(position)).crossFade().into(currentView);

        container.addView(currentView);
        return currentView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }
}
