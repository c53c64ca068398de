/*
 * Answers client requests locally by calling native methods of an ImageList instead of contacting
 * a remote server. The constructor loads the native library from the given directory before it
 * creates the ImageList. The openReader overloads map integer request codes to ImageList calls and
 * wrap the string result in a Reader. postForm turns the int array of preview data into an
 * ImageStatusParser. checkColorProfiles compares channel colors with the palette loaded through
 * getColorPalette and writes back whichever side is chosen. A license key from setUserSettings
 * changes the port that openReader code 5 passes to ImageList, so that call must come first for
 * the key to take effect.
 */
package com.valvonex.bitmapview.client;

import View.FPLic;

import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.ParseException;

import java.awt.Component;
import java.awt.Frame;
import java.io.FileInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * Server connection that accesses a local image list through native code.
 */
public final class LocalServerConnection extends ClientBase {
  /**
   * These are static, so they are shared by all instances, and each checkColorProfiles call
   * overwrites both.
   */
  static boolean silentMode = false;
  static boolean aborted = false;

  private ImageList imageList;
  /**
   * Set by the first getColorPalette call, so the load result is logged only once per connection.
   */
  private boolean paletteLoaded = false;
  /**
   * Null until setUserSettings supplies option 401; a non-null value triggers the license check in
   * openReader code 5.
   */
  private String licenseKey = null;

  public LocalServerConnection(String nativedir) {
    // The native library has to be loaded before the ImageList, whose methods are native, is
    // constructed.
    ImageList.loadNativeLibrary(nativedir);
    this.imageList = new ImageList();
  }

  /** Returns the name of this object (displayed in status bar) */
  public final String getServerName() {
    return "local server";
  }

  // Most requests are passed on to the native methods of the ImageList

  public final Reader openReader(int func, String params) throws Exception {
    // Cases that break share the StringReader at the end; code 11 returns its own reader, and
    // unknown codes throw a ParseException naming the code.
    String result = null;
    switch (func) {
    case 18:
      result = imageList.GetServerInfo(params);
      break;
    case 7:
      result = imageList.GetSettings(params);
      // The raw settings are wrapped in a status element with value 0, so the reply has the same
      // shape as the other replies built here.
      result = "<status><value>0</value>" + result + "</status>";
      break;
    case 6:
      // Builds the user reply locally from the JVM's user.name property, with a fixed user id of 1
      // and approval option 0, without any native call.
      String userName = System.getProperty("user.name");
      String userId = "1";
      result = "<status><value>0</value>"
             + "<userid>" + userId + "</userid>"
             + "<username>" + userName + "</username>"
             + "<useroptions><approval>0</approval></useroptions>"
             + "</status>";
      break;
    case 5:
      // Without a license key the base port is 8111, so ImageList receives 8114. With a key that
      // passes checkLicense the base is 32444 and ImageList receives 32447. A key that fails the
      // check throws before any native call.
      int port = 8111;
      if (licenseKey != null) {
        FPLic license = new FPLic(licenseKey, ".gui.lic", ".gui.def");
        if (!license.checkLicense()) {
          throw new Exception("No valid license found");
        }
        port = 32444;
      }
      result = imageList.GetImageParams(params, port + 3);
      break;
    case 10:
      result = imageList.GetPreviewURL(params);
      break;
    case 4:
      result = imageList.DeletePreviewImage(params);
      break;
    case 13:
      result = imageList.CancelPreviewImage(params);
      break;
    case 14:
      result = imageList.CloseFile(params);
      break;
    case 9:
      result = imageList.GetImageInfo(params);
      break;
    case 11:
      String xmlResult;
      String annotationFile;
      // A new Integer of -1 is passed as the sequence argument; Integer is immutable, so no value
      // can come back through this reference.
      Integer getSequence = new Integer(-1);
      annotationFile = imageList.GetAnnotationFile(params);
      // A null or empty file name yields a status of -1 with a message rather than an exception.
      if (annotationFile != null && annotationFile.length() > 0) {
        xmlResult = imageList.getAnnotationsXml(annotationFile, getSequence);
      } else {
        xmlResult =
            "<status><value>-1</value>"
          + "<message>Failed to retrieve annotation file name!</message>"
          + "</status>";
      }
      return new StringReader(xmlResult);
    default:
      throw new ParseException(Messages.format("ServerOpcodeError",
          new Object[] { new Integer(func) }));
    }
    return new StringReader(result);
  }

