/*
 * Connects Java code to a native image-list library and keeps a colour palette in step with it.
 * Most operations are native methods, so loadNativeLibrary must succeed before any of them is
 * called, or the call fails with UnsatisfiedLinkError. Annotations are read and edited in Java
 * through XfdfAnnotations, and the Xml variants turn a null-or-message result into either XML text
 * or a status element. Each palette entry is held twice, in paletteByName for lookup by label and
 * in entries for ordered iteration. setPaletteEntry marks changes dirty, and flushPaletteChanges
 * later pushes only those entries to the native side.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.TextNode;
import eg.imagebean.XfdfAnnotations;

import java.awt.Color;
import java.awt.Component;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.InputSource;

public class ImageList {    

    private static String libraryDirectory = null;
    
    /**
     * Loads ImageListStandalone.dll by absolute path when a directory is given, joining them with
     * a backslash. If there is no directory or that load fails, it falls back to
     * System.loadLibrary, which searches java.library.path. Failures are printed and nothing is
     * thrown to the caller.
     */
    public static void loadNativeLibrary(String directory) {
       
        boolean loaded = false;
        try {
            // Try the given directory first
            if (directory != null) {
                try {
                    System.load(directory + "\\" + "ImageListStandalone.dll");
                    loaded = true;
                }
                catch (UnsatisfiedLinkError err) {
                    System.out.println("Error loading ImageListStandalone from: "+directory);
                    System.out.println (err);
                }                    
            }
            
            // Fall back to the default library search path
            if (!loaded) {
                System.loadLibrary("ImageListStandalone");

            }

        } catch (UnsatisfiedLinkError err) {
            System.out.println("Error loading ImageListStandalone in general");
            System.out.println (err);
            
        }
    }
    
    /**
     * Palette entries in display order: addPaletteColor inserts by label, while setPaletteEntry
     * appends at the end. The Vector starts with capacity 0 and grows 50 slots at a time.
     */
    public Vector entries = new Vector(0, 50);  
    
   public native void SetURLRoot(String url);
    
    // URL routines
   public native String GetImageParams(String url, int pos);
   public native String CloseFile(String url);
   public native String GetImageInfo(String url);
   public native String GetServerInfo(String url);
   public native String GetPreviewURL(String url);
   public native String DeletePreviewImage(String url);
   public native String GetAnnotationFile(String url);
   
   // Data routines
   public static String getAnnotations(String url, Integer mode, java.io.Writer writer)
   {       
       System.out.println("GetAnnotations called! "+url);
       String msg;
       // Parses the annotation file for url and writes it to writer in the given mode. Returns
       // null on success and the exception message on any failure, so the writer may already hold
       // partial output when a message comes back.
       try {
           XfdfAnnotations annotations = new XfdfAnnotations(url);
           annotations.parseFile();
           annotations.writeTo(mode.intValue(), writer);
           msg = null;
       }
       catch (Exception ex) {
           msg = ex.getMessage();
           System.out.println("GetAnnotations exception: "+msg);
       }
       
       return msg;
   }
   
   // Returns either XML; or on error an error msg according to the status pattern 
   public final String getAnnotationsXml(String url, Integer backports)
   {       
       java.io.StringWriter s = new java.io.StringWriter(1024);
       String msg = getAnnotations(url, backports, s);
       // On failure the message is HTML-escaped into a status element with value -1.
       if (msg==null) return s.toString();
       return "<status><value>-1</value><message>"+TextNode.escapeHtml(msg)+"</message></status>";
   }
   
   // Removes the listed annotations and/or adds the ones read from xfdfR; either may be null.
   /*
   * @param annList list of annotations that needs to be deleted
   * @param r writer for the result, or null if the result does not need to be returned.
   * @return null on success, otherwise the error message
   */
   public static String changeAnnotations(String previewPath, Collection annList, InputSource xfdfR, Integer backports, java.io.Writer r)
   {
       System.out.println("ChangeAnnotations called! "+previewPath);
       String msg;
       try {
           // Loads the existing annotations, removes those in annList, then merges in xfdfR, which
           // is parsed into its own XfdfAnnotations that has no file.
           XfdfAnnotations annotations = new XfdfAnnotations(previewPath);
           try {
               annotations.parseFile();
               if (annList!= null) {
                annotations.removeAnnotations(annList);
               }
               if (xfdfR!=null) {
                   XfdfAnnotations a = new XfdfAnnotations(null);
                   a.parseStream(xfdfR);
                   annotations.addAnnotations(a);
                   System.out.println("ChangeAnnotations: annotations added/modified");
               }
           }
           catch (java.io.IOException ex) {
               // An IOException from the inner block, such as an unreadable preview file, lands
               // here. If xfdfR was given, its annotations become the whole set, numbered from 0,
               // and annList is not applied.
               if (xfdfR != null) {
                   annotations.parseStream(xfdfR);
                   annotations.numberAnnotations(0);
                   System.out.println("ChangeAnnotations: annotations added to new file");
               }
           }
           // The file is written back only when a removal or an addition was requested, so a pure
           // read leaves it untouched.
           if (annList!=null || xfdfR!=null) {
            annotations.saveFile();
            System.out.println("ChangeAnnotations: annotations serialized");
           }
            
           // backports is read only here, so it may be null when r is null.
           if (r!=null) {
            annotations.writeTo(backports.intValue(), r);
           }
           msg = null;
       }
       catch (Exception ex) {
           // Any other exception, including one from saveFile or writeTo, becomes this prefixed
           // message. If writeTo fails, the file may already have been saved.
           msg = "ChangeAnnotations exception: "+ex.getMessage();
           System.out.println(msg);
       }
       
       return msg;
   }
   
    // Returns the XML response, a success status, or an error status
    public final String changeAnnotationsXml(String previewPath, Collection annList, String xfdfR, Integer backports, boolean returnXml)
    {
        InputSource r = (xfdfR != null ? new InputSource(new java.io.StringReader(xfdfR)) : null);
        java.io.StringWriter s = (returnXml ? new java.io.StringWriter(1024) : null);
       String msg = changeAnnotations(previewPath, annList, r, backports, s);
       if (msg==null)
       {
           // When no XML was asked for, success is a status element with value 0 and an empty
           // message.
           if (s!=null) return s.toString();
           else return "<status><value>0</value><message></message></status>";
       }
       return "<status><value>-1</value><message>"+TextNode.escapeHtml(msg)+"</message></status>";
    }

    
   public native String GetSettings(String key);
   public native String SetSettings(String key, String value);
   public native String CancelPreviewImage(String url);
   public native int [] GetPreviewData(String url);
   
   public native boolean GetColorPalette(int msgCode, Boolean showEntryDialog);
   public native boolean SetColorPaletteEntry(String label, int red, int green, int blue, int alpha, int enable, int type);
    
    // set when palette entries changed and still have to be pushed
    private boolean paletteDirty = false;
    
    // Passed to GetColorPalette in isPaletteLoaded.
    private Boolean cachedTrue = new Boolean(true);
    
    public final boolean isPaletteLoaded()
    {     
        return this.GetColorPalette(1, cachedTrue);
    }
    
    // Pushes the changed entries to the native palette
    public final boolean flushPaletteChanges()
    {
        if (!paletteDirty) return true;       
        
        for (int i = 0; i < entries.size(); ++i) {
            ColorTag entry = (ColorTag)entries.get(i);
            if (entry.dirty) {
                // Each dirty entry is sent with its label trimmed, alpha 0, the enabled flag as 1
                // or 0, and type 3. The first native failure returns false at once and leaves that
                // entry and paletteDirty set, so a later call retries the rest; entries already
                // sent stay clean.
                if (!this.SetColorPaletteEntry(entry.label.trim(), entry.color.getRed(), entry.color.getGreen(), entry.color.getBlue(), 0, entry.enabled?0x01:0x00, 0x03)) return false;
                entry.dirty = false;
            }
        }
        paletteDirty = false;
        return true;
    }
   
       
    public native boolean ShowFileInfoInit(Component c);
    public native boolean ShowFileInfoPaint(Component c, String url);    
    public native boolean ShowFileInfoExit(Component c);


    /**
     * Label-to-ColorTag index holding the same objects as entries, so a change made through either
     * one is seen by both.
     */
    private HashMap paletteByName = new HashMap();
    
    /**
     * True when the label has no entry, or when its stored colour or enabled flag differs. getRGB
     * returns the packed ARGB value, so rgb is compared including its alpha byte.
     */
    public final boolean isPaletteEntryStale (String label, int rgb, boolean enabled) 
    {
        
        ColorTag ce = (ColorTag) paletteByName.get(label);        
        if (ce==null) return true;
        
        if (ce.color.getRGB()!=rgb)         
            return true;
                
        if (ce.enabled!=enabled)
            return true;
        
        return false;
    }


    public final ColorTag getPaletteEntry (String label) 
    {
        return (ColorTag) paletteByName.get(label);         
    }
    
    /**
     * Marks the entry and the palette dirty only when something actually differs, so repeating the
     * same values leaves flushPaletteChanges nothing to send.
     */
    public final void setPaletteEntry (String label, int rgb, boolean enabled) 
    {
        
        ColorTag entry = (ColorTag) paletteByName.get(label); 
        if (entry==null) {
            entry = new ColorTag(label,rgb, enabled,3);
            entry.dirty = true;
            paletteByName.put(label, entry);
            entries.add(entry);
        }
        else {
            if (entry.color.getRGB()!=rgb) {
                entry.color = new Color(rgb);
                entry.dirty = true;
            }
            if (entry.enabled!=enabled) {
                entry.enabled = enabled;
                entry.dirty = true;
            }
        }
        if (entry.dirty) 
            paletteDirty = true;        
    }
    
    /**
     * Replaces any map entry for the label and inserts the tag into entries in case-insensitive
     * label order; this method sets no dirty flag.
     */
    public void addPaletteColor (String label, int colorVal,int enabled, int update_mode) 
    {
        // update table
        ColorTag newTag = new ColorTag(label,colorVal,(enabled != 0),update_mode);
        paletteByName.put(label, newTag);

        // determine location into vector (alpha by label)
        int i = entries.size()-1;
        // Scans from the end for the last label that sorts strictly before the new one and inserts
        // the tag just after it. Example: with Blue, Red and a new Green, Red compares greater and
        // Blue smaller at index 0, so Green goes to index 1. Equal labels do not count, so when
        // nothing sorts before the new label (an empty list included), the loop ends and the tag
        // goes to index 0.
        while (i >=0) {
            ColorTag cur = (ColorTag) entries.get(i);
            if (cur.label.compareToIgnoreCase(newTag.label) < 0) { 
                if (i == entries.size()-1) {
                    // end of list, add new tag
                    entries.add(newTag);
                }
                else {
                    // within list, insert new tag
                    entries.insertElementAt(newTag,i+1);
                }
                return; // done
            }
            i--; // not found
        }
        // else, found at top, insert there
        entries.insertElementAt(newTag, 0);
    }
    
    
}
