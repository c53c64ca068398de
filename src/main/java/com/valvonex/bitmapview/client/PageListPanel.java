/*
 * Shows a document's annotations in a three-column JTable, two rows per annotation, and sizes the
 * rows so the text column fits the panel width. reloadItems reads the annotation list from the
 * document and installs a fresh model with one shared renderer. Each table resize calls
 * layoutRows. It renders every row, which lets CellRenderer grow row heights and raise the shared
 * overflow flag, and it shrinks the model's row value until no row overflows. scrollToItem and
 * getItem map between annotations and row indexes by the same two-rows-per-item rule.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.TextNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public final class PageListPanel extends JPanel {
  private CadDocument document;
  private JTable table;
  private JScrollPane scrollPane;
  private JPanel innerPanel;
  private JPanel wrapPanel;
  /**
   * Text width available to column 2. It starts at Integer.MAX_VALUE so the first layoutRows
   * always counts as a width change and resets the model to rowSize.
   */
  private int tableWidth = Integer.MAX_VALUE;
  /**
   * Lower bound for shrinkColumns: once the model's value is at or below this, a further overflow
   * throws instead of shrinking.
   */
  private int widthLimit = 10;
  /**
   * Value the model is reset to each time the table width changes, before any shrinking.
   */
  private int rowSize = 120;
  /**
   * Annotations from the document, one per pair of table rows; null until reloadItems has run.
   */
  private Vector items = null;
  /**
   * Set by CellRenderer when a body cell in column 2 is wider than tableWidth, and cleared by
   * layoutRows before each rendering pass.
   */
  private boolean overflow = false;
  private int fontSize = 8;
  private boolean includeHidden;

  public PageListPanel(CadDocument document, int fontSize, boolean singleSelection, boolean includeHidden) {
    this.document = document;
    this.fontSize = fontSize;
    this.includeHidden = includeHidden;
    initComponents();
    if (singleSelection) {
      this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.table.setSelectionBackground(Color.yellow);
    }
    reloadItems();
  }

  private void initComponents() {
    this.scrollPane = new JScrollPane();
    this.wrapPanel = new JPanel();
    this.innerPanel = new JPanel();
    this.table = new JTable();

    setLayout(new BorderLayout());


    this.scrollPane.setPreferredSize(new Dimension(300, 100));
    this.wrapPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    this.innerPanel.setLayout(new BoxLayout(this.innerPanel, BoxLayout.Y_AXIS));
    // Placeholder 15-row model so the columns exist for the width settings below; reloadItems
    // replaces it at the end of construction. Only column 2 is editable in it.
    this.table.setModel(new DefaultTableModel(
            new Object[][]{
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
              {null, null, null},
            },
            new String[]{
              "", "", ""
            }) {

      private boolean[] editableColumns = new boolean[]{
        false, false, true
      };

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return editableColumns[columnIndex];
      }
    }
    );

    // Each resize of the table reruns the row layout against the new width.
    this.table.addComponentListener(new ComponentAdapter() {

      @Override
      public void componentResized(ComponentEvent evt) {
        onResized();
      }
    }
    );

    innerPanel.add(table);

    this.table.getColumnModel().getColumn(0).setMinWidth(24);
    this.table.getColumnModel().getColumn(0).setPreferredWidth(24);
    this.table.getColumnModel().getColumn(0).setMaxWidth(24);

    this.table.getColumnModel().getColumn(1).setMinWidth(24);
    this.table.getColumnModel().getColumn(1).setPreferredWidth(24);
    this.table.getColumnModel().getColumn(1).setMaxWidth(24);

    // The FlowLayout wrapper keeps the inner panel at its preferred size in the viewport instead
    // of stretching it; layoutRows sets that preferred height.
    wrapPanel.add(innerPanel);
    scrollPane.setViewportView(wrapPanel);

    add(scrollPane, BorderLayout.CENTER);
  }

  private void onResized() {
    try {
      // A ParseException from shrinkColumns, or any other failure, is only printed, so the rows
      // keep whatever heights the last pass gave them.
      layoutRows(table.getWidth());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  final JTable getTable() {
    return table;
  }

  final JScrollPane getScrollPane() {
    return scrollPane;
  }

  final JPanel getInnerPanel() {
    return innerPanel;
  }

  /**
   * Items match by identical root object, not by equality. For item index 3, body row 7 is
   * selected and the rectangle spans rows 6 and 7 of column 2; if that is taller than the visible
   * area it is cut to that height, so the header row stays in view. With no match or a null
   * argument the selection is cleared; with no items loaded nothing changes.
   */
  final void scrollToItem(Annotation result) {
    if (items == null) {
      return;
    }
    JTable table = getTable();
    if (result != null) {
      for (int i = 0; i < items.size(); i++) {
        if (((Annotation) items.get(i)).getRoot() == result.getRoot()) {
          int row = 2 * i + 1;
          table.setRowSelectionInterval(row, row);
          table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
          Rectangle r = table.getCellRect(row - 1, 2, true);
          r.add(getTable().getCellRect(row, 2, true));
          if (r.height > table.getVisibleRect().height) {
            r.setSize(r.width, table.getVisibleRect().height);
          }
          table.scrollRectToVisible(r);
          return;
        }
      }
    }
    table.clearSelection();
  }

  // Each item occupies two consecutive table rows.
  final Annotation getItem(int raw, boolean autocorrect) {
    // Rows 4 and 5 both map to item 2. A row of -1, as getSelectedRow gives with nothing selected,
    // returns null.
    if (items == null || raw < 0 || raw >= 2 * items.size()) {
      return null;
    }
    Annotation result = (Annotation) items.get(raw / 2);
    // With autocorrect, an item in review status is swapped for the document's matching
    // annotation.
    if (autocorrect && result != null && result.isReviewStatus()) {
      result = document.findMatchingAnnotation(result);
    }
    return result;
  }

  final Annotation getSelectedItem() {
    return getItem(getTable().getSelectedRow(), false);
  }

  final void reloadItems() {
    // Locks on the table, as layoutRows does, so a reload and a layout pass cannot interleave. The
    // document confirms its refresh before the list is read.
    synchronized (table) {
      document.confirmAnnotationsRefresh();
      items = document.listAnnotationsWithChildren(includeHidden);
      // Setting a new model makes JTable rebuild its columns by default, so the renderer and the
      // fixed 24-pixel widths of columns 0 and 1 must be set again.
      table.setModel(new ItemTableModel(items));
      // One renderer instance serves all three columns; layoutRows relies on this when it fetches
      // column 0's renderer to render column 2 values.
      CellRenderer cellRend = new CellRenderer();
      table.getColumnModel().getColumn(0).setCellRenderer(cellRend);
      table.getColumnModel().getColumn(1).setCellRenderer(cellRend);
      table.getColumnModel().getColumn(2).setCellRenderer(cellRend);

      table.getColumnModel().getColumn(0).setMinWidth(24);
      table.getColumnModel().getColumn(0).setPreferredWidth(24);
      table.getColumnModel().getColumn(0).setMaxWidth(24);

      table.getColumnModel().getColumn(1).setMinWidth(24);
      table.getColumnModel().getColumn(1).setPreferredWidth(24);
      table.getColumnModel().getColumn(1).setMaxWidth(24);
    }
  }

  final void layoutRows(int viewWidth) throws ParseException {
    // 48 pixels are taken off for the two fixed 24-pixel columns.
    setTableWidth(viewWidth - 48);
    synchronized (table) {
      // Heights are reset to 20 first because the renderer only ever grows a row's height.
      table.setRowHeight(20);
      table.validate();
      TableCellRenderer tableRenderer = table.getColumnModel().getColumn(0).getCellRenderer();
      // Each pass renders the column 2 value of every row. If the renderer sets overflow, the pass
      // stops, the model shrinks and the pass repeats. After each pass the inner panel's preferred
      // height follows the table's, so the scroll pane can reach the whole table.
      do {
        overflow = false;
        for (int row = 0; row < table.getRowCount(); row++) {
          Component pComponent = tableRenderer.getTableCellRendererComponent(table, table.getModel().getValueAt(row, 2), false, false, row, 2);
          pComponent.repaint();
          if (overflow) {
            shrinkColumns();
            break;
          }
        }
        innerPanel.setPreferredSize(new Dimension(innerPanel.getPreferredSize().width, table.getPreferredSize().height));
      } while (overflow);
      scrollPane.validate();
      table.repaint();
    }
  }

  /**
   * Cuts the model's value by a fifth with integer division. From 120 it goes 96, 76, 60, 48, 38,
   * 30, 24, 19, 15, 12, 9, and an overflow at 9 throws, since 9 is not above widthLimit.
   */
  private void shrinkColumns() throws ParseException {
    ItemTableModel itemModel = (ItemTableModel) table.getModel();
    int height = itemModel.getRowHeight();
    if (height > widthLimit) {
      height = height * 4 / 5;
      itemModel.setRowHeight(height);
    } else {
      throw new ParseException("Table column width over-flow cannot be resolved. This can result in some data not being printed correctly!");
    }
  }

  private void updateModel() {
    ItemTableModel itemModel = (ItemTableModel) table.getModel();
    itemModel.setRowHeight(rowSize);
  }

  private void setTableWidth(int width) {
    // Only a real width change resets the model to rowSize, so repeated resizes at the same width
    // keep the shrunken value.
    if (width != this.tableWidth) {
      this.tableWidth = width;
      updateModel();
    }
  }

  /**
   * Colors and sizes one cell at a time and, as a side effect, adjusts the table's row heights and
   * the panel's overflow flag.
   */
  protected final class CellRenderer extends JLabel implements TableCellRenderer {

    private final Color grayBackground = new Color(235, 235, 235);
    private final Color brightYellow = new Color(255, 255, 85);
    private final Color paleYellow = new Color(255, 255, 192);
    private final Color selectedYellow = new Color(240, 240, 160);
    private final Color cream = new Color(240, 240, 220);

    public CellRenderer() {
      this.setOpaque(true);
      this.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
      this.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
    }

    public final Component getTableCellRendererComponent(JTable table, Object element, boolean selected, boolean hasFocus, int row, int column) {
      // Column -1 is asked of the model to get the row's Annotation, whatever column is being
      // drawn.
      Annotation annotation = (Annotation) table.getModel().getValueAt(row, -1);
      boolean assigned = annotation.needsUpdate(false);
      this.setHorizontalAlignment(column < 2 ? CENTER : LEFT);

      // Even rows are an item's header row, odd rows its body. In a header row under strict
      // parsing, column 0 shows the annotation's own color unless it is a reply. Other header
      // cells are cream or white for review items, and otherwise bright yellow or gray depending
      // on the document filter.
      if (row % 2 == 0) {
        if (column == 0 && Annotation.STRICT_PARSING) {
          if (annotation.inReplyTo != null) {
            this.setBackground(assigned ? cream : Color.WHITE);
          } else {
            this.setBackground(annotation.getColor());

          }
          this.setForeground(annotation.getContrastingColor());
        } else {
          this.setBackground(annotation.isReviewStatus() ? (assigned ? cream : Color.WHITE) : (document.matchesFilter(annotation) ? brightYellow : grayBackground));
          this.setForeground(Color.BLACK);
        }
        this.setVerticalAlignment(CENTER);
      } else {
        this.setVerticalAlignment(TOP);
        // Under strict parsing, body cells in column 0 ignore the selected state; other body cells
        // pick the selected shade by needsUpdate.
        if (column == 0 && Annotation.STRICT_PARSING) {
          this.setBackground(assigned ? cream : Color.WHITE);
        } else if (assigned) {
          this.setBackground(selected ? selectedYellow : cream);
        } else {
          this.setBackground(selected ? paleYellow : Color.WHITE);
        }
        this.setForeground(Color.BLACK);
      }
      this.setIcon(element instanceof Icon ? (Icon) element : null);
      if (element instanceof String) {
        String html = (String) element;
        // Plain strings are HTML-escaped and wrapped in bold; strings that already start with
        // <html> are used as they are.
        html = html.startsWith("<html>") ? html : ("<html><body><b>" + TextNode.escapeHtml(html) + "</b></body></html>");
        this.setText(html);
      } else {
        this.setText(null);
      }
      // Only body cells of column 2 can overflow. The 5 pixels are slack, so a 296-pixel label
      // overflows a 300-pixel width; a width of zero or less disables the check.
      if (column == 2 && row % 2 != 0 && getPreferredSize().width + 5 > tableWidth && tableWidth > 0) {
        if (Log.debug) {
          Log.logMessage("...............Text max width : " + tableWidth);
          Log.logMessage("...............Table preferred width (r,c)=(" + row + ", " + column + ") : " + getPreferredSize().width);
        }
        overflow = true;
      }
      // Grows the row to the label's preferred height and never shrinks it.
      if ((0 + getPreferredSize().height) > table.getRowHeight(row)) {
        if (Log.debug) {
          Log.logMessage("...............Table cell height (r,c)=(" + row + ", " + column + ") : " + table.getRowHeight(row));
          Log.logMessage("...............Table preferred size: " + table.getPreferredSize().width + ", " + table.getPreferredSize().height);
        }
        table.setRowHeight(row, 0 + getPreferredSize().height);
      }
      return this;
    }
  }
}
