/*
 * On any broadcast it receives, ignores the intent and runs EMGeneralInfo._Setup with the given
 * context.
 */
package au.ixvito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.lorronia.EMGeneralInfo;

public class AUBroadcastReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		EMGeneralInfo._Setup(context);
	}

}
