package com.solvalio.viewer.cache;

import java.util.Vector;

/**
 * 
 * The goal of this data structure is to maintain the order of "recently-used", much
 * like a queue.  However, we also have to search through the queue to find items related to 
 * a particular page when it is time to delete them - it is not possible to guarantee that a page
 * is somewhere near the front (least recently used) of the queue, so that makes a queue less
 * appropriate because you can't remove an arbitrary index without shifting the entire contents
 * around.  An implementation with an array fixes that, but now insertion has to be handled
 * differently.  As opposed to inserting at the top (greatest index) and shifting the entire 
 * array for each push, we can treat the array like a stack with the end being the top (this
 * all makes sense when you think about it).  And by doing that, we only have to shift down 
 * as little as element at top until we find a NULL entry -- which in all likelihood isn't that many.
 * 
 * So, the item at the head of the queue is at index 0, and will therefore always be pushed off the end
 * of the array first.  The items near the end of the list are the more recently used items.
 *
 */
public class RecentSlots
{
	/**
	 * Index 0 is the least recently used entry and the last index is the most recent; null entries
	 * are free.
	 */
	protected Object [] slots;
	
	// remove + push to get ordering we needed (like a queue)
	public synchronized Object push(Object item)
	{
		synchronized(slots)
		{
			Object returnItem = null;
			
			// try to remove the item
			// if it exists, don't add again but place it properly
			if(!remove(item))
			{
				// Only a non-null value here means an item was pushed out. When the array is full,
				// index 0 is overwritten by the shift.
				int index = slots.length - 1;
				// find first NULL navigating from end
				while(index >= 1 && slots[index] != null)
				{
					index--;
				}
				
				if(index < 1)
				{
					returnItem = slots[0];
				}

				// shift down from the NULL entry, or from the head when no NULL entry was found
				for(int ii = (index < 1) ? 1 : index + 1; ii < slots.length; ii++)
				{
					slots[ii - 1] = slots[ii];
				}
				
				slots[slots.length - 1] = item;
			}
						
			return returnItem;
		}
	}
	
	/**
	 * Moves an existing item to the most recently used end and returns true. The array is left
	 * unchanged when the item is absent.
	 */
	public synchronized boolean remove(Object item)
	{
		synchronized(slots)
		{
			int index = -1;
			for(int ii = 0; ii < slots.length; ii++)
			{
				if(slots[ii] != null && slots[ii] == item)
				{
					index = ii;
					break;
				}
			}

			// shift the following items down and put the item at the end
			if(index > -1)
			{
				for(int ii = index + 1; ii < slots.length; ii++)
				{
					slots[ii - 1] = slots[ii];
				}
				
				slots[slots.length - 1] = item;
			}
			
			return index > -1;
		}
	}
	
	/**
	 * Nulls matching entries in place without compacting, so isFull reports free space afterwards.
	 */
	public synchronized void removeAll(Vector<Object> items)
	{
		for(Object ii : items)
		{
			for(int jj = 0; jj < slots.length; jj++)
			{
				if(slots[jj] == ii)
				{
					slots[jj] = null;
					break;
				}
			}
		}
		
	}
	
	public synchronized Object [] snapshot()
	{
		// The copy lets callers iterate without holding the lock while other threads change the
		// slots.
		return slots.clone();
	}
	
	public synchronized boolean isFull()
	{
		boolean isFull = true;
		for(int ii = 0; ii < slots.length; ii++)
		{
			if(slots[ii] == null)
			{
				isFull = false;
				break;
			}
		}
		
		return isFull;
	}
	
	public RecentSlots(int size)
	{
		slots = new Object[size];
	}
}
