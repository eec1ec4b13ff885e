/*
 * Appends text to files and sends tagged log lines to the remote log server through
 * EMDebug._SendLog, without writing to Logcat. Each level method joins its string pieces into one
 * message and hands it to SendLog with a level. SendLog adds the device UUID, the current ISO date
 * and a banner with the app version. The UUID depends on whether EMLocalRequest currently holds a
 * Context.
 */
package au.quatetia;

import android.content.Context;
import android.text.TextUtils;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public class EMLog
{

    /**
     * Each level carries the one-letter code that ends up in the remote "l" field.
     */
    public enum WarnLevel
    {
        ERROR("E"),

        WARN("W"),

        DEBUG("D"),

        INFO("I");

        private String value;

        WarnLevel(String pValue)
        {
            this.value = pValue;
        }
    }

    public static void _SaveLogTxt(File pFile, String pName, String pText)
    {
        // createNewFile leaves an existing file alone and the stream opens in append mode, so
        // repeated calls add to the end with no separator between texts.
        File file = new File(pFile.getAbsolutePath(), pName);

        try
        {
            file.createNewFile();
            OutputStreamWriter wr = new OutputStreamWriter(new FileOutputStream(file, true));

            wr.write(pText);
            wr.flush();
            wr.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    public static void _A(String pFlag, String pInfo)
    {
        // There is no separate level for _A; it is sent as DEBUG.
        SendLog(pFlag, pInfo, WarnLevel.DEBUG);

    }

    public static void _E(String pFlag, String... pInfo)
    {
        // Pieces are joined with no separator, so ("a", "b") becomes "ab".
        String mesg = TextUtils.join("", Arrays.asList(pInfo));
        SendLog(pFlag, mesg, WarnLevel.ERROR);
    }

    public static void _W(String pFlag, String... pInfo)
    {
        String mesg = TextUtils.join("", Arrays.asList(pInfo));
        SendLog(pFlag, mesg, WarnLevel.WARN);
    }

    public static void _I(String pFlag, String... pInfo)
    {
        String mesg = TextUtils.join("", Arrays.asList(pInfo));
        SendLog(pFlag, mesg, WarnLevel.INFO);
    }

    private static void SendLog(String pFlag, String pInfo, WarnLevel pWType)
    {
        String uuid;
        String date;

        Context tmpC = EMLocalRequest._GetContext();
        // Without a Context the UUID cannot be looked up, so " - " is sent instead.
        uuid = tmpC != null ? EMGeneralInfo.GetUUID(tmpC) : " - ";
        date = EMGeneralInfo._GetISODate();

        // The flag is wrapped as " (flag)", so for flag net the remote "ms" field reads "Android
        // (net)" with two spaces.
        String av = EMGeneralInfo._VESION_APP_NAME;

        // By _SendLog's parameter order, the uuid goes into pUuid, the banner into pXw and the
        // date into pDate.
        EMDebug._SendLog(pInfo, " (" + pFlag + ")", pWType.value,
                uuid, "[ A N D R O I D  - v" + av + " ]", date);
    }

}
