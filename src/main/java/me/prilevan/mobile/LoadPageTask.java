/*
 * Defers a page load on a RustWebView as a Runnable. The mode chooses between loading a URL and
 * loading inline HTML.
 */
package me.prilevan.mobile;

public final class LoadPageTask implements Runnable {
    public final int mode;
    public final RustWebView view;
    public final String url;

    public LoadPageTask(RustWebView view, String url, int mode) {
        this.mode = mode;
        this.view = view;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.view.loadUrl(this.url);
                return;
            // Every mode other than 0 takes this path, so url must then hold markup. The two null
            // arguments are passed straight to loadDataWithBaseURL.
            default:
                // Mode 1 carries HTML content rather than a URL.
                this.view.loadDataWithBaseURL(null, this.url, "text/html", "UTF-8", null);
                return;
        }
    }
}
