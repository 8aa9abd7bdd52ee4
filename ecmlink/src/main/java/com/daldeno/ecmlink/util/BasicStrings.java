package com.daldeno.ecmlink.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * Static string helpers; most methods throw NullPointerException on a null string argument unless
 * they check for null themselves.
 */
public final class BasicStrings {

	/**
	 * Extracts a substring from an indicated string value.  In other words,
	 * this method returns the string value that starts immediately AFTER the
	 * indicated prefix and ends immediately BEFORE the indicated suffix value.
	 * If there is no prefix then the first character position of the list
	 * string is assumed.  If there is no suffix then the rest of the string
	 * is returned.  NULL is returned if the prefix or suffix is not found,
	 * or if there is no suffix and nothing follows the prefix.
	 * 
	 * @param list the parent list to extract from
	 * @param prefix if non-null indicates the prefix delimiter value to use
	 * @param suffix if non-null indicates the suffix delimiter value to use
	 */
	public static final String getSubstring(String list, String prefix, String suffix){
		// With a null prefix the search starts at 0, and an empty suffix yields "" at startIdx.
		String result = null;
		int startIdx = 0;
		if(prefix != null){
			startIdx = list.indexOf(prefix);
		}else{
			prefix = "";
		}
		if(startIdx != -1){
			startIdx += prefix.length();
			if(suffix == null){
				// A prefix at the very end with no suffix gives null rather than "", e.g. ("ab=",
				// "=", null) is null.
				if(startIdx < list.length()){
					result = list.substring(startIdx);
				}
			}else{
				// The suffix is searched only after the prefix, so in "a[b]c]" with "[" and "]"
				// the result is "b".
				int endIdx = list.indexOf(suffix, startIdx);
				if(endIdx != -1){
					result = list.substring(startIdx, endIdx);
				}
			}
		}
		return result;
	}

	/**
	 * Replace all occurrences of anything in the specified Map with the values in the Map.
	 * Longer keys are replaced first.
	 * <p>
	 * @return String will all occurrences of the Map keys replaced by its values.
	 * @param inp the source string that contains substrings that need to be replaced
	 * @param map a collection of entries that contain String/String pairs(of substrings) to be replaced
	 */
	public static final String replaceAll(String inp, final Map map) {
		ArrayList alkeys = new ArrayList(map.keySet());
		// Sorting longest key first stops a short key from breaking up a longer one that contains
		// it, e.g. "ab" goes before "a".
		Collections.sort(alkeys, new Comparator(){
			@Override
			public int compare(Object preObj, Object postObj){
				int preLen = ((String) preObj).length();
				int postLen = ((String) postObj).length();
				if(preLen > postLen){
					return -1;
				}else if(preLen == postLen){
					// Keys of equal length keep their map iteration order, so overlapping
					// equal-length keys give order-dependent results.
					return 0;
				}else{
					return 1;
				}
			}
		});
		for(Iterator it = alkeys.iterator(); it.hasNext(); ){
			String key = (String) it.next();
			// Each key is applied to the output of earlier keys, so replacement values can
			// themselves be matched by later, shorter keys.
			if(inp.indexOf(key) != -1){
				inp = _replace(inp, key, (String) map.get(key));
			}
		}
		return inp;
	}

	/**
	 * Replace all occurrences of the
	 * pattern found within the source string with the value.
	 * <p>
	 * @return String will all occurrences of the pattern replaced by the value.
	 * @param inp the source string that contains substrings that need to be replaced
	 * @param pattern a substring whose occurrences will be replaced
	 * @param value the substring to replace all of the pattern occurrences with
	 * @exception IllegalArgumentException if the pattern or value is null, or the pattern is empty
	 */
	public static final String replace(String inp, String pattern, String value){
		// An empty pattern is rejected because _replace would never advance past an empty match.
		if(pattern == null || value == null || pattern.equals("")){
			throw new IllegalArgumentException("Illegal pattern(s)");
		}else
			if(inp.indexOf(pattern) == -1){
				return inp;
			}else{
				return _replace(inp, pattern, value);
			}
	}

	/**
	 * Replace all occurrences of the
	 * pattern found within the source string with the value.
	 * @param source the source string that contains substrings that need to be replaced
	 * @param pattern a substring whose occurrences will be replaced
	 * @param value the substring to replace all of the pattern occurrences with
	 * @return String will all occurrences of the pattern replaced by the value.
	 */
	private static final String _replace(String source, String pattern, String value){
		// Matches do not overlap: replacing "aa" in "aaa" with "b" gives "ba".
		StringBuffer buff = new StringBuffer();
		int start = 0;
		int idx = 0;
		int patternLen = pattern.length();
		while((idx = source.indexOf(pattern, start)) >= 0){
			buff.append(source.substring(start, idx)).append(value);
			start = idx + patternLen;
		}
		buff.append(source.substring(start));
		return buff.toString();
	}

	public static final String nullIfEmpty(String s){
		// Whitespace-only strings count as empty, but a non-empty string is returned untrimmed.
		return (s == null || s.trim().length() == 0 ? null : s);
	}

