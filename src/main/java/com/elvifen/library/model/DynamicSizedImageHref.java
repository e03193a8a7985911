package com.elvifen.library.model;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.DownSamplesLinkDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DynamicSizedImageHref implements Serializable
{

	private static final long serialVersionUID = 1L;

	public static String WIDTH = "width";
	public static String HEIGHT = "height";

	/* Default URL which can hold any size of image*/
	private String _defaultHref = null;
	/* Image dimensions, -1 when they are not known */
	private int _width = -1;
	private int _height = -1;

	/* Down-sampled hrefs keyed by sample size. Being a tree map, the entries are *
	 * ordered by ascending sample size, so the smallest size is the first entry. */
	private Map<Integer, String> _downSampledList = new TreeMap<>();
	private Float _ratio = null;

	public DynamicSizedImageHref(LinkDescriptor linkDescriptor)
	{
		_defaultHref = linkDescriptor.href;

		// Both dimensions are needed; if either is missing, both stay at -1. parseInt throws
		// NumberFormatException on a non-numeric value.
		if (linkDescriptor.otherData != null && linkDescriptor.otherData.containsKey(WIDTH) && linkDescriptor.otherData.containsKey(HEIGHT)) {
			_width = Integer.parseInt((String) linkDescriptor.otherData.get(WIDTH));
			_height = Integer.parseInt((String) linkDescriptor.otherData.get(HEIGHT));
		}

		DownSamplesLinkDescriptor dd = linkDescriptor.downSamplesDescriptor;
		if (dd != null && !dd.downSamples.isEmpty()) {
			for(Map.Entry<Integer, String> entry: dd.downSamples.entrySet()) {
				_downSampledList.put(entry.getKey(), entry.getValue());
			}
		}


	}

	/* Serialized Version for DynamicSizedImageHref */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
		// readObject must read the values in exactly this order. _ratio is not written and is
		// recomputed on first use.
		out.writeLong(serialVersionUID);
		out.writeObject(_defaultHref);
		out.writeInt(_width);
		out.writeInt(_height);
		out.writeObject(_downSampledList);
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The value is read only to advance the stream.
		in.readLong(); /* Get the version first */

		_defaultHref = (String) in.readObject(); /* Get the default href */
		_width = in.readInt(); /* Width */
		_height = in.readInt(); /* Height*/
		_downSampledList = (TreeMap<Integer, String>) in.readObject(); /* Down Sampled List */
	}

	/* Gets the default href of the image */
	public String getDefaultHref()
	{
		return _defaultHref;
	}

	/**
	* Uses the width, height and optimized percent of the item to go through the down sampled list, *
	* which is a tree map keyed by the sample size of the image, and returns the first *
	* url whose dimensions are both at least the optimized dimensions *
	* for which the image is to be fetched. If no down sample fits, the default href is returned.
	*/
	public String getHrefForSize(int width, int height, float optimizedPercent)
	{
		// For example, 1000x500 at 0.5 gives 500x250.
		int optimizedWidth = Math.round(width * optimizedPercent);
		int optimizedHeight = Math.round(height * optimizedPercent);

		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Requesting URL value to get image with width: %d height: %d optimizedPercent: %.2f", width, height, optimizedPercent);
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Looking for image with optimizedWidth: %d optimizedHeight %d", optimizedWidth, optimizedHeight);

		/* Return the sized image */
		for (Map.Entry<Integer, String> downSample : _downSampledList.entrySet())
		{
			int downSampleWidth, downSampleHeight;

			// For a landscape image the sample size is its width, otherwise it is its height
			if(isImageLandscape()) {

				// For a 1600x900 image the ratio is about 1.78, so key 800 gives 800x450. For
				// 600x900 it is about 0.67, so key 450 gives 300x450.
				downSampleWidth = downSample.getKey();
				downSampleHeight = (int) (downSample.getKey() / getImageRatio());

			} else {

				downSampleWidth = (int) (downSample.getKey() * getImageRatio());
				downSampleHeight = downSample.getKey();
			}

			// Keys ascend, so the smallest sample that covers both dimensions wins.
			if(downSampleWidth >= optimizedWidth && downSampleHeight >= optimizedHeight) {

				DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Found image size that fits our criteria: %dx%d", downSampleWidth, downSampleHeight);
				return downSample.getValue();

			} else {

				DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Rejecting image size: %dx%d", downSampleWidth, downSampleHeight);
			}
		}

		/* Could not find a match in the list or downsampled list does not exist */
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Could not find an optimal image so just going with the default.");
		return _defaultHref;
	}

	public List<String> getHrefsForAllSizes() {
		List<String> list = new ArrayList<String>(_downSampledList.size() + 1);

		// The default comes first, then the samples in ascending size order.
		list.add(_defaultHref);
		list.addAll(_downSampledList.values());

		return list;
	}

	@Override
	public String toString()
	{
		String ret = "Size : "+_width+"x"+_height+"\n" +
				     "Default : "+_defaultHref;
		for (Map.Entry<Integer, String> downSample : _downSampledList.entrySet())
		{
			ret = ret.concat("\n"+downSample.getKey()+" : "+downSample.getValue());
		}

		return ret;
	}

	/* Returns image ratio */
	private float getImageRatio() {
		// Computed once per instance. Unknown or non-positive dimensions give 1, treating the
		// image as square.
		if (null == _ratio) {
			_ratio = 1f;
			if (_width > 0 && _height > 0) {
				_ratio = (float)_width / (float)_height;
			}
		}

		return _ratio;
	}

	private boolean isImageLandscape() {
		// Equal or unknown (-1) dimensions count as not landscape.
		return _width > _height;
	}
}
