package au.alrevo;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import au.galdavo.EMTokenManager;
import au.lorronia.EMDataRequest;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNotifications;
import au.quatetia.EMDebug;
import au.ixvito.AUService;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Base activity. What it sets up on create depends on which EMI interfaces the subclass
 * implements: shared data, full-screen window, notification channels and the Firebase token. It
 * also starts and binds the app service.
 */
public abstract class EMViewControllerDefault extends Activity{

	//----Interfaz para enviar valores en el registro del token de firebase-----------------------
	private EMIFirebase __firebase;

	//----Interfaz para cargar configuración de appService----------------------------------------
	private EMILauncherController __launcherController;


	/**
	 * Set before stopping or unbinding so StopAppService does not stop the service twice. It is
	 * cleared again on every new connection.
	 */
	private boolean __unbinding = false;

	/*
	 *Invocado al iniciar por primera vez la vista
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Shared setup runs before any interface-specific work. InitFirebase runs last so
		// __firebase is set before onStart reads it.
		super.onCreate(savedInstanceState);

		//Se agrega configuración general
		EMGeneralInfo._Setup(getApplicationContext());

		//---Cargar información general de la uuid------------------------------------------------
		EMGeneralInfo.GetUUID(getApplicationContext());


		//Si la app es de pantalla completa
		if(this instanceof EMIFullScreen)
		{
			// setStatusBarColor only takes effect when the status bar is not translucent and the
			// window draws system bar backgrounds, so these two flags are set first.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			//Se asignan diferentes valores de systemUI
			int systemUIFlags;

			//Si es una app con color claro
			if(((EMIFullScreen)this).IS_BAR_LIGHT())
			{
				// LAYOUT_FULLSCREEN lets content lay out under the status bar. LIGHT_STATUS_BAR
				// asks for dark status bar icons over a light background.
				systemUIFlags =
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
								View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}//if
			//En caso de ser una app con color obscuro
			else
			{
				systemUIFlags =
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}//if

			getWindow().getDecorView().setSystemUiVisibility(systemUIFlags);
			// Transparent so the activity's own background shows under the status bar.
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}//if


		//Si la actividad implementa la interfaz EMILauncherController
		if(this instanceof EMILauncherController)
		{
			//Se hace cast de la actividad a la interfaz
			__launcherController = (EMILauncherController)this;


			//----Configurar todos los canales necesarios para las notificaciones-----------------
			//Se establecen los canales necesarios
			EMNotifications._InitNotificationChannels(
					__launcherController._GetNotificationsConfig(),
					getApplicationContext()
			);//_InitNotificationChannels


		}//if


		//Si se establece el direccionamiento del servidor
		EMLocalRequest._Setup(getApplicationContext());


		InitFirebase();
	}//onCreate

	//Método que obtiene la clase de genéricos
	private Class<? extends AUService> GetGenerics()
	{
		// Reads only the interfaces declared directly on the runtime class, not those of its
		// superclasses. The first parameterized one wins: EMILauncherController<MyService> yields
		// MyService. Its first argument must be a concrete class for the cast.
		Type[] genericInterfaces = this.getClass().getGenericInterfaces();
		for(Type genericInterface: genericInterfaces)
		{
			if(genericInterface instanceof ParameterizedType)
			{
				Type[] genericTypes =
						((ParameterizedType)genericInterface).getActualTypeArguments(); //tipos de genérico
				if(genericTypes.length > 0)
					return (Class)genericTypes[0];
			}//if
		}//for

		// Null when no parameterized interface is found; StartAppService then starts and binds
		// nothing.
		return null;
	}//GetGenerics

	/**Solicitar arranque del servicio de la aplicación
	 * @param i_notificationConfig - configuración de la notificación del servicio
	 */
	protected final void StartAppService(HashMap<String, String> i_notificationConfig)
	{
		//----Se obtiene referencia del servicio--------------------------------------------------
		Class<? extends AUService> intentService = GetGenerics();

		//Si se encontro
		if(intentService != null)
		{
			// The channel for this notification config is created before the service is started
			// with the same config.
			EMNotifications._CreateChannel(i_notificationConfig, getApplicationContext());

			//Se inicia servicio
			AUService._Start(getApplicationContext(),
					intentService,
					this.getClass(),
					GetAppServiceIcon(),
					null,
					i_notificationConfig
			);//_Start

			//---Ahora realizar bind con la aplicación------------------------------------------------
			//Se genera el intent para el servicio
			Intent serviceIntent = new Intent(this, intentService);
			// BIND_AUTO_CREATE keeps the service alive while it is bound. __appService is usable
			// only once onServiceConnected runs, not when this call returns.
			bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		}//if
	}//StartAppService

