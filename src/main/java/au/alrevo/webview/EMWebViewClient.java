/*
 * Keeps the WebView hidden behind an EMWarnDialog until a page has loaded. The constructor hides
 * the view and shows the spinner. onPageFinished dismisses the dialog and shows the view after 200
 * ms, unless onReceivedError flagged the load. Reload from the error dialog shows the spinner
 * again, hides the view and reloads. isError is reset after each finish, so the next load starts
 * clear.
 */
package au.alrevo.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.lorronia.EMGeneralInfo;
import au.quatetia.EMDebug;

public class EMWebViewClient extends WebViewClient {

    /**
     * VARIABLES PRIVADAS
     */
    private Activity activity;
    private WebView webView;
    private EMWarnDialog alertDialog;
    private boolean isError = false;

    public EMWebViewClient(Activity activity, WebView view) {
        this.activity = activity;
        this.webView = view;
        this.webView.setVisibility(WebView.GONE);

        ShowWarnDialog(EMWarnDialog.SUCCESS_CODE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Sets the page global heightStatusBar on every page start, so the page can pad content
        // under a transparent status bar.
        view.loadUrl(String.format("javascript:heightStatusBar = %d", EMGeneralInfo._GetHeightStatusBar(this.activity)));
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (!isError) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();

                // The view is shown only when the dialog was showing; the short delay lets the
                // page draw before it appears.
                new Handler().postDelayed(() -> view.setVisibility(WebView.VISIBLE), 200);
            }
        }

        isError = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Uri uri = request.getUrl();
        String host = uri.getHost() != null ? uri.getHost() : "";
        // Only failures on the host of the page's original URL count. For example, a page on one
        // host that fails to load an image from another host leaves the dialog and the view alone.
        String url = view.getOriginalUrl() != null ? Uri.parse(view.getOriginalUrl()).getHost() : host;

        if (!host.equals(url)) {
            return;
        }

        isError = true;

        ShowWarnDialog(error.getErrorCode());

        EMDebug._W("*** ERORR CODE **", error.getErrorCode() + " ==> " + error.getDescription() + " >>> " + url);

        super.onReceivedError(view, request, error);
    }

    /**
     * Skipped while the activity is finishing, so no dialog is attached to a closing window. The
     * dialog is created on first use and reused afterwards.
     */
    private void ShowWarnDialog(int intErrorCode) {
        if (activity.isFinishing()) {
            return;
        }

        if (alertDialog == null) {
            this.alertDialog = new EMWarnDialog(this.activity, () -> {
                ShowWarnDialog(EMWarnDialog.SUCCESS_CODE);
                webView.reload();
                webView.setVisibility(WebView.GONE);
            });

            this.alertDialog._Show(intErrorCode);

        } else {
            this.alertDialog._Show(intErrorCode);
        }
    }

    /**
     * Dismisses the dialog so it does not outlive the activity; the next ShowWarnDialog would
     * create a new one.
     */
    public void onDestroy() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = null;
    }
}
