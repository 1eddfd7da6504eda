/*
 * Shows a URL from the launching intent in a WebView, with close, back, forward, reload and share
 * controls. onCreate sets up a WebViewClient that switches between the page and an error view. It
 * also sets up a WebChromeClient whose progress callbacks update the title, the back and forward
 * button states and the spinning reload icon. The spinner depends on shared fields: mProgress from
 * the chrome client, and mIsAnimating, which checkReloadState sets and onAnimationEnd clears.
 * mNetworkError is set by a failed load and cleared by each reload or navigation. The share button
 * opens a dialog that opens the current URL in a browser or sends it as text.
 */
package com.renvato.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.app.dialog.AlertDialogFragment;

import se.evrato.util.LogUtil;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    private WebView mWebView;
    private View mErrorView;
    private RotateAnimation mRotateAnim;
    private ImageView mReload;
    private String mTitle;
    /**
     * Last progress reported by the chrome client, from 0 to 100; the reload icon stops spinning
     * only at a repeat after this reaches 100.
     */
    private int mProgress = 0;
    /**
     * True from the moment checkReloadState starts the spin until onAnimationEnd, so repeated
     * progress callbacks don't restart a running animation.
     */
    private boolean mIsAnimating = false;
    /**
     * Kept until onPageFinished so the error view stays visible even though a failed load still
     * reports finishing; each reload or navigation clears it first.
     */
    private boolean mNetworkError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        overridePendingTransition(R.anim.contract_in_fast, R.anim.keep_state);
        // A missing or empty URL logs and finishes, returning before any view is looked up.
        final String url = getIntent().getStringExtra("extra_url");
        if (TextUtils.isEmpty(url)) {
            LogUtil.d("redbull", "Opened WebActivity without url");
            finish();
            return;
        }

        mErrorView = findViewById(R.id.error_view);
        mWebView = (WebView) findViewById(R.id.webview);
        // Transparent until the first page finishes, when onPageFinished paints it white.
        mWebView.setBackgroundColor(0);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // onPageFinished still fires after an error, so this flag, not the finish event,
                // decides which view is shown.
                mNetworkError = true;
                showError(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebView.setBackgroundColor(Color.WHITE);
                showError(mNetworkError);
            }

        });

        final TextView titleView = (TextView) findViewById(R.id.txt_title);
        findViewById(R.id.btn_close).setOnClickListener(this);
        final View prev = findViewById(R.id.btn_prev);
        prev.setOnClickListener(this);
        // Both start disabled; onProgressChanged enables them from the WebView history.
        prev.setEnabled(false);
        final View next = findViewById(R.id.btn_next);
        next.setOnClickListener(this);
        next.setEnabled(false);
        mReload = (ImageView) findViewById(R.id.btn_reload);
        mReload.setOnClickListener(this);
        final View share = findViewById(R.id.btn_share);
        share.setOnClickListener(this);

        // One full turn around the icon's centre per second, repeating until cleared.
        mRotateAnim = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnim.setRepeatCount(Animation.INFINITE);
        mRotateAnim.setDuration(1000);
        mRotateAnim.setInterpolator(new LinearInterpolator());
        mRotateAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                LogUtil.d("redbull", "Animation start");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                LogUtil.d("redbull", "Animation repeat progress: " + mProgress);
                // Clearing only at a repeat lets the current turn complete. For example, if
                // progress reaches 100 at 0.4s into a turn, the icon stops at 1.0s at a full
                // rotation rather than mid-turn.
                if (mProgress >= 100) {
                    // finish the loading animation
                    mReload.clearAnimation();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // clearAnimation ends the animation here, which lets checkReloadState start it
                // again on the next load.
                mIsAnimating = false;
                LogUtil.d("redbull", "Animation end");
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @SuppressWarnings("deprecation")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgress = newProgress;
                LogUtil.d("redbull", "Loading: " + newProgress);
                prev.setEnabled(view.canGoBack());
                next.setEnabled(view.canGoForward());
                mTitle = view.getTitle();
                titleView.setText(mTitle);
                // Restarts the spinner when a new load reports progress below 100.
                checkReloadState();
            }

        });

        mWebView.loadUrl(url);
        // Starts the spinner immediately, since mProgress is still 0 before any callback arrives.
        checkReloadState();
    }

    private void showError(boolean show) {
        mErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
        mWebView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void checkReloadState() {
        // Only progress of exactly 100 counts as loaded; any other value with no running animation
        // starts a spin.
        if (!mIsAnimating && mProgress != 100) {
            mIsAnimating = true;
            mReload.startAnimation(mRotateAnim);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_reload:
                // Clearing before the reload lets onPageFinished hide the error view if the page
                // now loads.
                mNetworkError = false;
                mWebView.reload();
                break;
            case R.id.btn_prev:
                if (mWebView.canGoBack()) {
                    mNetworkError = false;
                    mWebView.goBack();
                }
                break;
            case R.id.btn_next:
                if (mWebView.canGoForward()) {
                    mNetworkError = false;
                    mWebView.goForward();
                }
                break;
            case R.id.btn_share:
                showExtrasDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a cancelable dialog with vertical buttons, titled with the page title. Both buttons
     * share one listener, which tells them apart by the id passed to each Button.
     */
    private void showExtrasDialog() {

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The cases match the view ids given to the two Buttons below.
                    case R.id.btn_open_in_broswer:
                        // Uses the WebView's current URL, which differs from the extra_url after
                        // any navigation.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
                        startActivity(browserIntent);
                        break;
                    case R.id.btn_share:
                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                        i.putExtra(android.content.Intent.EXTRA_TEXT, mWebView.getUrl());
                        startActivity(Intent.createChooser(i, getString(R.string.dialog_share)));
                        break;
                    default:
                        break;
                }
            }
        };
        // Falls back to the app name when no page title has been reported yet.
        AlertDialogFragment frag = AlertDialogFragment.newInstance((mTitle == null ? getString(R.string.app_name) : mTitle));
        frag.setCancelable(true);
        frag.setOrientation(AlertDialogFragment.ButtonOrientation.VERTICAL);
        AlertDialogFragment.Button openInBrowser = new AlertDialogFragment.Button(R.string.dialog_open_in_browser, listener, R.id.btn_open_in_broswer);
        openInBrowser.drawableLeft = R.drawable.ic_btn_browser;
        openInBrowser.drawablePadding = getResources().getDimensionPixelSize(R.dimen.padding_default_medium);
        AlertDialogFragment.Button share = new AlertDialogFragment.Button(R.string.dialog_share, listener, R.id.btn_share);
        share.drawableLeft = R.drawable.ic_btn_share;
        share.drawablePadding = getResources().getDimensionPixelSize(R.dimen.padding_default_medium);
        frag.addButton(openInBrowser);
        frag.addButton(share);
        showDialogFragment(frag);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when no history is
        // left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            mNetworkError = false;
        } else {
            super.onBackPressed();
        }
    }

}