	/*
	 *Parar servicio y sus subprocesos
	 */
	protected final void StopAppService()
	{
		//Si existe servicio enlazado y todavía no esta en stop
		if (__appService != null &&
				__appServiceBound &&
				!__unbinding)
		{
			//Se marca para terminar
			__unbinding = true;

			// Call a public method from the services
			__appService._Stop();

			// unbindService throws if the connection is no longer registered. The exception is
			// only logged, so stopping still completes.
			try
			{
				unbindService(connection);
			}//try
			catch (Exception i_ex)
			{
				EMDebug._E(i_ex, null);
			}//catch
		}//if
	}//StopAppService


	/**Identificar si se tiene una interfaz para el manejo del token Firebase*/
	protected void InitFirebase()
	{
		//Si es una interfaz para registro de firebase
		if(this instanceof EMIFirebase)
		{
			//Se asigna interfaz de firebase
			__firebase = (EMIFirebase)this;

			//Se inicia el servicio que obtiene el token de FCM
			startService(new Intent(this, EMTokenManager.class));
		}//if
	}//InitFirebase

	/*
	 *Cargar inicial
	 */
	@Override
	protected void onStart()
	{
		// The token check runs on every start, but only for activities implementing EMIFirebase.
		super.onStart();

		//Si se tiene la interfaz de firebase
		if(__firebase == null)
			return;

		//Checar el register
		CheckFirebase();
	}//onStart

	/**Revisar el estatus de firebase y verificar el token
	 */
	protected final void CheckFirebase()
	{
		//Si el FCM está listo
		if(CheckFirebaseStatus())
		{
			//Si se debe verificar el token
			CheckFirebaseToken();
		}//if
	}//CheckFirebase


	protected abstract boolean CheckFirebaseStatus();

	protected abstract void UploadToken(HashMap<String,
			Object> i_fields,
											   final EMDataRequest.EMIRequestResultHandler i_response);

	/**Revisar si es necesario cargar el valor para Firebase al servidor
	 */
	private void CheckFirebaseToken()
	{
		//----Verificar que se envien los campos de firebase--------------------------------------
		HashMap<String, Object> userField = __firebase._GetTokenParams();

		//Si no se debe cargar el token
		if(userField == null)
			return;

		//Se valida si debe hacerse la verificación del IMEI

		//Si se debe cargar el imei en tiempo de tiempo
		String imeiName = EMGeneralInfo._IMEI_NAME;
		// When an IMEI field name is configured but the IMEI can't be read, the whole upload is
		// skipped and a later onStart checks again. Otherwise the map returned by _GetTokenParams
		// is modified in place.
		String imei = null;
		if(imeiName != null && imeiName.length() > 0)
		{
			//Se intenta cargar el imei
			imei = EMGeneralInfo._FindIMEI(this);

			//Si no se tiene el valor por los permisos, no hacer nada
			if(imei == null)
				return;

		}//if

		//Nombre del imei
		if(imeiName != null && imeiName.length() > 0)
			userField.put(imeiName, imei);	//se almacena el imei



		//----Generar la solicitud al servidor----------------------------------------------------
		UploadToken(userField, null);

	}//CheckFirebaseToken

