package com.elvifen.library.model.vo;

import java.util.Map;

/**
 * Stays null, rather than an empty map, when no down samples were given.
 */
public class DownSamplesLinkDescriptor {
	/*
	 * List of images with different sizes and their urls
	 */
	public Map<Integer, String> downSamples = null;
}
