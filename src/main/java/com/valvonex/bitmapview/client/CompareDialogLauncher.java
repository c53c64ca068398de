/*
 * Runnable that shows a modal PageCompareDialog with fixed arguments (current page 12, 32
 * siblings, 25 pages) on a new frame, and exits the process when the dialog window is closed.
 */
package com.valvonex.bitmapview.client;

final class CompareDialogLauncher implements Runnable
    {
        public final void run()
        {
            PageCompareDialog dialog = new PageCompareDialog(new javax.swing.JFrame(),12,32,25);
            dialog.addWindowListener(new java.awt.event.WindowAdapter()
                {
                    public final void windowClosing(java.awt.event.WindowEvent e)
                    {
                        System.exit(0);
                    }
                });
            dialog.setVisible(true);
        }
    }
