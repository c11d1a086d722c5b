/*
 * Loads the address from the intent extra into a WebView with JavaScript on. It uses a plain
 * WebViewClient, so links keep loading inside this screen instead of being handed to another app.
 * Up in the toolbar acts like back.
 */
package com.welrilix.blu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given in the extra "payment link" under the title given in "page title", with
 * up navigation in the toolbar.
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The title comes from the caller's extra and is null if the caller sets none.
        getSupportActionBar().setTitle(getIntent().getStringExtra("page title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("payment link"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
