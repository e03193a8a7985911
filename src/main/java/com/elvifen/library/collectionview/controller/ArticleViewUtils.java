package com.elvifen.library.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;

import com.elvifen.library.articlemodel.HtmlAsset;
import com.elvifen.library.articlemodel.LayoutType;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ArticleScrollPosition;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Tile;
import com.elvifen.library.model.enums.AccessState;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.vo.DynamicContentManifestDescriptor;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleViewUtils {
	
	@Inject
	BackgroundExecutor _executor;
	@Inject
	NetworkUtils	   _networkUtils;
	
	@Inject public ArticleViewUtils(){}

	/**
	 * Checks whether the element is an HTML article (either Jupiter or legacy HTML).
	 * 
	 * @param element The element that we want to launch an article viewer for.
	 * @return boolean true if the Article is an HTML-enabled article
	 */
	public boolean isHtmlArticle(ContentElement<?> element) {
		// Jupiter detection is tried first; either check alone is enough to treat the element as
		// HTML.
		return isJupiterHtmlArticle(element) || isLegacyHtmlArticle(element);
	}
	
	/**
	 * Returns whether the Article is served from PhoneGap or contains a Manifest for an HTML Content
	 * 
	 * @param element The element that we want to launch an article viewer for.
	 * @return boolean false if the Article does not have HTML content.
	 */
	public boolean isJupiterHtmlArticle(ContentElement<?> element) {
		boolean isHtml = false; // Assume false until proven otherwise
		
		if(element instanceof Article) {
			final Article article = (Article)element;
			
			if(article.isServedFromPhoneGap()) {
				isHtml = true;
			} else {
				final DynamicContentManifestDescriptor manifest = article.getManifest();
				if (manifest != null) {
					isHtml = manifest.isHtmlIndexType();
				}
			}
		}
		
		return isHtml;
	}
	
	/**
	 * Returns whether the Article contains only a single HTML Tile (the legacy way to represent HTML content).
	 * 
	 * @param element The element that we want to launch an article viewer for.
	 * @return boolean false if the Article does not have HTML content.
	 */
	public boolean isLegacyHtmlArticle(ContentElement<?> element) {
		boolean isHtml = false; // Assume false until proven otherwise
		
		if(element instanceof Article) {
			final Article article = (Article)element;
			
			final List<Tile> tiles = article.getTiles();
			// Legacy HTML means exactly one tile whose content is an HtmlAsset. Zero tiles or
			// several tiles are never legacy HTML, even if one of them holds HTML.
			isHtml = tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset;
		}
		
		return isHtml;
	}
	
	/**
	 * @param dynamicContent The content item to get the Uri for.
	 * @return Uri The URI to the Articles content, or null if it has no HTML content
	 */
	public Uri getDynamicContentHtmlUri(DynamicContent dynamicContent) {
		Uri uri = null;
		
		// Lookup order matters: the PhoneGap href wins, then a manifest index of type text/html,
		// then a single HTML tile. Files are resolved against getRoot(), and null is returned when
		// none of these apply.
		if (dynamicContent instanceof Article && ((Article) dynamicContent).isServedFromPhoneGap()) {
			uri = Uri.parse(dynamicContent.getContentHref());
		} else {
			final DynamicContentManifestDescriptor manifest = dynamicContent.getManifest();
			if (manifest != null && "text/html".equals(manifest.indexType)) {
				final File index = new File(dynamicContent.getRoot(), manifest.indexHRef);
				uri = Uri.fromFile(index);
			} else if (dynamicContent instanceof Article) {
				final List<Tile> tiles = ((Article) dynamicContent).getTiles();
				if (tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset) {
					final File index = new File(dynamicContent.getRoot(), tiles.get(0).content.source);
					uri = Uri.fromFile(index);
				}
			}
		}
		
		return uri;
	}
	
	/**
	 * Flip through the contents of a directory to verify what type of article it contains.
	 *
	 * @returns The DirectoryType for the top-level directory's contents
	 */
	public DirectoryType getSideloadedDirectoryType(final File file) {
		boolean hasJupiterManifest = false, hasFolioManifest = false;
		boolean hasArticleJupiterManifest = false, hasFolioJupiterManifest = false;
		// listFiles gives null for a non-directory or an I/O failure, which ends in NONE. The scan
		// goes only one level below the top directory, and name matches ignore case.
		final File[] files = file.listFiles();
		if(files != null) {
			
			for (final File subfile: files) {
				if(subfile != null) {
					if("manifest.xml".compareToIgnoreCase(subfile.getName()) == 0) {
						hasJupiterManifest = true;
					} else if("Folio.xml".compareToIgnoreCase(subfile.getName()) == 0) {
						hasFolioManifest = true;
					} else if(subfile.isDirectory()) {
						final File[] subFiles = subfile.listFiles();
						if(subFiles != null) {
							for(final File sub : subFiles) {
								if(sub != null) {
									if(hasFolioJupiterManifest == false && "Folio.xml".compareToIgnoreCase(sub.getName()) == 0) {
										hasFolioJupiterManifest = true;
									} else if(hasArticleJupiterManifest == false && "manifest.xml".compareToIgnoreCase(sub.getName()) == 0) {
										hasArticleJupiterManifest = true;
									}
								}
			        		}
			        	}
			        }
				}
			}
		}
		
		// A top-level manifest.xml wins over everything. A top-level Folio.xml counts as a folio
		// article only when no child directory also holds a Folio.xml. Any nested manifest.xml, or
		// Folio.xml at both levels, makes a collection.
		return hasJupiterManifest ? DirectoryType.JUPITER_ARTICLE :
					hasFolioManifest && hasFolioJupiterManifest == false ? DirectoryType.FOLIO_ARTICLE :
		        	hasArticleJupiterManifest || (hasFolioManifest && hasFolioJupiterManifest) ? DirectoryType.ARTICLE_COLLECTION :
					DirectoryType.NONE;
	}	
	
	/**
	 * A quick check to see if we should be running an expensive Update operation.
	 * 
	 * @param article The Article to check on
	 * @param collection The Collection containing the Article
	 * 
	 * @return boolean Whether we should be running an Update operation.
	 */
	public boolean needsUpdateOperation(final Article article, final Collection collection) {
		// A non-sideloaded shell always needs updating, whatever its entitlement.
		final boolean isShell = needsRefresh(article);
		
		if(isShell) {
			return true;
		}
		
		
		// needsSynchronousEntitlementRefresh runs first and always, because it may queue a
		// background refresh as a side effect. Swapping the operands would skip that refresh
		// whenever the article already needs no entitlement refresh.
		return needsSynchronousEntitlementRefresh(collection, article) && needsEntitlementRefresh(article);
	}
	
	/**
	 * Checks whether an element is a shell that was not sideloaded.
	 * 
	 * @param contentElement the element to check.
	 * 
	 * @return boolean True if the element is a shell and is not sideloaded
	 */
	public boolean needsRefresh(final ContentElement contentElement) {
		return contentElement.isShell() && !contentElement.isSideloaded();
	}
	
	/**
	 * Determines whether the entitlements of an element need refreshing
	 * @param contentElement -> Collection or Article to check on
	 * @return boolean -> if we should be running an operation
	 */
	public boolean needsEntitlementRefresh(final ContentElement contentElement) {
		if (contentElement instanceof Collection) {
			// The argument is true when the device is offline.
			if(contentElement.isEntitled(!_networkUtils.isOnline())) {
				return false;
			}
		} else if (contentElement instanceof Article
				&& contentElement.isSideloaded()) {
			return false;
		} else if (contentElement instanceof Article) {
			final Article article = (Article)contentElement;
			
			// Updating isn't needed for a Free article
			if(article.getAccessState() == AccessState.FREE) {
				return false;
			}
			
			return !contentElement.isEntitled(!_networkUtils.isOnline());
		} else {
			// Only Collection and Article are accepted.
			throw new IllegalArgumentException("Unexpected ContentElement " + contentElement);
		}

		// Reached only for a Collection that is not entitled.
		return true;
	}
	
	/**
	 * @param collection The Collection we're checking for an entitlement
	 * @param article The Article we're checking for Free status.
	 * 
	 * @return boolean true if the Collection needs to synchronously refresh its entitlements
	 */
	public boolean needsSynchronousEntitlementRefresh(final Collection collection, final Article article) {
		// Returns true only for a non-FREE article in a collection without an entitlement. The
		// FREE case queues a refresh and returns false without waiting for it.
		if(!collection.hasEntitlement()) {
			// Check if the article is FREE
			if(article.getAccessState() == AccessState.FREE) {
				// Article is FREE, so the collection's entitlements can be refreshed in the background
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
				
				_executor.execute(new Runnable() {
					
					@Override
					public void run() {
						collection.refreshEntitlements();
					}
				});
			} else {
				// Non-Free article and the Collection has no Entitlement, so refresh synchronously
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Given the pertinent elements, calculate the initial viewport offset.
	 * 
	 * @param collectionElement The CollectionElement corresponding to current article.
	 * @param article The current Article being viewed.
	 * @param unscaledPageGap The gap between pages in a vertical layout.
	 * 
	 * @return int The initial viewport offset
	 */
	public int calculateArticleOffset(final CollectionElement collectionElement, final Article article, final int unscaledPageGap) {
		int initialOffset = 0;
		
		// Null inputs, a missing scroll position or an article with no tiles all give offset 0.
		if (collectionElement == null || article == null) {
			return initialOffset;
		}
		
		// Get a reference to how we should scroll (if at all) through the Article.
		final ArticleScrollPosition scrollPosition = (ArticleScrollPosition)collectionElement.getScrollPosition();
		final List<Tile> tiles = article.getTiles();
		
		if (scrollPosition != null && !tiles.isEmpty()) {
			final boolean layoutIsHorizontal = article.getLayoutPolicy() == LayoutType.HORIZONTAL;
			
			if(scrollPosition.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
				// We need to determine pixel offset manually. First determine whether we're using a percentage or specific focus index
				int offsetFocusIndex = 0;
				// When a focus index is used, this value is taken as the fraction of that tile's
				// length. In percentage mode it is a 0–100 percent of the whole article.
				double percentOffset = scrollPosition.getFractionOffset();
				
				if (scrollPosition.isPercentage()) {
					int totalSize = 0;
					for (final Tile tile : tiles) {
						totalSize += layoutIsHorizontal ? tile.bounds.width() : tile.bounds.height();
					}
					
					// Example: tile heights 1000, 1000 and 500 give a total of 2500. At 50 percent
					// that is 1250px, which lands 250px into tile 1, so the fraction becomes 0.25.
					double pixelOffset = percentOffset / 100 * totalSize;
					
					for (final Tile tile : tiles) {
						final int dimension = layoutIsHorizontal ? tile.bounds.width() : tile.bounds.height();
						final double newPixelOffset = pixelOffset - dimension;
						// "<= 0" means the offset falls within this tile. pixelOffset then becomes
						// a fraction of it. If no tile breaks the loop (above 100 percent), the
						// index ends at tiles.size() and is clamped below.
						if (newPixelOffset <= 0) {
							percentOffset = pixelOffset / dimension;
							break;
						} else {
							pixelOffset = newPixelOffset;
							++offsetFocusIndex;
						}
					}
				} else {
					offsetFocusIndex = scrollPosition.getFocusIndex();
				}
				
				// An index of -1 or one past the end means the start of the last tile. Any other
				// negative index means the start of the first tile.
				if (offsetFocusIndex == -1 || offsetFocusIndex >= tiles.size()) {
					offsetFocusIndex = tiles.size() - 1;
					percentOffset = 0;
				} else if (offsetFocusIndex < 0) {
					offsetFocusIndex = 0;
					percentOffset = 0;
				}
				
				
				final Rect bounds = tiles.get(offsetFocusIndex).bounds;
				if(layoutIsHorizontal) {
					initialOffset = bounds.left + (int)Math.round(bounds.width() * percentOffset);
				} else {
					// Vertical layouts add offsetFocusIndex unscaled page gaps on top of the
					// tile bounds. Horizontal layouts use the bounds alone.
					initialOffset = bounds.top + (int)Math.round(bounds.height() * percentOffset) + offsetFocusIndex * unscaledPageGap;
				}
			} else {
				// Use the stored pixel offset as is
				initialOffset = scrollPosition.getPixelOffset();
			}
			
			
		}
		
		return initialOffset;
	}
	
	/**
	 * Used to describe the contents of a given directory when passed to #getSideloadedDirectoryType()
	 */
	public enum DirectoryType {
		ARTICLE_COLLECTION,
		FOLIO_ARTICLE,
		JUPITER_ARTICLE,
		NONE;
	}
}
