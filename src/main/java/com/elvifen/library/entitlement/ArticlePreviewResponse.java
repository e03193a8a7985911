/*
 * Carries article-preview quota data on top of EntitlementResponse; every field is public and
 * starts as off, zero, null or an empty set.
 */
package com.elvifen.library.entitlement;

import java.util.HashSet;
import java.util.Set;

public class ArticlePreviewResponse extends EntitlementResponse
{
	public boolean				enabled					= false;

	public String				period					= null;
	public int					threshold				= 0;
	public long					nextPeriodStart			= 0;

	public int					remainingPreviews		= 0;
	public Set<String>			consumedPreviews		= new HashSet<String>();
}
