package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DelimitedEnumeration;
import com.valvonex.libndy.DoubleRect;
import com.valvonex.libndy.Element;
import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.JavaVersion;
import com.valvonex.libndy.Log;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.Node;
import com.valvonex.libndy.ParseException;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.WrapState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Annotation represents a single annotation. A structured set of
 * attributes defines the whole annotation, related annotations
 * (replies), and the user interface.
 */

public final class Annotation
{
   /**
    * State model that marks a status reply; isReviewStatus requires this model and a non-null
    * state.
    */
   public static final String REVIEW = "Review";
   public static final String NONE = "None";   
   public static final String ACCEPTED = "Accepted";
   public static final String REJECTED = "Rejected";   
   public static final String CANCELLED = "Cancelled";   
   public static final String COMPLETED = "Completed";   
   /**
    * setStatus takes an index into this array, so the order fixes which index means which status.
    * Each name also forms a message key as "AnnStatus" plus the name.
    */
   public static final String[] STATUS_NAMES =
   {
      NONE, ACCEPTED, REJECTED, CANCELLED, COMPLETED
   };   
   
   /**
    * Subtype values index SUBTYPE_TAGS, so they must stay dense from 0 and in the same order as
    * that array.
    */
   public static final int SQUARE = 0;
   public static final int LINE = 1;
   public static final int NOTE = 2;
   public static final int INK = 3;
   public static final int CIRCLE = 4;   
   public static final int ARROW = 5;   
   public static final int HIGHLIGHT = 6;   
   
   /**
    * XFDF tag written for each subtype, indexed by subtype value. ARROW is saved as "line"; on
    * reading, a line with a head or tail attribute becomes ARROW again.
    */
   public static final String[] SUBTYPE_TAGS =
   {
      "square", "line", "text", "ink", "circle",
      "line", // Arrow
      "highlight"
   };
   
   /**
    * Popup size in pixels. It is converted at 96 pixels per inch on save, so 160 px gives 160 / 96
    * * 25.4 ≈ 42.3 page units.
    */
   public static final int DEFAULT_WIDTH = 160;
   public static final int DEFAULT_HEIGHT = 150;

   /**
    * Alpha 150 of 255 leaves highlighted content partly visible.
    */
   public static final Color HIGHLIGHT_COLOR = new Color(255, 255, 0, 150);
   
   public static final String HTTP_PREFIX = "http://";
   public static final String HTTPS_PREFIX = "https://";
   /**
    * Markup that markUrls puts around each URL. The other open and close pairs below are further
    * forms that stripLinkMarkup removes from incoming contents.
    */
   public static final String SPAN_BLUE_UNDERLINE_OPEN =
      "<span style=\"color: 'blue'; text-decoration: 'underline'\">";
   public static final String UNDERLINE_BLUE_SPAN_OPEN =
      "<u><font color=\"blue\"><span>";
   public static final String UNDERLINE_BLUE_SPAN_CLOSE =
      "</span></font></u>";
   public static final String UNDERLINE_FONT_SPAN_OPEN =
      "<u><span><font color=\"blue\">";
   public static final String UNDERLINE_FONT_SPAN_CLOSE =
      "</font></span></u>";
   public static final String BLUE_FONT_UNDERLINE_OPEN =
      "<font color=\"blue\"><u><span>";
   public static final String BLUE_FONT_UNDERLINE_CLOSE =
      "</span></u></font>";
   public static final String SPAN_CLOSE = "</span>";
   /**
    * Characters trimmed from the end of a URL, so trailing punctuation is not taken as part of the
    * link.
    */
   public static final String URL_TERMINATORS = ".,;?!:<>(){}[]";
   
   static boolean STRICT_PARSING = true;
   /**
    * While false, markUrls adds no markup and finds no URL, and stripLinkMarkup returns its input
    * unchanged.
    */
   static boolean LINKIFY_URLS = false;
   static boolean DEBUG_OUTPUT = false;   
      
   /** Annotation type--one of the identifiers above */
   int subtype;
   
   /** Specifies bounds, just like the PDF RECT attribute */

   private DoubleRect bounds;
   
   /** Ink list--a Vector of Point2D.Doubles, with null between gestures */
   
   private Vector inkList;

   /** Unique identifier */
   
   String uniqueName;
   
   /** Unique identifier of parent */
   
   String inReplyTo = null;   
   
   /**
    * Unique name of the root this annotation is attached to as a reply. toXml writes it, and
    * readAnnotations matches it against uniqueName to call attachTo again.
    */
   String linkedTo = null;   
   
   /** Title */
   
   String title = null;   
   
   /** Subject */
   
   String subject = null;   
   
   /** Color in hex RGB format */
   
   String colorHex = null;
   
   /** Color in broken out form */
   
   Color color = null;      
   
   /** Opacity */
   
   double opacity;
   
   /** Color of the inside of the annotation */
   
   Color interiorColor;
   
   /** Annotation flags */
   
   String flags = null;
   
   /** Icon to show in place of the contents */
   
   String icon = null;
   
   /** Date created */
   
   private Date creationDate = null;
   
   /** Date modified */
   
   private Date modifiedDate = null;

   /** Date of last update to dialog */
   
   Date lastDialogUpdate = null;
   
   /** Structured contents of this annotation */
      
   Node contents = null;
   
   /** Equivalent dialog box */
   
   AnnotationDialog dialog = null;
   
   /** Position of the popup, in page units */
   
   Point2D.Double popupPosition = new Point2D.Double();
   
   /** Dimensions of the text box */
   
   Point popupSize = new Point();
   
   /** View that owns this annotation */
   
   private ViewHost view = null;   
   
   /** True if the "Open" attribute is set */
   
   boolean popupOpen = true;
   
   /** True if annotation has been deleted */
   
   boolean deleted = false;
   
   /** True if user preference doesn't match */
   
   boolean filtered = false;
   
   /** Last position the dialog box was placed at */
   
   private Point lastDialogPosition = null;
   
   /** True if annotation has been modified */
   
   private boolean modified = false;   
   
   /** True if changed set for replacement but not acted on by host */
   
   private boolean pendingUpdate = false;   
   
   /** True if annotation is authored by current user */
   
   private boolean ownedByUser = false;
   
   /** True if annotation can't be altered */
   
   private boolean locked = false;   
   
   /** True if annotation was loaded from or saved to a file */
   
   private boolean loadedFromFile = false;
   
   /** True if visible */
   
   boolean visible = true;
   
   /** Object notified of changes */
   
   private CadDocument host;
   
   /** View's user settings */
   
   private UserSettings preferences;
   
   /** Parent object--replies attach to their owner */
   
   private Annotation parent = null;
   
   /** Annotations in reply to this one, or null */
   
   private Vector replies = null;   
   
   /** Model of status management */
   
   String stateModel = null;
   
   /** Current status */
   
   String state = null;   
   
   /** Status set by reviewers ("reply to" status objects), keyed by author */
   
   private HashMap statusReplies = null;
      
   private double scratchX;
   private double scratchY;   
   private double scratchZ;      
   
   /**
    * Images cached by getFilteredImage. Each is rebuilt only when the annotation color differs
    * from the last color used for it.
    */
   private Image plainImage = null;
   private Image selectedImage = null;
   private Color lastPlainColor = null;   
   private Color lastSelectedColor = null;      
   private ColorFilter colorFilter = null;
   private Color lastColor = null;   
   
   /** Returns root of this tree, which might be this annotation
    * @return Root of this annotation, which might be this one
    * */
   
   public final Annotation getRoot()
   {
      // Walks parent links up to the root. A cycle in parent links would make this loop forever.
      for (Annotation node = this;; node = node.parent)
          if (node.parent == null)
             return node;
   }   
   
   /** Adds a reply; caller should avoid making circular relationships with this */
   
   private void addReply(Annotation a)
   {
      // Created on the first reply; until then replies stays null and callers test for null.
      if (replies==null)
         replies = new Vector();
      
      // Adding the same reply twice is ignored.
      if (!replies.contains(a))
         replies.add(a);
   }   
   
   /**
    * Sets this as a reply to another annotation
    * This operation targets the root of parent, so
    * parent can be a reply to something.
    * @param parent Put this annotation in reply to
    * */
   
   public final void attachTo(Annotation parent)
   {
      // Replies hang off the root, so getDialog and getSequenceNumber resolve through a single
      // parent link.
      this.parent = parent.getRoot(); 
      this.parent.addReply(this);
      
      // Annotations read from a file keep their contents; new linked
      // annotations get the default linked text
      
      if (!this.loadedFromFile)
         this.contents = new TextNode(Messages.getString("AnnDefaultLinked"));
      
      // Must follow the parent assignment. applyColor first recurses into the parent, which
      // already has this color and returns at once. With false flags the host is not notified,
      // though pendingUpdate may still be set.
      applyColor(this.parent.getColor(), false, false);
      
      // readAnnotations matches this name against uniqueName after loading to rebuild the link.
      this.linkedTo = this.parent.uniqueName;
   }
   
   /** @return True if this annotation is a reply to another annotation */
   
   public final boolean hasParent()
   {
      return parent != null;
   }
   
   /** @param a Another annotation
    * @return True if this annotation is in some way linked to a. This would be
    * the case if a is a reply to this, this is a reply to a, or they're both
    * replies to the same root.
    * */
   
   public final boolean isRelatedTo(Annotation a)
   {
      // a may be null; then only the first two tests can hold.
      return this == a ||
             parent != null && parent == a ||
             a != null && a.parent == this ||
             parent != null && a != null && a.parent == parent;
   }   
   
   /** @return Dialog box associated with the root of this annotation */
   
   public final AnnotationDialog getDialog()
   {
      // Replies share the root's dialog.
      if (parent != null)
         return parent.getDialog();
      else
         return dialog;
   }
   
   /** Shows the dialog box associated with this annotation */
   
   public final void showDialog()
   {
      // Uses this annotation's own dialog field, unlike getDialog, which defers to the root.
      if (dialog != null)
         dialog.show();
   }
   
   /** Disposes of any dialog box associated with this annotation */
   
   public final void disposeDialog()
   {
      if (dialog != null)
      {
         dialog.dispose();
         dialog = null;
      }
   }
   
   /**
    * Hides the dialog box associated with this annotation
    */
   
   public final void hideDialog()
   {
      if (dialog != null)
         dialog.setVisible(false);
   }
   
   /**
    * Closes the dialog box associated with this annotation 
    */
   
   public final void closeDialog()
   {
      if (dialog != null)
      {
         // Clears lastDialogPosition before the dialog is disposed, so a later
         // positionDialog(false) does not try to hide a dialog that is gone.
         positionDialog(false);
         dialog.dispose();
         dialog = null;
      }
   }   
   
