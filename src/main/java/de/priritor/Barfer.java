package de.priritor;

/**
 * receives reports of unexpected exceptions ("where" names the place)
 */
public interface Barfer {
	public void barf(String where, Throwable t);
}
