/*
 * Covers the template-photo screen and TemplateService. Before each test, external storage is
 * mounted at the parent of Config.path, zhangsan is signed in, and both local photo files are
 * deleted. After each test, the OSS objects are removed from StubServer's store. shoot plays the
 * camera's part: it draws a 2400x2560 JPEG at the FileProvider target and returns RESULT_OK, so
 * the screen downscales the file in place. The tests check the upload to the "rlsb" folder, the
 * submitted status, refusal with one photo, a blocked upload, and the service's template download.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.aliyun.oss.ossdemo.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.StubServer;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TemplateService;

/** Template photos taken, uploaded to OSS and submitted; the template fetched back. */
public class CollectionTest extends AppTestSupport {

    /**
     * Maps an object key to its file under the stub server's OSS directory, so tests can read or
     * plant objects directly on disk.
     */
    private static Path oss(String key) {
        return StubServer.ossDir().resolve("rlsb").resolve(key);
    }

    @Before
    public void mountStorage() throws Exception {
        // Config.path is fixed when the app first loads it; the device's storage stays where it was then
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Config.path).getParent());
        // The screen writes its photos to external storage, so the state must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("zhangsan", "0");
        // Deleting both photos means a slot is filled only by a shoot in the current test; a file
        // left by an earlier test could otherwise satisfy the two-photo check.
        for (String i : new String[]{"_01", "_02"}) {
            new File(Config.path + "zhangsan" + i + ".bmp").delete();
        }
    }

    @After
    public void clearOss() throws Exception {
        // deleteIfExists tolerates keys a test never wrote, so every test ends with the same empty
        // store.
        for (String key : new String[]{"weixintemplate/101/zhangsan_01.bmp", "weixintemplate/101/zhangsan_02.bmp",
                "collect/101/zhangsan.bmp"}) {
            Files.deleteIfExists(oss(key));
        }
    }

    /** Taps a photo slot and answers as the camera does: a JPEG written where the FileProvider URI points. */
    private File shoot(CollectionActivity screen, int slot) throws Exception {
        screen.findViewById(slot).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output URI must carry the app's FileProvider authority; its path is turned into a
        // real file below.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("zz.cn.appimb.provider", out.getAuthority());
        // 2400x2560 is exactly twice the 1200x1280 the test expects afterwards, so the screen's
        // halving shows in the decoded bounds.
        Bitmap photo = Bitmap.createBitmap(2400, 2560, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.LTGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 150, 120));
        canvas.drawOval(600, 600, 1800, 2200, paint);
        // file_paths.xml: <external-path name="external" path="."/>
        File file = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
        try (OutputStream o = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        // Only this result makes the activity pick up the file, compress it and show it in the
        // slot.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return file;
    }

    @Test
    public void twoPhotosAreCompressedUploadedAndSubmitted() throws Exception {
        CollectionActivity screen = open(CollectionActivity.class);
        File one = shoot(screen, R.id.coll_img_01), two = shoot(screen, R.id.coll_img_02);
        // Each slot writes to its own file, user name plus "_01" or "_02", under Config.path.
        assertEquals(new File(Config.path, "zhangsan_01.bmp"), one);
        assertEquals(new File(Config.path, "zhangsan_02.bmp"), two);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(two.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // The 2400x2560 shot comes back as a 1200x1280 JPEG, even though the file name ends in
        // .bmp.
        assertEquals(1200, bounds.outWidth);
        assertEquals(1280, bounds.outHeight);
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.coll_img_01)).getDrawable()).getBitmap());

        // The bytes are read after compression, so the upload must send the files unchanged as
        // they lie on disk.
        byte[] first = Files.readAllBytes(one.toPath()), second = Files.readAllBytes(two.toPath());
        screen.findViewById(R.id.upload_commit).performClick();
        waitFor(screen::isFinishing);
        assertEquals("模板上传成功", lastToast().trim());
        assertArrayEquals(first, Files.readAllBytes(oss("weixintemplate/101/zhangsan_01.bmp")));
        assertArrayEquals(second, Files.readAllBytes(oss("weixintemplate/101/zhangsan_02.bmp")));
        // A successful submission leaves template status "3" both in SP and in the server's user
        // record.
        assertEquals("3", new SP(app).getTempStatus(""));
        synchronized (StubServer.class) {
            assertEquals("3", StubServer.state().getAsJsonArray("users").get(0).getAsJsonObject().get("tempStatus").getAsString());
        }
    }

    @Test
    public void aFailedPhotoUploadClosesTheProgressAndSaysSo() throws Exception {
        CollectionActivity screen = open(CollectionActivity.class);
        shoot(screen, R.id.coll_img_01);
        shoot(screen, R.id.coll_img_02);
        Files.createDirectories(oss("weixintemplate"));
        // The folder is removed so a plain file can take its place; this works only while the
        // folder is empty, which clearOss ensures after each earlier test.
        Files.deleteIfExists(oss("weixintemplate/101"));
        Files.write(oss("weixintemplate/101"), new byte[0]); // the store cannot take the photo
        try {
            screen.findViewById(R.id.upload_commit).performClick();
            waitFor(() -> lastToast() != null && lastToast().trim().equals("上传照片失败啦"));
            // On failure the progress dialog must be dismissed as well as the toast shown.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Removes the blocking file even when an assertion fails, so clearOss and later tests
            // can use the folder again.
            Files.delete(oss("weixintemplate/101"));
        }
    }

    @Test
    public void oneMissingPhotoStopsTheUpload() throws Exception {
        CollectionActivity screen = open(CollectionActivity.class);
        shoot(screen, R.id.coll_img_01);
        screen.findViewById(R.id.upload_commit).performClick();
        settle();
        // With one slot empty, the upload never starts: no object is stored and the status stays
        // "0".
        assertEquals("请拍摄两张照片，上传！", lastToast().trim());
        assertFalse(Files.exists(oss("weixintemplate/101/zhangsan_01.bmp")));
        assertEquals("0", new SP(app).getTempStatus(""));
    }

    @Test
    public void templateServiceFetchesTheCollectedTemplate() throws Exception {
        // A short byte array is planted as the collected template; the test only checks that the
        // same bytes come back.
        byte[] template = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        Files.createDirectories(oss("collect/101"));
        Files.write(oss("collect/101/zhangsan.bmp"), template);
        File local = new File(Utils.IMG_DIR, "zhangsan.bmp");
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which starts the
        // download.
        Robolectric.buildService(TemplateService.class).create().startCommand(0, 1);
        // Polling on length rather than existence waits until every byte is written, not only
        // until the file appears.
        waitFor(() -> local.length() == template.length);
        assertArrayEquals(template, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void templateServiceWritesNothingWithoutATemplate() {
        TemplateService service = Robolectric.buildService(TemplateService.class).create().startCommand(0, 1).get();
        settle();
        // With nothing planted under collect/101, the service leaves no local file behind.
        assertFalse(new File(Utils.IMG_DIR, "zhangsan.bmp").exists());
        // a template request the server refuses: no user, so nothing to download
        ReflectionHelpers.callInstanceMethod(service, "success", ClassParameter.from(String.class, "{\"result\":\"0\",\"errorMsg\":\"无模板\"}"));
    }
}
