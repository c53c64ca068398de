/*
 * Bundles the viewer's display state, including rotation, mirroring, split count, margin options,
 * four colours, the current RenderSettings and the nested ViewSettings, and writes it out or reads
 * it back as flat XML tags. Colours are stored as packed RGB integers. The currentview and
 * cadsettings elements are parsed by their own classes from the same tokenizer. Field initialisers
 * supply the values for any tag that is absent; baseLevel has no tag and is neither written nor
 * read.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.HtmlTokenizer;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

class ViewState {
    int baseLevel = 0;
    RenderSettings view = null;
    int rotation = 0;
    int splitCount = 0;
    int dsmMode = 0;
    boolean mirror = false;
    boolean seamlines = true;
    boolean margins = true;
    int marginsMode = 0;
    ViewSettings cadSettings = null;
    Color workBgColor = null;
    Color topBgColor = null;
    Color marginColor = null;
    Color marginDimColor = null;
    long expandMask = 0;

    /**
     * All four colours, view and cadSettings must be non-null before calling, because each one is
     * dereferenced here.
     */
    public final String toXml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<expandmask>" + expandMask + "</expandmask>");
        sb.append("<mirror>" + (mirror
                ? "1"
                : "0") + "</mirror>");
        sb.append("<rotation>" + rotation + "</rotation>");
        sb.append("<splc>" + splitCount + "</splc>");
        sb.append("<dsm>" + dsmMode + "</dsm>");
        sb.append("<seamlines>" + (seamlines
                ? "1"
                : "0") + "</seamlines>");
        sb.append("<margins>" + (margins
                ? "1"
                : "0") + "</margins>");
        sb.append("<marginsmode>" + marginsMode + "</marginsmode>");
        sb.append("<wbgc>" + workBgColor.getRGB() + "</wbgc>");
        sb.append("<stbc>" + topBgColor.getRGB() + "</stbc>");
        sb.append("<mrgc>" + marginColor.getRGB() + "</mrgc>");
        sb.append("<mrgcd>" + marginDimColor.getRGB() + "</mrgcd>");
        sb.append("<currentview>" + view.toXml() + "</currentview>");
        sb.append("<cadsettings>" + cadSettings.toXml() + "</cadsettings>");
        return sb.toString();
    }

    /**
     * entries is only passed through to RenderSettings. The loop is built like
     * ViewSettings.parseXml: unknown tags are skipped with skipTo, and the first closing tag
     * returns.
     */
    private void parseXml(Vector entries, HtmlTokenizer t) throws IOException {
        // token type 1 ends the input, 3 is a tag
        while (t.tokenType != 1) {
            switch (t.tokenType) {
                case 3:
                    if (t.closing) {
                        return;
                    }
                    String tag = t.name;
                    t.nextToken();
                    if (tag.equals("expandmask")) {
                        expandMask = t.readLong();
                    } else if (tag.equals("mirror")) {
                        mirror = t.readInt() != 0;
                    } else if (tag.equals("seamlines")) {
                        seamlines = t.readInt() != 0;
                    } else if (tag.equals("margins")) {
                        margins = t.readInt() != 0;
                    } else if (tag.equals("marginsmode")) {
                        marginsMode = t.readInt();
                    } else if (tag.equals("rotation")) {
                        rotation = t.readInt();
                    } else if (tag.equals("splc")) {
                        splitCount = t.readInt();
                    } else if (tag.equals("dsm")) {
                        dsmMode = t.readInt();
                    } else if (tag.equals("wbgc")) {
                        // new Color(int) takes the low 24 bits as an opaque colour, so any alpha
                        // written by getRGB is dropped. Example: -16777216, which is black's
                        // getRGB, reads back as black.
                        workBgColor = new Color(t.readInt());
                    } else if (tag.equals("stbc")) {
                        topBgColor = new Color(t.readInt());
                    } else if (tag.equals("mrgc")) {
                        marginColor = new Color(t.readInt());
                    } else if (tag.equals("mrgcd")) {
                        marginDimColor = new Color(t.readInt());
                    } else if (tag.equals("currentview")) {
                        // Both nested parsers read from this same tokenizer; skipTo(tag)
                        // afterwards moves on to the end of the element before scanning continues.
                        view = new RenderSettings(entries, t);
                    } else if (tag.equals("cadsettings")) {
                        cadSettings = new ViewSettings(t);
                    }
                    t.skipTo(tag);
                    break;
            }
            t.nextToken();
        }
    }

    ViewState(Vector entries, HtmlTokenizer t) throws IOException {
        parseXml(entries, t);
    }

    /**
     * Leaves the field initialiser defaults, with view and cadSettings null; both must be set
     * before toXml is called.
     */
    ViewState() {
    }
}
