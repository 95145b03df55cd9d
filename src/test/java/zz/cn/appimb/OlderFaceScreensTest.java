/*
 * Covers the pose-check screens FacePoseActivity and FacePoseActivity1, the photo-compare
 * MainActivity from com.gardanex.comparephotos with its PhotoCompareFragment, and the two result
 * screens. A Before step signs in, releases the face engine, registers cameras 0 and 1 with
 * ShadowCamera, gives every media source a 500 ms length, and clears the static refresh flag and
 * cached toast, which survive from test to test. feed swaps a detection view's overlay holder for
 * a proxy that draws into a bitmap, then pushes grey preview frames built from face(). Tests then
 * read prompts, saved files, started intents, the stub server's results and the app database.
 */
package zz.cn.appimb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.gardanex.comparephotos.MainActivity;
import com.gardanex.comparephotos.PhotoCompareFragment;
import com.gardanex.comparephotos.Result2Activity;
import com.gardanex.comparephotos.ResultActivity;
import com.gardanex.faceRec.FacePoseCoreHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

import stubs.server.StubServer;
import zz.cn.appimb.application.ImbApplication;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.entity.User;
import zz.cn.appimb.utils.Config;
import zz.cn.appimb.utils.SP;
import zz.cn.appimb.utils.TispToastFactory;
import zz.cn.appimb.utils.Util;

/** The older face screens: pose check, photo compare, their result screens. */
public class OlderFaceScreensTest extends AppTestSupport {
    /**
     * Sent as the address extra by intent() and as the location's address in the retry test.
     */
    private static final String ADDRESS = "河南省郑州市金水区花园路";

    @Before
    public void device() {
        signIn("zhangsan", "2");
        FacePoseCoreHelper.HwReleaseFace();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // Each data source reports a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ImbApplication.isRefresh = false;
        // Clears TispToastFactory's static toast left by an earlier test.
        ReflectionHelpers.setStaticField(TispToastFactory.class, "toast", null);
    }

    @Test
    public void facePosePromptsThenOpensTheCompareScreen() {
        File capture = new File(Config.path + "lzhangsan.jpg");
        // Deleted first, so the decode below can only read a file written in this run.
        capture.delete();
        FacePoseActivity a = open(FacePoseActivity.class, intent(FacePoseActivity.class, "0"));
        // Up to 20 frames; feed stops early once the activity finishes.
        feed(a, a.findViewById(R.id.detect_show_view), 20);
        assertEquals("姿态提醒...请眨眨眼", ((TextView) a.findViewById(R.id.tvwShow)).getText().toString());
        Bitmap saved = BitmapFactory.decodeFile(capture.getPath()); // the frame, turned upright by the view
        assertEquals("480x640", saved.getWidth() + "x" + saved.getHeight());
        Intent next = nextStarted();
        // One joined string checks the started class, the capture path in namelocal and the
        // template path in namenet.
        assertEquals(MainActivity.class.getName() + Config.path + "lzhangsan.jpg" + Config.path + "zhangsan.bmp",
                next.getComponent().getClassName() + next.getStringExtra("namelocal") + next.getStringExtra("namenet"));
    }

    @Test
    public void facePose1StopsAndStartsThenItsPhotoBecomesTheUsersTemplatePath() throws Exception {
        User u = new User();
        u.setUserName("zhangsan");
        u.setTemplatePathNet(Config.path + "zhangsan.bmp");
        // A user row whose net template path points at zhangsan.bmp; its local templatePath is
        // checked at the end.
        x.getDb(Util.daoConfig).save(u);
        FacePoseActivity1 a = open(FacePoseActivity1.class, new Intent(app, FacePoseActivity1.class).putExtra("noticeId", "1001"));
        View v = a.findViewById(R.id.detect_show_view);
        TextView button = a.findViewById(R.id.btn_detect_result), show = a.findViewById(R.id.tvwShow);
        button.performClick(); // the countdown from the start is cancelled too
        assertEquals("开始", button.getText().toString());
        // Four seconds with detection stopped; the ten frames after it must not bring a pose
        // prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        feed(a, v, 10);
        assertTrue(!show.getText().toString().startsWith("姿态提醒"));
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Restarted, then up to 200 frames until the check passes and the next screen starts.
        feed(a, v, 200);
        assertEquals("活体验证成功", show.getText().toString());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // no photo file: Robolectric's camera answers only the three-callback takePicture
        assertEquals(Config.path + next.getStringExtra("name"), ReflectionHelpers.getField(x.getDb(Util.daoConfig).selector(User.class).findFirst(), "templatePath"));
        assertEquals(u.getTemplatePathNet(), next.getStringExtra("namenet"));
    }

