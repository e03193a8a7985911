package com.elvifen.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.elvifen.library.InAppBrowserActivity;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;

/**
 * Static helpers for building, classifying and opening Uris. The two static fields are set only by
 * static injection, so handleUri's external branch needs that to have run first.
 */
public class UriUtils {
	@Inject
	static SharedResourceUtils _sharedResourceUtils;
	
	@Inject
	static ExternalIntentHandler _externalIntentHandler;
	
	@Inject
	public UriUtils() {
	}

	/**
	 * Translates a String to a (last resort) Android Uri.
	 */
	public static Uri stringToAndroidUri(final String value) {
		return Uri.parse(value);
	}

	/**
	 * Resolves the input string as a URI, then resolves the resulting URI with
	 * respect to the input baseUri, carrying over encoded fragments and queries.
	 * 
	 * @param baseUri the base URI
	 * @param cssUri the CSS URI (string) that is relative to the baseUri
	 * @return the resolved URI
	 */
	public static Uri resolveUri(Uri baseUri, String cssUri) {
				
		Uri resolvedUri = stringToAndroidUri(cssUri);
		
		// An absolute cssUri is returned as parsed and baseUri is ignored.
		if (!resolvedUri.isAbsolute()) {
			
			Uri.Builder builder = baseUri.buildUpon();
			builder.appendEncodedPath(resolvedUri.getEncodedPath());
			
			String fragment = resolvedUri.getEncodedFragment();
			// baseUri must have a scheme; a null scheme throws on the next line.
			String scheme = baseUri.getScheme();			
			// For file bases the raw cssUri, with any '#' or '?', is appended as encoded path and
			// stays part of the file name. Only a name ending in .pdf#<digits>, e.g. doc.pdf#12,
			// keeps a real fragment through the builder.
			if (scheme.equalsIgnoreCase("file") && 
					(fragment == null || !cssUri.matches("^.*.[pP][dD][fF]#[0-9]+$"))  ){				
				resolvedUri = Uri.withAppendedPath(baseUri, cssUri);				
			} else {
				// append fragment and query manually
				if (fragment != null) {
					// The encoded forms are copied so escapes are not encoded twice.
					builder.encodedFragment(fragment);
				}
				
				String query = resolvedUri.getEncodedQuery();
				if (query != null) {
					builder.encodedQuery(query);
				}
				
				resolvedUri = builder.build();
			}
		}
		
		return resolvedUri;
	}
	
	
	/**
	 * Throws NullPointerException for null and IllegalArgumentException for relative or non-file
	 * Uris. getPath() is the decoded path.
	 */
	public static File fileFromUri(Uri uri) {
		if (uri == null) {
			throw new NullPointerException("URI must not be null.");
		} else if (uri.isRelative() || !isFileUri(uri)) {
			throw new IllegalArgumentException("The URI must be an absolute file URI.");
		}
	
		return new File(uri.getPath());
	}
	
	/**
	 * Converts a file Uri into a content Uri that can be shared with other apps securely. 
	 */
	public Uri getContentUriFromFileUri(Uri fileUri) {		
		Context context = MainApplication.getAppContext();
		// The authority must match the FileProvider declared as "<package>.provider".
		// getUriForFile throws IllegalArgumentException for files outside its configured paths.
		String authority = context.getPackageName() + ".provider";
		File file = fileFromUri(fileUri);		
		Uri uri = FileProvider.getUriForFile(context, authority,file);
		DpsLog.d(DpsLogCategory.UTILS, "Converted fileUri \"%s\" to contentUri \"%s\"", fileUri, uri);
		return uri;
	}

	/**
	 * Checks if the provided URI is a file uri.
	 */
	public static boolean isFileUri(Uri uri) {
		// The literal comes first, so a Uri without a scheme gives false rather than throwing.
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Checks if the provided URI is a HTTP/HTTPS uri.
	 */
	public static boolean isHttpUri(Uri uri) {
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Checks if the specified Uri can be resolved.
	 * 
	 * If Uri is a file Uri (scheme=file), then a existence check is performed on the file system.
	 * HTTP/HTTPS Uris require the network to be online. For other schemes, this will always return true.
	 * 
	 * @param uri Uri to check
	 * @return true if the Uri can be resolved, otherwise false.
	 */
	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
		// && binds before ||. File Uris must exist. Other Uris are true unless they are http(s)
		// while offline. networkUtils is only consulted for http(s).
		return (isFileUri(uri) && fileFromUri(uri).exists() || !isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline()));
	}

