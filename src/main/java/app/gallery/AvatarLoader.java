package app.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
    private static String domain = ConfigLoader.getInstance().getConfig("domain");
    private static String avatarUrl;
    private static String sizeTag;
    private static Bitmap bitmap;
    private static View imageView;

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ImageView imageView = (ImageView) AvatarLoader.imageView;
                    imageView.setImageBitmap(bitmap);
                    break;
                case 2:
                    if (sizeTag.equals("middle")) {
                        ((ImageView) AvatarLoader.imageView).setImageResource(R.mipmap.noavatar_middle);
                    } else if (sizeTag.equals("big")) {
                        ((ImageView) AvatarLoader.imageView).setImageResource(R.mipmap.noavatar_big);
                    }
                    break;
            }
        }

    };

    public static Bitmap toCircle(Bitmap source) {
        int artWidth = source.getWidth();
        int artHeight = source.getHeight();
        int border = 1; //边框宽度
        int diameter = artWidth > artHeight ? artHeight : artWidth; //圆直径
        Bitmap output = Bitmap.createBitmap(artWidth, artHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0, 0, diameter, diameter);
        float roundPx = diameter / 2;

        //先画圆
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        //再取两层绘制交集。 显示上层
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, null, rectF, paint);

        //画白色边框
        paint.setXfermode(null);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(3.0f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2 - border, paint);

        return output;
    }


    public static void load(String uid, String sizeTag, View imageView) {
        AvatarLoader.imageView = imageView;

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
        }

        AvatarLoader.sizeTag = sizeTag;
        avatarUrl = avatarUrl + AvatarLoader.sizeTag + ".jpg";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(avatarUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.connect();
                    if (conn.getResponseCode() == 404) {
                        avatarUrl = domain + "/forum/uc_server/images/noavatar_" + AvatarLoader.sizeTag + ".gif";
                        conn = (HttpURLConnection) new URL(avatarUrl).openConnection();
                        conn.setConnectTimeout(5000);
                        conn.connect();
                        if (conn.getResponseCode() == 404) {
                            handler.sendEmptyMessage(2);
                            return;
                        }
                    }
                    downloadBitmap(avatarUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public static void downloadBitmap(String avatarUrl) {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(avatarUrl).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (sizeTag.equals("middle")) {
                bitmap = toCircle(bitmap);
            } else {
                File dir = new File(FileUtils.CACHE_DIR);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File cacheFile = new File(dir, "big.temp");
                FileOutputStream fos = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
