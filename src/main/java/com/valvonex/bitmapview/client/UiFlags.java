package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The print frame of a page view, and two flags shared by the whole viewer.
 * The frame prints what the view shows, scaled to fit the printable area of one page.
 */
final class UiFlags extends ModalInternalFrame implements Printable {
	/** Set while a dialog is open; the focus fallback then leaves the focus alone. */
	static boolean dialogOpen;
	/** Set when page parameters are loaded on the calling thread. */
	static boolean synchronousLoading;

	private final ViewHost view;
	private PrintCallback callback;
	private PageFormat format;

	UiFlags(MainPanel owner, CadDocument document, ViewHost view) {
		super(true, owner, Messages.getString("PrintTT"), owner.getLogoIcon(), false, false);
		this.view = view;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton setup = new JButton(Messages.getString("PrintSetup"));
		setup.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				PrinterJob job = PrinterJob.getPrinterJob();
				format = job.pageDialog(format != null ? format : job.defaultPage());
			}
		});
		JButton print = new JButton(Messages.getString("PrintButton"));
		print.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				print(PrinterJob.getPrinterJob());
			}
		});
		JButton cancel = new JButton(Messages.getString("CancelButton"));
		cancel.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(setup);
		buttons.add(print);
		buttons.add(cancel);
		JLabel text = new JLabel(Messages.getString("PrintText"));
		text.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Receives the result when printing ends.
	 */
	void setCallback(PrintCallback callback) {
		this.callback = callback;
	}

	void centerIn(Component c) {
		centerOver(c);
	}

	/**
	 * Asks the user for the printer, prints the view with job and closes the frame. The callback
	 * hears whether printing succeeded; a cancelled printer dialog leaves the frame open.
	 */
	final void print(PrinterJob job) {
		boolean success;
		try {
			if (format == null) {
				format = job.defaultPage();
			}
			job.setPrintable(this, format);
			if (!job.printDialog()) {
				return;
			}
			job.print();
			success = true;
		} catch (Throwable t) {
			t.printStackTrace();
			success = false;
		}
		if (Log.debug) {
			Log.logMessage("Print ended: " + success);
		}
		dispose();
		if (callback != null) {
			try {
				callback.onComplete(success);
			} catch (Throwable t) {
				UiUtil.showError(view, Messages.getString("PrintError"), t);
			}
		}
	}

	/**
	 * Draws the view, as it shows on the screen, centred and scaled to fit the printable area.
	 * There is one page.
	 */
	public final int print(Graphics g, PageFormat pf, int pageIndex) {
		int w = view.getWidth();
		int h = view.getHeight();
		if (pageIndex > 0 || w <= 0 || h <= 0) {
			return NO_SUCH_PAGE;
		}
		double scale = Math.min(pf.getImageableWidth() / w, pf.getImageableHeight() / h);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(pf.getImageableX() + (pf.getImageableWidth() - w * scale) / 2,
				pf.getImageableY() + (pf.getImageableHeight() - h * scale) / 2);
		g2.scale(scale, scale);
		g2.clipRect(0, 0, w, h);
		view.print(g2);
		g2.dispose();
		return PAGE_EXISTS;
	}
}
