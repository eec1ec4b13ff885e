package au.ixvito;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import au.quatetia.EMDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds one RFCOMM link to a device named by MAC address or by name prefix, plus an optional
 * pairing pin.
 */
public class AUBluetooth 
{
	public final String __address;
	private final String __pin;
	
	private Context mContext;
	
	private static final String[] __TYPES =
	{ 
		"DEVICE_TYPE_UNKNOWN",
		"DEVICE_TYPE_CLASSIC",
		"DEVICE_TYPE_LE",
		"DEVICE_TYPE_DUAL"
	};
	/**
	 * Indexed by bond state minus 10: BOND_NONE 10, BOND_BONDING 11 and BOND_BONDED 12 map to 0, 1
	 * and 2.
	 */
	private static final String[] __BOUND_STATUS =
	{ 
		"BOND_NONE",
		"BOND_BONDING",
		"BOND_BONDED"
	};
	
	public AUBluetooth(Context context, String address, String pin)
	{
		mContext = context;
		__address = address;
		__pin = pin;
	}
	
	/**
	 * mContext stays null here, so a context must come from _Connect(Context, listener) before any
	 * path that registers receivers.
	 */
	@Deprecated
	public AUBluetooth(String address, String pin)
	{
		__address = address;
		__pin = pin;
	}
	
	/***************************************************************************************
	...........CLOSE STUFFS
	****************************************************************************************/
	public void _Close() { close(true); }
	
	public void _Close(boolean force) { close(force); }
	
	/**
	 * Only sets stopWorker; the listen thread closes the streams and socket when it next checks
	 * the flag. The status receiver is unregistered only if registered, because unregistering a
	 * receiver that is not registered throws.
	 */
	private void close(boolean force)
	{
		EMDebug._I(this.getClass().getName(), "Close");
		
		stopWorker = true;
		
		if(isRegisterStatusDev)
			mContext.unregisterReceiver(__statusDevReceiver);
		
		isRegisterStatusDev = false;
	}
	
