/*
 * Tests drive the viewer application against an image server started through ViewerTestSupport,
 * using an 800x600 PNG written into a fresh temporary directory. Each test opens that image as a
 * named user through open(), which first closes any earlier viewer, so a reopen reads back what a
 * save wrote to the ".xfdf" file beside the image. The helpers run Swing work through onEdt and
 * feed the view synthetic mouse events and the toolbar's context-menu listener numeric commands,
 * so the annotation code runs as it does on user input. The fields image, server, app and document
 * are shared by every helper, and document is replaced on every open.
 */
package com.valvonex.bitmapview.client;

import static com.valvonex.bitmapview.client.ViewerTestSupport.answerDialog;
import static com.valvonex.bitmapview.client.ViewerTestSupport.find;
import static com.valvonex.bitmapview.client.ViewerTestSupport.onEdt;
import static com.valvonex.bitmapview.client.ViewerTestSupport.optionPane;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.startViewer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.stopServer;
import static com.valvonex.bitmapview.client.ViewerTestSupport.view;
import static com.valvonex.bitmapview.client.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvonex.bitmapview.client.ViewerTestSupport.Step;
import com.valvonex.libndy.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import host.ImageServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Annotations on an opened image against the image-server stand-in: drawn with the toolbar's
 * tools on the page view, edited in their note windows and through the toolbar's menu, saved with
 * operation 12 and read again with operation 11 when the file is opened anew.
 */
public class AnnotationsTest {
    /**
     * The PNG to annotate; its path plus ".xfdf" is where saved annotations appear, and stop
     * deletes both before the directory.
     */
    private File image;
    private ImageServer server;
    /**
     * Null whenever no viewer is open; close resets it, and open sets it again.
     */
    private MainApplet app;
    /**
     * The session of the current viewer, taken anew by each open so that reads after a reopen see
     * the freshly loaded annotations.
     */
    private CadDocument document;

    @Before
    public void start() throws Exception {
        // The English messages are loaded before any viewer starts, since later assertions compare
        // text with Messages.getString.
        Messages.load("en", "BitmapViewer", null, false);
        // createTempFile reserves a unique name; deleting it and making a directory under that
        // name gives each run its own folder for the image and its annotation file.
        File dir = File.createTempFile("annotations", "");
        dir.delete();
        dir.mkdir();
        image = new File(dir, "page.png");
        // An RGB page with one 400 by 400 oval filled at (200, 100) in the default colour.
        BufferedImage rgb = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().fillOval(200, 100, 400, 400);
        ImageIO.write(rgb, "png", image);
        server = startServer();
    }

    @After
    public void stop() throws Exception {
        // The viewer is closed while the server still runs; the files go next and the directory
        // last, because File.delete removes only an empty directory.
        close();
        stopServer(server);
        new File(image.getPath() + ".xfdf").delete();
        image.delete();
        image.getParentFile().delete();
    }

