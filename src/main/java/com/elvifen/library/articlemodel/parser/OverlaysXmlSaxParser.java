/*
 * Turns the SAX events of an overlays element into articlemodel overlays. OverlaysHandler keeps a
 * stack of open overlay elements, so nested overlays become children, and a stack of open bindings
 * and actions, so actions nest into their binding or group. It also tracks the state list being
 * filled and the next panorama face. When an overlay element ends, convert turns containers and
 * slideshows into the overlays that show them, and the result goes to its parent or to the
 * top-level list. createAsset, also used by ArticleXmlReader, builds an asset from a type, URI,
 * source and size.
 */
package com.elvifen.library.articlemodel.parser;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.elvifen.library.articlemodel.AdOverlay;
import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.AudioOverlay;
import com.elvifen.library.articlemodel.BaseOverlayAction;
import com.elvifen.library.articlemodel.BindableOverlay;
import com.elvifen.library.articlemodel.ButtonOverlay;
import com.elvifen.library.articlemodel.ChangeStateOverlayAction;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.HorizontalJustification;
import com.elvifen.library.articlemodel.HtmlAsset;
import com.elvifen.library.articlemodel.HyperlinkOverlay;
import com.elvifen.library.articlemodel.ImageOverlay;
import com.elvifen.library.articlemodel.ImagePanOverlay;
import com.elvifen.library.articlemodel.ImageSequenceOverlay;
import com.elvifen.library.articlemodel.MatchOverlayBinding;
import com.elvifen.library.articlemodel.MultiStateOverlay;
import com.elvifen.library.articlemodel.NextStateOverlayAction;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.OpenLinkAction;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.OverlayAction;
import com.elvifen.library.articlemodel.OverlayActionGroup;
import com.elvifen.library.articlemodel.OverlayEvent;
import com.elvifen.library.articlemodel.PanoramaOverlay;
import com.elvifen.library.articlemodel.PauseOverlayAction;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.PlaySlideshowOverlayAction;
import com.elvifen.library.articlemodel.RasterAsset;
import com.elvifen.library.articlemodel.ResetOverlayAction;
import com.elvifen.library.articlemodel.ScalingBehavior;
import com.elvifen.library.articlemodel.ScrollableFrameOverlay;
import com.elvifen.library.articlemodel.SetPropertyOverlayAction;
import com.elvifen.library.articlemodel.SleepOverlayAction;
import com.elvifen.library.articlemodel.StartOverlayAction;
import com.elvifen.library.articlemodel.StopOverlayAction;
import com.elvifen.library.articlemodel.VerticalJustification;
import com.elvifen.library.articlemodel.VideoOverlay;
import com.elvifen.library.articlemodel.WebviewOverlay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads an overlays XML into the articlemodel overlays:
 * <pre>
 * &lt;overlays&gt;
 *   &lt;overlay type="image" id="..." x="" y="" width="" height="" accessibilityLabel="" ...properties...&gt;
 *     &lt;asset href="a.png" type="raster|pdf|web" width="" height="" role=""/&gt;
 *     &lt;onclick target=""&gt; &lt;sequence|parallel loopCount=""&gt; ...actions... &lt;/sequence&gt; &lt;/onclick&gt;
 *     &lt;match target="" valueToMatch="" attributeToSet="" valueToSetIfMatch="" valueToSetIfNoMatch=""/&gt;
 *   &lt;/overlay&gt;
 * &lt;/overlays&gt;
 * </pre>
 * type is one of OverlayType's names; the properties are attributes named like the model fields
 * (url for a link or media address). Top-level bounds are in article coordinates, a child's bounds
 * are relative to its parent. A container (or scrollable frame) holds child overlays; with
 * &lt;state id&gt;&lt;child id/&gt;&lt;/state&gt; lists it becomes a MultiStateOverlay, without them a
 * ScrollableFrameOverlay. A slideshow becomes a MultiStateOverlay with one image state per asset.
 * Actions: changeState, nextState, playSlideshow, start, stop, pause, reset, sleep, setProperty,
 * openLink.
 */
final class OverlaysXmlSaxParser extends AbstractXmlSaxParser {

    /**
     * One handler holds the state of one overlays element. It either reads a whole overlays
     * document (ArticleXmlReader) or is fed the overlays subtree by FolioXmlReader's handler.
     */
    static final class OverlaysHandler extends BaseHandler {

        private final Uri _rootUri;
        /**
         * When false, elements met before <overlays> are skipped instead of failing the parse.
         */
        private final boolean _isRootRequired;
        /**
         * Set by the <overlays> start and cleared at its end once no overlay is still open; until
         * it is set, only the root check runs.
         */
        private boolean _isInsideRoot = false;
        /** The converted top-level overlays, in document order. */
        final List<Overlay> overlays = new ArrayList<Overlay>();

