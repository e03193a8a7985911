package com.elvifen.library;

/******************************************************************************
** Error code enumeration for all viewer errors.
******************************************************************************/
public enum ViewerExceptionCode {

    // Network connection errors
    NETWORK_UNAVAILABLE(1000),

    // Micro service models
    /**
     * An unknown download or network error while attempting a request to the
     * download service. No additional information is available.
     */
    UNKNOWN_ERROR(1200),
    /**
     * A request to the download service has failed because the supplied
     * token is invalid.
     */
    INVALID_TICKET(1210),
    /**
     * Download service error for invalid arguments.
     */
    INVALID_ARGUMENTS(1400),
    /**
     * Download service error for resource not found.
     */
    NOT_FOUND(1410),
    /**
     * A service is currently unavailable.
     */
    SERVICE_UNAVAILABLE(1420),
    /**
     * Download service error for unauthorized.
     */
    UNAUTHORIZED(1430),
    /**
     * Download service error for an invalid purchase.
     */
    INVALID_PURCHASE(1440),
    /**
     * Download service error for invalid broker.
     */
    INVALID_BROKER(1450),
    /**
     * Download service error for when a dependent service / store is
     * down.
     */
    STORE_DOWN(1460),
    /**
     * Download service project error.
     */
    PROJECT_CONFIGURATION(1470),
    /**
     * An entitlement verification failure.
     */
    VERIFICATION_FAILED(1480),
    /**
     * The users's credentials have expired or are otherwise invalid.
     */
    INVALID_CREDENTIALS(1490),

    // Store errors
    /**
     * Payment cancelled.
     */
    PAYMENT_CANCELLED(1500),
    /**
     * The given product is not available.
     */
    PRODUCT_NOT_AVAILABLE(1510),
    /**
     * Store error.
     */
    STORE_ERROR(1520),

    // General network errors
    /**
     * Generic bad response from a server.
     */
    BAD_RESPONSE(1600),
    /**
     * Safety: requester found a content type that it was not expecting.
     */
    UNEXPECTED_CONTENT_TYPE(1610),

    // Server model errors
    /**
     * An internal server error handling the current request.
     */
    INTERNAL_SERVER_ERROR(1800),
    /**
     * A parse exception occurred while deserializing a response.
     */
    PARSE_ERROR(1810),

    // Temporary errors
    /**
     * A double completion of a Task has been detected and prevented.
     */
    DOUBLE_COMPLETION(2000),
    /**
     * An operation has been requested that is not valid for the current object
     * state.
     */
    INVALID_OPERATION_STATE(2010),

    /*** Download errors - retryable and then cryptic ***/
    /**
     * The app version is not supported.
     */
    APP_VERSION_NOT_SUPPORTED(2200),
    /**
     * Part of the 2200 block of download errors.
     */
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),
    /**
     * A download verification failure.
     */
    DOWNLOAD_VERIFICATION_FAILED(2220),
    /**
     * Also in the 2200 download block. It is distinct from VERIFICATION_FAILED (1480) in the
     * download service block.
     */
    ENTITLEMENT_VERIFICATION_FAILED(2230),
    /**
     * The free disk space is not enough to download.
     */
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),
    /**
     * A file system error on the SD Card or another storage device.
     */
    SD_FILESYSTEM_ERROR(2250),
    /**
     * An error with the external storage.
     */
    EXTERNAL_STORAGE_ERROR(2260),
    /**
     * The folio format version is not supported by this version of the viewer.
     */
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
    /**
     * Download of article assets failed.
     */
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    // purchase/download
    /**
     * There is no free space left on the device.
     */
    NO_FREE_DISK_SPACE(2400),
    /**
     * A subscription fulfillment issue occured.
     */
    FULFILLMENT_ERROR(2410),
    /**
     * An entitlement error occured.
     */
    ENTITLEMENT_ERROR(2420),

    /*** Temporary client side extraction-related errors ***/
    /**
     * This error occurs if viewer has file system issues e.g. file saving,
     * reading etc.
     */
    INTERNAL_FILESYSTEM_EXCEPTION(2600),
    /**
     * An extraction exception occurred.
     */
    EXTRACTION_EXCEPTION(2610),
    /**
     * An exception occurred while calculating md5.
     */
    INVALID_MD5(2620),

    // purchase, subscription
    /**
     * A purchasing processing exception.
     */
    PURCHASING_EXCEPTION(2800),

    // Search
    /**
     * No search results were returned.
     */
    SEARCH_COLLECTION_NO_RESULTS(3000);

    /**
     * This number is stored alongside the constant name, but ViewerException's message prints the
     * name only. For example, NOT_FOUND shows as "Code NOT_FOUND" and not as 1410.
     */
    private final int _code;

    /**
     * Codes are grouped in blocks of a hundred per category and step by ten within a block, e.g.
     * 1400, 1410 … 1490 for download service errors. The constructor does not check that codes are
     * unique.
     */
    ViewerExceptionCode(int code) {
        this._code = code;
    }

}
