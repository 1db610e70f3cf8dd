package de.priritor;

/**
 * a destination for Log messages
 */
public interface LogFacility {
	/**
	 * @return the minimum level this facility wants to receive, -1 for none of its own
	 */
	public int getMinLevel();

	public void log(int level, String message);
}
