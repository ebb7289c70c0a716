/*
 * Exercises barcode scanning from the home screen under Robolectric. Each test starts the local
 * HTTPS setup server, gives the device a camera, launches MainActivity through its launcher intent
 * and runs the main looper until the home page has been posted. The tests then drive
 * ScanCodeActivity through the ScanSteps helpers. They check that a decoded code reaches the
 * search field and the page once, how camera access is explained, refused and granted, that a
 * frame with no code or one shown through showFrameNow leaves the scanner open, that preview
 * survives pausing, stopping and recreation, and that VCamera can reopen under another id.
 */
package com.telrizo.talraren;

import static com.telrizo.talraren.ScanSteps.camera;
import static com.telrizo.talraren.ScanSteps.frame;
import static com.telrizo.talraren.ScanSteps.givePhoneACamera;
import static com.telrizo.talraren.ScanSteps.openScanner;
import static com.telrizo.talraren.ScanSteps.players;
import static com.telrizo.talraren.ScanSteps.previewing;
import static com.telrizo.talraren.ScanSteps.scanner;
import static com.telrizo.talraren.ScanSteps.showFrame;
import static com.telrizo.talraren.ScanSteps.showFrameNow;
import static com.telrizo.talraren.ScanSteps.surfaceUp;
import static com.telrizo.talraren.UiSteps.launch;
import static com.telrizo.talraren.UiSteps.untilPosted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import stubs.SetupHost;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The Robolectric application, so values written through GlobalValues here are read by the
     * activities under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // start returns at once when the server is already running, so calling it before every
        // test keeps one server for the whole JVM.
        SetupHost.start();
        givePhoneACamera();
        controller = launch(context);
        activity = controller.get();
        // untilPosted fails with "timed out" after 20 seconds without a post, so every test begins
        // with the setup loaded and the home page posted.
        untilPosted(activity);
    }

    private String field() {
        return ((EditText) activity.findViewById(R.id.edtSearch)).getText().toString();
    }

    @Test
    public void aScannedCodeBeepsVibratesAndIsSearchedOnce() throws Exception {
        // Sound on, so the first scanner's player, players.get(0), is expected to be playing after
        // the scan.
        GlobalValues.setPlaySound(context, true);
        // Main is paused while the scanner runs, and the field is checked only after the later
        // resume, where the scanned code is picked up.
        controller.pause();
        ScanCodeActivity scanner = openScanner(activity);
        showFrame(scanner, frame(scanner, "8012345678901"));

        assertTrue(scanner.isFinishing());
        assertTrue(shadowOf(players.get(0)).isReallyPlaying());
        // 250 is the vibration length in milliseconds that a successful scan is expected to
        // request.
        assertEquals(250, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
        controller.resume();
        assertEquals("8012345678901", field());
        // The code is quoted inside a runSearch call and loaded into the WebView as a javascript:
        // URL.
        assertEquals("javascript:runSearch(\"8012345678901\");",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("");
        // After the field is cleared, a second pause and resume must leave it empty, so a scanned
        // code is applied once and not again.
        controller.pause().resume();
        assertEquals("", field());

        // With sound off the scan still finishes the scanner, but the second recorded player must
        // not be playing.
        GlobalValues.setPlaySound(context, false);
        ScanCodeActivity silent = openScanner(activity);
        showFrame(silent, frame(silent, "8012345678902"));
        assertTrue(silent.isFinishing());
        assertFalse(shadowOf(players.get(1)).isReallyPlaying());
    }

    @Test
    public void theCameraIsAskedForExplainedAndRefused() {
        // Camera denied with a rationale wanted, so pressing scan should show an explanation first
        // instead of requesting.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.btnScan).performClick();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        // The explanation message is the app name followed directly by the camera_access text.
        assertEquals(context.getString(R.string.app_name) + context.getString(R.string.camera_access),
                shadowOf(explanation).getMessage().toString());
        // No request is made until the user answers the dialog.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted to the main looper, which is where the permission
        // request is made.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest afterExplanation = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, afterExplanation.requestedPermissions);

        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.findViewById(R.id.btnScan).performClick();
        // Without a rationale, pressing scan requests the permission straight away, shown by a new
        // request object.
        assertNotSame(afterExplanation, shadowOf(activity).getLastRequestedPermission());
        // Drops the queued started activities, so the grant check below sees only what the grant
        // itself starts.
        shadowOf(activity).clearNextStartedActivities();

        // A denial answer shows the camera_feature message.
        activity.onRequestPermissionsResult(afterExplanation.requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.camera_feature),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.onRequestPermissionsResult(afterExplanation.requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanCodeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFrameWithNoCodeOrWithinHalfASecondDoesNothingAndCancelCloses() throws Exception {
        ScanCodeActivity scanner = openScanner(activity);
        // A frame with no code in it must leave the scanner open.
        showFrame(scanner, frame(scanner, null));
        assertFalse(scanner.isFinishing());
        // Even with a readable code, a frame shown through showFrameNow is expected to be ignored:
        // nothing is stored in getScannedCode.
        showFrameNow(scanner, frame(scanner, "8012345678903"));
        assertFalse(scanner.isFinishing());
        assertNull(ScanCodeActivity.getScannedCode());

        scanner.findViewById(R.id.btnCancel).performClick();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void theScannerScansAgainAfterTheUserLeavesAndAfterTheScreenTurns() throws Exception {
        ActivityController<ScanCodeActivity> scanner = scanner(activity);
        // A notification pauses the scanner and its surface stays.
        scanner.pause().resume();
        assertTrue(previewing(scanner.get()));
        // The home button stops it, and the surface comes back with the window.
        scanner.pause().stop().restart().resume();
        surfaceUp(scanner.get());
        assertTrue(previewing(scanner.get()));

        // The screen turns: the new scanner opens the camera that the old one held.
        Camera held = camera(scanner.get());
        scanner.recreate();
        surfaceUp(scanner.get());
        // The camera held by the old scanner is released after recreation, and the new scanner
        // still previews and decodes.
        assertTrue(shadowOf(held).isReleased());
        assertTrue(previewing(scanner.get()));
        showFrame(scanner.get(), frame(scanner.get(), "8012345678904"));
        assertTrue(scanner.get().isFinishing());
    }

    @Test
    public void aCameraReopensAfterItsReleaseAndKnowsItsId() {
        // Registers info for camera id 1 so openDevice(1) can open it. After releaseCamera,
        // openCamera returns true for id 0 and getCameraId follows the new id.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        VCamera camera = VCamera.openDevice(1);
        assertEquals(1, camera.getCameraId());
        camera.releaseCamera();
        assertTrue(camera.openCamera(0));
        assertEquals(0, camera.getCameraId());
        assertTrue(camera.isBackCamera());
    }
}
