/*
 * Defines the callback that receives each data item a worker produces.
 */
package au.ixvito;

import android.content.Context;

public abstract class AUWorkerEvents<T> {

    public AUWorkerEvents(Context context){
    }

    public abstract boolean _OnData(T data, AUWorker<T> worker);
}
