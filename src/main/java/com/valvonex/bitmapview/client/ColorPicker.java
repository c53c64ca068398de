/*
 * Draws small two-color swatch icons and runs a modal color dialog that changes a document's
 * highlight colors. createSwatch fills the square with the foreground color and its centre quarter
 * with the background color. createModeSwatch blanks one of the two colors according to the mode,
 * and uses the defaults for any mode other than 0 to 2.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.plaf.ColorUIResource;

public final class ColorPicker{
	// default highlight and background colors.
	public static Color getDefaultForeground(){ return PPMetalTheme.getHighlightColor(); }
	public static Color getDefaultBackground(){ return Color.white; }

	static JColorChooser chooser=new JColorChooser(Color.white);

	/**
	 * A null color is painted in the theme background and gets no border; at size 20 the inner
	 * square spans pixels 5 to 15.
	 */
	private static ImageIcon createSwatch(Color fg,Color bg,int size){
		int w=size,h=size;
		BufferedImage swatch=new BufferedImage(w,h,BufferedImage.TYPE_3BYTE_BGR);
		Graphics g=swatch.getGraphics();
		// Missing colors are drawn in the UI theme's background color.
		ColorUIResource bgndColor = PPMetalTheme.getBackgroundColor();
		ColorUIResource border = PPMetalTheme.getSelectionColor();
		g.setColor(fg!=null?fg:bgndColor);
		g.fillRect(0,0,w,h);
		if(fg!=null){ g.setColor(border); g.drawRect(0,0,w-1,h-1); }
		g.setColor(bg!=null?bg:bgndColor);
		g.fillRect(w/4,h/4,w/2,h/2);
		if(bg!=null){ g.setColor(border); g.drawRect(w/4,w/4,w/2-1,h/2-1); }
		g.dispose();
		return new ImageIcon(swatch);
	}

	public static ImageIcon createSwatchIcon(Color fg,Color bg){
		return createSwatch(fg, bg, 20);
	}

	public static ImageIcon createModeSwatch(int mode, Color fg,Color bg){
		switch(mode){
		case 0: fg=null; break;
		case 1: bg=null; break;
		case 2: break;
		default: fg=getDefaultForeground(); bg=getDefaultBackground();
		}
		return createSwatch(fg, bg, 20);
	}

	// Responds to user's request to change the colors to use for editor- or display-mode,
	// or back to the default highlight and background color scheme (mode 3);
	public static void chooseColor(Component c, CadDocument document,int mode, Color ci, Color cj)throws Exception{
		// cj is the current foreground and ci the current background: mode 0 takes the chosen
		// color as background, mode 1 as foreground, mode 2 as both, and mode 3 skips the dialog
		// and restores the defaults.
		Color fg=getDefaultForeground(), bg=getDefaultBackground();
		if(mode!=3){
			Color curColor=(mode==0)?ci:cj;
			ColorPreviewPanel preview=new ColorPreviewPanel(curColor);
			preview.setSize(preview.getPreferredSize());
			preview.setBorder(BorderFactory.createEmptyBorder(0,0,1,0));
			chooser.setPreviewPanel(preview);
			chooser.setColor(curColor);
			ActionFlag okPressed = new ActionFlag();
			// okPressed is passed as the dialog's cancel listener, so once it has fired the method
			// only refreshes and returns without changing the document.
			JDialog dialog = JColorChooser.createDialog(c, Messages.getString("BackgroundTitle"), true,
			chooser, new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if(Log.debug) Log.logMessage("Chosen color: "+chooser.getColor().toString());
				}
			}, okPressed);
			dialog.setVisible(true);
			if(okPressed.fired){
				UiUtil.errorHandler.refresh(); return;
			}
			if(mode!=0) fg=chooser.getColor();
			if(mode!=1) bg=chooser.getColor();
		}
		if(mode==0) fg=cj;
		else if(mode==1) bg=ci;
		// The document is told only when a color changed; its first argument is false for mode 3
		// alone.
		if(!fg.equals(cj)||!bg.equals(ci)){
			document.setHighlight(mode!=3,fg,bg);
		}
		UiUtil.errorHandler.refresh();
	}
}
