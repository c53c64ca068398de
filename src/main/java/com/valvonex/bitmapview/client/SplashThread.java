/*
 * Runs a splash window on its own thread: a window owned by the given frame shows an icon loaded
 * from the message key and context, with a progress bar sweeping back and forth. The bar keeps
 * moving until stopSplash clears the shared running flag, and then the window is hidden and
 * disposed.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public final class SplashThread extends Thread {
	private String progressText = "";
	private Frame parentFrame;
	private Object context;
	private String messageKey;
	/**
	 * Volatile because stopSplash writes it from another thread while run polls it.
	 */
	private volatile boolean running = false;

	public final void run() {
		setName("SplashThread");

		try {
			JWindow frame = new JWindow(parentFrame);

			// declared with var so the anonymous panel's members stay reachable
			final var splashPanel = new JPanel() {

				BorderLayout layout = new BorderLayout();
				JProgressBar progressBar = new JProgressBar(0, 50);
				int value = 0;
				int increment = 1;
				private SplashThread splash;

				{
					buildLayout();
				}

				private void buildLayout() throws Exception {
					this.setLayout(layout);
					progressBar.setStringPainted(true);
					add(progressBar, BorderLayout.SOUTH);
				}

				// moves the bar back and forth between its bounds
				public final void advance() {
					value += increment;
					progressBar.setValue(value);
					progressBar.repaint();
					// With bounds 0 to 50 and a step of 1, the value climbs to 50, the step flips
					// to -1, the value falls back to 0, and the step flips again.
					if (value == progressBar.getMaximum()
							|| value == progressBar.getMinimum()) {
						increment = -increment;
					}
				}

			};

			Icon image = UiUtil.loadIcon(messageKey, context);
			JLabel label = new JLabel(image);
			splashPanel.add(label, BorderLayout.CENTER);
			splashPanel.progressBar.setString(progressText);
			frame.getContentPane().add(splashPanel);
			frame.pack();
			frame.setVisible(true);

			while (running) {
				try {
					splashPanel.advance();
					// At 50 ms per step, one sweep across the bar takes about 2.5 seconds.
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}

			// Reached only after running becomes false.
			frame.setVisible(false);
			frame.dispose();
		} catch (Throwable t) {
		}
	}

	public SplashThread(final Object context, final Frame parentFrame,
			final String message) {
		super();
		this.context = context;
		this.parentFrame = parentFrame;
		this.messageKey = message;
	}

	private void setProgressText(final String txt) {
		this.progressText = txt;
	}

	public final void startSplash() {
		// The flag is set before start() so the loop is entered on the first check.
		if (!isAlive()) {
			running = true;
			start();
		}
	}

	public final void stopSplash() {
		if (isAlive()) {
			running = false;
		}
	}

}
