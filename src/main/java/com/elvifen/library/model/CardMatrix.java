package com.elvifen.library.model;

import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;

import java.io.Serializable;
import java.util.ArrayList;

import javax.inject.Inject;

/**
 * The grid of a browse page: a fixed number of columns (the layout's cellsPerRow) and as many rows
 * as the placed cards need. LayoutAlgorithm places cards into it; each placed card occupies the
 * cells its template spans (a template width of -1 spans every column).
 *
 * Cards are numbered in the order they were added, which is the order the CardAdapter shows them.
 * The matrix is stored with its Collection as a serialized blob, so it and its cards are
 * Serializable; the cards-added signal is not stored and is made again when first asked for.
 */
public class CardMatrix implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Inject static SignalFactory _signalFactory;

	/**
	 * A cell position in the matrix. LayoutAlgorithm moves the matrix's next paging index through
	 * these public fields.
	 */
	public static class MatrixIndex implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int row;
		public int column;

		public MatrixIndex(int row, int column)
		{
			this.row = row;
			this.column = column;
		}

		@Override
		public String toString()
		{
			return "(" + row + ", " + column + ")";
		}
	}

	private final int _width;

	/** Cards in the order they were added. */
	private final ArrayList<Card> _cards = new ArrayList<Card>();

	/** One array of _width cells per row; a cell holds the card covering it, or null. */
	private final ArrayList<Card[]> _rows = new ArrayList<Card[]>();

	/** Where the next flowing card starts searching. LayoutAlgorithm advances it in place. */
	private final MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);

	private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal;

	public CardMatrix(int width)
	{
		_width = width;
	}

	public int getWidth()
	{
		return _width;
	}

	/** The number of rows that hold at least part of a card. */
	public synchronized int getHeight()
	{
		return _rows.size();
	}

	public synchronized int getCount()
	{
		return _cards.size();
	}

	/** The card added at that position (0 is the first card added). */
	public synchronized Card get(int position)
	{
		return _cards.get(position);
	}

	/**
	 * The live index from which flowing cards are placed. It is the matrix's own object, so moving it
	 * moves where the next apply starts.
	 */
	public MatrixIndex getNextPagingIndex()
	{
		return _nextPagingIndex;
	}

	/**
	 * True if every cell the card would cover, with its top left corner at (row, column), lies inside
	 * the matrix width and is free. Rows below the current height are free.
	 */
	public synchronized boolean canFit(int row, int column, Card card)
	{
		int cardWidth = getCardWidth(card);
		int cardHeight = card.getTemplate().getHeight();

		if (row < 0 || column < 0 || column + cardWidth > _width)
		{
			return false;
		}

		for (int r = row; r < row + cardHeight && r < _rows.size(); r++)
		{
			Card[] cells = _rows.get(r);
			for (int c = column; c < column + cardWidth; c++)
			{
				if (cells[c] != null)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Places the card with its top left corner at (row, column): the cells it covers are taken, the
	 * card gets the next position and records its location.
	 */
	public synchronized void add(int row, int column, Card card)
	{
		int cardWidth = getCardWidth(card);
		int cardHeight = card.getTemplate().getHeight();

		while (_rows.size() < row + cardHeight)
		{
			_rows.add(new Card[_width]);
		}

		for (int r = row; r < row + cardHeight; r++)
		{
			Card[] cells = _rows.get(r);
			for (int c = column; c < column + cardWidth && c < _width; c++)
			{
				cells[c] = card;
			}
		}

		card.setLocation(new MatrixIndex(row, column));
		_cards.add(card);
	}

	/** Removes every card and starts placing from the first cell again. */
	public synchronized void clear()
	{
		_cards.clear();
		_rows.clear();
		_nextPagingIndex.row = 0;
		_nextPagingIndex.column = 0;
	}

	/**
	 * Tells the listeners that an apply has finished, passing the position of the last card (-1 when
	 * the matrix is empty). Listeners treat every position after the ones they know, up to that one,
	 * as inserted.
	 */
	public void notifyApplyDone()
	{
		int lastPosition;
		SignalFactory.SignalImpl<Integer> signal;
		synchronized (this)
		{
			lastPosition = _cards.size() - 1;
			getCardsAddedSignal();
			signal = _cardsAddedSignal;
		}
		signal.dispatch(lastPosition);
	}

	public synchronized Signal<Integer> getCardsAddedSignal()
	{
		if (_cardsAddedSignal == null)
		{
			_cardsAddedSignal = _signalFactory.createSignal();
		}
		return _cardsAddedSignal;
	}

	private int getCardWidth(Card card)
	{
		int width = card.getTemplate().getWidth();
		return width == -1 ? _width : width;
	}
}
