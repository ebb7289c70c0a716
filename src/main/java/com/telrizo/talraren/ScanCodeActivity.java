package com.telrizo.talraren;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.List;

/**
 * Scanner screen. It shows the camera preview and hands frames to NativeLib.scanCode at most once
 * per VCODE_SCAN_TIME. The first code it decodes is kept for getScannedCode, then the screen
 * finishes.
 */
public class ScanCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, VCamera.PreviewCallback {
	private Context mCtx = null;
	private SurfaceView mCameraView = null;
	private VCamera mCam = null;
	private boolean mCamSurfaceOk = false;
	private boolean mPreviewStarted = false;
	private boolean mCamRotated = false;
	private VCamera.Size mCamSize = null;
	private MediaPlayer m_player = null;
	private long prev_time = 0L;
    private static final long VCODE_SCAN_TIME = 500L;     //msecs
    /**
     * This is static, so all instances share it. It is cleared on release and after a successful
     * decode, so later frames are ignored.
     */
    private static boolean gShouldScan = false;
    private static String gScannedCode = null;
    /** The camera that a paused scanner still holds until its delayed release. */
    private static VCamera gReleasingCam = null;

    /**
     * Returns the last decoded code once: it is cleared here, so one scan runs one search.
     */
    public static String getScannedCode() {
        String code = gScannedCode;
        gScannedCode = null;
        return code;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_code);

		mCtx = this;

		Button btnCancel = this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ScanCodeActivity.this.finish();
			}
		});

		mCameraView = this.findViewById(R.id.cameraView);
		mCameraView.getHolder().addCallback(this);

		m_player = MediaPlayer.create(this, R.raw.scan_ok);
	}

	@Override
	protected void onResume() {
        // Clears any earlier result, so an old code is not seen after this screen closes without a
        // scan.
        gScannedCode = null;
        super.onResume();
		// The pause removed the surface callback and released the camera. A surface that outlived
		// the pause gets the camera back at once; a new one calls surfaceChanged itself.
		mCameraView.getHolder().addCallback(this);
		if (mCamSurfaceOk)
			surfaceChanged(mCameraView.getHolder(), 0, 0, 0);
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The surface goes with the hidden window; surfaceCreated tells when it is back.
		mCamSurfaceOk = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (m_player != null)
			m_player.release();
		super.onDestroy();
	}

	private void initCamera() {
        int nCam = VCamera.countCameras();

        // Only camera 0 is used. If no preview size reaches 1280 on its long side, mCamSize stays
        // as it was and the camera keeps its own preview size.
        if (0 < nCam) {
            // A camera left by a paused scanner, this one or one before a rotation, is let go
            // now, so that it can be opened here.
            if (gReleasingCam != null) {
                gReleasingCam.releaseCamera();
                gReleasingCam = null;
            }
            mCam = VCamera.openDevice(0);
            if (mCam != null) {
                List<VCamera.Size> slist = mCam.getSupportedPreviewSize();
                if ((slist != null) && (0 < slist.size())) {
                    // pick the first preview size whose long side reaches 1280
                    VCamera.Size fsz = slist.get(0);
                    // The first entry decides which side is long. For example, a list starting
                    // with 1920x1080 compares widths.
                    if (fsz.width > fsz.height) {
                        for (VCamera.Size sz : slist)
                            if (1280 <= sz.width) { mCamSize = sz; break; }
                    } else {
                        for (VCamera.Size sz : slist)
                            if (1280 <= sz.height) { mCamSize = sz; break; }
                    }
                }
            }
        }
	}

	private void releaseCamera() {
		NativeLib.lockScanner();
		if (mCam != null) {
            // Cleared first, so shouldScan rejects frames that arrive during teardown.
            gShouldScan = false;
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCameraView.getHolder().removeCallback(this);
			// The device is released VCODE_SCAN_TIME (500 ms) later on this thread's looper, or
			// sooner when a scanner opens the camera again. mCam is cleared at once, so a restart
			// opens a new instance.
			final VCamera cam = mCam;
			gReleasingCam = cam;
			mPreviewStarted = false;
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					cam.releaseCamera();
				}
			}, VCODE_SCAN_TIME);
			mCam = null;
		}
		NativeLib.unlockScanner();
	}

	private void startCameraPreview() {
		NativeLib.lockScanner();
		if (mCam == null)
			initCamera();

		// Preview needs both an open camera and a created surface. mPreviewStarted stops repeated
		// surfaceChanged calls from starting it again.
		if ((mCam != null) && !mPreviewStarted && mCamSurfaceOk) {
			mPreviewStarted = true;
            gShouldScan = true;
            mCam.setPreviewDisplay(mCameraView.getHolder());
			mCam.setPreviewCallback(this);
			mCam.startPreview();
		}
		NativeLib.unlockScanner();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamSurfaceOk = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCam == null)
			initCamera();
        if (mCam == null)
            return;
		Camera cam = mCam.getCameraOpened();
		if (cam != null) {

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			// In portrait (ROTATION_0) the preview is turned 90 degrees and frames are flagged as
			// rotated for scanCode. ROTATION_180 sets the flag only. ROTATION_270 turns the
			// preview 180 degrees.
			if (d.getRotation() == Surface.ROTATION_0) {
				cam.setDisplayOrientation(90);
				mCamRotated = true;
			}
			if (d.getRotation() == Surface.ROTATION_180)
				mCamRotated = true;
			if (d.getRotation() == Surface.ROTATION_270)
				cam.setDisplayOrientation(180);

			Camera.Parameters params;
			// A failure here is only logged, and the preview still starts with the camera's
			// current parameters.
			try {
				params = cam.getParameters();
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                if (mCamSize != null)
                    params.setPreviewSize(mCamSize.width, mCamSize.height);
                cam.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}

			startCameraPreview();
		}
	}

    /**
     * Returns true at most once per 500 ms. For example, with prev_time 1000, a frame at 1400 is
     * rejected; one at 1501 passes and becomes the new prev_time.
     */
    private boolean shouldScan() {

        if (gShouldScan && (mCam != null)) {

            boolean should = false;
            long ctime = SystemClock.elapsedRealtime();
            if ((ctime - prev_time) > VCODE_SCAN_TIME)
                should = true;
            if (should)
                prev_time = ctime;

            return should;
        }

        return false;
    }

	@Override
	public void onPreviewFrame(final byte[] data, final VCamera camera) {
		NativeLib.lockScanner();
		try {
            if (shouldScan()) {

                // Read from the camera on every frame, because mCamSize may be null or may not
                // have been applied.
                VCamera.Size ps = camera.getPreviewSize();      // to get the latest frame size

                final String code = NativeLib.scanCode(data, ps.width, ps.height, mCamRotated);
                if (code != null) {
                    // Cleared at once, so frames that arrive before finish() runs are not decoded
                    // again.
                    gShouldScan = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            gScannedCode = code;

                            if (GlobalValues.getPlaySound(mCtx))
                                m_player.start();

                            final long vtime = 250L;
                            Vibrator vibrator = (Vibrator) ScanCodeActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                            if (null != vibrator) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    vibrator.vibrate(VibrationEffect.createOneShot(vtime, VibrationEffect.DEFAULT_AMPLITUDE));
                                else
                                    vibrator.vibrate(vtime);
                            }

                            ScanCodeActivity.this.finish();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		NativeLib.unlockScanner();
	}
}
