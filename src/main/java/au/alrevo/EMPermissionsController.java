package au.alrevo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**Clase para el manejo de Activities con solicitud automática de permisos necesarios */
public abstract class EMPermissionsController extends EMViewController
{
    //Arreglo de permisos registrados para la solicitud de permisos del telefono
    private HashMap<String, EMIPermissionStatusListener> __permissions = new HashMap<>();

    //Indicador de permisos verificados que evita verificarlos múltiples veces (flag)
    private boolean __permissionChecked;

    //Lista de permisos concedidos
    private final List<String> __currentGrantedPermissions = new ArrayList<>();

    /**Método para registrar un permiso y el escuchador de su estado
     * @param i_name - nombre del permiso a registrar
     * @param i_statusListener - escuchador para el estado del permiso (aceptado o rechazado)
     */
    protected void RegisterPermission(String i_name,
                                      EMIPermissionStatusListener i_statusListener)
    {
        // Keyed by permission name: registering the same name again replaces its listener. A null
        // listener only means no callback is made for that permission.
        __permissions.put(i_name, i_statusListener);
    }//RegisterPermission

    /**Método para verificar si existen permisos para todos los parametros recibidos
     * @param i_names - nombres de permisos a evaluar
     * @return true si todos los permisos fueron otorgados
     */
    public final boolean _ArePermissionsGranted(String... i_names)
    {
        //----Itera todos los permisos------------------------------------------------------------
        for (String name : i_names)
        {
            //Si no se tiene el permiso, termina el ciclo
            if (checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED)
                return false;
        }//for

        //Regresar true si todos los permisos fueron otorgados
        return true;
    }//_ArePermissionsGranted

    /**Método para checar si todos los permisos necesarios fueron otorgados
     * @return true si no se han garantizado todos los permisos
     */
    public final boolean _HasMissingPermissions()
    {
        // Compares counts only; names are not matched. For example, 3 registered and 2 granted
        // gives true.
        return __permissions.size() > __currentGrantedPermissions.size();
    }

    /*
     *Invocado al generarse por primera vez
     * @param i_savedInstance guardado
     */
    protected void onCreate(Bundle i_savedInstance)
    {
        // The permission map is cleared right after super.onCreate. Subclasses must register their
        // permissions after calling super.onCreate, or their entries are lost.
        super.onCreate(i_savedInstance);

        //Se limpia el hashMap de permisos
        __permissions.clear();

        //Si es una clase tipo EMIMEIFirebase
        if(this instanceof EMIImeiFirebase && this instanceof EMPermissionsController)
        {
            _PrintW("TODO: Add automatic IMEI permission ********************");
            // Stores the EMIImeiFirebase listener under READ_PHONE_STATE. A later registration of
            // the same name replaces it.
            IMEIPermissions();
        }//if

    }//onCreate

    /*
     *Carga inicial del controller
     */
    protected void onStart()
    {
        // The flag is reset here rather than in onResume. The check then runs once per start, not
        // on every resume, until the next onStart or _CheckPermissions.
        super.onStart();

        //Se resetea flag para permitir verificacion de permisos
        __permissionChecked = false;

    }//onStart

    /*
     *Invocado al seleccionar la aplicación y se vuelve a hacer visible
     */
    protected void onResume()
    {
        super.onResume();
        // Does work only the first time after onStart, because CheckPermissions sets
        // __permissionChecked once it finishes.
        CheckPermissions();
    }//onResume

    /**Método que agrega el permiso de IMEI
     */
    private void IMEIPermissions()
    {
        //Se agrega permiso para obtener el IMEI
        RegisterPermission(Manifest.permission.READ_PHONE_STATE,
                ((EMIImeiFirebase)this)._GetIMEIPermissionListener());
    }

