package com.elvifen.library.model.vo;

import java.util.Map;

public class LinkDescriptor {

	public String href = null;
	public String name = null;
	/*
	 * This is a type to parse group XML elements
	 */
	public DownSamplesLinkDescriptor downSamplesDescriptor = null;

	/**
	 * Null when nothing beyond href and name was stored.
	 */
	public Map<String, Object> otherData = null;
}
