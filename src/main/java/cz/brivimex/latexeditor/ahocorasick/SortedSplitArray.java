/*
 * Keeps int-keyed elements sorted in one array that a gap splits into two parts. The first segment
 * sits at the front and holds logical values. The second segment sits at the back, and each stored
 * value there plus secondSegmentDelta gives its logical value. findFirst and findLast
 * binary-search whichever segment must hold the answer and return logical indexes. getValueAt maps
 * a logical index back to a slot, and insertion and removeRange move the gap.
 */
package cz.brivimex.latexeditor.ahocorasick;

import cz.brivimex.latexeditor.controls.codetext.ToIntComparable;

public abstract class SortedSplitArray<T extends ToIntComparable<Integer>> {

	/**
	 * Slots [0, firstSegmentEnd) and [secondSegmentStart, length) hold data, and the slots between
	 * them form the gap.
	 */
	public T[] values;

	public int firstSegmentEnd;
	public int secondSegmentStart;
	public int size;
	/**
	 * Added to a stored second-segment value to get its logical value; within this class only
	 * removeAll sets it.
	 */
	public int secondSegmentDelta;

	public SortedSplitArray(int initialSize) {
		// Capacity is at least 4. An empty second segment starts at values.length, so at first the
		// gap is the whole array.
		if (initialSize < 4)
			initialSize = 4;
		this.values = newArray(initialSize);
		this.firstSegmentEnd = 0;
		this.size = 0;
		this.secondSegmentStart = initialSize;
	}

	/**
	 * Java cannot create a generic array directly, so subclasses supply the typed array.
	 */
	public abstract T[] newArray(int size);

