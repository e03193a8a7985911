/*
 * Builds HTTP requests and URLs for the network layer. createRequestBuilder starts an OkHttp
 * Request.Builder with fixed client headers, a session id made once per instance and reused, and a
 * new request id on every call; addHeaders and setHeaders then append or replace headers. The href
 * builders fill a map of values and expand {name} placeholders in templates taken from the current
 * publication or from a collection, through expandTemplates. A preview flag set by setIsPreview
 * changes every header set built after it.
 */
package com.elvifen.library.utils;

import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.enums.EntityType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Singleton
public class HttpUtils {

    /**
     * The match is non-greedy, so "{a}/{b}" yields two placeholders, "a" and "b", rather than one
     * placeholder spanning "a}/{b".
     */
    private static final Pattern _templatePattern = Pattern.compile("\\{(.+?)\\}");

    @Inject
    OkHttpClient _httpClient;
    /**
     * Created on the first header build and kept, so every request from this singleton carries the
     * same session id.
     */
    private String _sessionId = null;
    /**
     * Boxed so that "never set" (null) stays distinct from false; getIsPreview reads null as
     * false.
     */
    private Boolean _isPreview = null;

    /**
     * The constructor asks the application graph to inject this object, so _httpClient is filled
     * even when the instance is made with new.
     */
    @Inject
    public HttpUtils() {

        // Inject this object
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // RequestBuilder with standard DPS headers added
    public Request.Builder createRequestBuilder() {

        // Each call builds a fresh header set, so each builder gets its own request id while
        // sharing the session id.
        return new Request.Builder().headers( this.getDpsHeaders() );
    }

    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    private Headers getDpsHeaders() {

        if ( _sessionId == null ) {
            _sessionId = UUID.randomUUID().toString();
        }

        // Request ID sent with every request
        final String requestId = UUID.randomUUID().toString();

        // Headers.Builder.add appends, so any later setHeaders call is what replaces one of these
        // values.
        Headers.Builder hb = new Headers.Builder()
                .add("x-dps-client-id", "viewer_android_google")
                .add("x-dps-client-version", MainApplication.getViewerVersion())
                .add("x-dps-client-session-id", _sessionId)
                .add("x-dps-client-request-id", requestId)
                .add("x-dps-edgeauth", "true");

        if (MainApplication.isPerformance()) {
            hb.add("Pragma", "akamai-x-cache-on, " +
                    "akamai-x-cache-remote-on, " +
                    "akamai-x-check-cacheable, " +
                    "akamai-x-get-cache-key, " +
                    "akamai-x-get-extracted-values, " +
                    "akamai-x-get-nonces, " +
                    "akamai-x-get-ssl-client-session-id, " +
                    "akamai-x-get-true-cache-key, " +
                    "akamai-x-serial-no");
        }

        // Only builders created after setIsPreview(true) get this header; builders made earlier
        // keep the headers they already have.
        if (this.getIsPreview()) {
            hb.add("x-dps-preview", "true");
        }

        return hb.build();
    }

    /**
     * Encodes both name and value with URLEncoder form encoding and joins the pairs with "&".
     * Example: [("q","a b"), ("x", null)] gives "q=a+b&x=", because a null value becomes an empty
     * string. An empty list gives "".
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {

        StringBuilder result = new StringBuilder();

        try {

            for (NameValuePair parameter : parameters) {
                String name = URLEncoder.encode(parameter.name, "UTF-8");
                String value = parameter.value != null ?
                                 URLEncoder.encode(parameter.value, "UTF-8") :
                                 "";

                // The separator is only written once a pair is already in the buffer, so there is
                // no leading "&".
                if (result.length() > 0)
                    result.append("&");
                result.append(name);
                result.append("=");
                result.append(value);
            }
        } catch (UnsupportedEncodingException e) {
            // On failure any pairs already built are dropped and "" is returned.
            DpsLog.wtf(DpsLogCategory.UTILS, e);
            return "";
        }

        return result.toString();
    }

    /**
     * Accepts only the 2xx range: 204 returns true, and 304 returns false.
     */
    public static boolean isHttpSuccessful(int httpStatusCode) {
        return httpStatusCode >= 200 && httpStatusCode < 300;
    }

    public void setIsPreview(boolean isPreview) {
        _isPreview = isPreview;
    }

    /**
     * addHeader appends, so each call adds another Accept header; a null mimeType adds nothing.
     */
    public void addMimeType(Request.Builder requestBuilder, String mimeType) {
        if (mimeType!=null)
            requestBuilder.addHeader("Accept", mimeType);
    }


    /**
     * Compares the whole header case-insensitively, so "text/html; charset=utf-8" fails against
     * "text/html". A missing header or a null expected type also fails and logs an error.
     */
    public boolean isContentTypeValid(Response response, String contentType) {

        final String receivedContentType = response.header("Content-Type");
        boolean bValidates = contentType!=null && receivedContentType!=null && receivedContentType.equalsIgnoreCase( contentType );
        if ( !bValidates ) {
            DpsLog.e(DpsLogCategory.NETWORK, "HttpUtils.validateFromResponseHeader failed, expected=%s, actual=%s", contentType, receivedContentType!=null ? receivedContentType : "" );
        }
        return bValidates;
    }

    /**
     * Example: "/{entityType}/{entityName}" with entityType="article" and entityName="a b" gives
     * "/article/a+b". A placeholder with a missing or empty value becomes an empty string.
     */
    public String expandTemplates( String hrefT, Map<String, String> valueMap ) {

        Matcher matcher = _templatePattern.matcher( hrefT );
        final StringBuffer buf = new StringBuffer();
        while ( matcher.find() ) {
            final String propertyName = matcher.group(1);
            String valueStr = valueMap.get( propertyName );
            try {
                // Besides encoding the value, URLEncoder turns "$" and "\" into %24 and %5C, so
                // appendReplacement never reads them as group references.
                matcher.appendReplacement( buf, !Strings.isNullOrEmpty( valueStr ) ? URLEncoder.encode(valueStr, "UTF-8") : "" );
            } catch (UnsupportedEncodingException e) {
                DpsLog.wtf(DpsLogCategory.UTILS, e);
                return "";
            }
        }
        // This must run after the loop, or any text after the last placeholder would be lost.
        matcher.appendTail( buf );

        return buf.toString();
    }

    public String createGetEntityHref( EntityType entityType, String entityId, String segment ) {
        // A null type or id returns null before any template is read. Segment is optional: without
        // it, {deviceSegment} expands to empty.
        if ( entityType==null || entityId==null ) return null;
        String returnStr;

        // Create a map of values
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("entityType", entityType.toEdsIdString().toLowerCase() );
        valueMap.put("entityName", entityId);
        if ( segment != null ) {
            valueMap.put("deviceSegment", segment);
        }

        // Expand the template from the publication
        String hrefTemplate = MainApplication.getPublication().getCurrent().getGetEntityHref();
        returnStr = expandTemplates(hrefTemplate, valueMap);

        // Only these two entity types get embed=all added to their href.
        if (entityType == EntityType.VIEW || entityType == EntityType.FILTERED_COLLECTION) {
            returnStr = includeEmbedAllParam(returnStr);
        }

        return returnStr;
    }


    public String createFindElementHref( Collection collection, EntityType entityType, String entityId ) {

        // Null arguments return null, but a collection without a template throws an
        // IllegalArgumentException instead.
        if ( collection==null || entityType==null || entityId==null ) return null;
        String returnStr;

        // Create a map of values
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("entityType", entityType.toEdsIdString().toLowerCase() );
        valueMap.put("entityName", entityId);

        // Expand the template from the collection
        String hrefTemplate = collection.getFindElementHref();
        if ( hrefTemplate==null ) {
            throw new IllegalArgumentException("findElementHref is not provided in Collection "+collection.getId());
        }
        returnStr = expandTemplates( hrefTemplate, valueMap );

        return returnStr;
    }

    public String createSearchHref( String searchString ) {

        // Create a map of values
        Map<String, String> valueMap = new HashMap<String, String>();
        // A null or empty searchString leaves the {query} placeholder empty.
        valueMap.put("query", searchString);
        valueMap.put("embed", "all" );

        // Expand the template from the Publication
        String hrefTemplate = MainApplication.getPublication().getCurrent().getSearchHref();
        return expandTemplates( hrefTemplate, valueMap );
    }

    public String createGetArticleProductIdsHref( String articleId ) {
        String returnStr;

        // Expand the template from the Publication
        String hrefTemplate = MainApplication.getPublication().getCurrent().getGetArticleProductIdsHref();
        // Returns null when the current publication supplies no template for this href.
        if ( hrefTemplate == null ) {
            returnStr = null;
        }
        else {
            // Create a map of values
            Map<String, String> valueMap = new HashMap<String, String>();
            valueMap.put("entityName", articleId);
            returnStr = expandTemplates(hrefTemplate, valueMap);
        }

        return returnStr;
    }

    /**
     * Example: "/a?x=1" becomes "/a?embed=all&x=1", and "/a" becomes "/a?embed=all". The check is
     * a plain substring test, and replace rewrites every "?" in the string.
     */
    public String includeEmbedAllParam( String originalHref ) {
        String returnString;
        // Check if the query string already exists
        if (originalHref.contains("?")) {
            // Check if the embed all param is there
            if (originalHref.contains("embed=all") == false) {
                returnString = originalHref.replace("?", "?embed=all&");
            } else
                returnString = originalHref;
        }
        else {
            returnString = originalHref + "?embed=all";
        }

        return returnString;
    }

    private boolean getIsPreview() {
        return (_isPreview == null) ? false : _isPreview;
    }

    public void addHeaders( Request.Builder requestBuilder, List<NameValuePair> headers ){
        if (headers!=null)
        {
            for( NameValuePair pair : headers )
            {
                // addHeader keeps any existing value under the same name, so duplicates can
                // result.
                requestBuilder.addHeader(pair.name, pair.value);
            }
        }
    }

    public void setHeaders( Request.Builder requestBuilder, List<NameValuePair> headers ){
        if (headers!=null)
        {
            for( NameValuePair pair : headers )
            {
                // header() replaces all values under that name, including the standard headers set
                // by createRequestBuilder.
                requestBuilder.header(pair.name, pair.value);
            }
        }
    }

    public long getMillisecondsFromDateHeader(Response response)
    {
        final Date responseDate = response.headers().getDate("Date");
        // OkHttp's getDate returns null when Date is absent or cannot be parsed; both cases give
        // -1.
        return responseDate == null ? -1 : responseDate.getTime();
    }
}
