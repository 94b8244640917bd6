/*
 * Shows a single web page whose URL arrives in the "AboutUrlName" argument, inside a title bar
 * with a back button. createView builds the views, wires a share button only for the website URL,
 * routes downloads to an external viewer, and then loadUrl installs the WebViewClient and starts
 * loading. Both the title-bar back button and the system back key go through goBack, which walks
 * WebView history only on the FAQ page and otherwise pops this fragment off the stack.
 */
package com.mi.vtalk.business.fragment;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.VoipTitleBar;

public class AboutAllFragment extends BaseTabHostFragment {

    private WebView mAboutWebView;
    private String url;
    private VoipTitleBar mTitleBar;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
         // The URL is kept in a field because the share button, loadUrl and goBack all read it
         // later.
         url = getArguments().getString("AboutUrlName");
         View v  = inflater.inflate(R.layout.about_all_fragment, container, false);
         mTitleBar = (VoipTitleBar) v.findViewById(R.id.v6_title_bar);
         mTitleBar.setTitle(R.string.about_duoliao);
         mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 goBack();
             }
         });
         // Exact string match: only the official website page gets a visible share button, which
         // sends the URL as plain text through an ACTION_SEND intent.
         if(url.equals("http://call.vendor.example/m/index.html")){
             mTitleBar.getRightImageBtn().setVisibility(View.VISIBLE);
             mTitleBar.getRightImageBtn().setImageResource(R.drawable.share);
             mTitleBar.getRightImageBtn().setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     Intent sendIntent = new Intent();
                     sendIntent.setAction(Intent.ACTION_SEND);
                     sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                     sendIntent.setType("text/plain");
                     startActivity(sendIntent);
                 }
             });
         }
         mAboutWebView = (WebView)v.findViewById(R.id.about_web_view);
         mAboutWebView.getSettings().setJavaScriptEnabled(true);
         // hand downloads over to an external viewer
         mAboutWebView.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
         });
        // An empty URL skips loading, leaving a blank WebView with the client never installed.
        if (!TextUtils.isEmpty(url)) {
            loadUrl();
        }
         return v;
    }

    private void loadUrl(){
        mAboutWebView
                .setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                            String description, String failingUrl) {
                        // Load failures are surfaced as a toast with the WebView's description;
                        // the page is not retried.
                        ToastUtils.showToast(GlobalData.app(), "Oh no, " + description);
                    }
                });
        mAboutWebView.loadUrl(url);
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        // Returning true consumes the back key, so enclosing fragments and the activity never see
        // it.
        return true;//不再往上Fragment传递，onBackPressed事件
    }

    private void goBack(){
        // History is walked back only on the FAQ page; on any other page, or once FAQ history is
        // exhausted, the fragment is popped and the title-bar back button is disabled so it cannot
        // pop again.
        if (mAboutWebView.canGoBack() && url.equals("http://call.vendor.example/qa/index.html")) {
            mAboutWebView.goBack();
        } else {
            FragmentNaviUtils.popFragmentFromStack(getActivity());
            mTitleBar.setEnableBackButton(false);
        }
    }

}
