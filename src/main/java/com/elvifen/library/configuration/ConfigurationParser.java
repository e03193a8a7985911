package com.elvifen.library.configuration;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for XML responses for the ConfigurationService.
 */
@Singleton
class ConfigurationParser extends BaseXmlParser {
  // XML Tags
  private static final String RAW = "result";
  private static final String APIS = "apis";
  private static final String ENDPOINTS = "endpoints";

  @Inject
  public ConfigurationParser() {
  }

  /**
   * Parse the given input stream into a map of endpoints (endpoint name to route).
   *
   * @param in The input stream containing XML.
   * @return The map of parsed endpoints.
   * @throws IOException
   */
  public Map<String, String> parseViewerRoles(InputStream in) throws IOException {
    Map<String, String> endpoints = new HashMap<>();

    try {
      XmlPullParser parser = createParser(in);

      parser.nextTag();
      // The root must be <result>; otherwise require throws, and the exception reaches the caller
      // as an IOException.
      parser.require(XmlPullParser.START_TAG, null, RAW);
      // The first END_TAG ends the loop, so each branch must consume its child element through
      // that child's own end tag. Otherwise a child's end tag would stop the loop before
      // </result>.
      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
          continue;
        }

        String name = parser.getName();
        if (name.equals(APIS)) {
          skipTag(parser);
        }
        else if (name.equals(ENDPOINTS)) {
          // If several <endpoints> sections appear, a later one overwrites earlier entries that
          // have the same name.
          endpoints.putAll(parseEndpoints(parser));
        }
        else {
          DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name);
          skipTag(parser);
        }
      }

      // With no <endpoints> element the map is empty, not null.
      return endpoints;
    }
    catch (XmlPullParserException e) {
      // The exception is wrapped so callers deal only with IOException.
      throw new IOException(e);
    }
  }

  /**
   * Parse the &lt;endpoints&gt; section of the configuration XML.
   *
   * @param parser The parser that is at an &lt;endpoints&gt; tag.
   * @return The map of endpoints (endpoint name to route).
   * @throws XmlPullParserException
   * @throws IOException
   */
  private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
    Map<String, String> endpoints = new HashMap<>();

    parser.require(XmlPullParser.START_TAG, null, ENDPOINTS);
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      // The child's tag name becomes the key and its text becomes the route. If a name is
      // repeated, the last value wins.
      endpoints.put(parser.getName(), readXmlTextNoFail(parser));
    }
    return endpoints;
  }
}