	/**
	 * Assembles two URL parts by intelligently combining the pieces, taking into account whether either of the parts
	 * starts or ends in a forward slash. 
	 * 
	 * @return full URL with duplicate slashes (or missing slashes) collapsed appropriately.
	 */
	public static String combinePathParts(String part1, String part2) {
		String result;
		
		// Joins with exactly one slash at the seam: "a/"+"b", "a"+"/b", "a/"+"/b" and "a"+"b" all
		// give "a/b". Only one slash is dropped, so "a/"+"//b" gives "a//b". Null parts throw.
		if ((part1.endsWith("/") && !part2.startsWith("/") || (!part1.endsWith("/") && part2.startsWith("/"))))
			result = part1 + part2;
		else if (part1.endsWith("/") && part2.startsWith("/"))
			result = part1 + part2.substring(1);
		else
			result = part1 + "/" + part2;

		return result;
	}
	
	/**
	 * 
	 * @param uri the URI of the resource
	 * @return The MIME type of the resource
	 */
	public static String getMimeType(Uri uri) {
		
		String extension;		
		// Returns null when the extension is missing or unknown to MimeTypeMap.
		if (isFileUri(uri)) {
			extension = FilenameUtils.getExtension(uri.getLastPathSegment());
		} else {
			extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		}
		
		String mimeType = null;		
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		
		return mimeType;
	}
	
	public static void handleUri(ContentElement contentElement, Map<String, SharedResource> sharedResources, Uri uri, boolean openInApp){
		
		String mimeType = UriUtils.getMimeType(uri);
		DpsLog.d(DpsLogCategory.UTILS, "handleUri uri=%s, openInApp=%b, mimeType=%s", uri, openInApp, mimeType);
		
		// An unknown (null) MIME type is treated like HTML and opens in-app. Locale.ENGLISH keeps
		// lowercasing independent of the device locale.
		if(openInApp && ((mimeType == null) || (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")))) {
			DpsLog.d(DpsLogCategory.UTILS, "Opening uri in the in-app browser.");
			
			Activity currentActivity = MainApplication.getCurrentActivity();

			if (currentActivity != null) {
				Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
				intent.putExtra("url", uri.toString());
				
				if (contentElement instanceof Article){
					intent.putExtra("articleId", contentElement.getId());
				} else if (contentElement instanceof DynamicBanner) {
					intent.putExtra("dynamicBannerId", contentElement.getId());
				}
				
				// Only the ids are passed, in the map's value iteration order.
				if (sharedResources != null && !sharedResources.isEmpty()) {
					SharedResource[] sharedResourceArray = new SharedResource[sharedResources.size()];
					sharedResources.values().toArray(sharedResourceArray);
					
					String[] sharedResourceIds =  new String [sharedResourceArray.length];
					for (int i = 0; i < sharedResourceIds.length; i++) {
						sharedResourceIds[i] = sharedResourceArray[i].getId();
					}
					
					intent.putExtra("sharedResourceIds", sharedResourceIds);
				}
				
				// Brings an existing InAppBrowserActivity to the front instead of stacking a new
				// one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				currentActivity.startActivity(intent);
			} else
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
			
			
		} else {
			DpsLog.d(DpsLogCategory.UTILS, "Opening the uri with an external intent.");
			
			// Only DynamicContent gets its shared-resource Uris rewritten before the external
			// handler sees them.
			if(contentElement instanceof DynamicContent) {
				uri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent)contentElement, sharedResources, uri);
			}
			
			_externalIntentHandler.handleUri(uri);			
		}		
	}
	
	/**
	 * Sends a log only for Article and DynamicBanner; other types send nothing. Any exception is
	 * swallowed so reporting never breaks the download.
	 */
	public void finishStartedReport(String _dynamicContentClass, String _dynamicContentId, LoggingService _loggingService, DynamicContent _dynamicContent){
		try{
			String message = "Started download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
			
			if (_dynamicContent instanceof Article)
				_loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.ArticleDownloadStarted).setMessage(message).send();
			else if (_dynamicContent instanceof DynamicBanner)
				_loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadStarted).setMessage(message).send();
		} catch (Exception e){
			e.printStackTrace();// reporting failures are not fatal
		}
	}
	
	/**
	 * Same rules as finishStartedReport, with the completed events.
	 */
	public void finishSuccessReport(String _dynamicContentClass, String _dynamicContentId, LoggingService _loggingService, DynamicContent _dynamicContent){
		try{
			String message = "Completed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
			
			if (_dynamicContent instanceof Article)
				_loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.ArticleDownloadCompleted).setMessage(message).send();
			else if (_dynamicContent instanceof DynamicBanner)
				_loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadCompleted).setMessage(message).send();
		} catch (Exception e){
			e.printStackTrace();// reporting failures are not fatal
		}
	}
	
}