    @Test
    public void facePose1WithoutTheUsersRowStaysAndSaysSo() throws Exception {
        x.getDb(Util.daoConfig).delete(User.class); // the database outlives a test
        FacePoseActivity1 a = open(FacePoseActivity1.class, new Intent(app, FacePoseActivity1.class).putExtra("noticeId", "1001"));
        a.handler.sendEmptyMessage(0); // the pose check passed
        // Four seconds of main-looper time for the handler's follow-up to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("没有当前用户信息，请核实后再试\n", lastToast());
        assertNull(nextStarted());
    }

    @Test
    public void surfaceChangesKeepThePreviewAndItsFrames() {
        for (android.app.Activity a : new android.app.Activity[]{open(FacePoseActivity.class, intent(FacePoseActivity.class, "0")),
                open(FacePoseActivity1.class, new Intent(app, FacePoseActivity1.class))}) {
            View v = a.findViewById(R.id.detect_show_view);
            SurfaceHolder.Callback surface = (SurfaceHolder.Callback) v;
            // The same size twice; the second change must leave the preview running.
            surface.surfaceChanged(null, 0, 640, 480);
            surface.surfaceChanged(null, 0, 640, 480);
            assertTrue(shadowOf((Camera) ReflectionHelpers.getField(v, "mCamera")).isPreviewing());
            surface.surfaceDestroyed(null); // to the background and back
            surface.surfaceChanged(null, 0, 640, 480);
            // Read again, since the camera field may hold a new object after the surface came
            // back.
            Camera camera = ReflectionHelpers.getField(v, "mCamera");
            assertTrue(shadowOf(camera).isPreviewing());
            // Zero frames only installs the overlay proxy, so the callback below can draw.
            feed(a, v, 0);
            int frames = ReflectionHelpers.getField(v, "numfarme");
            // 640 × 480 × 3 / 2 = 460800 bytes, one YUV 4:2:0 frame.
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            assertEquals(frames + 1, (int) ReflectionHelpers.getField(v, "numfarme"));
        }
    }

    @Test
    public void leavingBeforeThePreviewStartsReleasesCleanly() {
        // Leaves without ever resuming; the test passes if nothing throws.
        Robolectric.buildActivity(FacePoseActivity.class, intent(FacePoseActivity.class, "0")).create().start().stop().destroy();
        Robolectric.buildActivity(FacePoseActivity1.class, new Intent(app, FacePoseActivity1.class)).create().start().stop().destroy();
    }

    @Test
    public void templateRequestOfTheCompareFragmentEndsItsProgress() {
        // Names of files this test does not create.
        MainActivity m = open(MainActivity.class, intent(MainActivity.class, "0").putExtra("path", Config.path)
                .putExtra("name", "none.jpg").putExtra("namenet", Config.path + "none.bmp"));
        PhotoCompareFragment f = new PhotoCompareFragment();
        m.getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commitNow();
        f.getTemplate();
        // The template request shows a progress dialog at once; the wait checks that it closes
        // when the request ends.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void compareScreenNeedsTheKeyItsFragmentPassesAbove68() throws Exception {
        // A name not ending in jpg is written as PNG by save.
        save(face(0), "zhangsan.bmp");
        String[] expect = {"68 Result2Activity", "67 ResultActivity"};
        for (int i = 0; i < 2; i++) {
            // mix 0.83 against the face(0) template should score 68 and open Result2Activity; mix
            // 0.84 scores 67 and opens ResultActivity.
            save(face(0.83 + i / 100.0), "lzhangsan.jpg");
            MainActivity m = open(MainActivity.class, intent(MainActivity.class, "0").putExtra("path", Config.path)
                    .putExtra("name", "lzhangsan.jpg").putExtra("namenet", Config.path + "zhangsan.bmp"));
            // The activity adds no fragment on its own, so the test adds the compare fragment.
            assertTrue(m.getSupportFragmentManager().getFragments().isEmpty());
            m.getSupportFragmentManager().beginTransaction().replace(R.id.container, new PhotoCompareFragment()).commitNow();
            Intent next = nextStarted();
            // substring(27) drops "com.gardanex.comparephotos.", 4 + 9 + 14 characters.
            assertEquals(expect[i], next.getStringExtra("frvalue") + " " + next.getComponent().getClassName().substring(27));
            assertTrue(m.isFinishing());
        }
    }

