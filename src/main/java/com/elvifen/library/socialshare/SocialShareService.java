/*
 * Builds share text and a share chooser intent for a content element inside a collection, and
 * records which share channel was used. getCompleteSocialShareUrl is the base that every text
 * builder wraps: for one share host it appends view and channel query parameters, and for one
 * messaging activity it URL-decodes the result. getShareIntent queries every plain-text
 * ACTION_SEND activity, fills each one with text for its channel, and moves the chosen channels to
 * the front. sendAnalytics maps a picked ComponentName to a channel label and reports it through
 * the injected ArticleEvents, while DeviceUtils supplies the app label for email footers.
 */
package com.elvifen.library.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.utils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocialShareService {
    /**
     * Both fields are filled by field injection after construction, so they stay null until
     * injectMembers has run; any method that uses them needs an injected instance.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject ArticleEvents _articleEvents;

    @Inject
    public SocialShareService() {
    }

    public String getCompleteSocialShareUrl(ContentElement contentElement, CollectionElement collectionElement, String shareMethod) {
        String completeSocialShareUrl = contentElement.getSocialSharingUrl();
        // A missing sharing URL becomes "", so callers never get null and the contains check below
        // is safe.
        completeSocialShareUrl = (completeSocialShareUrl == null ? "" : completeSocialShareUrl);

        // Only URLs containing this host path get the extra parameters; any other URL passes
        // through unchanged apart from the decode step below.
        if (completeSocialShareUrl.contains("adobe.com/ssp")) {
            String collectionQueryParam = collectionElement.getCollection().getLatestVersionHref();
            // Sideloaded collections never add viewRef, even when a latest-version href exists.
            collectionQueryParam = collectionElement.getCollection().isSideloaded() ? null : collectionQueryParam;

            if (collectionQueryParam != null) {
                // Example: base "...?id=1", href "v2" and shareMethod "Twitter" give
                // "...?id=1&viewRef=v2&channel=Twitter". The values are appended as they are,
                // without URL-encoding.
                completeSocialShareUrl += "&viewRef=" + collectionQueryParam;
            }

            if (shareMethod != null && !shareMethod.isEmpty()) {
                completeSocialShareUrl += "&channel=" + shareMethod;
            }
        }

        try {
            // When getShareIntent calls this, shareMethod is an activity class name, so this
            // matches that one contact-picker activity and percent-decodes the whole URL for it.
            if (shareMethod != null && shareMethod.equals("com.whatsapp.ContactPicker")) {
                completeSocialShareUrl = URLDecoder.decode(completeSocialShareUrl, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Unable to decode completeSocialShareUrl to share with Whatsapp");
            e.printStackTrace();
        }

        return completeSocialShareUrl;
    }

    public String getGenericText(ContentElement contentElement, CollectionElement collectionElement, String shareMethod) {
        // The title and URL are joined with a single space; a null title becomes the literal text
        // "null".
        return contentElement.getTitle() + " " + getCompleteSocialShareUrl(contentElement, collectionElement, shareMethod);
    }

    public String getFacebookText(ContentElement contentElement, CollectionElement collectionElement) {
        // This channel gets the URL alone, with no title.
        return getCompleteSocialShareUrl(contentElement, collectionElement, "Facebook");
    }

    public String getTwitterText(ContentElement contentElement, CollectionElement collectionElement) {
        String text = contentElement.getTitle();
        String shortTitle = contentElement.getShortTitle();

        // The title budget is 116 characters, and a cut keeps 115 characters plus one ellipsis
        // character. Example: a 200-character title with an empty short title becomes its first
        // 115 characters followed by "…". A non-empty short title replaces the title and is cut
        // the same way if it is longer than 116 characters. The short title must be non-null here,
        // or isEmpty throws.
        if (text.length() > 116) {
            if (shortTitle.isEmpty()) {
                text = text.substring(0, 115) + "\u2026"; // ellipsis '...'
            } else {
                text = ((shortTitle.length() > 116) ? (shortTitle.substring(0, 115) + "\u2026") : shortTitle); // ellipsis '...'
            }
        }

        return text + " " + getCompleteSocialShareUrl(contentElement, collectionElement, "Twitter");
    }

    public String getEmailSubject(ContentElement contentElement) {
        return contentElement.getTitle();
    }

    /**
     * Takes the first value available in this order: the full text for Article instances, then the
     * abstract, then the short abstract, then "". It never returns null.
     */
    public String getArticleText(ContentElement contentElement) {
        String articleText = null;

        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
            articleText = article.getArticleText();
        }

        if (articleText == null) {
            if (contentElement.getAbstract() != null) {
                articleText = contentElement.getAbstract();
            }
            else if (contentElement.getShortAbstract() != null) {
                articleText = contentElement.getShortAbstract();
            }
            else {
                articleText = "";
            }
        }

        return articleText;
    }

    /**
     * Returns "unknown" and reports nothing when either argument, or the component's package or
     * class name, is null. Otherwise it reports exactly once, with whatever label the branches
     * below pick.
     */
    public String sendAnalytics(ComponentName componentName, CollectionElement collectionElement) {
        String shareMethod = "unknown";

        if (componentName != null && collectionElement != null) {
            String pkgName = componentName.getPackageName(), className = componentName.getClassName();

            if (pkgName != null && className != null) {
                if (pkgName.equals("com.facebook.katana")) {
                    shareMethod = "Facebook";
                } else if (pkgName.equals("com.twitter.android")) {
                    shareMethod = "Twitter";
                } else if (pkgName.equals("com.pinterest")) {
                    shareMethod = "Pinterest";
                } else if (pkgName.equals("com.google.android.apps.plus")) {
                    shareMethod = "GooglePlus";
                } else if (pkgName.equals("com.google.android.gm")) {
                    shareMethod = "Mail";
                } else if (pkgName.equals("com.google.android.apps.docs")) {
                    // Only two activity class names in this package get a label; any other class
                    // keeps "unknown" but is still reported.
                    if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        shareMethod = "CopyToPasteboard";
                    }
                    else if (className.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) {
                        shareMethod = "GoogleDrive";
                    }
                } else if (pkgName.equals("com.tencent.mm")) {
                    shareMethod = "WeChat";
                } else if (pkgName.equals("com.sina.weibo")) {
                    shareMethod = "Weibo";
                } else if (pkgName.equals("com.tencent.WBlog")) {
                    shareMethod = "TencentWeibo";
                } else {
                    // Packages not listed above are reported under their raw package name.
                    shareMethod = pkgName;
                }

                _articleEvents.trackSocialShare(collectionElement, shareMethod);
            }
        }

        return shareMethod;
    }

    // Builds a chooser with one targeted intent per share activity; on API 22+ the chooser
    // reports the picked component through a broadcast to "social.analytics.<receiverId>".
    public Intent getShareIntent(Context context, CollectionElement collectionElement, String socialShareReceiverId) {
        PackageManager pm = context.getPackageManager();
        Resources resources = context.getResources();
        ContentElement contentElement = collectionElement.getContentElement();
        Intent returnIntent;

        //getting analytics tracking
        Intent analyticIntent = new Intent("social.analytics." + socialShareReceiverId);
        // Setting the package limits this broadcast to this app.
        analyticIntent.setPackage(MainApplication.getAppContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, analyticIntent, 0);
        IntentSender intentSender = pendingIntent.getIntentSender();
        Intent intentForQuery = new Intent(android.content.Intent.ACTION_SEND);
        intentForQuery.setType("text/plain");
        // Each matching activity becomes its own explicit intent, so the chooser lists individual
        // activities rather than whole apps.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intentForQuery, 0);
        List<Intent> targetedShareIntents = new ArrayList<>();

        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                Boolean addAtBegin = false;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                // The default text passes the activity class name as shareMethod, which adds it as
                // the channel value and also drives the decode check. The package branches below
                // overwrite EXTRA_TEXT.
                intent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, resolveInfo.activityInfo.name));
                intent.setPackage(resolveInfo.activityInfo.packageName);
                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                if (intent.getPackage().equals("com.facebook.katana")) {
                    intent.putExtra(Intent.EXTRA_TEXT, getFacebookText(contentElement, collectionElement));
                    addAtBegin = true;
                }
                else if (intent.getPackage().equals("com.twitter.android")) {
                    intent.putExtra(Intent.EXTRA_TEXT, getTwitterText(contentElement, collectionElement));
                    if (resolveInfo.activityInfo.name.contains("DMActivity")) {
                        // The labeled intent gives this activity a separate "Direct Message" entry
                        // with the resolved icon in the chooser.
                        LabeledIntent labeledIntent = new LabeledIntent(intent, resolveInfo.activityInfo.packageName, "Direct Message", resolveInfo.icon);
                        intent = labeledIntent;
                    }
                    addAtBegin = true;
                }
                else if (intent.getPackage().equals("com.pinterest")) {
                    intent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "Pinterest"));
                    addAtBegin = true;
                }
                else if (intent.getPackage().equals("com.google.android.apps.plus")) {
                    intent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "GooglePlus"));
                    addAtBegin = true;
                }
                else if (intent.getPackage().equals("com.google.android.gm")) {
                    // The mail target gets an HTML body and a subject line instead of plain text.
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject(contentElement));
                    intent.putExtra(Intent.EXTRA_TEXT, getEmailText(contentElement, collectionElement, resources));
                    addAtBegin = true;
                }
                else if (intent.getPackage().equals("com.google.android.apps.docs")) {
                    // Only the clipboard activity in this package gets custom text and is moved to
                    // the front; other activities in the package keep the generic text.
                    if (resolveInfo.activityInfo.name.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        intent.putExtra(Intent.EXTRA_TEXT, getCompleteSocialShareUrl(contentElement, collectionElement, "CopyToPasteboard"));
                        addAtBegin = true;
                    }
                }

                // Inserting at index 0 puts the chosen channels ahead of the rest, in the reverse
                // of the order they were found.
                if (addAtBegin) {
                    targetedShareIntents.add(0, intent);
                } else {
                    targetedShareIntents.add(intent);
                }
            }

            if (Build.VERSION.SDK_INT >= 22) {
                // The last entry becomes the chooser's main target and is removed from the list,
                // so it does not appear twice in EXTRA_INITIAL_INTENTS. If every entry was moved
                // to the front, this is the first chosen channel found. The three-argument
                // createChooser, which takes the IntentSender callback, needs API 22.
                returnIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), resources.getString(R.string.chooser_title), intentSender);
            } else {
                returnIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), resources.getString(R.string.chooser_title));
                _articleEvents.trackSocialShare(collectionElement, "unknown"); // no chooser callback here, so the channel stays unknown
            }

            // The remaining intents are shown as extra chooser entries; the array is empty when
            // only one activity matched.
            returnIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
        }
        else {
            // With no matching activity, the untargeted query intent is returned without a
            // chooser.
            returnIntent = intentForQuery;
        }

        return returnIntent;
    }

    /**
     * Builds an HTML body of a blank line, the bold title, the article text, the raw URL, a "--"
     * separator and a localized "shared via" line holding the app label, then parses it into a
     * Spanned.
     */
    public Spanned getEmailText(ContentElement contentElement, CollectionElement collectionElement, Resources resources) {
        Spanned bodyText;
        String articleTitle = "<p><b>" + contentElement.getTitle() + "</b></p>";
        // The article text is inserted without escaping, so any HTML tags in it are parsed as
        // markup.
        String articleText = "<p>" + getArticleText(contentElement) + "</p>";
        String readArticle = getCompleteSocialShareUrl(contentElement, collectionElement, "Mail");
        String separator = "--";
        String sharedVia = "<p>" + String.format(resources.getString(R.string.shared_via), _deviceUtils.getApplicationLabel()) + "</p>";

        // The flag-taking fromHtml overload needs API 24 (N); below that, the one-argument form is
        // used.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            bodyText = Html.fromHtml("<br>" + articleTitle + articleText + readArticle + "<p>" + separator + "</p>" + sharedVia, Html.FROM_HTML_MODE_LEGACY);
        } else {
            bodyText = Html.fromHtml("<br>" + articleTitle + articleText + readArticle + "<p>" + separator + "</p>" + sharedVia);
        }

        return bodyText;
    }
}
