/*
 * Wraps one private ArrayList and forwards every List method to it unchanged, so the response
 * keeps the serialisable state of SSResponse and also behaves as a List. Subclasses such as
 * EventsResponse only fix the item type. Size, order, null items and duplicates all follow
 * ArrayList's rules.
 */
package com.renvato.api.response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A response that is itself the list of items it carries, so callers can sort, filter and index it
 * directly. Jackson fills it by adding each item of the JSON array; a single object becomes a list
 * of one.
 */
public abstract class BaseListResponse<T> extends SSResponse implements List<T>, RandomAccess {
	private static final long serialVersionUID = -4710567270811716640L;

	/**
	 * This is the only storage. Items reach it only through the add, addAll and set methods below.
	 */
	private final ArrayList<T> mItems = new ArrayList<T>();

	/**
	 * RandomAccess is true here because every indexed call ends in ArrayList, so get(i) runs in
	 * constant time.
	 */
	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return mItems.contains(o);
	}

	@Override
	public Iterator<T> iterator() {
		// The iterator is fail-fast, the same as ArrayList's, so changing the response while
		// iterating over it throws ConcurrentModificationException.
		return mItems.iterator();
	}

	@Override
	public Object[] toArray() {
		return mItems.toArray();
	}

	@Override
	public <A> A[] toArray(A[] a) {
		return mItems.toArray(a);
	}

	@Override
	public boolean add(T item) {
		return mItems.add(item);
	}

	@Override
	public boolean remove(Object o) {
		return mItems.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return mItems.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		return mItems.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		return mItems.addAll(index, c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return mItems.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return mItems.retainAll(c);
	}

	@Override
	public void clear() {
		mItems.clear();
	}

	@Override
	public T get(int index) {
		return mItems.get(index);
	}

	@Override
	public T set(int index, T item) {
		return mItems.set(index, item);
	}

	@Override
	public void add(int index, T item) {
		mItems.add(index, item);
	}

	@Override
	public T remove(int index) {
		return mItems.remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return mItems.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return mItems.lastIndexOf(o);
	}

	@Override
	public ListIterator<T> listIterator() {
		return mItems.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int index) {
		return mItems.listIterator(index);
	}

	@Override
	public List<T> subList(int fromIndex, int toIndex) {
		// The sublist is a view backed by mItems. Changes made through it write through to this
		// response.
		return mItems.subList(fromIndex, toIndex);
	}
}
