/*
 * A small internal window lets the user edit the session's difference filter index and threshold
 * percentage. The constructor loads the cached threshold and filterIndex from the session's zoom
 * level and zoom mode, builds a filter row and a threshold row, and registers a view listener so
 * session changes flow back into the fields. A committed text field or a combo selection goes
 * through applyThreshold, which parses the field and calls setZoom only when the values differ
 * from the cache. refreshState decides visibility from the open flag and the session's page and
 * display mode, then reloads the cache and the fields.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * La finestra per impostare i parametri di differenze automatiche.
 */
public final class DiffAdjustFrame extends ModalInternalFrame {
    /**
     * La sessione corrente
     */
    CadDocument session;

    /**
     * La soglia corrente.
     */
    double threshold;

    /**
     * L'indice del filtro corrente.
     */
    int filterIndex;

    /**
     * <code>true</code> se la finestra &egrave; aperta.
     */
    boolean open = true;

    /**
     * Set while a warning dialog is up, so a nested call to applyThreshold during that dialog
     * opens no second warning; cleared once the dialog returns.
     */
    private boolean errorShowing = false;
    private JLabel thresholdLabel;
    private JLabel percentLabel;
    private CommitTextField thresholdField;
    private JLabel filterLabel;
    private JComboBox filterCombo;

    /**
     * Crea la finestra.
     *
     * @param session La sessione corrente.
     * @param desktop Il desktop associato alla finestra.
     */
    DiffAdjustFrame(CadDocument session, JDesktopPane desktop) {
        super(false, desktop, Messages.getString("DiffAdjustTitle"), session.getViewerFrame().getLogoIcon(), true, false);

        this.session = session;

        this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // Both values must be set before buildLayout, because it ends in showValues; filterIndex
        // must be 0–5 or setSelectedIndex on the combo throws.
        threshold = session.getZoomLevel();
        filterIndex = session.getZoomMode();

        buildLayout();
        session.addViewListener(new ViewListener() {
            public final void onThresholdChanged(int mode, double level) throws Exception {
                // A notification carrying the values already cached is ignored, so the fields are
                // rewritten only on a real change.
                if (threshold != level || filterIndex != mode) {
                    threshold = level;
                    filterIndex = mode;
                    refreshFields(DiffAdjustFrame.this);
                }
            }

            public final void onVisibilityChanged(boolean isActive) throws Exception {
                setLocationWithin((Point) null);
                // On deactivation refreshState re-evaluates visibility and reloads the values from
                // the session.
                if (!isActive) {
                    refreshStateOf(DiffAdjustFrame.this);
                }
            }

            public final void onIndexChanged(int pageIndex) throws Exception {
                // A new page can change isPageOpen or the display mode, so visibility and values
                // are recomputed.
                refreshStateOf(DiffAdjustFrame.this);
            }
        });
        addInternalFrameListener(new InternalFrameAdapter() {
            public final void internalFrameOpened(InternalFrameEvent e) {
                // Restores the flag cleared by onClosing, so later refreshState calls may show the
                // frame again.
                open = true;
            }
        });
    }

    public final void onClosing(InternalFrameEvent e) {
        // With open false, refreshState keeps the frame hidden whatever the session state, until
        // it is opened again.
        open = false;
        this.setVisible(false);
        UiUtil.errorHandler.refresh();
    }

    /**
     * Aggiorna lo stato della finestra.
     */
    private void refreshState() {
        // For example, display modes 2, 3, 4 and 6 and up show the frame; modes 0, 1 and 5 hide
        // it.
        setVisible(open && session.isPageOpen() && session.getDisplayMode() >= 2
            && session.getDisplayMode() != 5);
        threshold = session.getZoomLevel();
        filterIndex = session.getZoomMode();
        showValues();
    }

