package com.elvifen.library.model;

import android.util.DisplayMetrics;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.CardTemplateDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.Persistent;
import com.elvifen.library.signal.PropertyChange;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.EntityDeliveryServiceParserException;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A card template of a layout: the size of a card in matrix cells (a width of -1 spans the whole
 * matrix), its blueprint (where the image and the metadata group go), background, borders, margins,
 * padding, image and the metadata group with up to three text fields.
 *
 * Sizes are dimension strings ("4dip", "10px", "5%"), so the pixel geometry depends on the browse
 * view's cell size. distill() works it out into a DistilledCardTemplate, which is kept per matrix
 * width and usable screen size until the template changes.
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent
{
    public static Dao<CardTemplate, String> getDao() throws SQLException
    {
        // Depends on the statically injected PersistenceManager, so static injection must have run
        // before the first call.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
        }
        return _dao;
    }

    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<CardTemplate, String> _dao = null;

    public static final Object DATABASE_LOCK = new Object();

    /**
     * The sides of a card, its image or a text field, as keys of border, margin and padding maps.
     */
    public enum Layout
    {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * The content areas of a card: where the image goes and the metadata group takes the rest.
     * IMAGE_BACKGROUND lays the metadata group over the image; TEXT_ONLY has no image.
     */
    public enum CardBlueprint
    {
        IMAGE_TOP,
        IMAGE_BOTTOM,
        IMAGE_LEFT,
        IMAGE_RIGHT,
        IMAGE_BACKGROUND,
        TEXT_ONLY
    }

    /**
     * Horizontal alignment of a text field's text.
     */
    public enum TextAlignment
    {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Vertical alignment of the text fields within the metadata group.
     */
    public enum GroupAlignment
    {
        TOP,
        CENTER,
        BOTTOM
    }

    @Inject EntityDeliveryServiceParser _entityParser;

    // @formatter:off
    @DatabaseField(columnName = "templateIndex") private int _index;
    @DatabaseField(columnName = "width") private int _width;
    @DatabaseField(columnName = "height") private int _height;
    @DatabaseField(columnName = "blueprint") private CardBlueprint _blueprint;
    @DatabaseField(columnName = "backgroundColor") private int _backgroundColor;
    @DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE) private HashMap<Layout, CardTemplateDescriptor.Border> _borders;
    @DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE) private HashMap<Layout, String> _margins;
    @DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE) private HashMap<Layout, String> _padding;
    @DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE) private CardTemplateDescriptor.TemplateImage _image;
    @DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE) private CardTemplateDescriptor.MetadataGroup _metadataGroup;
    // @formatter:on

    /**
     * Distilled versions, keyed by matrix width and usable screen size. Not stored: they depend on
     * the screen the app runs on.
     */
    private final Map<String, DistilledCardTemplate> _distilled = new HashMap<String, DistilledCardTemplate>();

    CardTemplate()
    {
    }

    public CardTemplate(CardTemplateDescriptor desc)
    {
        super(desc);

        _width = desc.width != null ? desc.width : 1;
        _height = desc.height != null ? desc.height : 1;
        _blueprint = desc.blueprint;
        _backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
        _borders = desc.borders;
        _margins = desc.margins;
        _padding = desc.padding;
        _image = desc.image;
        _metadataGroup = desc.metadataGroup;
        _index = createIndex(desc.name != null ? desc.name : desc.selfHref);
    }

    /**
     * Templates are told apart by index in the browse view (view types and distilled template maps).
     * The index is derived from the template's name, which is unique among a publication's card
     * templates, so every version of a template keeps its index. It stays below 2^29, so the HTML
     * card view type (-index - 2) cannot overflow.
     */
    private static int createIndex(String name)
    {
        return name != null ? name.hashCode() & 0x1FFFFFFF : 0;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        try
        {
            // Registers this instance in the object cache under its id. A failure is only logged.
            ModelObjectCache mOC = (ModelObjectCache) getDao().getObjectCache();
            mOC.silentPut(CardTemplate.class, this.getId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
        }
    }

    @Override
    protected Dao<CardTemplate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock()
    {
        return DATABASE_LOCK;
    }

    @Override
    public String getType()
    {
        return "CardTemplate";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
    {
        return _entityParser.parseCardTemplate(json);
    }

    /**
     * Takes the template's fields from the descriptor; null values leave fields unchanged. Any change
     * drops the distilled versions, and width and height changes make the layouts using this
     * template lay out again (LayoutCardTemplate listens for them).
     */
    @Override
    public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
    {
        if (!(desc instanceof CardTemplateDescriptor))
        {
            throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
        }

        CardTemplateDescriptor templateDescriptor = (CardTemplateDescriptor) desc;

        _writeLock.lock();

        List<PropertyChange<CardTemplate>> changeList = new ArrayList<PropertyChange<CardTemplate>>();
        try
        {
            changeList = super.updateWith(key, caller, desc, true);
            if (templateDescriptor.width != null && templateDescriptor.width != _width)
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "width", _width, templateDescriptor.width, caller));
                _width = templateDescriptor.width;
            }

            if (templateDescriptor.height != null && templateDescriptor.height != _height)
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "height", _height, templateDescriptor.height, caller));
                _height = templateDescriptor.height;
            }

            if (templateDescriptor.blueprint != null && templateDescriptor.blueprint != _blueprint)
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "blueprint", _blueprint, templateDescriptor.blueprint, caller));
                _blueprint = templateDescriptor.blueprint;
            }

            if (templateDescriptor.backgroundColor != null && templateDescriptor.backgroundColor != _backgroundColor)
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "backgroundColor", _backgroundColor, templateDescriptor.backgroundColor, caller));
                _backgroundColor = templateDescriptor.backgroundColor;
            }

            // The nested descriptor types have no equals, so they are compared by their serialized
            // form.
            if (templateDescriptor.borders != null && !sameSerialized(templateDescriptor.borders, _borders))
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "borders", _borders, templateDescriptor.borders, caller));
                _borders = templateDescriptor.borders;
            }

            if (templateDescriptor.margins != null && !templateDescriptor.margins.equals(_margins))
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "margins", _margins, templateDescriptor.margins, caller));
                _margins = templateDescriptor.margins;
            }

            if (templateDescriptor.padding != null && !templateDescriptor.padding.equals(_padding))
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "padding", _padding, templateDescriptor.padding, caller));
                _padding = templateDescriptor.padding;
            }

            if (templateDescriptor.image != null && !sameSerialized(templateDescriptor.image, _image))
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "image", _image, templateDescriptor.image, caller));
                _image = templateDescriptor.image;
            }

            if (templateDescriptor.metadataGroup != null && !sameSerialized(templateDescriptor.metadataGroup, _metadataGroup))
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "metadataGroup", _metadataGroup, templateDescriptor.metadataGroup, caller));
                _metadataGroup = templateDescriptor.metadataGroup;
            }

            if (!changeList.isEmpty())
            {
                _persisted.set(false);
                synchronized (_distilled)
                {
                    _distilled.clear();
                }
            }
        }
        finally
        {
            _writeLock.unlock();
            if (!changeList.isEmpty() && !suppressChangeSignal)
            {
                _changedSignal.dispatch(changeList);
            }
        }
        return changeList;
    }

    private static boolean sameSerialized(Serializable a, Serializable b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        return Arrays.equals(serialize(a), serialize(b));
    }

    private static byte[] serialize(Serializable value)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            // Written to memory only; an unserializable value counts as different.
            DpsLog.e(DpsLogCategory.MODEL, e, "Failed to compare CardTemplate values");
            return new byte[0];
        }
    }

    // ------------------------------------------------------------------------
    // Distillation
    // ------------------------------------------------------------------------

    private static String distilledKey(CardMatrix matrix, Dimension usableScreenDimensions)
    {
        return matrix.getWidth() + ":" + usableScreenDimensions.width + "x" + usableScreenDimensions.height;
    }

    /**
     * True if the template has been distilled for this matrix width and usable screen size.
     */
    public boolean hasDistilled(CardMatrix matrix, Dimension usableScreenDimensions)
    {
        synchronized (_distilled)
        {
            DistilledCardTemplate distilled = _distilled.get(distilledKey(matrix, usableScreenDimensions));
            return distilled != null && distilled.initialized;
        }
    }

    public DistilledCardTemplate getDistilled(CardMatrix matrix, Dimension usableScreenDimensions)
    {
        synchronized (_distilled)
        {
            return _distilled.get(distilledKey(matrix, usableScreenDimensions));
        }
    }

    /**
     * Works the template out in pixels into {@code distilled} (filled in place, so views already
     * holding it see the result), keeps it for this matrix width and usable screen size, marks it
     * initialized and dispatches its distillationComplete signal.
     *
     * The card covers its cells and the gutters between them. Inside that rectangle come the card's
     * margins; the card itself (width x height) has borders and padding around its content box,
     * which the blueprint splits between the image and the metadata group. Percentages are of the
     * enclosing box's width (left/right) or height (top/bottom).
     */
    public void distill(DistilledCardTemplate distilled,
                        int cellWidth,
                        int cellHeight,
                        int lateralMargin,
                        int gutter,
                        int matrixWidth,
                        DisplayMetrics displayMetrics,
                        CardMatrix matrix,
                        Dimension usableScreenDimensions)
    {
        _readLock.lock();
        try
        {
            int widthInCells = _width == -1 ? matrixWidth : _width;
            int outerWidth = widthInCells * cellWidth + (widthInCells - 1) * gutter;
            int outerHeight = _height * cellHeight + (_height - 1) * gutter;

            distilled.marginLeft = toPx(_margins, Layout.LEFT, outerWidth, displayMetrics);
            distilled.marginRight = toPx(_margins, Layout.RIGHT, outerWidth, displayMetrics);
            distilled.marginTop = toPx(_margins, Layout.TOP, outerHeight, displayMetrics);
            distilled.marginBottom = toPx(_margins, Layout.BOTTOM, outerHeight, displayMetrics);
            distilled.width = Math.max(0, outerWidth - distilled.marginLeft - distilled.marginRight);
            distilled.height = Math.max(0, outerHeight - distilled.marginTop - distilled.marginBottom);
            distilled.backgroundColor = _backgroundColor;
            distilled.blueprint = _blueprint;

            distilled.borderLeft = distillBorder(Layout.LEFT, distilled.width, displayMetrics);
            distilled.borderRight = distillBorder(Layout.RIGHT, distilled.width, displayMetrics);
            distilled.borderTop = distillBorder(Layout.TOP, distilled.height, displayMetrics);
            distilled.borderBottom = distillBorder(Layout.BOTTOM, distilled.height, displayMetrics);

            distilled.paddingLeft = toPx(_padding, Layout.LEFT, distilled.width, displayMetrics);
            distilled.paddingRight = toPx(_padding, Layout.RIGHT, distilled.width, displayMetrics);
            distilled.paddingTop = toPx(_padding, Layout.TOP, distilled.height, displayMetrics);
            distilled.paddingBottom = toPx(_padding, Layout.BOTTOM, distilled.height, displayMetrics);

            // The content box, in the card's own coordinates.
            int contentLeft = distilled.borderLeft.stroke + distilled.paddingLeft;
            int contentTop = distilled.borderTop.stroke + distilled.paddingTop;
            int contentRight = Math.max(contentLeft, distilled.width - distilled.borderRight.stroke - distilled.paddingRight);
            int contentBottom = Math.max(contentTop, distilled.height - distilled.borderBottom.stroke - distilled.paddingBottom);
            distilled.internalWidth = contentRight - contentLeft;
            distilled.internalHeight = contentBottom - contentTop;

            // The image takes its place in the content box; the metadata group gets the area
            // [groupLeft, groupRight) x [groupTop, groupBottom).
            CardBlueprint blueprint = _image == null ? CardBlueprint.TEXT_ONLY
                    : _blueprint != null ? _blueprint : CardBlueprint.IMAGE_TOP;
            DistilledCardTemplate.DistilledTemplateImage image = new DistilledCardTemplate.DistilledTemplateImage();
            int groupLeft = contentLeft;
            int groupTop = contentTop;
            int groupRight = contentRight;
            int groupBottom = contentBottom;

            if (blueprint != CardBlueprint.TEXT_ONLY)
            {
                int imageMarginLeft = toPx(_image.margins, Layout.LEFT, distilled.internalWidth, displayMetrics);
                int imageMarginRight = toPx(_image.margins, Layout.RIGHT, distilled.internalWidth, displayMetrics);
                int imageMarginTop = toPx(_image.margins, Layout.TOP, distilled.internalHeight, displayMetrics);
                int imageMarginBottom = toPx(_image.margins, Layout.BOTTOM, distilled.internalHeight, displayMetrics);
                int fullWidth = Math.max(0, distilled.internalWidth - imageMarginLeft - imageMarginRight);
                int fullHeight = Math.max(0, distilled.internalHeight - imageMarginTop - imageMarginBottom);
                // The aspect ratio is width / height; without one the image takes half the box.
                double aspectRatio = _image.aspectRatio;

                switch (blueprint)
                {
                    case IMAGE_TOP:
                    case IMAGE_BOTTOM:
                        image.width = fullWidth;
                        image.height = Math.min(fullHeight, aspectRatio > 0 ? (int) Math.round(fullWidth / aspectRatio) : fullHeight / 2);
                        image.left = contentLeft + imageMarginLeft;
                        if (blueprint == CardBlueprint.IMAGE_TOP)
                        {
                            image.top = contentTop + imageMarginTop;
                            groupTop = image.top + image.height + imageMarginBottom;
                        }
                        else
                        {
                            image.top = contentBottom - imageMarginBottom - image.height;
                            groupBottom = image.top - imageMarginTop;
                        }
                        break;
                    case IMAGE_LEFT:
                    case IMAGE_RIGHT:
                        image.height = fullHeight;
                        image.width = Math.min(fullWidth, aspectRatio > 0 ? (int) Math.round(fullHeight * aspectRatio) : fullWidth / 2);
                        image.top = contentTop + imageMarginTop;
                        if (blueprint == CardBlueprint.IMAGE_LEFT)
                        {
                            image.left = contentLeft + imageMarginLeft;
                            groupLeft = image.left + image.width + imageMarginRight;
                        }
                        else
                        {
                            image.left = contentRight - imageMarginRight - image.width;
                            groupRight = image.left - imageMarginLeft;
                        }
                        break;
                    default:
                        // IMAGE_BACKGROUND: the image fills the box and the group lies over it.
                        image.width = fullWidth;
                        image.height = fullHeight;
                        image.left = contentLeft + imageMarginLeft;
                        image.top = contentTop + imageMarginTop;
                        break;
                }
                image.right = image.left + image.width;
                image.bottom = image.top + image.height;
                image.backgroundColor = _image.backgroundColor;
                image.overlayColor = _image.overlayColor;
                image.isVisible = image.width > 0 && image.height > 0;
            }
            distilled.image = image;

            distilled.metadataGroup = distillMetadataGroup(groupLeft, groupTop, Math.max(groupLeft, groupRight),
                    Math.max(groupTop, groupBottom), displayMetrics);

            distilled.initialized = true;
        }
        finally
        {
            _readLock.unlock();
        }

        synchronized (_distilled)
        {
            _distilled.put(distilledKey(matrix, usableScreenDimensions), distilled);
        }

        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Distilled card template %s: %dx%d", getName(), distilled.width, distilled.height);
        distilled.distillationComplete.dispatch(null);
    }

    private DistilledCardTemplate.DistilledBorder distillBorder(Layout side, int relativeValue, DisplayMetrics displayMetrics)
    {
        DistilledCardTemplate.DistilledBorder border = new DistilledCardTemplate.DistilledBorder();
        CardTemplateDescriptor.Border source = _borders != null ? _borders.get(side) : null;
        if (source != null)
        {
            border.stroke = UiUtils.dimensionalStringToPx(source.stroke, 0, relativeValue, displayMetrics);
            border.color = source.color;
        }
        return border;
    }

    private DistilledCardTemplate.DistilledMetadataGroup distillMetadataGroup(int areaLeft, int areaTop, int areaRight, int areaBottom,
                                                                              DisplayMetrics displayMetrics)
    {
        DistilledCardTemplate.DistilledMetadataGroup group = new DistilledCardTemplate.DistilledMetadataGroup();
        CardTemplateDescriptor.MetadataGroup source = _metadataGroup != null ? _metadataGroup : new CardTemplateDescriptor.MetadataGroup();
        int areaWidth = areaRight - areaLeft;
        int areaHeight = areaBottom - areaTop;

        group.left = areaLeft + toPx(source.margins, Layout.LEFT, areaWidth, displayMetrics);
        group.top = areaTop + toPx(source.margins, Layout.TOP, areaHeight, displayMetrics);
        group.right = Math.max(group.left, areaRight - toPx(source.margins, Layout.RIGHT, areaWidth, displayMetrics));
        group.bottom = Math.max(group.top, areaBottom - toPx(source.margins, Layout.BOTTOM, areaHeight, displayMetrics));
        group.width = group.right - group.left;
        group.height = group.bottom - group.top;
        group.paddingLeft = toPx(source.padding, Layout.LEFT, group.width, displayMetrics);
        group.paddingRight = toPx(source.padding, Layout.RIGHT, group.width, displayMetrics);
        group.paddingTop = toPx(source.padding, Layout.TOP, group.height, displayMetrics);
        group.paddingBottom = toPx(source.padding, Layout.BOTTOM, group.height, displayMetrics);
        group.align = source.align;
        group.backgroundColor = source.backgroundColor;

        int fieldsWidth = Math.max(0, group.width - group.paddingLeft - group.paddingRight);
        group.field1 = distillTextField(source.field1, fieldsWidth, displayMetrics);
        group.field2 = distillTextField(source.field2, fieldsWidth, displayMetrics);
        group.field3 = distillTextField(source.field3, fieldsWidth, displayMetrics);
        return group;
    }

    /**
     * The font size is given in sp, as TextView.setTextSize takes it. Leading is the full line
     * height, so the added line height is what it adds to the font size; letter spacing is in ems.
     * "auto" leaves either at the font's own.
     */
    private static DistilledCardTemplate.DistilledTextField distillTextField(CardTemplateDescriptor.TextField source, int availableWidth,
                                                                           DisplayMetrics displayMetrics)
    {
        if (source == null)
        {
            return null;
        }

        DistilledCardTemplate.DistilledTextField field = new DistilledCardTemplate.DistilledTextField();
        field.marginLeft = toPx(source.margins, Layout.LEFT, availableWidth, displayMetrics);
        field.marginRight = toPx(source.margins, Layout.RIGHT, availableWidth, displayMetrics);
        field.marginTop = toPx(source.margins, Layout.TOP, 0, displayMetrics);
        field.marginBottom = toPx(source.margins, Layout.BOTTOM, 0, displayMetrics);
        field.width = Math.max(0, availableWidth - field.marginLeft - field.marginRight);
        field.paddingLeft = toPx(source.padding, Layout.LEFT, field.width, displayMetrics);
        field.paddingRight = toPx(source.padding, Layout.RIGHT, field.width, displayMetrics);
        field.paddingTop = toPx(source.padding, Layout.TOP, 0, displayMetrics);
        field.paddingBottom = toPx(source.padding, Layout.BOTTOM, 0, displayMetrics);
        field.backgroundColor = source.backgroundColor;
        field.fontColor = source.fontColor;
        field.fontFace = source.fontFace;
        field.align = source.align;

        int fontSizePx = UiUtils.dimensionalStringToPx(source.fontSize, 0, 0, displayMetrics);
        field.fontSize = displayMetrics.scaledDensity > 0 ? Math.round(fontSizePx / displayMetrics.scaledDensity) : fontSizePx;

        if (source.leading != null && !"auto".equalsIgnoreCase(source.leading))
        {
            field.addedLineHeight = UiUtils.dimensionalStringToPx(source.leading, fontSizePx, fontSizePx, displayMetrics) - fontSizePx;
        }

        if (source.letterSpacing != null && !"auto".equalsIgnoreCase(source.letterSpacing) && fontSizePx > 0)
        {
            field.letterSpacing = UiUtils.dimensionalStringToPx(source.letterSpacing, 0, fontSizePx, displayMetrics) / (float) fontSizePx;
        }
        return field;
    }

    private static int toPx(Map<Layout, String> values, Layout side, int relativeValue, DisplayMetrics displayMetrics)
    {
        String value = values != null ? values.get(side) : null;
        return UiUtils.dimensionalStringToPx(value, 0, relativeValue, displayMetrics);
    }

    /**
     * Two objects of the same stored template (same id) are the same template; Layout.hasTemplate
     * matches the template of a collection element against its own this way.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof CardTemplate && getId() != null && getId().equals(((CardTemplate) o).getId());
    }

    @Override
    public int hashCode()
    {
        String id = getId();
        return id != null ? id.hashCode() : 0;
    }

    // ------------------------------------------------------------------------
    // Getters
    // ------------------------------------------------------------------------

    public int getIndex()
    {
        _readLock.lock();
        try
        {
            return _index;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Width in matrix cells; -1 spans the whole matrix.
     */
    public int getWidth()
    {
        _readLock.lock();
        try
        {
            return _width;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Height in matrix cells.
     */
    public int getHeight()
    {
        _readLock.lock();
        try
        {
            return _height;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public CardTemplateDescriptor.MetadataGroup getMetadataGroup()
    {
        _readLock.lock();
        try
        {
            return _metadataGroup;
        }
        finally
        {
            _readLock.unlock();
        }
    }
}
