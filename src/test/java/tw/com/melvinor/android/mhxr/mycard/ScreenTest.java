/*
 * Checks the activity's on-screen helpers: the web panel, fullscreen video, the splash, label
 * textures, added views, the text console and outgoing links. Each test launches a fresh
 * BootActivity and takes root as the first child of the content view. Root is the container that
 * receives the panel, the splash and added views, so child counts and parents there show what is
 * on screen. Outgoing links are read one at a time from the shadow activity's queue of started
 * activities, so each started intent is consumed in order. Timed behavior is driven by idling the
 * main looper for set amounts.
 */
package tw.com.melvinor.android.mhxr.mycard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.melvinor.android.mhxr.mycard.EngineCalls.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private BootActivity activity;
    private ViewGroup root;

    @Before
    public void setUp() {
        activity = launch().get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebViewPanel panel() {
        // Returns the first WebViewPanel among root's children, or null once it has been closed.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebViewPanel) {
                return (WebViewPanel) root.getChildAt(i);
            }
        }
        return null;
    }

    private Intent nextStarted() {
        // Each call takes the next started intent off the queue, so null means nothing new started
        // since the last read.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void webPanelOpensLoadsLinksAndCloses() throws Exception {
        activity.loadWebViewURL("https://news.example.com/info");
        activity.openWebView();
        WebViewPanel panel = panel();
        assertEquals("https://news.example.com/info", shadowOf(panel.webView).getLastLoadedUrl());
        // The panel appends " _MHXR" to the web view's user agent.
        assertTrue(panel.webView.getSettings().getUserAgentString().endsWith(" _MHXR"));

        // The layout params are checked after 100 ms of looper time, and the applied frame only
        // after another 100 ms, once layout has run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        activity.setWebViewLayout(10, 20, 300, 400);
        RelativeLayout.LayoutParams bounds = (RelativeLayout.LayoutParams) panel.layoutView.getLayoutParams();
        assertEquals(20, bounds.topMargin);
        assertEquals(10, bounds.leftMargin);
        assertEquals(400, bounds.height);
        assertEquals(300, bounds.width);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The arguments map as left 10, top 20, width 300, height 400, both in the margins and in
        // the laid-out frame.
        assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(panel.layoutView.getLeft(), panel.layoutView.getTop(),
                panel.layoutView.getWidth(), panel.layoutView.getHeight()));

        WebViewClient client = shadowOf(panel.webView).getWebViewClient();
        client.onPageStarted(panel.webView, "https://news.example.com/info", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Page start shows a progress dialog and page finish dismisses it.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        client.onPageFinished(panel.webView, "https://news.example.com/info");
        assertFalse(loading.isShowing());

        // A watch link goes out as an external VIEW intent and the client reports it handled. An
        // embed link on the same site starts nothing, and the app's own mhxr scheme is also sent
        // out.
        assertTrue(client.shouldOverrideUrlLoading(panel.webView, "https://www.youtube.com/watch?v=abc"));
        Intent youtube = nextStarted();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=abc", youtube.getDataString());
        client.shouldOverrideUrlLoading(panel.webView, "https://www.youtube.com/embed/abc");
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(panel.webView, "mhxr://quest/7"));
        assertEquals("mhxr://quest/7", nextStarted().getDataString());

        // The bridge is registered under the name wv; its callBrowser, found and invoked by
        // reflection, must open the given link.
        Object bridge = shadowOf(panel.webView).getJavascriptInterface("wv");
        Method callBrowser = bridge.getClass().getMethod("callBrowser", String.class);
        callBrowser.setAccessible(true);
        callBrowser.invoke(bridge, "https://shop.example.com/");
        assertEquals("https://shop.example.com/", nextStarted().getDataString());

        activity.closeWebView();
        assertNull(panel());
        // Closing removes the panel and blanks its web view, and reopening builds a new panel
        // rather than reusing the old one.
        assertEquals("about:blank", shadowOf(panel.webView).getLastLoadedUrl());
        activity.loadWebViewURL("https://news.example.com/next");
        activity.openWebView();
        assertNotSame(panel, panel());
    }

    @Test
    public void fullscreenVideoCoversThePanelAndSwallowsBack() {
        activity.loadWebViewURL("https://news.example.com/video");
        activity.openWebView();
        WebViewPanel panel = panel();
        WebChromeClient chrome = shadowOf(panel.webView).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = new boolean[1];
        // The custom view is added to root and the panel is hidden; while it shows, back is
        // consumed without reaching the engine.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(root, video.getParent());
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(named("ActivityOnBackKey").isEmpty());

        // Hiding detaches the video, restores the panel and runs the callback given at show time.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void splashShowsForThreeSeconds() {
        // With no splash shown, the flag already reads ended.
        assertTrue(activity.isDelaySplashEnd());
        activity.showDelaySplash();
        assertEquals(2, root.getChildCount());
        assertFalse(activity.isDelaySplashEnd());
        // After 2400 ms the splash is still up; 600 ms more reaches 3000 ms and removes it.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
        assertEquals(2, root.getChildCount());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(1, root.getChildCount());
        assertTrue(activity.isDelaySplashEnd());
    }

    @Test
    public void labelTextureIsAPowerOfTwoPixelBuffer() {
        TextView label = new TextView(activity);
        label.setText("Great Jagras");
        activity.addViewInVisible(label, 0, 0, 42);

        assertEquals(1, activity.getSystemFontDataNum());
        int width = activity.getSystemFontTextureWidth(0);
        int height = activity.getSystemFontTextureHeight(0);
        // n & (n - 1) clears the lowest set bit, so it is 0 only for a power of two or zero: 256 &
        // 255 is 0, but 300 & 299 is 296. The next asserts rule out zero by requiring cut sizes
        // above 0 that fit inside.
        assertEquals(0, width & (width - 1));
        assertEquals(0, height & (height - 1));
        assertTrue(width >= activity.getSystemFontTextureCutWidth(0) && activity.getSystemFontTextureCutWidth(0) > 0);
        assertTrue(height >= activity.getSystemFontTextureCutHeight(0) && activity.getSystemFontTextureCutHeight(0) > 0);
        // Four bytes per pixel, so a 256 by 64 texture needs 65536 bytes.
        assertEquals(width * height * 4, activity.getByteArray(0).length);
        assertEquals(42, activity.getSystemFontDataID(0));
        // The label is drawn into the buffer but is not left attached to the layout.
        assertNull(label.getParent());
        activity.removeSystemFontDataAll();
        assertEquals(0, activity.getSystemFontDataNum());
    }

    @Test
    public void viewsAreAddedFoundAndRemoved() {
        TextView label = new TextView(activity);
        label.setTag("label-1");
        activity.addView(label, 100, 20);
        assertTrue(activity.hasView(label));
        // Removal is deferred: the label stays under root until checkRemoveView runs.
        activity.removeView(label);
        assertSame(root, label.getParent());
        activity.checkRemoveView();
        assertFalse(activity.hasView(label));

        activity.addView(new View(activity));
        activity.addView(new View(activity), 10, 10);
        // Both views added here are cleared, and only the GL texture view survives.
        activity.removeAllLabels();
        assertEquals(1, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof MTFPGLTextureView);
    }

    @Test
    public void consoleSendsOkWithOverLengthAndCancel() {
        MTFPConsoleView console = new MTFPConsoleView(activity, "console");
        activity.addView(console);
        // With a limit of 5, "Palico hunter" at 13 characters is over length, yet OK is still sent
        // to the engine.
        console.setTextLimit(5);
        console.setString("Palico hunter");
        // Return key type 1 maps to IME_ACTION_DONE and keyboard type 2 to number input, as
        // asserted below.
        console.setReturnKeyType(1);
        console.setKeyboardType(2);
        EditText edit = console.findViewById(R.id.console_editText);
        assertEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions());
        assertEquals(android.text.InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        assertEquals("Palico hunter", console.getEditText());

        console.findViewById(R.id.console_buttonOK).performClick();
        waitFor(() -> named("ConsoleViewOK").size() == 1);
        assertTrue(console.isOverLen());
        console.setString("Neko");
        // The editor's done action sends OK just as the button does, and "Neko" at 4 characters
        // fits the limit.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> named("ConsoleViewOK").size() == 2);
        assertFalse(console.isOverLen());
        console.findViewById(R.id.console_buttonCancel).performClick();
        waitFor(() -> named("ConsoleViewCancel").size() == 1);
    }

    @Test
    public void lineOpensOnlyWhenInstalled() {
        // Nothing is started while the target package is absent. Once it is installed, the message
        // is appended form-encoded, a space becoming + and ! becoming %21.
        activity.openLINE("line://msg/text/", "Join my hunt!");
        assertNull(nextStarted());
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(activity.getPackageManager()).installPackage(line);
        activity.openLINE("line://msg/text/", "Join my hunt!");
        assertEquals("line://msg/text/Join+my+hunt%21", nextStarted().getDataString());

        activity.openBrowser("https://www.example.com/");
        assertEquals("https://www.example.com/", nextStarted().getDataString());
    }
}
