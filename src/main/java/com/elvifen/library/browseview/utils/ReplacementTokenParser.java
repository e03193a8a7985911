package com.elvifen.library.browseview.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ContentElement;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the text of a card template field from the card's content element. A field text holds
 * plain text and replacement tokens in double braces, e.g. "{{title}} by {{author}}". Each token is
 * replaced by that property of the content element; a missing value or an unknown token gives an
 * empty string. Dates are written in the device's medium date format.
 */
public class ReplacementTokenParser
{
	private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{\\{\\s*([A-Za-z]+)\\s*\\}\\}");

	public static String parseTokenString(String text, ContentElement<?> contentElement, Context context)
	{
		if (text == null)
		{
			return "";
		}

		Matcher matcher = TOKEN_PATTERN.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find())
		{
			String value = contentElement != null ? getTokenValue(matcher.group(1), contentElement, context) : null;
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : ""));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static String getTokenValue(String token, ContentElement<?> contentElement, Context context)
	{
		switch (token)
		{
			case "name":
				return contentElement.getName();
			case "title":
				return contentElement.getTitle();
			case "shortTitle":
				return contentElement.getShortTitle();
			case "abstract":
			case "longAbstract":
				return contentElement.getAbstract();
			case "shortAbstract":
				return contentElement.getShortAbstract();
			case "author":
				return contentElement.getAuthor();
			case "category":
				return contentElement.getCategory();
			case "department":
				return contentElement.getDepartment();
			case "advertiser":
				return contentElement.getAdvertiser();
			case "importance":
				return contentElement.getImportance();
			case "version":
				return contentElement.getVersion();
			case "published":
				return formatDate(contentElement.getPublished(), context);
			case "modified":
				return formatDate(contentElement.getModified(), context);
			case "availabilityDate":
				return formatDate(contentElement.getAvailabilityDate(), context);
			default:
				DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Unknown replacement token: %s", token);
				return null;
		}
	}

	private static String formatDate(Date date, Context context)
	{
		return date != null ? DateFormat.getMediumDateFormat(context).format(date) : null;
	}
}
