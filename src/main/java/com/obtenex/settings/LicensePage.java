/*
 * License screen: a WebView shows the bundled license.htm asset, and a spinner is hidden once the
 * page finishes. The WebView is torn down when the fragment is destroyed, and the host activity
 * must implement MainInterface for menu handling.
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

public class LicensePage extends Fragment {

    /**
     * Held so onDestroy can release it; set to null once destroyed.
     */
    WebView webView;
    MainInterface mInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.license_page, container, false);

        setHasOptionsMenu(true);

        webView = (WebView)root.findViewById(R.id.license_content);

        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 mixed content is always allowed and third-party cookies are accepted for
            // this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.loadUrl("file:///android_asset/license.htm");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                View progress;
                // The spinner is looked up through the captured root and null-checked, so a layout
                // without it does not fail here.
                if((progress = root.findViewById(R.id.license_spinner)) != null)
                    progress.setVisibility(View.GONE);
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set title
        getActivity().setTitle(getResources().getString(R.string.license_title));
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop loading, blank the page, then destroy; nulling the field keeps
        // later code from using the destroyed view.
        if(webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.destroy();
                webView = null;
            }
            catch(Exception e)
            {

            }
        }
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mInterface.hideMenuItems(menu,new int[]{},false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity.
            mInterface = (MainInterface)activity;
        }
        catch(ClassCastException cce)
        {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }
}