	private int binarySearch(T[] array, int fromIndex, int toIndex, int key) {
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			T midVal = array[mid];
			int cmp = midVal.compareTo(key);

			if (cmp < 0)
				low = mid + 1;
			else
				high = mid - 1;
		}
		// low is the first slot whose element is not below key, or toIndex if there is none;
		// callers recover it with -1 - l.
		return -(low + 1);
	}

	private int binarySearchPrev(T[] array, int fromIndex, int toIndex, int key) {
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			T midVal = array[mid];
			int cmp = midVal.compareTo(key);

			if (cmp <= 0)
				low = mid + 1;
			else
				high = mid - 1;
		}
		// high is the last index at or below key, and callers recover it with -1 - l.
		return -(high + 1);
	}

	public int findFirst(int value) {
		int r;
		// The first segment holds the answer only if its last element reaches value; otherwise the
		// second segment is searched with value shifted back by the delta.
		if (firstSegmentEnd > 0
				&& values[firstSegmentEnd - 1].compareTo(value) >= 0) {
			int l = binarySearch(values, 0, firstSegmentEnd, value);
			if (l < 0)
				r = -1 - l;
			else
				r = l;
		} else {
			int l = binarySearch(values, secondSegmentStart, values.length,
					value - secondSegmentDelta);
			if (l < 0)
				l = -1 - l;
			// Converts a slot to a logical index. With firstSegmentEnd 2, secondSegmentStart 6 and
			// delta 10, stored 1,4 in slots 6,7 mean 11,14. findFirst(12) searches for 2, lands on
			// slot 7 and returns 7-6+2 = 3; with no match the result is size.
			r = l - secondSegmentStart + firstSegmentEnd;
		}
		return r;
	}

	public int findLast(int value) {
		int r;
		if (firstSegmentEnd > 0
				&& values[firstSegmentEnd - 1].compareTo(value) > 0) {
			int l = binarySearchPrev(values, 0, firstSegmentEnd, value);
			if (l < 0)
				r = -1 - l;
			else
				r = l;
		} else {
			int l = binarySearchPrev(values, secondSegmentStart, values.length,
					value - secondSegmentDelta);
			if (l < 0)
				l = -1 - l;
			// If nothing in the second segment is at or below value, l is secondSegmentStart - 1
			// and the result is firstSegmentEnd - 1.
			r = l - secondSegmentStart + firstSegmentEnd;
		}
		return r;
	}

	/**
	 * Returns null for a negative index or one at or past size. Before returning an element it
	 * passes it its segment's delta, which is 0 in the first segment.
	 */
	public T getValueAt(int n) {
		T result = null;
		if (n >= 0) {
			if (n < firstSegmentEnd) {
				values[n].setDelta(0);
				result = values[n];
			} else {
				int p = n - firstSegmentEnd + secondSegmentStart;
				if (p < values.length) {
					values[p].setDelta(secondSegmentDelta);
					result = values[p];
				}
			}
		}
		return result;
	}

	/**
	 * Callers must keep the order: value must not be below the current last element, and it is
	 * stored with no delta.
	 */
	public void insertValueAtEndOfFirstSegment(T value) {
		// A full gap doubles the array, keeping the first segment at the front and moving the
		// second to the new end. For example, length 4 with firstSegmentEnd 2 puts the second
		// segment in slots 6-7 of 8.
		if (firstSegmentEnd == secondSegmentStart) {
			T[] newValues = newArray(values.length << 1);
			System.arraycopy(values, 0, newValues, 0, firstSegmentEnd);
			int secondSegmentLength = values.length - secondSegmentStart;
			int newSecondSegmentStart = newValues.length
					- secondSegmentLength;
			System.arraycopy(values, secondSegmentStart,
					newValues, newSecondSegmentStart,
					secondSegmentLength);
			secondSegmentStart = newSecondSegmentStart;
			values = newValues;
		}
		values[firstSegmentEnd] = value;
		firstSegmentEnd++;
		size++;
	}

	/**
	 * Only resets the bounds and delta; old references stay in the array until overwritten.
	 */
	public void removeAll() {
		firstSegmentEnd = 0;
		size = 0;
		secondSegmentStart = values.length;
		secondSegmentDelta = 0;
	}

	/**
	 * Removes logical indexes [indexStart, indexEnd) and leaves the gap at indexStart.
	 */
	public void removeRange(int indexStart, int indexEnd) {
		if (indexStart < firstSegmentEnd && indexEnd >= firstSegmentEnd) {
			// range spans the gap: drop the head of the second segment
			secondSegmentStart += indexEnd - firstSegmentEnd;
		} else if (indexEnd < firstSegmentEnd) {
			//premistit cast od indexEnd do indexStart + (firstSegmentEnd - indexEnd)
			int len = firstSegmentEnd - indexEnd;
			// For example, firstSegmentEnd 5, secondSegmentStart 10 and removeRange(1,3) copy
			// slots 3-4 to 8-9. Moved elements are then stored minus the delta.
			System.arraycopy(values, indexEnd, values, secondSegmentStart
					- len, len);
			if (secondSegmentDelta != 0) {
				for (int k = secondSegmentStart - len; k < secondSegmentStart; k++) {
					values[k].setValue(values[k].getValue()
							- secondSegmentDelta);
				}
			}
			secondSegmentStart -= len;
		} else {
			//premistit cast od secondSegmentStart do secondSegmentEnd + (indexStart - firstSegmentEnd)
			int len = indexStart - firstSegmentEnd;
			// Second-segment elements before indexStart join the first segment, so the delta is
			// added to make them logical.
			System.arraycopy(values, secondSegmentStart, values,
					firstSegmentEnd, len);
			if (secondSegmentDelta != 0) {
				for (int k = firstSegmentEnd; k < indexStart; k++) {
					values[k].setValue(values[k].getValue()
							+ secondSegmentDelta);
				}
			}
			secondSegmentStart += indexEnd - firstSegmentEnd;
		}
		firstSegmentEnd = indexStart;
		// Recomputed from the bounds so all three branches share it.
		size = firstSegmentEnd + values.length - secondSegmentStart;
	}

	public int size() {
		return size;
	}

}
