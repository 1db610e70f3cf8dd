/*
 * Scores how far apart two strings are: equal ignoring case or both null gives 0, one null gives
 * 1e99, otherwise a weighted sum of character-code differences. The static list average reuses one
 * instance, calling setString before each inner loop.
 */
package de.priritor;

import java.util.AbstractList;

public class StringCompare {

    private StringCompare() {}
    
	public StringCompare(String s1) {
		string = s1;
	}

	String string;
	
	public void setString(String s1) {
		string = s1;
	}

	private static final double ENTIRELY_DIFFERENT = 1.e99;
	private static final double EXACTLY_THE_SAME = 0;
	private static final double DIM = 0.3;
	
	public double distanceTo(String s2) {
		if (string==null && s2!=null) return ENTIRELY_DIFFERENT;
		if (string!=null && s2==null) return ENTIRELY_DIFFERENT;
		if (string==null && s2==null) return EXACTLY_THE_SAME;
		if (string.equalsIgnoreCase(s2)) return EXACTLY_THE_SAME;
		
		double distance = ENTIRELY_DIFFERENT;
		
		distance = Misc.min(distance, cmp1(s2));

		
		return distance;
	}

	/**
	 * compares the strings case-insensitively from the last common position
	 * backwards, so that differences near the start weigh the most
	 */
	private double cmp1(String s2) {	
		String s1 = string.toLowerCase();
		s2 = s2.toLowerCase();
		
		int l1 = s1.length();
		int l2 = s2.length();
		int l = l1;
		if (l2<l) l=l2;
		
		int ld = l2-l1;
		if (ld<0) ld = -ld;
		// The length difference seeds the sum and is damped by 0.3 at every common position: "abc"
		// vs "ab" gives 1, then 0.3, then 0.09.
		double d = ld;

		for (int i=l-1; i>=0; i--) {
			int k = (int)( s1.charAt(i) - s2.charAt(i)) ;
			if (k<0) k=-k;
			// Each earlier position scales the sum so far by 0.3: "ab" vs "ad" gives 2 at index 1,
			// then 0.6 after index 0.
			d=(d*DIM)+k;
		}
		
		return d;
	}

	/* -----------------------------------------------------------------------------------------------------*/

	/**
	 * average distance over all pairs of strings in the list
	 */
	public static double distance(AbstractList vector) throws ClassCastException {
		StringCompare sc = new StringCompare();

		double distance = 0;
		int count = 0;
		
		// Holding the list's monitor keeps its size and elements steady against code that also
		// locks it.
		synchronized (vector) {
		
		  int l = vector.size();
		
		  for (int i=0; i<l-1; i++) {
			sc.setString((String)vector.get(i));
			for (int j=i+1; j<l; j++) {
			  double d = sc.distanceTo((String)vector.get(j));
			  distance += d;
			  count++;
			}
		  }
		  
		}
		
		// With fewer than two elements count stays 0 and this is 0.0/0, giving NaN.
		distance = distance/count;
		
		return distance;
	}

}
