/*
 * Holds a fixed number of DocumentItem slots and maps levels onto them in pairs, where orientation
 * and a reversed flag choose which slot of a pair a level uses. Empty slots are filled on demand
 * with items that show their one-based number. The class also owns an IconCache whose thumbnail
 * size fits the document into a requested box. The cache is created lazily, using the document's
 * own image size or one requested from the server.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.util.Vector;

/**
 * Keeps track of Tile Level Information.
 */
public final class TileLevels {

    Vector entries = null;
    int size;
    int orientation;
    DocumentItem lastEntry = null;
    IconCache cache = null;

    /**
     * setSize fills the vector with nulls, so setElementAt and get work for any index from 0 to
     * size-1 right away.
     */
    public TileLevels(int size, int orientation) {
        this.size = size;
        this.orientation = orientation;
        entries = new Vector(size);
        entries.setSize(size);
    }

    final Vector getEntries() {
        return entries;
    }

    final int getSize() {
        return size;
    }

    private boolean matchesLast(DocumentItem e) {
        return lastEntry.matches(e);
    }

    /**
     * number is one-based: number 1 goes into slot 0. lastEntry always tracks the item stored most
     * recently.
     */
    final void setEntry(int number, DocumentItem e) {
        entries.setElementAt(e, number - 1);
        lastEntry = e;
        return;
    }

    /**
     * Example: size 5 or size 4 both give 3 levels, and size 0 gives 1.
     */
    final int getLevelCount() {
        return ((size / 2) + 1);
    }

    final DocumentItem getEntryAt(int level, boolean reversed) {
        if (level >= getLevelCount()) {
            return null;
        }
        // orientation 1 starts on the odd slot
        int slot = ((level * 2) + ((orientation == 1) != reversed
                ? 1
                : 0))
                - 1;
        // Slot = level*2 + offset - 1, where the offset is 1 when orientation is 1 and reversed is
        // false (or the other way round), and 0 otherwise. Examples: level 0 with offset 0 gives
        // -1, which returns null; level 0 with offset 1 gives slot 0; with size 4, level 2 with
        // offset 1 gives slot 4, which is past the end and returns null.
        if ((slot < 0) || (slot >= size)) {
            return null;
        }
        DocumentItem res = (DocumentItem) entries.get(slot);
        // The generated item is stored back into the slot, so later calls return the same object.
        // It shows slot+1 as its number and size as the total.
        if (res == null) {
            res = new DocumentItem() {
                Integer number = new Integer(slot + 1);
                Integer total = new Integer(size);

                @Override
                public final String getNumberLabel() {
                    return number.toString();
                }

                @Override
                public final String getDisplayLabel() {
                    return getNumberLabel();
                }

                @Override
                public final String getDescription() {
                    return formatDescription(getDisplayLabel(), number, total);
                }
            };
            entries.set(slot, res);
        }
        return res;
    }

    final IconCache getIconCache(CadDocument document,
            int width,
            int height) throws Exception {
        // The existing cache is dropped, and its fetcher stopped, only when both the width and the
        // height differ from the cached thumbnail size.
        if ((cache != null) && ((cache.thumbWidth != width) && (cache.thumbHeight != height))) {
            if (Log.debug) {
                new StringBuffer().append("getIconCache: deleting old icon cache because of size mismatch: was (")
                        .append(cache.thumbWidth).append(", ").append(cache.thumbHeight).append(") now (")
                        .append(width).append(", ").append(height).append(")").toString();
            }
            cache.stopFetcher();
            cache = null;
        }
        if (cache == null) {
            if (Log.debug) {
                new StringBuffer().append("getIconCache: creating icon cache (").append(width).append(", ")
                        .append(height).append(")").toString();
            }
            double w;
            double h;

            RenderSettings documentSize = null;
            // The server is asked for the image size when the document is rotated, its current
            // page is modified, or the local image info has a zero width or height. Otherwise the
            // local image info is used.
            if ((document.getOrientation() != 0)
                    || ((document.currentPage.isModified()) || (
                    (document.getImageInfo().width == 0)
                    || (document.getImageInfo().height == 0)))) {
                String requestString = document.buildPageUrl();
                requestString += "&dmode=" + 0 + "&rs=" + 0;
                ImageStatusParser tmp = document.server.request(
                        5, requestString);
                w = tmp.imageInfo.width;
                h = tmp.imageInfo.height;

                documentSize = tmp.imageInfo;
            } else {
                w = document.getImageInfo().width;
                h = document.getImageInfo().height;
                documentSize = document.getImageInfo();
            }
            // calculate scale such that the image will be fully visible
            double realScale = Math.min(width / w, height / h);
            int realW = (int) Math.round(w * realScale);
            int realH = (int) Math.round(h * realScale);
            if ((realW > 0) && (realH > 0)) {
                cache = new IconCache(document.getViewerFrame(),
                        document, realW, realH, null);
            }
        }
        return cache;
    }
}
