/*
 * Shows a help page, loaded from a URL string resource, in a WebView with a spinner that is hidden
 * once loading finishes. onAttach keeps the host as MainInterface for menu handling, onCreateView
 * sets up and loads the WebView, and onDestroy tears it down.
 */
package com.obtenex.settings;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.obtenex.MainInterface;
import com.obtenex.R;

public class SupportPage extends Fragment {
    WebView webView;
    MainInterface mInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.support_page, container, false);

        setHasOptionsMenu(true);
        
         webView = (WebView)v.findViewById(R.id.faq_content);

	    webView.getSettings().setJavaScriptEnabled(true);

	    // These settings exist only from API 21, so older devices keep the WebView defaults for
	    // mixed content and third-party cookies.
	    if (Build.VERSION.SDK_INT >= 21){
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }

	    webView.loadUrl(getString(R.string.faq_page_url));

        webView.setWebViewClient( new WebViewClient(){
            @Override
            public void onPageFinished(WebView wv, String url){
	            // The spinner is looked up through the inflated layout each time a page finishes.
	            // The null check avoids a crash if the layout has no spinner.
	            View spinner = v.findViewById(R.id.faq_spinner);
	            if (spinner != null)
	            spinner.setVisibility(View.GONE);
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        // Stops loading, clears the page, then destroys the WebView in that order. Any exception
        // is swallowed so that super.onDestroy still runs.
        try {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        } catch (Exception ignored) {}

        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mInterface.hideMenuItems(menu, new int[]{}, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mInterface = (MainInterface) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }
}
