package de.priritor;

/**
 * something that can be run from a Runq or a TimeOuterFirer.
 * the hint tells the runnable why it is run.
 */
public interface Runq_Runnable {
	public void runq_run(int hint);

	public void runq_setName(String name);

	public String runq_getName();
}
