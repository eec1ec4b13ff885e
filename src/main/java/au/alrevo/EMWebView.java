package au.alrevo;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.Nullable;

import au.alrevo.webview.EMWebViewDefault;
import au.brivono.EMLocationSetup;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;

/**WebView con manejo de ubicación del usuario
 */
public class EMWebView extends EMWebViewDefault
{
    /**
     * Null until onCreate runs, so the location methods below must not be called before then.
     */
    private EMLocationSetup __locationSetup; //objeto para establecer la configuración de la localización
    private LocationRequest __requiredGPSConfig;//configuración de los requerimientos para el gps
    /**
     * Stays null, along with the GPS config, when the activity doesn't implement
     * EMGPSStatusListener. EMLocationSetup then receives both as null.
     */
    private EMGPSListener.EMGPSStatusListener __gpsStatusListener;//escuchador del estado del GPS

    //Método para asignar valores por defecto en la creación del controller
    protected void onCreate(@Nullable Bundle i_savedInstanceState)
    {
        // Same flow as EMLocationController. The GPS listener and config come from this activity
        // only when it implements EMGPSStatusListener. Fine location is registered with
        // EMLocationSetup as its listener.
        super.onCreate(i_savedInstanceState);

        //Si la instancia actual es una implementación del interface EMGPSStatusListener
        if(this instanceof EMGPSListener.EMGPSStatusListener)
        {
            //Se hace cast de la implementación de EMGPSStatusListener
            __gpsStatusListener =
                    (EMGPSListener.EMGPSStatusListener)this; //asignar escuchador de status

            //Se obtiene configuración del GPS de la implementación del estatusListener
            __requiredGPSConfig = __gpsStatusListener.GetDesiredConfig();
        }//if

        //Se instancía objeto para establecer la configuración de la location
        __locationSetup =
                new EMLocationSetup(this,
                        __requiredGPSConfig,
                        __gpsStatusListener);

        //Se establece el método para agregar listener
        RegisterPermission(Manifest.permission.ACCESS_FINE_LOCATION, __locationSetup);
    }//onCreate

    /**Se entrega al objeto de localización el resultado del diálogo de configuración del GPS */
    @Override
    protected void onActivityResult(int i_requestCode, int i_resultCode, Intent i_data)
    {
        super.onActivityResult(i_requestCode, i_resultCode, i_data);
        __locationSetup._CheckLocationPermissions(i_requestCode, i_resultCode, i_data);
    }//onActivityResult

    /**Método para agregar un callback para los eventos de localización
     * @param i_locationListener - escucha de eventos de localización
     */
    protected void AddLocationListener(LocationCallback i_locationListener)
    {
        __locationSetup._AddLocationListener(i_locationListener);
    }//AddLocationListener

    protected void StopLocationUpdates(LocationCallback i_locationListener)
    {
        //Se detienen las actualizaciones de ubicación
        __locationSetup._StopLocationUpdates(i_locationListener);
    }//StopLocationUpdates

    /**Obtener la posición actual
     * @param i_responseListener - escuchador para respuesta con la posición actual
     */
    public final void _GetCurrentPosition(OnCompleteListener<Location> i_responseListener)
    {
        __locationSetup._GetCurrentPosition(i_responseListener);
    }//_GetCurrentPosition

    /**Método público para forzar la comprobación de la configuración de localización
     * @param i_statusListener - escuchador de status para la localización
     */
    public void _CheckLocationConfig(EMGPSListener i_statusListener)
    {
        // The listener given here is separate from the status listener EMLocationSetup got at
        // construction.
        __locationSetup._CheckLocationConfig(i_statusListener);
    }//_CheckLocationConfig
}//EMWebView
