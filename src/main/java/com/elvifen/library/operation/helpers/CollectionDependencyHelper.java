/*
 * Brings a collection descriptor's dependencies up to date: its elements list, its layout and, on
 * request, the visibility of restricted content. When the descriptor already holds both elements
 * and layout, the layout is persisted directly and only the optional visibility check is run.
 * Otherwise, elements and layout are fetched on the background executor alongside that check. Each
 * task stores its result or failure in an AtomicReference and counts down a shared latch. The
 * caller waits on the latch, then either rethrows the recorded failure or copies the results into
 * the descriptor. For top-level collections, it finally makes sure the first viewable element is
 * refreshed.
 */
package com.elvifen.library.operation.helpers;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.ContentVisibilityResponse;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.ContentDescriptor;
import com.elvifen.library.model.vo.ElementsDescriptor;
import com.elvifen.library.model.vo.LayoutDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.operation.refresh.EntityRefreshOperation;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

/**
 * A helper class to handle refreshing collection dependencies
 *
 * Designed to handle Elements, Layout, and Content Visibility
 *
 */
@Singleton
public class CollectionDependencyHelper {

	/**
	 * The injected fields are package-private so the injection adapter in this package can assign
	 * them after construction; they are still null inside the constructor.
	 */
	@Inject
	EntityFactory _entityFactory;

	@Inject
	EntityDeliveryServiceParser _entityParser;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	HttpUtils _httpUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	EntitlementService _entitlementService;

    @Inject
    EntitlementHelper _entitlementHelper;

	@Inject
	public CollectionDependencyHelper(){ }

