/*
 * Keeps the Firebase registration token in default shared preferences, together with the previous
 * token and an uploaded flag, and sends them to a server. TokenInit stores a new token, moves the
 * old one aside and clears the flag. _UploadToken sends both tokens with the caller's parameters
 * and sets the flag only when the reply counts as success. A static in-progress flag blocks
 * overlapping uploads within the process. The intent service fetches the current token and passes
 * it to TokenInit; the static helpers check Play services availability.
 */
package au.galdavo;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import au.lorronia.EMDataRequest;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;

public final class EMTokenManager extends IntentService
{
    /**
     * Request code for the Play services error dialog, so the activity can recognize that dialog's
     * result.
     */
    public static final int __PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String __TOKEN_LABEL                  = "GCM_TOKEN";
    private static final String __TOKEN_LABEL_LAST             = "GCM_TOKEN_LAST";
    private static final String __TOKEN_UPLOADED               = "TOKEN_UPLOADED";

    /**
     * Process-wide; set just before a request is sent and cleared only inside the response
     * handler.
     */
    private static        boolean __UPLOADING_TOKEN            = false;

    public EMTokenManager()
    {
        super(EMTokenManager.class.getName());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return super.onBind(intent);
    }

    /**
     * Only a successful lookup stores a token, and the listener may run after this method has
     * returned.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        EMDebug._I("onHandleIntent");

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
        {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult)
            {
                String deviceToken = instanceIdResult.getToken();
                EMTokenManager.TokenInit(EMTokenManager.this.getApplicationContext(), deviceToken);
            }
        });

    }

    /**
     * The old token is read before it is overwritten. For example, stored A and new B give last=A,
     * current=B and uploaded=false. This runs even when the new token equals the stored one, so
     * the same token is sent again.
     */
    protected static void TokenInit(Context p_Context, String p_Token)
    {
        SharedPreferences   l_SP = PreferenceManager.getDefaultSharedPreferences(p_Context);
        String              l_LastToken = _GetSavedToken(p_Context);

        EMDebug._I("FCM Token: " + p_Token + ". Last token: " + String.valueOf(l_LastToken));
        // On the first token l_LastToken is null, and putString with null removes the key, so
        // _GetLastSavedToken returns null.
        l_SP.edit().putString(__TOKEN_LABEL_LAST, l_LastToken).apply();
        l_SP.edit().putString(__TOKEN_LABEL, p_Token).apply();
        l_SP.edit().putBoolean(__TOKEN_UPLOADED, false).apply();
    }
    /**
     * Determina si se puede usar FCM en el dispositivo <br>
     * @param p_Context contexto de la aplicación
     * @return boolean true puede usar FCM
     */
    public static boolean _IsFCMReady(Context p_Context)
    {
        boolean l_Return = true;

        // Checked whether or not a token is saved yet: without Play services none will come.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(p_Context) != ConnectionResult.SUCCESS)
            l_Return = false;

        return l_Return;
    }



    /**
     * Returns true when services are available or the problem is user-fixable, in which case the
     * dialog is shown and the outcome arrives later. Returns false only for an unresolvable error.
     */
    public static boolean _RequestEnableFCM(Activity p_Activity)
    {
        boolean                l_Return = true;
        GoogleApiAvailability  l_Api    = GoogleApiAvailability.getInstance();
        int                    l_Result = l_Api.isGooglePlayServicesAvailable(p_Activity);

        if (l_Result != ConnectionResult.SUCCESS)
        {
            if (l_Api.isUserResolvableError(l_Result))
            {
                Dialog  l_Dialog = l_Api.getErrorDialog(p_Activity, l_Result, __PLAY_SERVICES_RESOLUTION_REQUEST);
                l_Dialog.show();

            } else
            {
                EMDebug._E(new Exception(), "This device is not supported.");
                l_Return = false;
            }
        }

        return l_Return;
    }

    public static String _GetSavedToken(Context p_Context)
    {
        String                     l_Token;
        SharedPreferences          l_SharedPreferences;

        l_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(p_Context);
        l_Token             = l_SharedPreferences.getString(__TOKEN_LABEL, null);

        return l_Token;
    }

