/*
 * Shows one page as a clickable list entry: a header with the page number and annotation and
 * approval icons, a thumbnail in the centre, and a bottom strip with the title and an optional
 * unread marker. The constructor first builds the empty layout, then fills it from the
 * DocumentItem. Mouse events go through static handlers: entering or leaving swaps the bottom
 * border, and a click highlights the strip yellow and asks the CadDocument to switch to this page.
 * Callers can use matches to flash or clear the yellow highlight by comparing pages.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class AnnotationListItem extends JPanel {
	
	/**
	 * Page this item stands for; matches compares against it with equals, isActionable reads its
	 * flags, and activate passes it to switchPage.
	 */
	DocumentItem document;
	CadDocument annotationManager;
	
	private JLabel annotLabel;
	private JLabel approvalLabel;
	private JLabel numberLabel;
	private JLabel titleLabel;
	private JLabel unreadLabel;
	private JLabel blankLabel;
	private JPanel annotPanel;
	private JPanel bottomPanel;
	private JPanel centerPanel;
	private JPanel headerPanel;

	public AnnotationListItem(DocumentItem references, IconCache cache, CadDocument annotationManager) {

		document = references;
		this.annotationManager = annotationManager;
		
		// Must run before the lines below, because it creates every label and panel they fill in;
		// until then those fields are still null.
		buildLayout();
		
		centerPanel.add(new ThumbnailView(references, cache), BorderLayout.CENTER);
		// The thumbnail size comes from the shared cache, so every item built with the same cache
		// gets the same centre size.
		centerPanel.setMinimumSize(new Dimension(cache.thumbWidth, cache.thumbHeight));
		centerPanel.setPreferredSize(new Dimension(cache.thumbWidth, cache.thumbHeight));
		
		numberLabel.setText(references.getNumberLabel());

		titleLabel.setText(references.getTitle());

		// Clears the "MyState" placeholder text set in buildLayout; without a pending approval,
		// both labels stay empty.
		unreadLabel.setText("");
		blankLabel.setText("");
		
		if (references.getPendingApproval() != null) {
			unreadLabel.setIcon(UiUtil.loadIcon("unread.png", this));
			unreadLabel.setToolTipText(Messages.getString("AppPageNeedsApproval"));
			blankLabel.setIcon(UiUtil.loadIcon("blank11.gif", this));
		}
		
		// Uses the page's own header colour when it has one, otherwise the theme highlight; this
		// replaces the grey set in buildLayout.
		headerPanel.setBackground(references.getHeaderColor() != null ? references.getHeaderColor() : PPMetalTheme.getHighlightColor());
		approvalLabel.setText("");
		approvalLabel.setIcon(references.getApprovalIcon());
		approvalLabel.setToolTipText(references.getApprovalToolTip());

		annotLabel.setText("");
		annotLabel.setIcon(references.getAnnotationIcon());
		annotLabel.setToolTipText(Messages.getString("AnnAvailableTT"));

		// In the SOUTH slot of a BorderLayout only the preferred height counts and the width is
		// stretched, so this fixes the strip at 18 pixels high.
		bottomPanel.setMinimumSize(new Dimension(10,18));
		bottomPanel.setPreferredSize(new Dimension(10,18));
		
	}
	
	/**
	 * Highlight the bottom panel in yellow or restore its background. 
	 */
	private void highlight(boolean flash) {
		// Clearing the highlight copies the item's own background, so the strip blends back into
		// the panel instead of taking a fixed colour.
		Color background = flash ? Color.YELLOW : getBackground();
		// Skips setBackground when the strip already has the wanted colour.
		if (!bottomPanel.getBackground().equals(background)) {
			bottomPanel.setBackground(background);
		}
	}
	
	/**
	 * Make the item flash yellow if it represents the 
	 * same page as the parameter. 
	 */
	final boolean matches(DocumentItem references) {
		// Items that don't match have their highlight cleared, so calling this across many items
		// leaves yellow only on those equal to the argument.
		boolean flash = document.equals(references);
		highlight(flash);
		return flash;
	}
	
	
	//{{{ layout code 
	private void buildLayout()
	{//{{{
		headerPanel = new JPanel();
		numberLabel = new JLabel();
		annotPanel = new JPanel();
		annotLabel = new JLabel();
		approvalLabel = new JLabel();
		centerPanel = new JPanel();
		bottomPanel = new JPanel();
		titleLabel = new JLabel();
		unreadLabel = new JLabel();
		blankLabel = new JLabel();

		// Each event is routed to a static handler with this item, which then calls the private
		// border or activation method.
		this.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				handleClick(AnnotationListItem.this, evt);
			}
			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				handleEnter(AnnotationListItem.this, evt);
			}
			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				handleExit(AnnotationListItem.this, evt);
			}
		});
		this.setLayout(new BorderLayout());

		// Temporary grey; the constructor sets the real header colour afterwards.
		headerPanel.setBackground(new Color(102, 102, 102));
		headerPanel.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(new Color(0, 0, 0)),
		BorderFactory.createEmptyBorder(0, 6, 0, 2)));
		headerPanel.setMinimumSize(new Dimension(10, 20));
		headerPanel.setPreferredSize(new Dimension(10, 20));
		headerPanel.setLayout(new BorderLayout());

		numberLabel.setForeground(new Color(255, 255, 255));
		numberLabel.setText("No");
		headerPanel.add(numberLabel, BorderLayout.WEST);

		annotPanel.setOpaque(false);
		annotPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));

		annotLabel.setForeground(new Color(255, 255, 255));
		annotLabel.setText("Annot");
		annotLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		annotPanel.add(annotLabel);

		approvalLabel.setForeground(new Color(255, 255, 255));
		approvalLabel.setText("Approval");
		approvalLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		annotPanel.add(approvalLabel);

		headerPanel.add(annotPanel, BorderLayout.EAST);

		this.add(headerPanel, BorderLayout.NORTH);

		centerPanel.setLayout(new BorderLayout());

		this.add(centerPanel, BorderLayout.CENTER);

		bottomPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		bottomPanel.setLayout(new BorderLayout());

		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setText("Name");
		bottomPanel.add(titleLabel, BorderLayout.CENTER);

		unreadLabel.setText("MyState");

		bottomPanel.add(unreadLabel, BorderLayout.LINE_START);

		blankLabel.setText("MyState");

		bottomPanel.add(blankLabel, BorderLayout.EAST);

		this.add(bottomPanel, BorderLayout.SOUTH);

	}//}}}

	//{{{ removes the cue telling the user the item can be clicked on 
	private void restoreBorder() {
		// Both borders are one pixel wide (an empty 1,1,1,1 border versus a default line border),
		// so swapping them changes only the look, not the strip's size.
		if (isActionable()) {
			bottomPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		}
	}

	//{{{ provides a cue that the item can be clicked on 
	private void highlightBorder() {
		if (isActionable()) {
			bottomPanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		}
	}
	//}}}

	//{{{ changes the active page 
	private void activate() {
		// Items whose page is neither selectable nor viewable ignore clicks and mouse hover.
		if (isActionable()) {
			// The highlight is set before the page switch. If switchPage throws, the exception is
			// printed and shown, and the highlight is cleared.
			highlight(true);
			try {
				annotationManager.switchPage(document, false);
			} catch (Exception e) {
				e.printStackTrace();
				highlight(false);
				UiUtil.showError(this, Messages.getString("DocumentViewError") + " " + document, e);
			}
		}
	}
	//}}}
	
	private boolean isActionable() {
		// One of the two flags is enough; a page that is only viewable still reacts to clicks.
		if (document.isSelectable() || document.isViewable()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	static void handleClick(AnnotationListItem adapter, java.awt.event.MouseEvent evt) {//{{{
		adapter.activate();
	}//}}}

	static void handleEnter(AnnotationListItem adapter, java.awt.event.MouseEvent evt) {//{{{
		adapter.highlightBorder();
	}//}}}

	static void handleExit(AnnotationListItem adapter, java.awt.event.MouseEvent evt) {//{{{
		adapter.restoreBorder();
	}//}}}
	
	
}
