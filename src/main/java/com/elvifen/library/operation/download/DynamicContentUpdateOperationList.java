/*
 * Builds the ordered list of refresh steps that bring one piece of dynamic content up to date.
 * Each item asks the injected ArticleViewUtils whether its step is needed, and if so starts the
 * matching refresh operation on the content or its collection. Content that is not an Article gets
 * only the metadata refresh. An Article also gets collection entitlement, product id and article
 * entitlement refreshes. _articleViewUtils must be injected before the items are checked, or
 * needsToPerformOperation throws a NullPointerException.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * The list is scoped to one content item plus the collection it belongs to. Both are fixed at
 * construction.
 */
public class DynamicContentUpdateOperationList extends OperationList {

  private final DynamicContent _dynamicContent;
  private final Collection _collection;

  @Inject
  ArticleViewUtils _articleViewUtils;

  public DynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection collection) {
    _collection = collection;
    _dynamicContent = dynamicContent;
  }

  @Override
  protected OperationList.OperationListItem[] getItems() {
    // This metadata refresh is shared by both branches and is always the first item.
    OperationListItem refresh = new OperationListItem() {
      @Override
      public boolean needsToPerformOperation() {
        return _articleViewUtils.needsRefresh(_dynamicContent);
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
        DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _dynamicContent.getId());
        return _dynamicContent.refresh();
      }
    };

    OperationListItem[] items;

    // A null _dynamicContent also fails the instanceof check and lands here, but it then fails as
    // soon as refresh is checked.
    if (!(_dynamicContent instanceof Article)) {
      items = new OperationListItem[] {
        refresh
      };
    }
    else {
      // This item looks only at the collection and the article together, and refreshes
      // entitlements on the collection rather than on the article.
      OperationListItem refreshCollectionEntitlements = new OperationListItem() {
        @Override
        public boolean needsToPerformOperation() {
          return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, ((Article)_dynamicContent));
        }

        @Override
        public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
          DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
          return _collection.refreshEntitlements();
        }
      };

      OperationListItem refreshArticleProductIds = new OperationListItem() {
        @Override
        public boolean needsToPerformOperation() {
          // The step is skipped unless both the collection and the content need an entitlement
          // refresh. For example, a collection that needs one with an article that does not gives
          // false.
          return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
        }

        @Override
        public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
          DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _dynamicContent.getId());
          return ((Article)_dynamicContent).refreshProductIds();
        }

        @Override
        public boolean isFailureTerminal() {
          // if this fails we just continue on to the next operation.
          return false;
        }
      };

      OperationListItem refreshArticleEntitlements = new OperationListItem() {
        @Override
        public boolean needsToPerformOperation() {
          // This uses the same double condition as the product id step. Both steps therefore run
          // together or are skipped together, although a product id failure does not block this
          // one.
          return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
        }

        @Override
        public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
          DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _dynamicContent.getId());
          return _dynamicContent.refreshEntitlements();
        }
      };

      // For articles the array order is metadata, collection entitlements, product ids, then
      // article entitlements.
      items = new OperationListItem[] {
        refresh, refreshCollectionEntitlements, refreshArticleProductIds, refreshArticleEntitlements
      };
    }


    return items;
  }

  @Override
  public String getThreadDescription() {
    // The content id labels the thread that runs this list.
    return _dynamicContent.getId();
  }
}
