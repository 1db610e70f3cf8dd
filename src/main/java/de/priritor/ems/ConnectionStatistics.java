package de.priritor.ems;

import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;

import java.util.HashSet;
import java.util.Set;

public class ConnectionStatistics implements Runq_Runnable
{
	int runq_state;
	String runq_name = "ConnectionStatistics";

	public volatile int openStreams;

	public volatile long sentBytes;
	public volatile long receivedBytes;
	public volatile int sendRate;
	public volatile int receiveRate;
	/**
	 * lastReset, lastSentBytes and lastReceivedBytes hold the window since the last updateRates
	 * call; sentBytes and receivedBytes are totals that are never reset.
	 */
	long lastReset;
	long lastSentBytes = 0;
	long lastReceivedBytes = 0;

	Set<ConnectionStatisticsListener> csl;
	ConnectionStatisticsListener[] todo;

	volatile boolean stop;
	volatile boolean stopped;


	public ConnectionStatistics()
	{
		lastReset = System.currentTimeMillis();
		csl = new HashSet<ConnectionStatisticsListener>();
	}


	public void stop()
	{
		if (stopped) return;
		stopped = true;
		synchronized (csl) {
			csl.clear();
			csl = null;
			todo = null;
		}
	}


	public void addConnectionStatisticsListener(ConnectionStatisticsListener csl)
	{
		if (stopped) return;
		try {
			synchronized (this.csl) {
				this.csl.add(csl);
			}
		} catch (NullPointerException ex) {
		}
	}


	public void removeConnectionStatisticsListener(ConnectionStatisticsListener csl)
	{
		if (stopped) return;
		try {
			synchronized (this.csl) {
				this.csl.remove(csl);
			}
		} catch (NullPointerException ex) {
		}
	}


	public synchronized void setOpenStreams(int streams)
	{
		if (streams != openStreams) {
			openStreams = streams;
		}
	}



	public synchronized void sentBytes(int bytes)
	{
		// Zero and negative counts are ignored, so the totals never go down.
		if (bytes <= 0) return;
		sentBytes += bytes;
		lastSentBytes += bytes;
	}



	public synchronized void receivedBytes(int bytes)
	{
		if (bytes <= 0) return;
		receivedBytes += bytes;
		lastReceivedBytes += bytes;
	}



	public synchronized void updateRates()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - lastReset;
		// Sets elapsed to at least 1 ms to avoid dividing by zero. For example, 5000 bytes over
		// 2000 ms gives 5000*1000/2000 = 2500 bytes per second.
		if (elapsed <= 0) elapsed = 1;
		sendRate = (int) (lastSentBytes  * 1000 / elapsed);
		receiveRate = (int) (lastReceivedBytes  * 1000 / elapsed);
		lastReset = now;
		lastSentBytes = 0;
		lastReceivedBytes = 0;
		tellListeners();
	}



	void tellListeners()
	{
		if (stopped) return;
		try {
			synchronized (csl) {
				int siz = this.csl.size();
				if (siz == 0) return;
				// The copy lets listeners be called outside the csl lock. Clearing csl means a
				// listener must add itself again to hear about the next update.
				todo = new ConnectionStatisticsListener[siz];
				this.csl.toArray(todo);
				csl.clear();
			}
		} catch (NullPointerException ex) {
		}
		TimeOuterFirer.fire(this, 0);
	}



	void _tellListeners()
	{
		try {
			synchronized (todo) {
				for (int i = 0; i < todo.length; i++) {
					todo[i].connectionStatisticsUpdated();
				}
				todo = null;
			}
		} catch (NullPointerException ex) {
			System.out.println("ConnectionStatistics: todo is null");
		}
	}



    @Override
    public void runq_run(int hint)
    {
        _tellListeners();
    }

    public void setRunqState(int state)
    {
        this.runq_state = state;
    }

    public int getRunqState()
    {
        return runq_state;
    }

    @Override
    public void runq_setName(String name)
    {
        runq_name = name ;
    }

    @Override
    public String runq_getName()
    {
        return runq_name;
    }

}