    @Test
    public void resultShowsTheReasonAndRetriesThroughValidateGpsToFacePose() {
        ResultActivity a = open(ResultActivity.class, intent(ResultActivity.class, "0"));
        assertTrue(texts(a.getWindow().getDecorView()).contains("识别结果\n抱歉，识别失败！\n" + EntityUtils.error_msg_1));
        a.findViewById(R.id.btn_gohome).performClick();
        setLocation(SCHOOL_LAT, SCHOOL_LNG, ADDRESS);
        waitFor(a::isFinishing);
        Intent next = nextStarted();
        assertEquals(FacePoseActivity.class.getName() + ADDRESS, next.getComponent().getClassName() + next.getStringExtra("address"));
    }

    @Test
    public void result2PostsTheCheckOrTheActivation() {
        open(Result2Activity.class, intent(Result2Activity.class, "0"));
        // isRefresh was cleared in device(), so its turning true shows the screen's post finished.
        waitFor(() -> ImbApplication.isRefresh);
        synchronized (StubServer.class) {
            // The stub's results must hold a zhangsan record for notice 1001 with noticeResult
            // "1".
            assertTrue(StubServer.state().get("results").toString().contains("zhangsan\",\"noticeId\":\"1001\",\"noticeResult\":\"1"));
        }
        // Signed in again with "1" and opened with operation "1"; success shows as temp status
        // "2".
        signIn("zhangsan", "1");
        Result2Activity b = open(Result2Activity.class, intent(Result2Activity.class, "1"));
        waitFor(() -> "2".equals(new SP(app).getTempStatus("")));
        assertTrue(texts(b.getWindow().getDecorView()).contains("激活成功"));
    }

    /** Frames of a still face until the screen moves on, on an overlay with a canvas (Robolectric's has none). */
    private static void feed(android.app.Activity a, View v, int frames) {
        Bitmap overlay = Bitmap.createBitmap(v.getWidth() + 1, v.getHeight() + 1, Bitmap.Config.ARGB_8888);
        // Only lockCanvas and getSurfaceFrame answer; every other holder method returns null.
        ReflectionHelpers.setField(v, "mface_surfaceHolder", Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, args) -> m.getName().equals("lockCanvas") ? new Canvas(overlay)
                        : m.getName().equals("getSurfaceFrame") ? new Rect(0, 0, v.getWidth(), v.getHeight()) : null));
        int[] px = new int[640 * 480];
        // The frame's first 640 × 480 bytes take the low byte of each ARGB pixel, its blue
        // channel, which equals the grey level of these grey pixels.
        face(0).getPixels(px, 0, 640, 0, 0, 640, 480);
        byte[] f = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < f.length; i++) {
            // The bytes past the luminance plane are 128, neutral chroma.
            f[i] = (byte) (i < px.length ? px[i] : 128);
        }
        for (int k = 0; k < frames && !a.isFinishing(); k++) {
            ((Camera.PreviewCallback) v).onPreviewFrame(f, null);
            // Fifty milliseconds of main-looper time per frame so posted UI updates run between
            // frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private Intent intent(Class<?> type, String op) {
        Attendance at = new Attendance();
        at.setNoticeId("1001");
        at.setOperationType(op);
        at.setCertNumber("zhangsan");
        at.setErrorMsg(EntityUtils.error_msg_1);
        Bundle b = new Bundle();
        b.putSerializable("attendance", at);
        // frvalue "95" is sent with every screen built here.
        return new Intent(app, type).putExtra("bundle", b).putExtra("address", ADDRESS).putExtra("frvalue", "95");
    }

    /** As in LivingTest: a light textured face, dark eye patches, on dark 640x480; mixing makes another face. */
    private static Bitmap face(double mix) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 40, 40));
        // Fixed seeds make every call with the same mix draw the same face.
        Random r1 = new Random(1), r2 = new Random(2);
        Paint p = new Paint();
        for (int y = 0; y < 160; y += 10) {
            for (int x = 0; x < 140; x += 10) {
                // A 10-pixel cell's grey is 180 + 30 × the blended Gaussian, kept to 90..250: a
                // draw of 1.0 gives 210, and −4.0 gives 60, raised to 90.
                int g = (int) Math.max(90, Math.min(250, 180 + 30 * ((1 - mix) * r1.nextGaussian() + mix * r2.nextGaussian())));
                p.setColor(Color.rgb(g, g, g));
                c.drawRect(250 + x, 160 + y, 260 + x, 170 + y, p);
            }
        }
        // Two darker patches over the textured area stand for eyes.
        p.setColor(Color.rgb(60, 60, 60));
        c.drawRect(280, 210, 310, 230, p);
        c.drawRect(330, 210, 360, 230, p);
        return b;
    }

    private static void save(Bitmap b, String name) throws Exception {
        new File(Config.path).mkdirs();
        try (FileOutputStream out = new FileOutputStream(Config.path + name)) {
            // Names ending in jpg are written as JPEG at quality 100; all others as PNG.
            b.compress(name.endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