        /**
         * The open overlay elements, innermost at the head. peek gives the overlay that assets,
         * states, events and bindings attach to.
         */
        private final Deque<Overlay> _overlayStack = new ArrayDeque<Overlay>();
        /**
         * Holds an OnEventOverlayBinding at the bottom and the actions and groups opened inside it
         * above. Because it is typed Object, both kinds fit; a non-empty stack means the parser is
         * inside a binding.
         */
        private final Deque<Object> _actionStack = new ArrayDeque<Object>();
        /**
         * The same set object is stored in the container's overlayStates, so each <child> added
         * here fills that state directly. It is null outside a <state>.
         */
        private Set<String> _currentState = null;
        /**
         * The face used by the next panorama asset that has no face attribute. It restarts at 0
         * for each panorama overlay.
         */
        private int _panoramaFace = 0;

        /**
         * @param isRootRequired true when the document itself must start with &lt;overlays&gt;
         */
        OverlaysHandler(final Uri rootUri, final boolean isRootRequired) {
            _rootUri = rootUri;
            _isRootRequired = isRootRequired;
        }

        @Override
        protected void onBeginElement(final String localName, final Attributes attributes) throws SAXException {
            // Until <overlays> is seen, the only check is the root: a required root that is
            // missing fails the parse, and anything else is skipped.
            if (!_isInsideRoot) {
                if (!localName.equals("overlays")) {
                    if (_isRootRequired) {
                        throw new SAXException("Expected overlays tag");
                    }
                    skipTag(localName);
                    return;
                }
                _isInsideRoot = true;
                return;
            }

            // The overlay test comes before the null check, so nested overlays are always pushed.
            // Any other element outside every overlay is skipped.
            final Overlay current = _overlayStack.peek();
            if (localName.equals("overlay")) {
                if (OverlayType.fromString(attributes.getValue("type")) == OverlayType.APPLICATION) {
                    // No model shows an application overlay.
                    skipTag(localName);
                    return;
                }
                // Conversion is delayed until the end tag, because assets, states and children
                // that appear later still have to be collected.
                _overlayStack.push(createOverlay(attributes));
            }
            else if (current == null) {
                skipTag(localName);
            }
            else if (localName.equals("asset")) {
                addAsset(current, attributes);
            }
            else if (localName.equals("viewport") && current instanceof ImagePanOverlay) {
                ((ImagePanOverlay) current).initialViewport = parseRectangleAttributes(attributes);
            }
            else if (localName.equals("state") && current instanceof ContainerOverlay) {
                // A LinkedHashSet keeps child ids in document order and drops repeated ids.
                _currentState = new LinkedHashSet<String>();
                ((ContainerOverlay) current).overlayStates.put(attributes.getValue("id"), _currentState);
            }
            else if (localName.equals("child") && _currentState != null) {
                // A <child> counts only while a <state> is open.
                _currentState.add(attributes.getValue("id"));
            }
            else if (localName.equals("event") && current instanceof ContainerOverlay) {
                final OverlayEvent event = new OverlayEvent();
                event.type = OverlayEvent.Type.fromString(attributes.getValue("type"));
                event.handler = OverlayEvent.Handler.fromString(attributes.getValue("handler"));
                event.reverseDirection = convertToBoolean(attributes.getValue("reverseDirection"));
                ((ContainerOverlay) current).overlayEvents.add(event);
            }
            else if (current instanceof AdOverlay && (localName.equals("keyword") || localName.equals("blockingKeyword") || localName.equals("keyValue"))) {
                final AdOverlay ad = (AdOverlay) current;
                if (localName.equals("keyword")) {
                    ad.keywords.add(attributes.getValue("value"));
                }
                else if (localName.equals("blockingKeyword")) {
                    ad.blockingKeywords.add(attributes.getValue("value"));
                }
                else {
                    ad.keyValues.put(attributes.getValue("key"), attributes.getValue("value"));
                }
            }
            else if (localName.equals("match") && current instanceof BindableOverlay && _actionStack.isEmpty()) {
                final MatchOverlayBinding binding = new MatchOverlayBinding();
                binding.target = attributes.getValue("target");
                binding.valueToMatch = attributes.getValue("valueToMatch");
                binding.attributeToSet = attributes.getValue("attributeToSet");
                binding.valueToSetIfMatch = attributes.getValue("valueToSetIfMatch");
                binding.valueToSetIfNoMatch = attributes.getValue("valueToSetIfNoMatch");
                ((BindableOverlay) current).bindings.add(binding);
                skipTag(localName);
            }
            else if (localName.startsWith("on") && current instanceof BindableOverlay && _actionStack.isEmpty()) {
                // The rest of the element name is the event type, so <onclick> gives the type read
                // from "click". The binding is pushed so that the actions inside it find it as
                // their container.
                final OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(localName.substring(2)));
                binding.target = attributes.getValue("target");
                ((BindableOverlay) current).bindings.add(binding);
                _actionStack.push(binding);
            }
            else if (!_actionStack.isEmpty()) {
                // Every other element inside a binding is an action. An unknown name gives null
                // and is skipped without a push.
                final BaseOverlayAction action = createAction(localName, attributes);
                if (action == null) {
                    skipTag(localName);
                    return;
                }
                // The same loopCount rule applies to every action, groups included: a missing
                // value means one run.
                action.loopCount = convertToInt(attributes.getValue("loopCount"), 1);
                final Object container = _actionStack.peek();
                // A binding holds one action, so a second action directly under it replaces the
                // first, while a group appends every action. Actions pushed under a non-group
                // action are never attached to anything.
                if (container instanceof OnEventOverlayBinding) {
                    ((OnEventOverlayBinding) container).action = action;
                }
                else if (container instanceof OverlayActionGroup) {
                    ((OverlayActionGroup) container).actions.add(action);
                }
                _actionStack.push(action);
            }
            else {
                skipTag(localName);
            }
        }

