/*
 * Owns one camera opened by id and draws its preview into this surface, sized to fit the parent
 * and centred on a point set beforehand. The surface callbacks drive the camera's life. Creation
 * reopens the camera if it was released and attaches the display. Each size change stops the
 * preview, re-orients and re-fits the view, then restarts the preview with the activity's frame
 * and focus callbacks. Destruction releases the camera through stop. setCenterPosition has to run
 * before the size change, or the margins centre on (0, 0).
 */
package com.mitato.luremangione;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * Shows a camera's preview, fitted to its parent around a centre point, and hands every preview
 * frame and the focus loop to the ScannerActivity that holds it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * FitToParent is the only mode, and surfaceChanged resizes the view only under it.
     */
    public enum LayoutMode {
        FitToParent
    }

    /**
     * This is null after stop until the next surfaceCreated opens a new camera;
     * ScannerActivityTest reads it directly.
     */
    public Camera mCamera;
    private int mCameraId;
    private ScannerActivity mActivity;
    private LayoutMode mLayoutMode;
    /**
     * The centre is in the parent's coordinates and is zero until setCenterPosition runs.
     */
    private int mCenterX;
    private int mCenterY;

    public CameraPreview(ScannerActivity activity, int cameraId, LayoutMode mode) {
        super(activity);
        mActivity = activity;
        mLayoutMode = mode;
        mCameraId = cameraId;
        mCamera = Camera.open(cameraId);
        getHolder().addCallback(this);
    }

    public void setCenterPosition(int x, int y) {
        mCenterX = x;
        mCenterY = y;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera was released when the surface went away, as when the app was left.
        if (mCamera == null) {
            mCamera = Camera.open(mCameraId);
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.i("CameraPreview", "setPreviewDisplay failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null) {
            return;
        }
        // The preview restarts at the end, with the new orientation and the callbacks set.
        mCamera.stopPreview();

        // Frames are landscape; in portrait the preview turns a quarter and its sides swap.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        mCamera.setDisplayOrientation(portrait ? 90 : 0);
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        View parent = (View) getParent();
        if (mLayoutMode == LayoutMode.FitToParent && size != null && parent != null) {
            float previewWidth = portrait ? size.height : size.width;
            float previewHeight = portrait ? size.width : size.height;
            // For example, a 120x120 frame in a parent 320 wide and 470 tall scales by
            // min(320/120, 470/120) ≈ 2.67, giving 320x320.
            float scale = Math.min(parent.getWidth() / previewWidth, parent.getHeight() / previewHeight);
            int fitWidth = (int) (previewWidth * scale);
            int fitHeight = (int) (previewHeight * scale);
            // Params change only when the fit differs from the surface's size, so the size change
            // caused by the relayout arrives with the fitted size and leaves them alone.
            if (fitWidth != width || fitHeight != height) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fitWidth, fitHeight);
                // Half the fitted size is taken off each side so that the view's centre lands on
                // (mCenterX, mCenterY).
                params.leftMargin = mCenterX - fitWidth / 2;
                params.topMargin = mCenterY - fitHeight / 2;
                setLayoutParams(params);
            }
        }

        mCamera.setPreviewCallback(mActivity.previewCallback);
        mCamera.startPreview();
        // Autofocus is requested only after the preview has started, and its result goes to the
        // activity's callback.
        mCamera.autoFocus(mActivity.autoFocusCallback);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }

    /**
     * The frame callback is cleared before release. A second call finds mCamera null and returns.
     */
    public void stop() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
