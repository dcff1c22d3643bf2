// Stand-in for the vision detector base (com.google.android.gms.vision.Detector): runs on a Frame
// and hands results to a Processor when fed by a camera source.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Lets go of the processor, which is told to release too. */
    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public interface Processor<T> {

        void release();

        void receiveDetections(Detections<T> detections);
    }

    /** The items found in one frame, keyed as detect() returns them. */
    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