   /**
    * Called for every annotation before the annotations are saved or copied, for edits still
    * pending in the dialog box
    */
   
   public final void commitEdits()
   {
      if (dialog != null)
         dialog.commit();
      // Plain text (the default text of a new annotation or reply) is kept as the rich text that
      // readAnnotations reads back.
      if (contents instanceof TextNode)
         try
         {
            syncContentsHtml();
         }
         catch (Exception e)
         {
            if (Log.debug)
               Log.logMessage("commitEdits: " + e);
         }
   }
   
   /**
    * Constructor for creating new annotation
    * @param rect           Space taken by annotation
    * @param points         Points for ink annotations, or null
    * @param text           Text of annotation
    * @param subtype        One of the subtype constants above
    * @param author         User name to put into annotation
    * @param inReplyTo      Unique name of parent annotation, or null
    * @param sequenceNumber Number put before the author in the title, or null
    * @param locked         Annotation cannot be modified
    * @param host           Object notified of changes
    * @param preferences    User preferences
    */
   
   public Annotation(DoubleRect rect, Vector points, String text, int subtype, String author, String inReplyTo, String sequenceNumber, boolean locked, CadDocument host, UserSettings preferences)
   {
      // The ink list is copied into a new Vector, so the caller may change its Vector afterwards;
      // the points themselves are shared.
      this.bounds = new DoubleRect(rect);
      this.inkList = points != null ? new Vector(points) : null;
      this.contents = new TextNode(text);
      this.subtype = subtype;
      this.inReplyTo = inReplyTo;
      this.locked = locked;
      this.host = host;
      // The popup starts at the larger x and smaller y of rect, whatever order the corners come
      // in. For example, min (10,40) and max (30,20) give (30,20).
      this.popupPosition = new Point2D.Double(Math.max(rect.min.x, rect.max.x), Math.min(rect.min.y, rect.max.y));
      this.popupSize = new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
      // A new annotation is modified, pending and owned by the user, so needsUpdate returns true
      // for it.
      this.modified = true;
      this.pendingUpdate = true;
      this.ownedByUser = true;
      this.loadedFromFile = false;
      // Title is "<sequence> <author>". getAuthor and getSequenceNumber split it at the first
      // space, so "3 author" gives sequence "3" and author "author".
      this.title = sequenceNumber != null ? sequenceNumber + " " + author : author;
      // Notes and all other subtypes take their color from two separate user settings, defaulting
      // to yellow and red.
      int tempColor = subtype == NOTE ? preferences.getIntSetting(38, java.awt.Color.yellow.getRGB()) :
         preferences.getIntSetting(39, java.awt.Color.red.getRGB());
      this.color = new Color(tempColor);
      this.colorHex = formatColor(color);
      this.flags = "print" + (subtype == NOTE ? ",nozoom,norotate" : "");
      // Only a top-level note gets the "Comment" icon.
      this.icon = subtype == NOTE && inReplyTo == null ? "Comment" : null;
      // Replies get the localized "Re" prefix. SQUARE and any unlisted subtype fall through to
      // "Rectangle".
      this.subject = (inReplyTo != null ? Messages.getString("AnnRe") + " " : "") + (subtype == NOTE ? "Note" : subtype == INK ? "Freehand" : subtype == LINE ? "Line" : subtype == ARROW ? "Arrow" : subtype == HIGHLIGHT ? "Highlight" : subtype == CIRCLE ? "Oval" : "Rectangle");
      this.creationDate = new Date();
      this.modifiedDate = new Date();
      // Left null, so toXml omits the name attribute until a name is assigned.
      this.uniqueName = null;
   }
   
   /**
    * @return Six-digit hex representation of this color, with a leading #
    * @param c The color to be formatted
    */
      
   private static String formatColor(Color c)
   {
      // The mask drops alpha. toHexString drops leading zeros, which the loop below restores, so
      // 0x0000FF gives "FF" and then "#0000FF".
      String sColor = Integer.toHexString(c.getRGB() & 0x00FFFFFF).toUpperCase();
      
      for (; sColor.length() < 6; )
      {
         sColor = "0" + sColor;
      }
      
      return "#" + sColor;
   }
   
   /**
    * Reads hex value of a color
    * @param s Color in hex form
    */
      
   private static Color parseColor(String s)
   {
      // Integer.decode accepts "#RRGGBB" and "0x" forms and throws on a null or malformed string.
      // The Color constructor ignores the upper byte, so the result is opaque.
      Integer I = Integer.decode(s);
      return new Color(I.intValue());
   }
   
   /**
    * Replaces span elements in a subtree with their children, turning
    * bold and italic span styles into b and i elements.
    */ 
      
   private void convertStyledSpans(Element root)
   {
      // i advances only past a child that stays. After a span is removed, its content is inserted
      // at the same index and visited next, so nested spans are unwrapped too.
      for (int i=0; i<root.children.size(); )
      {
         Node child;       
         Element elem;
         
         if (!((child = (Node)root.children.get(i)) instanceof Element))
           i++;
         else
         {
            elem = (Element)child;
            
            if (!elem.tagName.equals("span"))
            {
               convertStyledSpans(elem);
               i++;
            }
            else
            {
               // Remove the span from the node and insert any attributes
               // it intended to establish with HTML tags
               
               root.children.remove(i);
               
               // With both styles the span's children end up inside b, inside which sits i.
               Element parent = root;
               int offset = i;
               // Only the exact spellings "font-weight:bold" and "font-style:italic", with no
               // space after the colon, are recognised.
               String sStyle = (String)elem.attributes.getAttribute("style");
               
               if (sStyle != null)
               {
                  // Introduce bold and italic HTML tags from inline spans
                  
                  if (sStyle.indexOf("font-weight:bold") != -1)
                  {
                     Element bElem = new Element("b");
                     parent.children.insertElementAt(bElem, offset);
                     parent = bElem;
                     offset = 0;
                  }
                  
                  if (sStyle.indexOf("font-style:italic") != -1)
                  {
                     Element iElem = new Element("i");
                     parent.children.insertElementAt(iElem, offset);
                     parent = iElem;
                     offset = 0;
                  }
               }
               
               // Move children of the span into the parent element
               
               parent.children.addAll(offset, elem.children);
            }
         }
      }         
   }
   
   /**
    * Parses an annotation from a DOM node
    * @param a XML DOM node containing the annotation, which must not be null
    * @param subtype One of the subtype constants above
    * @param userName User name of the current user
    */
   
   private Annotation(Element a, int subtype, String userName, Vector filteredNames, boolean locked, Point2D.Double pageOrigin, Point2D.Double renderingSize, CadDocument host)
   {
      // Annotations read from a file start unmodified and not pending, so needsUpdate stays false
      // until an edit.
      this.locked = locked;
      this.host = host;      
      this.subtype = subtype;
      this.modified = false;
      this.pendingUpdate = false;
      this.loadedFromFile = true;
      // Bounds come from the rect attribute, or from coords when rect is absent.
      bounds = parseBoundsFromNode(a, pageOrigin, renderingSize);
      this.uniqueName = (String)a.attributes.getAttribute("name");
      this.title = (String)a.attributes.getAttribute("title");
      this.subject = (String)a.attributes.getAttribute("subject");
      this.colorHex = (String)a.attributes.getAttribute("color");
      // parseColor throws when the color attribute is missing or malformed, and the annotation is
      // then not built.
      this.color = parseColor(colorHex);
            
      String strInteriorColor = (String)a.attributes.getAttribute("interior-color");
      String strHead = (String)a.attributes.getAttribute("head");
      String strTail = (String)a.attributes.getAttribute("tail");
      
      // An arrow is saved as a line with head and tail attributes, so either attribute brings
      // ARROW back.
      if (subtype == LINE && (strHead != null || strTail != null))
         this.subtype = ARROW;      
      
      // Interior color and opacity are parsed but not used

      if (strInteriorColor != null)
         parseColor(strInteriorColor);
      
      if (a.attributes.getAttribute("opacity") != null)
         Double.valueOf( (String)a.attributes.getAttribute("opacity") ).doubleValue();
      
      this.icon = (String)a.attributes.getAttribute("icon");
      this.flags = (String)a.attributes.getAttribute("flags");
      this.inReplyTo = (String)a.attributes.getAttribute("inreplyto");
      this.linkedTo = (String)a.attributes.getAttribute("linkedto");            
      
      // After the first two characters and every apostrophe are removed, the date is a run of
      // digits followed by a zone like +0100, which Z parses.
      SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
      
      this.stateModel = (String)a.attributes.getAttribute("statemodel");
      this.state = (String)a.attributes.getAttribute("state");      
      
      // An empty title instead of null gives getAuthor, and the ownership check below, a string to
      // work with.
      if (this.title == null)
         this.title = "";
         
      // A missing or malformed creation date is only printed. creationDate stays null, and
      // getCreatedDate later substitutes the current time.
      try
      {
         StringBuffer sLongDate = new StringBuffer((String)a.attributes.getAttribute("creationdate"));
         // Drops the "D:" prefix written by formatPdfDate.
         sLongDate.delete(0, 2);
         int i;
         
         // Runs backwards so that deleteCharAt does not shift characters that have not been
         // checked yet.
         for (i = sLongDate.length() - 1; i >= 0; i--)
         {
            if (sLongDate.charAt(i) == '\'')
               sLongDate.deleteCharAt(i);
         }
         
         this.creationDate = dtFormat.parse(sLongDate.toString());
      }
      catch (Throwable t)
      {
         System.out.println(t.toString());
      }
      
      // As above: on failure modifiedDate stays null, and getModifiedDate fills in the current
      // time.
      try
      {
         StringBuffer sLongDate = new StringBuffer((String)a.attributes.getAttribute("date"));
         sLongDate.delete(0, 2);
         int i;
         
         for (i = sLongDate.length() - 1; i >= 0; i--)
         {
            if (sLongDate.charAt(i) == '\'')
               sLongDate.deleteCharAt(i);
         }

         this.modifiedDate = dtFormat.parse(sLongDate.toString());
      }
      catch (Throwable t)
      {
         System.out.println(t.toString());
      }
      
      Element popup = a.findChild("popup");
      
      if (popup != null)
      {
         DoubleRect popupRect = parseBoundsFromNode(popup, pageOrigin, renderingSize);
         // popupPosition takes the corner with the smaller x and y of the popup rect.
         this.popupPosition = popupRect.min;
         // Page units are converted back to pixels at 96 per inch, the inverse of getPopupCorner.
         // 42.3 units give 42.3 / 25.4 * 96 ≈ 160 px.
         this.popupSize = new Point((int)Math.round(popupRect.getWidth() / 25.4 * 96.0), (int)Math.round(popupRect.getHeight() / 25.4 * 96.0));
         String sOpen = (String)popup.attributes.getAttribute("open");
         // A popup element without an open attribute means closed. Without a popup element,
         // popupOpen keeps its default of true.
         this.popupOpen = sOpen != null && !sOpen.equals("no");
      }         
      
      Element richText = a.findChild("contents-richtext");
      
      if (richText != null)
      {
         Element body = richText.findChild("body");
         
         // Spans become b and i elements before the rich text is adopted. Rich text without a body
         // is kept as parsed.
         if ( body != null )
            convertStyledSpans(body);
      }
            
      // Without rich text, contents stay null, and getFormattedHtml then yields an empty
      // paragraph.
      if (richText != null)
         this.contents = richText;
      
      Element inkList = a.findChild("inklist");
      
      if (inkList != null)
         this.inkList = parseInkList(inkList, pageOrigin, renderingSize);
      
      String start = (String)a.attributes.getAttribute("start");
      String end = (String)a.attributes.getAttribute("end");      
      
      // Both start and end are needed. They replace the rect corners so a line keeps its
      // direction, which the min/max rect loses.
      if (start != null && end != null)
      {
         Vector lineStart = parsePoints(start, pageOrigin, renderingSize);
         Vector lineEnd = parsePoints(end, pageOrigin, renderingSize);
         
         if (lineStart != null && lineStart.size() > 0)
            this.bounds.min = (Point2D.Double)lineStart.get(0);
         if (lineEnd != null && lineEnd.size() > 0)
            this.bounds.max = (Point2D.Double)lineEnd.get(0);
      }

      // Owned if the author is the current user; filtered unless the
      // author is in the given list of users
            
      String author = getAuthor();
      // Both names are compared with parentheses stripped. The author is the title without its
      // sequence number.
      this.ownedByUser = UserSettings.stripParentheses(userName).equals(UserSettings.stripParentheses(author));
            
      // A null list filters nothing. A non-null list, even an empty one, filters every author not
      // in it.
      if (filteredNames != null)
      {
         this.filtered = true;
         
         for (Enumeration e = filteredNames.elements(); e.hasMoreElements(); )
         {
            String filteredName = (String)e.nextElement();
            
            if (UserSettings.stripParentheses(filteredName).equals(UserSettings.stripParentheses(author)))
            {
               this.filtered = false;
               // This return ends the constructor. It is the last step, so any code added after
               // the loop would be skipped for unfiltered annotations.
               return;
            }
         }
      }
   }
   
