/*
 * Synchronized FIFO linked list of non-null objects: enqueue appends at the tail and wakes all
 * waiters, while dequeue and dequeueArray take from the head, waiting up to five seconds and
 * returning null on timeout or interruption.
 */
package com.hp.asd.mpmu.util;

public class Queue {
	private int m_numElements;
	private Node m_head = null, m_tail = null;
	
	public Queue() {
		m_numElements = 0;
	}
	
    public synchronized void clear() {
    	m_head = m_tail = null;
    	m_numElements = 0;
    }
	
	public synchronized Object dequeue() {
		while (m_numElements == 0) {
			try {
				wait(5000); // time out wait
				// Gives up after one wait, even if woken because another consumer took the item
				// first.
				if (m_numElements == 0)
					return null;
			} catch (InterruptedException i) {
				return null;
			}
		}
		Object result = null, ele = m_head.m_value;
		m_head = m_head.m_next;
		if (m_head == null) m_tail = null;
		m_numElements--;
		return ele;
	}
	
	public synchronized void enqueue(Object item) {
		// Rejecting null keeps a null from dequeue meaning only that no item came.
		if (item == null) throw (new IllegalStateException("Item is of a null value."));
		Node insert = new Node(item, null);
		if (m_numElements == 0)
			m_head = insert;
		else
			m_tail.m_next = insert;
		m_tail = insert;
		m_numElements++;
		notifyAll();
	}
	
	public synchronized boolean isEmpty() {
		return (m_numElements == 0);
	}
	
	public synchronized int size() {
		return m_numElements;
	}
	
	public synchronized Object[] dequeueArray() {
		while (m_numElements == 0) {
			try {
				wait(5000); // time out wait
				if (m_numElements == 0)
					return null;
			} catch (InterruptedException i) {
				return null;
			}
		}
		Object[] result = new Object[m_numElements];
		while (m_numElements != 0) {
			// Slot length minus remaining fills the array in order: three items go to slots 0, 1,
			// 2.
			result[result.length - m_numElements] = m_head.m_value;
			m_head = m_head.m_next;
			if (m_head == null) m_tail = null;
			m_numElements--;
		}
		return result;
	}

	private class Node {
		private Object m_value = null;
		private Node m_next = null;
		private Node() { }
		private Node(Object value, Node next) {
			m_value = value;
			m_next = next;
		}
	}
}
