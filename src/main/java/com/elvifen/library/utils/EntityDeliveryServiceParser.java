/*
 * Turns entity delivery service JSON into the descriptor objects of the model. Each public parse
 * method reads the stream into a Jackson tree with the injected factory, checks the document's
 * entityType and hands the tree to the builder for that type. Builders share a layered chain:
 * fillEntity sets identity, version and dates; fillContent adds titles and metadata;
 * fillDynamicContent adds the trusted flag. The small value readers at the end give null for
 * absent or JSON-null fields and throw EntityDeliveryServiceParserException for values of the
 * wrong kind. Collections recurse into their element pages, layouts and card templates, and a page
 * decides each element's type from its entityType, entity id or self href.
 */
package com.elvifen.library.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.elvifen.library.articlemodel.LayoutType;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.enums.EntityType;
import com.elvifen.library.model.enums.Orientation;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.BannerDescriptor;
import com.elvifen.library.model.vo.CardTemplateDescriptor;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.ContentDescriptor;
import com.elvifen.library.model.vo.DownSamplesLinkDescriptor;
import com.elvifen.library.model.vo.DynamicBannerDescriptor;
import com.elvifen.library.model.vo.DynamicContentDescriptor;
import com.elvifen.library.model.vo.ElementsDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.IslandDescriptor;
import com.elvifen.library.model.vo.LayoutDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.model.vo.PublicationDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses the JSON documents of the entity delivery service into the descriptors of model/vo.
 *
 * An entity document is an object with the entity's fields and a "_links" object. Each link is
 * an object with "href" (plus "entityName", "entityId", "width", "height", ... kept as otherData,
 * and "downSamples" for images) or an array of such objects (e.g. a layout's "cardTemplates", whose
 * items become descriptors). The self link gives the descriptor's selfHref, which with the type
 * is the entity's id. A document that carries no "version" only refers to the entity; it becomes
 * a shell descriptor that is refreshed when needed.
 *
 * Every parse method reads the whole stream and throws EntityDeliveryServiceParserException for
 * broken JSON, a document of another entity type or one without a self link.
 */
@Singleton
public class EntityDeliveryServiceParser
{
    private static final String LINKS = "_links";

    /**
     * Used only to build trees from parsers of the injected factory; it holds no state per call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Field-injected, so it stays null until the injector has run; an instance built with new
     * fails on the first parse call.
     */
    @Inject
    JsonFactory _jsonFactory;

    @Inject
    public EntityDeliveryServiceParser()
    {
    }

    // --------------------------------------------------------------------------
    // Documents
    // --------------------------------------------------------------------------

    public PublicationDescriptor parsePublication(InputStream in) throws EntityDeliveryServiceParserException
    {
        JsonNode node = readDocument(in);
        checkType(node, EntityType.PUBLICATION);
        return toPublication(node);
    }

    public CollectionDescriptor parseCollection(InputStream in) throws EntityDeliveryServiceParserException
    {
        JsonNode node = readDocument(in);
        // A FILTERED_COLLECTION document is accepted here as well; checkType lets it stand in for
        // VIEW.
        checkType(node, EntityType.VIEW);
        return toCollection(node);
    }

    public ArticleDescriptor parseArticle(InputStream in) throws EntityDeliveryServiceParserException
    {
        JsonNode node = readDocument(in);
        checkType(node, EntityType.ARTICLE);
        return toArticle(node);
    }

    public BannerDescriptor parseBanner(InputStream in) throws EntityDeliveryServiceParserException
    {
        JsonNode node = readDocument(in);
        checkType(node, EntityType.BANNER);
        return toBanner(node);
    }

    public DynamicBannerDescriptor parseDynamicBanner(InputStream in) throws EntityDeliveryServiceParserException
    {
        JsonNode node = readDocument(in);
        checkType(node, EntityType.DYNAMIC_BANNER);
        return toDynamicBanner(node);
    }

    public LayoutDescriptor parseLayout(InputStream in) throws EntityDeliveryServiceParserException
    {
        JsonNode node = readDocument(in);
        checkType(node, EntityType.LAYOUT);
        return toLayout(node);
    }

    public CardTemplateDescriptor parseCardTemplate(InputStream in) throws EntityDeliveryServiceParserException
    {
        JsonNode node = readDocument(in);
        checkType(node, EntityType.CARD_TEMPLATE);
        return toCardTemplate(node);
    }

    /**
     * A page of a collection's elements (or of search results): "elements" is an array of entity
     * documents or references, "_links" may hold "next" and "prev". Elements of a type that
     * cannot be a collection element are left out.
     */
    public ElementsDescriptor parseElements(InputStream in) throws EntityDeliveryServiceParserException
    {
        JsonNode node = readDocument(in);
        // There is no type check, since a page carries no entityType. readDocument already rejects
        // a top-level array, so only the object form reaches toElements from here; the bare-array
        // form comes from pages nested in a collection.
        return toElements(node);
    }

