package com.raldezo.delivery;

import java.util.HashMap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raldezo.deliveryassistant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fcmMapLocationDeliveriesAssistant";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.5.0";
  // Field from product flavor: fcmMap
  public static final String FLAVOR_fcmMap = "fcmMap";
  // Field from product flavor: location
  public static final String FLAVOR_location = "location";
  // Field from product flavor: deliveriesAssistant
  public static final String FLAVOR_app = "deliveriesAssistant";
  public static final String _WEB_VERSION_CODE = "/v1.5.0";
  public static final String _BASE_URL = "https://rest1.api.example";
  public static final String _WEB_APP_URL = "https://web20.app.example/assist-delivery";
  public static final String _NOTIFICATIONS_ID_DEFAULT = "Default";
  public static final String _NOTIFICATIONS_ID_HIGH = "High";
  public static final String _NOTIFICATIONS_FG_ID_DEFAULT = "Default";
  public static final String _NOTIFICATIONS_KEY_DEFAULT = "Default";
  public static final String _NOTIFICATIONS_FG_KEY_DEFAULT = "Default";
  public static final String _NOTIFICATIONS_KEY_HIGH = "High";
  public static final HashMap<String, HashMap<String, String>> _NOTIFICATIONS = new HashMap<String, HashMap<String, String>>() {{
        put(_NOTIFICATIONS_KEY_DEFAULT, new HashMap<String, String>() {{
            put("_CHANNEL", _NOTIFICATIONS_ID_DEFAULT);
            put("_NAME", "General");
            put("_DESCRIPTION", "Notificaciones generales");
            put("_IMPORTANCE", "3");
            put("_PRIORITY", "0");
        }});
        put(_NOTIFICATIONS_KEY_HIGH, new HashMap<String, String>() {{
            put("_CHANNEL", _NOTIFICATIONS_ID_HIGH);
            put("_NAME", "Avisos");
            put("_DESCRIPTION", "Notificaciones de avisos");
            put("_IMPORTANCE", "4");
            put("_PRIORITY", "1");
        }});
    }
  };
  public static final HashMap<String, HashMap<String, String>> _NOTIFICATIONS_FG = new HashMap<String, HashMap<String, String>>() {{
        put(_NOTIFICATIONS_FG_KEY_DEFAULT, new HashMap<String, String>() {{
            put("_CHANNEL", _NOTIFICATIONS_FG_ID_DEFAULT);
            put("_NAME", "Prioridad baja");
            put("_DESCRIPTION", "Notificaciones no importantes");
            put("_IMPORTANCE", "2");
        }});
    }
  };
}
