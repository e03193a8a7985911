/*
 * Refreshes a layout and, before the base class applies it, makes sure each card template linked
 * from the layout descriptor exists locally. Templates that are still shells are refreshed on the
 * background executor, and a latch holds processDependencies until every template has been
 * handled. Because of this, a failure in any template refresh aborts the layout refresh.
 */
package com.elvifen.library.operation.refresh;

import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.vo.CardTemplateDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LayoutDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class LayoutRefreshOperation extends EntityRefreshOperation {

    @Inject
    EntityFactory _entityFactory;

    private final Layout _layout;

    /**
     * Set by the background tasks when a template refresh fails; processDependencies throws it
     * once the latch opens.
     */
    private Exception _exception;

    @Inject
    BackgroundExecutor _executor;

    public LayoutRefreshOperation(Layout layout) {
        super(layout);
        _layout = layout;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {

        LayoutDescriptor desc = (LayoutDescriptor) newDesc;

        LinkDescriptor link = desc.links.get("cardTemplates");

        // With no cardTemplates link, the layout has no template dependencies and nothing is
        // awaited.
        if (link != null) {

            List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) link.otherData.get("cardTemplates");

            // There is one count per descriptor: a shell counts down when its task finishes, and
            // any other template counts down at once. An empty list gives a zero latch, so await
            // returns immediately. For example, three templates with one shell leave the count at
            // 1 until that refresh ends.
            final CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());

            for (final CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors) {
                CardTemplate template = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
                template.persist();

                if (template.isShell()) {
                    _executor.execute(refreshCardTemplate(template, latch));
                } else {
                    latch.countDown();
                }
            }

            latch.await();

            if (_exception != null) {
                throw _exception;
            }
        }
    }

    private Runnable refreshCardTemplate(final CardTemplate template, final CountDownLatch latch) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // This thread blocks until the template's own refresh operation finishes, and
                    // treats any final state other than COMPLETED as a failure.
                    EntityRefreshOperation op = template.refresh();
                    op.waitForCompletion();

                    if (!op.getState().equals(OperationState.COMPLETED)) {
                        _exception = new Exception("Failed to refresh CardTemplate");
                    }
                } catch (InterruptedException e) {
                    _exception = new Exception("CardTemplate update was interrupted", e);
                } catch (OperationException e) {
                    _exception = new Exception("CardTemplate update didn't start correctly", e);
                } finally {
                    // Counting down in finally keeps latch.await from hanging even when the
                    // refresh throws.
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public String getThreadDescription() {
        return _layout.toString();
    }
}
