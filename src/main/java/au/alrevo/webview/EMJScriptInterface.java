/*
 * Bridge object that page JavaScript calls to show toasts, clear history or cache and report its
 * window size. Keyboard height changes from EMKeyboardHeightProvider are scaled into page units
 * and sent to Mobile._SetKeyBoardSize. WebView calls are posted because JavascriptInterface
 * methods run off the UI thread. The context must be an Activity, since the constructor casts it
 * to reach the decor view.
 */
package au.alrevo.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Date;

public class EMJScriptInterface {

    protected Context context;
    protected WebView webView;
    /**
     * Time in milliseconds of the last keyboard message sent to the page; used to throttle sends
     * to one per 500 ms.
     */
    protected long lastInvokeMethod = 0;
    /**
     * While false, PostWebviewMessage drops every message.
     */
    protected boolean isLoadedWeb = false;
    protected int _screenHeight = 0;


    public EMJScriptInterface(Context ctx, WebView webView){
        this.context = ctx;
        this.webView = webView;
        new EMKeyboardHeightProvider(((Activity) context).getWindow().getDecorView(), (keyboardSize, screenHeight) -> {
            onKeyboardHeightChanged(keyboardSize, screenHeight);
        });
    }

    @JavascriptInterface
    public void _ShowMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void _ClearHistory() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }
    @JavascriptInterface
    public void _ClearCache() {
        webView.post(() -> webView.clearCache(true));
    }

    @JavascriptInterface
    public void _ScrollWithFocus(int offsetTop, int offsetLeft, boolean hasFocus) {
        // The offset is not the page's height, so _screenHeight keeps what _SetSizeWindow gave.
    }

    @JavascriptInterface
    public void _SetSizeWindow(int width, int height) {
        _screenHeight = height;
    }

    /**
     * Does nothing until _SetSizeWindow has given the page height. Example: a screen of 2000 px
     * with a page height of 1000 gives layout 2.0, so a 600 px keyboard is sent as 300.0, and a
     * hidden keyboard (size 0) is sent as 0. A change within 500 ms of the last send is dropped,
     * including a hide that follows a show.
     */
    private void onKeyboardHeightChanged(float size, float screenHeight) {
        if (_screenHeight == 0) {
            return;
        }

        long now = new Date().getTime();
        float _size = 0;
        if (size > 0) {
            float layout = screenHeight / this._screenHeight;
            _size = size / layout;
        }

        if (now - lastInvokeMethod > 500) {
            lastInvokeMethod = now;
            String message = String.format("_SetKeyBoardSize(%s);", _size);
            CallMethod(message);
        }
    }

    protected void CallMethod(String param) {
        String url =String.format("javascript:Mobile.%s",param);

        webView.post(() -> webView.loadUrl(url));

    }


    /**
     * With isString true the value is wrapped in single quotes: method "_SetName" with value abc
     * loads javascript:Mobile._SetName('abc'); otherwise the value is inserted as is, such as
     * Mobile._SetCount(5).
     */
    protected void PostWebviewMessage(String method, Object value, boolean isString) {

        if (!isLoadedWeb) {
            return;
        }

        Object strvalue = isString?"'"+value+"'":value;
        String url = String.format("javascript:Mobile.%s",method+"("+String.valueOf(strvalue)+")");


        webView.post(() -> webView.loadUrl(url));

    }

}