        @Override
        protected void onEndElement(final String localName, final CharSequence chars) throws SAXException {
            // An </overlays> seen while an overlay is still open does not leave the root.
            if (localName.equals("overlays") && _overlayStack.isEmpty()) {
                _isInsideRoot = false;
            }
            else if (localName.equals("overlay")) {
                // The innermost overlay is complete at its end tag, so it is converted now. Its
                // parent is still on the stack, because children always close before their
                // parents.
                final Overlay overlay = convert(_overlayStack.pop());
                final Overlay parent = _overlayStack.peek();
                // Top-level overlays keep their document coordinates, which buildTiles intersects
                // with tile bounds. A child whose parent is not a container is dropped.
                if (parent == null) {
                    overlays.add(overlay);
                }
                else if (parent instanceof ContainerOverlay) {
                    ((ContainerOverlay) parent).children.add(overlay);
                }
            }
            else if (localName.equals("state")) {
                _currentState = null;
            }
            else if (!_actionStack.isEmpty() && !localName.equals("asset") && !localName.equals("viewport")
                    && !localName.equals("child") && !localName.equals("event")) {
                _actionStack.pop();
            }
        }

        /**
         * Builds the model overlay for the type attribute. Each optional attribute's default is
         * the field's value as the model constructor leaves it, so a missing attribute keeps the
         * model default. Container and scrollable frame share ContainerOverlay until convert picks
         * the final class, and an unlisted type fails the parse.
         */
        private Overlay createOverlay(final Attributes attributes) throws SAXException {
            final String id = attributes.getValue("id");
            final Overlay overlay;
            switch (OverlayType.fromString(attributes.getValue("type"))) {
                case AD: {
                    final AdOverlay ad = new AdOverlay(id);
                    ad.provider = stringOr(attributes.getValue("provider"), ad.provider);
                    ad.slotName = stringOr(attributes.getValue("slotName"), ad.slotName);
                    overlay = ad;
                    break;
                }
                case AUDIO: {
                    final AudioOverlay audio = new AudioOverlay(id);
                    audio.source = attributes.getValue("url");
                    // The raw url is kept in source, and the URI is resolved against the article
                    // root, so a relative path points into the downloaded article.
                    audio.uri = audio.source == null ? null : resolveAssetUri(_rootUri, audio.source);
                    audio.autoStart = convertToBoolean(attributes.getValue("autoStart"), audio.autoStart);
                    audio.autoStartDelay = convertToInt(attributes.getValue("autoStartDelay"), audio.autoStartDelay);
                    audio.continuePlayingInBackground = convertToBoolean(attributes.getValue("continuePlayingInBackground"), audio.continuePlayingInBackground);
                    overlay = audio;
                    break;
                }
                case BUTTON: {
                    final ButtonOverlay button = new ButtonOverlay(id);
                    button.stateTransitionDuration = convertToInt(attributes.getValue("stateTransitionDuration"), button.stateTransitionDuration);
                    overlay = button;
                    break;
                }
                case CONTAINER:
                case SCROLLABLE_FRAME: {
                    final ContainerOverlay container = new ContainerOverlay(id);
                    final String layout = attributes.getValue("layout");
                    if (layout != null) {
                        container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(layout);
                    }
                    container.showScrollIndicators = convertToBoolean(attributes.getValue("showScrollIndicators"), container.showScrollIndicators);
                    container.hiddenUntilTriggered = convertToBoolean(attributes.getValue("hiddenUntilTriggered"), container.hiddenUntilTriggered);
                    container.circularViewEnabled = convertToBoolean(attributes.getValue("circularViewEnabled"), container.circularViewEnabled);
                    container.stateTransitionDuration = convertToInt(attributes.getValue("stateTransitionDuration"), container.stateTransitionDuration);
                    container.defaultState = attributes.getValue("defaultState");
                    overlay = container;
                    break;
                }
                case HYPERLINK: {
                    final HyperlinkOverlay link = new HyperlinkOverlay(id);
                    final String url = attributes.getValue("url");
                    link.uri = url == null ? null : resolveAssetUri(_rootUri, url);
                    link.uriDescription = attributes.getValue("uriDescription");
                    link.requestNavigationConfirmation = convertToBoolean(attributes.getValue("requestNavigationConfirmation"));
                    link.openInApplication = convertToBoolean(attributes.getValue("openInApplication"));
                    overlay = link;
                    break;
                }
                case IMAGE: {
                    final ImageOverlay image = new ImageOverlay(id);
                    final String scaling = attributes.getValue("scalingBehavior");
                    if (scaling != null) {
                        image.scalingBehavior = ScalingBehavior.fromString(scaling);
                    }
                    final String vertical = attributes.getValue("verticalJustification");
                    if (vertical != null) {
                        image.verticalJustification = VerticalJustification.fromString(vertical);
                    }
                    final String horizontal = attributes.getValue("horizontalJustification");
                    if (horizontal != null) {
                        image.horizontalJustification = HorizontalJustification.fromString(horizontal);
                    }
                    // A colour given without an alpha is opaque.
                    final String color = attributes.getValue("backgroundColor");
                    // When backgroundColor is missing, the model default is used; when it is
                    // present, the fallback handed to convertColor is opaque black.
                    // backgroundAlpha is then applied to the result.
                    image.backgroundColor = applyAlphaToColor(attributes.getValue("backgroundAlpha"),
                            convertColor(color, color == null ? image.backgroundColor : 0xFF000000));
                    image.pdfBackgroundColor = convertColor(attributes.getValue("pdfBackgroundColor"), image.pdfBackgroundColor);
                    overlay = image;
                    break;
                }
                case IMAGE_PAN: {
                    final ImagePanOverlay pan = new ImagePanOverlay(id);
                    // Each anchor coordinate that is missing becomes 0.5.
                    pan.anchorPoint = new PointF(convertToFloat(attributes.getValue("anchorX"), 0.5f),
                            convertToFloat(attributes.getValue("anchorY"), 0.5f));
                    overlay = pan;
                    break;
                }
                case IMAGE_SEQUENCE: {
                    final ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
                    sequence.assets = new ArrayList<Asset>();
                    sequence.circularViewEnabled = convertToBoolean(attributes.getValue("circularViewEnabled"), sequence.circularViewEnabled);
                    sequence.swipeEnabled = convertToBoolean(attributes.getValue("swipeEnabled"), sequence.swipeEnabled);
                    sequence.tapEnabled = convertToBoolean(attributes.getValue("tapEnabled"), sequence.tapEnabled);
                    sequence.framesPerSecond = convertToFloat(attributes.getValue("framesPerSecond"), sequence.framesPerSecond);
                    sequence.autoStart = convertToBoolean(attributes.getValue("autoStart"), sequence.autoStart);
                    sequence.autoStartDelay = convertToInt(attributes.getValue("autoStartDelay"), sequence.autoStartDelay);
                    sequence.loopCount = convertToInt(attributes.getValue("loopCount"), sequence.loopCount);
                    sequence.autoPlayStopAtLast = convertToBoolean(attributes.getValue("autoPlayStopAtLast"), sequence.autoPlayStopAtLast);
                    sequence.reverseImageOrder = convertToBoolean(attributes.getValue("reverseImageOrder"), sequence.reverseImageOrder);
                    overlay = sequence;
                    break;
                }
                case PANORAMA: {
                    final PanoramaOverlay panorama = new PanoramaOverlay(id);
                    panorama.upLimit = convertToFloat(attributes.getValue("upLimit"), panorama.upLimit);
                    panorama.downLimit = convertToFloat(attributes.getValue("downLimit"), panorama.downLimit);
                    panorama.leftLimit = convertToFloat(attributes.getValue("leftLimit"), panorama.leftLimit);
                    panorama.rightLimit = convertToFloat(attributes.getValue("rightLimit"), panorama.rightLimit);
                    panorama.rotX = convertToFloat(attributes.getValue("rotX"), panorama.rotX);
                    panorama.rotY = convertToFloat(attributes.getValue("rotY"), panorama.rotY);
                    panorama.initialFieldOfView = convertToFloat(attributes.getValue("initialFieldOfView"), panorama.initialFieldOfView);
                    panorama.minFieldOfView = convertToFloat(attributes.getValue("minFieldOfView"), panorama.minFieldOfView);
                    panorama.maxFieldOfView = convertToFloat(attributes.getValue("maxFieldOfView"), panorama.maxFieldOfView);
                    panorama.useRectilinearFieldOfView = convertToBoolean(attributes.getValue("useRectilinearFieldOfView"));
                    // Restarting the face counter here makes each panorama number its face-less
                    // assets from 0.
                    _panoramaFace = 0;
                    overlay = panorama;
                    break;
                }
                case SLIDESHOW: {
                    final SlideshowOverlay slideshow = new SlideshowOverlay(id);
                    // Insertion order of this map becomes the order of the slideshow's states.
                    slideshow.assets = new LinkedHashMap<String, Asset>();
                    slideshow.reverseImageOrder = convertToBoolean(attributes.getValue("reverseImageOrder"), slideshow.reverseImageOrder);
                    slideshow.crossFadeImages = convertToBoolean(attributes.getValue("crossFadeImages"), slideshow.crossFadeImages);
                    slideshow.crossFadeImageDelay = convertToFloat(attributes.getValue("crossFadeImageDelay"), slideshow.crossFadeImageDelay);
                    slideshow.autoStart = convertToBoolean(attributes.getValue("autoStart"), slideshow.autoStart);
                    slideshow.autoStartDelay = convertToFloat(attributes.getValue("autoStartDelay"), slideshow.autoStartDelay);
                    slideshow.loopCount = convertToInt(attributes.getValue("loopCount"), slideshow.loopCount);
                    slideshow.tapEnabled = convertToBoolean(attributes.getValue("tapEnabled"), slideshow.tapEnabled);
                    slideshow.swipeEnabled = convertToBoolean(attributes.getValue("swipeEnabled"), slideshow.swipeEnabled);
                    slideshow.autoTransitionDuration = convertToFloat(attributes.getValue("autoTransitionDuration"), slideshow.autoTransitionDuration);
                    slideshow.autoPlayStopAtLast = convertToBoolean(attributes.getValue("autoPlayStopAtLast"), slideshow.autoPlayStopAtLast);
                    overlay = slideshow;
                    break;
                }
                case VIDEO: {
                    final VideoOverlay video = new VideoOverlay(id);
                    video.source = attributes.getValue("url");
                    video.uri = video.source == null ? null : resolveAssetUri(_rootUri, video.source);
                    video.playInContext = convertToBoolean(attributes.getValue("playInContext"), video.playInContext);
                    video.showControlsByDefault = convertToBoolean(attributes.getValue("showControlsByDefault"), video.showControlsByDefault);
                    video.autoStart = convertToBoolean(attributes.getValue("autoStart"), video.autoStart);
                    video.autoStartDelay = convertToInt(attributes.getValue("autoStartDelay"), video.autoStartDelay);
                    video.hideWhenFinishedPlaying = convertToBoolean(attributes.getValue("hideWhenFinishedPlaying"), video.hideWhenFinishedPlaying);
                    video.allowPause = convertToBoolean(attributes.getValue("allowPause"), video.allowPause);
                    overlay = video;
                    break;
                }
                case WEBVIEW: {
                    final WebviewOverlay web = new WebviewOverlay(id);
                    final String url = attributes.getValue("url");
                    web.uri = url == null ? null : resolveAssetUri(_rootUri, url);
                    web.hasSoftBottom = convertToBoolean(attributes.getValue("hasSoftBottom"), web.hasSoftBottom);
                    web.autoStart = convertToBoolean(attributes.getValue("autoStart"), web.autoStart);
                    web.autoStartDelay = convertToInt(attributes.getValue("autoStartDelay"), web.autoStartDelay);
                    web.useTransparentBackground = convertToBoolean(attributes.getValue("useTransparentBackground"), web.useTransparentBackground);
                    web.userInteractionEnabled = convertToBoolean(attributes.getValue("userInteractionEnabled"), web.userInteractionEnabled);
                    web.scaleContentToFit = convertToBoolean(attributes.getValue("scaleContentToFit"), web.scaleContentToFit);
                    web.isTrustedContent = convertToBoolean(attributes.getValue("isTrustedContent"), web.isTrustedContent);
                    overlay = web;
                    break;
                }
                default:
                    throw new SAXException("Unsupported overlay type");
            }

            // Bounds are read only when a width is given. An overlay without bounds stays null:
            // buildTiles attaches it to no tile, and toScrollableFrame leaves it out of the scroll
            // area and the chunks.
            if (attributes.getValue("width") != null) {
                overlay.bounds = parseRectangleAttributes(attributes);
            }
            overlay.contentDescriptionForAutomation = attributes.getValue("accessibilityLabel");
            return overlay;
        }