  public final Reader openReader(int func, String params, String xmlBuffer)
      throws Exception
  {
    String result = null;
    switch (func) {
    case 8:
      result = imageList.SetSettings(params, xmlBuffer);
      break;
    case 12:
      String xmlResult;
      String annotationFile;
      Integer setSequence = new Integer(-1);
      boolean doStore;
      Vector removeSequences = null;
      String testString;

      // Storing is skipped only when params contain reload=0; any other text, including params
      // with no reload key, stores.
      doStore = params.indexOf("reload=0") == -1;
      int next;
      testString = params;
      // Collects every remove= value in order. For params "a=1&remove=7&remove=9" the first pass
      // cuts the text to "7&remove=9" and adds "7"; the second pass cuts it to "9" and adds "9",
      // since no & follows. removeSequences stays null when no remove= appears.
      while ((next = testString.indexOf("remove=")) != -1) {
        if (removeSequences == null) {
          removeSequences = new Vector(1);
        }
        testString = testString.substring(next + "remove=".length());
        next = testString.indexOf("&");
        if (next == -1) next = testString.length();
        removeSequences.add(testString.substring(0, next));
      }
      annotationFile = imageList.GetAnnotationFile(params);
      if (annotationFile != null && annotationFile.length() > 0) {
        xmlResult = imageList.changeAnnotationsXml(annotationFile,
            removeSequences, xmlBuffer, setSequence, doStore);
      } else {
        xmlResult =
            "<status><value>-1</value>"
          + "<message>Failed to retrieve annotation file name!</message>"
          + "</status>";
      }
      return new StringReader(xmlResult);
    default:
      throw new ParseException(Messages.format("ServerOpcodeError",
          new Object[] { new Integer(func) }));
    }
    return new StringReader(result);
  }

  public final ImageStatusParser postForm(RenderSettings renderSettings,
      String params) throws Exception
  {
    // No preview file is produced on this path; the image comes from the int array.
    ImageStatusParser result = new ImageStatusParser();
    result.previewFile = null;
    int[] previewData;
    previewData = imageList.GetPreviewData(params);
    if (previewData == null) {
      throw new ParseException(Messages.getString("ServerPreviewNullError"));
    }
    if (previewData.length < 1) {
      throw new ParseException(Messages.format("ServerPreviewDataError",
          new Object[] { new Integer(previewData.length) }));
    }
    // Element 0 is a status. A value of 0 means index 1 holds the quality and indexes 2 to 5, plus
    // the array itself, feed ImageView; any nonzero value marks the preview as canceled.
    result.previewCanceled = previewData[0] != 0;
    if (!result.previewCanceled) {
      if (previewData.length < 6) {
        throw new ParseException(Messages.format("ServerPreviewDataError",
            new Object[] { new Integer(previewData.length) }));
      }
      result.previewQuality = previewData[1];
      // Argument order matters: indexes 2 and 3, then 5 before 4, followed by the full array.
      result.previewBitmap = new ImageView(
          renderSettings,
          previewData[2],
          previewData[3],
          previewData[5],
          previewData[4],
          previewData,
          result.previewQuality
      );
    }
    // Status 1 returns a canceled result without an error, while status 2 or more throws. Above 2
    // the code is appended, so status 5 gives the message followed by " (5)".
    if (previewData[0] > 1) {
      throw new ParseException(Messages.getString("ServerPreviewError")
          + ((previewData[0] > 2) ? (" (" + previewData[0] + ")") : ""));
    }
    return result;
  }

  /** Loads the palette of the local ImageList object once and returns its entries */
  public final Vector getColorPalette() throws Exception {
    // Only the first call logs. Success is logged only with Log.debug on, failure regardless; the
    // flag is set either way, so a failed load is not reported again.
    if (!paletteLoaded) {
      String logMessage;
      if (imageList.isPaletteLoaded()) {
        // Log a message on success
        if (Log.debug) {
          logMessage = "Color palette loaded!";
          Log.logMessage(logMessage);
        }
      } else {
        logMessage = "Color palette load failed!";
        Log.logMessage(logMessage);
      }
      paletteLoaded = true;
    }
    // Returns the ImageList's own entries field, not a copy.
    return imageList.entries;
  }

