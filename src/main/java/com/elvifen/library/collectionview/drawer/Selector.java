package com.elvifen.library.collectionview.drawer;

import com.elvifen.library.signal.SignalFactory;

/**
 * Selector broadcasts whenever you change the selection, so long as it changes to a different value.
 */
public class Selector<T>
{
	private T _selection;
	private final SignalFactory.SignalImpl<T> _changeSignal;

	public Selector(SignalFactory factory)
	{
		_selection = null;
		_changeSignal = factory.createSignal();
	}

	public boolean isSelected(T selection) 
	{
		return selection != null && selection.equals(_selection);
	}
	
	public void setSelection(T selectionContext)
	{
		// Compares by reference. An equal but distinct object still dispatches, while isSelected()
		// uses equals(). Setting null from non-null dispatches null.
		if (selectionContext!=_selection)
		{
			_selection = selectionContext;
			_changeSignal.dispatch(_selection);
		}
	}

	public T getSelection()
	{
		return _selection;
	}
}
