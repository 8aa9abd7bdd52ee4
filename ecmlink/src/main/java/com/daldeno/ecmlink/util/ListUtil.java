package com.daldeno.ecmlink.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListSelectionModel;

/**
 * Static helpers for lists and arrays. Lists of numbers hold Number objects; the helpers that
 * build new values build Floats or Integers.
 */
public final class ListUtil {

	/**
	 * Appends the items in order, e.g. a content row followed by its gap row.
	 */
	public static void add(List l, Object... items) {
		for(int i = 0; i < items.length; i++) {
			// Items are appended in argument order.
			l.add(items[i]);
		}
	}

	public static boolean isInList(int value, int[] list) {
		for(int i = 0; i < list.length; i++) {
			if(list[i] == value) {
				return true;
			}
		}
		return false;
	}

	public static boolean isInList(String value, String[] list) {
		return contains(list, value);
	}

	public static boolean isInListNoCase(String value, String[] list) {
		for(int i = 0; i < list.length; i++) {
			// A null entry in list throws NullPointerException. A null value matches nothing.
			if(list[i].equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Note the order: the array comes first, then the value looked for.
	 */
	public static boolean contains(Object[] list, Object value) {
		for(int i = 0; i < list.length; i++) {
			// Null entries match a null value; other entries are compared with equals.
			if(list[i] == null ? value == null : list[i].equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the two collections share at least one element.
	 */
	public static boolean containsAny(Collection a, Collection b) {
		// An empty b gives false. Membership follows a's contains.
		for(Iterator it = b.iterator(); it.hasNext();) {
			if(a.contains(it.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null array stands for "none" and gives null.
	 */
	public static Float[] convertToFloatArray(float[] values) {
		if(values == null) {
			return null;
		}
		Float[] result = new Float[values.length];
		for(int i = 0; i < values.length; i++) {
			result[i] = new Float(values[i]);
		}
		return result;
	}

	public static Float[] convertToFloatArray(int[] values) {
		// Unlike the float[] version, a null array is not mapped to null here.
		Float[] result = new Float[values.length];
		for(int i = 0; i < values.length; i++) {
			result[i] = new Float(values[i]);
		}
		return result;
	}

	/**
	 * A new array on every call, so callers may keep and change it.
	 */
	public static float[] convertToFloatArray(List values) {
		float[] result = new float[values.size()];
		for(int i = 0; i < result.length; i++) {
			// Every element must be a Number. A null element throws NullPointerException.
			result[i] = ((Number) values.get(i)).floatValue();
		}
		return result;
	}

	public static int[] convertToIntArray(List values) {
		int[] result = new int[values.size()];
		for(int i = 0; i < result.length; i++) {
			// intValue truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
			result[i] = ((Number) values.get(i)).intValue();
		}
		return result;
	}

	public static Integer[] convertToIntegerArray(int[] values) {
		Integer[] result = new Integer[values.length];
		for(int i = 0; i < values.length; i++) {
			result[i] = new Integer(values[i]);
		}
		return result;
	}

	/**
	 * Index of the entry nearest to value; on a tie the lower index wins. -1 for an empty array.
	 */
	public static int findClosestIndex(float value, float[] list) {
		int best = -1;
		for(int i = 0; i < list.length; i++) {
			// For example, value 2.5 in {1, 2, 3} gives index 1.
			if(best == -1 || Math.abs(list[i] - value) < Math.abs(list[best] - value)) {
				best = i;
			}
		}
		return best;
	}

	public static float findClosest(float value, float[] list) {
		// An empty array gives index -1, and reading it throws ArrayIndexOutOfBoundsException.
		return list[findClosestIndex(value, list)];
	}

	public static Number findMin(List values) {
		// Null for an empty list. When values are equal, the first one is kept.
		Number min = null;
		for(Iterator it = values.iterator(); it.hasNext();) {
			Number n = (Number) it.next();
			if(min == null || n.floatValue() < min.floatValue()) {
				min = n;
			}
		}
		return min;
	}

	public static Number findMax(List values) {
		Number max = null;
		for(Iterator it = values.iterator(); it.hasNext();) {
			Number n = (Number) it.next();
			if(max == null || n.floatValue() > max.floatValue()) {
				max = n;
			}
		}
		return max;
	}

	/**
	 * The selected indices, in ascending order, as Integers.
	 */
	public static List generateSelectedIndicesList(ListSelectionModel selectionModel) {
		List result = new ArrayList();
		if(!selectionModel.isSelectionEmpty()) {
			// Only the span from the lowest to the highest selected index is scanned.
			for(int i = selectionModel.getMinSelectionIndex(); i <= selectionModel.getMaxSelectionIndex(); i++) {
				if(selectionModel.isSelectedIndex(i)) {
					result.add(new Integer(i));
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the selection with exactly the given indices.
	 */
	public static void selectIndicesInList(List indices, ListSelectionModel selectionModel) {
		selectionModel.clearSelection();
		for(Iterator it = indices.iterator(); it.hasNext();) {
			int index = ((Number) it.next()).intValue();
			// Each index is added as its own one-element interval, so gaps are kept.
			selectionModel.addSelectionInterval(index, index);
		}
	}

	public static List generateIndexedValuesList(List values, List indices) {
		List result = new ArrayList();
		for(Iterator it = indices.iterator(); it.hasNext();) {
			// Result order follows indices, and a repeated index repeats its value.
			result.add(values.get(((Number) it.next()).intValue()));
		}
		return result;
	}

	/**
	 * Stores newValues[k] at position indices[k] of values.
	 */
	public static void setIndexedValues(List values, List indices, List newValues) {
		for(int k = 0; k < indices.size(); k++) {
			// newValues must have at least as many elements as indices.
			values.set(((Number) indices.get(k)).intValue(), newValues.get(k));
		}
	}

	/**
	 * Adds delta to every element in place; the elements become Floats.
	 */
	public static void adjustValuesList(List values, float delta) {
		for(int i = 0; i < values.size(); i++) {
			// For example, Integer 3 with delta 0.5 becomes Float 3.5.
			values.set(i, new Float(((Number) values.get(i)).floatValue() + delta));
		}
	}

	public static void adjustSelectedValues(List values, ListSelectionModel selectionModel, float delta) {
		// The work is done on a copy, and only set is called on values. This keeps it usable on
		// fixed-size lists such as StrictArrayListModel.
		List indices = generateSelectedIndicesList(selectionModel);
		List selected = generateIndexedValuesList(values, indices);
		adjustValuesList(selected, delta);
		setIndexedValues(values, indices, selected);
	}

	public static void fillToSize(List l, int size, Object fill) {
		// The list is never shrunk. It is left unchanged when already at size or larger.
		while(l.size() < size) {
			l.add(fill);
		}
	}

	public static List getAllPrefix(String[] keys, String prefix) {
		List result = new ArrayList();
		for(int i = 0; i < keys.length; i++) {
			// The match is case-sensitive.
			if(keys[i].startsWith(prefix)) {
				result.add(keys[i]);
			}
		}
		return result;
	}

	/**
	 * Overwrites the first values.length elements of a list of fixed size.
	 */
	public static void setContents(List target, Object[] values) {
		// target must hold at least values.length elements. Later elements are left unchanged.
		for(int i = 0; i < values.length; i++) {
			target.set(i, values[i]);
		}
	}
}
