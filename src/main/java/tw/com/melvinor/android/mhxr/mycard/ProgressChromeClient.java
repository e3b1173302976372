/*
 * Chrome client for WebViewPanel that passes page progress (0-100) to the activity, multiplied by
 * 100 to fit Activity.setProgress's 0-10000 range.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.webkit.WebView;

class ProgressChromeClient extends MTFPActivity.FullscreenChromeClient {

    final WebViewPanel webViewPanel;

    ProgressChromeClient(WebViewPanel webViewPanel, MTFPActivity activity) {
        // Binds the inner FullscreenChromeClient to this activity instance.
        activity.super();
        this.webViewPanel = webViewPanel;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        webViewPanel.activity.setProgress(newProgress * 100);
    }
}
