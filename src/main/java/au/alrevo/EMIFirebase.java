package au.alrevo;

import java.util.HashMap;

/**Interfaz de registro de firebase básica */
public interface EMIFirebase
{
    /**Método para obtener los parametros para el registro del token de FCM
     * @return HashMap con los parámetros
     */
    HashMap<String, Object> _GetTokenParams();
}