	/**
	 * Handles requesting/persisting collection's elements and layout as well as elements contained in
	 * TLC's elements
	 *
	 * @param desc
	 * @param collection
     * @param isTopLevelCollection
     * @param shouldCheckForContentVisibility
	 * @throws Exception
	 */
	public void updateDependencies(final CollectionDescriptor desc, final Collection collection, final boolean isTopLevelCollection, final boolean shouldCheckForContentVisibility) throws Exception {

		// Create count down latch to make multiple asynchronous calls to get collection data
		//	and wait until each asynchronous call is complete
        boolean shouldCheckForElementsAndLayout = true;
		// Only when both elements and layout are embedded is fetching skipped; if either one is
		// missing, both are fetched.
		if ( desc.elements != null && desc.layout != null ) {
			desc.isShell = false;
			shouldCheckForElementsAndLayout = false;

			/* add in the card data from the collection */
			if ( desc.cardTemplates != null )  {
				// Card templates are copied onto the layout descriptor before the entity is built,
				// so the persisted layout carries them.
				desc.layout.cardTemplates = desc.cardTemplates;
				desc.layout.isShell = false;
			}

			Layout layout = this._entityFactory.getOrCreateLayout(desc.layout);
			layout.persist();
		}

		// One count per task started. For example, a visibility check plus fetching gives 1 + 2 =
		// 3, while an embedded descriptor without a check gives 0, so await returns at once.
		CountDownLatch latch = new CountDownLatch((shouldCheckForContentVisibility ? 1 : 0) + (shouldCheckForElementsAndLayout ? 2 : 0));

		// initialize the reference to store the updated collection data
		final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<>();
		final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<>();
		// A single slot for failures: if more than one task fails, only the last value set is kept
		// and rethrown.
		final AtomicReference<Exception> exception = new AtomicReference<>();

        if (shouldCheckForElementsAndLayout) {
            // Links are checked only when fetching, and this throws before any task starts, so the
            // latch is never awaited.
            if (desc.links == null) {
                throw new Exception("No links in Collection descriptor.");
            }

            // Either link may be absent; the matching task then does nothing except count down.
            final LinkDescriptor elementsLink = desc.links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");

            // Get Elements
            this._executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
                    try {
                        if (elementsLink != null) {
                            String url = _settingsService.createDeliveryUrl(elementsLink.href);
                            String mimetype = VersionedEntityMimeTypes.VIEW_ELEMENTS;

                            EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, collection, mimetype);

                            ResponseBody body = tokenResponse.response.body();
                            try {
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
                                // Success needs both a 2xx status and a content type valid for the
                                // elements MIME type; a 200 with the wrong type still records a
                                // failure carrying the status code.
                                if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimetype)) {
                                    elementsDesc.set(_entityParser.parseElements(body.byteStream()));
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                } else {
                                    exception.set(new Exception("Elements update failed", new Exception("Invalid Server Response: " + tokenResponse.response.code())));
                                }

                            } finally {
                                // The body is closed even when parsing throws, so the response is
                                // released on every path.
                                if (body != null) {
                                    body.close();
                                }
                            }
                        }
                    } catch (IOException | EntityDeliveryServiceParserException | DistributionException e) {
                        // Only these three checked exception types are recorded; a runtime
                        // exception leaves run() without being stored, though the finally block
                        // still counts down.
                        exception.set(new Exception("Elements update failed", e));

                    } finally {
                        // Counting down in finally makes the latch reach zero on failure too;
                        // without it, await would block for good.
                        latch.countDown();
                    }
                }
            });


            // get the layout data
            this._executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (layoutLink != null) {

                            // This local desc hides the outer collection descriptor inside the
                            // block.
                            LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);
                            Layout layout = _entityFactory.getOrCreateLayout(desc);
                            try {
                                layout.persist();
                            } catch (SQLException e) {
                                // A persist failure is recorded, but the shell check and refresh
                                // below still run.
                                exception.set(e);
                            }
                            // Only a shell layout is refreshed, and this background task blocks
                            // until the refresh operation ends.
                            if (layout.isShell()) {
                                try {
                                    EntityRefreshOperation op = layout.refresh();
                                    op.waitForCompletion();

                                    // Any end state other than COMPLETED counts as a failure.
                                    if (!op.getState().equals(OperationState.COMPLETED)) {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }

                                } catch (InterruptedException e) {
                                    exception.set(new Exception("Layout update was interrupted", e));

                                } catch (OperationException e) {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }

                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        if (shouldCheckForContentVisibility) {
            //Get Content Visibility
            this._executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);
                    try {
                        // A null result, when there is no restricted map, leaves the descriptor's
                        // existing visibility response unchanged later on.
                        contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
                    } catch (IOException e) {
                        exception.set(new Exception("Check content visibility failed", e));
                    } finally {
                        latch.countDown();
                    }

                }
            });
        }

		// Blocks the calling thread until every started task has counted down; an interrupt
		// surfaces as InterruptedException through the throws clause.
		latch.await();

		// If any task failed, none of the fetched results are copied into the descriptor.
		if (exception.get() != null) throw exception.get();

		// A null result, for example when there was no elements link, keeps the descriptor's
		// existing elements.
		if (elementsDesc.get() != null) {
			desc.elements = elementsDesc.get();
        }
		if (contentVisibilityResponse.get() != null) {
			desc.contentVisibilityResponse = contentVisibilityResponse.get();
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
		}

		// This runs after the fetched elements are stored, so the top-level check sees the new
		// list.
		if (isTopLevelCollection) {
			updateTLCDependencies(desc);
		}
	}


    /**
     * Returns null when the descriptor has no restricted collection map; otherwise returns
     * whatever the entitlement service reports for that map.
     */
    public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException {
        ContentVisibilityResponse contentVisibilityResponse = null;
        if ( desc.restrictedCollectionMap != null ) {
            contentVisibilityResponse = _entitlementService.getContentVisibility(desc.restrictedCollectionMap);
        }
        return contentVisibilityResponse;
    }


	/**
	 * Fails the whole update when a top-level collection has nothing viewable, and refreshes the
	 * first viewable entity synchronously if it is still a shell.
	 */
	private void updateTLCDependencies(CollectionDescriptor desc) throws Exception {
		// Make sure the first viewable element in the elements list is refreshed
		ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
		// A null result means the elements were missing or none of them was a collection or an
		// article.
		if  (cd == null) {
			throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
		}

		Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
		// A non-shell entity is taken as already loaded and is left alone.
		if (firstViewableEntity != null && firstViewableEntity.isShell()) {
			try {
				EntityRefreshOperation op = firstViewableEntity.refresh();
				op.waitForCompletion();

				// Any end state other than COMPLETED, as with the layout, makes the update fail.
				if (!op.getState().equals(OperationState.COMPLETED)) {
					throw new Exception("Failed to update first top level entity");
				}

			} catch (InterruptedException e) {
				throw new Exception("Entity update was interrupted", e);

			} catch (OperationException e) {
				throw new Exception("Entity update didn't start correctly", e);
			}
		}
	}

	/**
	 * Returns the first collection or article descriptor in list order. For example, for a list of
	 * some other descriptor type, then an article, then a collection, the article is returned.
	 */
	private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor) {
		if (elementsDescriptor != null) {
			for (ContentDescriptor descriptor : elementsDescriptor.elements) {
				if (descriptor instanceof CollectionDescriptor || descriptor instanceof ArticleDescriptor) {
					return descriptor;
				}
			}
		}

		return null;
	}
}
