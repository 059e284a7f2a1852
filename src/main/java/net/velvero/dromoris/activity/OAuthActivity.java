/*
 * Hosts a WebView that loads an OAuth 2.0 authorization request built from the authorizator's
 * scopes. After each page finishes loading, it looks for an access code, first in a cookie named
 * oauth_token and then in the page title. Once a code is found, it is returned as an extra of the
 * result intent, and the "task" number from the launching intent is echoed in the result URI.
 * Lifecycle calls are forwarded to an ActivityDeligate, whose onCreate can stop the rest of the
 * setup.
 */
package net.velvero.dromoris.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.velvero.gdata.util.Authorizator;
import net.velvero.gdata.util.OAuth20;
import net.velvero.util.Util;

public class OAuthActivity extends Activity {
	static public final String OAUTH20_CODE = "oauth20-code";

	/**
	 * Stays -1 when the launching intent carries no "task" extra, and that -1 is then sent back in
	 * the result URI.
	 */
	private int roundtrip = -1;

	private ActivityDeligate deligate;
    /**
     * Created lazily because lifecycle methods may ask for it before or after onCreate.
     */
    private ActivityDeligate deligate() {
        if (deligate == null)
            deligate = new ActivityDeligate(this);
        return deligate;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_PROGRESS);
        WebView localWebView = new WebView(this);
        setContentView(localWebView);
        
        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        if(extra != null && extra.containsKey("task")){
        	roundtrip  = extra.getInt("task");  
        }

        getLastNonConfigurationInstance();
        // When the delegate returns false, the WebView stays empty and no authorization page is
        // loaded.
        if (!deligate().onCreate(savedInstanceState)) {
            return;
        }

		localWebView.getSettings().setJavaScriptEnabled(true);
		localWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView progress runs 0 to 100 while the window progress bar runs 0 to 10000, so
				// a page 50% loaded shows as 5000.
				OAuthActivity.this.setProgress(progress * 100);
			}
		});

		localWebView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				OAuthActivity.this.setTitle(url);
			}

			public void onPageFinished(WebView view, String url) {
				CookieSyncManager.getInstance().sync();
				String cookies= CookieManager.getInstance().getCookie(url);
				if (cookies != null)
				{
					String[] cs = cookies.split(";");

					String c= null;
					String txt= null;
					for (int i=0; i < cs.length; i++)
					{
						// The limit of 2 keeps any further '=' characters inside the value.
						String str2[] = cs[i].split("=", 2);
						if (str2.length == 2)
						{
							if (str2[0].equalsIgnoreCase("oauth_token"))
								c= str2[1];
						}
					}
					if (TextUtils.isEmpty(c)) {
						c= view.getTitle();
					}
					//the page title carries the code as "Success...=<code>"
					if (TextUtils.isEmpty(c) == false) {
						String[] str2 =  c.split("=", 2);
						// A title such as "Success x=abc" yields the code "abc", with "Success x"
						// kept for the log. A title without '=' or without the "Success" prefix
						// leaves no code and is logged whole as the error response.
						if (str2 != null && str2.length == 2 && str2[0].startsWith("Success")) {
							txt= str2[0];
							c= str2[1];
						} else {
							txt= c;
							c= null;
						}
					}

					// The activity finishes only when a code was found; otherwise it stays open on
					// the current page, so a later page load can still succeed.
					if (TextUtils.isEmpty(c) == false) {
						Util.info("Access code has been obtained with response: %s", txt);
			        	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
			        			Uri.parse("memoires://net.velvero.dromoris/imex/auth/OAuth/2.0?task=" + roundtrip));  
			        	intent.putExtra(OAUTH20_CODE, c);
			        	OAuthActivity.this.setResult(RESULT_OK, intent);
						OAuthActivity.this.finish();
					}
					else {
						Util.error(null, "Error obtaining OAuth 2.0 access code with response: %s", txt);
					}
				}
			}

		});

		localWebView.loadUrl(OAuth20.getAuthRequest(Authorizator.getScopes()));
	}
	   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results are offered to the delegate first.
		if (deligate().onActivityResult(requestCode, resultCode, data)) {
			return;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		deligate().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Uses the field directly, which relies on onCreate having already created the delegate.
		if(!deligate.onResume())
			return;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        deligate().onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		deligate().onRestoreInstanceState(inState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Nothing is retained across a configuration restart, so a restarted activity loads the
		// authorization page again.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        deligate().onDestroy();

    }

}
