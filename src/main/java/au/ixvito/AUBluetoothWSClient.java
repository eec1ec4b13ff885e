package au.ixvito;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.quatetia.EMDebug;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bridges a WebSocket and a Bluetooth device. Once connected, lines from the device go out over a
 * second WebSocket named after the device address.
 */
public class AUBluetoothWSClient extends AUWebSocketClient implements AUIBluetoothConnection
{
	public static final String _CONNECT = "CONNECT";
	public static final String _CLOSE_BT_CONNECTION = "CLOSE_BT_CONNECTION";
	
	private AUWebSocketClient _currentBtCnn;
	private AUBluetooth __btT;
	
	public AUBluetoothWSClient(Context context, String caller, String identifier, AUWorkerEvents wEvents) 
	{
		super(context, caller, identifier, wEvents);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Safe to repeat, so it also runs for a pending connect, or a link whose device WebSocket
		// has stopped.
		CloseBTConnection();
	}
	
	/**
	 * Safe to repeat. Clearing both fields makes _IsBluetoothConnected false afterwards.
	 * Synchronized: the control socket's close reply runs onDestroy again on okhttp's thread.
	 */
	protected final synchronized void CloseBTConnection()
	{
		if(_currentBtCnn != null)
			_currentBtCnn._Kill();
		
		if(__btT != null)
			__btT._Close();
		
		_currentBtCnn = null;
		__btT = null;
	}
	
	/**
	 * Checks the device WebSocket, not the Bluetooth socket itself.
	 */
	public final boolean _IsBluetoothConnected()
	{
		if(_currentBtCnn != null && _currentBtCnn._IsWorking())
			return true;
		
		return false;
	}
	
	protected final void ConnectToDevice(String deviceName, String pin)
	{
		// We can't allow to makes multiple connections
		if(_IsBluetoothConnected())
		{
			SendMessageToSocket("APP: Dispositivo movil en uso");
			return;
		}
		
		// Drops any half-finished earlier attempt before starting a new one.
		CloseBTConnection();
		__btT = new AUBluetooth(getApplicationContext(), deviceName, pin);
		__btT._Connect(this);
	}
	
	@Override
	public final void _OnConnected(int result)
	{
		// 1 means the connect failed and 2 means the device was not found, as sent by AUBluetooth.
		if(result > 0)
		{
			if(result == 2) broadcastUpdate(_CONNECT, "error", "Dispositivo: " + __btT.__address + ", no disponible");
			else broadcastUpdate(_CONNECT, "error", "Error al conectar con: " + __btT.__address);
			return;
		}
		
		broadcastUpdate(_CONNECT, "device", __btT.__address);
		SendMessageToSocket("Bluetooth: Connection successful");
		ChangeConnectionWSS();
	}
	
	private void ChangeConnectionWSS()
	{
		int len = _identifier.lastIndexOf("/") + 1;
		String server = _identifier.substring(0, len);
		
		// First we change the way that we will use to send data
		_currentBtCnn = new AUWebSocketClient(
				getApplicationContext(), 
				server + __btT.__address,
				__btT.__address,
				null);
		_currentBtCnn._Exec();
		
		// Then we forward to the WebSocket what the device sends us
		__btT._Listen((byte)10, msg -> 
		{

			String toSend = "";
			try
			{
				for(Object chunk : msg)
					toSend += new String((byte[]) chunk, "US-ASCII");
			}
			catch(UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
				return;
			}
			
			// If the device WebSocket has stopped, the Bluetooth link is dropped too.
			if (!_currentBtCnn._IsWorking())
			{
				EMDebug._E(getClass().getName(), new Exception("Commands WebSocket not connected"));
				CloseBTConnection();
				return;
			}
			
			SendMessageToSocket(toSend);
		});
	}
	
	
	@Override
	public final void OnStopListen(int reason)
	{
		// Bonding with the device failed
		if(reason == BluetoothDevice.BOND_NONE)
		{
			broadcastUpdate(_CONNECT, "error", "Error al conectar con: " + __btT.__address);
			return;
		}
		
		// Update the UI
		if ( _currentBtCnn._IsWorking() )
			broadcastUpdate(_CLOSE_BT_CONNECTION, null, null);

		CloseBTConnection();
	}
	
	protected final boolean SendToBluetooth(String msg)
	{
		if(!_IsBluetoothConnected())
			return false;
		
		boolean success = __btT._Send(msg);
		if(!success)
			SendMessageToSocket("APP: ERROR AL ENVIAR");
		
		return success;
	}
	
	protected final void SendMessageToSocket(String msg)
	{
		// Every outgoing message uses this JSON shape, with empty user and group fields.
		Map<String, String> vals = new HashMap<String, String>();
		vals.put("mensaje", msg);
		vals.put("usuario", "");
		vals.put("grupo", "");
		
		JSONObject wssMsg = new JSONObject(vals);
		// If we are connected by bluetooth then we should send the messages by the "other way"
		if ( _currentBtCnn != null )
			_currentBtCnn._Send(wssMsg.toString());
		else 
			_Send(wssMsg.toString());
	}
	
	private void broadcastUpdate(final String action, String key, String value) 
	{
	    Intent intent = new Intent(action);
	    if(key != null && value != null)
	    	intent.putExtra(key, value);
	    
	    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
}
