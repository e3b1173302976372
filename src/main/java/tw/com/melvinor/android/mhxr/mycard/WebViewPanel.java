package tw.com.melvinor.android.mhxr.mycard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class WebViewPanel extends RelativeLayout {

	/**
	 * Static, so every panel shares one dialog: onPageStarted creates it when missing, and
	 * onPageFinished dismisses and clears it.
	 */
	private static ProgressDialog loadingDialog = null;

	/**
	 * Registered under the name wv below, so page scripts call wv.callBrowser(url) to open url
	 * through an ACTION_VIEW intent.
	 */
	private class JsBridge {
		@JavascriptInterface
		public void callBrowser(String url) {
			// Intent アクションを作成
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The BROWSABLE category with no component or selector leaves the choice of app to the
			// system.
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setComponent(null);
			i.setSelector(null);
			WebViewPanel.this.activity.startActivity(i);
		}
	}

	public Button closeButton = null;
	public Button goBackButton = null;
	public Button moveDownButton = null;
	public Button moveUpButton = null;
	public Button moveRightButton = null;
	public Button moveLeftButton = null;
	public Button growHeightButton = null;
	public Button shrinkHeightButton = null;
	public Button growWidthButton = null;
	public Button shrinkWidthButton = null;
	public TextView infoText= null;

	/**
	 * When true, each page start shows the shared loading dialog; it starts false.
	 */
	public boolean showProgress;
	public View layoutView = null;
	public WebView webView;

	Activity activity;

	public WebViewPanel(Context context) {
		super(context);
		// The context must be an Activity, and an MTFPActivity for the chrome client below, or the
		// casts throw ClassCastException.
		this.activity = (Activity)context;

		LayoutInflater inflater = this.activity.getLayoutInflater();
		// Inflated with no parent; it gets RelativeLayout params from addView at the end of the
		// constructor.
		this.layoutView = inflater.inflate(R.layout.webview, null);

		this.webView = (WebView)this.layoutView.findViewById(R.id.webView);
		showProgress = false;

	    this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// ページ読み込みが終わったらダイアログを閉じる
				super.onPageFinished(view, url);
				// The null check covers pages that started while showProgress was false, which
				// left no dialog.
				if (WebViewPanel.loadingDialog != null) {
					WebViewPanel.loadingDialog.dismiss();
					WebViewPanel.loadingDialog = null;
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (showProgress) {
					// An open dialog is reused, so overlapping page loads share one spinner.
					if (WebViewPanel.loadingDialog == null) {
						WebViewPanel.loadingDialog = new ProgressDialog(activity);
					}
					WebViewPanel.loadingDialog.setMessage("Now Loading...");
					WebViewPanel.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// Not cancelable, so the spinner stays until onPageFinished dismisses it.
					WebViewPanel.loadingDialog.setCancelable(false);
					WebViewPanel.loadingDialog.show();
				}
			}

			// Shows the error description as a short toast; loading is not stopped here.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, "error " + description, Toast.LENGTH_SHORT).show();
			}

			@Override
		    public boolean shouldOverrideUrlLoading(WebView simpleWebView, final String url) {
		        if(url.indexOf("youtube.com") != -1) {
		        	if (url.indexOf("embed") == -1) {
		        		WebViewPanel.this.webView.stopLoading();
	                    DebugLog.logInfo("MTFPWebView", "shouldOverrideUrlLoading : opening url: " + url);
	        			// Intent アクションを作成
	        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        			i.addCategory(Intent.CATEGORY_BROWSABLE);
	        			i.setComponent(null);
	        			i.setSelector(null);
	        			WebViewPanel.this.activity.startActivity(i);
	        			return true;
		        	}
		        	else {
		        		DebugLog.logInfo("MTFPWebView", "shouldOverrideUrlLoading : embed url: " + url);
		        	}
                }
		        else if(url.startsWith("mhxr://")) {
                    // No BROWSABLE category is added, so any activity that handles the mhxr scheme
                    // can take it.
                    DebugLog.logInfo("MTFPWebView", "shouldOverrideUrlLoading : url scheme: " + url);
        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			WebViewPanel.this.activity.startActivity(i);
        			return true;
			    }
                // The default returns false, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(simpleWebView, url);
		    }
		});

		this.webView.setWebChromeClient(new ProgressChromeClient(this, (MTFPActivity)context));

		final WebSettings settings = this.webView.getSettings();
		// JavaScriptを有効にする
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);

		// Wide viewport with overview mode lays pages out at their declared viewport width and
		// zooms out to fit the view.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		//UserAgentのカスタマイズ
		String newUA = settings.getUserAgentString() + " _MHXR";
		settings.setUserAgentString(newUA);

		// 背景色を示すプロパティ
		this.webView.setBackgroundColor(Color.TRANSPARENT);
		// 初期倍率を１００％にする
		this.webView.setInitialScale(100);
		this.webView.addJavascriptInterface(new JsBridge(), "wv");

		if (this.goBackButton != null) {
			this.goBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webView.goBack();
				}
			});
		}
		
		Resources res = activity.getResources();
		// 10 dp in pixels, the step for every move and resize button; e.g. density 2.0 gives 20
		// px.
		int step = (int)(10 * res.getDisplayMetrics().density); // dpに変換

		if (this.moveDownButton != null) {
			this.moveDownButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adjustTopMargin(step);
				}
			});
		}

		if (this.moveUpButton != null) {
			this.moveUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adjustTopMargin(-step);
				}
			});
		}

		if (this.moveRightButton != null) {
			this.moveRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adjustLeftMargin(step);
				}
			});
		}

		if (this.moveLeftButton != null) {
			this.moveLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adjustLeftMargin(-step);
				}
			});
		}
	
		if (this.growHeightButton != null) {
			this.growHeightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adjustHeight(step);
				}
			});
		}

		if (this.shrinkHeightButton != null) {
			this.shrinkHeightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adjustHeight(-step);
				}
			});
		}

		if (this.growWidthButton != null) {
			this.growWidthButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adjustWidth(step);
				}
			});
		}

		if (this.shrinkWidthButton != null) {
			this.shrinkWidthButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adjustWidth(-step);
				}
			});
		}

		// Added without explicit params, so RelativeLayout supplies its own LayoutParams type,
		// which the adjust methods and setBounds cast to.
		this.addView(this.layoutView);
	}

	/**
	 * Adds value pixels to the top margin on the UI thread, changing the params object in place;
	 * setBounds instead sets the params back through setLayoutParams.
	 */
	private void adjustTopMargin(final int value) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)WebViewPanel.this.layoutView.getLayoutParams();
				params.topMargin += value;
				updateInfoText();
			}
		});

	}

	private void updateInfoText() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)WebViewPanel.this.layoutView.getLayoutParams();
		// For example, top 20, left 0, height 400 and width 300 give the two lines "t: 20 l: 0"
		// and "h: 400 w: 300".
		String msg = "t: " + params.topMargin + " l: " + params.leftMargin + "\nh: " + params.height + " w: " + params.width;
		this.infoText.setText(msg);
	}
	
	private void adjustLeftMargin(final int value) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)WebViewPanel.this.layoutView.getLayoutParams();
				params.leftMargin += value;
				updateInfoText();
			}
		});
	}

	/**
	 * Adds value pixels to the stored height on the UI thread, in place as in adjustTopMargin.
	 */
	private void adjustHeight(final int value) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)WebViewPanel.this.layoutView.getLayoutParams();
				params.height += value;
				updateInfoText();
			}
		});
	}

	private void adjustWidth(final int value) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)WebViewPanel.this.layoutView.getLayoutParams();
				params.width += value;
				updateInfoText();
			}
		});
	}
	
	/**
	 * Sets absolute top and left margins, height and width in pixels, then sets the params back so
	 * the layout picks them up; the work is posted to the UI thread, so the call returns before it
	 * takes effect.
	 */
	public void setBounds(final int top, final int left, final int height, final int width) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)WebViewPanel.this.layoutView.getLayoutParams();
				
				params.topMargin = top;
				params.leftMargin = left;
				params.height = height;
				params.width = width;
				WebViewPanel.this.layoutView.setLayoutParams(params);
			}
		});
	}
}
