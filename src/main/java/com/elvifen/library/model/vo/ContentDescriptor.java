/*
 * Abstract base holding the descriptive fields shared by content entries: titles, abstracts,
 * keywords, product ids, authorship, ad metadata, a sort value and an availability date. Every
 * field starts null, and nothing here checks them or gives them defaults.
 */
package com.elvifen.library.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentDescriptor extends EntityDescriptor {
	public String title = null;
	public String shortTitle = null;
	public String longAbstract = null;
	public String shortAbstract = null;
	public ArrayList<String> keywords = null;
	public List<String> productIds = null;
	public String department = null;
	public String category = null;
	public String author = null;
	public String authorUrl = null;
	public Boolean isAd = null;
	public String adType = null;
	public String adCategory = null;
	public String advertiser = null;
	public String importance = null;
	public String socialShareUrl = null;
	public String sortValue = null;
	public Date availabilityDate = null;
}