	public static final String blankIfEmpty(String s){
		return (s == null || s.trim().length() == 0 ? "" : s);
	}

	public static final boolean isNullOrEmpty(String s){
		return (s == null || s.trim().length() == 0 ? true : false);
	}

	/**
	 * A null list counts as zero occurrences rather than throwing.
	 */
	public static final int count(String list, char character){
		int count = 0;
		if(list == null){
			return 0;
		}else{
			for(int i = 0, iLen = list.length(); i < iLen; i++){
				if(list.charAt(i) == character){
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * An empty values array returns false; an empty string element matches any s.
	 */
	public static final boolean startsWithAny(String s, String[] values){
		for(int i = 0; i < values.length; i++){
			if(s.startsWith(values[i])){
				return true;
			}
		}
		return false;
	}

	public static final boolean containsAny(String s, String[] values){
		for(int i = 0; i < values.length; i++){
			if(s.indexOf(values[i]) != -1){
				return true;
			}
		}
		return false;
	}

	public static final boolean contains(String[] list, String value){
		return ListUtil.contains(list, value);
	}

	/**
	 * Ties go to the last option because of "<="; an empty options array returns -1.
	 */
	public static final int findClosestMatch(String target, String[] options){
		double[] targetCounts = charCounts(target);
		int best = -1;
		double bestDist = 0;
		for(int i = 0; i < options.length; i++){
			double dist = calcCountsDist(targetCounts, charCounts(options[i]));
			if(best == -1 || dist <= bestDist){
				bestDist = dist;
				best = i;
			}
		}
		return best;
	}

	public static final double calcDist(String s1, String s2){
		double[] charCounts1 = charCounts(s1);
		double[] charCounts2 = charCounts(s2);
		return calcCountsDist(charCounts1, charCounts2);
	}

	/**
	 * Only ASCII letters are counted after lowercasing, so digits and punctuation do not affect
	 * the distance, e.g. "A-b" counts as one a and one b.
	 */
	public static final double[] charCounts(String inp){
		inp = inp.toLowerCase();
		double[] counts = new double[26];
		for(int i = 0; i < counts.length; i++){
			counts[i] = 0;
		}
		for(int i = 0, iLen = inp.length(); i < iLen; i++){
			char c = inp.charAt(i);
			if(c >= 'a' && c <= 'z'){
				counts[c - 'a']++;
			}
		}
		return counts;
	}

	/**
	 * Euclidean distance over letter counts; order is ignored, so "ab" and "ba" are 0 apart.
	 * counts2 must be at least as long as counts1.
	 */
	public static final double calcCountsDist(double[] counts1, double[] counts2){
		double dist = 0;
		for(int i = 0; i < counts1.length; i++){
			dist += Math.pow(counts1[i] - counts2[i], 2);
		}
		dist = Math.sqrt(dist);
		return dist;
	}

	/**
	 * Splits a string by individual dot delimiters, returning
	 * an array that contains the individual values located 
	 * between any of the dots found in the sourceValue.
	 *
	 * @param sourceValue
	 *            the composite (dot-delimited) value
	 * @return a list whose size is equal to the number of discrete values in
	 *         the composite value.
	 */
	public static final String[] dotSplit(String sourceValue){
		// Trailing empty fields are dropped by String.split, so "a.b." gives two values while ".a"
		// gives three with a leading "".
		return sourceValue.split("\\.");
	}

	/**
	 * Merges the first maxIdx values of a list into a single
	 * dot-delimited value.
	 * 
	 * @param input the array to read values from
	 * @param maxIdx the index+1 (exclusive) to end the merge
	 * @return a dot-delimited version of the specified values.
	 */
	public static final String dotMergeFirst(String[] input, int maxIdx){
		// A maxIdx of 0 gives ""; a maxIdx above input.length throws
		// ArrayIndexOutOfBoundsException.
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < maxIdx; i++){
			buffer.append(input[i]);
			if(i < maxIdx - 1){
				buffer.append('.');
			}
		}
		return buffer.toString();
	}

	/**
	 * Merges a list of individual values delimited by dots, starting
	 * from the specified minimum idx value to input.length.  
	 * 
	 * @param input the array to read values from
	 * @param minIdx the index (inclusive) to start merge
	 * @return a dot-delimited version of the specified values.
	 */
	public static final String dotMergeFrom(String[] input, int minIdx){
		StringBuffer buffer = new StringBuffer();
		// A minIdx at or beyond input.length gives "".
		int maxIdx = input.length;
		for(int i = minIdx; i < maxIdx; i++){
			buffer.append(input[i]);
			if(i < maxIdx - 1){
				buffer.append('.');
			}
		}
		return buffer.toString();
	}

	/**
	 * The array is changed in place and the same array is returned.
	 */
	public static final String[] trimAll(String[] values){
		for(int i = 0; i < values.length; i++){
			values[i] = values[i].trim();
		}
		return values;
	}

	public static final String[] lowerCaseAll(String[] values){
		for(int i = 0; i < values.length; i++){
			values[i] = values[i].toLowerCase();
		}
		return values;
	}

}
