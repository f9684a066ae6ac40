package com.obnonia.freemp3downloads.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlelix.co.R;

/**
 * Shows the app's Facebook page in a web view, so the user can like it. The slide menu opens it
 * with "like" set to true.
 */
public class FBLikeActivity extends BaseActivity {

	public static final String FACEBOOK_PAGE_URL = "https://www.facebook.com/YOUR_FACEBOOK_PAGE";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fb_like);

		webView = (WebView) findViewById(R.id.webView);
		// The page needs scripts for its like button.
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a client, links would open in the external browser; this keeps them here.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(FACEBOOK_PAGE_URL);
	}
}
