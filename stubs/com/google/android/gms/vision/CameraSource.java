// Stand-in for the vision camera source (com.google.android.gms.vision.CameraSource), which feeds
// camera frames to a detector. This build has no camera device behind it: start() opens no camera
// and no frame is ever delivered, so the detector's processor is never called.
package com.google.android.gms.vision;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;

    private static final String TAG = "CameraSource";

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        Log.i(TAG, "No camera here: no frames will be delivered");
        return this;
    }

    public void stop() {
        Log.i(TAG, "Stopped (no camera was open)");
    }

    /** Stops and lets go of the detector that the frames were for. */
    public void release() {
        stop();
        detector.release();
    }

    /** The requested settings shape a camera that this build does not open, so none is kept. */
    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
