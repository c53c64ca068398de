/*
 * Holds six CAD view options and writes them out or reads them back as a flat run of short XML
 * tags with no enclosing element. The tokenizer constructor reads tags until the first closing
 * tag. It does not run the no-argument defaults, so options whose tags are absent stay at 0 or
 * false; for example, the margins become 0, not -1. copy and equals cover the same six fields.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.HtmlTokenizer;

import java.io.IOException;

/**
 * CAD view settings, read from and written to XML tags.
 */
public final class ViewSettings {
    public static final int KIND_FIRST = 0;
    public static final int KIND_SECOND = 1;
    public static final int KIND_THIRD = 2;

    public static final int STYLE_FIRST = 0;
    public static final int STYLE_SECOND = 1;
    public static final int STYLE_THIRD = 2;

    public int viewMode;
    public boolean hasSon;
    public boolean showBorder;
    public int bitmapMode;
    public int leftMargin;
    public int centerMargin;

    /**
     * Defaults: viewMode is STYLE_THIRD (2), no son or border, bitmapMode 0, and both margins -1.
     */
    public ViewSettings() {
        viewMode = STYLE_THIRD;
        hasSon = false;
        showBorder = false;
        bitmapMode = 0;
        leftMargin = -1;
        centerMargin = -1;
    }

    public ViewSettings(HtmlTokenizer t) throws IOException {
        parseXml(t);
    }

    public final ViewSettings copy() {
        ViewSettings res = new ViewSettings();
        res.viewMode = viewMode;
        res.hasSon = hasSon;
        res.showBorder = showBorder;
        res.bitmapMode = bitmapMode;
        res.leftMargin = leftMargin;
        res.centerMargin = centerMargin;
        return res;
    }

    /**
     * Example: with showBorder set, bitmapMode 0 gives true and bitmapMode 1 gives false; with
     * showBorder cleared the result is always false. isBorderModeNot0 follows the same pattern
     * with mode 0.
     */
    public final boolean isBorderModeNot1() {
        if (showBorder && (bitmapMode != 1)) {
            return true;
        }
        return false;
    }

    public final boolean isBorderModeNot0() {
        if (showBorder && (bitmapMode != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Every one of the six fields must match for two settings to be equal.
     */
    @Override
    public final boolean equals(Object rhs) {
        if (rhs == null) {
            return false;
        }
        if (!(rhs instanceof ViewSettings)) {
            return false;
        }
        ViewSettings other = (ViewSettings) rhs;
        if (viewMode != other.viewMode) {
            return false;
        }
        if (hasSon != other.hasSon) {
            return false;
        }
        if (showBorder != other.showBorder) {
            return false;
        }
        if (bitmapMode != other.bitmapMode) {
            return false;
        }
        if (leftMargin != other.leftMargin) {
            return false;
        }
        if (centerMargin != other.centerMargin) {
            return false;
        }
        return true;
    }

    /**
     * With the defaults this produces
     * <vm>2</vm><son>0</son><sb>0</sb><bm>0</bm><lm>-1</lm><cm>-1</cm>. Booleans are written as 1
     * or 0, and parseXml reads any non-zero value as true.
     */
    public final String toXml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<vm>" + viewMode + "</vm>");
        sb.append("<son>" + (hasSon
                ? "1"
                : "0") + "</son>");
        sb.append("<sb>" + (showBorder
                ? "1"
                : "0") + "</sb>");
        sb.append("<bm>" + bitmapMode + "</bm>");
        sb.append("<lm>" + leftMargin + "</lm>");
        sb.append("<cm>" + centerMargin + "</cm>");
        return sb.toString();
    }

    /**
     * For each opening tag, the tokenizer moves to the tag's content, reads an int for the known
     * tags, then calls skipTo(tag) to get past the rest of the element, so unknown tags are
     * skipped whole. The first closing tag met here belongs to the enclosing element and ends the
     * parse. Other token types are simply stepped over.
     */
    private void parseXml(HtmlTokenizer t) throws IOException {
        // token type 1 ends the input, 3 is a tag
        while (t.tokenType != 1) {
            switch (t.tokenType) {
                case 3:
                    if (t.closing) {
                        return;
                    }
                    String tag = t.name;
                    t.nextToken();
                    if (tag.equals("vm")) {
                        viewMode = t.readInt();
                    } else if (tag.equals("son")) {
                        hasSon = t.readInt() != 0;
                    } else if (tag.equals("sb")) {
                        showBorder = t.readInt() != 0;
                    } else if (tag.equals("bm")) {
                        bitmapMode = t.readInt();
                    } else if (tag.equals("lm")) {
                        leftMargin = t.readInt();
                    } else if (tag.equals("cm")) {
                        centerMargin = t.readInt();
                    }
                    t.skipTo(tag);
                    break;
            }
            t.nextToken();
        }
    }
}