    /**
     * The product ids of an article: {"productIds": [...]} or a bare array. Anything else gives an
     * empty list.
     */
    public List<String> parseProductIds(InputStream in) throws IOException
    {
        // This method skips readDocument, so a top-level array is allowed here and IOException,
        // syntax errors included, reaches the caller unwrapped rather than as the parser
        // exception.
        JsonParser parser = _jsonFactory.createParser(in);
        JsonNode node;
        try
        {
            node = MAPPER.readTree(parser);
        }
        finally
        {
            parser.close();
        }
        // For an object only its productIds member is read. A missing member, a non-array value or
        // JSON null makes toStringList return null, which becomes the empty list below.
        if (node != null && node.isObject())
        {
            node = node.get("productIds");
        }
        List<String> productIds = toStringList(node);
        return productIds != null ? productIds : new ArrayList<String>();
    }

    // --------------------------------------------------------------------------
    // Links and tokens
    // --------------------------------------------------------------------------

    /**
     * A shell layout descriptor for a collection's "layout" link; the entity id and name come from
     * the link's otherData when it has them.
     */
    public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link)
    {
        // The shell holds only identity and a self link built from the layout href, so it meets
        // the same self-link rule that fillEntity enforces for parsed documents.
        LayoutDescriptor desc = new LayoutDescriptor();
        desc.isShell = true;
        desc.selfHref = link.href;
        if (link.otherData != null)
        {
            desc.entityId = asString(link.otherData.get("entityId"));
            desc.name = asString(link.otherData.get("entityName"));
        }
        // Example: entityId "urn:p1:layout:l1" gives publicationId "p1". Without otherData both
        // the entity id and publication id stay null.
        desc.publicationId = publicationIdFrom(desc.entityId);

        LinkDescriptor self = new LinkDescriptor();
        self.name = "self";
        self.href = link.href;
        desc.links = new HashMap<String, LinkDescriptor>();
        desc.links.put("self", self);
        return desc;
    }

    /**
     * Turns the expiry of the descriptor's edge auth token (epoch seconds of the server) into a
     * timestamp (the device time of the request) and a duration. The duration is measured against
     * the server's Date header, so device clock skew does not shorten or extend it; without that
     * header the request time stands in for it.
     */
    public void convertEdgeAuthTokenExpirationToTimestampAndDuration(EntityDescriptor desc, long requestTimestampMillis, long responseDateMillis)
    {
        if (desc == null || desc.edgeAuthTokenExpiration == null)
        {
            return;
        }
        // Example: expiry 1000 s, response Date 400000 ms and request at 390000 ms give server
        // time 400 s, timestamp 390 and duration 1000 − 400 = 600 s. A Date of 0 or less counts as
        // missing.
        long serverNowSeconds = (responseDateMillis > 0 ? responseDateMillis : requestTimestampMillis) / 1000;
        // Integer division drops the milliseconds, so the timestamp is in whole seconds like the
        // expiry.
        desc.edgeAuthTokenTimestamp = requestTimestampMillis / 1000;
        desc.edgeAuthTokenDuration = desc.edgeAuthTokenExpiration - serverNowSeconds;
    }

    // --------------------------------------------------------------------------
    // Reading
    // --------------------------------------------------------------------------

    private JsonNode readDocument(InputStream in) throws EntityDeliveryServiceParserException
    {
        JsonNode node;
        try
        {
            JsonParser parser = _jsonFactory.createParser(in);
            try
            {
                // The parser is closed even when reading fails. Jackson's syntax errors are
                // IOExceptions, so they come out below as EntityDeliveryServiceParserException
                // together with stream errors.
                node = MAPPER.readTree(parser);
            }
            finally
            {
                parser.close();
            }
        }
        catch (IOException e)
        {
            throw new EntityDeliveryServiceParserException(e);
        }

        // A null tree or any top-level value other than an object (array, string, number) is
        // rejected before any field is read.
        if (node == null || !node.isObject())
        {
            throw new EntityDeliveryServiceParserException("Delivery document is not a JSON object");
        }
        return node;
    }

    /**
     * A document naming another entity type than the one asked for is rejected. A document without
     * "entityType" is taken as the asked-for type.
     */
    private static void checkType(JsonNode node, EntityType expected) throws EntityDeliveryServiceParserException
    {
        String typeName = text(node, "entityType");
        if (typeName != null)
        {
            // Whatever EntityType.parse gives for the name is compared as is. Any result other
            // than the expected type fails, except that a VIEW request also accepts
            // FILTERED_COLLECTION.
            EntityType type = EntityType.parse(typeName);
            if (type != expected && !(expected == EntityType.VIEW && type == EntityType.FILTERED_COLLECTION))
            {
                throw new EntityDeliveryServiceParserException("Expected a " + expected + " document but got " + typeName);
            }
        }
    }

    /**
     * The type of an element: its "entityType", else the type segment of its entity id
     * (urn:project:type:name), else the one of its self href (/publication/p/type/name).
     */
    private static EntityType typeOf(JsonNode node, EntityDescriptor partial)
    {
        String typeName = text(node, "entityType");
        if (typeName == null && partial.entityId != null)
        {
            String[] tokens = partial.entityId.split(":");
            // Only ids with exactly four colon-separated tokens are used. "urn:p1" or a name that
            // itself contains a colon gives no type from the id.
            if (tokens.length == 4)
            {
                typeName = tokens[2];
            }
        }
        if (typeName == null && partial.selfHref != null)
        {
            // Query and matrix parts are cut off first. Example: "/publication/p1/article/a1?x=1"
            // splits into ["", "publication", "p1", "article", "a1"], finds "publication" at index
            // 1 and takes index 3, "article".
            String[] segments = partial.selfHref.split("[?;]")[0].split("/");
            for (int i = 0; i + 2 < segments.length; i++)
            {
                if ("publication".equals(segments[i]))
                {
                    typeName = segments[i + 2];
                    break;
                }
            }
        }
        return EntityType.parse(typeName);
    }

    // --------------------------------------------------------------------------
    // Descriptors
    // --------------------------------------------------------------------------

    private PublicationDescriptor toPublication(JsonNode node) throws EntityDeliveryServiceParserException
    {
        PublicationDescriptor desc = new PublicationDescriptor();
        fillEntity(desc, node);
        // A publication with neither publicationId nor a urn entity id uses its name as its id.
        if (desc.publicationId == null)
        {
            desc.publicationId = desc.name;
        }
        desc.title = text(node, "title");
        desc.productIds = toStringList(node.get("productIds"));
        desc.socialSharingEnabled = bool(node, "socialSharingEnabled");
        desc.searchEnabled = bool(node, "searchEnabled");
        desc.searchPreflightEnabled = bool(node, "searchPreflightEnabled");
        desc.searchProductionEnabled = bool(node, "searchProductionEnabled");
        for (String key : new String[] { "topLevelContent", "topLevelTabletContent", "topLevelPhoneContent" })
        {
            JsonNode content = node.get(key);
            if (content != null && content.isObject())
            {
                // Each top-level content object is parsed as a full collection, so it needs its
                // own self link or the whole publication fails.
                desc.topLevelContent.put(key, toCollection(content));
            }
        }
        return desc;
    }

    private CollectionDescriptor toCollection(JsonNode node) throws EntityDeliveryServiceParserException
    {
        CollectionDescriptor desc = new CollectionDescriptor();
        fillContent(desc, node);
        Boolean isSearch = bool(node, "isSearch");
        // Only isSearch is defaulted, to false. The other flags stay null when absent, and readers
        // must treat null as unset.
        desc.isSearch = isSearch != null ? isSearch : false;
        desc.searchKeyword = text(node, "searchKeyword");
        desc.openTo = text(node, "openTo");
        desc.allowDownload = bool(node, "allowDownload");
        desc.isIssue = bool(node, "isIssue");
        desc.maxSize = integer(node, "maxSize");
        desc.horizontalNavigation = bool(node, "horizontalNavigation");
        desc.readingPosition = text(node, "readingPosition");

        JsonNode elements = node.get("elements");
        // elements may be an embedded page object or a bare array; both forms go to toElements,
        // and any other value leaves elements null.
        if (elements != null && (elements.isObject() || elements.isArray()))
        {
            desc.elements = toElements(elements);
        }
        JsonNode layout = node.get("layout");
        if (layout != null && layout.isObject())
        {
            desc.layout = toLayout(layout);
        }
        desc.cardTemplates = toCardTemplates(node.get("cardTemplates"));

        // Each value is stored through asText. Numbers and booleans become their text, while
        // nested objects or arrays become empty strings.
        JsonNode restricted = node.get("restrictedContentMetadataMap");
        if (restricted != null && restricted.isObject())
        {
            desc.restrictedCollectionMap = new HashMap<String, String>();
            Iterator<Map.Entry<String, JsonNode>> fields = restricted.fields();
            while (fields.hasNext())
            {
                Map.Entry<String, JsonNode> field = fields.next();
                desc.restrictedCollectionMap.put(field.getKey(), field.getValue().asText());
            }
        }
        return desc;
    }

    private ArticleDescriptor toArticle(JsonNode node) throws EntityDeliveryServiceParserException
    {
        ArticleDescriptor desc = new ArticleDescriptor();
        fillDynamicContent(desc, node);
        desc.hideFromBrowsePage = bool(node, "hideFromBrowsePage");
        desc.accessState = text(node, "accessState");
        desc.includeInHome = bool(node, "includeInHome");
        desc.isFitToScreen = bool(node, "isFitToScreen");
        desc.pages = integer(node, "pages");
        desc.isSmoothscrolling = bool(node, "isSmoothscrolling");
        desc.articleText = text(node, "articleText");
        desc.isMigrated = bool(node, "isMigrated");
        desc.isLegacyFolioFormat = bool(node, "isLegacyFolioFormat");

        String formatVersion = text(node, "formatVersion");
        if (formatVersion != null)
        {
            desc.formatVersion = Version.fromString(formatVersion);
        }
        String layoutPolicy = text(node, "layoutPolicy");
        if (layoutPolicy != null)
        {
            try
            {
                // An unknown layout policy fails the whole article. An unknown orientation, below,
                // is only left null.
                desc.layoutPolicy = LayoutType.fromString(layoutPolicy);
            }
            catch (IllegalArgumentException e)
            {
                throw new EntityDeliveryServiceParserException("Unknown layoutPolicy " + layoutPolicy);
            }
        }
        String orientation = text(node, "orientation");
        if (orientation != null)
        {
            // Each constant's toString is compared ignoring case. An unmatched value leaves
            // orientation null, and if two constants matched the later one would win, since the
            // loop does not stop.
            for (Orientation value : Orientation.values())
            {
                if (value.toString().equalsIgnoreCase(orientation))
                {
                    desc.orientation = value;
                }
            }
        }
        return desc;
    }

    private BannerDescriptor toBanner(JsonNode node) throws EntityDeliveryServiceParserException
    {
        BannerDescriptor desc = new BannerDescriptor();
        fillContent(desc, node);
        desc.tapAction = text(node, "tapAction");
        return desc;
    }

    private DynamicBannerDescriptor toDynamicBanner(JsonNode node) throws EntityDeliveryServiceParserException
    {
        DynamicBannerDescriptor desc = new DynamicBannerDescriptor();
        fillDynamicContent(desc, node);
        return desc;
    }

    private LayoutDescriptor toLayout(JsonNode node) throws EntityDeliveryServiceParserException
    {
        LayoutDescriptor desc = new LayoutDescriptor();
        fillEntity(desc, node);
        desc.layoutType = text(node, "layoutType");
        desc.cellsPerLine = integer(node, "cellsPerLine");
        Double cellAspectRatio = number(node, "cellAspectRatio");
        // Read as a double and narrowed to float; "1.5" and 1.5 both give 1.5f.
        desc.cellAspectRatio = cellAspectRatio == null ? null : cellAspectRatio.floatValue();
        desc.lateralMargin = text(node, "lateralMargin");
        desc.topMargin = text(node, "topMargin");
        desc.gutter = text(node, "gutter");
        desc.backgroundColor = color(node, "backgroundColor");
        desc.useBackgroundImage = bool(node, "useBackgroundImage");

        JsonNode islands = node.get("islands");
        if (islands != null && islands.isArray())
        {
            desc.islands = new ArrayList<IslandDescriptor>();
            // A non-object item still adds an island, with all three fields null, because lookups
            // on a value node find no keys.
            for (JsonNode islandNode : islands)
            {
                IslandDescriptor island = new IslandDescriptor();
                island.top = integer(islandNode, "top");
                island.left = integer(islandNode, "left");
                island.cardType = text(islandNode, "cardType");
                desc.islands.add(island);
            }
        }
        desc.cardTemplates = toCardTemplates(node.get("cardTemplates"));
        return desc;
    }

    private List<CardTemplateDescriptor> toCardTemplates(JsonNode array) throws EntityDeliveryServiceParserException
    {
        if (array == null || !array.isArray())
        {
            return null;
        }
        List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
        for (JsonNode templateNode : array)
        {
            // Each item is built with toCardTemplate and so goes through fillEntity. An item
            // without a self link or href fails the whole list, and with it the enclosing
            // document.
            templates.add(toCardTemplate(templateNode));
        }
        return templates;
    }

    private CardTemplateDescriptor toCardTemplate(JsonNode node) throws EntityDeliveryServiceParserException
    {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        fillEntity(desc, node);
        desc.width = integer(node, "width");
        desc.height = integer(node, "height");
        String blueprint = text(node, "blueprint");
        if (blueprint != null)
        {
            // Blueprint names are matched loosely by enumValue; an unknown name fails the template
            // instead of being skipped.
            desc.blueprint = enumValue(CardTemplate.CardBlueprint.class, blueprint);
        }
        // Colors, strokes and the other template settings are overwritten only when present, so
        // the descriptor's own defaults remain for absent fields.
        Integer backgroundColor = color(node, "backgroundColor");
        if (backgroundColor != null)
        {
            desc.backgroundColor = backgroundColor;
        }

        JsonNode borders = node.get("borders");
        if (borders != null && borders.isObject())
        {
            for (CardTemplate.Layout side : CardTemplate.Layout.values())
            {
                // Border keys are the lower-case names of CardTemplate.Layout constants.
                // desc.borders must hold an entry for every side, since the border found there is
                // updated in place without a null check.
                JsonNode borderNode = borders.get(side.name().toLowerCase(Locale.ROOT));
                if (borderNode != null && borderNode.isObject())
                {
                    CardTemplateDescriptor.Border border = desc.borders.get(side);
                    border.stroke = textOr(borderNode, "stroke", border.stroke);
                    Integer color = color(borderNode, "color");
                    if (color != null)
                    {
                        border.color = color;
                    }
                }
            }
        }
        fillSides(desc.margins, node.get("margins"));
        fillSides(desc.padding, node.get("padding"));

        JsonNode imageNode = node.get("image");
        if (imageNode != null && imageNode.isObject())
        {
            // The image is created only when the JSON has one. The metadata group below instead
            // updates the group the descriptor already holds.
            CardTemplateDescriptor.TemplateImage image = new CardTemplateDescriptor.TemplateImage();
            fillSides(image.margins, imageNode.get("margins"));
            Double aspectRatio = number(imageNode, "aspectRatio");
            if (aspectRatio != null)
            {
                image.aspectRatio = aspectRatio;
            }
            Integer imageBackground = color(imageNode, "backgroundColor");
            if (imageBackground != null)
            {
                image.backgroundColor = imageBackground;
            }
            Integer overlayColor = color(imageNode, "overlayColor");
            if (overlayColor != null)
            {
                image.overlayColor = overlayColor;
            }
            image.source = text(imageNode, "source");
            desc.image = image;
        }

        JsonNode groupNode = node.get("metadataGroup");
        if (groupNode != null && groupNode.isObject())
        {
            CardTemplateDescriptor.MetadataGroup group = desc.metadataGroup;
            fillSides(group.margins, groupNode.get("margins"));
            fillSides(group.padding, groupNode.get("padding"));
            String align = text(groupNode, "align");
            if (align != null)
            {
                group.align = enumValue(CardTemplate.GroupAlignment.class, align);
            }
            Integer groupBackground = color(groupNode, "backgroundColor");
            if (groupBackground != null)
            {
                group.backgroundColor = groupBackground;
            }
            // A missing or non-object field gives null, replacing whatever the group held for that
            // field.
            group.field1 = toTextField(groupNode.get("field1"));
            group.field2 = toTextField(groupNode.get("field2"));
            group.field3 = toTextField(groupNode.get("field3"));
        }
        return desc;
    }

    private CardTemplateDescriptor.TextField toTextField(JsonNode node) throws EntityDeliveryServiceParserException
    {
        if (node == null || !node.isObject())
        {
            return null;
        }
        // Each setting starts from the TextField defaults and is replaced only when the JSON has a
        // value for it.
        CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
        fillSides(field.margins, node.get("margins"));
        fillSides(field.padding, node.get("padding"));
        String align = text(node, "align");
        if (align != null)
        {
            field.align = enumValue(CardTemplate.TextAlignment.class, align);
        }
        field.fontFace = textOr(node, "fontFace", field.fontFace);
        field.fontSize = textOr(node, "fontSize", field.fontSize);
        Integer fontColor = color(node, "fontColor");
        if (fontColor != null)
        {
            field.fontColor = fontColor;
        }
        Integer backgroundColor = color(node, "backgroundColor");
        if (backgroundColor != null)
        {
            field.backgroundColor = backgroundColor;
        }
        field.leading = textOr(node, "leading", field.leading);
        field.letterSpacing = textOr(node, "letterSpacing", field.letterSpacing);
        field.text = textOr(node, "text", field.text);
        return field;
    }

    /**
     * A page of elements given as an object ("elements" plus "_links") or as a bare array.
     */
    private ElementsDescriptor toElements(JsonNode node) throws EntityDeliveryServiceParserException
    {
        ElementsDescriptor desc = new ElementsDescriptor();
        JsonNode elements = node;
        // For the object form, the page's links, self href and total come from the object; for the
        // bare-array form they all stay null.
        if (node.isObject())
        {
            desc.links = toLinks(node.get(LINKS));
            if (desc.links != null && desc.links.containsKey("self"))
            {
                desc.selfHref = desc.links.get("self").href;
            }
            desc.totalNumberOfItems = integer(node, "totalNumberOfItems");
            // totalNumberOfItems is taken as sent and is not compared with the list below, which
            // can be shorter because unsupported elements are dropped.
            elements = node.get("elements");
        }

        desc.elements = new ArrayList<ContentDescriptor>();
        if (elements != null && elements.isArray())
        {
            for (JsonNode elementNode : elements)
            {
                // Non-object items and elements of unknown or unsupported type come back null and
                // are skipped without failing the page.
                ContentDescriptor element = toElement(elementNode);
                if (element != null)
                {
                    desc.elements.add(element);
                }
            }
        }
        return desc;
    }

    private ContentDescriptor toElement(JsonNode node) throws EntityDeliveryServiceParserException
    {
        if (!node.isObject())
        {
            return null;
        }
        // A throwaway BannerDescriptor collects just the identity needed to work out the type; the
        // real descriptor is then built again from the same node.
        EntityDescriptor partial = new BannerDescriptor();
        readIdentity(partial, node);
        EntityType type = typeOf(node, partial);
        if (type == null)
        {
            return null;
        }
        switch (type)
        {
            case ARTICLE:
                // Elements go through the same builders as full documents, so an element with
                // neither self link nor href, or with a malformed value, fails the whole page.
                return toArticle(node);
            case VIEW:
            case FILTERED_COLLECTION:
                // a collection in a page carries no elements or layout: a shell until refreshed
                CollectionDescriptor collection = toCollection(node);
                collection.isShell = true;
                return collection;
            case BANNER:
                return toBanner(node);
            case DYNAMIC_BANNER:
                return toDynamicBanner(node);
            default:
                return null;
        }
    }

    // --------------------------------------------------------------------------
    // Common fields
    // --------------------------------------------------------------------------

    private void fillDynamicContent(DynamicContentDescriptor desc, JsonNode node) throws EntityDeliveryServiceParserException
    {
        fillContent(desc, node);
        desc.isTrustedContent = bool(node, "isTrustedContent");
    }

    private void fillContent(ContentDescriptor desc, JsonNode node) throws EntityDeliveryServiceParserException
    {
        fillEntity(desc, node);
        desc.title = text(node, "title");
        desc.shortTitle = text(node, "shortTitle");
        // The JSON field "abstract" fills longAbstract; "shortAbstract" fills shortAbstract.
        desc.longAbstract = text(node, "abstract");
        desc.shortAbstract = text(node, "shortAbstract");
        List<String> keywords = toStringList(node.get("keywords"));
        desc.keywords = keywords == null ? null : new ArrayList<String>(keywords);
        desc.productIds = toStringList(node.get("productIds"));
        desc.department = text(node, "department");
        desc.category = text(node, "category");
        desc.author = text(node, "author");
        desc.authorUrl = text(node, "authorUrl");
        desc.isAd = bool(node, "isAd");
        desc.adType = text(node, "adType");
        desc.adCategory = text(node, "adCategory");
        desc.advertiser = text(node, "advertiser");
        desc.importance = text(node, "importance");
        desc.socialShareUrl = text(node, "socialShareUrl");
        desc.sortValue = text(node, "sortValue");
        // Availability follows the same date rules as the entity dates: ISO text or epoch
        // milliseconds.
        desc.availabilityDate = date(node, "availabilityDate");
    }

    private void fillEntity(EntityDescriptor desc, JsonNode node) throws EntityDeliveryServiceParserException
    {
        readIdentity(desc, node);
        // Checked right after readIdentity, so no other field is read from a document that cannot
        // be identified.
        if (desc.selfHref == null)
        {
            throw new EntityDeliveryServiceParserException("Delivery document has no self link");
        }
        desc.version = text(node, "version");
        Boolean isShell = bool(node, "isShell");
        // An explicit isShell wins; otherwise a document without "version" is a shell. Example:
        // {"isShell": false} without version gives a non-shell with a null version.
        desc.isShell = isShell != null ? isShell : desc.version == null;
        desc.published = date(node, "published");
        desc.created = date(node, "created");
        desc.modified = date(node, "modified");
        desc.url = text(node, "url");
    }

    /**
     * Links, self href, entity id, name and publication id: what even a reference carries.
     */
    private void readIdentity(EntityDescriptor desc, JsonNode node) throws EntityDeliveryServiceParserException
    {
        desc.links = toLinks(node.get(LINKS));
        // A self link under _links takes precedence over a top-level href.
        if (desc.links != null && desc.links.containsKey("self"))
        {
            desc.selfHref = desc.links.get("self").href;
        }
        else if (text(node, "href") != null)
        {
            // A bare reference: {"href": ..., "entityName": ...}
            desc.selfHref = text(node, "href");
            LinkDescriptor self = new LinkDescriptor();
            self.name = "self";
            self.href = desc.selfHref;
            // toLinks gives null when the node has no _links object, so the map is created here
            // before the self link is added.
            if (desc.links == null)
            {
                desc.links = new HashMap<String, LinkDescriptor>();
            }
            desc.links.put("self", self);
        }
        desc.entityId = text(node, "entityId");
        desc.name = text(node, "entityName");
        if (desc.name == null)
        {
            // entityName is preferred; a plain "name" field is used only when it is absent.
            desc.name = text(node, "name");
        }
        desc.publicationId = text(node, "publicationId");
        if (desc.publicationId == null)
        {
            // An explicit publicationId wins over the one derived from the entity id.
            desc.publicationId = publicationIdFrom(desc.entityId);
        }
    }

    /**
     * "urn:p1:article:a1" and "urn:p1" both belong to publication "p1".
     */
    private static String publicationIdFrom(String entityId)
    {
        if (entityId != null)
        {
            String[] tokens = entityId.split(":");
            // Example: "urn:p1:article:a1" splits into [urn, p1, article, a1] and gives "p1".
            // "p1:article" gives null because its first token is not urn.
            if (tokens.length >= 2 && "urn".equals(tokens[0]))
            {
                return tokens[1];
            }
        }
        return null;
    }

    private Map<String, LinkDescriptor> toLinks(JsonNode linksNode) throws EntityDeliveryServiceParserException
    {
        if (linksNode == null || !linksNode.isObject())
        {
            return null;
        }
        // A HashMap, so the order of the links in the JSON is not kept. Relations whose value
        // toLink rejects are left out of the map.
        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        Iterator<Map.Entry<String, JsonNode>> fields = linksNode.fields();
        while (fields.hasNext())
        {
            Map.Entry<String, JsonNode> field = fields.next();
            LinkDescriptor link = toLink(field.getKey(), field.getValue());
            if (link != null)
            {
                links.put(field.getKey(), link);
            }
        }
        return links;
    }

    private LinkDescriptor toLink(String name, JsonNode value) throws EntityDeliveryServiceParserException
    {
        LinkDescriptor link = new LinkDescriptor();
        link.name = name;
        if (value.isTextual())
        {
            // A plain string value is taken directly as the href, with no otherData.
            link.href = value.asText();
        }
        else if (value.isArray())
        {
            // A link relation with several targets. Card templates become descriptors; other
            // relations keep their hrefs.
            link.otherData = new HashMap<String, Object>();
            // Array-valued relations leave href null and keep everything in otherData under the
            // relation's own name. Card template items are parsed as full template documents, so
            // they need self links; items of other relations may be strings or objects with an
            // href, and any other item is skipped.
            if ("cardTemplates".equals(name))
            {
                link.otherData.put(name, toCardTemplates(value));
            }
            else
            {
                List<String> hrefs = new ArrayList<String>();
                for (JsonNode item : value)
                {
                    String href = item.isTextual() ? item.asText() : text(item, "href");
                    if (href != null)
                    {
                        hrefs.add(href);
                    }
                }
                link.otherData.put(name, hrefs);
            }
        }
        else if (value.isObject())
        {
            // A missing href leaves link.href null; the link is still kept with its other fields.
            link.href = text(value, "href");
            Iterator<Map.Entry<String, JsonNode>> fields = value.fields();
            while (fields.hasNext())
            {
                Map.Entry<String, JsonNode> field = fields.next();
                String key = field.getKey();
                JsonNode fieldValue = field.getValue();
                // JSON null fields are skipped rather than stored, and href is not stored twice.
                if ("href".equals(key) || fieldValue.isNull())
                {
                    continue;
                }
                if ("downSamples".equals(key))
                {
                    link.downSamplesDescriptor = toDownSamples(fieldValue);
                }
                else
                {
                    if (link.otherData == null)
                    {
                        link.otherData = new HashMap<String, Object>();
                    }
                    // Scalars are kept as text (e.g. width "320"), so readers parse them.
                    link.otherData.put(key, fieldValue.isValueNode() ? fieldValue.asText() : fieldValue.toString());
                }
            }
        }
        else
        {
            // Numbers, booleans and nulls as link values give no link, and toLinks leaves the
            // relation out.
            return null;
        }
        return link;
    }

    /**
     * Down-sampled variants of an image keyed by their size: an object {"320": href, ...} or an
     * array of {"href", "width"}.
     */
    private static DownSamplesLinkDescriptor toDownSamples(JsonNode node) throws EntityDeliveryServiceParserException
    {
        // A TreeMap keeps sizes in ascending order. Example: {"640": a, "320": b} gives {320=b,
        // 640=a}.
        Map<Integer, String> samples = new TreeMap<Integer, String>();
        try
        {
            if (node.isObject())
            {
                Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
                while (fields.hasNext())
                {
                    Map.Entry<String, JsonNode> field = fields.next();
                    // Object keys must be whole numbers; a key such as "320px" fails the whole
                    // document.
                    samples.put(Integer.parseInt(field.getKey()), field.getValue().asText());
                }
            }
            else if (node.isArray())
            {
                for (JsonNode item : node)
                {
                    // Array items lacking a width or an href are skipped. A width of 320.7 is
                    // truncated to 320, and a repeated width keeps the later href.
                    Integer size = integer(item, "width");
                    String href = text(item, "href");
                    if (size != null && href != null)
                    {
                        samples.put(size, href);
                    }
                }
            }
        }
        catch (NumberFormatException e)
        {
            throw new EntityDeliveryServiceParserException("Bad down sample size: " + e.getMessage());
        }
        // When no sample is usable the result is null rather than an empty descriptor.
        if (samples.isEmpty())
        {
            return null;
        }
        DownSamplesLinkDescriptor desc = new DownSamplesLinkDescriptor();
        desc.downSamples = samples;
        return desc;
    }

    private static void fillSides(Map<CardTemplate.Layout, String> sides, JsonNode node)
    {
        if (node == null || !node.isObject())
        {
            return;
        }
        for (CardTemplate.Layout side : CardTemplate.Layout.values())
        {
            // Keys are the lower-case names of the Layout constants; only the sides present in the
            // JSON overwrite the map's current values.
            String value = text(node, side.name().toLowerCase(Locale.ROOT));
            if (value != null)
            {
                sides.put(side, value);
            }
        }
    }

    // --------------------------------------------------------------------------
    // Values
    // --------------------------------------------------------------------------

    private static String text(JsonNode node, String key)
    {
        JsonNode value = node.get(key);
        // Objects and arrays count as absent, while numbers and booleans come back as text, e.g.
        // 12 gives "12".
        return value == null || value.isNull() || !value.isValueNode() ? null : value.asText();
    }

    private static String textOr(JsonNode node, String key, String fallback)
    {
        String value = text(node, key);
        return value != null ? value : fallback;
    }

    private static String asString(Object value)
    {
        return value == null ? null : value.toString();
    }

    private static Boolean bool(JsonNode node, String key) throws EntityDeliveryServiceParserException
    {
        JsonNode value = node.get(key);
        if (value == null || value.isNull())
        {
            return null;
        }
        if (value.isBoolean())
        {
            return value.booleanValue();
        }
        // The strings "true" and "false" in any case are accepted; 1, "1" or "yes" throw.
        String text = value.asText();
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))
        {
            return Boolean.valueOf(text);
        }
        throw new EntityDeliveryServiceParserException("Field " + key + " is not a boolean: " + value);
    }

    private static Integer integer(JsonNode node, String key) throws EntityDeliveryServiceParserException
    {
        Double value = number(node, key);
        // Example: 3.9 or "3.9" gives 3. Values beyond int range saturate at Integer.MAX_VALUE or
        // MIN_VALUE, as Double.intValue does.
        return value == null ? null : value.intValue();
    }

    private static Double number(JsonNode node, String key) throws EntityDeliveryServiceParserException
    {
        JsonNode value = node.get(key);
        if (value == null || value.isNull())
        {
            return null;
        }
        if (value.isNumber())
        {
            return value.doubleValue();
        }
        try
        {
            // Numeric text such as "12" or "1e3" is accepted, and surrounding blanks are ignored
            // by Double.valueOf.
            return Double.valueOf(value.asText());
        }
        catch (NumberFormatException e)
        {
            throw new EntityDeliveryServiceParserException("Field " + key + " is not a number: " + value);
        }
    }

    /**
     * ISO-8601 text (e.g. "2016-03-01T12:00:00Z") or epoch milliseconds.
     */
    private static Date date(JsonNode node, String key) throws EntityDeliveryServiceParserException
    {
        JsonNode value = node.get(key);
        if (value == null || value.isNull())
        {
            return null;
        }
        if (value.isNumber())
        {
            // A JSON number is taken as epoch milliseconds.
            return new Date(value.longValue());
        }
        try
        {
            // A new StdDateFormat for each value keeps concurrent calls on this shared singleton
            // from sharing one DateFormat, which is not thread-safe.
            return new StdDateFormat().parse(value.asText());
        }
        catch (ParseException e)
        {
            throw new EntityDeliveryServiceParserException("Field " + key + " is not a date: " + value);
        }
    }

    /**
     * "#RRGGBB" (opaque), "#AARRGGBB" or a number.
     */
    private static Integer color(JsonNode node, String key) throws EntityDeliveryServiceParserException
    {
        JsonNode value = node.get(key);
        if (value == null || value.isNull())
        {
            return null;
        }
        if (value.isNumber())
        {
            // A JSON number is used as the packed ARGB value as is, with no alpha added.
            return value.intValue();
        }
        String text = value.asText();
        try
        {
            if (text.startsWith("#") && text.length() == 7)
            {
                // With #RRGGBB the alpha is forced to FF, e.g. "#336699" gives 0xFF336699.
                return 0xFF000000 | Integer.parseInt(text.substring(1), 16);
            }
            if (text.startsWith("#") && text.length() == 9)
            {
                // #AARRGGBB is parsed as a long because alpha values of 80 and above exceed the
                // int range. The cast then keeps the bits, so "#80FF0000" gives 0x80FF0000 as a
                // negative int.
                return (int) Long.parseLong(text.substring(1), 16);
            }
            // Any other text must be a decimal int such as "255"; a "#RGB" short form or a name
            // throws.
            return Integer.valueOf(text);
        }
        catch (NumberFormatException e)
        {
            throw new EntityDeliveryServiceParserException("Field " + key + " is not a color: " + text);
        }
    }

    private static List<String> toStringList(JsonNode node)
    {
        if (node == null || !node.isArray())
        {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (JsonNode item : node)
        {
            // Items go through asText, so numbers become their text and nested objects or arrays
            // become empty strings.
            values.add(item.asText());
        }
        return values;
    }

    /**
     * Enum constants by name, ignoring case and camel case: "imageTop", "IMAGE_TOP" and
     * "image-top" all give IMAGE_TOP.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String text) throws EntityDeliveryServiceParserException
    {
        // An underscore is inserted only between a lower-case letter and the upper-case letter
        // after it, so "textAlignCenter" becomes TEXT_ALIGN_CENTER while "HTMLText" becomes
        // HTMLTEXT.
        String name = text.replaceAll("([a-z])([A-Z])", "$1_$2").replace('-', '_').toUpperCase(Locale.ROOT);
        try
        {
            return Enum.valueOf(type, name);
        }
        catch (IllegalArgumentException e)
        {
            // An unknown name fails the parse, and the message carries the text as it was received
            // rather than the converted name.
            throw new EntityDeliveryServiceParserException("Unknown " + type.getSimpleName() + " " + text);
        }
    }
}
