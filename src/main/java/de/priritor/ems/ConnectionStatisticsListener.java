package de.priritor.ems;

public interface ConnectionStatisticsListener {
	void connectionStatisticsUpdated();
}