	/**Guardar valor para control de visibilidad y luego forzar terminación */
	@Override
	protected void onDestroy()
	{
		// The service cleanup below applies only to activities implementing EMILauncherController.
		super.onDestroy();

		//Si se tiene un launcherController
		if(__launcherController == null)
			return;

		// The service is stopped only when it has no registered workers. Otherwise it keeps
		// running after this activity unbinds. Nothing is left to unbind after StopAppService.
		if (__appServiceBound && !__unbinding)
		{
			//Si no existen workers registrados en el servicio
			if(__appServiceBound &&
					GetAppService()._GetWorkers().size() == 0)
			{
				EMDebug._I("No workers, destroying service");

				//Finalizar servicio de forma forzada
				__appService._Stop();
			}//if

			//Se marca para terminar
			__unbinding = true;

			// unbindService does not trigger onServiceDisconnected, so __appServiceBound stays
			// true after this call.
			unbindService(connection);
		}//if
	}//onDestroy

	/**Método interno que esconde el softkeyboard, en caso de estar activo */
	protected void HideSoftKeyboard()
	{
		//Si hay una vista actual
		if (getCurrentFocus() != null)
		{
			//Esconder el teclado
			((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}//if
	}//hideSoftKeyboard

	/**Método interno que muestra el softkeyboard, si no se encuentra activo
	 * @param i_view - vista que solicita el teclado
	 */
	protected void ShowSoftKeyboard(View i_view)
	{
		//Si hay una vista actual
		InputMethodManager imm =
				(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		//Se forza a que se coloque el focus en la vista recibida
		i_view.requestFocus();
		// Focus is requested first because the input method attaches to the focused view. Flag 0
		// asks for an ordinary, non-forced show.
		imm.showSoftInput(i_view, 0);
	}//showSoftKeyboard


	/**Se muestra un mensaje toast al usuario*/
	public void _ShowToastMessage(String i_message)
	{
		// Uses the application context, so the toast isn't tied to this activity's window.
		Toast.makeText(getApplicationContext(), i_message, Toast.LENGTH_LONG).show();
	}//_ShowToastMessage

	/**Se registra mensaje de alerta en la bitacora*/
	@Deprecated
	public void _PrintA(String i_message)
	{
		EMDebug._A(this.getClass().getName(), i_message);
	}//_PrintA

	/**Reportar mensaje en la bitacora
	 * @param i_message - mensaje a mandar
	 */
	@Deprecated
	public void _PrintW(String i_message)
	{
		EMDebug._W(this.getClass().getName(), i_message);
	}//_PrintW

	/**Reportar mensaje en la bitacora sobre el error presentado
	 * @param i_message - mensaje a mandar
	 */
	@Deprecated
	public void _PrintE(String i_message)
	{
		// A fresh Exception is passed so the log entry carries this call's stack trace.
		EMDebug._E(this.getClass().getName(), new Exception(), i_message);
	}//_PrintE

	/**Reportar mensaje en la bitacora de errores indicando la excepción
	 * @param i_exception - excepcion generada y que se atrapo (es opcional)
	 * @param i_message   - razon por la cual se encontro el error, el mensaje no debe de estar vacio para que se genere.
	 */
	@Deprecated
	public void _PrintE(Exception i_exception, String i_message)
	{
		EMDebug._E(this.getClass().getName(), i_exception, i_message);
	}//_PrintE

	/**Se registra mensaje para pruebas en la bitacora*/
	@Deprecated
	public void _PrintI(String i_message)
	{
		EMDebug._I(this.getClass().getName(), i_message);
	}//_PrintI

	/**Se registra mensaje para pruebas en la bitacora*/
	@Deprecated
	public void _PrintD(String i_message)
	{
		EMDebug._D(this.getClass().getName(), i_message);
	}//_PrintD

	@Deprecated
	public void _PresentViewController(Class<? extends EMViewControllerDefault> i_viewController)
	{
		Intent nextActivity = new Intent(getApplicationContext(), i_viewController);
		startActivity(nextActivity);
	}//_PresentViewController



	/**Se presenta el viewController siguiente agregando los paremtros que llegaron
	 * @param i_viewController - clase del siguiente ViewController
	 * @param i_extraParams - parametros extra para agregar
	 */
	public void _PresentViewController(Class<? extends EMViewControllerDefault> i_viewController,
									   HashMap<String, Object> i_extraParams)
	{
		//Al se recibe parametros extra
		Intent nextActivity = new Intent(getApplicationContext(), i_viewController);

		//----Recorrer parametros y agregarlos al intent------------------------------------------
		for(String name: i_extraParams.keySet())
		{
			// Values must be a HashMap or a String; any other type fails the String cast with
			// ClassCastException. A null map argument throws before the loop, while null values go
			// in as null String extras.
			Object paramValue = i_extraParams.get(name);

			//Si el parametro es un hashmap
		 	if(paramValue instanceof HashMap)
		 		nextActivity.putExtra(name, (HashMap)paramValue);
			//Si el parametro es un string
			else
				nextActivity.putExtra(name, (String)paramValue);

		}//for

		startActivity(nextActivity);
	}//_PresentViewController

	/**Método para desplegar un viewController borrando los anteriores
	 * @param i_nextActivity - vista siguiente
	 * @param i_params - parametros para el siguiente viewController
	 */
	public void _PresentViewControllerClear(Class<? extends EMViewControllerDefault> i_nextActivity,
											HashMap<String, Object> i_params)
	{
		// With CLEAR_TOP and SINGLE_TOP, if the target is already in the task, the activities
		// above it are finished. That existing instance then gets onNewIntent instead of being
		// recreated.
		Intent nextActivity = new Intent(getApplicationContext(), i_nextActivity);

		//Se limpia la pila de controlladores
		nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


		// Null params are accepted here, unlike in the two-argument _PresentViewController.
		if(i_params != null)
		{
			for(String name: i_params.keySet())
			{
				// Same value rule as _PresentViewController: a HashMap or a String, otherwise
				// ClassCastException.
				Object paramValue = i_params.get(name);

				//Si el parametro es un hashmap
				if(paramValue instanceof HashMap)
					nextActivity.putExtra(name, (HashMap)paramValue);
					//Si el parametro es un string
				else
					nextActivity.putExtra(name, (String)paramValue);
			}//for

		}//if

		startActivity(nextActivity);
	}//_PresentViewControllerClear

	/**Executed when the screen rotates.
	@param i_newConfig The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration i_newConfig)
	{
		// Android calls this only for changes the activity declares it handles itself. The
		// orientation is read from the current resources rather than from i_newConfig, and the
		// hook runs before super.
		WillRototate(getResources().getConfiguration().orientation);
		super.onConfigurationChanged(i_newConfig);
	}//onConfigurationChanged

	protected void WillRototate(int i_newOrientation)
	{}//rotar

	/**Se aborda evento del boton de android
	 * @param i_menuItem -item del menu al hacer click
	 * @return true si se identifica el evento, false en otro caso
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem i_menuItem)
	{
		switch(i_menuItem.getItemId())
		{
			// The action bar home/up button behaves like back, so ShouldGoBack governs it too.
			// Other items return false so handling continues elsewhere.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return false;
		}//switch

	}//onOptionsItemSelected

	/**Se solicita confirmacion de salida
	 */
	@Override
	public void onBackPressed()
	{

		// Returning false from ShouldGoBack consumes the back press without leaving.
		if(ShouldGoBack())
		{
			super.onBackPressed();
		}//if
	}//onBackPressed

	/**Determinar si se debe cambiar de ativity al presionar el boton back
	 * @return true si se debe cambiar de activity
	 */
	protected boolean ShouldGoBack()
	{
		return true;
	}//ShouldGoBack


//----Servicio de la aplicacion------------------------------------------------------------------
	//Servicio de la aplicación
	private AUService __appService;
	//Indica si el acceso al servicio ya ha sido establecido
	boolean __appServiceBound = false;

	/**Método para obtener el icono que se despliega en la notificación del servicio
	 * @return identificador del icono, 0 por defecto
	 */
	protected int GetAppServiceIcon()
	{
		// 0 means no icon is supplied; subclasses override this to set the service notification
		// icon.
		return 0;
	}//GetAppServiceIcon

	//Conexión con el servicio de la aplicación
	private ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AUService, cast the IBinder and get the AUService instance
			AUService.AUServiceBinder binder = (AUService.AUServiceBinder) service;
			// The binder must be AUService.AUServiceBinder; the cast fails for any other service.
			__appService = binder.getService();

			//Se indica que ya se puede tener acceso al servicio de la aplicación
			__appServiceBound = true;
			// Reset so StopAppService can act on this new connection.
			__unbinding = false;

			//Se invoca al método interno de egreso de conexión  al servicio
			OnAppServiceConnected();
		}//onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			//Se indica que ya  no se puede tener acceso al servicio de la aplicación
			__appServiceBound = false;
			// Called only when the connection is lost unexpectedly, never after unbindService.
			__appService = null;

			OnAppServiceDisconnected();
		}//onServiceDisconnected
	};//ServiceConnection


