package com.evtevio.spiraapps.characterscanner;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

public interface ScannerListener {

    void onDetected(Detector.Detections<TextBlock> detected);

    /**
     * stateCode is 1 while detections arrive, 2 when storage is low and 3 when OCR is not ready.
     */
    void onStateChanged(String state, int stateCode); // stateCode --> 1 running, 2 low storage, 3 other
}