   /**
    * Marks this annotation as deleted, closes its popup and hides its dialog
    */
   
   private void markDeleted()
   {
      deleted = true;
      // An annotation that was never saved needs no update once deleted, so it counts as modified
      // only if it came from a file.
      modified = loadedFromFile;
      modifiedDate = new Date();
      popupOpen = false;
      
      // positionDialog(false) only hides the dialog; it does not dispose it.
      if (dialog != null)
         positionDialog(false);
   }

   /**
    * Deletes this annotation along with its related annotations.
    */
   
   public final void delete2() throws Exception
   {
      // Mark annotation, related ones as deleted
      
      Vector related = getReplyGroup(), relatedParents;
      int i;
      
      for (i = 0; i < related.size(); i++)
         ((Annotation)related.get(i)).markDeleted();
       
      // A top-level annotation takes everything related to it along
      
      if (inReplyTo == null)
      {
         relatedParents = getAllRelated();
         
         for (i = 0; i < relatedParents.size(); i++)
            ((Annotation)relatedParents.get(i)).markDeleted();
      }
      
      // Marks this annotation when neither list held it, for example when view is null and both
      // lists are empty.
      if (!deleted)
         markDeleted();
      
      // The host is notified once, after all marks; markDeleted itself never notifies.
      notifyChanged();
   }
   
   /**
    * @return The smallest rectangle containing all points
    * @param sCoordinates A comma-delimited array of points in PostScript points
    * @param pageOrigin Point that maps to the page origin
    * @param renderingSize Scale factors of the page
    */
      
   private static DoubleRect parseBounds(String sCoordinates, Point2D.Double pageOrigin, Point2D.Double renderingSize)
   {
      // The first pair seeds both corners, so a single point yields a zero-size rect.
      DoubleRect rect = new DoubleRect();
      DelimitedEnumeration e = new DelimitedEnumeration(sCoordinates, ',');
      
      // Points become page units: divide by the scale, then by 72 points per inch, then multiply
      // by 25.4. y is subtracted because PDF y grows upward. 144 pt at scale 1 gives 50.8 units
      // right of the origin.
      rect.min.x = pageOrigin.x + Double.parseDouble((String)e.nextElement()) / renderingSize.x / 72.0 * 25.4;
      rect.min.y = pageOrigin.y - Double.parseDouble((String)e.nextElement()) / renderingSize.y / 72.0 * 25.4;      
      rect.max.x = rect.min.x;      
      rect.max.y = rect.min.y;
      
      while (e.hasMoreElements())
      {
         double x =  pageOrigin.x + Double.parseDouble((String)e.nextElement()) / renderingSize.x / 72.0 * 25.4;
         double y =  pageOrigin.y - Double.parseDouble((String)e.nextElement()) / renderingSize.y / 72.0 * 25.4;
         
         if (x < rect.min.x)
            rect.min.x = x;
          
         if (y < rect.min.y)
            rect.min.y = y;
            
         if (x > rect.max.x)
            rect.max.x = x;
          
         if (y > rect.max.y)
            rect.max.y = y;
      }        
      
      return rect;
   }
   
   /**
    * Obtains the smallest rectangle that contains all coordinates
    * of the node's rect (or else coords) attribute.
    * @param a A DOM node containing attributes specifying the bounding rectangle
    * @param pageOrigin Point that maps to the page origin
    * @param renderingSize Scale factors of the page
    */
      
   private static DoubleRect parseBoundsFromNode(Element a, Point2D.Double pageOrigin, Point2D.Double renderingSize)
   {
      String sCoordinates;
      
      // rect takes precedence. coords is what toXml writes for highlights.
      if ((sCoordinates = (String)a.attributes.getAttribute("rect")) == null)
         sCoordinates = (String)a.attributes.getAttribute("coords");
      
      return parseBounds(sCoordinates, pageOrigin, renderingSize);
   }
   
   /**
    * Parses Point2D.Doubles from a string of semicolon-delimited points,
    * each of two comma-delimited numbers
    * @param s A page-coordinate string in PostScript points
    * @param pageOrigin Point that maps to the page origin
    * @param renderingSize Scale factors of the page
    */   
      
   private static Vector parsePoints(String s, Point2D.Double pageOrigin, Point2D.Double renderingSize)
   {
      // Points are separated by ';' and each is "x,y". A string with no points gives an empty
      // Vector.
      Vector result = new Vector();
      DelimitedEnumeration e = new DelimitedEnumeration(s, ';');
      
      while (e.hasMoreElements())
      {
         DelimitedEnumeration coordinates = new DelimitedEnumeration((String)e.nextElement(), ',');
         double x = pageOrigin.x + Double.parseDouble((String)coordinates.nextElement()) / renderingSize.x / 72.0 * 25.4;
         double y = pageOrigin.y - Double.parseDouble((String)coordinates.nextElement()) / renderingSize.y / 72.0 * 25.4;         
         result.add(new Point2D.Double(x, y));
      }
      
      return result;
   }   
   
   /**
    * Parses the points in the text children of a node
    * @param a A DOM node whose text children hold points
    * @param pageOrigin Point that maps to the page origin
    * @param renderingSize Scale factors of the page
    */
      
   private static Vector parsePointsFromNode(Element a, Point2D.Double pageOrigin, Point2D.Double renderingSize)
   {
      Vector result = new Vector();
      Enumeration e = a.children.elements();
      Object o;
      TextNode tnCoordinates;
      
      while (e.hasMoreElements())
      {
         o = e.nextElement();
         
         if (o instanceof TextNode)
         {
            tnCoordinates = (TextNode)o;
         
            // Skip text that holds no coordinates
            
            if ((tnCoordinates.text.indexOf(',') != -1))
               result.addAll(parsePoints(tnCoordinates.text, pageOrigin, renderingSize));
         }
      }
      
      return result;
   }   
   
   /**
    * Parses Point2D.Double elements of an inklist
    * @param elem Ink list
    * @param pageOrigin Point that maps to the page origin
    * @param renderingSize Scale factors of the page
    */
   
   private static Vector parseInkList(Element elem, Point2D.Double pageOrigin, Point2D.Double renderingSize)
   {
      // Gestures are joined into one list with a null between gestures but not after the last,
      // which formatInkList splits on. Gestures of 3 and 2 points give 6 entries, with null at
      // index 3.
      Vector gestures = elem.findChildren("gesture");      
      Vector pointVector = null;
      
      if (gestures != null)
      {
         pointVector = new Vector();
         
         for (Enumeration enumElement = gestures.elements(); enumElement.hasMoreElements(); )
         {
            pointVector.addAll(parsePointsFromNode((Element)enumElement.nextElement(), pageOrigin, renderingSize));
            
            if (enumElement.hasMoreElements())
               pointVector.add(null);
         }
      }
      
      return pointVector;
   }
   
   /**
    * Generates a random name of 22 letters and digits
    */
   
   public static String generateName()
   {
      StringBuffer s = new StringBuffer();
      int i, j;

      // j runs from 0 to 61 because Math.random() is below 1. It maps to 0-9, A-Z and a-z, so j =
      // 12 gives 'A' + 2 = 'C'. 22 symbols carry about 131 bits.
      for (i=0; i<22; i++)
      {
         j = (int)((Math.random() * (double)62));
         
         if (j < 10)
           j = '0' + j;
         
         else if (j < 36)
            j = 'A' + j - 10;
         
         else
            j = 'a' + j - 36;
         
         s.append((char)j);
      }
    
      return s.toString();
   }   
   
   /**
    * Moves the dialog associated with this annotation to the popup position,
    * or hides it
    * @param visible False to hide the dialog
    */
   
