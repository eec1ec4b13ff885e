package testing;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;

import data.LogInfo;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Puts the app's statics back as a new process has them; Robolectric keeps them from test to test.
 */
public final class FreshProcess {
    public static void start() {
        EMLocalRequest._Close();
        ReflectionHelpers.setStaticField(EMLocalRequest.class, "allCreatedTables", new ArrayList<String>());
        ReflectionHelpers.setStaticField(EMGeneralInfo.class, "__IMEI", null);
        ReflectionHelpers.setStaticField(EMGeneralInfo.class, "_EM_UUID", null);
        EMGeneralInfo._Setup(RuntimeEnvironment.getApplication());
        LogInfo._CreateTable();
    }
}
