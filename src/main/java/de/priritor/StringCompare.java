/*
 * Scores how unlike two strings are, ignoring case: equal strings score 0, a null against a
 * non-null scores 1E99, and any other pair gets a weighted sum of character gaps. A static helper
 * averages that score over every pair in a list.
 */
package de.priritor;

import java.util.List;

public class StringCompare {
	private final static double ENTIRELY_DIFFERENT=1E99;
	private final static double EXACTLY_THE_SAME=0;
	private final static double DIM = 0.3;

	String string;
	
	@SuppressWarnings("unused")
	private StringCompare(){	}

	public StringCompare(String string) {
		this.string=string;
	}
	
	public void setString(String string) {
		this.string=string;
	};
	
	public double distanceTo(String other) {
		if (string==null && other!=null) return ENTIRELY_DIFFERENT;
		if (string!=null && other==null) return ENTIRELY_DIFFERENT;
		if (string==null && other==null) return EXACTLY_THE_SAME;
		if (string.equalsIgnoreCase(other)) return EXACTLY_THE_SAME;
		double distance=ENTIRELY_DIFFERENT;
		distance=Math.min(distance,cmp1(other));
		return distance;
	}
	
	/**
	 * Starts from the length difference. It then walks the common prefix from its end down to
	 * index 0, multiplying the running sum by DIM before adding each character gap, so earlier
	 * positions weigh most. Example "ab" vs "ac": i=1 gives 1, then i=0 gives 1*0.3+0=0.3.
	 */
	private double cmp1(String other) {
		String s1=string.toLowerCase();
		String s2=other.toLowerCase();
		int l1=s1.length();
		int l2=s2.length();
		int l=l1;
		if (l2<l) l=l2;
		int ld=l2-l1;
		if (ld<0) ld=-ld;
		double d=ld;
		for (int i=l-1;i>=0;i--) {
			int k=s1.charAt(i)-s2.charAt(i);
			if (k<0) k=-k;
			d=d*DIM+k;
		}
		return d;
	}
	
	public static double distance ( List<String> vector ) throws ClassCastException {
		StringCompare sc=new StringCompare();
		double distance=EXACTLY_THE_SAME;
		double d;
		int count=0;
		synchronized (vector) {
			int l=vector.size();
			for (int i=0;i<l-1;i++) {
				sc.setString(vector.get(i));
				for (int j=i+1;j<l;j++) {
					d=sc.distanceTo(vector.get(j));
					distance+=d;
					count++;
				}
			}
		}
		// With fewer than two entries count stays 0, so the result is NaN.
		distance=distance/count;
		return distance;
	}
	

}
