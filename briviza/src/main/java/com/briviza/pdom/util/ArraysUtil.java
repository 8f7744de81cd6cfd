package com.briviza.pdom.util;

public final class ArraysUtil {

	private ArraysUtil() {
		// Static Class
	}

	/**
	 * Sort the long array. Use the provided array of int to make the correlation between the long index and the int.
	 * 
	 * @param first The long array.
	 * @param second The int array.
	 * @param off Starting offset
	 * @param len Number of elements for the sort
	 */
	public static void sort1(long[] first, int[] second, int off, int len) {
		// Sorts first ascending and repeats every swap on second, so the pairs stay aligned. Both
		// arrays must cover off to off+len. Runs of fewer than 7 elements use insertion sort.
		if (len < 7) {
			for (int i = off; i < len + off; i++) {
				for (int j = i; j > off && (first[j - 1] > first[j]); j--) {
					swap(first, j, j - 1);
					swap(second, j, j - 1);
				}
			}
			return;
		}
		int m = off + (len >> 1); // Small arrays, middle element
		if (len > 7) {
			int l = off;
			int n = off + len - 1;
			// Above 40 elements the pivot is the median of three medians. Between 8 and 40 it is
			// the median of three.
			if (len > 40) { // Big arrays, pseudomedian of 9
				int s = len / 8;
				l = med3(first, l, l + s, l + 2 * s);
				m = med3(first, m - s, m, m + s);
				n = med3(first, n - 2 * s, n - s, n);
			}
			m = med3(first, l, m, n); // Mid-size, med of 3
		}
		long v = first[m];

		// Elements equal to the pivot collect at both ends: from off up to a, and after d. Smaller
		// ones lie from a up to b, larger ones after c up to d.
		int a = off, b = a, c = off + len - 1, d = c;
		while (true) {
			while (b <= c && first[b] <= v) {
				if (first[b] == v) {
					swap(second, a, b);
					swap(first, a++, b);
				}
				b++;
			}
			while (c >= b && first[c] >= v) {
				if (first[c] == v) {
					swap(second, c, d);
					swap(first, c, d--);
				}
				c--;
			}
			if (b > c) {
				break;
			}
			swap(second, b, c);
			swap(first, b++, c--);
		}

		int s;
		int n = off + len;
		// Moves the equal elements from both ends into the middle, between the smaller and larger
		// parts.
		s = Math.min(a - off, b - a);
		vecswap(second, off, b - s, s);
		vecswap(first, off, b - s, s);
		s = Math.min(d - c, n - d - 1);
		vecswap(second, b, n - s, s);
		vecswap(first, b, n - s, s);

		// Only the strictly smaller and strictly larger parts are sorted further. Equal keys are
		// already in place.
		if ((s = b - a) > 1) {
			sort1(first, second, off, s);
		}
		if ((s = d - c) > 1) {
			sort1(first, second, n - s, s);
		}
	}
	
	/**
	 * Swaps x[a] with x[b].
	 */
	private static void swap(long x[], int a, int b) {
		long t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	/**
	 * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
	 */
	private static void vecswap(long x[], int a, int b, int n) {
		for (int i = 0; i < n; i++, a++, b++) {
			swap(x, a, b);
		}
	}

	/**
	 * Returns the index of the median of the three indexed longs.
	 */
	private static int med3(long x[], int a, int b, int c) {
		return (x[a] < x[b] ? (x[b] < x[c] ? b : x[a] < x[c] ? c : a) : (x[b] > x[c] ? b : x[a] > x[c] ? c : a));
	}

	/**
	 * Swaps x[a] with x[b].
	 */
	private static void swap(int x[], int a, int b) {
		int t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	/**
	 * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
	 */
	private static void vecswap(int x[], int a, int b, int n) {
		for (int i = 0; i < n; i++, a++, b++) {
			swap(x, a, b);
		}
	}
	

}
