/*
 * Debug tile for one entity, drawn from a PeekabooInfo. It shows either a bitmap snapshot of the
 * controller's view or a tinted panel of text lines whose color follows the download state.
 * setOperation subscribes one handler to an operation's progress signal; the handler stores the
 * percentage and posts a redraw. onMeasure records the size the snapshot is scaled into. With no
 * info or no controller, only the header is drawn on translucent black.
 */
package com.elvifen.library.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.collectionview.controller.ArticleViewController;
import com.elvifen.library.collectionview.gesture.HasOnGestureListener;
import com.elvifen.library.collectionview.gesture.OnGestureListener;
import com.elvifen.library.model.Article;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.signal.Signal;

public class PeekabooView extends View implements HasOnGestureListener
{
    /**
     * Half-transparent tints (alpha 128) used as panel backgrounds; getColor picks one from the
     * download state.
     */
    public static final int DEFAULT = Color.argb(128, 0, 0, 0);
    public static final int GREEN = Color.argb(128, 0, 255, 0);
    public static final int BLUE = Color.argb(128, 0, 0, 255);
    public static final int RED = Color.argb(128, 255, 0, 0);
    public static final int YELLOW = Color.argb(128, 255, 255, 0);

    private int _width, _height;
    private Rect _previewBitmapRect;
    private Paint _whiteTextPaint;

    private PeekabooInfo _info;
    private String _header;

    /**
     * One handler instance kept for the view's life, so setOperation can remove exactly the
     * handler it added.
     */
    private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler;
    private Operation<OperationProgress> _operation;
    /**
     * Progress fraction times 100, truncated; 0 when there is no operation or no progress.
     */
    private int _downloadProgress;
    private Dimension _maxDimension;

    // Options
    private boolean bShowContent;

    public PeekabooView(Context context, String header)
    {
        super(context);
        _header = header;
        _previewBitmapRect = new Rect();
        _whiteTextPaint = new Paint();
        _whiteTextPaint.setColor(Color.WHITE);
        _whiteTextPaint.setTextSize(24);
        _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
        {
            @Override
            public void onDispatch(Operation<OperationProgress> operation)
            {
                OperationProgress progress = operation != null ? operation.getProgress() : null;
                // For example, a progress of 0.456 gives (int) 45.6 = 45.
                _downloadProgress = progress != null ? (int) (progress.getProgressPercent() * 100) : 0;
                // postInvalidate rather than invalidate, so a dispatch from a non-UI thread still
                // schedules a redraw.
                postInvalidate();
            }
        };
    }

