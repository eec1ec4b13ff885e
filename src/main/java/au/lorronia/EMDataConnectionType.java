/*
 * @IntDef limits annotated ints to these two constants; SOURCE retention keeps that check at
 * compile time only, out of the class files.
 */
package au.lorronia;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Network protocols of EMGeneralInfo._IsNetworkConnected: 1 Wi-Fi, 2 mobile data.
 */
@IntDef({EMDataConnectionType.WIFI, EMDataConnectionType.MOBILE_DATA})
@Retention(RetentionPolicy.SOURCE)
public @interface EMDataConnectionType
{
    int WIFI = 1;
    int MOBILE_DATA = 2;
}