  /** Compares the passed colors with the stored palette and updates either side */
  public final int checkColorProfiles(Vector diffchannels, Frame diffFrame,
      Component diffAnchor, boolean forceUpdate, boolean silent,
      boolean clientSupportsDirectUpdate) throws Exception
  {
    boolean paletteChanged = false;

    // Both statics are overwritten on every call, before the early return.
    aborted = forceUpdate;
    silentMode = silent;

    // Abort palette update prompting on demand
    if (aborted) {
      // forceUpdate returns 2 at once, without loading or comparing the palette.
      return 2;
    }

    // Make sure palette has been loaded
    getColorPalette();

    Vector stalePaletteEntries = new Vector();

    // First, test to see if there are differences in the palette
    for (int i = 0; i < diffchannels.size(); ++i) {
      SpotColor c = (SpotColor)diffchannels.get(i);
      // A channel counts as stale only if it is not mono, has a known label, has bit 0 of flagMask
      // set, differs from the palette according to ImageList, and is marked modified.
      if (!c.isMono() &&
          !c.getLabel().equals(Messages.getString("UnknownChannelName")) &&
          (c.flagMask & 1) != 0 &&
          (imageList.isPaletteEntryStale(c.getLabel(), c.color.getRGB(), c.enabled)) &&
          (c.modified)) {
        // Don't report changes again
        c.modified = false;
        // Channels that share a label are reported once and the first one found is kept, but every
        // matching channel has modified cleared.
        boolean alreadyThere = false;
        for (int j = 0; j < stalePaletteEntries.size(); ++j) {
          SpotColor tmpColor = (SpotColor)stalePaletteEntries.get(j);
          if (c.getLabel().equals(tmpColor.getLabel())) {
            alreadyThere = true;
            break;
          }
        }
        if (!alreadyThere) {
          stalePaletteEntries.add(c);
          // In silent mode each new stale entry is written to the palette at once and flushed
          // after the loop, with no dialog.
          if (LocalServerConnection.silentMode) {
            // Automatically update spot color palette on silent mode
            imageList.setPaletteEntry(c.getLabel(), c.color.getRGB(),
                c.enabled);
          }
        }
      }
    }

    // Update the spot color palette with user's approval
    if (stalePaletteEntries.size() > 0) {
      if (LocalServerConnection.silentMode) {
        // Flush changes on silent mode
        imageList.flushPaletteChanges();
      } else {
        // The dialog is modal, so setVisible blocks until it closes; if selectedValues is then
        // null, nothing is changed or flushed.
        PaletteUpdateDialog d = new PaletteUpdateDialog(stalePaletteEntries,
            imageList, diffFrame, true, clientSupportsDirectUpdate);
        d.setLocationRelativeTo(diffAnchor);
        d.setVisible(true);
        if (d.selectedValues != null) {
          for (int i = 0; i < d.selectedValues.length; ++i) {
            SpotColor thisColor = (SpotColor)d.selectedValues[i];
            // With paletteChosen the stored palette entry is copied into the channel; otherwise
            // the channel's color overwrites the palette entry. Only the first path sets
            // paletteChanged.
            if (d.paletteChosen) {
              ColorTag p = imageList.getPaletteEntry(thisColor.getLabel());
              if (p != null) {
                thisColor.copyFrom(p);
                paletteChanged = true;
              }
            } else {
              imageList.setPaletteEntry(thisColor.getLabel(), thisColor.color.getRGB(),
                  thisColor.enabled);
            }
          }
          // Flush changes
          imageList.flushPaletteChanges();
        }
      }
    }

    // Return codes: 2 for forceUpdate, 1 in silent mode, 3 when channels took palette colors,
    // otherwise 0.
    if (LocalServerConnection.aborted) {
      return 2;
    }
    if (LocalServerConnection.silentMode) {
      return 1;
    }
    return paletteChanged ? 3 : 0;
  }

  /** Returns an input source reading the given file */
  public final InputSource getCadInputSource(String file) throws Exception {
    // The opened stream is handed to the InputSource and is not closed here.
    return new InputSource(new FileInputStream(file));
  }

  /** Sets the license to be used for connecting to the server */
  public final void setUserSettings(UserSettings options) {
    // A null result means openReader code 5 uses base port 8111 without a license check.
    licenseKey = options.getStringOverride(401, (String)null);
  }
}
