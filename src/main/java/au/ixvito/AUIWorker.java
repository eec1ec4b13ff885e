/*
 * Marker interface: a worker is a Runnable with no extra methods.
 */
package au.ixvito;

public interface AUIWorker extends Runnable 
{
}
