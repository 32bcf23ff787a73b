// Stand-in for the Huawei HMS Scan Kit class com.huawei.hms.hmsscankit.RemoteView, which no
// registry serves; only the members this app calls.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * A camera-less scan view: it decodes no image. Scanned text comes in through deliverScan; it
 * reaches the callback while the view is resumed and scanning has not been paused.
 */
public class RemoteView extends FrameLayout {
    private OnResultCallback callback;
    private boolean resumed = false;
    private boolean paused = false;

    private RemoteView(Context context) {
        super(context);
    }

    /**
     * Stand-in entry: tests (or a start script) hand the view the text a camera would have read.
     * Returns true when it was delivered to the callback as HmsScan.originalValue.
     */
    public boolean deliverScan(String text) {
        if (callback == null || !resumed || paused) {
            return false;
        }
        callback.onResult(new HmsScan[]{new HmsScan(text)});
        return true;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
        callback = null;
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    /** The frame and format choose nothing here, since no image is decoded; they are taken as given. */
    public static class Builder {
        private Activity context;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        public Builder setFormat(int format) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context);
        }
    }
}