   final void positionDialog(boolean visible)
   {
      // If either flag is false, the code at the end of the method hides the dialog.
      if (popupOpen && visible)
      {
         // Needs view and dialog to be non-null whenever the popup is open and visible is true.
         ViewHost.ImageState imageState = view.imageState;
         boolean related = isRelatedTo(view.document.getSelectedRoot());
         
         // The dialog stays shown while the annotation overlaps the visible page, or while it
         // belongs to the selected reply group even when scrolled away.
         if (imageState.view.getBounds().overlaps(bounds) || related)
         {
            Point pt = imageState.toScreen(popupPosition);         
            
            // Clamping and moving happen only when the screen point differs from the stored
            // position.
            if (lastDialogPosition == null || !lastDialogPosition.equals(pt))
            {
               // Keep the dialog within the view
               
               if (pt.x < 0)
                  pt.x = 0;
               
               if (pt.y < 0)
                  pt.y = 0;            
               
               Dimension dimView = view.getSize();
               Dimension dimDialog = dialog.getSize();
                  
               // When the dialog is larger than the view, these corrections can make pt negative
               // again; the right and bottom edges win.
               if (pt.x + dimDialog.width > dimView.width)
                  pt.x = dimView.width - dimDialog.width;
               
               if (pt.y + dimDialog.height > dimView.height)
                  pt.y = dimView.height - dimDialog.height;

               // Don't move the dialog within 100 ms of its last update
               
               if (lastDialogUpdate == null || (lastDialogUpdate.getTime() + 100L) < (new Date()).getTime())
               {
                  Point newLoc;
                  
                  // When the display is rotated, the point is moved from view coordinates to frame
                  // coordinates by the view's offset in the frame. onDialogMoved subtracts the
                  // same offset.
                  if (view.document.getDisplayRotation() != 0)
                  {
                     Point ptWindow = view.frame.getLocationOnScreen();
                     Point ptView = view.getLocationOnScreen();
                     newLoc = (Point)pt.clone();
                     newLoc.translate(ptView.x - ptWindow.x, ptView.y - ptWindow.y);
                  }
                  else
                     newLoc = pt;
                  
                  dialog.setLocation(newLoc);
               }
            }
            
            // Happens at most once a second, and only for related dialogs. ignoreMove is saved and
            // restored around setVisible(false) so hiding leaves it unchanged.
            if (!JavaVersion.isJava16OrLater &&
                related &&
                dialog.isVisible() && (lastDialogUpdate == null || (lastDialogUpdate.getTime() + 1000L) < (new Date()).getTime()))
            {
               // On older Java versions, hide the dialog so it is shown
               // again below, keeping its ignoreMove flag
               
               lastDialogUpdate = new Date();
               
               boolean il = dialog.ignoreMove;
               dialog.setVisible(false);
               dialog.ignoreMove = il;
            }
            
            // Show the dialog the first time or while related to the selection
            
            if (lastDialogPosition == null || related)
               dialog.setVisible(true);
            
            // Stores the clamped point. onDialogMoved ignores moves while this is null or equal to
            // the dialog location.
            if (!pt.equals(lastDialogPosition))
            {
               if (Log.debug)
                  Log.logMessage("moveDialog(): Annotation dialog position is now " + pt + " before: " + lastDialogPosition);
               
               lastDialogPosition = pt;
            }
            
            // Returning here skips the hiding step below.
            return;
         }
      }
      
      // Hide a dialog that is showing
      
      if (lastDialogPosition != null)
      {
         dialog.setVisible(false);
         lastDialogPosition = null;
      }
   }
   
   /**
    * Reads a bunch of annotations from XML-format comments.
    * @param elem Root element: status, xfdf or annots
    * @param userName Will be compared against author of each object to find the ones owned by the user
    * @param filteredUsers Either null or contains the user names whose annotations are not filtered
    * @param locked True if the annotations can't be altered
    * @param pageOrigin Point that maps to the page origin
    * @param renderingSize Scale factors of the page
    * @param host Object notified of changes
    */
   
   public static Vector readAnnotations(Element elem, String userName, Vector filteredUsers, boolean locked, Point2D.Double pageOrigin, Point2D.Double renderingSize, CadDocument host)
      throws ParseException
   {
      // The page has no scale until it is aligned: null means 100 %, as in DocumentItem.getScale.
      if (renderingSize == null)
         renderingSize = new Point2D.Double(1.0, 1.0);
      // A null root gives an empty list, not an error.
      if (elem == null)
         return new Vector();
      
      // PDF case -- maybe top element contains an error message
      
      if (elem.tagName.equals("status"))
      {
         // A status root with a message child raises that text as a ParseException.
         Element message;
         if ((message = elem.findChild("message")) != null)
            throw new ParseException(((TextNode)message.children.get(0)).text);
      }
      
      // FDF case -- maybe XFDF node doesn't contain annotations
      
      if (elem.tagName.equals("xfdf"))
      {
         // An xfdf root without annots gives an empty list.
         if ((elem = elem.findChild("annots")) == null)
            return new Vector();
      }
      
      // If root not annotations or error, that's a problem
      
      if (!elem.tagName.equals("annots"))
         throw new ParseException(Messages.getString("AnnReadError"));
      
      Annotation annotation;
      Vector result = new Vector();
      Enumeration e = elem.children.elements();
      // subtypes and subtypeNames are parallel arrays: the same index maps an XFDF tag to a
      // subtype. Matching is case-sensitive, and unknown tags are skipped.
      String subtypes[] =
      {
         "text",
         "caret",
         "freeText",
         "fileattachment",
         "highlight",
         "ink",
         "line",
         "circle",
         "square",
         "polygon",
         "polyline",
         "sound",
         "squiggly",
         "stamp",
         "strikeOut",
         "underline"
      };
      
      int subtypeNames[] =
      {
         NOTE,
         LINE,
         NOTE,
         NOTE,
         HIGHLIGHT,
         INK,
         LINE,
         CIRCLE,
         SQUARE,
         SQUARE,
         SQUARE,
         NOTE,
         SQUARE,
         NOTE,
         LINE,
         LINE
      };
      
      Object o;
      Element a;
      
      while (e.hasMoreElements())
      {
         o = e.nextElement();
         
         if (!(o instanceof Element))
            continue;
         
         a = (Element)o;
         
         for (int i=0; i<subtypes.length; i++)
         {
            if (subtypes[i].equals(a.tagName))
            {
               int subtype = subtypeNames[i];
               // A runtime exception from one element, such as a malformed color or number, aborts
               // the whole read.
               annotation = new Annotation(a, subtype, userName, filteredUsers, locked, pageOrigin, renderingSize, host);
               result.add(annotation);
               break;
            }
         }
      }
      
      // Second pass links replies to their parents
      
      Annotation a2;
      int j;
      boolean bLinked;
      
      // Linking runs after every annotation is built, so a reply can refer to one that appears
      // later in the file.
      for (e = result.elements(); e.hasMoreElements(); )
      {
         if ((annotation = (Annotation)e.nextElement()).linkedTo != null)
         {
            bLinked = false;
            
            for (j = 0; j < result.size(); j++)
            {
               if ( annotation.linkedTo.equals((a2 = (Annotation)result.get(j)).uniqueName) )
               {
                  if (Log.debug)
                     Log.logMessage("readAnnotations: Re-establishing link between " + annotation.linkedTo + " and " + annotation.uniqueName);
                  annotation.attachTo(a2);
                  bLinked = true;
                  break;
               }
            }
            
            if (!bLinked)
            {
               if (Log.debug)
                  Log.logMessage("readAnnotations: Linked master: " + annotation.linkedTo + " NOT FOUND; link broken");
               // The broken link is dropped, so the next save writes no linkedto.
               annotation.linkedTo = null;
            }
         }
         
         // A status reply is stored in its target keyed by author; a later one from the same
         // author replaces the earlier.
         if (annotation.isReviewStatus())
         {
            bLinked = false;
         
            for (j = 0; j < result.size(); j++)
            {
               if ( (a2 = (Annotation)result.get(j)).uniqueName != null && a2.uniqueName.equals(annotation.inReplyTo) )
               {
                  if (Log.debug)
                     Log.logMessage("readAnnotations: Re-establishing status link between " + annotation.inReplyTo + " and " + annotation.uniqueName);
                  
                  ((Annotation)result.get(j)).putStatusReply(annotation);
                  bLinked = true;
                  break;
               }
            }
            
            if (!bLinked)
            {
               if (Log.debug)
                  Log.logMessage("readAnnotations: Status master: " + annotation.inReplyTo + " NOT FOUND; link broken");
               // Clearing inReplyTo leaves the annotation in the result as a top-level one.
               annotation.inReplyTo = null;
            }
         }
      }
      
      return result;
   }
   
   /**
    * Selects this annotation and repaints the view if the selection changed
    */
   
   final void refreshView()
   {
      // The old selected root is remembered so the view repaints only when the root changes.
      Annotation a = view.document.getSelectedRoot();
      
      // false means the selection did not change, so no repaint is needed.
      if (!view.document.setSelectedAnnotation(this, true, true, false, false, false))
         return;
      
      if (a != view.document.getSelectedRoot())
         view.repaint();
   }
   
   /**
    * Sets the position of the popup
    */
   
   final void setPopupPosition(Point2D.Double ptBottomLeft)
   {
      this.popupPosition = ptBottomLeft;
   }
   
   /**
    * Sets the size of the popup
    */
   
   final void setPopupSize(Point sz)
   {
      this.popupSize = sz;
   }   
   
   /**
    * Sets geometry
    */
   
   final void setGeometry(Point2D.Double min, Point2D.Double max) throws Exception
   {
      // Unchanged corners are a no-op, and the annotation is not marked modified.
      if (min.equals(bounds.min) && max.equals(bounds.max))
         return;
       
      // The points are stored by reference, so later changes by the caller move the annotation.
      bounds.min = min;
      bounds.max = max;
      
      // Lines keep their direction
      
      if (subtype != LINE && subtype != ARROW)
         bounds.normalize();
      
      if (Log.debug)
         Log.logMessage("Annotation modified: geometry change");
      
      markModified();
   }
   
   /**
    * Sets position
    */
   
   final void setPosition(Point2D.Double pt) throws Exception
   {
      if (pt.equals(bounds.min) && pt.equals(bounds.max))
         return;
       
      bounds.min = pt;
      bounds.max = pt;
      
      if (Log.debug)
         Log.logMessage("Annotation modified: position change");
      markModified();
   }
   
   /**
    * Sets ink list
    */
   
   final void setInkList(Vector vector)
   {
      // Unlike setGeometry, this does not mark the annotation modified.
      this.inkList = vector;
   }   
   
   /**
    * @return Bounds in CAD coordinates
    */
   
   final DoubleRect getBounds()
   {
      return bounds;
   }
   
   /**
    * @return Ink list itself
    */
   
   final Vector getInkList()
   {
      return inkList;
   }   
   
   /**
    * Offset of the given length at an angle in radians.
    */
   private static Point2D.Double offsetPoint(double angle, double length)
   {
      return new Point2D.Double(length * Math.cos(angle), length * Math.sin(angle));
   }   

   /**
    * @return Ink list for ink annotations; for lines, line start, line end, and
    * (if arrow) three vertices of a V for the arrow head; otherwise null
    * @param zoom Zoom factor, or 0.0 to leave the arrow head size unlimited
    */
   