	/**
	 * Método que se ejecuta al ingresar correctamente al servicio de la aplicación
	 */
	protected void OnAppServiceConnected()
	{
		EMDebug._D("Service connected");
	}//OnAppServiceConnected

	/**
	 * Egreso de conexión  al servicio
	 */
	protected void OnAppServiceDisconnected()
	{}//OnAppServiceDisconnected

	/**Obtener valor del servicio de la app
	 * @return el servicio de la aplicación
	 */
	protected AUService GetAppService()
	{
		return __appService;
	}//GetAppService



	/**
	 * Metodo para enviar mensajes SMS a un numero indicado
	 * @param numero     Numero telefonico al que se mandara SMS
	 * @param msg        Mensaje a mostrar
	 * @return boolean <b>true</b> si no ocurre ningun error al tratar de enviar el SMS <br><b>false</b> En otro caso
	 */
	public boolean SendSMS(String numero, String msg)
	{
		// The number and message text are written to the log before sending.
		EMDebug._W(numero + ":" + msg);

		// Stays true unless SDK is 23 or later and SEND_SMS is not granted. Below 23 no check is
		// made, and exceptions from sendTextMessage are not caught here.
		boolean boolRet = true;

		//Validar la versión de android
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
			{
				//Intentar enviar el mensaje
				SmsManager smsManager = SmsManager.getDefault();
				smsManager.sendTextMessage(numero, null, msg, null, null);
			}//if
			else//Sin permiso para enviar el sms
			{
				//Indicar mensaje
				boolRet = false;
			}//else

		}//if
		else
		{
			//Intentar enviar el mensaje
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(numero, null, msg, null, null);
		}//else

