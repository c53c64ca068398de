/*
 * A final Swing file chooser that keeps JFileChooser's default behavior unchanged.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JFileChooser;

/**
 * A file chooser.
 *
 */
public final class FileChooser extends JFileChooser {

  public FileChooser() {
    super();
  }

}
