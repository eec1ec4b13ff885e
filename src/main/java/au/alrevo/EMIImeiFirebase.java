package au.alrevo;

/**Interfaz para establecer el escuchador del permiso de IMEI
 */
public interface EMIImeiFirebase extends EMIFirebase
{
    /**Método para obtener el escuchador de los permisos para el IMEI
     * @return el escuchador de permisos del IMEI
     */
    EMIPermissionStatusListener _GetIMEIPermissionListener();
}
