/*
 * Wraps route and address lookups around EMNetJsonRequest. Each method builds a parameter map and
 * attaches a V2 background listener that converts the raw JSON response into the wanted type. The
 * sync methods then return that value, and _FindRoutes delivers it to the supplied callback.
 */
package au.lorronia;

import au.quatetia.EMDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EMDirections {
    public static List<HashMap<String, Object>> _FindRoutesSync(String url, double x1, double y1, double x2, double y2, HashMap<String, Object> options)  {
        HashMap<String, Object> routeParams = new HashMap<>();
        if (options != null && options.size() > 0) {
            routeParams.putAll(options);
        }
        // Set after the options are copied, so these coordinates replace any "origen" or "destino"
        // entry given in options.
        routeParams.put("origen", new double[] {x1, y1});
        routeParams.put("destino", new double[] {x2, y2});
        // Synchronous mode returns the listener's value directly, and no callback is set.
        return new EMNetJsonRequest<List<HashMap<String, Object>>, Object>(url)._SetBackgound(false)
                ._DoInBackground((response, contentType, id, error) -> {
                    // A list response is taken as the route list. A map response is logged as a
                    // server error and gives null, as does any other type.
                    List<HashMap<String, Object>> routes = response != null && response instanceof List ? (List<HashMap<String, Object>>)response : null;
                    if (response != null && response instanceof HashMap) {
                        EMDebug._A(EMDirections.class.getName(), "Server error:" + String.valueOf(response));
                    }
                    return routes;
                })
                ._Build(routeParams);
    }

    public static void _FindRoutes(String url, double x1, double y1, double x2, double y2, HashMap<String, Object> options, EMDataRequest.EMIRequestResultHandler<List<HashMap<String, Object>>> onComplete) {
        HashMap<String, Object> routeParams = new HashMap<>();
        if (options != null && options.size() > 0) {
            routeParams.putAll(options);
        }
        routeParams.put("origen", new double[] {x1, y1});
        routeParams.put("destino", new double[] {x2, y2});
        // Runs in the background. onComplete receives the routes, or null, along with any stored
        // error.
        new EMNetJsonRequest<List<HashMap<String, Object>>, Object>(url)
        ._SetCallback(onComplete)
        ._DoInBackground((response, contentType, id, error) -> {
                    List<HashMap<String, Object>> routes = response != null && response instanceof List ? (List<HashMap<String, Object>>)response : null;
                    if (response != null && response instanceof HashMap) {
                        EMDebug._A(EMDirections.class.getName(), "Server error:" + String.valueOf(response));
                    }
                    return routes;
                })
        ._Build(routeParams);
    }

    public static String _FindAddressSync(double x, double y, HashMap<String, Object> extraParams){
        HashMap<String, Object> point = new HashMap<>();
        // Coordinates are sent as strings inside a one-element list of points, with x as Latitud
        // and y as Longitud.
        point.put("Id", "1");
        point.put("Latitud", x+"");
        point.put("Longitud", y+"");
        List<HashMap<String, Object>> list = new ArrayList<>();
        list.add(point);
        HashMap<String, Object> params = new HashMap<>();
        params.put("ListaDePuntos", list);
        // Added last, so entries here can replace ListaDePuntos.
        params.putAll(extraParams);
        return new EMNetJsonRequest<String, HashMap<String, Object>>("https://geo-service.example/ServicioGoogle/Servicio.svc/ObtenerDireccionLista")._SetBackgound(false)
                ._DoInBackground((response, type, id, error) -> {
                    // Takes the first value the response map iterates to as the address list and
                    // returns the "Ubicacion" of its first entry. The result is null when there is
                    // no response or the list is empty.
                    List<HashMap<String,Object>> addresses = response == null ? null : (List<HashMap<String,Object>>)response.values().iterator().next();
                    return addresses != null && addresses.size() > 0 ? (String)addresses.get(0).get("Ubicacion") : null;})
                ._Build(params);
    }

}
