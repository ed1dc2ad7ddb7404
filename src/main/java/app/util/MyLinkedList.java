/*
 * Keeps an intrusive doubly linked list: elements extend NodeItem and carry their own prev and
 * next links, while the list tracks both ends and a count.
 */
package app.util;

public class MyLinkedList<T extends MyLinkedList.NodeItem> 
{
	public static class NodeItem
	{
		public NodeItem prev;
		public NodeItem next;
	}
	
	protected NodeItem firstItem = null;
	protected NodeItem lastItem = null;
	protected int count = 0;
	
	public void clear()
	{
		firstItem = null;
		lastItem = null;
		count = 0;
	}
	
	/**
	 * iItem must currently belong to this list. Its own prev and next links are not cleared after
	 * unlinking.
	 */
	public void remove(NodeItem iItem)
	{
		if(iItem.prev == null)	firstItem = iItem.next;
		else					iItem.prev.next = iItem.next;
		if(iItem.next == null)	lastItem = iItem.prev;
		else					iItem.next.prev = iItem.prev;
		
		--count;
	}
	
	/**
	 * Appends at the tail and overwrites iItem's links, so an item already in a list must be
	 * removed from it first.
	 */
	public void add(NodeItem iItem)
	{
		if(firstItem == null)
		{
			firstItem = iItem;
			lastItem = iItem;
			iItem.prev = null;
			iItem.next = null;
		}
		else
		{
			lastItem.next = iItem;
			iItem.prev = lastItem;
			iItem.next = null;
			lastItem = iItem;
		}
		++count;
	}
	
	public int size()	{ return count; }
	
	@SuppressWarnings("unchecked")
	public T getFirst()
	{
		return (T)firstItem;
	}
	
	@SuppressWarnings("unchecked")
	public T getLast()
	{
		return (T)lastItem;
	}
	
	public boolean isEmpty()	{ return (firstItem == null); }
}