   final Vector getLineVertices(double zoom)
   {
      // The ink list itself is returned, so changes to it reach this annotation.
      if (subtype == INK)
         return inkList;
      
      if (subtype != LINE && subtype != ARROW)
         return null;
      
      Vector result = new Vector();
      
      result.add(bounds.min);
      result.add(bounds.max);
      
      if (subtype == ARROW)
      {
         double angle = Math.atan2(bounds.max.y - bounds.min.y, bounds.max.x - bounds.min.x);
         // Arm length of the arrow head in page units, before the zoom limits.
         double weight = 2.0;
         Point2D.Double temp;
         
         // Keep the zoomed arrow head between 8 and 50
         
         if (zoom != 0.0)
         {
            // At zoom 40, 2 * 40 = 80 exceeds 50, so weight becomes 1.25 and draws at 50. At zoom
            // 2, 4 is below 8, so weight becomes 4 and draws at 8.
            if (weight * zoom > 50.0)
               weight = 50.0 / zoom;
            
            else if (weight * zoom < 8.0)
               weight = 8.0 / zoom;
         }
         
         // Arms run at ±135° from the line direction, starting at the end point, giving an open V
         // that points along the line.
         temp = offsetPoint(angle + Math.PI / 4 * 3, weight);
         temp.setLocation(temp.x + bounds.max.x, temp.y + bounds.max.y);
         result.add(temp);
         
         // The end point appears twice, as the line end and as the tip of the V, so the V draws as
         // arm, tip, arm.
         result.add(bounds.max);
         
         temp = offsetPoint(angle - Math.PI / 4 * 3, weight);
         temp.setLocation(temp.x + bounds.max.x, temp.y + bounds.max.y);
         result.add(temp);         
      }
      
      return result;
   }      
   
   final void onDialogResized()
   {
      // Sets the timestamp that keeps positionDialog from moving the dialog for 100 ms after a
      // resize.
      lastDialogUpdate = new Date();
      
      Dimension sz = dialog.getSize();
 
      if (sz.width != popupSize.x || sz.height != popupSize.y)
      {
         if (Log.debug)
            Log.logMessage("Annotation dialog size is now " + sz + " before: " + popupSize);
         
         if (sz.width != popupSize.x)
            popupSize.x = sz.width;
         
         if (sz.height != popupSize.y)
            popupSize.y = sz.height;
            
         // modified or pendingUpdate already signals the host, so it is notified only once per
         // unsaved change. Exceptions from the host are printed, not propagated.
         if (!modified && !pendingUpdate)
         {
            pendingUpdate = true;
 
            try
            {
               notifyChanged();
            }
            catch (Exception e)
            {
               System.out.println("setCurrentDialogSize: " + e);
               e.printStackTrace();
            }
         }
      }
   }
   
   final void onDialogMoved()
   {
      lastDialogUpdate = new Date();
      Point pt = dialog.getLocation();
      
      // Inverse of the offset applied in positionDialog for a rotated display.
      if (view.document.getDisplayRotation() != 0)
      {
         // Adjust by difference between the frame's position and the view's
      
         Point ptWindow = view.frame.getLocationOnScreen();
         Point ptView = view.getLocationOnScreen();
         pt.translate(ptWindow.x - ptView.x, ptWindow.y - ptView.y);
      }
      
      // Ignored while the dialog is hidden, or while it sits where positionDialog put it, so its
      // own moves are not written back.
      if (pt.equals(lastDialogPosition) || lastDialogPosition == null)
         return;
      
      if (Log.debug)
         Log.logMessage("Annotation dialog position is now " + pt + " before: " + lastDialogPosition);
      
      // No change necessary if no difference
      
      if (popupPosition.equals(view.imageState.toImage(pt)))
         return;
      
      popupPosition = view.imageState.toImage(pt);
      
      if (!modified && !pendingUpdate)
      {
         pendingUpdate = true;
         
         try
         {
            notifyChanged();
         }
         catch (Exception e)
         {
            System.out.println("setCurrentPosition: " + e);
            e.printStackTrace();
         }
      }
      
      if (view == null)
         return;
      
      view.repaint();
   }   
   
   /**
    * modifiedDate changes on every call, but the host is notified only on the change to modified.
    */
   public final void markModified() throws Exception
   {
      modifiedDate = new Date();
      
      if (!modified)
      {
         if (Log.debug)
            Log.logMessage("Annotation set to modified");
         
         modified = true;
         notifyChanged();
      }
   }
   
   /**
    * @return True if a reply needs an update
    */
   
   private boolean hasChangedReplies(boolean includeUnsaved)
   {
      if (replies == null)
         return false;
      
      Enumeration e = replies.elements();
      Annotation a;
      
      while (e.hasMoreElements())
         if ((a = (Annotation)e.nextElement()).needsUpdate(includeUnsaved) && (!a.isDeleted() || a.isLoadedFromFile()))
            return true;
           
      return false;
   }
   
   /**
    * @param includeUnsaved True to leave out changes only pending an update
    * @return True if the annotation should be updated
    */
   
   public final boolean needsUpdate(boolean includeUnsaved)
   {
      // Only annotations owned by the user ever need an update. With includeUnsaved true,
      // pendingUpdate alone does not count.
      return (ownedByUser && (modified || hasChangedReplies(includeUnsaved) || (!includeUnsaved && pendingUpdate)));
   }
   
   /**
    * @return True if annotation was loaded from or saved to a file
    */      
   
   public final boolean isLoadedFromFile()
   {
      return loadedFromFile;
   }   
   
   /**
    * @return True if annotation has been locally deleted
    */      
   
   public final boolean isDeleted()
   {
      return deleted;
   }   
   
   /**
    * @return True if user filters annotation out
    */      
   
   public final boolean isFiltered()
   {
      return filtered;
   }   
   
   private void setPlainContents(String s) throws Exception
   {
      this.contents = new TextNode(s);
      // syncContentsHtml turns the plain text into rich text through setContents.
      syncContentsHtml();
      markModified();
   }   
   
   private void setHtmlContents(String s) throws Exception
   {
      setContents(s, false);
   }
   
   /**
    * Adopts contents passed from user interface
    * @param s Contents of this item in HTML format
    * @param strict True to also keep table, tr, td, br, nobr, b and i elements in the body
    */
   
   public final void setContents(String s, boolean strict) throws Exception
   {
      // Link markup added for display is removed first so it is never stored in contents.
      s = stripLinkMarkup(s);
      StringReader sr = new StringReader(s);
      HtmlTokenizer tk = new HtmlTokenizer(sr);
      Node lastContents = contents;
      
      contents = Node.parse(tk);
         
      // Only an html root is renamed and pruned; any other root is kept as parsed.
      if (((Element)this.contents).tagName.equals("html"))
      {
         ((Element)this.contents).tagName = new String("contents-richtext");
         
         // Keep only the body, and in it only div and p elements
         // (plus simple formatting elements if strict)
         
         for (int i=((Element)this.contents).children.size()-1; i>=0; i--)
         {
            Node node1, node2;
            
            if ((node1 = (Node)((Element)this.contents).children.get(i)) instanceof Element &&
                 ((Element)node1).tagName.equals("body"))
            {
               for (int j=((Element)node1).children.size()-1; j>=0; j--)
               {
                    if (!((node2 = (Node)((Element)node1).children.get(j)) instanceof Element))
                    {
                       ((Element)node1).children.remove(j);
                    }
                    else if (!((Element)node2).tagName.equals("div") &&
                             !((Element)node2).tagName.equals("p")
                             && (!strict ||
                                 (!((Element)node2).tagName.equals("table") &&
                                  !((Element)node2).tagName.equals("tr") &&
                                  !((Element)node2).tagName.equals("td") &&
                                  !((Element)node2).tagName.equals("br") &&
                                  !((Element)node2).tagName.equals("nobr") &&
                                  !((Element)node2).tagName.equals("b") &&
                                  !((Element)node2).tagName.equals("i"))))
                    {
                       ((Element)node1).children.remove(j);
                    }
               }
            }
            else
               ((Element)contents).children.remove(i);
         }
      }
      
      // If contents have changed, mark annotation as modified
      
      if (lastContents == null || !this.contents.toHtml().equals(lastContents.toHtml()))
      {
         markModified();
      }
   }
   
   /**
    * @return Contents of annotation as an HTML document, wrapped
    * at the given width
    * @param maxWidth Number of characters after which to wrap text
    */   
   
   public final String getFormattedHtml(int maxWidth) throws Exception
   {
      String sBody = new String("");         
      
      if (contents != null)
      {
         WrapState wrap = new WrapState(maxWidth);
         StringBuffer sbContents = new StringBuffer();
      
         if (contents instanceof Element)
         {
            // The tag is renamed to "html" only while appendHtml runs, then restored below.
            if (((Element)contents).tagName.equals("contents-richtext"))
            {
               for (int i=((Element)contents).children.size()-1; i>=0; i--)
               {
                  Node node;
            
                  if ((node = (Node)((Element)contents).children.get(i)) instanceof Element &&
                      ((Element)node).tagName.equals("body"))
                  {
                     // An empty body returns a fixed empty paragraph without rendering.
                     if (((Element)node).children.size() == 0)
                        return "<html><body><p></p></body></html>";
                  }
               }
            
               ((Element)contents).tagName = new String("html");
            } // rich text
         
            sBody = contents.appendHtml(sbContents, wrap);
         
            // Restore the tag name
         
            if (((Element)contents).tagName.equals("html"))
               ((Element)contents).tagName = new String("contents-richtext");
         
            // Only rich text gets URL markup; plain text is wrapped as it is.
            return markAllUrls(sBody);
         } // enclosing HTML tag
         else if (contents instanceof TextNode)
            sBody = contents.appendHtml(sbContents, wrap);
      } // something to add as content
      
      return "<html><body><p>" + sBody + "</p></body></html>";
   }
   
   /**
    * With index -1, applies blue underline markup to all occurrences of http: and https:
    * in the string; otherwise returns the URL found at index, or null
    */
   
