package de.priritor;

/**
 * an object that wants to receive a timeout must implement this interface.
 * when the timeout occurs, TimeOutable.timeout() will be called.
 * the firing TimeOuter is passed as the argument.
 */
public interface TimeOutable {
	/**
	 * doFire catches and prints any Exception thrown here; it is not passed on.
	 */
	public void timeout(TimeOuter _t);
}