    public static String _GetLastSavedToken(Context p_Context)
    {
        String                     l_Token;
        SharedPreferences          l_SharedPreferences;

        l_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(p_Context);
        l_Token             = l_SharedPreferences.getString(__TOKEN_LABEL_LAST, null);

        return l_Token;
    }

    private static boolean TokenUploaded(Context p_Context)
    {
        SharedPreferences          l_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(p_Context);
        return l_SharedPreferences.getBoolean(__TOKEN_UPLOADED, false);
    }

    /**
     * Checks run in order: non-null params, no upload in flight, flag not yet set, saved token
     * present. Each failed check returns without calling p_Callback.
     */
    public static void _UploadToken(final Context p_Context, HashMap<String, Object> p_Params, final EMDataRequest.EMIRequestResultHandler<Boolean> p_Callback)
    {
        if(p_Params == null)
            return;

        if(__UPLOADING_TOKEN)
        {
            EMDebug._W("Firebase token already uploading");
            return;
        }

        String      l_ServerUrl  = EMGeneralInfo._FIREBASE_TOKEN_URL;
        String      l_TokenId    = EMGeneralInfo._FIREBASE_TOKEN_NAME;
        String      l_TokenIdL   = EMGeneralInfo._FIREBASE_TOKEN_NAME_LAST;

        if(TokenUploaded(p_Context))
            return;

        String      l_Token      = _GetSavedToken(p_Context);
        String      l_LastToken  = _GetLastSavedToken(p_Context);

        if(l_Token == null)
            return;

        // Copying keeps the token entries out of the caller's map.
        p_Params   = new HashMap<>(p_Params);
        p_Params.put(l_TokenId, l_Token);

        // The previous token is sent only when a key name is configured, and its value may be null
        // when no earlier token exists.
        if(l_TokenIdL != null && l_TokenIdL.length() > 0)
            p_Params.put(l_TokenIdL, l_LastToken);

        // Set after all early returns, so none of them can leave it stuck at true.
        __UPLOADING_TOKEN = true;

        EMNetJsonRequest<Boolean, HashMap<String, Object>>  l_Request = new EMNetJsonRequest<Boolean, HashMap<String, Object>>(l_ServerUrl)._SetCallback(p_Callback);
        l_Request._DoInBackground((p_Response, __, e) ->
        {
            EMDebug._D("Token upload result:" + String.valueOf(p_Response));
            // Success comes from the first value of the response, looking one level deeper if that
            // value is a map. For example, {r="1"} or {d={n="3"}} is success, and {r="0"}, a value
            // that is not a whole number, or a null response is failure.
            Object  l_Object = (p_Response != null)?p_Response.values().iterator().next():null;
            boolean l_Return = true;

            // Only one level of nesting is unwrapped, and only the first value the iterator yields
            // is examined.
            if(l_Object instanceof HashMap)
                l_Object = ((HashMap<String, Object>)l_Object).values().iterator().next();

            // The pattern takes an optional plus, leading zeros and then a nonzero digit: "007"
            // and "+12" pass, while "0", "-1" and "1.0" fail.
            if(l_Object == null || (!l_Object.equals("1") && !String.valueOf(l_Object).matches("\\+?0*[1-9]\\d*")))
                l_Return = false;
            else
                PreferenceManager.getDefaultSharedPreferences(p_Context).edit().putBoolean(__TOKEN_UPLOADED, true).apply();

            EMDebug._I("Token upload success:" + l_Return);
            __UPLOADING_TOKEN = false;
            return l_Return;

        })._Build(p_Params);
    }

    /**
     * Clearing the flag lets the next _UploadToken send the same saved token again.
     */
    public static void _ResetTokenUploaded(Context p_Context)
    {
        PreferenceManager.getDefaultSharedPreferences(p_Context).edit().putBoolean(__TOKEN_UPLOADED, false).apply();
    }

    /**
     * Gives a bound client direct access to this service instance.
     */
    public class LocalBinder extends Binder
    {
        public EMTokenManager getService()
        {
            return EMTokenManager.this;
        }
    }
}
