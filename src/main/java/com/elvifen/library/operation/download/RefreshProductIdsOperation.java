/*
 * Downloads an article's product ids from the delivery service and applies them to the article.
 * doWork builds the delivery URL from the article's product-ids href and sends the request through
 * EntitlementHelper with the publication's current value. On an unsuccessful status or an
 * unexpected content type, it logs the failure, sends an ArticleUpdateError client event and
 * throws an IOException. Otherwise it parses the body into a descriptor that only carries product
 * ids and passes that descriptor to the article. The five services are field-injected, so the
 * Dagger adapter must have run before doWork.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.HttpUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class RefreshProductIdsOperation extends Operation<OperationProgress>
{
    private final Article _article;

    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    @Inject LoggingService _loggingService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntitlementHelper _entitlementHelper;

    public RefreshProductIdsOperation(final Article article)
    {
        super(true);
        _article = article;
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: %s", _article.getName() != null ? _article.getName() : _article.getId());
        // The href is turned into a full delivery URL by the settings service before the request
        // is made.
        final String finalProductIdsUrl = _settingsService.createDeliveryUrl(_article.getProductIdsHref());
        EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(finalProductIdsUrl,
                                                                                                      _article.getPublication().getCurrent(),
                                                                                                      VersionedEntityMimeTypes.PRODUCT_IDS);
        final ResponseBody body = tokenResponse.response.body();
        try
        {
            // Both conditions are checked, so a 200 response with the wrong content type is still
            // treated as a failure.
            if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response,
                                                                                         VersionedEntityMimeTypes.PRODUCT_IDS))
            {
                // The status code is sent as a string in the client event payload, for example 404
                // becomes "404".
                final String responseCode = Integer.toString(tokenResponse.response.code());
                DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + tokenResponse.response.code());
                final LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.httpStatusCode = responseCode;
                clientEventPayload.message = "Invalid product ids response";
                _loggingService.createLogBuilder().setEntityId(_article.getId()).setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                               .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse).setPayload(clientEventPayload).send();
                // The body text becomes the exception message; reading it happens before the
                // finally block closes the body.
                throw new IOException(body.string());
            }
            final ArticleDescriptor articleDescriptor = new ArticleDescriptor();
            // Only productIds is filled, so this descriptor carries no other article data.
            articleDescriptor.productIds = _entityParser.parseProductIds(body.byteStream());
            // The article is updated with only the product ids; false is passed through unchanged
            // to updateWith.
            _article.updateWith(_key, RefreshProductIdsOperation.this, articleDescriptor, false);
        }
        finally
        {
            // Closing in finally releases the response on both the success path and the thrown
            // IOException.
            if (body != null)
            {
                body.close();
            }
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", _article.getName() != null ? _article.getName() : _article.getId());
    }
}
