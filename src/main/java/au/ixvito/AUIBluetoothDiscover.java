package au.ixvito;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Receives the devices found once a discovery finishes.
 */
public interface AUIBluetoothDiscover
{
	void _OnFinish(List<BluetoothDevice> devices);
}