    private void close() throws Exception {
        // A viewer whose mainPanel is null has nothing to destroy, but its window is still
        // disposed below.
        if (app != null && app.mainPanel != null) {
            // a question to save unsaved annotations is answered with No
            final boolean[] done = new boolean[1];
            // A final copy is captured for the anonymous class, because the field is cleared at
            // the end of this method.
            final MainApplet closed = app;
            // destroy is posted without waiting for it, so that the test thread stays free to
            // answer a modal question it may raise.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    closed.destroy();
                    done[0] = true;
                }
            });
            // Polls every 50 ms for up to 20 seconds and ends without failing if destroy has not
            // finished by then.
            for (long end = System.currentTimeMillis() + 20000; !done[0] && System.currentTimeMillis() < end; Thread.sleep(50)) {
                onEdt(new Runnable() {
                    public void run() {
                        JOptionPane pane = optionPane();
                        if (pane != null) {
                            ViewerTestSupport.click(pane, "No");
                        }
                    }
                });
            }
        }
        if (app != null) {
            SwingUtilities.getWindowAncestor(app).dispose();
        }
        app = null;
    }

    /** The application with the image open, as MainApplet.main starts it with a file argument. */
    private void open(String user) throws Exception {
        // Closing first makes every open start a new viewer, which reads the annotations from the
        // server again.
        close();
        app = startViewer(server, user, null, 1000, 700);
        document = app.mainPanel.session;
        onEdt(new Runnable() {
            public void run() {
                app.mainPanel.documentView.openFiles(new File[] {image});
            }
        });
        // Gestures sent before the image info, its channels, the view state and a nonzero view
        // width exist would reach a view without coordinates, so the wait covers all four.
        waitFor("the page", new Step() {
            public Object run() {
                return Boolean.valueOf(document.getImageInfo() != null && document.getImageInfo().channels != null
                    && view().imageState.view != null && view().getWidth() > 0);
            }
        });
    }

    private AnnotationToolbar toolbar() {
        return app.mainPanel.layoutPanel.annotationPanel;
    }

    /** Drags with the tool of the settings page across the view, as the mouse does. */
    private void draw(final int page, final int x, final int y) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // The value from ViewHost.MODES is set on the params before the gesture, and that
                // choice decides the tool the drag uses.
                document.params.setPage(page);
                // A press, two drags and a release at the last point: a drag of 60 by 40 screen
                // pixels from (x, y).
                mouse(MouseEvent.MOUSE_PRESSED, x, y);
                mouse(MouseEvent.MOUSE_DRAGGED, x + 30, y + 10);
                mouse(MouseEvent.MOUSE_DRAGGED, x + 60, y + 40);
                mouse(MouseEvent.MOUSE_RELEASED, x + 60, y + 40);
            }
        });
    }

    private void mouse(int id, int x, int y) {
        // The release carries no modifiers because the button is no longer held; the others carry
        // BUTTON1_DOWN_MASK, each with a click count of 1.
        view().dispatchEvent(new MouseEvent(view(), id, System.currentTimeMillis(),
            id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** A command of the annotation toolbar's context menu. */
    private void menu(final int action) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // The command number goes on the item as its action command, while the event's own
                // command string is left empty.
                JMenuItem item = new JMenuItem();
                item.setActionCommand(String.valueOf(action));
                toolbar().contextMenuListener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
            }
        });
    }

    private void click(final AbstractButton button) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /** Starts the action and answers the question it asks with the button. */
    private void answering(final String button, Runnable action) throws Exception {
        // The action is posted without waiting so that its modal question cannot block the test
        // thread; answerDialog waits up to 20 seconds, and the empty onEdt then lets the rest of
        // the action run before the caller asserts.
        SwingUtilities.invokeLater(action);
        answerDialog(button, 20000);
        onEdt(new Runnable() {
            public void run() {
            }
        });
    }

    private Vector annotations() throws Exception {
        // A one-element array carries the result out of the runnable, which cannot return a value.
        final Vector[] list = new Vector[1];
        onEdt(new Runnable() {
            public void run() {
                list[0] = document.listAnnotationsWithChildren(true);
            }
        });
        return list[0];
    }

    private static String text(Annotation a) {
        // Trimmed so that comparisons ignore whitespace around the text.
        return a.contents.toText().trim();
    }

    @Test(timeout = 60000)
    public void eachToolDrawsItsShapeWithItsNoteWindowAndItComesBackFromTheServer() throws Exception {
        open("anna");
        // Each tool is drawn 90 pixels right of the one before, starting at x = 20; subtype 2, for
        // example, starts at x = 200.
        for (int subtype = 0; subtype < ViewHost.MODES.length; subtype++) {
            draw(ViewHost.MODES[subtype], 20 + 90 * subtype, 150);
            final int type = subtype;
            onEdt(new Runnable() {
                public void run() {
                    Annotation a = document.getSelectedAnnotation();
                    assertNotNull("tool " + type, a);
                    assertEquals(type, a.subtype);
                    assertEquals("anna", a.getAuthor());
                    // the note window opens over the view for the text
                    assertTrue(a.dialog != null && a.dialog.isVisible());
                    // typed over the default text
                    JTextPane pane = AnnotationDialog.getTextPane(a.dialog);
                    pane.selectAll();
                    pane.replaceSelection("text " + type);
                }
            });
        }
        // the note tool places a note where it is clicked, the others need a drag
        onEdt(new Runnable() {
            public void run() {
                Vector all = annotationsNow();
                for (int i = 0; i < all.size(); i++) {
                    Annotation a = (Annotation) all.get(i);
                    // Only the note has zero width; every drag-drawn shape has a nonzero width.
                    assertEquals(a.subtype == Annotation.NOTE, a.getBounds().getWidth() == 0.0);
                }
                document.params.setPage(ViewHost.MODES[Annotation.SQUARE]);
                // A press and release at one point with the square tool; the count of 7 below
                // holds only if this adds nothing, since seen later needs all seven subtypes from
                // the loop.
                mouse(MouseEvent.MOUSE_PRESSED, 500, 400);
                mouse(MouseEvent.MOUSE_RELEASED, 500, 400);
            }
        });
        assertEquals(7, annotations().size());

        // Saving writes the annotation file beside the image, which the reopen below reads back.
        click(toolbar().saveButton);
        assertTrue(new File(image.getPath() + ".xfdf").isFile());

        open("anna");
        Vector read = annotations();
        assertEquals(7, read.size());
        boolean[] seen = new boolean[7];
        for (int i = 0; i < read.size(); i++) {
            Annotation a = (Annotation) read.get(i);
            assertEquals("text " + a.subtype, text(a));
            // After the reopen, every shape comes back once, with its typed text and owned by the
            // user who drew it.
            assertTrue(a.isOwnedByUser());
            seen[a.subtype] = true;
        }
        for (int i = 0; i < seen.length; i++) assertTrue("subtype " + i, seen[i]);
    }

    @Test(timeout = 60000)
    public void repliesStatusDeleteAndRevertAreSavedAsTheToolbarAsks() throws Exception {
        open("anna");
        // a note with its own window beside the thread
        draw(ViewHost.MODES[Annotation.NOTE], 400, 300);
        // The square is dragged from (100, 100) to (160, 140), so (130, 120) lies inside it.
        draw(ViewHost.MODES[Annotation.SQUARE], 100, 100);
        final Annotation root = document.getSelectedAnnotation();
        // dragged inside it moves, dragged at its corner it resizes
        onEdt(new Runnable() {
            public void run() {
                com.valvonex.libndy.DoubleRect before = new com.valvonex.libndy.DoubleRect(root.getBounds());
                // Moving by 20 screen pixels shifts min.x by 20 / zoom image units, within half a
                // pixel, and keeps the width; at a zoom of 2 that is 10 units.
                mouse(MouseEvent.MOUSE_PRESSED, 130, 120);
                mouse(MouseEvent.MOUSE_DRAGGED, 150, 130);
                mouse(MouseEvent.MOUSE_RELEASED, 150, 130);
                double zoom = view().imageState.view.resX;
                assertEquals(before.getWidth(), root.getBounds().getWidth(), 1e-6);
                assertEquals(before.min.x + 20 / zoom, root.getBounds().min.x, 0.5 / zoom);
                // The corner comes from mapping the bounds' max through toScreen; dragging it 30
                // pixels right widens the shape by 30 / zoom, within 1.5 pixels.
                java.awt.Point corner = view().imageState.toScreen(root.getBounds().max);
                mouse(MouseEvent.MOUSE_PRESSED, corner.x, corner.y);
                mouse(MouseEvent.MOUSE_DRAGGED, corner.x + 30, corner.y);
                mouse(MouseEvent.MOUSE_RELEASED, corner.x + 30, corner.y);
                assertEquals(before.getWidth() + 30 / zoom, root.getBounds().getWidth(), 1.5 / zoom);
            }
        });
        menu(11); // reply
        final Annotation reply = document.getSelectedAnnotation();
        assertTrue(reply != root);
        // The reply links to the root through inReplyTo, and the root stays the selected thread.
        assertEquals(root.uniqueName, reply.inReplyTo);
        assertSame(root, document.getSelectedRoot());
        onEdt(new Runnable() {
            public void run() {
                // the root's note window now shows the reply
                assertTrue(root.getDialog().showsAnnotation(reply));
                assertEquals(Messages.getString("AnnReply"), AnnotationDialog.getTextPane(root.getDialog()).getText()
                    .replaceAll("<[^>]*>", "").trim());
                try {
                    // setStatus throws a checked exception, which Runnable.run cannot declare, so
                    // it is rethrown unchecked.
                    root.setStatus(1, "anna", document.params);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        menu(8); // update
        Vector read = annotations();
        // Four after the update: the note, the root at index 1, then two entries that reply to it,
        // the status entry at 2 and the reply at 3.
        assertEquals(4, read.size());
        Annotation first = (Annotation) read.get(1);
        assertEquals(Annotation.ACCEPTED, first.getStatusOf("anna"));
        assertEquals(first.uniqueName, ((Annotation) read.get(2)).inReplyTo);
        assertEquals(first.uniqueName, ((Annotation) read.get(3)).inReplyTo);
        // the reply keeps its default text, the status reply says who set what
        assertEquals(Messages.getString("AnnReply"), text((Annotation) read.get(3)));
        assertTrue(((Annotation) read.get(2)).isReviewStatus());

        // an unsaved rectangle goes with revert
        draw(ViewHost.MODES[Annotation.SQUARE], 300, 300);
        assertEquals(5, annotations().size());
        answering("Yes", new Runnable() {
            public void run() {
                // The event id is 0 rather than ACTION_PERFORMED; the command number travels on
                // the item built by item(10).
                toolbar().contextMenuListener.actionPerformed(new ActionEvent(item(10), 0, ""));
            }
        });
        assertEquals(4, annotations().size());

        // deleting the root removes the thread from the file
        onEdt(new Runnable() {
            public void run() {
                // Index 1 is the root square; deleting it after the Yes answer leaves only the
                // note, and the save and reopen confirm the file holds just that one.
                document.selectAnnotation((Annotation) annotationsNow().get(1));
            }
        });
        answering("Yes", new Runnable() {
            public void run() {
                toolbar().deleteButton.doClick();
            }
        });
        assertEquals(1, annotations().size());
        click(toolbar().saveButton);
        open("anna");
        assertEquals(1, annotations().size());
    }

    private static JMenuItem item(int action) {
        JMenuItem item = new JMenuItem();
        item.setActionCommand(String.valueOf(action));
        return item;
    }

    private Vector annotationsNow() {
        return document.listAnnotationsWithChildren(true);
    }

    /** Three notes by two users, the oldest by "anna", written by the server's earlier save. */
    private void writeNotes() throws Exception {
        // The file is written before open, so the viewer reads it on loading as if another session
        // had saved it; the three notes differ only in name, author, day and text, n1 being the
        // oldest.
        FileWriter out = new FileWriter(image.getPath() + ".xfdf");
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf><annots>"
            + note("n1", "1 anna", "20260101100000", "first")
            + note("n2", "2 bert", "20260102100000", "second")
            + note("n3", "3 bert", "20260103100000", "third")
            + "</annots></xfdf>");
        out.close();
    }

    private static String note(String name, String title, String date, String text) {
        // Each note is a square on page 0 with rich-text contents and a closed popup beside it;
        // the date string is used for both creationdate and date.
        return "<square name=\"" + name + "\" title=\"" + title + "\" page=\"0\" rect=\"10,10,100,100\""
            + " color=\"#FF0000\" creationdate=\"D:" + date + "+00'00'\" date=\"D:" + date + "+00'00'\">"
            + "<contents-richtext><body><p>" + text + "</p></body></contents-richtext>"
            + "<popup open=\"no\" page=\"0\" rect=\"100,10,150,100\"/></square>";
    }

    @Test(timeout = 60000)
    public void nextVisitsTheAnnotationsByDateAndTheListFiltersByAuthor() throws Exception {
        writeNotes();
        open("anna");
        final Vector visited = new Vector();
        for (int i = 0; i < 3; i++) {
            onEdt(new Runnable() {
                public void run() {
                    // Three steps of navigateAnnotation(0, false) from no selection visit the
                    // newest first, hence third, second, first.
                    toolbar().navigateAnnotation(0, false);
                    visited.add(text(document.getSelectedAnnotation()));
                }
            });
        }
        assertEquals("[third, second, first]", visited.toString());

        onEdt(new Runnable() {
            public void run() {
                app.mainPanel.openAnnotationPanel(true);
            }
        });
        final AnnotationPanel[] panel = new AnnotationPanel[1];
        onEdt(new Runnable() {
            public void run() {
                // The last AnnotationPanel found among the side panel's children is the one
                // checked.
                for (int i = 0; i < app.mainPanel.sidePanelBox.getComponentCount(); i++) {
                    if (app.mainPanel.sidePanelBox.getComponent(i) instanceof AnnotationPanel) {
                        panel[0] = (AnnotationPanel) app.mainPanel.sidePanelBox.getComponent(i);
                    }
                }
                assertNotNull(panel[0]);
                // two rows per annotation
                assertEquals(6, panel[0].annotationView.getTable().getRowCount());
                javax.swing.JComboBox filter = (javax.swing.JComboBox) find(panel[0], javax.swing.JComboBox.class);
                filter.setSelectedItem("bert");
                assertEquals("bert", document.getAnnotationFilter());
                assertEquals(4, panel[0].annotationView.getTable().getRowCount());
                assertEquals(2, document.listVisibleAnnotations(true, false, true).size());
                // the list's order setting fills the filter again, which keeps its choice
                document.params.setIntSetting(54, 1);
                assertEquals("bert", document.getAnnotationFilter());
                assertEquals(4, panel[0].annotationView.getTable().getRowCount());
            }
        });
        // a click on a row selects its annotation and fits it in the view with its note window
        onEdt(new Runnable() {
            public void run() {
                javax.swing.JTable table = panel[0].annotationView.getTable();
                // A release two pixels inside the cell of row 1, column 0, is the click;
                // getItem(1, true) gives the annotation of that row.
                java.awt.Rectangle cell = table.getCellRect(1, 0, true);
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                    cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
                Annotation a = panel[0].annotationView.getItem(1, true);
                assertSame(a, document.getSelectedAnnotation());
                assertEquals("bert", a.getAuthor());
                // The view is painted at once because the note window's visibility and the shown
                // area are checked right after.
                view().paintImmediately(0, 0, view().getWidth(), view().getHeight());
                assertTrue(a.dialog != null && a.dialog.isVisible());
                com.valvonex.libndy.DoubleRect shown = view().imageState.view.getBounds();
                // the annotation is in the shown area
                assertTrue(shown.min.x <= a.getBounds().min.x + 0.5 && shown.max.x >= a.getBounds().max.x - 0.5);
                assertTrue(shown.min.y <= a.getBounds().min.y + 0.5 && shown.max.y >= a.getBounds().max.y - 0.5);
            }
        });

        // floating, the list is a frame of its own
        onEdt(new Runnable() {
            public void run() {
                // Closing the docked list before opening it undocked leaves a frame of its own,
                // found inside mainPanel.
                app.mainPanel.closeAnnotationPanel();
                app.mainPanel.openAnnotationPanel(false);
                assertNotNull(find(app.mainPanel, DocumentAnnotationFrame.class));
            }
        });
    }

    /** The menu's "New rectangle around the whole page" reads the page again, with what another viewer saved. */
    @Test(timeout = 60000)
    public void reloadingShowsTheAnnotationsTheServerNowHas() throws Exception {
        open("anna");
        // The session starts empty, and the notes are written only afterwards, so they appear only
        // after menu command 13 loads them; waitFor polls until all three are there.
        assertEquals(0, annotations().size());
        writeNotes();
        menu(13);
        waitFor("the saved notes", new Step() {
            public Object run() throws Exception {
                return Boolean.valueOf(annotationsNow().size() == 3);
            }
        });
    }

    /** A note with no name and no creation date, beside a note linked to another, opens, lists and is saved. */
    @Test(timeout = 60000)
    public void aNoteWithoutNameOrCreationDateOpensAndIsSaved() throws Exception {
        // The first square has no name, no dates and no contents; the third carries linkedto="n1".
        FileWriter out = new FileWriter(image.getPath() + ".xfdf");
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf><annots>"
            + "<square title=\"1 anna\" page=\"0\" rect=\"10,10,100,100\" color=\"#FF0000\"/>"
            + note("n1", "2 bert", "20260102100000", "second")
            + note("n2", "3 bert", "20260103100000", "third").replaceFirst("<square", "<square linkedto=\"n1\"")
            + "</annots></xfdf>");
        out.close();
        open("anna");
        // the linked note goes with the one it is linked to
        assertEquals(2, annotationsNow().size());
        onEdt(new Step() {
            public Object run() throws Exception {
                Annotation unnamed = null;
                // The unnamed one is taken as the entry whose uniqueName is null; if neither has a
                // null name, the call below throws and the test fails.
                for (int i = 0; i < 2; i++) {
                    Annotation a = (Annotation) annotationsNow().get(i);
                    if (a.uniqueName == null) unnamed = a;
                }
                // Marking it modified makes the save include it; the test passes when
                // saveAnnotations returns without throwing.
                unnamed.markModified();
                document.saveAnnotations(true, true, null);
                return null;
            }
        });
    }

    @Test(timeout = 60000)
    public void hidingTheAnnotationsHidesTheirNoteWindows() throws Exception {
        open("anna");
        // A circle drawn with its tool opens its note window, which must be visible before hiding.
        draw(ViewHost.MODES[Annotation.CIRCLE], 100, 100);
        final Annotation a = document.getSelectedAnnotation();
        onEdt(new Runnable() {
            public void run() {
                assertTrue(a.dialog.isVisible());
                try {
                    // toggleAnnotationHiding throws a checked exception, which is rethrown
                    // unchecked inside run.
                    document.toggleAnnotationHiding();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Painted at once so that the note window's visibility is checked after the view
                // has drawn the hidden state.
                view().paintImmediately(0, 0, view().getWidth(), view().getHeight());
                assertFalse(a.dialog.isVisible());
                assertNull(null);
            }
        });
    }
}