   private static String markUrls(String s, int index)
   {
      if (Annotation.LINKIFY_URLS)
      {
         String sLower = s.toLowerCase();
         int iHttp = sLower.indexOf(HTTP_PREFIX);
         int iHttps = sLower.indexOf(HTTPS_PREFIX);
         int last;
         
         while (iHttp != -1 || iHttps != -1)
         {
            iHttp = iHttp != -1 ? iHttp : Integer.MAX_VALUE;
            iHttps = iHttps != -1 ? iHttps : Integer.MAX_VALUE;            
            int iFirst = iHttp, iCount = HTTP_PREFIX.length();
            
            if (iHttps < iHttp)
            {
               iFirst = iHttps;
               iCount = HTTP_PREFIX.length();
            }
      
            // With an index given, the search stops once the next URL starts after it.
            if (index != -1 && iFirst > index)
               break;
            
            // A URL ends at the first space or '<', whichever comes first, or else at the end of
            // the string.
            int iEnd = s.indexOf(' ', iFirst);
            int iEnd2 = s.indexOf('<', iFirst);
         
            if (iEnd2 != -1 && (iEnd == -1 || iEnd2 < iEnd))
               iEnd = iEnd2;
            
            while (iEnd > iFirst + iCount && URL_TERMINATORS.indexOf(s.charAt(iEnd - 1)) != -1)
               iEnd--;
            
            if (iEnd == -1)
               iEnd = s.length();
            
            if (index != -1 && iFirst <= index && index < iEnd)
               return s.substring(iFirst, iEnd);
         
            // Only re-write string if we're actually doing something
         
            if (index == -1)
            {
               // iEnd is advanced by the inserted markup length, so the search resumes after the
               // closing span.
               s = s.substring(0, iFirst) + SPAN_BLUE_UNDERLINE_OPEN + s.substring(iFirst, last = iEnd) + SPAN_CLOSE + s.substring(last);
               iEnd += SPAN_BLUE_UNDERLINE_OPEN.length() + SPAN_CLOSE.length();
            }
               
            if (iEnd == s.length())
               break;
         
            // Offsets found in the tail are shifted back to indexes in the whole string.
            iHttp = s.substring(iEnd).toLowerCase().indexOf(HTTP_PREFIX);
            
            if (iHttp != -1)
               iHttp += iEnd;
               
            iHttps = s.substring(iEnd).toLowerCase().indexOf(HTTPS_PREFIX);
            
            if (iHttps != -1)
               iHttps += iEnd;
         } // while matches for URL remain
      } // linkifying URLs
      
      // An index lookup that reaches here found no URL there.
      return index != -1 ? null : s;         
   }   
   
   /**
    * @return String with all URLs marked up
    */
   
   private static String markAllUrls(String s)
   {
      return markUrls(s, -1);
   }
   
   /**
    * @return String with all URL markup stripped down to basic text
    */
   
   private static String stripLinkMarkup(String s)
   {
      // null passes through. Passes repeat until one removes nothing; each pass removes at most
      // one pair of each form and keeps the inner text.
      boolean more = LINKIFY_URLS && s != null;
      int begin, end;
      
      while (more)
      {
         more = false;
         
         begin = s.indexOf(UNDERLINE_BLUE_SPAN_OPEN);
         end = s.indexOf(UNDERLINE_BLUE_SPAN_CLOSE);
         
         if (begin != -1 && end != -1)
         {
            s = s.substring(0, begin) + s.substring(begin + UNDERLINE_BLUE_SPAN_OPEN.length(), end) + s.substring(end + UNDERLINE_BLUE_SPAN_CLOSE.length());
            more = true;
         }
         
         begin = s.indexOf(UNDERLINE_FONT_SPAN_OPEN);
         end = s.indexOf(UNDERLINE_FONT_SPAN_CLOSE);
         
         if (begin != -1 && end != -1)
         {
            s = s.substring(0, begin) + s.substring(begin + UNDERLINE_FONT_SPAN_OPEN.length(), end) + s.substring(end + UNDERLINE_FONT_SPAN_CLOSE.length());
            more = true;
         }         
         
         begin = s.indexOf(BLUE_FONT_UNDERLINE_OPEN);
         end = s.indexOf(BLUE_FONT_UNDERLINE_CLOSE);
         
         if (begin != -1 && end != -1)
         {
            s = s.substring(0, begin) + s.substring(begin + BLUE_FONT_UNDERLINE_OPEN.length(), end) + s.substring(end + BLUE_FONT_UNDERLINE_CLOSE.length());
            more = true;
         }
                  
         begin = s.indexOf(SPAN_BLUE_UNDERLINE_OPEN);
         end = s.indexOf(SPAN_CLOSE);
         
         if (begin != -1 && end != -1)
         {
            s = s.substring(0, begin) + s.substring(begin + SPAN_BLUE_UNDERLINE_OPEN.length(), end) + s.substring(end + SPAN_CLOSE.length());
            more = true;
         }
      } // while necessary to scrub link markup
      
      return s;
   }
   
   /**
    * @return URL at the position passed in, or null if there is none
    */
   
   static String getUrlAt(String html, int index)
   {
      // Out-of-range indexes and null give null without scanning.
      if (html == null || index < 0 || index >= html.length())
         return null;
      
      return markUrls(html, index);
   }
      
   /**
    * @return Contents as an HTML document; plain text contents are
    *         replaced by the equivalent rich text
    */   
      
   public final String syncContentsHtml() throws Exception
   {
      String sBody = new String("");         
      
      if (contents != null)
      {
         if (contents instanceof Element)
         {
            if (((Element)contents).tagName.equals("contents-richtext"))
            {
               for (int i=((Element)contents).children.size()-1; i>=0; i--)
               {
                  Node node;
            
                  if ((node = (Node)((Element)contents).children.get(i)) instanceof Element &&
                      ((Element)node).tagName.equals("body"))
                  {
                     if (((Element)node).children.size() == 0)
                        return "<html><body><p></p></body></html>";
                  }
               }
               
               ((Element)contents).tagName = new String("html");
            }
            
            sBody = contents.toHtml();
            
            if (((Element)contents).tagName.equals("html"))
               ((Element)contents).tagName = new String("contents-richtext");
         
            return markAllUrls(sBody);
         }
         else if (contents instanceof TextNode)
            sBody = contents.toHtml();
      }
      
      sBody = "<html><body><p>" + sBody + "</p></body></html>";
      
      if (Log.debug)
         Log.logMessage("Annotation modified (structure change)");
      
      // Afterwards contents hold a contents-richtext element, so the next call takes the rich text
      // branch.
      setHtmlContents(sBody);
      return sBody;
   }
   
   /**
    * @return The date in PDF date format
    */
      
   private static String formatPdfDate(Date d)
   {
      // Z gives "+HHmm". An apostrophe goes before the minutes and at the end, and "D:" at the
      // front, so a zone +0530 becomes "+05'30'". The reader strips all of these.
      SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
      StringBuffer sDate = new StringBuffer(dtFormat.format(d));
      sDate.insert(sDate.length()-2, '\'');
      sDate.append('\'');
      sDate = new StringBuffer("D:" + sDate.toString());
      return sDate.toString();
   }      
   
   /**
    * @param x X in CAD units
    * @param y Y in CAD units
    * @return Two comma-delimited Postscript points
    */
   
   private static String formatPointPair(double x, double y)
   {
     // Page units to points at 25.4 units per 72 points, so 50.8 becomes 144.0.
     return "" + (x / 25.4 * 72.0) + "," + (y / 25.4 * 72.0);
   }
   
   /**
    * @param point A coordinate in the page's absolute coordinate system
    * @param pageOrigin The point that maps to the PostScript x,y origin
    * @param renderingSize Scale factors of the page
    * @return A single point's coordinates in PostScript points
    */   
   
   private static String formatPointInPage(Point2D.Double point, Point2D.Double pageOrigin, Point2D.Double renderingSize)
   {
      // Inverse of the parsing: subtract the origin, flip y, multiply by the scale.
      return formatPointPair((point.x - pageOrigin.x) * renderingSize.x, (pageOrigin.y - point.y) * renderingSize.y);
   }
   
   /**
    * @param rect Absolute coordinates
    * @return A comma-delimited array of Postscript points
    * @param pageOrigin The point that maps to the PostScript x,y origin
    * @param renderingSize Scale factors of the page
    */
      
   private static String formatRect(DoubleRect rect, Point2D.Double pageOrigin, Point2D.Double renderingSize)
   {
      // Lower-left then upper-right in PDF terms. The y flip puts max.y in the first pair, so the
      // rect must have min no greater than max.
      return formatPointPair((rect.min.x - pageOrigin.x) * renderingSize.x, (pageOrigin.y - rect.max.y) * renderingSize.y) + "," +
             formatPointPair((rect.max.x - pageOrigin.x) * renderingSize.x, (pageOrigin.y - rect.min.y) * renderingSize.y);
   }
   
   /**
    * Formats a point vector to inklist format, translating it
    * relative to the page origin from CAD units to postscript
    * @param points A point vector, with null between gestures
    * @param pageOrigin The point that maps to the PostScript x,y origin
    * @param renderingSize Scale factors of the page
    * @return Point vector in XFDF inklist format
    */
      
   private static String formatInkList(Vector points, Point2D.Double pageOrigin, Point2D.Double renderingSize)
   {
      StringBuffer sb = new StringBuffer();
      sb.append("<inklist><gesture>");
      boolean firstPoint = true;
      Point2D.Double pt;
      
      for (int i=0; i<points.size(); i++)
      {
         // null separates gestures. A null at the last index adds no empty gesture, while
         // consecutive nulls or an empty Vector produce empty gestures.
         if ((pt = (Point2D.Double)points.get(i)) != null)
         {
             if (!firstPoint)
                sb.append(";");
             
             firstPoint = false;
             sb.append(formatPointInPage(pt, pageOrigin, renderingSize));
         }
         else if (i < points.size() - 1)
         {
            sb.append("</gesture><gesture>");            
            firstPoint = true;
         }
      }
      
      sb.append("</gesture></inklist>");
      return sb.toString();
   }   
   
   /**
    * @return The opposite corner from the popup's position
    */
   
   private Point2D getPopupCorner()
   {
      // popupSize is in pixels; 160 px add 160 / 96 * 25.4 ≈ 42.3 units.
      return new Point2D.Double(popupPosition.x + popupSize.x / 96.0 * 25.4,
                                popupPosition.y + popupSize.y / 96.0 * 25.4);
   }
   
   /**
    * Saves annotation as an XFDF element and marks it as saved
    * @return XFDF text of the annotation
    * @param pageOrigin The point that maps to the PostScript x,y origin
    * @param renderingSize Scale factors of the page
    */
   
