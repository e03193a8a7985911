package com.elvifen.library.model;

import com.elvifen.library.signal.SignalFactory;

import javax.inject.Inject;

/**
 * Simplified (distilled) representation of some aspects of a CardTemplate.
 *
 */
public class DistilledCardTemplate
{
    // region Public Members

    /**
     * Public flag to indicate that the distillation is complete for this template
     */
    public boolean initialized = false;

    /**
     * Signal fired when the distillation is complete
     */
    public SignalFactory.SignalImpl<Void> distillationComplete;

    /**
     * The total height of the template
     */
    public int height;

    /**
     * The total width of the template
     */
    public int width;

    /**
     * The width available to place content
     */
    public int internalWidth;

    /**
     * The height available to place content
     */
    public int internalHeight;

    /**
     * Top margin of the template.
     */
    public int marginTop;

    /**
     * Bottom margin of the template.
     */
    public int marginBottom;

    /**
     * Left margin of the template.
     */
    public int marginLeft;

    /**
     * Right margin of the template.
     */
    public int marginRight;

    /**
     * The background color for the template.
     */
    public int backgroundColor;

    /**
     * The background image of the template.
     */
    public DistilledTemplateImage image;

    /**
     * The grouping of metadata fields underneath the title and abstract fields
     */
    public DistilledMetadataGroup metadataGroup;

    /**
     * The blueprint to use for this card. This is actually the defined content areas.
     */
    public CardTemplate.CardBlueprint blueprint;

    /**
     * The border that will be displayed on the top of each card
     */
    public DistilledBorder borderTop;

    /**
     * The border that will be displayed on the right of each card
     */
    public DistilledBorder borderRight;

    /**
     * The border that will be displayed on the bottom of each card
     */
    public DistilledBorder borderBottom;

    /**
     * The border that will be displayed on the left of each card
     */
    public DistilledBorder borderLeft;
    
    /**
     * Padding values for the entire template
     */
    public int paddingTop;
    /**
     * paddingLeft, paddingBottom and paddingRight share the padding comment on paddingTop.
     */
    public int paddingLeft;
    public int paddingBottom;
    public int paddingRight;

    //endregion

    // region Private Members

    @Inject
    static SignalFactory _signalFactory;

    // endregion

    // region Constructor

    /**
     * Creates a new distilled card template and creates a <i>distillationComplete</i> signal to
     * notify any instances of its completion.
     */
    public DistilledCardTemplate()
    {
        // Every new template starts uninitialized. Listeners wait on distillationComplete rather
        // than polling the flag.
        this.initialized = false;
        // Needs _signalFactory to be statically injected first; constructing a template earlier
        // fails on a null factory.
        this.distillationComplete = _signalFactory.createSignal();
    }

    // endregion

    public static class DistilledMetadataGroup
    {
        /**
         * Position, size, padding and up to three text fields for the metadata group.
         * backgroundColor defaults to 0.
         */
        public int top;
        public int left;
        public int bottom;
        public int right;
        public int width;
        public int height;
        public int backgroundColor = 0;
        public CardTemplate.GroupAlignment align;
        public int paddingTop;
        public int paddingLeft;
        public int paddingBottom;
        public int paddingRight;
        public DistilledTextField field1;
        public DistilledTextField field2;
        public DistilledTextField field3;
    }

    /**
     * Layout and typography for one text field. Fields not set explicitly start at Java defaults:
     * 0, 0.0, or null for align and fontFace.
     */
    public static class DistilledTextField
    {
        public int width;
        public int backgroundColor = 0;
        public CardTemplate.TextAlignment align;
        public int fontSize;
        public int addedLineHeight;
        public float letterSpacing;
        public int fontColor;
        public String fontFace;
        public int paddingTop;
        public int paddingLeft;
        public int paddingBottom;
        public int paddingRight;
        public int marginTop;
        public int marginLeft;
        public int marginBottom;
        public int marginRight;
    }

    /**
     * Placement of the background image. overlayColor and isVisible have no explicit defaults, so
     * they start at 0 and false.
     */
    public static class DistilledTemplateImage
    {
        public int top;
        public int left;
        public int bottom;
        public int right;
        public int width;
        public int height;
        public int backgroundColor = 0;
        public int overlayColor;
        public boolean isVisible;
    }

    /**
     * One side of a card border, given by its stroke and color.
     */
    public static class DistilledBorder
    {
        public int stroke;
        public int color;
    }
}
