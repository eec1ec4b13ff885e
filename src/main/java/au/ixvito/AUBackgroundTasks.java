/*
 * Abstract pass-through subclass of AUBackgroundWorker; the constructor hands every argument to
 * the superclass unchanged.
 */
package au.ixvito;

import android.content.Context;

public abstract class AUBackgroundTasks extends AUBackgroundWorker
{
	public AUBackgroundTasks(final Context context, String caller,
			String identifier, AUWorkerEvents wEvents)
	{
		super(context, caller, identifier, wEvents);
	}
}