   final synchronized String toXml(Point2D.Double pageOrigin, Point2D.Double renderingSize)
   {
      // Saving counts as loaded from a file, so a later delete marks the annotation modified and
      // describeChange reports it. The modified flag is not cleared here.
      loadedFromFile = true;
      if (renderingSize == null)
         renderingSize = new Point2D.Double(1.0, 1.0);
      Point2D ptTopRight = getPopupCorner();
      
      // Highlights with an ink list also get coords of four corners: min, (max.x,min.y),
      // (min.x,max.y), max. The popup rect uses the top-right corner's y for its lower edge
      // because of the y flip.
      return "<" + SUBTYPE_TAGS[subtype] + " page=\"0\"" +
             " rect=\"" + formatRect(bounds, pageOrigin, renderingSize) + "\"" +
             (uniqueName != null ? " name=\"" + TextNode.escapeHtml(uniqueName) + "\"" : "") +
             (inReplyTo != null ? " inreplyto=\"" + TextNode.escapeHtml(inReplyTo) + "\"" : "") +
             (linkedTo != null ? " linkedto=\"" + TextNode.escapeHtml(linkedTo) + "\"" : "") +
             ((stateModel != null && state != null) ? " statemodel=\"" + TextNode.escapeHtml(stateModel) + "\"" + " state=\"" + TextNode.escapeHtml(state) + "\"" : "") +
             (title != null ? " title=\"" + TextNode.escapeHtml(title) + "\"" : "") +
             (subject != null ? " subject=\"" + TextNode.escapeHtml(subject) + "\"" : "") +             
             (colorHex != null ? " color=\"" + colorHex + "\"" : "") +
             (icon != null ? " icon=\"" + TextNode.escapeHtml(icon) + "\"" : "") +
             (flags != null ? " flags=\"" + TextNode.escapeHtml(flags) + "\"" : "") +
             (subtype == LINE || subtype == ARROW ? " start=\"" + formatPointInPage(bounds.min, pageOrigin, renderingSize) + "\"" : "") +
             (subtype == LINE || subtype == ARROW ? " end=\"" + formatPointInPage(bounds.max, pageOrigin, renderingSize) + "\"" : "") +
             (subtype == ARROW ? " IT=\"LineArrow\" head=\"None\" tail=\"OpenArrow\"" : "") +
             (creationDate != null ? " creationdate=\"" + formatPdfDate(creationDate) + "\"" : "") +
             (modifiedDate != null ? " date=\"" + formatPdfDate(getModifiedDate()) + "\"" : "") +
             
             (subtype == HIGHLIGHT && inkList != null ? " coords=\"" + formatPointInPage(bounds.min, pageOrigin, renderingSize) + "," +
                                                                       formatPointInPage(new Point2D.Double(bounds.max.x, bounds.min.y), pageOrigin, renderingSize) + "," +  
                                                                       formatPointInPage(new Point2D.Double(bounds.min.x, bounds.max.y), pageOrigin, renderingSize) + "," +
                                                                       formatPointInPage(bounds.max, pageOrigin, renderingSize) + "," + "\"" : "") +
                                                                                             
             ">" + (contents != null ? contents.toHtml() : "") +
             (subtype == INK && inkList != null ? formatInkList(inkList, pageOrigin, renderingSize) : "") +
             
             "<popup rect=\"" + formatPointPair((popupPosition.x - pageOrigin.x) * renderingSize.x, (pageOrigin.y - ptTopRight.getY()) * renderingSize.y) + "," +
                                formatPointPair(     (ptTopRight.getX() - pageOrigin.x) * renderingSize.x, (pageOrigin.y - popupPosition.y)    * renderingSize.y) + "\" open=\"" + (popupOpen ? "yes" : "no") + "\" page=\"0\" />" +
             "</" + SUBTYPE_TAGS[subtype] + ">";
   }
   
   /**
    * @return A vector that contains this object, but that may also contain others in its
    * reply group
    */
   
   public final Vector getReplyGroup()
   {
      Vector result = new Vector();
      
      if (view != null)
         view.document.collectRelated(this, result, false);
      
      // Entries from index 1 on get this view; index 0 is left as is.
      if (result.size() > 1)
         for (int i=1; i<result.size(); ((Annotation)result.get(i++)).view = view);

      return result;
   }   
      
   /**
    * @return A vector that contains this object, but that may also contain
    * anything else in its reply group or related by inReplyTo.
    */
   
   private Vector getAllRelated()
   {
      Vector result = new Vector();
      
      if (view != null)
         view.document.collectSiblings(this, result);
      
      return result;
   }
   
   /**
    * @return True if object is the selected object
    */
   
   public final boolean isSelected()
   {
      if (this.view != null)
         return (view.document.getSelectedAnnotation() == this);
      
      return false;
   }
   
   /**
    * Creates a reply to this annotation and adds it to the document.
    * @param empty True to create the reply without the default reply text,
    * taking the contents of this annotation instead
    * @return New annotation
    * @throws Exception
    */
   
   public final Annotation createReply(boolean empty) throws Exception
   {
      Annotation a;
      // With empty set, the reply takes this annotation's contents through syncContentsHtml, which
      // may itself rewrite plain contents as rich text.
      String sContents = empty ? "" : Messages.getString("AnnReply");
      // The reply takes the root's sequence number, so its title reads "<n> <user>". Needs a
      // non-null view.
      a = new Annotation(bounds, null, sContents, subtype, view.settings.getUserName(),
                         uniqueName, getSequenceNumber(), false, host, this.view.settings);
      a.view = view;
      
      if (empty)
      {
         a.setContents(syncContentsHtml(), true);
      }

      view.document.addAnnotation(a);
      return a;
   }      
   
   /**
    * @return True if annotation holds a review status
    */
   
   public final boolean isReviewStatus()
   {
      return state != null && REVIEW.equals(stateModel);
   }
   
   /**
    * Establishes an object as holding the status set by its author
    */
   
   private void putStatusReply(Annotation a)
   {
      if (statusReplies == null)
         statusReplies = new HashMap();
      
      // One status reply per author, keyed without parentheses.
      statusReplies.put(UserSettings.stripParentheses(a.getAuthor()), a);
   }

   /**
    * Sets a status relative to the annotation, saving
    * it as a status reply
    * @param index Index into STATUS_NAMES
    * @throws Exception
    */
   
   public final Annotation setStatus(int index, String author, UserSettings userSettings) throws Exception
   {
      // An out-of-range index returns null and changes nothing.
      if (index < 0 || index >= STATUS_NAMES.length)
         return null;
      
      return setStatusReply(STATUS_NAMES[index], author, userSettings);
   }
   
   /**
    * Sets a status relative to the annotation, saving
    * it as the author's status reply
    * @return The status reply
    * @throws Exception
    */
   
   private Annotation setStatusReply(String sStatusName, String author, UserSettings userSettings) throws Exception
   {
      String sSetBy = Messages.format("AnnStatusSetByText", new Object [] { Messages.getString("AnnStatus" + sStatusName), author });
      Annotation result = null;
      
      if (statusReplies == null)
      {
         statusReplies = new HashMap();
      }
      else
         result = (Annotation)statusReplies.get(UserSettings.stripParentheses(author));
      
      // No existing status annotation for this author
      
      if (result == null)
      {
         // A new reply is already modified from the constructor, so setPlainContents does not
         // notify; notifyChanged below does.
         result = new Annotation(bounds, null, "", subtype, author, uniqueName, getSequenceNumber(), false, host, userSettings);
         result.setPlainContents(sSetBy);
         result.view = view;
         
         // Store as a status object--ie, it has a state field
         
         statusReplies.put(UserSettings.stripParentheses(author), result);
         result.stateModel = REVIEW;
         result.state = sStatusName;
         
         view.document.addAnnotation(result);
      }
      else
      {
         result.stateModel = REVIEW;
         result.state = sStatusName;
         // If the reply was not yet modified, setPlainContents has already notified the host, so
         // returning avoids a second notification.
         boolean m = result.modified;
         result.setPlainContents(sSetBy);
         
         if (!m)
            return result;
      }
      
      notifyChanged(); // setPlainContents() notifies only if the reply was not yet modified
      
      return result;
   }
   
  /**
   * @return String describing the object's status
   * @param author Author of possible review object
   */

  public final String getStatusOf(String author)
  {
     Annotation a;
     
     if (statusReplies == null || (a = (Annotation)statusReplies.get(UserSettings.stripParentheses(author))) == null)
        return null;
        
     return a.state;
  }   
   
  /**
   * Removes annotation from view: closes the popup, disposes of the dialog
   * and clears the selection
   */
  
  public final void removeFromView()
  {
     // The popup is closed first so positionDialog(false) hides the dialog before it is disposed.
     // Needs a non-null dialog and view.
     setPopupOpen(false);
     positionDialog(false);
     dialog.dispose();
     dialog = null;
     view.document.selectAnnotation((Annotation)null);
  }
   
  /**
   * Sets the "open" status of the annotation
   */
  
  public final void setPopupOpen(boolean bOpen)
  {
      // An unchanged value does not notify the host.
      if (popupOpen == bOpen)
         return;
      
      popupOpen = bOpen;
       
      if (!modified && !pendingUpdate)
      {
         pendingUpdate = true;
          
         try
         {
            notifyChanged();
         }
         catch (Exception e)
         {
            System.out.println("setIsOpen: " + e);
            e.printStackTrace();
         }
      }
  }    
   
  /**
   * @return True if annotation is authored by this user
   */
  
  public final boolean isOwnedByUser()
  {
     return ownedByUser;
  }   
  
  /**
   * @return True if annotation can't be altered by user
   */
  
  public final boolean isLocked()
  {
     return locked;
  }
  
  /**
   * Links this object and replies to a view
   * @param view Parent of annotations
   */
  
  public final void setView(ViewHost view)
  {
     // Passes the view one level down to replies and status replies, which need it to reach the
     // document.
     this.view = view;
     
     if (replies != null)
        for (Enumeration e = replies.elements(); e.hasMoreElements();((Annotation)e.nextElement()).view = view);
     
     if (statusReplies != null && statusReplies.values() != null)
        { Object [] members = (statusReplies.values().toArray());
          for (int i=0; i<members.length; i++)
            ((Annotation)members[i]).view = view; }
  }
  
  /**
   * @return View of this annotation
   */
  
  public final ViewHost getView()
  {
     return view;
  }
   
  /**
   * @return Formatted, localized date with its first letter capitalized
   */
   
  private static String formatCommentDate(Date d)
  {
     SimpleDateFormat dtFormat = new SimpleDateFormat(Messages.getString("AnnCommDate"), Messages.getLocale());
     
     // Capitalize first word
     
     StringBuffer sb = new StringBuffer(dtFormat.format(d));
     sb.replace(0, 1, sb.substring(0, 1).toUpperCase());
     return sb.toString();
  }      
  
  /**
   * @return Plain text of the contents, cut to 128 characters and "..." if
   * longer than 140
   */
  
  private String getSummary()
  {
     if (contents == null)
        return "";
     
     String sContents = contents.toText().trim();
     
     // More than 140 characters gives the first 128 plus "...", 131 in all; up to 140 are returned
     // whole.
     if (sContents.length() > 140)
        return sContents.substring(0, 128) + "...";
     else
        return sContents;
  }
  
  /**
   * @return Last date of modification, including the last date of any linked replies
   */   
  
