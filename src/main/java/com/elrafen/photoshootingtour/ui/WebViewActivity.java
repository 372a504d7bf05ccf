/*
 * Shows one of two hosted documents, the user agreement or the privacy policy, in a WebView with a
 * matching title. The choice comes from the integer "param" extra of the launching intent.
 */
package com.elrafen.photoshootingtour.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrafen.photoshootingtour.R;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBackBtn;
    private WebView mWebView;
    private TextView mToolTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        changeStatusBarTextImgColor(true);
        initView();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        // A missing extra defaults to 0, the user agreement; any value other than 0 or 1 loads
        // nothing and leaves the title as laid out.
        int params = getIntent().getIntExtra("param", 0);
        if (params == 0) {
            mToolTv.setText("用户协议");
            mWebView.loadUrl("https://docs.vendor.example/userAgreement.html");
        } else if (params == 1) {
            mToolTv.setText("隐私政策");
            mWebView.loadUrl("https://docs.vendor.example/privacyAgreement.html");
        }
    }

    private void initView() {
        mToolTv = findViewById(R.id.tv_protocol);
        mWebView = findViewById(R.id.wb_view);
        mBackBtn = findViewById(R.id.top_back_btn);
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.top_back_btn) {
            finish();
        }
    }
}
