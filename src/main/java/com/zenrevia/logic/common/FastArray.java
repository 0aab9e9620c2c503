/*
 * Append-only list of T over an Object array that grows when full, so get casts a stored slot back
 * to T.
 */
package com.zenrevia.logic.common;

public class FastArray<T> {
	private int n;
	private Object[] array;
	
	public FastArray()
	{
		array = new Object[32];
	}
	
	public FastArray(int capacity)
	{
		array = new Object[capacity];
	}
	
	@SuppressWarnings("unchecked")
	public T get(int index)
	{
		return (T)array[index];
	}
	
	public void add(T data)
	{
		if (n==array.length)
		{
			// Length 32 grows to 66, and the +2 lets a zero-capacity array grow to 2.
			array = (Object[]) ArrayUtils.resizeArray(array, array.length*2+2);			
		}
		array[n++] = data;
	}
	
	public int size()
	{
		return n;
	}
}
