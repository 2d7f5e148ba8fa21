/*
 * Forwards each frame passed to b on to ScanPlugin.analyzeFrame, together with the plugin and the
 * X1.e_2 callback stored at construction.
 */
package me.prilevan.mobile.host;

import y.b0_2;
import y.x_2;

public final class ScanListener implements x_2 {
    public final ScanPlugin plugin;
    public final X1.e_2 callback;

    public ScanListener(ScanPlugin plugin, X1.e_2 callback) {
        this.plugin = plugin;
        this.callback = callback;
    }

    @Override
    public final void b(b0_2 frame) {
        ScanPlugin.analyzeFrame(this.plugin, this.callback, frame);
    }
}