        /**
         * Turns an <asset> into an Asset and places it by the open overlay's class and the role
         * attribute. A role that does not match a named slot falls into the overlay's main slot.
         * Overlay classes not listed here ignore their assets.
         */
        private void addAsset(final Overlay overlay, final Attributes attributes) throws SAXException {
            final String source = attributes.getValue("href");
            if (source == null) {
                throw new SAXException("Missing href attribute for overlay asset");
            }
            // An empty role matches none of the named roles, so a missing role selects each
            // overlay's default slot.
            final String role = stringOr(attributes.getValue("role"), "");
            final String typeName = attributes.getValue("type");
            final AssetType type = typeName == null ? AssetType.RASTER : AssetType.fromString(typeName);
            Dimension size = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));
            // An asset with no valid size takes its overlay's size: with overlay bounds
            // (10,20,210,120) and no width or height on the asset, the asset size is 200x100.
            if (!size.isValid() && overlay.bounds != null) {
                size = new Dimension(overlay.bounds.width(), overlay.bounds.height());
            }
            final Asset asset = createAsset(type, resolveAssetUri(_rootUri, source), source, size);

            if (overlay instanceof ImageOverlay) {
                if (role.equals("thumbnail")) {
                    ((ImageOverlay) overlay).thumbnail = asset;
                }
                else {
                    ((ImageOverlay) overlay).asset = asset;
                }
            }
            else if (overlay instanceof HyperlinkOverlay) {
                final HyperlinkOverlay link = (HyperlinkOverlay) overlay;
                // Links keep only the source and URI of each state image, not the Asset.
                if (role.equals("down")) {
                    link.downStateAssetSource = source;
                    link.downStateAssetUri = asset.uri;
                }
                else {
                    link.upStateAssetSource = source;
                    link.upStateAssetUri = asset.uri;
                }
            }
            else if (overlay instanceof ButtonOverlay) {
                final ButtonOverlay button = (ButtonOverlay) overlay;
                if (role.equals("selected")) {
                    button.selectedAsset = asset;
                }
                else if (role.equals("disabled")) {
                    button.disabledAsset = asset;
                }
                else if (role.equals("down")) {
                    button.downAsset = asset;
                }
                else {
                    button.normalAsset = asset;
                }
            }
            else if (overlay instanceof AudioOverlay) {
                final AudioOverlay audio = (AudioOverlay) overlay;
                if (role.equals("pause")) {
                    // The play and pause lists are made on first use, so an audio overlay without
                    // assets of a role keeps null for that list.
                    if (audio.pauseAssets == null) {
                        audio.pauseAssets = new ArrayList<Asset>();
                    }
                    audio.pauseAssets.add(asset);
                }
                else {
                    if (audio.playAssets == null) {
                        audio.playAssets = new ArrayList<Asset>();
                    }
                    audio.playAssets.add(asset);
                }
            }
            else if (overlay instanceof ImageSequenceOverlay) {
                ((ImageSequenceOverlay) overlay).assets.add(asset);
            }
            else if (overlay instanceof ImagePanOverlay) {
                ((ImagePanOverlay) overlay).asset = asset;
            }
            else if (overlay instanceof PanoramaOverlay) {
                final PanoramaOverlay panorama = (PanoramaOverlay) overlay;
                // A face attribute sets the face and the count continues after it. For faces given
                // as 2 and then missing, the second asset goes to face 3. Faces outside the array
                // are dropped, yet the counter still advances.
                final int face = convertToInt(attributes.getValue("face"), _panoramaFace);
                if (face >= 0 && face < panorama.assets.length) {
                    panorama.assets[face] = asset;
                }
                _panoramaFace = face + 1;
            }
            else if (overlay instanceof SlideshowOverlay) {
                ((SlideshowOverlay) overlay).assets.put(stringOr(attributes.getValue("id"), source), asset);
            }
        }

        private static BaseOverlayAction createAction(final String name, final Attributes attributes) {
            final BaseOverlayAction result;
            // Groups return early, so they get no target. Their actions list starts empty and is
            // filled as nested actions arrive.
            if (name.equals("sequence") || name.equals("parallel")) {
                final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(name));
                group.actions = new ArrayList<BaseOverlayAction>();
                return group;
            }
            else if (name.equals("changeState")) {
                final ChangeStateOverlayAction action = new ChangeStateOverlayAction();
                action.state = attributes.getValue("state");
                result = action;
            }
            else if (name.equals("nextState")) {
                // The constructor takes a forward flag, so reverseDirection="true" gives false.
                final NextStateOverlayAction action = new NextStateOverlayAction(!convertToBoolean(attributes.getValue("reverseDirection")));
                action.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"));
                result = action;
            }
            else if (name.equals("playSlideshow")) {
                final PlaySlideshowOverlayAction action = new PlaySlideshowOverlayAction();
                action.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"));
                action.delayInMs = convertToInt(attributes.getValue("delayInMs"), action.delayInMs);
                action.reverseDirection = convertToBoolean(attributes.getValue("reverseDirection"));
                action.toggle = convertToBoolean(attributes.getValue("toggle"));
                // A missing transition duration here is 0 and not the model default.
                action.stateTransitionDurationInMs = convertToInt(attributes.getValue("stateTransitionDurationInMs"), 0);
                result = action;
            }
            else if (name.equals("start")) {
                final StartOverlayAction action = new StartOverlayAction();
                action.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"));
                result = action;
            }
            else if (name.equals("stop")) {
                result = new StopOverlayAction();
            }
            else if (name.equals("pause")) {
                result = new PauseOverlayAction();
            }
            else if (name.equals("reset")) {
                result = new ResetOverlayAction();
            }
            else if (name.equals("sleep")) {
                final SleepOverlayAction action = new SleepOverlayAction();
                action.timeInMs = convertToInt(attributes.getValue("timeInMs"));
                result = action;
            }
            else if (name.equals("setProperty")) {
                final SetPropertyOverlayAction action = new SetPropertyOverlayAction();
                action.propertyName = attributes.getValue("name");
                action.propertyValue = attributes.getValue("value");
                result = action;
            }
            else if (name.equals("openLink")) {
                final String url = attributes.getValue("url");
                // The link URL is parsed as given and not resolved against the article root,
                // unlike the url of a hyperlink overlay.
                result = new OpenLinkAction(url == null ? null : Uri.parse(url),
                        convertToBoolean(attributes.getValue("requestConfirmation")), convertToBoolean(attributes.getValue("openInApp")));
            }
            else {
                return null;
            }
            ((OverlayAction) result).target = attributes.getValue("target");
            return result;
        }

        /**
         * Containers become the overlay that shows them; slideshows a MultiStateOverlay. Any other
         * overlay is kept as parsed.
         */
        private static Overlay convert(final Overlay parsed) {
            if (parsed instanceof ContainerOverlay) {
                final ContainerOverlay container = (ContainerOverlay) parsed;
                // A container that listed at least one <state> becomes a MultiStateOverlay;
                // without states it becomes a ScrollableFrameOverlay.
                return container.overlayStates.isEmpty() ? toScrollableFrame(container) : toMultiState(container);
            }
            if (parsed instanceof SlideshowOverlay) {
                return toMultiState((SlideshowOverlay) parsed);
            }
            return parsed;
        }

        /**
         * Builds one State per state id, in the map's order. Each state gets the children whose
         * ids are in its set, in the order of the children and not of the set. A child named in no
         * state is dropped, and a child named in several states appears in each of them.
         */
        private static MultiStateOverlay toMultiState(final ContainerOverlay container) {
            final MultiStateOverlay result = new MultiStateOverlay(container.id);
            copyCommon(container, result);
            result.bindings.addAll(container.bindings);
            result.hiddenUntilTriggered = container.hiddenUntilTriggered;
            result.circularViewEnabled = container.circularViewEnabled;
            result.stateTransitionDuration = container.stateTransitionDuration;
            for (final String stateId : container.overlayStates.keySet()) {
                final MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, result);
                final Set<String> childIds = container.overlayStates.get(stateId);
                for (final Overlay child : container.children) {
                    if (childIds.contains(child.id)) {
                        state.children.add(child);
                    }
                }
                result.states.put(stateId, state);
            }
            // The default is the named state when it exists, or else the first state. convert only
            // calls this with at least one state, so the first state exists.
            result.defaultState = container.defaultState != null && result.states.containsKey(container.defaultState)
                    ? result.states.get(container.defaultState) : result.states.values().iterator().next();
            // Only CHANGE_STATE events set the swipe. HORIZONTAL_SWIPE gives a horizontal swipe
            // and any other event type a vertical one; when there are several such events, the
            // last one wins.
            for (final OverlayEvent event : container.overlayEvents) {
                if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
                    if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                        result.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                    }
                    else {
                        result.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
                    }
                }
            }
            return result;
        }

        /**
         * One image state per slide; tapping moves to the next slide and autoStart plays them.
         */
        private static MultiStateOverlay toMultiState(final SlideshowOverlay slideshow) {
            final MultiStateOverlay result = new MultiStateOverlay(slideshow.id);
            copyCommon(slideshow, result);
            // A loopCount of 0 gives a slideshow that does not wrap around.
            result.circularViewEnabled = slideshow.loopCount != 0;
            // The cross-fade delay is in seconds and the duration in milliseconds: 0.25 becomes
            // 250. Without cross-fade, states switch with no transition.
            result.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
            if (slideshow.swipeEnabled) {
                result.swipeBehavior = MultiStateOverlay.SwipeBehavior.HORIZONTAL;
            }
            final List<String> ids = new ArrayList<String>(slideshow.assets.keySet());
            if (slideshow.reverseImageOrder) {
                // Reversing happens before the states are built, so the first state, which is also
                // the default, is the last asset in the document.
                java.util.Collections.reverse(ids);
            }
            for (final String assetId : ids) {
                final MultiStateOverlay.State state = new MultiStateOverlay.State(assetId, result);
                // The image id joins the slideshow id and the asset key, so the image ids of
                // different slides differ.
                final ImageOverlay image = new ImageOverlay(slideshow.id + "/" + assetId);
                image.asset = slideshow.assets.get(assetId);
                if (slideshow.bounds != null) {
                    // Child bounds are relative to the parent, so each slide fills the slideshow
                    // from its origin: bounds (100,50,400,250) give an image at (0,0,300,200).
                    image.bounds = new Rect(0, 0, slideshow.bounds.width(), slideshow.bounds.height());
                }
                state.children.add(image);
                result.states.put(assetId, state);
            }
            // A slideshow without assets has no states and a null default state.
            result.defaultState = result.states.isEmpty() ? null : result.states.values().iterator().next();

            if (slideshow.tapEnabled) {
                final OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                tap.target = slideshow.id;
                final NextStateOverlayAction next = new NextStateOverlayAction(true);
                next.target = slideshow.id;
                // Tapping stops at the last slide only when the slideshow does not loop.
                next.stopAtEnd = slideshow.loopCount == 0;
                tap.action = next;
                result.bindings.add(tap);
            }
            if (slideshow.autoStart) {
                final OnEventOverlayBinding enter = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
                enter.target = slideshow.id;
                final PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
                play.target = slideshow.id;
                play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
                play.stopAtEnd = slideshow.autoPlayStopAtLast;
                play.stateTransitionDurationInMs = result.stateTransitionDuration;
                play.loopCount = slideshow.loopCount;
                // Delays in seconds become milliseconds. With an autoStartDelay of 1.5, entering
                // the view runs a sequence that sleeps for 1500 ms and then plays. With no delay
                // the play action runs at once.
                final int delay = Math.round(slideshow.autoStartDelay * 1000);
                if (delay > 0) {
                    final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                    final SleepOverlayAction sleep = new SleepOverlayAction();
                    sleep.timeInMs = delay;
                    group.actions = new ArrayList<BaseOverlayAction>();
                    group.actions.add(sleep);
                    group.actions.add(play);
                    enter.action = group;
                }
                else {
                    enter.action = play;
                }
                result.bindings.add(enter);
            }
            return result;
        }

        /**
         * The scrollable area covers the frame and every child; it is cut into chunks the size of
         * the frame, and each chunk lists the children that reach into it.
         */
        private static ScrollableFrameOverlay toScrollableFrame(final ContainerOverlay container) {
            final ScrollableFrameOverlay result = new ScrollableFrameOverlay(container.id);
            copyCommon(container, result);
            result.bindings.addAll(container.bindings);
            result.showScrollIndicators = container.showScrollIndicators;
            result.children.addAll(container.children);

            final Rect frame = container.bounds == null ? new Rect() : container.bounds;
            final Rect scrollable = new Rect(0, 0, frame.width(), frame.height());
            for (final Overlay child : container.children) {
                if (child.bounds != null) {
                    scrollable.union(child.bounds);
                }
            }
            result.scrollableBounds = scrollable;
            // Scrolling is allowed only along an axis where the children reach past the frame.
            // With a 300x200 frame and a child at (0,150,300,450), the area is (0,0,300,450):
            // vertical scrolling is on and horizontal scrolling is off.
            result.allowHorizontalScroll = scrollable.width() > frame.width();
            result.allowVerticalScroll = scrollable.height() > frame.height();

            // The floor of 1 keeps a frame without bounds from dividing by zero.
            final int cellWidth = Math.max(1, frame.width());
            final int cellHeight = Math.max(1, frame.height());
            // The column and row counts are rounded up: for that 450-high area and 200-high cells
            // there are 3 rows. The grid is indexed [column][row].
            final int columns = Math.max(1, (scrollable.width() + cellWidth - 1) / cellWidth);
            final int rows = Math.max(1, (scrollable.height() + cellHeight - 1) / cellHeight);
            result.overlayChunkGrid = new Overlay[columns][rows][];
            for (int x = 0; x < columns; ++x) {
                for (int y = 0; y < rows; ++y) {
                    // Chunks start at the area's top-left, which is negative when a child lies
                    // above or left of the frame. In the example the rows are 0 to 200, 200 to 400
                    // and 400 to 600; the child reaches into all three, since Rect.intersects
                    // needs overlap and not just a touching edge.
                    final Rect chunk = new Rect(scrollable.left + x * cellWidth, scrollable.top + y * cellHeight,
                            scrollable.left + (x + 1) * cellWidth, scrollable.top + (y + 1) * cellHeight);
                    final List<Overlay> inChunk = new ArrayList<Overlay>();
                    for (final Overlay child : container.children) {
                        if (child.bounds != null && Rect.intersects(chunk, child.bounds)) {
                            inChunk.add(child);
                        }
                    }
                    result.overlayChunkGrid[x][y] = inChunk.toArray(new Overlay[inChunk.size()]);
                }
            }
            return result;
        }

        /**
         * The bounds Rect object itself is shared, not copied. Bindings are copied by each caller
         * that needs them.
         */
        private static void copyCommon(final Overlay from, final Overlay to) {
            to.bounds = from.bounds;
            to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
        }

        private static String stringOr(final String value, final String defaultValue) {
            return value != null ? value : defaultValue;
        }
    }

    /**
     * An asset of the given type; a PDF source may name its page as "file.pdf#3".
     */
    static Asset createAsset(final AssetType type, final Uri uri, final String source, final Dimension size) {
        // A PDF source may end in "#" and digits to name the page: "mag.pdf#3" gives page 3, while
        // "mag.pdf" or "mag.pdf#a" gives page 0. Digits beyond int range make parseInt throw
        // NumberFormatException. HTML gives an HtmlAsset and any other type gives a raster asset.
        switch (type) {
            case PDF: {
                int pageIndex = 0;
                final int hash = source.lastIndexOf('#');
                if (hash >= 0 && source.substring(hash + 1).matches("[0-9]+")) {
                    pageIndex = Integer.parseInt(source.substring(hash + 1));
                }
                return new PdfAsset(uri, source, pageIndex, size);
            }
            case HTML:
                return new HtmlAsset(uri, source, size);
            default:
                return new RasterAsset(uri, source, size);
        }
    }
}
