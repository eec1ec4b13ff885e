package au.alrevo;

/**Escuchador del estado de un permiso registrado
 */
public interface EMIPermissionStatusListener
{
    /**Permiso concedido
     * @param i_name - nombre del permiso
     * @param i_already - true si ya estaba concedido, false si el usuario acaba de aceptarlo
     */
    void _OnPermissionGranted(String i_name, boolean i_already);

    /**Permiso rechazado por el usuario
     * @param i_name - nombre del permiso
     */
    void _OnPermissionRejected(String i_name);
}
