package com.elvifen.library.model;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.joins.CollectionElement;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * One card of a browse page: a collection element as LayoutAlgorithm places it in a CardMatrix. Its
 * size comes from the element's card template; its location is the matrix cell of its top left
 * corner, recorded when the matrix takes it (island cards carry theirs in beforehand).
 *
 * A card is stored inside its serialized CardMatrix, so it keeps only the collection element's id
 * and loads the element again from the database when first asked after being read back.
 */
public class Card implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int _collectionElementId;

	private transient CollectionElement _collectionElement;

	private CardMatrix.MatrixIndex _location = null;

	public Card(CollectionElement collectionElement)
	{
		_collectionElement = collectionElement;
		_collectionElementId = collectionElement.getId();
	}

	public CollectionElement getCollectionElement()
	{
		synchronized (this)
		{
			if (_collectionElement == null)
			{
				synchronized (CollectionElement.DATABASE_LOCK)
				{
					try
					{
						_collectionElement = CollectionElement.getDao().queryForId(_collectionElementId);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the CollectionElement of a Card");
					}
				}
			}
			return _collectionElement;
		}
	}

	public ContentElement<?> getContentElement()
	{
		CollectionElement element = getCollectionElement();
		return element != null ? element.getContentElement() : null;
	}

	public CardTemplate getTemplate()
	{
		CollectionElement element = getCollectionElement();
		return element != null ? element.getCardTemplate() : null;
	}

	/** The matrix cell of the card's top left corner, or null before it is placed. */
	public CardMatrix.MatrixIndex getLocation()
	{
		return _location;
	}

	void setLocation(CardMatrix.MatrixIndex location)
	{
		_location = location;
	}

	/**
	 * Cards are equal when they show the same collection element: the same stored row, or, for an
	 * element not stored yet, the same element object.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Card))
		{
			return false;
		}
		Card other = (Card) o;
		if (_collectionElementId != 0 || other._collectionElementId != 0)
		{
			return _collectionElementId == other._collectionElementId;
		}
		return getCollectionElement() == other.getCollectionElement();
	}

	@Override
	public int hashCode()
	{
		return _collectionElementId != 0 ? _collectionElementId : System.identityHashCode(getCollectionElement());
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The element may have been stored (and given its id) after this card was made. The stored
		// id is written without changing this card's own, so its hash code stays the same.
		int collectionElementId = _collectionElementId;
		synchronized (this)
		{
			if (_collectionElement != null && _collectionElement.getId() != 0)
			{
				collectionElementId = _collectionElement.getId();
			}
		}
		ObjectOutputStream.PutField fields = out.putFields();
		fields.put("_collectionElementId", collectionElementId);
		fields.put("_location", _location);
		out.writeFields();
	}

	@Override
	public String toString()
	{
		return "[Card " + _collectionElementId + " at " + _location + "]";
	}
}
