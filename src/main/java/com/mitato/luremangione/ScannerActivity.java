/*
 * Shows a back-camera preview and decodes QR codes from its frames. The first non-empty text goes
 * back to the caller as the resultText extra with RESULT_OK. onCreate sizes the title, wires the
 * back button and checks camera permission; setupCamera builds the preview only once permission is
 * granted. previewCallback decodes one frame at a time, guarded by qrscanning. autoFocusCallback
 * and doAutoFocus keep refocusing every second.
 */
package com.mitato.luremangione;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ScannerActivity extends AppCompatActivity{

    private CameraPreview mPreview;
    private QRCodeReader mQRCodeReader;
    /**
     * This is true while a frame is being decoded; frames that arrive meanwhile are dropped.
     */
    public boolean qrscanning = false;
    private Handler autoFocusHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // Get screen size.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float sizeBase = outMetrics.widthPixels;
        float heightShare = outMetrics.heightPixels * 0.6f;
        // This uses the same sizing base as MainActivity, so a base of 1080 gives a 54 px title.
        sizeBase = Math.min(sizeBase, heightShare);

        TextView txt_qrcode_title = findViewById(R.id.txt_qrcode_title);
        txt_qrcode_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeBase * 0.05f);

        findViewById(R.id.btn_back).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The activity finishes without setResult, so the caller receives a
                        // cancelled result and opens nothing.
                        qrscanning = false;
                        mPreview.stop();
                        finish();
                    }
                }
        );

        // Setup components.
        mQRCodeReader = new QRCodeReader();
        autoFocusHandler = new Handler();

        requestPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the value onRequestPermissionsResult checks. setupCamera then runs
            // from that callback once the user grants access.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 0);
        } else {
            setupCamera();
        }
    }

    private void setupCamera(){

        // Calculate size.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float screenWidth = outMetrics.widthPixels;
        float screenHeight = outMetrics.heightPixels;

        // The preview is centred on the screen centre, for example (540, 960) on a 1080x1920
        // display.
        mPreview = new CameraPreview(this, Camera.CameraInfo.CAMERA_FACING_BACK, CameraPreview.LayoutMode.FitToParent);
        RelativeLayout contentPreview = findViewById(R.id.containerView);
        RelativeLayout.LayoutParams previewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        mPreview.setCenterPosition((int)screenWidth / 2, (int)screenHeight / 2);
        // Index 0 puts the preview beneath any children already in containerView, so they are
        // drawn on top of it.
        contentPreview.addView(mPreview, 0, previewParam);
    }

    /**
     * Each completed focus, successful or not, schedules doAutoFocus one second later. That call
     * focuses again with this same callback, so focusing repeats while mPreview.mCamera is set.
     */
    public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // An exception from autoFocus is ignored. It also ends the loop, since no new callback
            // is scheduled.
            try {
                if (mPreview.mCamera != null) {
                    mPreview.mCamera.autoFocus(autoFocusCallback);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, so the permission is asked for
        // again. A denial closes the scanner, as there is no camera to show.
        if(requestCode == 0 && grantResults.length < 1) {
            requestPermission();
        }
        else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCamera();
        }
        else {
            finish();
        }
    }

    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback(){
        @Override
        public void onPreviewFrame(final byte[] data, Camera camera){

            // Frames are skipped when empty, when the preview size is unknown, or while a previous
            // frame is still being decoded.
            if (data == null)
                return;

            Camera.Size size = camera.getParameters().getPreviewSize();
            if (size == null)
                return;
            if(qrscanning) return;
            qrscanning = true;

            // run() is called directly, so decoding happens on the thread that delivered the
            // frame, and qrscanning stays set until it ends.
            new Runnable(){
                public void run() {

                    ScanLuminanceSource source = new ScanLuminanceSource(data, size.width, size.height);
                    HybridBinarizer binarizer = new HybridBinarizer(source);
                    BinaryBitmap bitmap       = new BinaryBitmap(binarizer);

                    try {
                        Result result = mQRCodeReader.decode(bitmap);
                        String resultText = result.getText();
                        // An empty text counts as a miss and falls through to the reset below.
                        if(resultText != null && !resultText.equals("")){
                            qrscanning = false;
                            Log.d("QRScanning:", resultText);
                            mPreview.stop();
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("resultText", resultText);
                            // MainActivity reads resultText in onActivityResult under request code
                            // 10001.
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                            return;
                        }
                    }
                    catch (ChecksumException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        e.printStackTrace();
                    } catch (FormatException e) {
                        e.printStackTrace();
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }

                    // After any failed decode the reader is reset and the flag cleared, so the
                    // next frame is tried.
                    mQRCodeReader.reset();
                    qrscanning = false;
                }
            }.run();
        }
    };
}