    /**
     * This sets the size of the bitmap loadBitmapFromView allocates, so it must be set before a
     * content snapshot is drawn.
     */
    public void setMaxSize(Dimension maxDimension)
    {
        _maxDimension = maxDimension;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(_info != null && _info.viewController != null)
        {
            if(bShowContent)
            {
                // The view is rendered at _maxDimension size, then drawBitmap scales it into the
                // measured rect.
                Bitmap bitmap = loadBitmapFromView(_info.viewController.getView(), _width, _height);
                canvas.drawBitmap(bitmap, null, _previewBitmapRect, null);
            }
            else
            {
                int color = getColor(_info);
                String text;
                // y grows by 30 before each line, so text baselines fall at 30, 60, 90 and so on.
                int y = 0;
                if(_info.viewController instanceof ArticleViewController)
                {
                    ArticleViewController avController = (ArticleViewController)_info.viewController;
                    // The cast assumes an ArticleViewController's content element is always an
                    // Article.
                    Article article = (Article)avController.getCollectionElement().getContentElement();
                    int index = avController.getCollectionElement().getIndex();
                    boolean isLegacyFolioFormat = article.isLegacyFolioFormat();
                    String storageId = article.getLocalStorageId();
                    int numTiles = article.getTiles() != null ? article.getTiles().size() : 0;
                    canvas.drawColor(color);
                    canvas.drawText(_header, 10, y += 30, _whiteTextPaint);
                    text = "isLegacy: " + (isLegacyFolioFormat ? "1" : "0");
                    canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    // Only the first 8 characters are shown, so a non-null id shorter than 8
                    // throws here.
                    text = "storageID: " + (storageId != null ? storageId.substring(0, 8) : "N/A");
                    canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    text = "index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize);
                    canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    text = "numTiles: " + Integer.toString(numTiles);
                    canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    text = "lifecycleState: " + (_info.state != null ? _info.state.toString() : "N/A");
                    canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    text = "accessState: " + article.getAccessState();
                    canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    // A green tile always reads 100, since green means downloaded or completed,
                    // whatever the last reported progress.
                    text = "DL_Progress: " + Integer.toString(color == GREEN ? 100 : _downloadProgress);
                    canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    // With no operation, the state falls back to the downloaded flag.
                    if(_info.operation == null) text = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
                    else text = "DL_State: " + _info.operation.getState().toString();
                    canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    if(color == GREEN)
                    {
                        if(_info.downloadDuration == 0) text = "DL_Dur: N/A";
                        else text = "DL_Dur: " + Long.toString(_info.downloadDuration);
                        canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    }
                }
                else
                {
                    // Controllers that are not articles get only the header, the download state
                    // and, when green, the duration.
                    canvas.drawColor(color);
                    canvas.drawText(_header, 10, y += 30, _whiteTextPaint);
                    if(_info.operation == null) text = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
                    else text = "DL_State: " + _info.operation.getState().toString();
                    canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    if(color == GREEN)
                    {
                        if(_info.downloadDuration == 0) text = "DL_Dur: N/A";
                        else text = "DL_Dur: " + Long.toString(_info.downloadDuration);
                        canvas.drawText(text, 10, y += 30, _whiteTextPaint);
                    }
                }
            }
        }
        else
        {
            // No info or no controller: only the header on the default tint.
            canvas.drawColor(DEFAULT);
            int y = 0;
            canvas.drawText(_header, 10, y += 30, _whiteTextPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sizes are read straight from the specs; under PeekabooController they are the exact
        // column size, such as 198 by 300.
        _width = MeasureSpec.getSize(widthMeasureSpec);
        _height = MeasureSpec.getSize(heightMeasureSpec);

        _previewBitmapRect.set(0, 0, _width, _height);
    }

    private Bitmap loadBitmapFromView(View v, int width, int height) {

        // RGB_565 has no alpha channel, so the snapshot is opaque.
        Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);

        // Draw the view onto the canvas
        v.draw(c);
        return b;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        // This view offers no gesture listener.
        return null;
    }

    /**
     * Setting the same operation again does nothing. Otherwise the handler moves from the old
     * progress signal to the new one and is dispatched once, so the percentage and drawing update
     * at once, or reset to 0 for null.
     */
    public void setOperation(Operation<OperationProgress> operation)
    {
        if(_operation != operation)
        {
            if(_operation != null)
                _operation.getProgressSignal().remove(_progressChangeHandler);

            _operation = operation;

            if(_operation != null)
                _operation.getProgressSignal().add(_progressChangeHandler);

            _progressChangeHandler.onDispatch(_operation);
        }
    }

    /**
     * A true downloaded flag always gives green. Otherwise the operation state decides:
     * initialized or active is blue, completed green, paused yellow, failed or cancelled red. Any
     * other state, or no operation, keeps the default. For example, downloaded false with a PAUSED
     * operation gives YELLOW.
     */
    private int getColor(PeekabooInfo info)
    {
        int color = info.downloaded ? GREEN : DEFAULT;
        if(!info.downloaded && info.operation != null)
        {
            switch(info.operation.getState())
            {
                case INITIALIZED:
                case ACTIVE:
                    color = BLUE;
                    break;
                case COMPLETED:
                    color = GREEN;
                    break;
                case PAUSED:
                    color = YELLOW;
                    break;
                case FAILED:
                case CANCELLED:
                    color = RED;
                    break;
                default:
                    break;
            }
        }
        return color;
    }
}
