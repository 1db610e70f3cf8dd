package de.priritor;

import java.util.TreeMap;

/**
 * a map with int keys, kept in key order; put(int,..), get(int), remove(int) box the key
 */
public class IntegerTreeMap extends TreeMap<Integer, Object> {
	public IntegerTreeMap() {
	}
}
