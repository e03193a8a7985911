/*
 * Extends the entity update check so that a publication's top-level collection is prepared before
 * the new publication entity is created. processDependencies finds the collection in the new
 * descriptor, then gets or creates it and its reference. If the collection differs from the
 * current one, it brings the collection up to date and waits. _publication is a typed handle on
 * the reference the superclass holds.
 */
package com.elvifen.library.operation.update;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.PublicationDescriptor;

/**
 * Check for updates for a publication
 */
public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation {
    private UnversionedReference<Publication> _publication;

    public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity) {
        super(entity);
        _publication = entity;
    }

    @Override protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        PublicationDescriptor desc = (PublicationDescriptor)newDesc;
        CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
        // Throwing here aborts doWork, so neither the new publication nor the completed flag is
        // saved.
        if (topLevelContentDescriptor == null) {
            throw new Exception("No top level collection in the publication descriptor");
        }
        Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
        UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId,
                topLevelCollection);
        // Nothing more happens when the current publication already points at this collection id.
        if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId())) {
            // A shell is refreshed in full, otherwise an update check runs; both block through
            // waitForCompletion so the collection is ready before the superclass creates the
            // publication.
            if (reference.getCurrent().isShell()) {
                reference.getCurrent().refresh().waitForCompletion();
            } else {
                reference.checkForUpdate(true, false).waitForCompletion();
            }
        }
    }

}
