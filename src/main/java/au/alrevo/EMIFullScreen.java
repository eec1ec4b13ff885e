package au.alrevo;

/**Solicitar que se ejecute la aplicación en pantalla completa
 */
public interface EMIFullScreen
{
    /**Determina si el background es claro
     * @return true para usar la barra de status en modo claro
     */
    boolean IS_BAR_LIGHT();
}
