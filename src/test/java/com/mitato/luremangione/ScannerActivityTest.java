/*
 * Robolectric tests of the QR scanner, from the table-order button through the camera to the page
 * it opens. showPreview drives the CameraPreview's surface callbacks by hand with a square preview
 * size of SIZE, then checks the fit and that preview and autofocus began. Frames go in through the
 * shadow camera's preview callback at one byte per pixel, 0 for dark and 255 for light, so ZXing
 * either decodes them or finds nothing. Camera release and finishing are checked after a scan,
 * after a permission denial and after back.
 */
package com.mitato.luremangione;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * SIZE is the side of the square preview and of each test frame, so a frame is SIZE * SIZE
     * bytes.
     */
    private static final int SIZE = 120;

    /** Plays the surface's start, as a device does, and gives the camera a preview size. */
    private static Camera showPreview(ScannerActivity scanner) {
        // The preview is the container's first child.
        CameraPreview preview = (CameraPreview) ((ViewGroup) scanner.findViewById(R.id.containerView)).getChildAt(0);
        Camera.Parameters parameters = preview.mCamera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        preview.mCamera.setParameters(parameters);
        preview.surfaceCreated(preview.getHolder());
        // The fit uses the parent's size, not this 320x470: min(320/120, 470/120) ≈ 2.67 turns the
        // square into 320x320.
        preview.surfaceChanged(preview.getHolder(), 0, 320, 470);
        // A square frame fitted to the 320 px wide container.
        assertEquals(320, preview.getLayoutParams().height);
        assertTrue(shadowOf(preview.mCamera).isPreviewing());
        assertTrue(shadowOf(preview.mCamera).hasRequestedAutoFocus());
        return preview.mCamera;
    }

    @Test
    public void tableOrderScansQrCodeAndOpensItsPage() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_table_order).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity starts the scanner for a result under request code 10001, and the result is
        // handed back under the same request below.
        assertEquals(10001, scan.requestCode);

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        // Setup asks for the camera permission before any preview is shown.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, ((ViewGroup) scanner.findViewById(R.id.containerView)).getChildCount());
        shadowOf(scanner.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted in the shadow application first, and then the result callback
        // is called by hand.
        scanner.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Camera camera = showPreview(scanner);

        byte[] blank = new byte[SIZE * SIZE];
        java.util.Arrays.fill(blank, (byte) 255);
        shadowOf(camera).invokePreviewCallback(blank);
        // An all-light frame holds no code, so the scanner stays open and qrscanning stays false.
        assertFalse(scanner.isFinishing());
        assertFalse(scanner.qrscanning);

        BitMatrix code = new QRCodeWriter().encode("T7", BarcodeFormat.QR_CODE, SIZE, SIZE);
        byte[] frame = new byte[SIZE * SIZE];
        for (int i = 0; i < frame.length; i++) {
            // Bytes are row-major: index i is column i % SIZE and row i / SIZE, and set QR modules
            // become 0.
            frame[i] = code.get(i % SIZE, i / SIZE) ? 0 : (byte) 255;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Decoding finishes the activity with RESULT_OK and releases the camera.
        assertTrue(scanner.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's result intent goes back to MainActivity, which opens the table-order page
        // with the decoded text T7 as its qrcode.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://menu.example/site/shop/table_order?qrcode=T7", page.getStringExtra("url"));
    }

    @Test
    public void deniedCameraClosesScanner() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // A denial finishes the scanner and leaves the container with its two children.
        scanner.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(2, ((ViewGroup) scanner.findViewById(R.id.containerView)).getChildCount());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void backStopsPreviewAndClosesScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        Camera camera = showPreview(scanner);
        // Leaving the app takes the surface and the camera; coming back opens the camera again.
        CameraPreview preview = (CameraPreview) ((ViewGroup) scanner.findViewById(R.id.containerView)).getChildAt(0);
        // The preview releases the camera when the surface goes and opens a new one in
        // surfaceCreated, so the next showPreview works on a different Camera object.
        preview.surfaceDestroyed(preview.getHolder());
        assertTrue(shadowOf(camera).isReleased());
        preview.surfaceCreated(preview.getHolder());
        camera = showPreview(scanner);
        // Back releases the camera in use at that moment and finishes the activity.
        scanner.findViewById(R.id.btn_back).performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(scanner.isFinishing());
    }
}