	/***************************************************************************************
	...........PAIR, UNPAIR AND DISCOVER AREA
	****************************************************************************************/
	public void _UnpairDevice()
	{
		final String className = BluetoothDevice.class.getCanonicalName();
		if(className == null)
			return;
		
		try
		{
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(__address);
			if(device == null)
				return;
			
			// removeBond is not public API, so it is called through reflection
			Class.forName(className).getMethod("removeBond").invoke(device);
		}
		catch(Exception ex)
		{
			EMDebug._E(this.getClass().getName(), ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/***************************************************************************************
	...........CONNECT AND LISTEN
	****************************************************************************************/
	public boolean _IsConnected()
	{
		// True only while a socket created by Connect exists and reports connected.
		if(mBSocket != null && mBSocket.isConnected())
			return mBSocket.isConnected();
		return false;
	}
	
	@SuppressLint("MissingPermission")
	public void _Discover(Context context, boolean stopOnMatch, AUIBluetoothDiscover discoverListener)
	{
		// The receiver unregisters itself when discovery finishes, and the listener then receives
		// every device whose name starts with __address.
		__discoverListener = discoverListener;
		__stopOnMatch = stopOnMatch;
		context.registerReceiver(__discoverReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		context.registerReceiver(__discoverReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}
	
	@Deprecated
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean _Connect(Context context, AUIBluetoothConnection listener)
	{
		mContext = context;
		__cnnListener = listener;
		return Prepare(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(__address), listener);
	}
	
	@SuppressLint("MissingPermission")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void _Connect(final AUIBluetoothConnection listener)
	{
		// A value with six colon-separated parts, such as "00:11:22:33:44:55", is treated as a MAC
		// address. Anything else is treated as a device name.
		if(__address.split(":").length == 6)
			Prepare(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(__address), listener);
		else // Device name 
		{
			//First we need to check if the device is paired
			Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			for(BluetoothDevice dv : devices)
			{
				// Bonded devices must match the name exactly, while discovery below matches only a
				// name prefix.
				if(__address.equals(dv.getName()))
				{
					EMDebug._D(this.getClass().getName(), "Device found on bonded list");
					Prepare(dv, listener);
					return;
				}
			}
			
			// If we don't find it on bonded list, we need to discover for it
			this._Discover(mContext, true, foundDevices -> 
			{
				if(foundDevices.size() < 1) // No device found
				{
					EMDebug._I(this.getClass().getName(), "No se encontro " + __address);
					// Status 2 means the device was not found. AUBluetoothWSClient reports it as
					// unavailable.
					listener._OnConnected(2);
					return;
				}
				
				// Devices come from a HashMap, so with several matches the pick does not follow
				// discovery order. This runs in the discovery receiver on the main thread, and a
				// bonded device is connected at once, which blocks; so it runs on a thread of its own.
				new Thread(() -> Prepare(foundDevices.get(0), listener)).start();
			});
		}
	}
	
	
	/** Checks the bond state of the device and if it's BOND_BONDED then
	 * connects to the bluetooth device, otherwise starts bonding with it
	 *
	 * @param device to connect
	 * @return true if the bond state is bonded and a connection
	 * is made. If the bond state isn't bonded, whether the bonding
	 * could be started. false if the device is null or the connection failed
	 */
	@SuppressLint("MissingPermission")
	private boolean Prepare(BluetoothDevice device, AUIBluetoothConnection listener)
	{
		// Statuses sent to the listener: 0 connected, 1 connect failed. An unbonded device gets no
		// status here; the result of the bonding arrives later through __bondReceiver.
		if(device == null)
			return false;
		
		// The status receivers report to this listener, whichever way the link is made, and
		// heed only this device.
		__cnnListener = listener;
		__currentDevice = device;
		
		if(device.getBondState() == BluetoothDevice.BOND_BONDED)
		{
			if(Connect(device))
			{
				listener._OnConnected(0);
				return true;
			}
			
			listener._OnConnected(1);
			return false;
		}
		else
		{
			// We register and begin to listen for the status of the connection
			// Both registrations stay until __bondReceiver sees BOND_NONE or BOND_BONDED for this
			// device.
			mContext.registerReceiver(__bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
			mContext.registerReceiver(__bondReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
			return device.createBond();
		}
	}
	
	/** Connects the device
	 *
	 * @param device to connect
	 * @return True if it
	 * connects. False if fails to connect
	 */
	@SuppressLint("MissingPermission")
	private boolean Connect(BluetoothDevice device)
	{
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Standard SerialPortService ID
		try
		{
			// connect() blocks the calling thread until the link is up or fails.
			mBSocket = device.createRfcommSocketToServiceRecord(uuid);
			mBSocket.connect();
			mmOutputStream = mBSocket.getOutputStream();
			mmInputStream = mBSocket.getInputStream();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			try { if(mBSocket != null) mBSocket.close(); } catch (IOException e) { e.printStackTrace(); }
			return false;
		}
		
		__currentDevice = device;
		
		// Registering events to listen device status
		isRegisterStatusDev = true;
		// isRegisterStatusDev lets close unregister this receiver only while it is registered.
		mContext.registerReceiver(__statusDevReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		return true;
	}
	
	/**
	 * Returns false unless connected. Otherwise it starts a thread that delivers data to the
	 * listener on that thread until stopWorker is set.
	 */
	public boolean _Listen(final byte pkgDelimiter, final AUIStreamData listener)
	{
		if(mBSocket == null || !mBSocket.isConnected())
			return false;
		
		stopWorker = false;
		final List<byte[]> combined = new ArrayList<>();
		
		Thread __workerThread = new Thread(){ @Override public void run() 
		{
			while(!stopWorker)
			{
				final int bytesAvailable;
				try
				{
					bytesAvailable = mmInputStream.available();
					// When no data is waiting, the loop retries at once without sleeping.
					if(bytesAvailable < 1)
						continue;
					
				} 
				catch (Exception ioe) 
				{
					ioe.printStackTrace();
					continue;
				}

				final byte[] packetBytes = new byte[bytesAvailable];
				try { mmInputStream.read(packetBytes); }
				catch (IOException e) { e.printStackTrace(); continue; }
				
				List<byte[]> __tempReadings = null;
				// A delimiter of '\0' turns off framing, and every read is delivered as it is.
				if(pkgDelimiter != '\0') 
				{
					int byteSplitted = -1;
		            for (int i = 0; i < bytesAvailable; i++) 
		            {
		                byte b = packetBytes[i];
		                if (b == pkgDelimiter) 
		                { 
		                	byteSplitted = i;
		                	break;
		                }
		            }
		            
		            if(byteSplitted > -1)
		            {
		            	// Only the first delimiter in a read splits it. With delimiter 10 and the
		            	// 5 bytes "ab\ncd", index 2 matches: "ab\n" (3 bytes) is delivered after
		            	// any earlier chunks, and "cd" (5-2-1=2 bytes) is held for the next frame.
		            	byte[] readBytes = new byte[byteSplitted + 1];
		            	System.arraycopy(packetBytes, 0, readBytes, 0, readBytes.length);
		            	combined.add(readBytes);
		            	// The list is copied before clearing, because the copy is handed to the
		            	// listener.
		            	__tempReadings = new ArrayList<>(combined);
		            	combined.clear();
		            	
		            	// Bytes after the delimiter are kept as one chunk, even if they contain
		            	// more delimiters.
		            	if(readBytes.length < packetBytes.length)
		            	{
		            		final byte[] leftOver = new byte[packetBytes.length - byteSplitted - 1];
		            		System.arraycopy(packetBytes, byteSplitted + 1, leftOver, 0, leftOver.length);
		            		combined.add(leftOver);
		            	}
		            }
		            else
		            	combined.add(packetBytes);
				}
				else 
				{
					// Without framing, each delivery holds exactly one read.
					__tempReadings = new ArrayList<>();
					__tempReadings.add(packetBytes);
				}
	            
	            if(__tempReadings != null)
	            	listener.OnNewData(__tempReadings);
			}
			
			// Closing the connection
			EMDebug._I(getClass().getName(), "Closing stream connection");
			try 
			{
				// Reached only after stopWorker is set; the input stream, output stream and socket
				// are closed in that order.
				mmInputStream.close();
				mmOutputStream.close();
				mBSocket.close();
			} 
			catch (IOException ioe) { ioe.printStackTrace(); }
		}}; 
		
		__workerThread.start();
		return true;
	}
	
	/**
	 * Appends "\n" and uses the platform default charset. The other overloads add no newline.
	 */
	public boolean _Send(String txt) { return _Send((txt + "\n").getBytes()); }
	
	public boolean _Send(String txt, String charsetName)
	{
		try
		{
			mmOutputStream.write(txt.getBytes(charsetName));
			return true;
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	public boolean _Send(byte[] txt)
	{
		try
		{
			mmOutputStream.write(txt);
			return true;
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Keyed by address, so a device reported more than once is listed once.
	 */
	private final Map<String, BluetoothDevice> __devices = new HashMap<>();
	private AUIBluetoothDiscover __discoverListener;

	private AUIBluetoothConnection __cnnListener;
	private boolean __stopOnMatch;

	@SuppressLint("MissingPermission")
	private final BroadcastReceiver __discoverReceiver = new BroadcastReceiver()
	{ 
		public void onReceive(Context context, Intent intent) 
		{
		    String action = intent.getAction();
		    EMDebug._D(this.getClass().getName(), action);
		    
		    // When discovery finds a device
		    if (BluetoothDevice.ACTION_FOUND.equals(action)) 
		    {
		        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		        final String name = device.getName();
		        String address = device.getAddress();
		        
		        // A null __address collects every device found. Otherwise only devices with a
		        // non-null name starting with __address are kept.
		        if(__address == null)
		        {
		        	EMDebug._D(this.getClass().getName(), "Found device:" + name + "(" + address + ")");
		        	__devices.put(address, device);
		        }
		        else if(name != null && name.startsWith(__address))
		        {
		        	EMDebug._D(this.getClass().getName(), "Found with prefix'", __address, "': " +name + "(" + address + ")");
		        	__devices.put(address, device);
		        	
		        	if(__stopOnMatch)
		        	{
		        		EMDebug._D(this.getClass().getName(), "Device '", __address, "' found, stopping discorey");
		        		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		        	}
		        }
		        else
		        	EMDebug._D(this.getClass().getName(), "Ignoring(no prefix'", __address, "'):" + name + "(" + address + ")");
		    } 
		    else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
		    {
		    	// Fires once per discovery. The receiver is removed and the state reset so that a
		    	// later _Discover starts fresh.
		    	context.unregisterReceiver(__discoverReceiver);
		    	// Calling the event with our found devices
		    	List<BluetoothDevice> finalList = new ArrayList<>(__devices.values());
		    	__discoverListener._OnFinish(finalList);
		    	// Clearing the variables
		    	__discoverListener = null;
		    	__stopOnMatch = false;
		    	__devices.clear();
		    	
		    }
		}
	};
	
	/***************************************************************************************
	...........BONDING AREA
	****************************************************************************************/
	@SuppressLint("MissingPermission")
	private final BroadcastReceiver __bondReceiver = new BroadcastReceiver()
	{
		@TargetApi(Build.VERSION_CODES.KITKAT)
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			{
				// 3 cases:
		        // 1. user manually pairs device
		        // 2. user manually cancels pairing
		        // 3. device automatically re-paired
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
				// Other devices' bonding is not ours to follow.
				if(!device.equals(__currentDevice))
					return;
				
				EMDebug._D(this.getClass().getName(), action + " (" + __BOUND_STATUS[state - BluetoothDevice.BOND_NONE] + ")");
				
				if(state == BluetoothDevice.BOND_BONDED)
				{
		        	EMDebug._I(this.getClass().getName(), "Connecting stream to device ", __address);
		        	// Connect blocks until the link is up or fails, so it runs off the main thread
		        	// that delivers this broadcast.
		        	new Thread(() ->
		        	{
		        	// Connecting the device to connection Listener
					if(Connect(device))
					{
			        	context.unregisterReceiver(__bondReceiver);
						__cnnListener._OnConnected(0);
					}
					else
					{
						// Bonded, but the link could not be made: reported as a failed connect.
						context.unregisterReceiver(__bondReceiver);
						__cnnListener._OnConnected(1);
					}
		        	}).start();
				}
		         
				//case 2: device was unpaired
				else if(state == BluetoothDevice.BOND_NONE)
				{
					context.unregisterReceiver(__bondReceiver);
					// Reports BOND_NONE, which AUBluetoothWSClient treats as a bonding failure.
					if(__cnnListener != null)
						__cnnListener.OnStopListen(BluetoothDevice.BOND_NONE);
				}
		        
				else if(state == BluetoothDevice.BOND_BONDING)
				{
					// As for a pairing request, without a pin the pairing is left to the system.
					if(__pin == null)
						return;
					EMDebug._D(this.getClass().getName(), "Setting '", __address, "' pin");
					device.setPin(__pin.getBytes());
				}
			}
			else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
			{
				// Without a pin, the pairing request is left to the system.
				if(__pin == null)
					return;
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				device.setPin(__pin.getBytes());
			}
		}
	};
	
	
	
	/***************************************************************************************
	...........LISTEN AREA
	****************************************************************************************/
	private BluetoothSocket mBSocket;
	private BluetoothDevice __currentDevice;
	private InputStream mmInputStream;
	private OutputStream mmOutputStream;
	private volatile boolean stopWorker;
	
	// This variable control the status of the status Device Receiver
	private boolean isRegisterStatusDev = false;
	
	private final BroadcastReceiver __statusDevReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only this link's device counts; other devices may come and go.
			if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) &&
					__currentDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)))
			{
				// Reports 0 when the link drops and unregisters this receiver, so close will not
				// unregister it a second time.
				__cnnListener.OnStopListen(0);
				__cnnListener = null;
				context.unregisterReceiver(__statusDevReceiver);
				isRegisterStatusDev = false;
			}
		}
	};
}