    /**
     * Crea la disposizione dei componenti nella finestra.
     */
    private void buildLayout() {
        // etichetta e campo della soglia
        thresholdLabel = new JLabel(Messages.getString("DiffAdjustThreshold"));
        thresholdField = new CommitTextField();
        percentLabel = new JLabel("%");
        thresholdField.setMinimumSize(new Dimension(30, 21));
        thresholdField.setPreferredSize(new Dimension(40, 21));
        SessionTask thresholdCommit = new SessionTask() {
            public final void execute(CommitTextField e) {
                applyThresholdOf(DiffAdjustFrame.this);
            }
        };
        thresholdField.setCommitListener(thresholdCommit);

        // disposizione della soglia
        JPanel threshPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        threshPanel.add(thresholdLabel);
        threshPanel.add(thresholdField);
        threshPanel.add(percentLabel);

        // etichetta e campo del filtro
        filterLabel = new JLabel(Messages.getString("DiffAdjustFilter"));
        // The item order defines filterIndex, which is passed straight to setZoom as the mode: 0
        // automatic, 1 off, 2–5 the lettered filters.
        filterCombo = new JComboBox(new String[] { Messages.getString("DiffFilterAutomatic"),
            Messages.getString("DiffFilterOff"), Messages.format("DiffFilter", new Object[] { "A" }),
            Messages.format("DiffFilter", new Object[] { "B" }), Messages.format("DiffFilter", new Object[] { "C" }),
            Messages.format("DiffFilter", new Object[] { "D" }) });
        // JComboBox fires this on programmatic setSelectedIndex too, so showValues also ends up in
        // applyThreshold.
        filterCombo.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                applyThresholdOf(DiffAdjustFrame.this);
            }
        });

        // disposizione del filtro
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filterPanel.add(filterLabel);
        filterPanel.add(filterCombo);

        // crea il layout
        this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));

        // aggiunge i pannelli
        this.getContentPane().add(filterPanel);
        this.getContentPane().add(threshPanel);
        this.pack();
        setClosable(true);

        // visualizza i valori
        showValues();
    }

    /**
     * Applica al documento i dati immessi dall'utente negli appositi campi.
     */
    private void applyThreshold() {
        try {
            // Text such as "" or "12%" throws NumberFormatException and leaves the cache and
            // session untouched.
            double t = Double.parseDouble(thresholdField.getText());
            int fi = filterCombo.getSelectedIndex();

            // Skips setZoom for unchanged input, such as the combo event fired by showValues,
            // where field and combo already match the cache.
            if (t != threshold || fi != filterIndex) {
                threshold = t;
                filterIndex = fi;
                session.setZoom(filterIndex, threshold);
            }
        } catch (NumberFormatException e) {
            if (!errorShowing) {
                errorShowing = true;
                // Focus and select the bad text so the user can retype it directly.
                thresholdField.requestFocus();
                thresholdField.selectContents();
                UiUtil.showMessage(this, Messages.getString("PrintErrorFloatingPointNumber"), Messages
                    .getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
                errorShowing = false;
            }
        } catch (Exception e) {
            if (!errorShowing) {
                errorShowing = true;
                UiUtil.showMessage(this, Messages.format("ErrorAdjustmentFailed", new Object[] { e.getMessage() }),
                    Messages.getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
                errorShowing = false;
            }
        }
    }

    /**
     * Visualizza i dati relativi al documento corrente nelle caselle appropriate.
     */
    private void showValues() {
        // Focus is read before setText, so a field the user is in can be fully selected again
        // afterwards.
        boolean selectAll = thresholdField.isFocusOwner();

        // The text is written before the combo, so the action event from setSelectedIndex parses
        // this new text; Double.toString followed by parseDouble returns the same value, and no
        // setZoom follows.
        thresholdField.setText(Double.toString(threshold));
        filterCombo.setSelectedIndex(filterIndex);

        if (selectAll) {
            thresholdField.selectContents();
        }
    }

    /**
     * Aggiorna lo stato della finestra.
     *
     * @param dialog La finestra.
     */
    static void refreshStateOf(DiffAdjustFrame dialog) {
        dialog.refreshState();
    }

    /**
     * Visualizza i dati relativi al documento corrente nelle caselle appropriate.
     *
     * @param dialog La finestra.
     */
    static void refreshFields(DiffAdjustFrame dialog) {
        dialog.showValues();
    }

    /**
     * Applica al documento i dati immessi dall'utente negli appositi campi.
     *
     * @param dialog La finestra.
     */
    static void applyThresholdOf(DiffAdjustFrame dialog) {
        // Shared entry point for the threshold commit task and the filter combo listener.
        dialog.applyThreshold();
    }
}
