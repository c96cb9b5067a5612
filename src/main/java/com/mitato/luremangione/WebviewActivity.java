/*
 * Shows a menu-site page from the url extra in a WebView with JavaScript enabled.
 * shouldOverrideUrlLoading routes links: tel links go to the dialer, links off menu.example open
 * externally, and the bare shop address closes the activity. After each page finishes, the uid
 * cookie is stored through MenuApi.saveUserId and signupApi is called, so a changed login
 * re-registers the push token. WebView history survives recreation through saveState and
 * restoreState.
 */
package com.mitato.luremangione;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebviewActivity extends AppCompatActivity {

    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        myWebView = findViewById(R.id.mainwebview);
        myWebView.getSettings().setJavaScriptEnabled(true);

        // On recreation the page comes back through onRestoreInstanceState, so loading here again
        // would replace the restored history.
        if (savedInstanceState == null) {
            LoadWebView(myWebView, url);
        }
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebviewActivity.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("WebviewActivity_output", "onPageStarted : " + url);
                // The progress layout, shown at the end of onCreate, is hidden as soon as any page
                // starts.
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("WebviewActivity_output", "onPageFinished : " + url);

                // Get user_id from cookie.
                String user_id = "";
                // Takes the value after "=" of the first cookie named "uid". With no such cookie,
                // the id stays empty.
                String cookieString = CookieManager.getInstance().getCookie(url);
                String[] cookies = cookieString == null ? new String[0] : cookieString.split(";");
                for (String cookie: cookies) {
                    // Example: "a=1; uid=42" splits into "a=1" and " uid=42", and trimming the
                    // second gives the id "42".
                    String pair = cookie.trim();
                    if (pair.startsWith("uid=")) {
                        user_id = pair.substring("uid=".length());
                        break;
                    }
                }

                // Save the user_id.
                MenuApi.saveUserId(getApplicationContext(), user_id);

                // Sign up API.
                MenuApi.signupApi(getApplicationContext());
            }
        });

        findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedstate) {
        super.onSaveInstanceState(savedstate);
        myWebView.saveState(savedstate);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedstate) {
        super.onRestoreInstanceState(savedstate);
        myWebView.restoreState(savedstate);
    }

    @Override
    public void onBackPressed(){
        // Back steps through WebView history first and leaves the activity only when there is none
        // left.
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    private void LoadWebView(final WebView view, final String url) {
        // Without a connection a dialog offers Reload, which retries the same url and repeats the
        // check on each press until it passes.
        if (!DetectConnection.checkInternetConnection(this)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("Lost internet connection!");
            builder.setPositiveButton("Reload", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    LoadWebView(view, url);
                }
            });
            builder.show();
        } else {
            view.loadUrl(url);
        }
    }

    private boolean shouldOverrideUrlLoading(WebView view, String url){

        Log.i("WebviewActivity_output", url);
        // Returning true stops the WebView from loading the url itself.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return true;
        } else if (url.startsWith("http") || url.startsWith("https")) {
            if (url.startsWith("http://menu.example") || url.startsWith("https://menu.example")) {

                if (url.compareTo("http://menu.example/site/shop") == 0 ||
                        url.compareTo("https://menu.example/site/shop") == 0) {
                    finish();
                }
            } else{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        }
        // Other schemes and menu.example pages load inside the WebView.
        return false;
    }
}
