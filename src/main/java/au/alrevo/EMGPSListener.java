package au.alrevo;

import com.google.android.gms.location.LocationRequest;

/**Escuchador del resultado de la revisión de la configuración del GPS
 */
public interface EMGPSListener
{
    /**@param i_ready - true si la configuración de localización cumple con lo requerido */
    void OnGPSReady(boolean i_ready);

    /**Escuchador de estado que además indica la configuración deseada del GPS
     */
    interface EMGPSStatusListener extends EMGPSListener
    {
        /**@return configuración requerida, null para no revisar la configuración */
        LocationRequest GetDesiredConfig();
    }
}
