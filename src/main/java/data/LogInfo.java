/*
 * Records app usage sessions in a local LogInfo table and reports them to the server. Each row
 * moves through the ACTION_LOG states by ordinal: a BECOME_ACTIVE row holds the start time,
 * closing it sets the end time and the ENTER_BACKGROUND state, and a successful upload sets
 * DATA_SENT. AddInfoLog drives the cycle, and after each call every closed row not yet sent is
 * posted. Rows whose upload fails stay closed and are posted again on the next call.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogInfo {

    static final int MAX_TIME_BETWEEN_EVENT = 3600; //seconds

    static final String _TABLE_NAME = "LogInfo";
    static final HashMap<String, String> _TABLE_FIELDS = new HashMap<>();

    public enum ACTION_LOG {
        BECOME_ACTIVE, ENTER_BACKGROUND, DATA_SENT
    }

    static {
        _TABLE_FIELDS.put("Id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        _TABLE_FIELDS.put("DateActive", "TEXT");
        _TABLE_FIELDS.put("DateBackground", "TEXT");
        _TABLE_FIELDS.put("StatusAction", "INTEGER");

        // The table is created when the class is first loaded, so the static helpers can query it
        // from the first use.
        _CreateTable();
    }

    public static void _CreateTable() {
        EMLocalRequest._CreateTable(_TABLE_NAME, _TABLE_FIELDS);
    }

    public static void _ClearTable() {

        EMLocalRequest._Perform(String.format("DELETE FROM %s",
                _TABLE_NAME));
    }

    public static void AddInfoLog(Context context, ACTION_LOG actionLog) {
        // Nothing is logged while no user id is stored.
        if (GeneralInfo.GetUserID(context) == null) return;


        List<HashMap<String, Object>> actions = ListActions(ACTION_LOG.BECOME_ACTIVE);

        // Going to background with no open session leaves nothing to close.
        if (actions.size() == 0 && actionLog == ACTION_LOG.ENTER_BACKGROUND) return;

        List<Map<String, Object>> upObjects = new ArrayList<>();


        if (actionLog == ACTION_LOG.BECOME_ACTIVE) {

            // A session still open when the app becomes active again never got its background
            // event, so it is closed now with a capped end time.
            for (Map<String, Object> a : actions) {
                upObjects.add(SetObjEnterBackground(a, true));
            }

            String cISO =
                    EMGeneralInfo._DateToISO(new Date());

            // The new row carries neither Id nor DateBackground; the Id comes from the
            // autoincrement column.
            Map<String, Object> obj = new HashMap<>();
            obj.put("DateActive", cISO);
            obj.put("StatusAction", ACTION_LOG.BECOME_ACTIVE.ordinal());

            List<Map<String, Object>> objToSave = new ArrayList<>();
            objToSave.add(obj);
            AddActionLog(objToSave);
        } else {
            // Only the most recent open row is closed with the current time, the last one by the
            // ORDER BY Id in ListActions.
            Map<String, Object> obj = SetObjEnterBackground(actions.get(actions.size() - 1), false);
            upObjects.add(obj);
        }


        if (upObjects.size() > 0) {
            UpdateActionLog(upObjects);
        }

        SendLogInfo(context);
    }

    public static List<HashMap<String, Object>> ListActions(ACTION_LOG am) {
        // The state ordinal is formatted into the WHERE clause: BECOME_ACTIVE is 0,
        // ENTER_BACKGROUND 1 and DATA_SENT 2.
        List<HashMap<String, Object>> records = EMLocalRequest._Load(_TABLE_NAME, "*", new String[]{},
                String.format("WHERE StatusAction = %s  ORDER BY Id", am.ordinal()));

        // A null load becomes an empty list so callers can test size() and iterate without a
        // check.
        if (records == null) return new ArrayList<>();

        return records;
    }

    private static Map<String, Object> SetObjEnterBackground(Map<String, Object> objectToUpdate, boolean fromActive) {
        objectToUpdate.put("StatusAction", ACTION_LOG.ENTER_BACKGROUND.ordinal());

        Date dateBackground = new Date();

        if (fromActive) {
            long currentTime = System.currentTimeMillis();
            try {
                long dateActive = EMGeneralInfo._DateFromISO(objectToUpdate.get("DateActive") + "").getTime();
                // Example: a session active at 10:00 and closed at 13:00 exceeds 3600 s, so its
                // end is set to 11:00; closed at 10:30, it keeps the current time. On a parse
                // failure the current time is used.
                if (currentTime - dateActive > MAX_TIME_BETWEEN_EVENT * 1000L)
                    dateBackground = new Date(dateActive + MAX_TIME_BETWEEN_EVENT * 1000L);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The row map is changed in place and returned, so the caller passes that same map, Id
        // included, to the update.
        objectToUpdate.put("DateBackground", EMGeneralInfo._DateToISO(dateBackground));
        return objectToUpdate;
    }

    private static void AddActionLog(List<Map<String, Object>> objsToSave) {
        EMLocalRequest.SaveV3(_TABLE_NAME, objsToSave, _TABLE_FIELDS.keySet().toArray(new String[]{}));
    }

    private static void UpdateActionLog(List<Map<String, Object>> objsToUpdate) {
        EMLocalRequest.UpdateV3(_TABLE_NAME, "Id", objsToUpdate,
                _TABLE_FIELDS.keySet().toArray(new String[]{}));
    }

    private static void SendLogInfo(Context context) {
        List<HashMap<String, Object>> actions = ListActions(ACTION_LOG.ENTER_BACKGROUND);

        if (actions.size() == 0) return;

        for (Map<String, Object> obj : actions) {
            AddUseAppLog(obj, context);
        }
    }

    private static void AddUseAppLog(Map<String, Object> obj, Context context) {
        SharedPreferences preferences = GeneralInfo._GetPreferencesData(context);
        String sUserID = preferences.getString("IdUsuario", null);
        // Both the user and company ids are required; without either, the row stays unsent.
        if (sUserID == null) return;

        String sCompanyID = preferences.getString("IdEmpresa", null);
        if (sCompanyID == null) return;
        String token = preferences.getString("Token", "");

        String init = obj.get("DateActive") + "";
        String end = obj.get("DateBackground") + "";

        // Both ids are parsed through double and truncated, as in GeneralInfo.
        int idUsuario = (int) Double.parseDouble(sUserID);
        int idEmpresa = (int) Double.parseDouble(sCompanyID);


        Map<String, Object> params = new HashMap<>();
        params.put("IdEmpresa", idEmpresa);
        params.put("Inicio", init);
        params.put("Fin", end);
        params.put("TipoMovil", GeneralInfo.MobileType);
        params.put("Identificador", EMGeneralInfo.GetUUID(context));
        params.put("IdUsuario", idUsuario);
        params.put("Token", token);


        // Each row is posted in its own background request, and the callback updates that row only
        // after the reply.
        new EMNetJsonRequest<Integer, HashMap<String, Object>>(GeneralInfo.__URL_API + "/UsoApp/NuevoUsoApp")
                ._DoInBackground((ob, contentType, id, e) -> {
                    // -100 marks a missing response; only a non-negative Resultado counts as
                    // success and moves the row to DATA_SENT.
                    int r = -100;
                    if (ob != null) r = Integer.parseInt(ob.get("Resultado").toString());

                    if (r >= 0) {
                        obj.put("StatusAction", ACTION_LOG.DATA_SENT.ordinal());
                        List<Map<String, Object>> objsToUpdate = new ArrayList<>();
                        objsToUpdate.add(obj);
                        UpdateActionLog(objsToUpdate);
                        EMDebug._I(String.format(
                                "UsoAPP -> user: %s, init: %s, end: %s",
                                idUsuario,
                                init,
                                end
                        ));
                    } else {
                        EMDebug._E(null, String.format(
                                "Ocurrió un error[%s] al registrar UsoAPP -> user: %s, init: %s, end: %s",
                                r,
                                idUsuario,
                                init,
                                end
                        ));
                    }

                    return r;
                })._Build(params);
    }


}
