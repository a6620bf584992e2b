package com.belronex.sms;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// Shows the page named by the "url" extra
public class BrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
