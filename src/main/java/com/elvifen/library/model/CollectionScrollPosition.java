package com.elvifen.library.model;

import com.google.common.base.Objects;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * The position in a collection's browse page or content view: a window of viewable element
 * indexes (left to right), the focused index and the name of the focused content. Only the name
 * and the indexes are serialized with the collection element; the chunk and the list of viewable
 * elements the indexes refer to are runtime values and are null after a database load (as they are
 * for a position built from a name only).
 */
public class CollectionScrollPosition extends ScrollPosition
{
    private static final long serialVersionUID = -2215061930474812458L;

    private final int _leftIndex;

    private final int _rightIndex;

    private final int _focusIndex;

    private final String _focusEntityName;

    private final transient ISignalingPagedChunk _chunk;

    private final transient List<CollectionElement> _viewableElements;

    /**
     * A position that only names the content to focus; the manager resolves it to indexes.
     */
    public CollectionScrollPosition(String focusEntityName)
    {
        this(0, 0, 0, focusEntityName, null, null);
    }

    public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName,
                                    ISignalingPagedChunk chunk, List<CollectionElement> viewableElements)
    {
        _leftIndex = leftIndex;
        _rightIndex = rightIndex;
        _focusIndex = focusIndex;
        _focusEntityName = focusEntityName;
        _chunk = chunk;
        _viewableElements = viewableElements;
    }

    public int getLeftIndex()
    {
        return _leftIndex;
    }

    public int getRightIndex()
    {
        return _rightIndex;
    }

    public int getFocusIndex()
    {
        return _focusIndex;
    }

    public String getFocusEntityName()
    {
        return _focusEntityName;
    }

    public ISignalingPagedChunk getChunk()
    {
        return _chunk;
    }

    public List<CollectionElement> getViewableElements()
    {
        return _viewableElements;
    }

    /**
     * Index of the first viewable element whose content has the given name, or -1.
     */
    public int getViewablePosition(String contentName)
    {
        if (_viewableElements != null && contentName != null)
        {
            for (int i = 0; i < _viewableElements.size(); i++)
            {
                CollectionElement element = _viewableElements.get(i);
                ContentElement<?> content = element.getContentElement();
                if (content != null && contentName.equals(content.getName()))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The viewable element at the index, or null when the index is outside the list or there is
     * no list.
     */
    public CollectionElement getElementAtViewableIndex(int index)
    {
        if (_viewableElements == null || index < 0 || index >= _viewableElements.size())
        {
            return null;
        }
        return _viewableElements.get(index);
    }

    public CollectionElement getFocusElement()
    {
        return getElementAtViewableIndex(_focusIndex);
    }

    @Override
    public boolean isValid()
    {
        return _leftIndex >= 0 && _leftIndex <= _focusIndex && _focusIndex <= _rightIndex;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof CollectionScrollPosition))
        {
            return false;
        }
        CollectionScrollPosition other = (CollectionScrollPosition) object;
        return equalsIntervalIndexWindow(other) && _focusIndex == other._focusIndex
                && Objects.equal(_focusEntityName, other._focusEntityName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(_leftIndex, _rightIndex, _focusIndex, _focusEntityName);
    }

    /**
     * True when the other position shows the same window of indexes.
     */
    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition sp)
    {
        if (!(sp instanceof CollectionScrollPosition))
        {
            return false;
        }
        CollectionScrollPosition other = (CollectionScrollPosition) sp;
        return _leftIndex == other._leftIndex && _rightIndex == other._rightIndex;
    }

    @Override
    public String toString()
    {
        return "CollectionScrollPosition[" + _leftIndex + ".." + _rightIndex + " focus=" + _focusIndex + " \"" + _focusEntityName + "\"]";
    }
}
