/*
 * Provides fixed storage directories under the external storage root. It also turns a file into a
 * Uri that other apps can open, and resolves a media content Uri back to a file path. The
 * directory strings are built once, when the class is first loaded.
 */
package app.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtils {

    public static final String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/SSC/cache";

    public static final String SKETCH_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/SSC/手绘图";

    public static final String SCENE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/SSC/现场图";

    public static final String TOPOLOGY_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/SSC/拓扑图";

    public static final String WIFI_MAP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/SSC/WIFI地图";

    public static final String PICTURES_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Pictures";

    public static final String VIDEO_SCREENSHOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/SSC/视频截图";

    public static Uri toUri(Context context, File imageFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(
                    context,
                    "com.mirotix.app.siegetreasure.FileProvider",
                    imageFile);
        } else {
            return Uri.fromFile(imageFile);
        }
    }

    /**
     * Reads the media DATA column of the first row. Returns null when the resolver gives no
     * cursor; once a cursor exists, the finally block always closes it.
     */
    public static String getPathFromUri(Context context, Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
    }
}