    /*
     *Método para verificar si se tienen todos los permisos, en caso de no ser así se solicitan
     */
    private void CheckPermissions()
    {
        //Si se deben observar permisos
        if (!__permissionChecked)
        {
            //Primero se limpia la lista de permisos que han sido aprobados
            __currentGrantedPermissions.clear();

            //Lista para colocar permisos que no fueron garantizados
            List<String> missingPermissions = new ArrayList<>();

            //Se construyen los permisos antes del check
            OnBuildPermissions(missingPermissions);

            //Revisar todos los permisos
            for (String name : __permissions.keySet())
            {
                //Si no se ha garantizado el permiso
                if (!_ArePermissionsGranted(name))
                {
                    //Agregar a la lista de permisos que se deben solicitar
                    missingPermissions.add(name);
                }//if
                //En caso de que se haya garantizado el permiso
                else
                {
                    //Llamar al método de identificación de permisos otorgados
                    OnPermissionGranted(name, true);
                }//if
            }//for

            //Si se debe solicitar al menos un permiso
            if (missingPermissions.size() > 0)
            {
                //Se solicitan al usuario
                requestPermissions(
                        missingPermissions.toArray(new String[0]),
                        1000
                );//requestPermissions
            }//if

            //Se establece la comprobación de permisos como completa
            __permissionChecked = true;

        }//if

    }//CheckPermissions

    /**Método para forzar verificación de permisos
     */
    protected final void _CheckPermissions()
    {
        _PrintI("Forcing permissions check");

        //Se resetea indicador para permitir un nuevo chequeo de permisos
        __permissionChecked = false;

        // Clearing the flag first is what lets this call bypass the once-per-start guard.
        CheckPermissions();
    }//_CheckPermissions

    /**Se ejecuta luego de que un preguntar, el usuario acepta o rechaza permisos
     * @param i_requestCode codigo petición
     * @param i_permissions permisos solicitados
     * @param i_grantResults 0: aprobado, otro valor: no aprobado
     */
    public void onRequestPermissionsResult(int i_requestCode,
                                           String i_permissions[],
                                           int i_grantResults[])
    {
        //Revisar los resultados que regreso el usuario
        for (byte iPermission = 0; iPermission < i_permissions.length; ++iPermission)
        {
            //Se obtiene nombre de permiso
            String strPermission = i_permissions[iPermission];

            //Obtener resultado actual del permiso
            boolean boolResult = i_grantResults[iPermission] == PackageManager.PERMISSION_GRANTED;

            // The request code is not inspected, so every result delivered here goes through this
            // loop. A rejected name with no registered listener is only logged.
            _PrintD("Permission " +
                    (boolResult ? "granted" : "denied") +
                    " by user: " +
                    strPermission);

            //Si el permiso fue concedido
            if (boolResult)
            {
                //Se invoca el método de permiso concedidor
                OnPermissionGranted(strPermission, false);
            }//if
            //En caso de que el permiso no haya sido concedido por el usuario
            else
            {
                //Se obtiene el escuchador para invocar el método
                EMIPermissionStatusListener statusListener =
                        __permissions.get(strPermission); //escuchador de status del permiso

                //Si se encontro escuchador
                if (statusListener != null)
                {
                    //Se invoca el método de permiso rechazado
                    statusListener._OnPermissionRejected(strPermission);
                }//if
            }//if

        }//for
    }//onRequestPermissionsResult

    /**Método para registrar permiso garantizado en la lista de permiso y
     * para ejecutar método correspondiente ya sea que haya sido aceptado por el usuario
     * o preguntado al usuario
     * @param i_permName - nombre del permiso
     * @param i_already - false: el usuario acaba de responder la petición, true en otro caso
     */
    protected void OnPermissionGranted(String i_permName, boolean i_already)
    {
        //----Se almacena permiso garantizado-----------------------------------------------------
        __currentGrantedPermissions.add(i_permName);

        //---Se invoca método de permiso necesario garantizado------------------------------------
        //Si se encontro escuchador
        EMIPermissionStatusListener statusListener = __permissions.get(i_permName);
        // Granted names are recorded even without a listener. Names requested only through
        // OnBuildPermissions therefore still raise the granted count.
        if (statusListener != null)
            statusListener._OnPermissionGranted(i_permName, i_already);

    }//OnPermissionGranted

    /**
     * Hook that runs before the registered permissions are checked; the list starts empty. Names
     * added here are requested together with the missing registered ones, but get no listener
     * callback unless they are also registered.
     */
    protected void OnBuildPermissions(List<String> missingPermissions) {
    }
}//EMPermissionsController
