package com.elvifen.library.model.vo;

import com.elvifen.library.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor {
	/**
	 * Unlike the other flags here, isSearch starts false, so it can be read without a null check.
	 */
	public Boolean isSearch = false;
	public String searchKeyword = null;
	/* Type of the opening activity/content */
	public String openTo = null;
	/* State of download */
	public Boolean allowDownload = null;
	/* Indicates wheather it is a magazine issue or not */
	public Boolean isIssue = null;
	/*
	 * The user selectable maximum number of collections or articles that can be
	 * simultaneously downloaded.
	 */
	public Integer maxSize = null;
	/* Indicates wheather we can navigate horizontally */
	public Boolean horizontalNavigation = null;
	/* Stored position on this page */
	public String readingPosition = null;
	/* List of elements under this descriptor */
	public ElementsDescriptor elements = null;
	/* Layout of this descriptor */
	public LayoutDescriptor layout = null;
	/* List of card templates used in this descriptor */
	public List<CardTemplateDescriptor> cardTemplates = null;
	/*
	 * Map containing the associated collections and their associated product id
	 * or issue id of this collection
	 */
	public HashMap<String, String> restrictedCollectionMap = null;

	public ContentVisibilityResponse contentVisibilityResponse = null;

	/**
	 * True only once a content visibility response is attached. The response's contents are not
	 * examined here.
	 */
	public boolean isFilterable() {
		return (contentVisibilityResponse != null);
	}

}
