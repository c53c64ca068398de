/*
 * Text model for the approval comment pane that refuses any insertion pushing its size past
 * maxBytes, beeping and showing a message instead. After each accepted insertion it asks the
 * owning panel to refresh its update icon. Size is UTF-8 bytes plus one for each newline that is
 * not the last character; only insertions are checked.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

final class LimitedDocument extends DefaultStyledDocument {
    int maxBytes;
    private final ApprovalPanel owner;

    /**
     * Counts newlines except one in the last position. For example, "a\nb\n" finds index 1
     * (counted) and index 3, the last index, which stops the loop, giving 1.
     */
    private static int countNewlines(String v) {
        int count = 0;
        int pos = v.indexOf(10);
        while (pos != -1 && pos < v.length() - 1) {
            count++;
            pos = v.indexOf(10, pos + 1);
        }
        return count;
    }

    LimitedDocument(ApprovalPanel owner) throws BadLocationException {
        super();
        this.maxBytes = 512;
        this.owner = owner;
    }

    public void insertString(int offset, String str, AttributeSet attrs) throws BadLocationException {
        try {
            String text = getText(0, getLength());
            int byteCount = text.getBytes("utf-8").length + countNewlines(text);
            int newCount = str.getBytes("utf-8").length + countNewlines(str);
            // For example, 510 counted bytes plus "é" (2 UTF-8 bytes) reaches 512 and is accepted.
            // One more byte would be refused, and the whole string is dropped, not truncated.
            if (byteCount + newCount > maxBytes) {
                Toolkit.getDefaultToolkit().beep();
                UiUtil.showMessage(owner, Messages.getString("AppInsertFailed"), Messages.getString("AppTitle"), 2);
                return;
            }
            super.insertString(offset, str, attrs);
            owner.refreshUpdateIcon();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
