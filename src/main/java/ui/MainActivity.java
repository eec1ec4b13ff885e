/*
 * Hosts the app's web page in EMWebView and supplies the base classes with Firebase token
 * parameters, notification channel config and a light status bar. It also logs each move to the
 * foreground or background.
 */
package ui;

import android.os.Bundle;

import au.alrevo.EMIFirebase;
import au.alrevo.EMIFullScreen;
import au.alrevo.EMILauncherController;
import au.alrevo.EMWebView;

import com.raldezo.delivery.BuildConfig;

import data.GeneralInfo;
import data.JScriptInterface;
import data.LogInfo;

import java.util.HashMap;

public class MainActivity extends EMWebView implements EMILauncherController , EMIFirebase, EMIFullScreen
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The interface is registered before loadUrl, so the page can call it under objAPPName
        // from its first load.
        _webView.addJavascriptInterface( new JScriptInterface(this, _webView), objAPPName);
        _webView.loadUrl( "https://app.example/assist-delivery/v1.5.0" );
    }

    @Override
    public HashMap<String, Object> _GetTokenParams() {
        return GeneralInfo._GetFirebaseTokenParams( this );
    }

    @Override
    public HashMap<String, HashMap<String, String>> _GetNotificationsConfig() {
        return BuildConfig._NOTIFICATIONS;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop pair up, so each visible period is logged as BECOME_ACTIVE followed
        // by ENTER_BACKGROUND.
        LogInfo.AddInfoLog( this, LogInfo.ACTION_LOG.BECOME_ACTIVE );
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogInfo.AddInfoLog( this, LogInfo.ACTION_LOG.ENTER_BACKGROUND );
    }

    @Override
    public boolean IS_BAR_LIGHT() {
        // Always true, so the full-screen base class is told the bar is light.
        return true;
    }
}
