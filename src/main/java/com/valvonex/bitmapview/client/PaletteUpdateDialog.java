/*
 * Dialog listing palette entries (ColorTag values) with every entry pre-selected, so the user can
 * choose which ones to keep. Results are left in the public fields selectedValues and
 * paletteChosen for the caller to read once the dialog closes, while the save-always and
 * save-never buttons instead set static flags on LocalServerConnection. Each row is drawn by
 * PaletteCellRenderer, which looks the entry up in the ImageList palette to mark it new or changed
 * and to build its tooltip.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

final public class PaletteUpdateDialog extends JDialog {

    /**
     * Entries selected when the dialog was closed with a confirming button
     */
    public Object[] selectedValues = null;

    /**
     * True if the use-palette button was pressed
     */
    public boolean paletteChosen = false;

    /**
     * Read only by the renderer to look up existing palette entries; may be null.
     */
    private ImageList imageList;
    /**
     * Must be assigned before buildLayout runs, since it decides whether the use-palette button is
     * added to the button row.
     */
    private boolean showUseButton;

    // --- UI Components ---
    private JPanel contentPanel = null;
    private JScrollPane listScroll = null;
    private JList paletteList = null;
    private JPanel buttonPanel = null;
    private JButton usePaletteButton = null;
    private JButton saveAlwaysButton = null;
    private JButton saveNeverButton = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JPanel messagePanel = null;
    private JTextArea messageArea = null;
    private HintCheckBox hintPanel = null;

    public PaletteUpdateDialog(Vector paletteEntries, ImageList imageList,
        Frame parent, boolean modal, boolean showUseButton) {

        super(parent, modal);
        this.imageList = imageList;
        this.showUseButton = showUseButton;

        setTitle(Messages.getString("PaletteUpdateTitle"));
        // buildLayout creates every component, so it must run before any of the texts below are
        // set.
        buildLayout();

        usePaletteButton.setText(Messages.getString("UsePaletteButton"));
        saveAlwaysButton.setText(Messages.getString("SaveAlwaysButton"));
        saveNeverButton.setText(Messages.getString("SaveNeverButton"));
        okButton.setText(Messages.getString("OkButton"));
        cancelButton.setText(Messages.getString("CancelButton"));

        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setEditable(false);
        // Gives the read-only message area the hint panel's background so the two read as one
        // block.
        messageArea.setBackground(hintPanel.getBackground());
        messageArea.setText(Messages.getString("PaletteUpdateText1"));

        hintPanel.setText(Messages.getString("PaletteUpdateText2"));

        // Every entry starts selected; a null vector leaves the list empty.
        if (paletteEntries != null) {
            paletteList.setListData(paletteEntries);
            paletteList.setSelectionInterval(0, paletteEntries.size() - 1);
        }

        PaletteCellRenderer r = new PaletteCellRenderer();
        // The preferred size gives each row a height of 16.
        r.setPreferredSize(new Dimension(100, 16));
        paletteList.setCellRenderer(r);

        pack();
    }

    private void buildLayout() {

        // Instantiate all components
        contentPanel = new JPanel();
        listScroll = new JScrollPane();
        paletteList = new JList();
        buttonPanel = new JPanel();
        usePaletteButton = new JButton();
        saveAlwaysButton = new JButton();
        saveNeverButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();
        messagePanel = new JPanel();
        messageArea = new JTextArea();
        hintPanel = new HintCheckBox("",false,this,
        	Messages.getString("ChannelPaletteHint"),Messages.getString("HintTitle"));  //$NON-NLS-1$//$NON-NLS-2$

        // Set window close behaviour
        addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e) {
                onWindowClosing();
            }
        });

        // Structure Swing components
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

        paletteList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        listScroll.setViewportView(paletteList);
        listScroll.setPreferredSize(new Dimension(350, 180));
        contentPanel.add(listScroll, BorderLayout.CENTER);

        // Register event handlers
        usePaletteButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                onUsePalette(e);
            }
        });

        saveAlwaysButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                onSaveAlways();
            }
        });

        saveNeverButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                onSaveNever();
            }
        });

        okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                onOk();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        if (showUseButton)
            buttonPanel.add(usePaletteButton);
        buttonPanel.add(saveAlwaysButton);
        buttonPanel.add(saveNeverButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        messagePanel.setLayout(new BorderLayout());
        messagePanel.add(messageArea, BorderLayout.NORTH);
        messagePanel.add(hintPanel, BorderLayout.SOUTH);
        contentPanel.add(messagePanel, BorderLayout.NORTH);

        this.getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    private void onUsePalette(ActionEvent e) {
        // Records the choice, then behaves exactly like OK.
        paletteChosen = true;
        onOk();
    }

    private void onSaveAlways() {
        // Selects every row before reading them, so all entries are returned whatever the user
        // deselected; silentMode is then set on LocalServerConnection.
        paletteList.setSelectionInterval(0, paletteList.getModel().getSize() - 1);
        selectedValues = paletteList.getSelectedValues();
        LocalServerConnection.silentMode = true;
        setVisible(false);
        dispose();
    }

    private void onSaveNever() {
        // Sets the abort flag and leaves selectedValues unset.
        LocalServerConnection.aborted = true;
        setVisible(false);
        dispose();
    }

    private void onOk() {
        // An empty selection yields an empty array rather than null, which lets a caller tell OK
        // with nothing selected apart from cancel or close.
        selectedValues = paletteList.getSelectedValues();
        setVisible(false);
        dispose();
    }

    private void onCancel() {
        // Cancel and window closing leave both result fields at their defaults.
        setVisible(false);
        dispose();
    }

    private void onWindowClosing() {
        setVisible(false);
        dispose();
    }

    // --- List cell renderer ---
    final class PaletteCellRenderer extends ColorListCellRenderer
        implements ListCellRenderer{

        private final PaletteUpdateDialog owner;

        public PaletteCellRenderer() {
            super(false);
            owner = PaletteUpdateDialog.this;
        }

        public final Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            // Null list values are drawn as the inherited separator component.
            if (value == null) {
                return separator;
            }
            ColorTag tag = (ColorTag) value;
            String text;
            String name;
            String extra;
            String tipFormat = "";
            ColorTag palette;

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            ImageIcon icon = createSwatchIcon(tag.color);
            name = tag.getLabel();
            setIcon(icon);
            // Without an image list every entry is labelled new.
            palette = (owner.imageList == null) ?
                null : owner.imageList.getPaletteEntry(name);
            extra = palette == null ? Messages.getString("PaletteItemNew") :
                Messages.getString("PaletteItemChanged");
            // e.g. an entry named Cyan becomes "Cyan  (" plus the changed text plus ")" when the
            // palette already holds a Cyan entry.
            text = new StringBuffer().append(name).append("  (").append(extra).append(")").toString();

            setText(text);
            setFont(list.getFont());
            // extra is reused here for the file colour as "(r, g, b)", followed by the opaque text
            // when the entry is enabled.
            extra = new StringBuffer().append("(")
                .append(tag.color.getRed())
                .append(", ")
                .append(tag.color.getGreen())
                .append(", ")
                .append(tag.color.getBlue())
                .append(")")
                .append(tag.enabled ? new StringBuffer().append(" ")
                    .append(Messages.getString("Opaque")).toString() : "").toString();

            // New entries get a one-line plain tooltip; changed entries get an HTML tooltip that
            // puts the file colour and the palette colour on separate lines for comparison.
            if (palette == null) {
                tipFormat = new StringBuffer().append(tag.getLabel())
                    .append(" ")
                    .append(extra)
                    .toString();
            } else {
                tipFormat = new StringBuffer().append("<html>&nbsp;")
                    .append(tag.getLabel())
                    .append("<br>&nbsp;&nbsp;File: ")
                    .append(extra)
                    .append("<br>&nbsp;&nbsp;Palette: (") //$NON-NLS-1$
                    .append(palette.color.getRed())
                    .append(", ") //$NON-NLS-1$
                    .append(palette.color.getGreen())
                    .append(", ") //$NON-NLS-1$
                    .append(palette.color.getBlue())
                    .append(")") //$NON-NLS-1$
                    .append(palette.enabled
                        ? new StringBuffer().append(" ")
                            .append(Messages.getString("Opaque"))
                            .toString() //$NON-NLS-1$
                        : "") //$NON-NLS-1$
                    .append("</html>").toString(); //$NON-NLS-1$
            }
            setToolTipText(tipFormat);
            // The renderer returns itself, so one component is reconfigured for every row.
            return this;
        }
    }

    private static void showDemo() {
        // Builds a modal instance with no entries and no image list on a new frame; setVisible
        // then blocks until the dialog closes.
        PaletteUpdateDialog d = new PaletteUpdateDialog(null, null,
            new JFrame(), true, true);
        d.setVisible(true);
    }
}
