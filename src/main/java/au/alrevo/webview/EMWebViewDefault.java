/*
 * Base activity that sets up a WebView with JavaScript and DOM storage enabled, the chrome client
 * from GetChromeClient and an EMWebViewClient. Back presses go to the page while it has history.
 * onActivityResult completes the chrome client's static upload callback under its request code.
 * The callback gets one URI, either the picked file or the captured image, or null on cancel, and
 * is then cleared.
 */
package au.alrevo.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import au.alrevo.EMPermissionsController;
import au.lorronia.EMLocalRequest;

import com.quametro.android_utilities.R;

public class EMWebViewDefault extends EMPermissionsController {

    protected WebView _webView;
    EMWebChromeClient webChromeClient;
    private EMWebViewClient webClient;
    protected WebSettings webSettings;
    protected String objAPPName = "Mobile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_webview);

        EMLocalRequest._Setup(this);

        _webView = findViewById(R.id.webView);

        webSettings = _webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webChromeClient = GetChromeClient();
        _webView.setWebChromeClient(webChromeClient);

        webClient = new EMWebViewClient(this, _webView);
        _webView.setWebViewClient(webClient);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses the warning dialog so its window does not leak after the activity is
        // destroyed.
        webClient.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the page has history, the page handles back through Mobile._OnBack and the WebView
        // is not moved back here; otherwise the default back behavior runs.
        if(_webView.canGoBack()){
            String callbackScript = String.format("javascript:Mobile._OnBack();");
            _webView.post(new Runnable() {
                @Override
                public void run() {
                    _webView.loadUrl(callbackScript);
                }
            });
        }else{
            super.onBackPressed();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EMWebChromeClient.FILECHOOSER_RESULTCODE) {
            if (EMWebChromeClient.mUploadMessages == null) {
                return;
            }

            handleUploadMessage(requestCode, resultCode, data);
        }
    }

    private void handleUploadMessage(int requestCode, int resultCode, Intent result) {
        Uri[] results = null;

        if (resultCode == RESULT_OK) {
            try {
                // A camera capture writes to the EXTRA_OUTPUT file and may return no data, so a
                // null intent or data URI falls back to mCapturedImageURI; a picked image returns
                // its own URI.
                results = new Uri[]{result == null || result.getData() == null ? EMWebChromeClient.mCapturedImageURI : result.getData()};
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        EMWebChromeClient.mUploadMessages.onReceiveValue(results);
        EMWebChromeClient.mUploadMessages = null;
    }

    /**
     * Override point for subclasses to supply a customized chrome client, for example one that
     * ignores some console messages.
     */
    protected EMWebChromeClient GetChromeClient() {
        return new EMWebChromeClient(this);
    }
}
