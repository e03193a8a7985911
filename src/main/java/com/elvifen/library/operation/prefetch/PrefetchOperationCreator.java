/*
 * Decides whether a Card gets a prefetch. When the Card's content element is an Article or a
 * Collection, create asks the OperationFactory for the prefetch operation list; for any other
 * element it returns null. The element name is read once at construction and reused for each log
 * line and for getStringForLogging.
 */
package com.elvifen.library.operation.prefetch;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationCreator;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;

/**
 * Creates an operation to prefetch the content of a Card. If the Card's content is neither an
 * Article nor a Collection, no operation is returned.
 */
public class PrefetchOperationCreator implements OperationCreator {
    private final OperationFactory _operationFactory;
    private final Card _card;
    private final String _cardName;

    public PrefetchOperationCreator(OperationFactory operationFactory, Card card) {
        _operationFactory = operationFactory;
        _card = card;
        // Caching the name here means log output keeps the name seen at construction even if the
        // Card's element is later replaced.
        _cardName = _card.getContentElement().getName();
    }

    @Override
    public Operation create() {
        // The element is fetched again on each call instead of reusing the constructor's lookup,
        // so the type check reflects the Card's current content.
        ContentElement<?> cardContentElement = _card.getContentElement();

        OperationList operation;

        if(cardContentElement instanceof Article ||
                cardContentElement instanceof Collection) {
            DpsLog.v(DpsLogCategory.PREFETCH, "Building operation to prefetch card \"%s\"",
                    _cardName);
            operation = _operationFactory.createPrefetchCardOperationsList(_card);
        } else {
            DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"",
                    cardContentElement.getClass().getSimpleName(), _cardName);
            // Every other element type yields null, so a caller of create has to treat a null
            // result as nothing to prefetch.
            operation = null;
        }

        return operation;
    }

    @Override
    public String getStringForLogging() {
        return _cardName;
    }
}