  public final Date getModifiedDate()
  {
     // A missing date is set to now on the first call and kept. The result is the latest of this
     // date and those of non-deleted replies.
     if (modifiedDate == null)
        modifiedDate = new Date();
     
     if (replies == null)
        return modifiedDate;
     
     Date d = modifiedDate;
     Annotation a;
        
     for (int i=0; i<replies.size(); i++)
     {
        if ((a = (Annotation)replies.get(i)).deleted)
           continue;
        
        if (a.getModifiedDate().after(d))
           d = a.getModifiedDate();
     }
     
     return d;
  }   

  /**
   * @return Creation date, or the latest creation date of any linked replies
   */   
  
  public final Date getCreatedDate()
  {
     // Same as getModifiedDate, using creation dates.
     if (creationDate == null)
        creationDate = new Date();
     
     if (replies == null)
        return creationDate;
     
     Date d = creationDate;
     Annotation a;
        
     for (int i=0; i<replies.size(); i++)
     {
        if ((a = (Annotation)replies.get(i)).deleted)
           continue;
        
        if (a.getCreatedDate().after(d))
           d = a.getCreatedDate();
     }  
     
     return d;
  }  
  
  /**
   * @return String describing the change in this annotation; null if there's been no
   * important change in this annotation and none of its linked replies
   */
  
  public final String describeChange()
  {
     // needsUpdate(true) leaves out pending-only changes. Replies report nothing; their root
     // covers them.
     if (!needsUpdate(true))
        return null;
     
     if (hasParent())
        return null;
     
     String sTypeName = Messages.getString(!(this.inReplyTo == null) ? "AnnCommReply" :
                                           this.subtype == SQUARE  ? "AnnCommRect" :
                                           this.subtype == CIRCLE ? "AnnCommOval" :
                                           this.subtype == HIGHLIGHT ? "AnnCommHighlight" :
                                           this.subtype == INK ? "AnnCommFreehand" :
                                           this.subtype == LINE ? "AnnCommLine" :
                                           this.subtype == ARROW ? "AnnCommArrow" :
                                           "AnnCommNote");
     
     if (getSequenceNumber() != null)
        sTypeName += " (" + getSequenceNumber() + ")";
     
     String sMin = getSummary(), sFormat;
     Date d = getModifiedDate();
     Object args[];
      
     if (deleted)
     {
        if (!loadedFromFile)
           return null; // never saved, so nothing to report
        
        // Deleted with no change after creation uses AnnCommDeleted; otherwise AnnCommDeleted2.
        // Both take 6 arguments.
        sFormat = d.equals(creationDate) ? "AnnCommDeleted" : "AnnCommDeleted2";
        args = new Object[6];
     }
     else if (!loadedFromFile)
     {
        sFormat = "AnnCommAdded";
        // Added annotations have no modifier or modification date, so 4 arguments.
        args = new Object[4];
     }        
     else
     {
        sFormat = "AnnCommModded";
        args = new Object[6];
     }
     
     int i = 0;
     args[i++] = sTypeName;
     args[i++] = sMin;
     
     // Added object is always created, not necessarily modified
     
     if (!loadedFromFile)
     {
        args[i++] = getAuthor();
        args[i++] = formatCommentDate(creationDate);
     }        
     else
     {
        // Needs a non-null view for annotations that came from a file.
        if (creationDate == null)
           creationDate = new Date();
        args[i++] = view.settings.getUserName();
        args[i++] = getAuthor();
        args[i++] = formatCommentDate(creationDate);
        args[i++] = formatCommentDate(d);
     }
     
     return Messages.format(sFormat, args);
  }
  
  /**
   * @return Sequence number, comment number, or null if this is a reply
   */
  
  public final String getSequenceNumber()
  {
     int space;
     
     if (parent != null)
        return parent.getSequenceNumber();
    
     // Only a positive integer before the first space counts. "0 x" and "-2 x" give null, while
     // "007 x" gives "7".
     if (title != null && (space = title.indexOf(' ')) != -1)
        try
        {
		   int number = Integer.parseInt(title.substring(0, space));
		   
		   if (number <= 0)
			  return null;
		   
		   return "" + number;
		}
        catch (NumberFormatException nfe)
        {
           return null;
        }
     
     return null;
  }   
  
  private String getReplyLabel(Annotation a, boolean index)
  {
     if (parent != null)
        return parent.getReplyLabel(a, index);
     
     if (replies == null)
        return "";
     
     // The root counts as 1 and has index 1, and each non-deleted reply adds 1. For replies r1,
     // deleted r2 and r3, r3 gets "-3" and the count label is " (3)".
     int iCount = 1, iIndex = 1;
     
     for (int i=0; i<replies.size(); i++)
     {
        Annotation b = (Annotation)replies.get(i);
        
        if (b.deleted)
           continue;
        
        iCount++;
         
        if (b == a)
           iIndex = iCount;
     }
   
     // With no live replies the label is empty.
     if (iCount == 1)
        return "";
     else if (index)
        return "-" + iIndex;
     else
        return " (" + iCount + ")";
  }
  
  /**
   * @param index
   *           True if label is meant to presented in the context of the title (condensed);
   *           false if you want to show the number of replies
   * @return The formatted label for this annotation, or an empty string if there are no replies
   */
  
  public final String getLabel(boolean index)
  {
     return getReplyLabel(this, index);
  }
  
  private static String formatDateTime(Date d)
  {
      SimpleDateFormat dtFormat = new SimpleDateFormat(Messages.getString("AnnDateTime"));
      return dtFormat.format(d);
  }   
  
  /**
   * @param includeInReplyTo
   *           True if label should include the number of replies
   * @return String that someone would recognize when asked to delete this annotation
   */
  
  public final String getDescription(boolean includeInReplyTo)
  {
     String sTypeName = subject != null ? subject : "";
     String sTitle = title != null ? title : "";
     String sDate = formatDateTime(getModifiedDate());
     String sLabel = "";
     
     if (includeInReplyTo)
     {
        sLabel = getLabel(false);
     }   
     
     return sTitle + ": " + sDate + " " + sTypeName + sLabel;
  }
  
  /**
   * @param includeNumber
   *           True if label should include the number of replies to this annotation
   * @return String that someone would recognize when asked to delete this annotation
   */
  
  public final String getCommentLine(boolean includeNumber)
  {
     String sTitle = getAuthor();
     
     if (sTitle == null)
        sTitle = "?";
     
     String sDate = formatDateTime(getModifiedDate());
     String sLabel = "";
     
     if (includeNumber)
     {
        sLabel = getLabel(false);
     }
     
     return sTitle + ": " + sDate + " " + sLabel;
  }
  
  /**
   * @return The color used by the user to display this annotation
   */
  
  public final Color getColor()
  {
     return color;
  }
  
  /**
   * Sets the annotation's color
   * @param newColor Color to which you want the annotation to be set, not null
   */
  
  public final void setColor(Color newColor)
  {
     applyColor(newColor, true, true);
  }    
  
  /**
   * Sets the color of this annotation, its parent and its replies
   * @param newColor Color to which you want the annotation to be set, not null
   * @param updateModel True to notify the host and repaint the view
   */
  
  private void applyColor(Color newColor, boolean updateModel, boolean updateFrame)
  {
     // The parent goes first and recolors all its replies, including this one, with false flags.
     // This call then returns at the equality test, so any member's change recolors the whole
     // group.
     if (parent != null)
        parent.applyColor(newColor, updateModel, updateFrame);
     
     if (newColor.equals(color))
        return;
     
     color = newColor;
     colorHex = formatColor(newColor);
     // closeDialog disposes the dialog and clears the field.
     this.closeDialog();
     
     if (!modified && !pendingUpdate)
     {
        pendingUpdate = true;
        
        // With updateModel false, pendingUpdate may be set without the host being told.
        if (updateModel)
        {
           try
           {
              notifyChanged();
           }
           catch (Exception e)
           {
              System.out.println("setColor: " + e);
              e.printStackTrace();
           }
        }
     }
     
     if (replies != null)
     {
        for (Enumeration e = replies.elements(); e.hasMoreElements();)
        {
           Annotation a = (Annotation)e.nextElement();
           a.applyColor(newColor, false, false);
        }
     }
     
     if (updateModel && view != null)
        view.repaint();         
  }

  /**
   * @return Text color that contrasts with the annotation color
   */
  
  public final Color getTextColor()
  {
     return this.getContrastingColor();
  }

  /**
   * @return Black or white, whichever contrasts with the annotation color
   */
  
  public final Color getContrastingColor()
  {
     Color color = getColor();
     // Luma weights 0.30, 0.59 and 0.11. Yellow (255,255,0) gives 0.89, which picks black; red
     // gives 0.30, which picks white.
     float fOther = (0.30f * color.getRed() / 255.0f) + (0.59f * color.getGreen() / 255.0f) + (0.11f * color.getBlue() / 255.0f);
     
     if (fOther > 0.5)
        return Color.black;
     
     return Color.white;
  }      
  
  /**
   * Creates an image from the source with pure yellow replaced by the
   * annotation's color. One image is cached for each button state and
   * created again only when the color changes.
   * @param c Component used for creating the image
   * @param plainButtonState Selects which of the two cached images is used
   * @param source Source image
   */
  
  public final Image getFilteredImage(Component c, boolean plainButtonState, ImageProducer source)
  {
     // The filter is rebuilt on a color change. Each cached image is rebuilt the first time its
     // state is requested after that.
     if (!this.color.equals(lastColor))
     {
        lastColor = this.color;
        colorFilter = new ColorFilter(this, java.awt.Color.yellow.getRGB(), this.color.getRGB());
     }
     
     // While the color is unchanged, the cached image is returned even if a different source is
     // passed.
     if (plainButtonState)
     {
        if (!this.color.equals(lastPlainColor))
        {
           lastPlainColor = this.color;
           plainImage = c.createImage(new FilteredImageSource(source, colorFilter));
        }
        
        return plainImage;
     }
     else
     {
        if (!this.color.equals(lastSelectedColor))
        {
           lastSelectedColor = this.color;
           selectedImage = c.createImage(new FilteredImageSource(source, colorFilter));
        }
        
        return selectedImage;
     }
  }
   
  /**
   * @return The user who authored this annotation. The property name is
   * <b>title</b>; a leading positive sequence number is left out.
   */

  public final String getAuthor()
  {
	 int i;
	 
     // Strips a leading positive integer and space, so "3 name" gives "name". "0 name" and "a b"
     // are returned whole.
     if (title != null && (i = title.indexOf(' ')) != -1)
     try
     {
    	int j = Integer.parseInt(title.substring(0, i));
		if ( j > 0 )
		{
		   return title.substring(i+1);
		}
        }
    	catch (NumberFormatException nfe)
        {
    	   
        }
     
     return title;      
  }
  
  /**
   * Notifies the host that the annotation changed.
   */
  
  private void notifyChanged() throws Exception
  {
     // Without a host this does nothing; exceptions from the host propagate.
     if (host != null)
        host.perform();
  }
}
