/*
 * Fetches a forum user's avatar over HTTP and shows it in a view. load maps the uid onto the
 * server's nested avatar folders, then starts a thread that checks the file, falls back to the
 * server's default image, and hands the chosen URL to downloadBitmap. downloadBitmap decodes the
 * image, crops "middle" ones to a circle with toCircle and writes other sizes to a cache file. It
 * then posts the result to the shared static handler, which sets the view's image. Message 1
 * carries a bitmap, and message 2 asks for a bundled placeholder.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.mirotix.app.siegetreasure.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AvatarLoader {
    /**
     * Read once when the class loads; every URL built here starts with this value.
     */
    private static String domain = ConfigLoader.getInstance().getConfig("domain");

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries its own load: the view, the size tag and (1) the bitmap.
            Object[] load = (Object[]) msg.obj;
            // Type 2 only handles the "middle" and "big" tags; any other tag leaves the view as it
            // was.
            switch (msg.what) {
                case 1:
                    // The view arrives typed as View from load, so this cast is what requires it
                    // to be an ImageView.
                    ImageView imageView = (ImageView) load[0];
                    imageView.setImageBitmap((Bitmap) load[2]);
                    break;
                case 2:
                    if (load[1].equals("middle")) {
                        ((ImageView) load[0]).setImageResource(R.mipmap.noavatar_middle);
                    } else if (load[1].equals("big")) {
                        ((ImageView) load[0]).setImageResource(R.mipmap.noavatar_big);
                    }
                    break;
            }
        }

    };

    public static Bitmap toCircle(Bitmap source) {
        int artWidth = source.getWidth();
        int artHeight = source.getHeight();
        int border = 1; //边框宽度
        // The circle uses the shorter side: a 100x80 source gives an 80-pixel diameter, so the
        // 100x80 output keeps a 20-pixel transparent strip on the right.
        int diameter = artWidth > artHeight ? artHeight : artWidth; //圆直径
        Bitmap output = Bitmap.createBitmap(artWidth, artHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0, 0, diameter, diameter);
        // Integer division halves the diameter before conversion to float, so an odd diameter of
        // 81 gives a corner radius of 40.
        float roundPx = diameter / 2;

        //先画圆
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        //再取两层绘制交集。 显示上层
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN the source is kept only where the circle was drawn; a null source rect
        // scales the whole bitmap into the square, so a non-square image is stretched rather than
        // cropped.
        canvas.drawBitmap(source, null, rectF, paint);

        //画白色边框
        paint.setXfermode(null);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3.0f);
        paint.setStyle(Paint.Style.STROKE);
        // The 3-pixel white stroke shares the clip circle's centre, with its radius one pixel
        // inside the edge.
        canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2 - border, paint);

        return output;
    }


    public static void load(String uid, final String sizeTag, final View imageView) {
        String avatarUrl;
        // The uid's length decides how it fills the folder path, e.g. "12345" becomes
        // /000/01/23/45_avatar_ and "7" becomes /000/00/00/07_avatar_.
        switch (uid.length()) {
            case 1:
                avatarUrl = domain + "/forum/uc_server/data/avatar/000/00/00/0" + uid + "_avatar_";
                break;
            case 2:
                avatarUrl = domain + "/forum/uc_server/data/avatar/000/00/00/" + uid + "_avatar_";
                break;
            case 3:
                avatarUrl = domain + "/forum/uc_server/data/avatar/000/00/0" + uid.substring(0, 1) +
                        "/" + uid.substring(1, 3) + "_avatar_";
                break;
            case 4:
                avatarUrl = domain +
                        "/forum/uc_server/data/avatar/000/00/" + uid.substring(0, 2) + "/" +
                        uid.substring(2, 4) + "_avatar_";
                break;
            case 5:
                avatarUrl = domain +
                        "/forum/uc_server/data/avatar/000/0" + uid.substring(0, 1) + "/" +
                        uid.substring(1, 3) + "/" + uid.substring(3, 5) + "_avatar_";
                break;
            case 6:
                avatarUrl = domain +
                        "/forum/uc_server/data/avatar/000/" + uid.substring(0, 2) + "/" +
                        uid.substring(2, 4) + "/" + uid.substring(4, 6) + "_avatar_";
                break;
            default:
                // the same folders for any uid, padded to nine digits
                String padded = ("000000000" + uid).substring(uid.length());
                avatarUrl = domain + "/forum/uc_server/data/avatar/" + padded.substring(0, 3) + "/" +
                        padded.substring(3, 5) + "/" + padded.substring(5, 7) + "/" + padded.substring(7, 9) + "_avatar_";
        }

        // The size tag also names the file, e.g. ..._avatar_middle.jpg.
        final String sizeUrl = avatarUrl + sizeTag + ".jpg";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String avatarUrl = sizeUrl;
                    HttpURLConnection conn = (HttpURLConnection) new URL(avatarUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.connect();
                    // This first connection only probes the status code; on a 404 the server's
                    // default avatar for the same size is tried, and a second 404 falls back to
                    // the bundled placeholder.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        avatarUrl = domain + "/forum/uc_server/images/noavatar_" + sizeTag + ".gif";
                        conn = (HttpURLConnection) new URL(avatarUrl).openConnection();
                        conn.setConnectTimeout(5000);
                        conn.connect();
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                            handler.obtainMessage(2, new Object[] {imageView, sizeTag}).sendToTarget();
                            return;
                        }
                    }
                    // Any status other than 404 goes on to the download, which opens a fresh
                    // connection for the body.
                    downloadBitmap(avatarUrl, sizeTag, imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Blocks on the network, so it runs on a worker thread such as the one load starts; the view
     * is touched only later, through the handler.
     */
    public static void downloadBitmap(String avatarUrl, String sizeTag, View imageView) {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(avatarUrl).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (sizeTag.equals("middle")) {
                bitmap = toCircle(bitmap);
            } else {
                // Other sizes all go to the one fixed file big.temp, so each such download
                // replaces the previous cache.
                File dir = new File(FileUtils.CACHE_DIR);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File cacheFile = new File(dir, "big.temp");
                FileOutputStream fos = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }
            // The order view, tag, bitmap must match the indexes the handler reads.
            handler.obtainMessage(1, new Object[] {imageView, sizeTag, bitmap}).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
