package com.pelvaro.client;

/**
* Interface to <pre>TimerThread</pre> callbacks.
* 
* @see com.pelvaro.client.TimerThread
*/
public interface TimerUser
{
	/**
	* Callback called on each timer tick.
	* @param thread the source thread
	*/
	public void tick(TimerThread thread);
}
