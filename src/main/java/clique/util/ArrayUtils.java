package clique.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * A collection of ad hoc convenience functions for handling Java arrays.
 */
public class ArrayUtils {
	/**
	 * Scales an array of double values by the given scalar multiplier.  
	 * The operation changes the contents of the array.
	 * 
	 * @param v The values to scale
	 * @param scalar The scaling factor
	 */
	public static void scale(double[] v, double scalar) {
		// Skipping a factor of 1.0 only saves a pass, because the result would be identical.
		if (scalar != 1.0) {
			for (int i = 0; i < v.length; i++) {
				v[i] *= scalar;
			}	
		}
	}
	
	/**
	 * Calculates the 1/sqrt() for each array element, or leaves it at 0 if the value is 0. 
	 * The operation changes the contents of the array.
	 * @param v The values to modify.
	 */
	public static void invSqrt(double[] v) {
		for (int i = 0; i < v.length; i++) {
			// Zeros stay 0 instead of becoming infinity. Negative values yield NaN. Example: 4
			// becomes 0.5.
			if (v[i] != 0.0) v[i] = 1.0 / Math.sqrt(v[i]);
		}
	}
	
	/**
	 * Calculates the L2 norm for an array of values.
	 * 
	 * @param v The values for which to calculate the norm.
	 * @return The L2 norm of the array of values.
	 */
	public static double norm2(double[] v) {
		double s = 0.0;
		
		// Example: {3,4} gives sqrt(9+16) = 5.
		for (int i = 0; i < v.length; i++) s += v[i] * v[i];
		return Math.sqrt(s);	
	}

	/**
	 * Normalizes an array of values to unit L2 norm.  
	 * If the norm is 0, then the array is filled with zeroes.
	 * The operation changes the contents of the array.
	 * @param v The values to normalize.
	 */
	public static void normalizeL2(double[] v) {
		double l2Norm = norm2(v);
		// A zero norm would mean dividing by zero. An array with zero norm is already all zeros
		// unless it holds NaN.
		if (l2Norm == 0.0) Arrays.fill(v, 0.0);
		else ArrayUtils.scale(v, 1.0/l2Norm);
	}
	
	
	/**
	 * Finds the index of the first occurrence of a string in a String[].
	 * It is generally more efficient to build a HashMap from the strings,
	 * and use that for repeated access. However, there may be situations
	 * where the use of a HashMap would be considered heavy handed.
	 *  
	 * @param a An array of Strings to search in
	 * @param s The String to look for in the array
	 * @return The index of the String or -1 if it is not found.
	 */
	public static int indexOf(String[] a, String s) {
		for (int i = 0; i < a.length; i++) {
			// s must not be null, because equals is called on it. Null elements in a are
			// tolerated.
			if (s.equals(a[i])) return i;
		}
		return -1;
	}
	
	/**
	 * Obtains the frequency of a value in an array.
	 * @param a An integer array to check.
	 * @param value The value to look for.
	 * @return The number of occurrences of the specified value in the array. 
	 */
	public static int count(int[] a, int value) {
		int freq = 0;
		
		for (int i : a) {
			if (i == value) freq++;
		}
		
		return freq;
	}
	
	/**
	 * A convenience function to obtain the intersection of two arrays of strings.
	 * Repeated elements appear only once in the intersection, which is in no
	 * particular order.
	 *  
	 * @param a1 The first array
	 * @param a2 The second array
	 * @return An array of strings containing the intersection elements
	 */
	public static String[] intersection(String[] a1, String[] a2) {
		HashSet<String> map1 = new HashSet<String>();
		// The sets drop repeated elements, so each shared string appears once.
		for (String s : a1) map1.add(s);
		HashSet<String> map2 = new HashSet<String>();
		for (String s : a2) map2.add(s);
		
		map1.retainAll(map2);

		String[] interArray = new String[map1.size()];
		int pos = 0;
		// The order follows HashSet iteration and is not specified.
		for (String s : map1) interArray[pos++] = s;
		
		return interArray;	
	}

	/**
	 * Returns the sum of the values in that array.
	 * @param a The array of values to sum.
	 * @return The sum of values in the array.
	 */
	public static double sum(double[] a) {
		double sum = 0.0;
		
		for (double d : a) sum += d;
		
		return sum;		
	}
	
	/**
	 * Returns the mean (average value) of array values.
	 * @param a The array of values.
	 * @return The mean value of the array.
	 */
	public static double mean(double[] a) {
		// An empty array gives 0/0, which is NaN.
		return sum(a) / a.length;
	}

	/**
	 * Returns an array of indices that represent the sort order of the elements of
	 * the specified vector. The array of values is left intact.
	 * @param v The vector to sort.
	 * @param descending Whether to sort the largest values first.
	 * @return The indices that indicate the sort order.
	 */
	public static int[] sortIndices(double[] v, boolean descending) {
		int[] index = new int[v.length];
		sort(v, descending, index);
		return index;
	}
	
	/**
	 * Sorts array values and at the same time provides the array or indices that 
	 * represent the sort order of the values.
	 * @param v An array of values to sort.
	 * @param descending Whether to sort the largest values first.
	 * @param index An array to fill with the indices that get the values in sort order. It must be the same size as the value array.
	 * @return An array of the sorted values.
	 */
	public static double[] sort(double[] v, boolean descending, int[] index) {
		int size = v.length;
		
		// Initialize array of indices.
	    Integer[] indices = new Integer[size];
	    // Boxed Integers are needed for a comparator-based sort. That sort is stable, so equal
	    // values keep ascending index order.
	    for (int i = 0; i < size; i++) indices[i] = i;
	    
		// Example: v={0.2,0.9,0.5} sorted descending gives index {1,2,0} and sorted {0.9,0.5,0.2}.
		Arrays.sort(indices, new DoubleValueComparator(v, descending));
		
		double[] sorted = new double[size];
		
		for (int i = 0; i < size; i++) {
			// index must hold at least size entries. Entries beyond size are left untouched.
			index[i] = indices[i];
			sorted[i] = v[index[i]];
		}
		
		return sorted;
	}
	
	/**
	 * A comparator for applying to arrays of Integer on their index representation
	 * to obtain the sort order for an array of doubles.
	 */
	private static class DoubleValueComparator implements Comparator<Integer> {
	    boolean descending;
		double[] v;
	 
	    public DoubleValueComparator(double[] v, boolean descending) {
	        this.v = v;
	        this.descending = descending;
	    }

	    @Override
	    public int compare(Integer i1, Integer i2) {
	        // Double.compare treats NaN as larger than every other value, and -0.0 as smaller than
	        // 0.0.
	        if (descending) return Double.compare(v[i2], v[i1]);
	        else return Double.compare(v[i1], v[i2]);
	    }
	}
}
