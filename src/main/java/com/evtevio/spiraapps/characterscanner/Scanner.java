/*
 * Runs live camera text recognition with the Google Play services vision API. scan() checks the
 * camera permission and builds a TextRecognizer. If that recognizer is operational, it also builds
 * a back-facing CameraSource that previews into the given SurfaceView and passes each non-empty
 * detection to the ScannerListener on the UI thread. Status is kept in the state string and
 * reported with a code. The listener is called without a null check, so it must be set before
 * scan() reaches a non-operational recognizer or a first frame. Each new prepare first calls
 * setScanning(false), which releases the previous source and its surface callback, so at most one
 * source feeds the surface.
 */
package com.evtevio.spiraapps.characterscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;

public class Scanner {
    private Activity activity;
    private ScannerListener listener;
    private SurfaceView surfaceView;
    /**
     * Request code for the permission dialog; the result is not handled here, so scan() has to be
     * called again after the grant.
     */
    private static int REQUEST_CAMERA = 12;
    private boolean showToasts = true;
    private static String LOG_TEXT = "SCANNER";
    /**
     * Written on the detector thread and read from the UI thread.
     */
    private volatile String state = "loading";
    private boolean scanning = false;
    /**
     * The camera source of the last prepared scan and its surface callback; setScanning(false)
     * releases them.
     */
    private CameraSource cameraSource;
    private SurfaceHolder.Callback callback;

    public Scanner(Activity a) {
        activity = a;
    }

    public Scanner(Activity a, SurfaceView surfaceView) {
        activity = a;
        setSurfaceView(surfaceView);
    }

    /**
     * Calls scan() at once, so when the permission is already granted the camera is prepared
     * inside the constructor.
     */
    public Scanner(Activity a, SurfaceView surfaceView, ScannerListener listener) {
        activity = a;
        setSurfaceView(surfaceView);
        setListener(listener);
        scan();
    }

    public void setSurfaceView(SurfaceView view){
        surfaceView = view;
    }

    public void setListener(ScannerListener l){
        listener = l;
    }

    public void scan() {
        prepareScanning();
    }

    private void prepareScanning() {
        // Without the permission only the request is sent and nothing is built or reported to the
        // listener.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }

        final TextRecognizer textRecognizer = new TextRecognizer.Builder(activity).build();
        if (!textRecognizer.isOperational()) {
            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver returns the sticky low-storage intent, which
            // is non-null only while that broadcast is current.
            boolean hasLowStorage = activity.registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                state = "You have low storage";
                if(showToasts) Toast.makeText(activity, state, Toast.LENGTH_LONG).show();
                Log.e(LOG_TEXT, state);
                listener.onStateChanged(state, 2);
            } else {
                state = "OCR not ready";
                if(showToasts) Toast.makeText(activity, state, Toast.LENGTH_LONG).show();
                Log.e(LOG_TEXT, state);
                listener.onStateChanged(state, 3);
            }
        } else {

            // A scan prepared before is released first, so one source feeds the surface.
            setScanning(false);
            // The preview size and frame rate are requests: the camera picks the closest supported
            // values, and two frames a second limits how often recognition runs.
            final CameraSource cameraSource = new CameraSource.Builder(activity, textRecognizer)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1280, 1024)
                    .setRequestedFps(2.0f)
                    .setAutoFocusEnabled(true)
                    .build();
            // Kept in the field for setScanning(false); the final local copy is what the surface
            // callback captures.
            this.cameraSource = cameraSource;

            surfaceView.getHolder().addCallback(callback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        // The check repeats because this runs whenever the surface is created,
                        // possibly long after prepareScanning returned.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                            return;
                        }
                        cameraSource.start(surfaceView.getHolder());
                    } catch (IOException ie) {
                        // A start failure is only printed; state and listener are left unchanged.
                        ie.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // stop() keeps the source so a recreated surface can start it again; only
                    // setScanning(false) releases it.
                    cameraSource.stop();
                }
            });
            // A surface that already exists calls no new callback, so the camera starts at once.
            Surface surface = surfaceView.getHolder().getSurface();
            if (surface != null && surface.isValid()) {
                callback.surfaceCreated(surfaceView.getHolder());
            }

            // Frames arrive on the detector thread, so state is written there and
            // listener.onStateChanged runs there for every frame, even one with no text.
            textRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
                @Override
                public void release() {

                }

                @Override
                public void receiveDetections(final Detector.Detections<TextBlock> detections) {
                    state = "running";
                    listener.onStateChanged(state, 1);
                    // Only frames with at least one TextBlock are posted to the UI thread for
                    // onDetected.
                    if (detections.getDetectedItems().size() != 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDetected(detections);
                            }
                        });
                    }
                }
            });
        }
    }

    public void showToasts(boolean b){
        showToasts = b;
    }

    public String getState(){
        return state;
    }

    /**
     * Passing false clears the view's drawing cache and releases the camera source with its
     * recognizer.
     */
    public void setScanning(boolean b){
        if(b) {
            prepareScanning();
        }
        else{
            // Runs whether or not a scan was prepared, so surfaceView must already be set.
            surfaceView.destroyDrawingCache();
            if (cameraSource != null) {
                // Removing the callback before release keeps a later surface event from starting a
                // released source.
                surfaceView.getHolder().removeCallback(callback);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    public boolean isScanning(){
        return scanning;
    }
}
