/*
 * Logs messages to Logcat at the wtf, error, warning, info and debug levels, and forwards entries
 * as JSON datagrams to a remote log server. Most methods build a tag "Class::method:line", either
 * from a throwable's top frame or from the caller's frame found through a fresh Throwable, then
 * call SendUDP. SendUDP reads shared static settings in EMGeneralInfo (server host, app id,
 * version, device UUID) and returns at once when the server or app id is null, so remote logging
 * starts only once those are set. Each entry is sent on its own new thread, so callers never wait
 * on the network.
 */
package au.quatetia;

import android.text.TextUtils;
import android.util.Log;

import au.lorronia.EMGeneralInfo;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EMDebug
{

    public static void _A(String tag, String pInfo)
    {
        Log.wtf(tag, pInfo);
    }

    @Deprecated
    public static void _E(String pFlag, String... pInfo)
    {
        _E(pFlag, new Exception(), pInfo);
    }

    @Deprecated
    public static void _E(String pFlag, Throwable pExcep, String... pInfo)
    {
        // The tag comes from where pExcep was created; through the one-argument overload above
        // that is this class's own _E, not the caller.
        StackTraceElement saux = pExcep.getStackTrace()[0];
        String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
        String mesg = TextUtils.join("", Arrays.asList(pInfo));
        Log.e(clsname, mesg, pExcep);

        // The fallback applies only to the remote copy; Logcat has already received the empty
        // message.
        if (pExcep != null && mesg.length() < 1)
            mesg = pExcep.toString();

        // The tag travels in the "xp" field, and a null pIdInfo leaves "ms" as just "Android ".
        SendUDP(null, mesg, "E", pExcep, null, null, null, clsname);
    }

    public static void _E(Throwable pExcep, String pMesg)
    {
        if (pExcep == null)
        {
            // Index 1 skips this method to reach the caller. Calling through another wrapper
            // shifts it by one per level.
            StackTraceElement saux = new Throwable().getStackTrace()[1];
            String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
            Log.e(clsname, "-> No error to log!!!!!");
            return;
        }

        StackTraceElement saux = pExcep.getStackTrace()[0];
        String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
        // toString includes the exception's class name, so even a message-less exception sends
        // something readable.
        if (null == pMesg)
            pMesg = pExcep.toString();
        Log.e(clsname, "-> " + pMesg, pExcep);
        SendUDP(clsname, pMesg, "E", pExcep, null, null, null, null);
    }

    @Deprecated
    public static void _W(String pFlag, String... pInfo)
    {
        String mesg = TextUtils.join("", Arrays.asList(pInfo));
        // Frame 0 is this method itself, so index 1 is whoever called _W.
        StackTraceElement saux = new Throwable().getStackTrace()[1];
        String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
        Log.w(clsname, "-> " + mesg);
        SendUDP(null, mesg, "W", null, null, null, null, clsname);
    }

    public static void _W(Throwable pExcep, String pMesg)
    {
        if (pExcep == null)
        {
            StackTraceElement saux = new Throwable().getStackTrace()[1];
            String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
            Log.e(clsname, "-> No error to log!!!!!");
            return;
        }

        StackTraceElement saux = pExcep.getStackTrace()[0];
        String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
        // getMessage can be null; the Log line then reads "-> null" and SendUDP sends the text
        // "null".
        if (null == pMesg)
            pMesg = pExcep.getMessage();
        Log.w(clsname, "-> " + pMesg);
        // The warn line stays one line, while the debug line carries the stack trace; the
        // exception itself is not passed on, so no "xst" trace is sent.
        Log.d(clsname, "-> " + pMesg, pExcep);
        SendUDP(null, pMesg, "W", null, null, null, null, clsname);
    }

    public static void _W(String pInfo)
    {
        StackTraceElement saux = new Throwable().getStackTrace()[1];
        String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
        Log.w(clsname, "-> " + pInfo);
        SendUDP(null, pInfo, "W", null, null, null, null, clsname);
    }

    @Deprecated
    public static void _I(String pFlag, String... pInfo)
    {
        String mesg = TextUtils.join("", Arrays.asList(pInfo));
        StackTraceElement saux = new Throwable().getStackTrace()[1];
        String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
        Log.i(clsname, "-> " + mesg);
        // Unlike the other overloads, the tag also goes into "ms", giving "Android
        // Class::method:line".
        SendUDP(clsname, mesg, "I", null, null, null, null, clsname);
    }

    public static void _I(String pInfo)
    {
        StackTraceElement saux = new Throwable().getStackTrace()[1];
        String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
        Log.i(clsname, "-> " + pInfo);
        SendUDP(null, pInfo, "I", null, null, null, null, clsname);
    }

    @Deprecated
    public static void _D(String pFlag, String... pInfo)
    {
        String mesg = TextUtils.join("", Arrays.asList(pInfo));
        StackTraceElement saux = new Throwable().getStackTrace()[1];
        String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
        Log.d(clsname, "-> " + mesg);
        SendUDP(null, mesg, "D", null, null, null, null, clsname);
    }

    public static void _D(String pInfo)
    {
        StackTraceElement saux = new Throwable().getStackTrace()[1];
        String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
        Log.d(clsname, "-> " + pInfo);
        SendUDP(null, pInfo, "D", null, null, null, null, clsname);
    }

    public static void _SendLog(String pMesg, String pInfo, String pWType, String pUuid, String pXw, String pDate)
    {
        // Arguments are reordered: pInfo becomes the "ms" suffix, pMesg the message, and pXw lands
        // in "xp", while the "w" field is sent empty.
        SendUDP(pInfo, pMesg, pWType, null, pDate, pUuid, null, pXw);
    }

    private static void SendUDP(String pIdInfo, Object pInfo, String pWType, Throwable pExcep, String pDate, String pUuid, String pXw, String pXp)
    {
        String extra = "";
        // String concatenation turns a null pInfo into the text "null" rather than failing.
        String mesg = "" + pInfo;

        if (EMGeneralInfo._LOG_SERVER == null || EMGeneralInfo._APP_ID == null)
            return;

        if (pUuid == null)
            pUuid = EMGeneralInfo.GetUUID(null);

        if (pUuid == null)
            pUuid = "";

        if (pXw == null)
            pXw = "";

        if (pIdInfo == null)
            pIdInfo = "";

        // Keys are the field names sent on the wire; for example "l" carries the one-letter level,
        // "m" the message and "xst" the stack trace.
        Map<String, String> tmpMap = new HashMap<>();

        // A null pDate stamps the line with the current time.
        tmpMap.put("ats", pDate != null ? pDate : EMGeneralInfo._GetISODate());

        tmpMap.put("a", "" + EMGeneralInfo._APP_ID);
        tmpMap.put("mt", "1");
        tmpMap.put("ms", "Android " + pIdInfo);
        tmpMap.put("l", pWType);
        tmpMap.put("m", mesg);
        tmpMap.put("uuid", pUuid);
        tmpMap.put("w", pXw);
        tmpMap.put("xp", pXp);

        tmpMap.put("av", "" + EMGeneralInfo._VESION_APP_NAME);

        if (pExcep != null)
        {
            StringWriter errors = new StringWriter();
            pExcep.printStackTrace(new PrintWriter(errors));
            extra = errors.toString().replace("\n", "\0");
        }

        tmpMap.put("xst", extra);

        Gson tmpGson = new Gson();
        String tmpJson = tmpGson.toJson(tmpMap);
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        byte[] buf = tmpJson.getBytes();
        new Thread(() ->
        {
            // Port 0 binds any free local port; the whole JSON goes in one datagram to port 7098.
            // The socket is closed whether or not the send succeeds.
            try (DatagramSocket socket = new DatagramSocket(0))
            {
                InetAddress address = InetAddress.getByName(EMGeneralInfo._LOG_SERVER);
                DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 7098);
                socket.send(packet);
            }
            catch (IOException pE)
            {
                // Frame 3 of the failure's trace supplies the Logcat tag; traces shorter than four
                // frames are printed plainly instead.
                if (pE.getStackTrace().length < 4)
                {
                    pE.printStackTrace();
                    return;
                }

                StackTraceElement saux = pE.getStackTrace()[3];
                String clsname = saux.getClassName() + "::" + saux.getMethodName() + ":" + saux.getLineNumber();
                Log.v(clsname, "-> " + pE.getMessage());
            }
        }).start();
    }
}
