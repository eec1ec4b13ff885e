package au.alrevo;

import au.lorronia.EMDataRequest;
import au.galdavo.EMTokenManager;

import java.util.HashMap;

/**Controlador de la Actividad por defecto
 */
public abstract class EMViewController extends EMViewControllerDefault
{
    /**Revisar si está disponible el firebase
     * @return true si el firebase está listo
     */
    protected boolean CheckFirebaseStatus()
    {
        //Si no está lista la mensajería FCM
        if(!EMTokenManager._IsFCMReady(this))
        {
            //Se intenta generar la solicitud
            if(!EMTokenManager._RequestEnableFCM(this))
            {
                //Se informa que las notificaciones están desactivadas
                _ShowToastMessage("Notificaciones no disponibles");
            }//if

            // Returns false both when the enable request was made and when it could not be; only
            // the second case shows the toast. True is returned only when FCM was already ready.
            return false;
        }//if

        return true;
    }//CheckFirebaseStatus


    /**Cargar el token en el servidor
     * @param i_fields - parametros POST a verificar/actualizar
     * @param i_response - escuchador de respuesta
     */
    protected void UploadToken(HashMap<String, Object> i_fields, final EMDataRequest.EMIRequestResultHandler i_response)
    {
        // The handler may be null; CheckFirebaseToken passes null.
        EMTokenManager._UploadToken(this, i_fields, i_response);
    }//UploadToken

}//EMViewController
