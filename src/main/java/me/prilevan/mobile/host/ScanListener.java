/*
 * Forwards each frame passed to analyze on to ScanPlugin.analyzeFrame, together with the plugin and
 * the QR decoder stored at construction.
 */
package me.prilevan.mobile.host;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import com.google.zxing.Reader;

public final class ScanListener implements ImageAnalysis.Analyzer {
    public final ScanPlugin plugin;
    public final Reader callback;

    public ScanListener(ScanPlugin plugin, Reader callback) {
        this.plugin = plugin;
        this.callback = callback;
    }

    @Override
    public final void analyze(ImageProxy frame) {
        ScanPlugin.analyzeFrame(this.plugin, this.callback, frame);
    }
}
