/*
 * Picks once, when the class loads, which schedule holds pending TimeOuterContainers: an
 * array-list form on Android and a tree-set form elsewhere. It also creates TimeOuters and renders
 * the schedule as text.
 */
package de.priritor;

import de.priritor.utils.OsArchHelper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The TimeOuterFactory creates TimeOuters and holds the
 * schedule they are placed in.
 */

public class TimeOuterFactory {

	static
	TimeOuterSchedule schedule;
	
	static {
		if (OsArchHelper.android) {
			schedule=new TimeOuterScheduleArrayList();
		} else {
			schedule=new TimeOuterScheduleTreeSet();
		}
		// The chosen schedule is initialised here, during class loading.
		schedule.init();
	}

	public static String getScheduleType() {
		return schedule.getClass().getCanonicalName();
	}
	
	/**
	 * Create a TimeOuter
	 * @param desc a description of the TimeOuter (for logging and statistics)
	 * @return a new TimeOuter
	 */
	public static TimeOuter create(String desc) {
		return new TimeOuter(desc);
	}
	
	public static String listTimeOuters() {
		Map<String,Integer> stat=new TreeMap<String,Integer>();
		StringBuilder sb=new StringBuilder(65536);
		int total=0;
		List<TimeOuterContainer> cc=schedule.getList();
		// One timestamp serves every row, so all remaining times are measured from the same
		// instant.
		long now=System.nanoTime();
		for (TimeOuterContainer c : cc) {
			sb.append("   ");
			sb.append(c.t.toString(now,c.when));
			sb.append("\r\n");
			// The TreeMap keeps the statistics sorted by TimeOuter name, counting the scheduled
			// entries that share each name.
			Integer cnt=stat.get(c.t.t_name);
			if (cnt==null) cnt=1; else cnt++;
			stat.put(c.t.t_name,cnt);
			total++;
		}
		sb.append("\r\nStatistics:\r\n");
		for (Map.Entry<String, Integer> e : stat.entrySet()) {
			sb.append(' ');
			sb.append(Misc.numberformatter(e.getValue(),4));
			sb.append(' ');
			sb.append(e.getKey());
			sb.append("\r\n");
		}
		sb.append("----------\r\n");
		sb.append("Total: ");
		sb.append(total);
		sb.append("\r\n");
		return sb.toString();
	}
	
	public static String status() {
        return schedule.status();
	}
	
	@Deprecated
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
}
