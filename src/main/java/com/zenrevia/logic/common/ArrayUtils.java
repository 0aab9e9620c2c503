package com.zenrevia.logic.common;

import java.lang.reflect.Array;

public class ArrayUtils {

	/**
	 * Returns a new array of the same component type and the given length, holding the old items
	 * (as many as fit).
	 */
	public static Object resizeArray(Object array, int length) {
		Object result = Array.newInstance(array.getClass().getComponentType(), length);
		System.arraycopy(array, 0, result, 0, Math.min(Array.getLength(array), length));
		return result;
	}
}
