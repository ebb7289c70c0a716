/*
 * Wraps one legacy android.hardware.Camera device behind calls that tolerate a closed device.
 * openDevice creates a wrapper and opens a camera id, caching its Parameters and CameraInfo. The
 * getters and setters then read or update those cached parameters. releaseCamera frees the device
 * and clears the cache; after that, most calls do nothing or return zero-filled values. Preview
 * frames reach the wrapper as the Camera callback and are passed on to the registered
 * PreviewCallback together with the wrapper rather than the raw Camera.
 */
package com.telrizo.talraren;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class VCamera implements Camera.PreviewCallback {

    /**
     * The second argument is this wrapper, so a listener can call getPreviewSize on it for the
     * frame's dimensions.
     */
    public interface PreviewCallback {

        void onPreviewFrame(byte[] data, VCamera camera);
    }

    public static class Size {

        public int width;
        public int height;

        public Size(int w, int h) {

            width = w;
            height = h;
        }

        /**
         * A null Camera.Size leaves both fields at 0.
         */
        public Size(Camera.Size sz) {

            if (sz != null) {

                width = sz.width;
                height = sz.height;
            }
        }
    }

    /**
     * Kept across release and reopen; openCamera registers it with the new device.
     */
    private PreviewCallback mPreviewCB = null;
    private int mCamId = 0;
    private Camera mCamera = null;
    /**
     * Read at open; setters change it and push it back, and while it is null those methods do
     * nothing.
     */
    private Camera.Parameters mParms = null;
    private Camera.CameraInfo mInfo = new Camera.CameraInfo();

    /**
     * True only for a non-null context whose package manager reports FEATURE_CAMERA; no device is
     * opened or counted.
     */
    static boolean checkCameraHardware(Context context) {

        if ((context != null) && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)))
            return true;
        else
            return false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (mPreviewCB != null)
            mPreviewCB.onPreviewFrame(data, this);
    }

    public static int countCameras() {

        return Camera.getNumberOfCameras();
    }

    /**
     * Reads the facing for an id without opening the device.
     */
    public static boolean isBackCamera(int id) {

        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(id, ci);

        return (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Returns null when the id is out of range or opening fails, so callers need only one null
     * check.
     */
    static VCamera openDevice(int id) {

        VCamera cam = new VCamera();
        if (cam.openCamera(id))
            return cam;
        else
            cam = null;

        return cam;
    }

    public boolean openCamera(int id) {

        // With one camera, only id 0 passes; -1 or the count itself return false before
        // Camera.open is tried.
        if ((id < 0) || (id >= Camera.getNumberOfCameras()))
            return false;

        // If Camera.open throws, the exception is printed and mCamera keeps its earlier value, so
        // a wrapper that was closed returns false.
        try {
            mCamera = Camera.open(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCamera != null) {

            mCamId = id;
            mParms = mCamera.getParameters();
            // releaseCamera drops the info, so a reopen reads it into a new one.
            mInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(id, mInfo);
            // Covers a callback set before the device was opened.
            if (mPreviewCB != null)
                mCamera.setPreviewCallback(this);
        }

        if (mCamera != null)
            return true;
        else
            return false;
    }

    public void releaseCamera() {

        // A second call does nothing. mCamId and mPreviewCB are kept, so openCamera can be called
        // again on the same wrapper.
        if (mCamera != null) {

            mCamera.release();
            mParms = null;
            mInfo = null;
            mCamera = null;
        }
    }

    public int getCameraId() {

    	return mCamId;
    }

    public Camera getCameraOpened() { return mCamera; }

    public boolean isBackCamera() {

        if ((mInfo != null) && (mInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK))
            return true;
        else
            return false;
    }

    public int getCameraOrientation() {

        // Sensor orientation in degrees, or 0 while closed.
        if (mInfo != null)
            return mInfo.orientation;
        else
            return 0;
    }

    public Size getPreviewSize() {

        Size sz = new Size(0,0);
        if (mParms != null) {

            // Reads the live parameters rather than mParms, so a size set directly on the raw
            // Camera is reported; while closed the result is 0 x 0.
            Camera.Parameters cp = mCamera.getParameters();
            Camera.Size cs = cp.getPreviewSize();
            sz.width = cs.width;
            sz.height = cs.height;
        }
        return sz;
    }

    public List<Size> getSupportedPreviewSize() {

        // While closed, the list holds a single 0 x 0 entry rather than being empty, so get(0)
        // still works.
        if (mParms == null) {

            List<Size> slist = new ArrayList<Size>(1);
            Size size = new Size(0,0);
            slist.add(size);
            return slist;
        }

        List<Size> list = new ArrayList<Size>();
        List<Camera.Size> slist = mParms.getSupportedPreviewSizes();
        for (int i = 0; i < slist.size(); i++) {

            Camera.Size ss = slist.get(i);
            list.add(new Size(ss.width, ss.height));
        }

        return list;
    }

    public int getPreviewFormat() {

        if (mParms != null)
            return mParms.getPreviewFormat();
        else
            return 0;
    }

    public void setPreviewSize(int w, int h) {

        if (mParms != null) {

        	mParms.setPreviewSize(w, h);
            // The whole cached set is sent, so anything applied directly on getCameraOpened()
            // since opening is replaced by its cached value.
            mCamera.setParameters(mParms);
        }
    }

    public void setPreviewSize(Size size) {

        if (size != null)
            setPreviewSize(size.width, size.height);
    }

    public void setPreviewFormat(int fmt) {

        if (mParms != null) {

        	mParms.setPreviewFormat(fmt);
            mCamera.setParameters(mParms);
        }
    }

    public List<int[]> getSupportedFpsRange() {

        // While closed, one {0, 0} pair; while open, the camera's own list of {min, max} ranges.
        if (mParms == null) {

            List<int[]> slist = new ArrayList<int[]>(1);
            int[] arr = new int[2];
            arr[0] = 0;
            arr[1] = 0;
            slist.add(arr);
            return slist;
        }

        return mParms.getSupportedPreviewFpsRange();
    }

    public void setPreviewFpsRange(int minFps, int maxFps) {

        if (mParms != null) {

            mParms.setPreviewFpsRange(minFps, maxFps);
            mCamera.setParameters(mParms);
        }
    }

    /**
     * A null callback still leaves the wrapper registered with the device; frames then stop at
     * onPreviewFrame.
     */
    public void setPreviewCallback(PreviewCallback cb) {

        mPreviewCB = cb;
        if (mCamera != null)
            mCamera.setPreviewCallback(this);
    }

    /**
     * An exception from the camera is printed, not thrown, and nothing happens while closed.
     */
    public void setPreviewDisplay(SurfaceHolder holder) {

        if (mCamera != null) {

            try {
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setPreviewTexture(SurfaceTexture texture) {

        if (mCamera != null) {

            try {
                mCamera.setPreviewTexture(texture);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startPreview() {

        // Does nothing while closed, as does stopPreview.
        if (mCamera != null)
            mCamera.startPreview();
    }

    public void stopPreview() {

        if (mCamera != null)
            mCamera.stopPreview();
    }
}
