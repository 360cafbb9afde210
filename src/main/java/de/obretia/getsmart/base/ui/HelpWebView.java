/*
 * Shows a web page from the faq_url resource in a WebView with JavaScript and zoom controls on. A
 * progress bar follows the loading: it appears below 100 percent and hides at 100.
 */
package de.obretia.getsmart.base.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

import de.obretia.getsmart.base.R;

public class HelpWebView extends SherlockFragment {

    WebView webview;

    ProgressBar pBar;

    public static HelpWebView newInstance(){
        HelpWebView fragment = new HelpWebView();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.helpwebview, null);
        webview = (WebView)view.findViewById(R.id.webView);
        pBar = (ProgressBar)view.findViewById(R.id.pB1);


        // For example, progress 40 makes a hidden bar visible and sets it to 40, and progress 100
        // sets it to 100 and hides it again.
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The progress meter will automatically disappear when we reach 100%

                if(progress < 100 && pBar.getVisibility() == ProgressBar.GONE){
                      pBar.setVisibility(ProgressBar.VISIBLE);
                }
                pBar.setProgress(progress);
                if(progress == 100) {
                    pBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);

        // Runs each time the view is created, so recreating the fragment loads the page again.
        webview.loadUrl(getString(R.string.faq_url));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

    }
}
