/*
 * Robolectric tests of PersonalCenterActivity and SetHeadActivity against an AppServer serving a
 * temporary folder. Setup writes a credits file for uid 7, starts the server and stores the
 * sign-in values in the userinfo preferences, from which the pages take the uid and the name.
 * Results arrive asynchronously, so the tests wait with waitFor, which polls a condition and
 * drains the main looper between polls. The tests check the profile header and the back button,
 * the path from gallery pick through crop and upload to the refreshed avatar, and the avatar
 * folder for a seven-digit uid together with AvatarLoader filling two views at once.
 */
package com.mirotix.app.siegetreasure.fragmentforum;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import app.gallery.AvatarLoader;
import app.gallery.FileUtils;
import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal centre against the app server's stand-in (ports 8080 and 80, as conf.properties names them). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalCenterActivityTest {

    /**
     * Root folder the server serves; JUnit creates it before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppServer server;
    private File avatars;

    @Before
    public void signInAndStartServer() throws Exception {
        // Avatar folder for uid 7. The uid is padded to nine digits, 000000007, split as
        // 000/00/00, and its last two digits prefix the file names, as in 07_avatar_small.jpg. The
        // last test shows that uid 1234567 gives 001/23/45/67_avatar_big.jpg.
        avatars = new File(folder.getRoot(), "forum/uc_server/data/avatar/000/00/00");
        new File(folder.getRoot(), "forum").mkdirs();
        // Gives uid 7 a credit count of 260, which the page shows in tv_gold along with the title
        // text the first test expects for that amount.
        Files.write(new File(folder.getRoot(), "forum/credits.properties").toPath(), "7=260\n".getBytes());
        server = new AppServer(folder.getRoot()).start(8080, 80);
        // What the sign-in stores: the account's id under sessionid, and the name.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("sessionid", "7").putString("username", "alice").commit();
        // Removes any big.temp in the cache folder, so no such file is present when a test begins.
        new File(FileUtils.CACHE_DIR, "big.temp").delete();
    }

    @After
    public void stopServer() {
        // Stopping the server frees both ports for the next test's server.
        server.stop();
    }

    /**
     * Polls done up to 200 times, 25 ms apart (about five seconds). Each poll idles the main
     * looper so that callbacks posted by background work get to run.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a timeout fails here with a plain assertion
        // error.
        assertTrue(done.call());
    }

    /**
     * Returns the avatar's bitmap, or null while the view has no drawable; any drawable present is
     * taken to be a BitmapDrawable.
     */
    private static Bitmap shown(Activity activity) {
        ImageView avatar = (ImageView) activity.findViewById(R.id.sivbw_big_head);
        return avatar.getDrawable() == null ? null : ((BitmapDrawable) avatar.getDrawable()).getBitmap();
    }

    @Test
    public void showsNameDefaultAvatarTitleAndCreditsAndBackLeaves() throws Exception {
        final PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // Waits for both the avatar and the credits text, since both appear asynchronously.
        waitFor(() -> shown(center) != null && ((TextView) center.findViewById(R.id.tv_gold)).length() > 0);

        assertEquals("alice", ((TextView) center.findViewById(R.id.tv_id)).getText().toString());
        assertEquals("头衔：中级会员", ((TextView) center.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("积分：260", ((TextView) center.findViewById(R.id.tv_gold)).getText().toString());
        Bitmap noAvatar = BitmapFactory.decodeResource(center.getResources(), R.mipmap.noavatar_big);
        // The same width and the same pixel at (33, 33) as the decoded noavatar_big resource show
        // that the default avatar is on screen.
        assertEquals(noAvatar.getWidth(), shown(center).getWidth());
        assertEquals(noAvatar.getPixel(33, 33), shown(center).getPixel(33, 33));

        Toolbar toolbar = (Toolbar) center.findViewById(R.id.toolbar_personal_center);
        // Clicks every ImageButton child of the toolbar, which includes its navigation button; the
        // activity must then be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(center.isFinishing());
    }

    @Test
    public void avatarPickedFromGalleryIsCroppedUploadedAndShown() throws Exception {
        // A photo in the gallery (the media store names its file).
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a media store row yields a file path that getPathFromUri reads back; the photo
        // is then written to that path.
        Uri picked = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File photo = new File(FileUtils.getPathFromUri(RuntimeEnvironment.getApplication(), picked));
        photo.getParentFile().mkdirs();
        final File pictures = new File(FileUtils.PICTURES_DIR);
        pictures.mkdirs();
        // A solid red 300×200 PNG, so later checks can test a centre pixel for red.
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        final PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        waitFor(() -> shown(center) != null);
        center.findViewById(R.id.sivbw_big_head).performClick();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the source dialog is the gallery, as the ACTION_PICK check confirms; getView
        // with a null convert view builds a fresh row to click.
        sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 1);
        Intent pick = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Returning the picked URI makes the centre start the crop activity, with the photo's file
        // path in the path extra.
        shadowOf(center).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(photo.getPath(), crop.getStringExtra("path"));
        // SetHeadActivity is built by hand from a copy of that intent, because Robolectric only
        // records started activities and doesn't launch them.
        final SetHeadActivity setHead = Robolectric.buildActivity(SetHeadActivity.class, new Intent(crop)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        setHead.findViewById(R.id.bt_head_ok).performClick();
        // Done when the activity is finishing, the small avatar sits in uid 7's folder on the
        // server, and its working copy in PICTURES_DIR is gone.
        waitFor(() -> setHead.isFinishing() && new File(avatars, "07_avatar_small.jpg").exists()
                && !new File(pictures, "07_avatar_small.jpg").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(setHead).getResultCode());
        // The three uploads end in one toast, not one per upload.
        assertEquals("one result for the three uploads", 1, ShadowToast.shownToastCount());
        // The big avatar comes out 200 pixels wide from the 300-wide source.
        assertEquals(200, BitmapFactory.decodeFile(new File(avatars, "07_avatar_big.jpg").getPath()).getWidth());

        // Handing the crop result back makes the centre reload its avatar, whose centre pixel then
        // turns red.
        shadowOf(center).receiveResult(crop, Activity.RESULT_OK, null);
        waitFor(() -> shown(center).getPixel(shown(center).getWidth() / 2, shown(center).getHeight() / 2) == Color.RED);
        center.finish();
        // Finishing the centre after a change leaves RESULT_OK as its result.
        assertEquals(Activity.RESULT_OK, shadowOf(center).getResultCode());
    }

    @Test
    public void sevenDigitUidHasItsAvatarFolderAndTwoLoadsFillTheirOwnViews() throws Exception {
        // Only sessionid is overwritten; username stays as setup stored it.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("sessionid", "1234567").commit();
        File photo = folder.newFile("photo.png");
        // PICTURES_DIR must exist because the upload works through files there, as the previous
        // test's check on 07_avatar_small.jpg shows.
        new File(FileUtils.PICTURES_DIR).mkdirs();
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final SetHeadActivity setHead = Robolectric.buildActivity(SetHeadActivity.class,
                new Intent().putExtra("path", photo.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        setHead.findViewById(R.id.bt_head_ok).performClick();
        waitFor(setHead::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setHead).getResultCode());
        // uid 1234567 padded to 001234567 lands in 001/23/45, with 67 as the file prefix.
        assertTrue(new File(folder.getRoot(), "forum/uc_server/data/avatar/001/23/45/67_avatar_big.jpg").isFile());

        // uid 7 has no avatar here, so its view gets the default one
        final ImageView mine = new ImageView(RuntimeEnvironment.getApplication());
        final ImageView other = new ImageView(RuntimeEnvironment.getApplication());
        // Both loads run at the same time into separate views; the checks below prove that each
        // result reaches its own view.
        AvatarLoader.load("1234567", "big", mine);
        AvatarLoader.load("7", "big", other);
        waitFor(() -> mine.getDrawable() != null && other.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) mine.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(R.mipmap.noavatar_big, shadowOf(other.getDrawable()).getCreatedFromResId());
    }
}
