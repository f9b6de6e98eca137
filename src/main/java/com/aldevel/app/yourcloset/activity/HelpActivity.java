/*
 * Shows a help page in a WebView under a toolbar, with a floating button for sending feedback and
 * a menu entry that opens the app intro. onCreate sets up the toolbar, button and web view, then
 * starts the page load. Back presses step through the web view's history before closing the
 * screen. The up icon is replaced by a close icon and finishes the activity.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.image.ErrorReporter;

public class HelpActivity extends AppCompatActivity {

    /**
     * Stays null until onCreate finds the view; onBackPressed reads it on every back press.
     */
    WebView webView = null;

    @Override
    public void onBackPressed() {
        // A user who followed links inside the help pages goes back one page at a time, and only
        // from the first page does the screen close.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up button is shown as a clear icon; onOptionsItemSelected handles it by calling
        // finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a feedback message through ErrorReporter with a fixed subject and a
                    // placeholder body.
                    ErrorReporter.sendFeedback(HelpActivity.this.getBaseContext(), "Report Bug | Feedback", "Write the details here...");
                }
            });
        }

        this.webView = (WebView) findViewById(R.id.help_web_view);
        if (this.webView != null) {
            this.webView.getSettings().setJavaScriptEnabled(true);
            // Setting any WebViewClient makes links open inside this web view and not in another
            // app; the client also receives the page-finished and error callbacks.
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs after every page load, not just the first; INVISIBLE, so the panel keeps
                    // its layout space.
                    HelpActivity.this.findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Load errors are only reported as a short toast; the page is not retried.
                    Toast.makeText(HelpActivity.this.getBaseContext(), description, Toast.LENGTH_SHORT).show();
                }
            });
            // The client is set before the load starts, so the first page's finish callback hides
            // the loading panel.
            webView.loadUrl("https://faq-site.example/faq/");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Re-applies the clear icon each time the options menu is built.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white);
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_intro) {
            startActivity(new Intent(this, AppIntroActivity.class));
            return true;
        }

        // Any other item is reported as not handled.
        return false;
    }
}
