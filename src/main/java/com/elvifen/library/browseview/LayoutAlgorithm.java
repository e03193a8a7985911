/*
 * Places cards into a CardMatrix. Cards with a preset location go in first, at that row and
 * column. Each other card then goes into the first slot the matrix reports it can fit, scanning
 * rows left to right from the matrix's next paging index. Cards with no template, a shell template
 * or a width greater than the matrix are logged and skipped.
 */
package com.elvifen.library.browseview;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.CardMatrix;
import com.elvifen.library.model.CardTemplate;

import java.util.List;

/**
 * Positions cards in a CardMatrix.
 *
 * Island cards are placed first at their preset locations.
 *
 * Like water filling up the matrix in order, each remaining card is then put
 * in the first slot that it fits into, starting from the matrix's next paging index.
 */
public class LayoutAlgorithm
{
    /**
     * Islands are added before the scan, so they are already in the matrix when canFit is checked
     * for the other cards. A null or empty cards list places only the islands and sends no
     * apply-done notice.
     */
    public static void apply(CardMatrix matrix, List<Card> cards, List<Card> islands)
    {
        // This is where the scan starts. After each 1x1 card it is moved to that card's row, so
        // later cards begin searching there.
        CardMatrix.MatrixIndex startPoint = matrix.getNextPagingIndex();

        //First place the islands.
        if (islands != null)
        {
            for (Card island : islands)
            {
                if (island.getLocation() == null)
                {
                    throw new IllegalArgumentException("All island cards must have a preset location");
                }

                matrix.add(island.getLocation().row, island.getLocation().column, island);
            }
        }

        if (cards != null && cards.size() > 0)
        {
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Loading %d cards into the browse view matrix. Starting at index %d with element %s", cards.size(), matrix.getCount(), cards.get(0).getContentElement().getId());

            int startRow, startColumn, currentRow, currentColumn, cardWidth;

            for (Card card : cards)
            {
                CardTemplate cardTemplate = card.getTemplate();

                if (cardTemplate == null)
                {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Missing card template for card %s in collection %s.", card.getContentElement().getName(), card.getCollectionElement().getCollection().getName());
                    continue;
                }
                else if (cardTemplate.isShell())
                {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using shell Template: " + cardTemplate.getName());
                    continue;
                }

                int matrixWidth = matrix.getWidth();

                // A template width of -1 makes the card span the whole matrix. For example, a
                // width-4 matrix gives cardWidth 4, so only column 0 is tried on each row.
                if (cardTemplate.getWidth() == -1)
                {
                    cardWidth = matrixWidth;
                }
                else
                {
                    cardWidth = cardTemplate.getWidth();
                }

                if (matrixWidth < cardWidth)
                {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)", card.getCollectionElement().getId(), cardWidth, matrixWidth);
                }
                else
                {
                    startRow = startPoint.row;
                    startColumn = startPoint.column;

                    currentRow = startRow;
                    currentColumn = startColumn;

                    boolean cardPlaced = false;

                    while (!cardPlaced)
                    {
                        // This tries each column that leaves room for the full card width. With
                        // matrix width 4 and card width 2, columns 0, 1 and 2 are tried, but not
                        // 3. Only the first row starts at the start column; later rows start at 0.
                        while (currentColumn < matrix.getWidth() &&
                                matrix.getWidth() - currentColumn >= cardWidth)
                        {
                            if (matrix.canFit(currentRow,
                                    currentColumn,
                                    card))
                            {
                                matrix.add(currentRow, currentColumn, card);

                                cardPlaced = true;
                                break;
                            }

                            currentColumn += 1;
                        }

                        // Always move on to the start of the next row, even after placing the card
                        currentColumn = 0;
                        currentRow += 1;
                    }

                    // Only 1x1 cards move the start point, to the row they were placed in. Since
                    // currentColumn was reset to 0 above, the column becomes 0.
                    if (cardWidth == 1 && cardTemplate.getHeight() == 1)
                    {
                        startPoint.row = currentRow - 1;
                        startPoint.column = currentColumn;
                    }
                }
            }

            // This is called once per non-empty batch, after every card has been placed or
            // skipped.
            matrix.notifyApplyDone();
        }
    }
}