		//Desplegar mensaje
		_ShowToastMessage(boolRet? "SMS enviado":"No fue posible enviar SMS");

		return boolRet;
	}//SendSMS

	/*
	 *Método que valida las opciones de energia
	 */
	public final void PowerSettingsCheck()
	{
		//Se obtiene Iniciar Manager de la aplicación
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

		//Obtener el nombre de la aplicación
		String packageName = getPackageName();

		// isIgnoringBatteryOptimizations requires SDK 23 or later.
		boolean hasAccess = powerManager.isIgnoringBatteryOptimizations(packageName);

		// Validar si es necesario establecer las configuraciones
		if(!hasAccess)
		{
			EMDebug._W("Launching power settings");
		}//if
	}//PowerSettingsCheck

	/**
	 * Same steps as PowerSettingsCheck: both only log when the app is not exempt from battery
	 * optimizations.
	 */
	public final void PowerSettingsForce()
	{
		//Se obtiene Iniciar Manager de la aplicación
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

		//Obtener el nombre de la aplicación
		String packageName = getPackageName();

		boolean hasAccess = powerManager.isIgnoringBatteryOptimizations(packageName);

		// Validar si es necesario establecer las configuraciones
		if(!hasAccess)
		{
			EMDebug._W("Launching power settings");
		}//if
	}//PowerSettingsForce
}//EMViewControllerDefault
