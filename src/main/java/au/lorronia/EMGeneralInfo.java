/*
 * Static helpers shared across the app. _Setup copies string resources and the package version
 * into public static fields, so it must run before code reads them; _FindIMEI only honours the
 * test identifier once _IMEI_TEST has been loaded. Device identifiers are resolved lazily and
 * cached twice, in a static field and in shared preferences, so later calls skip the lookup. Other
 * methods check the active network's transport, send an SMS, convert between px and dp, format and
 * parse UTC timestamps, list app classes by prefix from the dex file, and read a generic type
 * argument through reflection.
 */
package au.lorronia;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import au.quatetia.EMDebug;

import com.quametro.android_utilities.R;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class EMGeneralInfo
{
	/**
	 * Shared-preferences key under which the resolved device identifier is persisted.
	 */
	private static final String __IMEI_LABEL = "__IMEI_LABEL";
	/**
	 * In-memory cache for _FindIMEI; null means it has not yet been resolved in this process.
	 */
	private static String __IMEI=null;

	public static String _APP_ID;
	public static String _APP_NAME;
	/**
	 * Stays empty if the version lookup in _Setup fails.
	 */
	public static String _VESION_APP_NAME = "";
	public static String _DATABASE_VERSION;

	public static  int _REQUEST_TIMEOUT_READ;
	public static  String _LOG_SERVER;
	public static  String _IMEI_NAME;
	public static  String _IMEI_TEST = null;
	public static	String _BASE_URL;
	public static	String _GPS_URL;
	public static  String _FIREBASE_TOKEN_URL;
	public static  String _FIREBASE_TOKEN_NAME;
	public static  String _FIREBASE_TOKEN_NAME_LAST;

	/**
	 * Reads every value from the app's string resources. Integer.parseInt throws
	 * NumberFormatException if request_timeout_read is not a plain integer, and that aborts the
	 * rest of setup. EMLocalRequest._Setup runs last, after all fields here are filled.
	 */
	public static void _Setup(Context context){
		_APP_ID = context.getString(R.string.app_id);
		_APP_NAME = context.getString(R.string.app_name);
		_DATABASE_VERSION = context.getString(R.string.database_version);
		_REQUEST_TIMEOUT_READ = Integer.parseInt(context.getString(R.string.request_timeout_read));
		_LOG_SERVER =context.getString(R.string.log_server);
		_IMEI_NAME =context.getString(R.string.imei_name);
		_IMEI_TEST =context.getString(R.string.imei_test);
		_BASE_URL = context.getString(R.string.base_url);
		_GPS_URL = context.getString(R.string.gps_url);
		_FIREBASE_TOKEN_URL = context.getString(R.string.firebase_token_url);
		_FIREBASE_TOKEN_NAME = context.getString(R.string.firebase_token_name);
		_FIREBASE_TOKEN_NAME_LAST = context.getString(R.string.firebase_token_name_last);
		// A missing package is logged and leaves _VESION_APP_NAME at its default.
		try {
			_VESION_APP_NAME  = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			EMDebug._E(e, null);
		}
		EMLocalRequest._Setup(context);
	}

	/**
	 * Resolution order is the in-memory cache, then preferences, then the configured test value,
	 * then the platform identifier, and the first non-null result wins. The test value is cached
	 * only in memory and is never written to preferences; a platform identifier is persisted only
	 * when it is non-null.
	 */
	public static String _FindIMEI(Context context) {
		if (__IMEI != null) {
			return __IMEI;
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		__IMEI = sharedPreferences.getString(__IMEI_LABEL, null);

		if (__IMEI != null) {
			return __IMEI;
		}

		if (_IMEI_TEST != null && _IMEI_TEST.length() > 0) {
			EMDebug._W(EMGeneralInfo.class.getName(), "Using debug IMEI:" + _IMEI_TEST);
			__IMEI = _IMEI_TEST;
			return __IMEI;
		}

		// Without READ_PHONE_STATE nothing is read and the cached null is returned, so the next
		// call tries again.
		if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			__IMEI = null;
			TelephonyManager telephonyManager = null;

			// Returns null here without touching preferences.
			if ((telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)) == null) {
				EMDebug._A(EMGeneralInfo.class.getName(), "No TelephonyManager found");
				return null;
			}

			// From API 29 the secure ANDROID_ID is used instead of a hardware identifier. On API
			// 26 to 28 getImei is tried before getMeid, and older versions fall back to
			// getDeviceId.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				__IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					__IMEI = telephonyManager.getImei();

					if (__IMEI == null) {
						__IMEI = telephonyManager.getMeid();
					}
				} else {
					__IMEI = telephonyManager.getDeviceId();
				}
			}

			if (__IMEI != null) {
				sharedPreferences.edit().putString(__IMEI_LABEL, __IMEI).apply();
			}
		} else {
			EMDebug._W(EMGeneralInfo.class.getName(), "Permission denied for deviceID");
		}

		return __IMEI;
	}

	/**
	 * Returns true as soon as any listed protocol is connected on the active network; with no
	 * protocols it returns false.
	 */
	public static boolean _IsInternetConnectionAvailable(Context context, @EMDataConnectionType int... protocols) {
		for (@EMDataConnectionType int protocol : protocols)
			if ( _IsNetworkConnected(context, protocol))
				return true;

		return false;
	}

	public static boolean _IsNetworkConnected(Context context, @EMDataConnectionType int protocol) {
		// Values outside WIFI..MOBILE_DATA return false without querying the system.
		if (!(protocol >= EMDataConnectionType.WIFI && protocol <= EMDataConnectionType.MOBILE_DATA))
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkCapabilities networkCapabilities = connectivityManager
					.getNetworkCapabilities(connectivityManager.getActiveNetwork());

			// Only the active network is inspected. WIFI maps to TRANSPORT_WIFI, and every other
			// accepted value maps to TRANSPORT_CELLULAR.
			return (networkCapabilities != null && networkCapabilities
					.hasTransport(protocol == EMDataConnectionType.WIFI ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR));
		}

		return false;
	}
	
	/**
	 * Sends through the default SmsManager with no sent or delivery intents; true only means
	 * sendTextMessage returned without throwing.
	 */
	public static boolean _SendSMS(String phoneNo, String msg) {
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(phoneNo, null, msg, null, null);

		return true;
	}

	/**
	 * Looks up the platform status_bar_height dimension in pixels and converts it to dp with the
	 * system density; for example, 63 px at density 2.625 gives 24.
	 */
	public static int _GetHeightStatusBar(Context context){
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusHeight_ = context.getResources().getDimensionPixelSize(resourceId);
		statusHeight_ = PxToDp(statusHeight_,context);
		return statusHeight_;
	}
	
	/**
	 * Divides by the system-wide display density rather than the given context's, and truncates
	 * toward zero: 100 px at density 3.0 gives 33.
	 */
	@Deprecated
	public static int PxToDp(int px, Context c){
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}
	/**
	 * Same conversion as PxToDp, with the same truncation.
	 */
	public static int _Px2Dp(int px, Context c){
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}
	
	//2021-08-09T14:01:52.606Z
	@Deprecated
	public static String GetISODate(){
		TimeZone timezone = TimeZone.getTimeZone("UTC");
		// Builds a new formatter on each call with the default locale, unlike ISO_DF, which fixes
		// Locale.ROOT.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		simpleDateFormat.setTimeZone(timezone);

		return simpleDateFormat.format(new Date());
    }

    /**
     * Shared UTC formatter. Locale.ROOT keeps digits locale-independent, and 'Z' is a literal, so
     * the output matches UTC only because the static block below sets that zone.
     */
    private static final DateFormat ISO_DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
	static { ISO_DF.setTimeZone(TimeZone.getTimeZone("UTC")); }

	public static String _GetISODate(){
		return ISO_DF.format(new Date());
	}

	public static String _DateToISO(Date date){
		return ISO_DF.format(date);
	}

	/**
	 * Throws ParseException when the text does not start with the full pattern; the time is read
	 * as UTC.
	 */
	public static Date _DateFromISO(String iso) throws ParseException {
		return ISO_DF.parse(iso);
	}

    /**
     * No time zone is set, so the day, month and two-digit year follow the device's default zone.
     */
    private static final DateFormat LOCAL_SHORT1 = new SimpleDateFormat("dd/MM/yy", Locale.ROOT);
    public static String _DateToShort1(Date date) {
        return LOCAL_SHORT1.format(date);
    }

	/**
	 * Cached install identifier for GetUUID; null until it is first resolved.
	 */
	private static String _EM_UUID = null;

	/**
	 * Falls back to EMLocalRequest's context when none is passed; if neither exists it returns
	 * null and caches nothing, so a later call can still succeed. A new random UUID is created
	 * only when the EMAPPData preferences lack one, and commit writes it synchronously before
	 * returning.
	 */
	public static String GetUUID(Context context) {
		if (_EM_UUID != null) {
			return _EM_UUID;
		}

		if (context == null) {
			context = EMLocalRequest._GetContext();
		}

		if (context == null) {
			return _EM_UUID;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences("EMAPPData", 0);
		_EM_UUID = sharedPreferences.getString("EM-deviceID", null);

		if (_EM_UUID == null) {
			_EM_UUID = UUID.randomUUID().toString();
			EMDebug._W("NEW UUID", _EM_UUID);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("EM-deviceID", _EM_UUID);
			editor.commit();
		}

		return _EM_UUID;
	}

	/**
	 * Scans every class name in the app's dex file and keeps those that start with prefix and
	 * whose lowercase form lacks "lambda". It returns the part after the last dot: au.x.Foo gives
	 * Foo, and au.x.A$B gives A$B. An IOException is printed, and the names gathered so far,
	 * possibly none, are returned.
	 */
	public static String[] _GetClassesOfPackage(Context context, String prefix) {
		List<String> elements = new ArrayList<>();

		try {
			DexFile df = new DexFile(context.getPackageCodePath());

			for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
				String element = iter.nextElement();

				if (element.startsWith(prefix) && !element.toLowerCase().contains("lambda")) {
					elements.add(element.substring(element.lastIndexOf(".") + 1, element.length()));
				}
			}
			df.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return elements.toArray(new String[]{});
	}


	/**
	 * Uses the given context's density, unlike the px-to-dp helpers: 16 dp at density 2.0 gives
	 * 32.0.
	 */
	public static float _Dp2Px(Context context, float dp) {
		Resources r = context.getResources();
		return dp * r.getDisplayMetrics().density;
	}

	/**
	 * mainClass must directly extend a parameterized type, or the cast throws ClassCastException.
	 * Returns the first type argument that is a plain Class assignable to baseClass; an argument
	 * such as List<String> is not a Class instance and is skipped. For class A extends B<String,
	 * Foo> with baseClass Foo the result is Foo, and with no match it is null.
	 */
	public static <T> Class<T> _GetGenericClass(Class<?> mainClass, Class<?> baseClass){
		Type type = mainClass.getGenericSuperclass();
		ParameterizedType pType = (ParameterizedType) type;
		Object[] genericTypes = pType.getActualTypeArguments();

		for (int i = 0; i < genericTypes.length; i++)
			if (genericTypes[i] instanceof Class)
				if (baseClass.isAssignableFrom((Class<?>)genericTypes[i]))
					return  (Class<T>)genericTypes[i];

		return null;
	}

	/**
	 * Float form of _Px2Dp without truncation: 100 px at density 3.0 gives about 33.33.
	 */
	public static float _Px2DpFloat(float px, Context c){
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

}
