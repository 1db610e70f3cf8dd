/*
 * Builds text reports on the JVM's threads: live threads counted by name and priority, a
 * one-line-per-thread dump sorted by CPU time, and the full stack of one thread. The reporters
 * work independently and share only threadinf, which trims a ThreadInfo's text to what follows its
 * id.
 */
package de.priritor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadManagement {

	public static String showThreadsRunning() {
		StringBuilder out=new StringBuilder(65536);
		Pattern p=Pattern.compile("^pool-(\\d+)-thread-(\\d+)$");
		System.gc();
		Map<String,int[]> cnts=new HashMap<String,int[]>();
		int[] counts;
		ThreadGroup tg=Thread.currentThread().getThreadGroup();
		ThreadGroup ptg;
		// Climbs to the root group so the recursive enumerate sees threads of every group; the
		// array takes at most 30000 threads.
		while (true) {
			ptg=tg.getParent();
			if (ptg==null) break;
			tg=ptg;
		}
		int nt=30000;
		Thread[] ts=new Thread[nt];
		int count_total=0;
		int count_null=0;
		int count=tg.enumerate(ts,true);
		for (int i=0;i<count && i<ts.length;i++) {
			if (ts[i] != null) {
				count_total++;
				String name=ts[i].getName();
				Matcher m=p.matcher(name);
				// All pool worker threads share one label, so a pool of 20 threads forms a single
				// row counting 20.
				if (m.matches()) name="TimeOuterFirer";
				counts=cnts.get(name);
				if (counts==null) {
					counts=new int[11];
					cnts.put(name,counts);
				}
				// Indices 0 to 9 count priorities 1 to 10, and index 10 holds the row total.
				counts[ts[i].getPriority()-1]++;
				counts[10]++;
			} else {
				count_null++;
			}
		}
		out.append("Total: ");
		out.append(count_total);
		out.append("  Null: ");
		out.append(count_null);
		out.append('\n');
		out.append("--- Thread Statistics ---\n");
		String[] tname=new String[cnts.size()];
		cnts.keySet().toArray(tname);
		// Exchange sort puts the names in ascending string order before printing.
		for (int j=0;j<tname.length-1;j++) {
			for (int k=j+1;k<tname.length;k++) {
				if (tname[j].compareTo(tname[k])>0) {
					String x=tname[j];
					tname[j]=tname[k];
					tname[k]=x;
				}
			}
		}
		for (int k=0;k<tname.length;k++) {
			int[] num=cnts.get(tname[k]);
			for (int j=0;j<=10;j++) {
				if (j==10) out.append(" =>");
				// Each row prints the ten per-priority counts, then "=>" and the total.
				out.append(Misc.numberformatter(num[j],4));
				out.append(" ");
			}
			out.append("  ");
			out.append(tname[k]);
			out.append("\n");
		}
		out.append("------------\n");
		return out.toString();
	}
	
	public static int countThreadsRunning() {
		ThreadGroup tg=Thread.currentThread().getThreadGroup();
		int nt=30000;
		Thread[] ts=new Thread[nt];
		// Unlike showThreadsRunning, this counts only the current thread's group and its
		// subgroups.
		int count=tg.enumerate(ts,true);
		return count;
	}
	
	/**
	 * Returns the rest of the first line after the "Id=" token and the spaces that follow it, such
	 * as the thread state; if no such token appears, the whole text is returned.
	 */
	private static String threadinf(ThreadInfo ti) {
		String inf=ti.toString();
		int pos=inf.indexOf("Id=");
		if (pos>=0) {
			while (! Character.isWhitespace(inf.charAt(pos))) pos++;
			while (Character.isWhitespace(inf.charAt(pos))) pos++;
			int pos2=inf.indexOf('\n',pos);
			inf=inf.substring(pos,pos2);
		}
		return inf;
	}
	
	@SuppressWarnings("boxing")
	public static String threaddump() {
		StringBuilder out=new StringBuilder(65536);
		ThreadMXBean threads=ManagementFactory.getThreadMXBean();
		ThreadInfo[] threadInfos=threads.getThreadInfo(threads.getAllThreadIds());
		long cpuTimeCumulative;
		String threadName;
		int len=threadInfos.length;
		long[] cputimes=new long[len];
		String[] info=new String [len];
		for (int i=0;i<len;i++) {
			ThreadInfo ti=threadInfos[i];
			// A thread that ended after getAllThreadIds has no info and is skipped, leaving its
			// CPU time at 0.
			if (ti==null) continue;
			long threadID=ti.getThreadId();
			cpuTimeCumulative=threads.getThreadCpuTime(threadID);
			cputimes[i]=cpuTimeCumulative;
			threadName=ti.getThreadName();
			String inf=threadinf(ti);
			StringBuilder sb=new StringBuilder();
			// Cumulative CPU nanoseconds are shown as whole seconds, padded to five digits with
			// zeros.
			sb.append(Misc.numberformatter(cpuTimeCumulative/(1000*1000*1000),5,"0",false));sb.append(' ');
			sb.append(Misc.numberformatter(threadID,8,"0",false)); sb.append(' ');
			sb.append(Misc.stringformatter(threadName,30)); sb.append(' ');
			sb.append(inf);
			info[i]=sb.toString();
		}
		// Sort ascending by CPU time (simple sort algorithm)
		for (int i=0;i<len-1;i++) {
			for (int j=i+1;j<len;j++) {
				// Both arrays are swapped together so each line stays paired with its CPU time.
				if (cputimes[i]>cputimes[j]) {
					long l;
					l=cputimes[i]; cputimes[i]=cputimes[j]; cputimes[j]=l;
					String s=info[i]; info[i]=info[j]; info[j]=s;
				}
			}
		}
		for (int i=0;i<len;i++) {
			out.append(info[i]);
			out.append('\n');
		}
		return out.toString();
	}
	
	public static String threaddump(long id) {
		StringBuilder out=new StringBuilder();
		ThreadMXBean threads=ManagementFactory.getThreadMXBean();
		// Integer.MAX_VALUE requests the full stack depth, which the loop below prints frame by
		// frame.
		ThreadInfo threadInfo=threads.getThreadInfo(id, Integer.MAX_VALUE);
		out.append("ID=");
		out.append(id);
		out.append(" \"");
		out.append(threadInfo.getThreadName());
		out.append("\" ");
		out.append(threadinf(threadInfo));
		out.append('\n');
		out.append("  CPU usage (nanos): ");
		out.append(threads.getThreadCpuTime(id));
		out.append('\n');
		StackTraceElement[] ste=threadInfo.getStackTrace();
		for (int i=0;i<ste.length;i++) {
			StackTraceElement s=ste[i];
			out.append("    ");
			out.append(s.toString());
			out.append('\n');
		}
		return out.toString();
	}
	
	public static String threadStackTrace(Thread thread) {
		StringBuilder out=new StringBuilder(1024);
		StackTraceElement[] ste=thread.getStackTrace();
		for (int i=0;i<ste.length;i++) {
			StackTraceElement s=ste[i];
			out.append("    ");
			out.append(s.toString());
			out.append('\n');
		}
		return out.toString();
	}
	
}
