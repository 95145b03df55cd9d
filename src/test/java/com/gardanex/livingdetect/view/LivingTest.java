/*
 * Runs the liveness screen against the face engine, which refuses to start without its key. One
 * test checks that refusal. The others call behindTheCheck, which drops the queued return to
 * login, sets the init flag and starts the living flow by hand. Those tests then feed NV21 frames
 * built by frame from the face bitmap into HWFaceDetectShowView.onPreviewFrame. They call the
 * view's worker methods on the test thread by reflection and idle the main looper so results reach
 * the activity. Outcomes are read from the next started activity's extras, the last toast and the
 * registered sensor listeners.
 */
package com.gardanex.livingdetect.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.aliyun.oss.ossdemo.Utils;
import com.gardanex.faceRec.FacePoseCoreHelper;
import com.gardanex.views.HWFaceDetectShowView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import zz.cn.appimb.AppTestSupport;
import zz.cn.appimb.LoginActivity;
import zz.cn.appimb.R;
import zz.cn.appimb.entity.Attendance;
import zz.cn.appimb.entity.EntityUtils;
import zz.cn.appimb.utils.TispToastFactory;

/** Liveness and compare; without the engine's key the check fails, the rest runs behind it. */
public class LivingTest extends AppTestSupport {

    @Before
    public void freshEngine() {
        signIn("zhangsan", "2");
        // Releases engine state so that no test inherits another test's engine.
        FacePoseCoreHelper.HwReleaseFace();
        ReflectionHelpers.setStaticField(TispToastFactory.class, "toast", null);
    }

