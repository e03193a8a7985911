/*
 * Maps model entity objects to versioned media-type strings. getMimeType checks the entity's
 * runtime class and returns the matching public static constant, or null after logging an error
 * when nothing matches. The constants are static and not final, so a reassignment changes what
 * every later lookup returns.
 */
package com.elvifen.library.operation;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VersionedEntityMimeTypes
{
	public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
	public static String VIEW = "application/vnd.adobe.view+json; version=2";
	public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
	public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
	public static String ARTICLE = "application/vnd.adobe.article+json; version=2";
	public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
	public static String BANNER = "application/vnd.adobe.banner+json; version=1";
	public static String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
	public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
	public static String SEARCH = "application/vnd.adobe.search+json; version=2";
	public static String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";

	@Inject
	public VersionedEntityMimeTypes()
	{
	}

	/**
	 * The instanceof branches are tested top to bottom and the first match wins. An object that
	 * passes two of the checks therefore gets the earlier branch's type.
	 */
	public String getMimeType(Entity entity)
	{
		String mimeType = null;

		if (entity instanceof Publication)
		{
			mimeType = PUBLICATION;
		}
		else if (entity instanceof Collection)
		{
			// A Collection resolves to one of two types. If isSearch() is true it gets SEARCH,
			// "application/vnd.adobe.search+json; version=2"; otherwise it gets VIEW, the view
			// type at version 2.
			if (((Collection)entity).isSearch())
			{
				mimeType = SEARCH;
			}
			else
			{
				mimeType = VIEW;
			}
		}
		else if (entity instanceof Layout)
		{
			mimeType = LAYOUT;
		}
		else if (entity instanceof Article)
		{
			mimeType = ARTICLE;
		}
		else if (entity instanceof Banner)
		{
			mimeType = BANNER;
		}
		else if (entity instanceof DynamicBanner)
		{
			mimeType = DYNAMIC_BANNER;
		}
		else if (entity instanceof CardTemplate)
		{
			mimeType = CARD_TEMPLATE;
		}
		else
		{
			// A null entity fails every instanceof test and reaches this branch, so it logs null
			// as the class name and the method returns null.
			DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found: %s", (entity == null) ? null : entity.getClass().getSimpleName());
		}

		return mimeType;
	}
}
