/*
 * Holds the app's endpoint URLs and reads and writes the user's data in the private UserData
 * preferences file. SaveUserData stores string pairs, and the getters read them back.
 * _GetFirebaseTokenParams builds the token-upload body from the stored user id and token.
 * RemovePreferencesData clears the file and also resets the token-upload state and the local
 * request store.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import au.lorronia.EMLocalRequest;
import au.galdavo.EMTokenManager;

import com.raldezo.delivery.BuildConfig;

import java.util.HashMap;
import java.util.Map;

public class GeneralInfo {
    public static final String URLMain = BuildConfig._WEB_APP_URL + BuildConfig._WEB_VERSION_CODE;
    public static final int MobileType = 1;

    static final String __URL_API = BuildConfig._BASE_URL + "/MMovilJS";

    private static final String NAME_PREFERENCES = "UserData";

    public static HashMap<String, Object> _GetFirebaseTokenParams(Context context) {

        String userId = GetUserID(context);
        // Without a stored user id there is nothing to upload, so callers receive null.
        if (userId == null) return null;
        // The id string is parsed as a double and then truncated, so "12.0" becomes 12.
        int idUsuario = (int) Double.parseDouble(userId);

        String keyGCM = GetPreferencesValue(context, "Token");


        HashMap<String, Object> params = new HashMap<>();
        params.put("IdUsuario", idUsuario);
        params.put("TipoMovil", MobileType);
        params.put("Token", keyGCM);


        return params;
    }

    public static String GetUserID(Context context) {
        return GetPreferencesValue(context, "IdUsuario");
    }


    public static void SaveUserData(Context context, Map<String, String> data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME_PREFERENCES,
                Context.MODE_PRIVATE).edit();

        // Keys are copied into an array before the loop, and apply commits all puts in one
        // asynchronous write, replacing existing values for the same keys.
        for (String k : data.keySet().toArray(new String[]{})) editor.putString(k, data.get(k));

        editor.apply();
    }

    public static SharedPreferences _GetPreferencesData(Context context) {
        return context.getSharedPreferences(NAME_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String GetPreferencesValue(Context context, String key) {
        SharedPreferences userData = context.getSharedPreferences(NAME_PREFERENCES, Context.MODE_PRIVATE);
        return userData.getString(key, null);
    }

    public static void RemovePreferencesData(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        EMTokenManager._ResetTokenUploaded(context);
        EMLocalRequest._Clear(null);
    }
}
