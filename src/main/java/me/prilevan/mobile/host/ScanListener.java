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
    public final Reader reader;

    public ScanListener(ScanPlugin plugin, Reader reader) {
        this.plugin = plugin;
        this.reader = reader;
    }

    @Override
    public final void analyze(ImageProxy frame) {
        ScanPlugin.analyzeFrame(this.plugin, this.reader, frame);
    }
}