    @Test
    public void withoutTheKeyTheCoreFailsAndLoginOpens() {
        // Only create runs, and the toast appears during it.
        LivingActivity a = Robolectric.buildActivity(LivingActivity.class, intent()).create().get();
        assertEquals("核心初始化失败,请打开WIFI后重试\n", lastToast());
        // Lets the queued return to login run.
        settle();
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), startedClass());
    }

    @Test
    public void framesPassDetectionAnActionAndLivenessThenTheComparison() throws Exception {
        // the template of the person in the frames, as savePicture turns them in portrait
        Matrix portrait = new Matrix();
        // postRotate(270) with createBitmap turns the 640x480 face into a 480x640 template.
        portrait.postRotate(270);
        save(Bitmap.createBitmap(face(640, 480, 0), 0, 0, 640, 480, portrait, true), "zhangsan.bmp");
        LivingActivity a = behindTheCheck();
        HWFaceDetectShowView v = a.findViewById(R.id.surface_view);
        v.mCountThread = 1; // the view's two worker loops run here, a frame at a time
        // One frame per round until the activity finishes; a 40th round fails the test.
        for (int k = 0; !a.isFinishing(); k++) {
            assertTrue(k < 40);
            // The frame's action follows the view's state: mouth open (1) while livingOrder is 5
            // and nMouthState is 1, eyes closed (2) while livingOrder is 8 and nEyeState is 1, and
            // a plain face otherwise.
            int act = v.livingOrder == 5 && v.nMouthState == 1 ? 1 : v.livingOrder == 8 && v.nEyeState == 1 ? 2 : 0;
            // k % 4 shifts the face by 0 to 3 px, so consecutive frames differ.
            v.onPreviewFrame(frame(k % 4, act), null);
            // A worker step runs only while the view holds a gray frame; jiance runs on even
            // rounds while isInteractFlag is set, and jiance2 runs otherwise.
            if (!HWFaceDetectShowView.mGrayDataStack.isEmpty()) {
                ReflectionHelpers.callInstanceMethod(v, v.isInteractFlag && k % 2 == 0 ? "jiance" : "jiance2",
                        ClassParameter.from(byte[].class, null));
            }
            idle();
        }
        assertTrue(v.interactSucc);
        Intent next = nextStarted();
        // substring(31) drops the 31 characters of the package prefix and leaves the simple class
        // name, followed by the score 98 and noticeResult 1.
        assertEquals("ResultYesActivity 98 1", next.getComponent().getClassName().substring(31) + " "
                + next.getStringExtra("frvalue") + " " + ((Attendance) next.getSerializableExtra("attendance")).getNoticeResult());
    }

    @Test
    public void leavingEndsTheOrientationSensorAndTheLivenessWorkers() throws Exception {
        LivingActivity a = behindTheCheck();
        HWFaceDetectShowView v = a.findViewById(R.id.surface_view);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(sm).getListeners().isEmpty());
        // Feeds up to 40 frames until mCountThread reaches 1.
        for (int k = 0; k < 40 && v.mCountThread < 1; k++) { // the first frames held start the view's two worker loops
            v.onPreviewFrame(frame(k % 4, 0), null);
            idle();
        }
        assertEquals(1, v.mCountThread);
        // The activity was only created, so start and then stop drive it through onStop.
        controller.start().stop();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        // Each LivingThread class of the view, nested ones included, must have ended within 5 s of
        // leaving.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(HWFaceDetectShowView.class.getName() + "$LivingThread")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test
    public void twoFacesInTheFrameFailTheCheck() {
        HWFaceDetectShowView v = behindTheCheck().findViewById(R.id.surface_view);
        // Faces shifted 80 px either way span x 170..310 and 330..470, so they do not overlap, and
        // the byte-wise max lays both light faces on the dark ground while the chroma bytes stay
        // 128.
        byte[] f = frame(-80, 0), g = frame(80, 0);
        for (int i = 0; i < f.length; i++) {
            f[i] = (byte) Math.max(f[i] & 0xff, g[i] & 0xff);
        }
        v.onPreviewFrame(f, null);
        idle();
        Intent next = nextStarted();
        assertEquals("ResultNoActivity -200", next.getComponent().getClassName().substring(31) + " " + next.getStringExtra("frvalue"));
    }

    @Test
    public void comparisonPassesOnlyAboveSeventyAndNeedsAFaceInBoth() throws Exception {
        save(face(480, 640, 0), "zhangsan.bmp");
        LivingActivity a = behindTheCheck();
        // Mix 0.8 scores 70 and passes, and 0.81 scores 69 and fails, carrying the intent's error
        // message.
        String[] expect = {"70 ResultYesActivity 1", "69 ResultNoActivity 0" + EntityUtils.error_msg_1};
        for (int i = 0; i < 2; i++) {
            save(face(480, 640, 0.8 + i / 100.0), "lzhangsan.jpg");
            // compare is called directly, without liveness.
            a.livingPresenter.compare();
            idle();
            Intent next = nextStarted();
            Attendance at = (Attendance) next.getSerializableExtra("attendance");
            assertEquals(expect[i], next.getStringExtra("frvalue") + " " + next.getComponent().getClassName().substring(31)
                    + " " + at.getNoticeResult() + (i == 0 ? "" : at.getErrorMsg()));
        }
        // A fully transparent bitmap has no face, so feature extraction fails, a toast shows and
        // login opens.
        save(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888), "lzhangsan.jpg");
        a.livingPresenter.compare();
        idle();
        assertEquals("提取图片特征码失败，请重试或更新模版图片。", lastToast());
        assertEquals(LoginActivity.class.getName(), startedClass());
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent() {
        Attendance at = new Attendance();
        at.setNoticeId("1001");
        at.setNoticeType("0");
        at.setOperationType("0");
        at.setCertNumber("zhangsan");
        Bundle b = new Bundle();
        b.putSerializable("attendance", at);
        // A check-in (operation "0") for notice 1001, with the attendance inside a Bundle under
        // "bundle".
        return new Intent(app, LivingActivity.class).putExtra("bundle", b).putExtra("address", "河南省郑州市金水区花园路");
    }

    /**
     * Set by behindTheCheck so a test can drive the lifecycle later.
     */
    private ActivityController<LivingActivity> controller;

    /** The screen as it starts when the engine accepts its key: a phone held upright with two cameras. */
    private LivingActivity behindTheCheck() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // Every media source reports a length of 500 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(s);
        controller = Robolectric.buildActivity(LivingActivity.class, intent()).create();
        LivingActivity a = controller.get();
        // Without the removal below, the refused engine's message would still send the screen back
        // to login.
        a.handler.removeMessages(1101); // the refused engine's way back to login
        a.isInitSDKOK = 0;
        ReflectionHelpers.callInstanceMethod(a, "startLiving");
        // Sends the orientation values 0, -90, 0 to every registered listener.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[]{0, -90, 0}).build());
        return a;
    }

    /** A light textured 140x160 face, dark eye patches, on dark w x h; mixing in a second texture makes another face. */
    private static Bitmap face(int w, int h, double mix) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 40, 40));
        // Fixed seeds make every call with the same mix draw the same texture.
        Random r1 = new Random(1), r2 = new Random(2);
        Paint p = new Paint();
        // The face box is centred; for 640x480 this gives l = 250 and t = 160.
        int l = (w - 140) / 2, t = (h - 160) / 2;
        for (int y = 0; y < 160; y += 10) {
            for (int x = 0; x < 140; x += 10) {
                // Both generators are drawn for every cell, so their sequences stay aligned for
                // any mix; the gray is 180 plus 30 times the blend, clamped to 90..250.
                int g = (int) Math.max(90, Math.min(250, 180 + 30 * ((1 - mix) * r1.nextGaussian() + mix * r2.nextGaussian())));
                p.setColor(Color.rgb(g, g, g));
                c.drawRect(l + x, t + y, l + 10 + x, t + 10 + y, p);
            }
        }
        p.setColor(Color.rgb(60, 60, 60));
        // Eye patches of 30x20 at rows t+50..t+70, at x l+30..l+60 and l+80..l+110.
        c.drawRect(l + 30, t + 50, l + 60, t + 70, p);
        c.drawRect(l + 80, t + 50, l + 110, t + 70, p);
        return b;
    }

    /** The camera's 640x480 NV21 frame of the face moved dx; act 1 mouth open (30 rows longer), 2 eyes closed (top 30 gone). */
    private static byte[] frame(int dx, int act) {
        int[] px = new int[640 * 480];
        // Only the blue byte is read, and it equals the gray level.
        face(640, 480, 0).getPixels(px, 0, 640, 0, 0, 640, 480);
        // NV21 is the 640x480 luma plane followed by half as many chroma bytes, 460800 bytes in
        // all, and 128 makes the chroma neutral.
        byte[] f = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(f, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Moves pixels right by dx, and columns that the shift leaves empty get the
                // background 40.
                int g = x < dx || x - dx >= 640 ? 40 : px[y * 640 + x - dx] & 0xff;
                // Act 1 lights rows 320..349 across the face's width, just below its bottom at
                // 320; act 2 darkens rows 160..189 across the whole frame.
                g = act == 1 && y >= 320 && y < 350 && x >= 250 + dx && x < 390 + dx ? 180 : act == 2 && y >= 160 && y < 190 ? 40 : g;
                f[y * 640 + x] = (byte) g;
            }
        }
        return f;
    }

    private void save(Bitmap b, String name) throws Exception {
        File dir = new File(Utils.IMG_DIR);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // JPEG for names ending in jpg and PNG for any other, both at quality 100.
            b.compress(name.endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
