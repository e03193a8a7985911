package com.elvifen.library.utils;

import java.util.Iterator;
import java.util.List;

/**
 * A special iterator that can go in a variety of traversal orders.
 *
 * @param <T> the class type of the object this iterator can work with
 */
public class DpsIterator<T> implements Iterator<T>
{
   /**
    * Example with a list of size 5 and start 2, no wrap. OUTWARD_LOW_INDEX_FIRST yields 2,1,3,0,4,
    * and OUTWARD_HIGH_INDEX_FIRST yields 2,3,1,4,0.
    */
   private final int _firstInitialIndex;
   private final int _lastInitialIndex;
   private final TraversalType _traversalType;
   private int _currentIndex = 0;
   private int _backwardCounter = 0;
   private int _forwardCounter = 0;
   private int _numIterations = 0;
   private final List<T> _list;
   private final boolean _wrapsAround;

   /**
    * The traversal type, based on ascending or descending order. The basic assumption are 0 is before 1 which is before 2...
    */
   public static enum TraversalType {
      /**
       * Walks outward alternating sides, high index is visited before low index in each pair.
       */
      OUTWARD_HIGH_INDEX_FIRST,

      /**
       * Walks outward alternating sides, high index is visited after low index in each pair.
       */
      OUTWARD_LOW_INDEX_FIRST,
      ;
   }

   /**
    * Iterator that traverses a double-ended list outward from the starting range. An exception will be thrown if the list is null
    * or if a non-empty list does not contain the given indices.
    *
    * @param list The list you will be iterating over.
    * @param firstInitialIndex The first index of the starting range.
    * @param lastInitialIndex The last index of the starting range.
    * @param traversalType Specifies if hiIndex or lowIndex order each side of the node.
    * @param wrapsAround If set to true, indices beyond either end of the list continue from the other end rather than
    *                    being skipped.
    */
   private DpsIterator (List<T> list, int firstInitialIndex, int lastInitialIndex, TraversalType traversalType, boolean wrapsAround)
   {
      if (list == null)
          throw new IllegalArgumentException("List must not be null");

       // An empty list skips the checks. hasNext is then false for any start index, so nothing is
       // yielded.
       if (!list.isEmpty()){
           if (firstInitialIndex < 0 || firstInitialIndex >= list.size())
               throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());

           if (lastInitialIndex < 0 || lastInitialIndex >= list.size())
               throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());

           if (lastInitialIndex < firstInitialIndex)
               throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " + firstInitialIndex);
       }

       _firstInitialIndex = firstInitialIndex;
       _lastInitialIndex = lastInitialIndex;
      _list = list;
      _currentIndex = _backwardCounter = _firstInitialIndex;
      _forwardCounter = _lastInitialIndex;
      _traversalType = traversalType;
      _wrapsAround = wrapsAround;
   }

   /**
    * Iterator that traverses a double-ended list outward from the starting location. An exception will be thrown if the list is null
    * or if a non-empty list does not contain the given index.
    *
    * @param list The list you will be iterating over.
    * @param initialIndex The index you want to start going from.
    * @param traversalType Specifies if hiIndex or lowIndex order each side of the node.
    * @param wrapsAround If set to true, indices beyond either end of the list continue from the other end rather than
    *                    being skipped.
    */
   public DpsIterator (List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround)
   {
      this(list, initialIndex, initialIndex, traversalType, wrapsAround);
   }

   @Override
   public boolean hasNext()
   {
      // An index of -1 or list.size() marks the end of the traversal.
      return _currentIndex >= 0 && _currentIndex < _list.size();
   }

   @Override
   public T next()
   {
      // There is no hasNext check; an exhausted index goes straight to list.get.
      T next = _list.get(_currentIndex);
      // Indices inside the starting range are walked upward one at a time. With a single start
      // index this branch is never taken.
      if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex){
         _currentIndex++;
      } else {
         switch (_traversalType)
         {
         case OUTWARD_LOW_INDEX_FIRST:
         case OUTWARD_HIGH_INDEX_FIRST:
            // Capping the step count at the list size guarantees the traversal ends, even when
            // indices wrap around.
            _currentIndex = (_numIterations >= _list.size() - 1) ? -1 : getNextIndex();
            break;
         default:
            throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
         }
      }

      return next;
   }

   private int getNextIndex()
   {
      int retVal;
      switch (_traversalType)
      {
      case OUTWARD_LOW_INDEX_FIRST:
         // The parity of the step count alternates the sides. The post-increment makes the first
         // step go to the low side here and to the high side below.
         retVal = (_numIterations++ % 2 == 0) ? --_backwardCounter : ++_forwardCounter;
         break;
      case OUTWARD_HIGH_INDEX_FIRST:
         retVal = (_numIterations++ % 2 == 0) ? ++_forwardCounter : --_backwardCounter;
         break;
      default:
         throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
      }

      if (retVal < 0) {
         //pushing back forward because we are about to go beyond 0.
         if (_wrapsAround)
         {
            retVal = retVal + _list.size();
         } else {
            // Without wrapping, the exhausted side hands its step to the other side, which is then
            // walked consecutively. Example: size 5, start 0 yields 0,1,2,3,4.
            retVal = ++_forwardCounter;
         }
      } else if (retVal >= _list.size())
      {
         if (_wrapsAround)
         {
            retVal = retVal % _list.size();
         } else {
            retVal = --_backwardCounter;
         }
      }
      return retVal;
   }

   @Override
   public void remove()
   {
      throw new UnsupportedOperationException("Remove is not implemented.");
   }

   /**
    * Returns -1 once the traversal is exhausted.
    */
   public int getIndexOfNextItem() {
      return hasNext() ? _currentIndex : -1;
   }
}
