/*
 * Works as an ArrayList that sets a modified flag whenever its contents change. Callers read the
 * flag through isModified and reset it with setModified, and the constructors choose the starting
 * state.
 */
package com.solvalio.android.pdf.annotations.appearance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModifiedList extends ArrayList {
	
	private boolean modified = false;
	
	public ModifiedList(boolean modified) {
		this.modified = modified;
	}

	
	/**
	 * A list built as a copy of another list starts as unmodified.
	 */
	public ModifiedList(List l) {
		this(l, false);
	}
	

	public ModifiedList(List l, boolean modified) {
		super(l);
		this.modified = modified;
	}
	

	
	
	@Override
	public boolean add(Object object) {
		modified = true;
		return super.add(object);
	}

	@Override
	public boolean addAll(int index, Collection collection) {
		modified = true;
		return super.addAll(index, collection);
	}


	@Override
	public boolean addAll(Collection collection) {
		modified = true;
		return super.addAll(collection);
	}


	/**
	 * Clearing an empty list does not count as a change.
	 */
	@Override
	public void clear() {
		if (size() > 0) {
			modified = true;
		}
		super.clear();
	}
	public boolean isModified() {
		return modified;
	}
	
	public void setModified(boolean modified){
		this.modified = modified;
	}

	
	@Override
	public void add(int idx, Object element) {
		modified = true;
		super.add(idx, element);
	}


	@Override
	public Object remove(int idx) {
		modified = true;
		return super.remove(idx);
	}


	/**
	 * Removals flag a change only when super reports one, whereas add and set flag one
	 * unconditionally, even when storing the same element.
	 */
	@Override
	public boolean remove(Object object) {
		boolean result = super.remove(object);
		modified |= result;
		return result;
	}


	@Override
	public boolean removeAll(Collection collection) {
		boolean result = super.removeAll(collection);
		modified |= result;
		return result;
	}


	@Override
	public boolean retainAll(Collection collection) {
		boolean result = super.retainAll(collection);
		modified |= result;
		return result;
	}


	@Override
	public Object set(int idx, Object element) {
		modified = true;
		return super.set(idx, element);
	}

}
