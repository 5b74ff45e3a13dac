/*
 * Shows the web page whose URL arrives in the intent's "loadurl" extra, inside a full-screen
 * WebView.
 */
package com.lorririx.magiceye;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The help guide: a web page, the "loadurl" extra.
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_frame);
		WebView webView = (WebView) findViewById(R.id.webView);
		// links open in this view
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("loadurl"));
	}
}
