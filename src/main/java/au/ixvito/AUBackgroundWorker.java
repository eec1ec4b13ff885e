/*
 * Runs a list of reflected methods in an endless loop: run collects them once from GetTasks, fills
 * arguments from GetParams only for methods that take any, invokes each with no receiver (so as
 * static methods), then sleeps GetSleepTime milliseconds (60000 by default) before the next round.
 */
package au.ixvito;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class AUBackgroundWorker extends AUWorker
{
	private List<Method> __tasks;
	
	protected int __sleep = 60000;
	
	public AUBackgroundWorker(final Context context, String caller, String identifier, AUWorkerEvents wEvents)
	{
		super(context, caller, identifier, wEvents);
		__tasks = new ArrayList<>();
	}

	protected abstract List<Method> GetTasks() throws NoSuchMethodException;
	protected abstract Object[] GetParams(Method method, Class<?>[] par);
	protected int GetSleepTime() { return __sleep; }
	
	@Override
	public void run()
	{
		List<Method> lst = null;
		try
		{
			lst = GetTasks();
		}
		catch(Exception ex) { ex.printStackTrace(); }
		
		if(lst != null) 
			__tasks.addAll(lst);
		
		// An empty or failed task list ends run before OnWorking is called.
		if(__tasks.size() < 1)
			return;
		
		OnWorking();
		
		try
		{
			while(true)
			{
				for(Method m : __tasks)
				{
					// Each task starts without arguments, so a parameterless one never gets the
					// previous task's.
					Object[] par = new Object[] {};
					final Class<?>[] params = m.getParameterTypes();
					if(params.length > 0)
						par = GetParams(m, params);
					
					try 
					{
						m.invoke(null, par);
					} 
					catch (IllegalAccessException e) 
					{
						e.printStackTrace();
					} 
					catch (InvocationTargetException e) 
					{
						e.printStackTrace();
					}
				}
				
				// An interrupt during sleep, or an exception not caught around invoke (such as one
				// from GetParams), leaves the loop and ends run.
				Thread.sleep(this.GetSleepTime());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
