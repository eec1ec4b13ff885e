package au.ixvito;

/**
 * AUBluetooth sends status 0, 1 or 2, and op_code 0 on disconnect or BOND_NONE when pairing fails.
 */
public interface AUIBluetoothConnection 
{
	/** Event triggered when the connection attempt ends
	 * @param status 0 if the connection is on, greater than 0 if the connection failed
	 */
	void _OnConnected(int status);
	/** Event triggered when the device, we were listening from, stop listening
	 * @param op_code reason why the listening stopped
	 */
	void OnStopListen(int op_code);
}
