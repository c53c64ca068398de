/*
 * Global key dispatcher for the viewer window. dispatchKey matches each event by key code and
 * modifier mask, then maps it to an action on the owning MainPanel's header, page view, overview
 * or session. Returning true after consuming ends processing, while returning false leaves the key
 * to the focused component. For most shortcuts only KEY_PRESSED runs the action, but the matching
 * release and typed events are consumed too. A thrown error is shown through UiUtil, and the key
 * is passed on.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.KeyHandler;
import com.valvonex.libndy.UiUtil;

import java.awt.event.KeyEvent;
import java.util.Vector;

final class ShortcutHandler extends KeyHandler {

    private final MainPanel owner;

    ShortcutHandler(MainPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean dispatchKey(KeyEvent e) {
        // While the panel is active, no shortcut applies and every key passes through.
        if (owner.active) {
            return false;
        }

        try {
            final int mod = e.getModifiers();

            switch (e.getKeyCode()) {
                case KeyEvent.VK_PAGE_UP: {
                    // Page Up scrolls the header right and Page Down scrolls it left; both step
                    // aside while a text component or a selector has focus, and only presses are
                    // consumed.
                    if (e.getID() != KeyEvent.KEY_PRESSED
                            || isTextComponentFocused()
                            || isSelectorFocused()) {
                        return false;
                    }
                    owner.documentView.scrollRight();
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_PAGE_DOWN: {
                    if (e.getID() != KeyEvent.KEY_PRESSED
                            || isTextComponentFocused()
                            || isSelectorFocused()) {
                        return false;
                    }
                    owner.documentView.scrollLeft();
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_END: {
                    // Home and End check isTextEditorFocused, whereas Page Up and Page Down check
                    // isTextComponentFocused.
                    if (e.getID() != KeyEvent.KEY_PRESSED
                            || isTextEditorFocused()
                            || isSelectorFocused()) {
                        return false;
                    }
                    owner.documentView.scrollDown();
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_HOME: {
                    if (e.getID() != KeyEvent.KEY_PRESSED
                            || isTextEditorFocused()
                            || isSelectorFocused()) {
                        return false;
                    }
                    owner.documentView.scrollUp();
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_DOWN: {
                    // Arrow presses are forwarded to the overview, but false is returned and the
                    // event is not consumed, so the focused component still gets the key.
                    if (e.getID() != KeyEvent.KEY_PRESSED) {
                        return false;
                    }
                    owner.overview.handleKeyEvent(e);
                    return false;
                }
                case KeyEvent.VK_0:
                case KeyEvent.VK_1:
                case KeyEvent.VK_2:
                case KeyEvent.VK_3:
                case KeyEvent.VK_4:
                case KeyEvent.VK_5:
                case KeyEvent.VK_6:
                case KeyEvent.VK_7:
                case KeyEvent.VK_8:
                case KeyEvent.VK_9:
                case KeyEvent.VK_NUMPAD0:
                case KeyEvent.VK_NUMPAD1:
                case KeyEvent.VK_NUMPAD2:
                case KeyEvent.VK_NUMPAD3:
                case KeyEvent.VK_NUMPAD4:
                case KeyEvent.VK_NUMPAD5:
                case KeyEvent.VK_NUMPAD6:
                case KeyEvent.VK_NUMPAD7:
                case KeyEvent.VK_NUMPAD8:
                case KeyEvent.VK_NUMPAD9: {
                    // Digits need Ctrl, with any other modifiers, or on a Mac Meta alone;
                    // otherwise they pass through.
                    final boolean noCtrl = (mod & KeyEvent.CTRL_MASK) == 0;
                    final boolean noMetaOnMac = !MainApplet.isMacOs() || mod != KeyEvent.META_MASK;
                    if (noCtrl && noMetaOnMac) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        if ((mod & KeyEvent.SHIFT_MASK) != 0) {
                            Vector compList = owner.session.getMeasuredComponents();
                            // With Shift, the index moves up by 9. Ctrl+Shift+1 (key code 49)
                            // gives 49 + 9 − 48 = 10, and Ctrl+Shift+0 gives 9, so Shift reaches
                            // list entries 9 to 18. Numpad keys subtract 96 instead, which gives
                            // the same indexes.
                            final int keyId = e.getKeyCode() + 9;
                            final int index = keyId
                                    - ((e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) ? 96 : 48);
                            if (compList != null && compList.size() > index) {
                                owner.pageView.showComponents(((SpotColor) compList.get(index)).flagMask);
                            }
                        } else {
                            // Without Shift, keys 1 to 9 pick entries 0 to 8: key 3 is code 51,
                            // and 51 − 49 = 2; numpad keys subtract 97. Key 0 toggles: if the view
                            // already shows the session's mask, it shows all components; otherwise
                            // it returns to the session's mask.
                            if (e.getKeyCode() != KeyEvent.VK_0 && e.getKeyCode() != KeyEvent.VK_NUMPAD0) {
                                Vector compList = owner.session.getMeasuredComponents();
                                if (compList != null) {
                                    final int keyId = e.getKeyCode();
                                    final int index = keyId
                                            - ((e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) ? 97 : 49);
                                    if (compList.size() > index) {
                                        owner.pageView.showComponents(((SpotColor) compList.get(index)).flagMask);
                                    }
                                }
                            } else if (owner.pageView.getComponentMask() == owner.session.getComponentMask()) {
                                owner.pageView.showAllComponents();
                            } else {
                                owner.pageView.showComponents(owner.session.getComponentMask());
                            }
                        }
                    }
                    // Consumed on every event type, even when the index lies past the end of the
                    // list and nothing changes.
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_A: {
                    // Ctrl+Shift+A copies the channels tooltip HTML while annotations are shown.
                    // If the copy reports failure, the key continues to the select-all checks,
                    // where Shift makes it return false.
                    if (owner.settings.showAnnotations && (mod & KeyEvent.CTRL_MASK) != 0
                            && (mod & KeyEvent.SHIFT_MASK) != 0
                            && e.getID() == KeyEvent.KEY_PRESSED) {
                        String html = owner.layoutPanel.channelsPanel.getTooltipHtml(false);
                        if (owner.pageView.copyToClipboard(html, false)) {
                            e.consume();
                            return true;
                        }
                    }

                    // Select-all takes exactly Ctrl, or Meta alone on a Mac, and leaves the key to
                    // a focused text component.
                    if (mod != KeyEvent.CTRL_MASK && (!MainApplet.isMacOs()
                            || mod != KeyEvent.META_MASK)) {
                        return false;
                    }
                    if (isTextComponentFocused()) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        owner.pageView.selectAll();
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_D: {
                    // Deselect uses the same modifier rule as select-all but does not check for a
                    // focused text component.
                    if (mod != KeyEvent.CTRL_MASK && (!MainApplet.isMacOs()
                            || mod != KeyEvent.META_MASK)) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        owner.pageView.deselectAll();
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_H: {
                    // H, L, M, R and S require exactly Ctrl; Meta on a Mac is not accepted for
                    // them.
                    if (mod != KeyEvent.CTRL_MASK) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED
                            && owner.session != null
                            && !owner.session.isReadOnlyEmbedded()) {
                        owner.session.toggleBackgroundColor();
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_L: {
                    if (mod != KeyEvent.CTRL_MASK) {
                        return false;
                    }
                    // Alignment needs a session that is not read-only embedded, a current page
                    // that is locked and editable, and a HeaderPanel with a toolbar handler. A
                    // complete ellipse in the selection cached by MainPanel's cursor hook chooses
                    // applyAlign(11); anything else chooses 12.
                    if (e.getID() == KeyEvent.KEY_PRESSED
                            && owner.session != null
                            && !owner.session.isReadOnlyEmbedded()
                            && owner.session.isCurrentLocked()
                            && owner.session.currentPage.isEditable()
                            && owner.documentView instanceof HeaderPanel
                            && owner.documentView.toolbarHandler != null) {
                        if (owner.selection != null
                                && owner.selection.isEllipse()
                                && owner.selection.isComplete()) {
                            owner.documentView.toolbarHandler.applyAlign(11);
                        } else {
                            owner.documentView.toolbarHandler.applyAlign(12);
                        }
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_M: {
                    if (mod != KeyEvent.CTRL_MASK) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED && owner.session != null) {
                        owner.session.toggleMirror();
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_N: {
                    if ((mod & KeyEvent.CTRL_MASK) == 0) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        // Cycles to the entry after the one whose flag mask equals the view's
                        // mask. Example with 3 entries: showing entry 1 moves to 2, showing entry
                        // 2 wraps to 0, and a mask not in the list also lands on 0. An empty list
                        // changes nothing.
                        Vector list = owner.session.getMeasuredComponents();
                        // With no page there is no list; it counts as empty.
                        if (list == null) list = new Vector();
                        final long flagMask = owner.pageView.getComponentMask();
                        int zoneIndex = 0;
                        while (zoneIndex < list.size()
                                && flagMask != ((SpotColor) list.get(zoneIndex)).flagMask) {
                            zoneIndex++;
                        }
                        zoneIndex++;
                        if (zoneIndex >= list.size()) {
                            zoneIndex = 0;
                        }
                        if (list.size() > zoneIndex) {
                            owner.pageView.showComponents(((SpotColor) list.get(zoneIndex)).flagMask);
                        }
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_O: {
                    if ((mod & KeyEvent.CTRL_MASK) == 0) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        // Ctrl+Shift+O calls openFileDiff unless the session is read-only
                        // embedded, in which case it falls back to openFile like plain Ctrl+O.
                        if ((mod & KeyEvent.SHIFT_MASK) != 0 && !owner.session.isReadOnlyEmbedded()) {
                            owner.documentView.openFileDiff();
                        } else {
                            owner.documentView.openFile();
                        }
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_P: {
                    if ((mod & KeyEvent.CTRL_MASK) == 0 || (mod & KeyEvent.SHIFT_MASK) == 0) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED && UiUtil.showConfirm(owner.session.getViewerFrame(),
                            "Are you sure you wish to change L&F?\nApplication restart needed to apply the change.",
                            "Change Look and Feel", 0) == 0) {
                        // After a confirm result of 0, setting 119 flips: 0 becomes 1, and any
                        // other value becomes 0.
                        final int index = owner.settings.getIntSetting(119, 0);
                        final int updated = (index == 0) ? 1 : 0;
                        owner.settings.setIntSetting(119, updated);
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_R: {
                    if (mod != KeyEvent.CTRL_MASK) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED
                            && owner.session != null
                            && !owner.session.isReadOnlyEmbedded()) {
                        owner.session.toggleSeamLinear();
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_S: {
                    if (mod != KeyEvent.CTRL_MASK) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED && owner.session != null) {
                        if (owner.session.currentPage.isEditable()) {
                            owner.session.toggleDisplayMode();
                        } else if (owner.session.currentPage.isViewable() && owner.session.currentPage.isLoaded()) {
                            owner.session.toggleViewMode();
                        }
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_U: {
                    if ((mod & KeyEvent.CTRL_MASK) == 0) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        // Both variants cycle modulo the unit label count. With 4 units the
                        // display unit goes from 3 to 0, while the resolution and screen units go
                        // from 3 to 1 because index 0 is skipped.
                        final int unitCount = UnitConverter.getUnitLabels(false).length;
                        if ((mod & KeyEvent.SHIFT_MASK) == 0) {
                            // changing displayUnit
                            final int newUnit = (owner.session.params.settingsHandler.getUnitIndex() + 1) % unitCount;
                            owner.session.params.settingsHandler.setUnitIndex(newUnit);
                        } else {
                            // changing measureUnit, skipping the first unit
                            int newUnit = (owner.session.params.settingsHandler.getResolutionUnit() + 1) % unitCount;
                            if (newUnit == 0) {
                                newUnit++;
                            }
                            owner.session.params.settingsHandler.setResolutionUnit(newUnit);
                            owner.session.params.settingsHandler.setScreenUnit(newUnit);
                        }
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_V: {
                    // Only a press with Ctrl and Shift resets the view; releases and other
                    // combinations return false without consuming.
                    if ((mod & KeyEvent.CTRL_MASK) == 0
                            || (e.getID() != KeyEvent.KEY_PRESSED || (mod & KeyEvent.SHIFT_MASK) == 0)) {
                        return false;
                    }
                    owner.pageView.resetView(true, true, true);
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_ADD: {
                    // Keypad + and − need Ctrl with any extras, or Meta alone on a Mac. A press
                    // with Shift rotates the page, with + passing false and − passing true, and is
                    // consumed even without a session.
                    if ((mod & KeyEvent.CTRL_MASK) == 0 && (!MainApplet.isMacOs()
                            || mod != KeyEvent.META_MASK)) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED && (mod & KeyEvent.SHIFT_MASK) != 0) {
                        if (owner.session != null) {
                            owner.session.rotatePage(false);
                        }
                        e.consume();
                        return true;
                    }
                    // otherwise handled like F5 below the switch
                    break;
                }
                case KeyEvent.VK_SUBTRACT: {
                    if ((mod & KeyEvent.CTRL_MASK) == 0 && (!MainApplet.isMacOs()
                            || mod != KeyEvent.META_MASK)) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED && (mod & KeyEvent.SHIFT_MASK) != 0) {
                        if (owner.session != null) {
                            owner.session.rotatePage(true);
                        }
                        e.consume();
                        return true;
                    }
                    // otherwise falls through to F6
                }
                case KeyEvent.VK_F6: {
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        owner.pageView.switchViewMode();
                    }
                    e.consume();
                    return true;
                }
                // F1 ignores modifiers and calls printDocument, which hands the page view to the
                // applet's openHelp.
                case KeyEvent.VK_F1: {
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        owner.printDocument();
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_F2: {
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        // Modifier sets must match exactly: Ctrl+Shift zooms in one step, Shift
                        // zooms in, Ctrl zooms out one step, and anything else, including no
                        // modifier, zooms out.
                        if (mod == (KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK)) {
                            owner.pageView.zoomInStep();
                        } else if (mod == KeyEvent.SHIFT_MASK) {
                            owner.pageView.zoomIn();
                        } else if (mod == KeyEvent.CTRL_MASK) {
                            owner.pageView.zoomOutStep();
                        } else {
                            owner.pageView.zoomOut();
                        }
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_F5:
                    break;
                // F9 shows all components, whatever the modifiers.
                case KeyEvent.VK_F9: {
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        owner.pageView.showAllComponents();
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_LESS: {
                    // Ctrl+< zooms out and Ctrl+Shift+< zooms in; any other modifier set passes
                    // the key on.
                    if (mod != KeyEvent.CTRL_MASK && mod != (KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK)) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        if (mod == KeyEvent.CTRL_MASK) {
                            owner.pageView.zoomOut();
                        } else {
                            owner.pageView.zoomIn();
                        }
                    }
                    e.consume();
                    return true;
                }
                case KeyEvent.VK_GREATER: {
                    // Only exactly Ctrl+> zooms in.
                    if (mod != KeyEvent.CTRL_MASK) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        owner.pageView.zoomIn();
                    }
                    e.consume();
                    return true;
                }
                default:
                    return false;
            }
            // Reached only from F5 and from keypad + without a Shift press: a press refreshes the
            // view, and every event type is consumed.
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                owner.pageView.refreshView();
            }
            e.consume();
            return true;
        } catch (Throwable th) {
            // Failures are shown with no title, and false is returned, leaving the key to normal
            // handling.
            UiUtil.showError(owner, null, th);
            return false;
        }
    }
}
