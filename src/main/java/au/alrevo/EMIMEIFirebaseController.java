package au.alrevo;

import android.Manifest;
import android.os.Bundle;

/**Controlador IMEI - Firebase base */
public abstract class EMIMEIFirebaseController extends EMPermissionsController
{
    protected void onCreate(Bundle i_savedInstance)
    {
        // This registration has to follow super.onCreate, which clears the permission map. Because
        // the permission name is the map key, it replaces any listener already stored for
        // READ_PHONE_STATE, including the one from EMIImeiFirebase.
        super.onCreate(i_savedInstance);

         //Se crea el escuchador de IMEI
        RegisterPermission(Manifest.permission.READ_PHONE_STATE,
                new EMIPermissionStatusListener()
                {
                    //Se sobrecarga método de permiso aceptado
                    @Override
                    public void _OnPermissionGranted(String i_name, boolean i_already)
                    {
                        //En este caso, cambiar directamente a verificacion de firebase
                        CheckFirebaseStatus();
                    }

                    //Se sobrecarga método de permisos no aceptados
                    @Override
                    public void _OnPermissionRejected(String i_name)
                    {
                    }//_OnPermissionRejected
                }
        );//RegisterPermission
    }//onCreate
}//EMIMEIFirebaseController
