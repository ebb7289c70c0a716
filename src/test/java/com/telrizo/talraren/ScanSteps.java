package com.telrizo.talraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone's part of a scan: a back camera, its preview surface, frames, and the beep player. */
public final class ScanSteps {
    public static final List<MediaPlayer> players = new ArrayList<>();

    /** A phone with a back camera and the camera permission granted, whose players can play. */
    public static void givePhoneACamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Presses the scan button and starts the scanner it asks for, its preview surface up. */
    public static ScanCodeActivity openScanner(Activity from) {
        return scanner(from).get();
    }

    public static ActivityController<ScanCodeActivity> scanner(Activity from) {
        from.findViewById(R.id.btnScan).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ScanCodeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ScanCodeActivity> controller = Robolectric.buildActivity(ScanCodeActivity.class, intent).setup();
        surfaceUp(controller.get());
        return controller;
    }

    /** The window shows the scanner: its preview surface is made and sized. */
    public static void surfaceUp(ScanCodeActivity scanner) {
        SurfaceView view = scanner.findViewById(R.id.cameraView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 720, 1280);
    }

    /** Hands the camera's preview callback a frame, once the scanner's 500 ms have passed. */
    public static void showFrame(ScanCodeActivity scanner, byte[] frame) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        showFrameNow(scanner, frame);
    }

    public static void showFrameNow(ScanCodeActivity scanner, byte[] frame) {
        shadowOf(camera(scanner)).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean previewing(ScanCodeActivity scanner) {
        return camera(scanner) != null && shadowOf(camera(scanner)).isPreviewing();
    }

    public static Camera camera(ScanCodeActivity scanner) {
        VCamera camera = ReflectionHelpers.getField(scanner, "mCam");
        return camera == null ? null : camera.getCameraOpened();
    }

    /** An NV21 frame of the preview's size that shows a QR code of the text, or a blank wall. */
    public static byte[] frame(ScanCodeActivity scanner, String text) throws Exception {
        Camera.Size size = camera(scanner).getParameters().getPreviewSize();
        BitMatrix code = text == null ? new BitMatrix(size.width, size.height)
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 200);
            }
        }
        return frame;
    }
}
