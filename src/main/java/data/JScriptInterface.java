/*
 * Methods exposed to the WebView's JavaScript for sharing stored login data. _LoadAPPInfo returns
 * a JSON object built from the preferences and the saved push token. _SaveAPPInfo stores a JSON
 * object of strings, uploads the token with the new user id and empties the usage-log table.
 * _Logout records the app going to background before the stored data is wiped.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import au.alrevo.webview.EMJScriptInterface;
import au.quatetia.EMDebug;
import au.galdavo.EMTokenManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class JScriptInterface extends EMJScriptInterface {

    public JScriptInterface(Context context, WebView webView) {
        super(context, webView);
    }

    @JavascriptInterface
    public String _LoadAPPInfo() {

        String keyGCM = EMTokenManager._GetSavedToken(context);
        // A missing token is sent as an empty string rather than null.
        if (keyGCM == null) keyGCM = "";

        SharedPreferences preferences = GeneralInfo._GetPreferencesData(context);


        Map<String, Object> retObj = new HashMap<>();
        retObj.put("user", preferences.getString("user", null));
        retObj.put("pass", preferences.getString("pass", null));
        retObj.put("mobileType", GeneralInfo.MobileType);
        retObj.put("keyGCM", keyGCM);
        retObj.put("IdEmpresa", preferences.getString("IdEmpresa", null));

        return new Gson().toJson(retObj);
    }

    @JavascriptInterface
    public void _SaveAPPInfo(String userData) {

        Type typeMap = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> map = new Gson().fromJson(userData, typeMap);
        // Only the keys are logged, the values may hold credentials
        EMDebug._W("userData", map.keySet().toString() );

        GeneralInfo.SaveUserData(context, map);

        EMTokenManager._UploadToken(context, GeneralInfo._GetFirebaseTokenParams(context),
                (id, uploaded, error) -> {});

        // The table is created before it is cleared so the DELETE always has a table to act on.
        LogInfo._CreateTable();
        LogInfo._ClearTable();
    }

    @JavascriptInterface
    public void _Logout() {

        // Logged before the wipe, because AddInfoLog returns early once no user id is stored.
        LogInfo.AddInfoLog(context, LogInfo.ACTION_LOG.ENTER_BACKGROUND);
        GeneralInfo.RemovePreferencesData(context);
    }
}
