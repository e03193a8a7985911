package com.elvifen.library.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.elvifen.library.R;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads local application specific settings (from the application settings XML resource)
 */
@Singleton
class LocalSettingsReader {

  private Context _context;

  @Inject
  public LocalSettingsReader(Context context) {
    _context = context;
  }

  /**
   * Missing or malformed XML is logged and yields an empty or partially filled map. The caught
   * exceptions are never thrown to the caller.
   */
  public Map<String, Object> getSettings() {
    Map<String, Object> properties = new HashMap<>();
    try {
      // parseAppSettingsXml closes the stream.
      AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), properties);
    } catch (Resources.NotFoundException e) {
      DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
    } catch (XmlPullParserException e) {
      DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
    } catch (IOException e) {
      DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
    }
    return properties;
  }

  private static class AppSettingsXmlParser extends BaseXmlParser {
    /**
     * Parses the application-settings.xml file
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static void parseAppSettingsXml(InputStream in, Map<String, Object> output) throws XmlPullParserException, IOException {
      XmlPullParser parser = createParser(in);

      parser.nextTag();

      try {
        int event = parser.getEventType();
        // The loop ends at the first END_TAG it reaches. That is the root's end tag only when
        // every branch consumes its whole element.
        while (event != XmlPullParser.END_TAG) {
          if (parser.getEventType() != XmlPullParser.START_TAG) {
            event = parser.next();
            continue;
          }

          String name = parser.getName();
          // This branch is empty on purpose: the loop steps into the children of <Settings>
          // instead of skipping them.
          if ("Settings".equals(name)) {
          } else if ("Android".equals(name)) {
            processAndroidTag(parser, output);
          } else {
            skipTag(parser);
          }
          event = parser.next();
        }
      } finally {
        try {
          // A failure while closing is ignored so that it cannot hide the parse result or the
          // parse exception.
          if (in != null) in.close();
        } catch (Exception e) {
        }
      }
    }

    private static void processAndroidTag(XmlPullParser parser, Map<String, Object> output) throws XmlPullParserException, IOException {
      parser.next();
      processSubTag(parser, output, "");
    }

    /**
     * This is a generic method for parsing the nested tags in the application-settings.xml
     * If a leaf element's text is empty, it is a special case that needs to be handled explicitly
     *
     * @param parser The parser at the beginning of the next tag
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static void processSubTag(XmlPullParser parser, Map<String, Object> output, String keyPrefix) throws XmlPullParserException, IOException {
      int event = parser.getEventType();
      // As in the caller, the loop ends at the enclosing element's end tag, provided each child is
      // consumed fully.
      while (event != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
          event = parser.next();
          continue;
        }

        String tag = parser.getName();

        // The attributes are read here before the element's text is consumed below.
        if (keyPrefix.startsWith("SupportedRenditions") && tag.equals("Rendition")) {
          processRenditionTag(parser, output);
        }
        else if (keyPrefix.startsWith("Backdoor/PublicationIdChoices") && tag.equals("PublicationIdChoice")) {
          processPairChoiceTag(parser, output, "Backdoor/PublicationIdChoices");
        }

        String contents = readXmlTextNoFail(parser).trim();

        // The value is the tag name itself. For example,
        // <Marketplace><Amazon>x</Amazon></Marketplace> stores "Marketplace" as "Amazon" as well
        // as "Marketplace/Amazon" as "x".
        if (keyPrefix.startsWith("Marketplace") && (tag.equals("GooglePlay") || tag.equals("Amazon") || tag.equals("Samsung"))) {
          output.put("Marketplace", tag);
        }

        // An element with text is a leaf. Keys are slash-joined paths below <Android>, e.g.
        // <Backdoor><Foo>x</Foo></Backdoor> gives "Backdoor/Foo" as "x".
        if (!Strings.isNullOrEmpty(contents)) {
          output.put(keyPrefix.concat(tag), contents);
        } else {
          // An element with empty text is treated as a container, so an empty leaf adds no entry.
          String newKeyPrefix = keyPrefix.concat(tag + "/");
          processSubTag(parser, output, newKeyPrefix);
        }
        event = parser.next();
      }
    }

    /**
     * For a given rendition tag of the XML file, parse the attributes and add the rendition to the map.
     *
     * @param parser
     * @param output Map of all the parsed properties
     */
    private static void processRenditionTag(XmlPullParser parser, Map<String, Object> output) {
      String shortEdgeString = parser.getAttributeValue(null, "ShortEdge");
      String longEdgeString = parser.getAttributeValue(null, "LongEdge");
      if (shortEdgeString == null || longEdgeString == null) {
        return;
      }

      // tryParse returns null for non-integer text, so a malformed rendition is dropped silently.
      Integer shortEdge = Ints.tryParse(shortEdgeString);
      Integer longEdge = Ints.tryParse(longEdgeString);
      if (shortEdge == null || longEdge == null) {
        return;
      }

      @SuppressWarnings("unchecked")
      Collection<Dimension> renditions = (Collection<Dimension>)output.get("SupportedRenditions");
      if (renditions == null) {
        renditions = new ArrayList<>();
        output.put("SupportedRenditions", renditions);
      }

      try {
        // The constructor takes the long edge first. If Dimension rejects the values, the
        // rendition is logged and skipped.
        renditions.add(new Dimension(longEdge, shortEdge));
      } catch (IllegalArgumentException e) {
        DpsLog.e(DpsLogCategory.SETTINGS, e);
      }
    }

    /**
     * For a given pair choice tag of the XML file, parse the attributes and add the name/value pair to the map.
     *
     * @param parser
     * @param output Map of all the parsed properties
     */
    private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> output, String startTag) {
      String nameString = parser.getAttributeValue(null, "Name");
      String valueString = parser.getAttributeValue(null, "Value");
      if (nameString == null || valueString == null) {
        return;
      }

      @SuppressWarnings("unchecked")
      Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>)output.get(startTag);
      if (pairChoices == null) {
        pairChoices = new ArrayList<Pair<String, String>>();
        output.put(startTag, pairChoices);
      }

      try {
        pairChoices.add(new Pair<String, String>(nameString, valueString));
      } catch (IllegalArgumentException e) {
        DpsLog.e(DpsLogCategory.SETTINGS, e);
      }
    }
  }
}
