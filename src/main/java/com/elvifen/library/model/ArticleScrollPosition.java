package com.elvifen.library.model;

import com.google.common.base.Objects;

/**
 * The position inside an article. A position is either measured (a pixel offset along the
 * article's scroll axis, with the visible tile window and focus tile, or the unscaled offset and
 * scale factor of an HTML article) or requested by navigation (a tile index with a fraction into
 * that tile, or a percentage of the whole article). A requested position carries
 * FORCE_RECALCULATE_PIXELOFFSET, so the view works the pixel offset out from the tiles.
 */
public class ArticleScrollPosition extends ScrollPosition
{
    private static final long serialVersionUID = 6904406744573021745L;

    public enum ScrollPositionOptions
    {
        /**
         * The pixel offset is not known yet; it is computed from the focus index and fraction
         * offset, or from the percentage.
         */
        FORCE_RECALCULATE_PIXELOFFSET
    }

    /**
     * The start of the article, with the first tile as the whole window.
     */
    public static final ArticleScrollPosition BEGINNING = new ArticleScrollPosition(0, 0, 0, 0);

    private final int _pixelOffset;

    private final int _firstIndex;

    private final int _lastIndex;

    private final int _focusIndex;

    /**
     * A fraction (0..1) of the focus tile, or a percentage (0..100) of the article when
     * _isPercentage is set.
     */
    private final double _fractionOffset;

    private final boolean _isPercentage;

    private final float _scaleFactor;

    private final ScrollPositionOptions _options;

    /**
     * A measured position of a fixed-layout article: the unscaled offset, the visible tile window
     * and the focus tile.
     */
    public ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex)
    {
        this(pixelOffset, firstIndex, lastIndex, focusIndex, 0.0, false, Float.NaN, null);
    }

    /**
     * A measured position of an HTML article: the unscaled vertical offset and the scale factor it
     * was measured at. The tile window is unknown (-1).
     */
    public ArticleScrollPosition(int pixelOffset, float scaleFactor)
    {
        this(pixelOffset, -1, -1, 0, 0.0, false, scaleFactor, null);
    }

    /**
     * A requested position: a tile position (e.g. 2.5 is the middle of tile 2, -1 is the last
     * tile) or, with isPercentage, a percentage of the article.
     */
    public ArticleScrollPosition(double tilePosition, boolean isPercentage)
    {
        this(0, -1, -1,
                isPercentage ? 0 : (int) Math.floor(tilePosition),
                isPercentage ? tilePosition : tilePosition - Math.floor(tilePosition),
                isPercentage, Float.NaN, ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);
    }

    private ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex, double fractionOffset,
                                  boolean isPercentage, float scaleFactor, ScrollPositionOptions options)
    {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
        _fractionOffset = fractionOffset;
        _isPercentage = isPercentage;
        _scaleFactor = scaleFactor;
        _options = options;
    }

    public int getPixelOffset()
    {
        return _pixelOffset;
    }

    public int getFirstIndex()
    {
        return _firstIndex;
    }

    public int getLastIndex()
    {
        return _lastIndex;
    }

    public int getFocusIndex()
    {
        return _focusIndex;
    }

    public double getFractionOffset()
    {
        return _fractionOffset;
    }

    public boolean isPercentage()
    {
        return _isPercentage;
    }

    public float getScaleFactor()
    {
        return _scaleFactor;
    }

    public ScrollPositionOptions getOptions()
    {
        return _options;
    }

    @Override
    public boolean isValid()
    {
        if (_options == ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET)
        {
            return _isPercentage ? _fractionOffset >= 0.0 : _focusIndex >= -1;
        }
        return _pixelOffset >= 0;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof ArticleScrollPosition))
        {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) object;
        return _pixelOffset == other._pixelOffset && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex
                && _focusIndex == other._focusIndex && Double.compare(_fractionOffset, other._fractionOffset) == 0
                && _isPercentage == other._isPercentage && Float.compare(_scaleFactor, other._scaleFactor) == 0
                && _options == other._options;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(_pixelOffset, _firstIndex, _lastIndex, _focusIndex, _fractionOffset, _isPercentage, _scaleFactor, _options);
    }

    /**
     * True when the other position shows the same window of tiles.
     */
    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition sp)
    {
        if (!(sp instanceof ArticleScrollPosition))
        {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) sp;
        return _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
    }

    @Override
    public String toString()
    {
        return "ArticleScrollPosition[offset=" + _pixelOffset + " tiles=" + _firstIndex + ".." + _lastIndex + " focus=" + _focusIndex
                + " fraction=" + _fractionOffset + (_isPercentage ? "%" : "") + " scale=" + _scaleFactor + " " + _options + "]";
    }
}
