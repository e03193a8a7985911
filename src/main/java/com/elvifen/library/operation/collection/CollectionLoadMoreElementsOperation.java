/*
 * Asks a signaling paged chunk to load more elements with the given option when the operation
 * runs.
 */
package com.elvifen.library.operation.collection;

import com.elvifen.library.operation.Operation;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void>
{
	private final ISignalingPagedChunk _elements;
  private final ISignalingPagedChunk.LoadMoreOption _option;

  public CollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option)
	{
		super(true);
		_elements = elements;
    _option = option;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// _key is inherited from Operation and passed to loadMore along with the stored option.
		_elements.loadMore(_key, _option);
	}
}
