package com.elvifen.library.collectionview.controller;

import com.elvifen.library.model.ScrollPosition;
import com.elvifen.library.model.joins.CollectionElement;

import java.util.Stack;

/**
 * Class managing back stack logic.
 */
public class BackStackManager {
	
	private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();
	
	/**
	 * Holds a single entry (stack element).
	 */
	public static class BackStackEntry {
		
		private final CollectionElement _element;
		private final ScrollPosition	_articlePosition;
		
		public BackStackEntry(final CollectionElement element, final ScrollPosition articlePosition) {
			_element 		= element;
			_articlePosition = articlePosition;
		}
		
		public CollectionElement getElement() {
			return _element;
		}
		
		public ScrollPosition getArticlePosition() {
			return _articlePosition;
		}
	}
	
	/**
	 * Size limit of the stack, beyond which the oldest elements are dropped.
	 */
	private static final int BACK_BUFFER = 25;
	
	/**
	 * Push an element to the stack. If the stack exceeds its capacity, the oldest element will be removed.
	 */
	public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePosition) {
		// Only one entry is trimmed, and only when the stack is already full before the push. The stack
		// therefore settles at BACK_BUFFER entries.
		if (_backStacks.size() >= BACK_BUFFER){
			 // Index 0 is the bottom of the Stack, so the oldest entry goes.
			 _backStacks.remove(0);
		}
		BackStackEntry entry = new BackStackEntry(element, articlePosition);
		
		_backStacks.push(entry);
	}
	
	/**
	 * Return and remove an entry from the stack.
	 * 
	 * @return The removed BackStackEntry instance, or null if the stack is empty.
	 */
	public synchronized BackStackEntry popFromBackStack() {
		// An empty stack yields null instead of throwing EmptyStackException.
		BackStackEntry result = null;
		if(!_backStacks.empty()) {
			result = _backStacks.pop();
		}
		return result;
	}
	
	/**
	 * Clear the stack.
	 */
	public synchronized void clear() {
		_backStacks.clear();
	}
}
