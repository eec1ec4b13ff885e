package au.alrevo;

import au.ixvito.AUService;

import java.util.HashMap;

/**Interfaz para especificar arreglo de canales con configuraciones
 */
public interface EMILauncherController<S extends AUService>
{
    /**Método para obtener el arreglo de configuraciones para las notificaciones
     * @return arreglo con la configuración de los canales
     */
    HashMap<String, HashMap<String, String>> _GetNotificationsConfig();
}
