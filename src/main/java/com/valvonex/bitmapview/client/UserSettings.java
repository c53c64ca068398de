package com.valvonex.bitmapview.client;

import com.valvonex.libndy.HtmlTokenizer;
import com.valvonex.libndy.Log;
import com.valvonex.libndy.TextNode;

import java.awt.Dimension;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public final class UserSettings {
	private int userId=-1, mode=0, savedPage=0;
	public boolean autoSave = true, offline=false, readOnly=true, confirmExit=true;
	private String userName;
	private HashMap settings = new HashMap(); // user settings by id
	private Stack history = new Stack(); // list of through links visited in order.
	private HashMap overrides = new HashMap(); // read-only system settings used to override default configuration of application

	private ClientBase server;

	public UnitConverter settingsHandler;

	public final int getUserId(){ return userId; }

	/**
	 * Returns the trimmed, lowercased text, cut down to the contents of a trailing parenthesised
	 * part when there is one: "Meter (m)" gives "m". The '(' needs at least two characters before
	 * it and at least one inside the brackets, so "(m)" and "ab()" come back whole, only
	 * lowercased.
	 */
	public static String stripParentheses(String T){
		String T2=T.trim().toLowerCase(), T3=null;
		int p=T2.lastIndexOf('(');
		if(T2.endsWith(")")&&p>1&&p<T2.length()-2)
			T3=T2.substring(p+1,T2.length()-1).trim();
		else T3=T2;
		return T3;
	}

	/**
	 * Makes two requests in order, because the login call supplies the userId that the settings
	 * request then needs. A null or empty name lets the server's name stand.
	 */
	public final void login(ClientBase server, String userFromPanel) throws Exception {
		this.server=server;
		userName = userFromPanel;
		InetAddress inAddr = InetAddress.getLocalHost();
		String host = inAddr.getHostName();
		String reqParams = "description=Java%20Version:%20"+System.getProperty("java.version")+"&host="+DocumentItem.urlEncode(host);
		if(userFromPanel!=null&&userFromPanel.length()>0)
			reqParams += "&name=" + DocumentItem.urlEncode(userFromPanel);
		if(Log.debug)Log.logMessage("userid.jsp?" + reqParams);
		ImageStatusParser parser = server.request(6, reqParams); // user login
		this.userId = parser.userId;
		boolean nameEntered = userFromPanel!=null&&userFromPanel.length()>0;
		if(!nameEntered&&parser.userName!=null) userName=parser.userName;
		if(Log.debug)Log.logMessage("User name: "+userFromPanel+" (server returned: "+parser.userName+")");
		if(Log.debug)Log.logMessage("User id: "+userId);

		// Only enable editor features the server allows:
		showAnnotations&=parser.showAnnotations;
		showApproval&=parser.showApproval;
		showCompare&=parser.showCompare;

		parser = server.request(7, "userid="+userId); // load settings
		Object partial;
		// read the linked items first
		partial = parser.intSettings.get(new Integer(200));
		if(partial!=null){ // if there are visited links to read from the server's response
			int count=((Integer)partial).intValue(); // number of through links
			if(count>0) // if there is at least one through link
				for(int i=201; i<201+count; i++){
					Integer ID=new Integer(i);
					partial=parser.charSettings.get(ID);
					if(partial!=null){
						String T=(String)partial;
						if(history==null)history=new Stack();
						history.push(new DocumentItem(new HtmlTokenizer(new StringReader(T))));
						parser.charSettings.remove(ID);
					}
				}
			parser.intSettings.remove(new Integer(200));
		}
		settings.putAll(parser.intSettings);
		settings.putAll(parser.charSettings);
		// mruStack items go above the ones read from ids 201 and up.
		if(parser.mruStack!=null) history.addAll(parser.mruStack);
		if(parser.intConfig!=null) overrides.putAll(parser.intConfig);
		if(parser.charConfig!=null) overrides.putAll(parser.charConfig);
		// Registered only after settings and overrides are filled.
		server.setUserSettings(this);
	}

	/**
	 * Writes every setting plus up to 20 history entries as one XML document. Integer values go
	 * out as settingint. Anything else, Doubles included, goes out as escaped text in settingchar,
	 * which getDoubleSetting parses back. Every key must be an Integer.
	 */
	public final void saveSettings() throws Exception {
		String T="userid="+userId;
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("<settings>");
		Set keys=settings.keySet();
		for(Iterator i=keys.iterator(); i.hasNext();){
			Integer ID = (Integer) i.next();
			Object value=settings.get(ID);
			if(value instanceof Integer){
				strBuf.append("<settingint>");
				strBuf.append("<id>"+ID+"</id>");
				strBuf.append("<value>"+value+"</value>");
				strBuf.append("</settingint>");
			}else if(value!=null){ // should be a String!
				strBuf.append("<settingchar>");
				strBuf.append("<id>"+ID+"</id>");
				strBuf.append("<value>"+TextNode.escapeHtml(value.toString())+"</value>");
				strBuf.append("</settingchar>");
			}
		}
		// store the linked items
		HashSet docNames = new HashSet();
		Vector orderedLinks=new Vector(history.size());
		// reverse the history so that the most recent item comes first.
		for(Object item : history){
			orderedLinks.add(0, item);
		}
		// Filter out duplicates before truncating to 20 items
		Vector keeperLinks = new Vector(orderedLinks.size());
		for(Object item : orderedLinks){
			DocumentItem doc=(DocumentItem)item;
			String docName = doc.getIdentifier();
			if(docName.length()>0&&!docNames.contains(docName)){
				keeperLinks.add(0, doc); // Add to beginning of list as orderedLinks was already in reverse order
				docNames.add(docName);
			}
		}
		// historySize counts the entries still to come, so only the newest 20 are written. With 25
		// survivors the first 5 are skipped and ids 201..220 are used. Oldest first matches the
		// push order in login.
		int historySize=keeperLinks.size(),histItem=201;
		for(Object item: keeperLinks){
			DocumentItem doc=(DocumentItem)item;
			if(historySize<=20){ // only the last 20 items are stored
				strBuf.append("<settingchar>");
				strBuf.append("<id>"+histItem+"</id>");
				strBuf.append("<value>"+TextNode.escapeHtml(doc.toXmlString())+"</value>");
				strBuf.append("</settingchar>");
				histItem++;
			}
			historySize--;
		}
		strBuf.append("<settingint>"); // store the total size of the list
		strBuf.append("<id>200</id>");
		// The number actually written, at most 20.
		strBuf.append("<value>"+(histItem-201)+"</value>");
		strBuf.append("</settingint>");

		strBuf.append("</settings>");
		if(Log.debug)
			Log.logMessage(strBuf.toString());

		// Locked on the server object so this post doesn't interleave with other code
		// synchronizing on it.
		synchronized(server){
			new ImageStatusParser(server.openReader(8, T, strBuf.toString())); // save settings
		}
		if(Log.debug) Log.logMessage("Settings written to server Ok!");
	}

	private HashMap listeners = new HashMap(); // listeners by setting id

	/**
	 * The same listener can be added more than once and is then notified once per registration.
	 * removeListener drops one registration. The listener is returned so the caller can keep it
	 * for removal.
	 */
	public final Callback addListener(int key, Callback listener){
		Integer ID=new Integer(key);
		Vector V=(Vector)listeners.get(ID);
		if(V==null){
			V=new Vector();
			listeners.put(ID, V);
		}
		V.add(listener);
		if(Log.debug)Log.logMessage("UserSettingListener("+key+"): "+V.size()+" listeners");
		return listener;
	}

	public final void removeListener(int key, Callback listener){
		Integer ID=new Integer(key);
		Vector V=(Vector)listeners.get(ID);
		if(V!=null){
			V.remove(listener);
			if(Log.debug)Log.logMessage("UserSettingListener("+key+"): "+V.size()+" listeners");
		}
	}

	public final void clearListeners(){
		settingsHandler.clearListeners();
		listeners.clear();
	}

	/**
	 * Listeners, the user id and the feature flags are kept.
	 */
	public final void clearAll(){
		settings.clear();
		history.clear();
		overrides.clear();
	}

	/**
	 * Any non-zero override counts as true.
	 */
	public final boolean getFlag(int configKey, boolean defValue){
		return getOverride(configKey,defValue?1:0)!=0;
	}

	// ToDo - Clear up method signature confusion - use int value for setting and boolean toggle for flags
	public final int getOverride(int configKey, int defValue){
		Integer ID=new Integer(configKey);
		Object value=overrides.get(ID);
		// A value that isn't an Integer is ignored and the default is returned.
		if(value!=null && value instanceof Integer){
			return ((Integer)value).intValue();
		}else return defValue;
	}

	// ToDo - Clear up method signature confusion - use int value for setting and boolean toggle for flags
	public final String getStringOverride(int configKey, String defValue){
		Integer ID=new Integer(configKey);
		Object value=overrides.get(ID);
		if(value==null)
			return defValue;
		else return value.toString();
	}

	public final boolean getBoolSetting(int settingId, boolean defValue){
		return getIntSetting(settingId,defValue?1:0)!=0;
	}

	// ToDo - Clear up method signature confusion - use int value for setting and boolean toggle for flags
	public final int getIntSetting(int settingId, int defValue){
		Integer ID=new Integer(settingId);
		Object value=settings.get(ID);
		if(value==null){
			value=new Integer(defValue);
			settings.put(ID, value);
		}
		return ((Integer)value).intValue();
	}

	/**
	 * Accepts a Double or its String form, which is how a value comes back after a save and
	 * reload. An unparseable value or another type gives defValue without replacing what is
	 * stored.
	 */
	public final double getDoubleSetting(int settingId, double defValue){
		Integer ID=new Integer(settingId);
		Object value=settings.get(ID);
		if(value==null){
			value=new Double(defValue);
			settings.put(ID, value);
		}
		if(value instanceof Double){
			return ((Double)value).doubleValue();
		}else if(value instanceof String){
			String T=(String)value;
			try{
				double D=Double.valueOf(T).doubleValue();
				return D;
			}catch(NumberFormatException e){
				System.out.println("getSettingDouble: Badly formatted double value: "+T);
				e.printStackTrace();
				return defValue;
			}
		}else{
			System.out.println("getSettingDouble: Error unexpected data type: "+value);
			return defValue;
		}
	}

	public final String getStringSetting(int settingId, String defValue){
		Integer ID=new Integer(settingId);
		Object value=settings.get(ID);
		if(value==null){
			// A null default is neither stored nor saved.
			if(defValue==null) return null;
			value=defValue;
			settings.put(ID, value);
		}
		return value.toString();
	}

	public final boolean isFlagThree(){
		return getBoolSetting(3,false);
	}

	public boolean allowDrag=true, showAnnotations=true, showApproval=true, showCompare=true, allowSeam=true, allowDiff=true, allowLabels=true;
	// Features the server info flags 0x1, 0x2, 0x4, 0x8 and 0x80 may turn off
	public boolean flag1=true, flag2=true, flag4=true, flag8=true, flag128=true;
	public boolean addGlobal=false, sessionMode=true;
	// Offers automatic alignment in the compare view (AlignmentPanel)
	public boolean autoAlign=true;
	// Offers the button that shows or hides the tools panel (option 49)
	public boolean showToolsPanel=true;
	// Folder of the file opened last
	public String lastPath=null;
	// View-only use and editing; together they make an embedded server read-only (CadDocument)
	public boolean viewOnly=false, editEnabled=true;
	// Offers the CAD section of the sidebar (ToolbarUtil) and the seam overlap button (EditToolsPanel)
	public boolean cadEnabled=true, seamOverlapEnabled=true;

	// Set once loadSettings has run; the annotation menu waits for it
	public boolean initialized=false;

	// Level 0-3; values 4-7 denote the same levels at a higher stage
	public Integer levelCode=null;

	/**
	 * For example, levelCode 6 gives level 2 and isHighLevel true, and null gives level 0.
	 */
	public final int getLevel(){ return levelCode!=null?levelCode.intValue()%4:0; };

	public final boolean isHighLevel(){ return levelCode!=null?(levelCode.intValue()>=4):false; }

	public Vector extraSettings=null;

	public final String getUserName(){ return userName; }

	public final boolean isModeOne(){ return mode==1;}
	public final boolean isModeTwo(){ return mode==2;}
	public final boolean isModeThree(){ return mode==3;}
	public final void setMode(int mode){ this.mode=mode;}
	public final void resetMode(){ setMode(0);}

	private void notifyListeners(Integer ID, Object value){
		Object newObj=listeners.get(ID);
		if(newObj==null) return; // no listeners
		Vector V=(Vector)newObj;
		for(Enumeration e=V.elements(); e.hasMoreElements(); ){
			Callback callback=(Callback)e.nextElement();
			callback.accept(value);
		}
	}

	public final boolean setBoolSetting(int settingId, boolean value){
		return setIntSetting(settingId,value?1:0);
	}

	/**
	 * Stores and notifies only when the value differs. Integer 1 and Double 1.0 count as
	 * different. Returns whether it changed.
	 */
	private boolean putSetting(int settingId, Object value){
		Integer ID=new Integer(settingId);
		Object oldValue=settings.get(ID);
		if(oldValue==null||!oldValue.equals(value)){
			settings.put(ID, value);
			notifyListeners(ID, value);
			return true;
		}else return false;
	}

	// ToDo - Clear up method signature confusion - use int value for setting and boolean toggle for flags
	public final boolean setIntSetting(int settingId, int value){
		return putSetting(settingId, new Integer(value));
	}

	public final boolean setDoubleSetting(int settingId, double value){
		return putSetting(settingId, new Double(value)); // double
	}

	private boolean setStringSetting(int settingId, String value){
		return putSetting(settingId, value);
	}

	private void setThirdFlag(boolean value){
		setIntSetting(3,value?1:0);
	}

	public UserSettings(){
		settingsHandler = new UnitConverter(this);
	}

	/**
	 * savedPage moves only when the page changes, so restorePage swaps back and forth: going from
	 * 3 to 7 saves 3, and restoring goes to 3 and saves 7.
	 */
	public final void setPage(int pgNum){
		int curr=getPage();
		if(pgNum!=curr)
			savedPage=curr;
		setIntSetting(105, pgNum);
	}

	public final void restorePage(){
		setPage(savedPage);
	}

	public final int getSavedPage(){ return savedPage; }

	public final int getPage(){ return getIntSetting(105, 0); }

	public final void setStoredUserName(String userNameF){
		if(userNameF!=null)
			setStringSetting(6, userNameF);
	}

	public final String getStoredUserName(){
		return getStringSetting(6, null);
	}

	private static final int WIDTH=114,HEIGHT=115,MAXIMIZED=116;

	public final Dimension getWindowSize(){
		return new Dimension(getIntSetting(WIDTH,800),getIntSetting(HEIGHT,600));
	}

	public final boolean isMaximized(){
		return getBoolSetting(MAXIMIZED,false);
	}

	public final void setWindowSize(Dimension D){
		setIntSetting(WIDTH, D.width);
		setIntSetting(HEIGHT, D.height);
	}

	public final void setMaximized(boolean maximized){
		setBoolSetting(MAXIMIZED, maximized);
	}

	public final void pushHistory(DocumentItem item){
		//First remove item from the stack if it is already in the history
		if(history.contains(item))history.remove(item);
		history.push(item); // add item to the top of the history stack
	}

	// Appends the history items, most recent first, after the existing entries of V
	public final void appendHistory(Vector V){
		// Each insert at the same index pushes the earlier ones back. For example, V=[a] with
		// history h1,h2 (h2 on top) becomes [a,h2,h1].
		if(history!=null){
			int idx=V.size();
			for(Enumeration e=history.elements(); e.hasMoreElements();)
				V.insertElementAt(e.nextElement(), idx);
		}
	}

	public final void clearHistory(){
		history.removeAllElements();
	}

	/**
	 * Lines read as "<id>int<number>" or "<id>string<text>", with the keyword matched in any case:
	 * "114int800", "6stringAnn". "string" is checked first. The id must lead with no spaces. Bad
	 * lines are logged and skipped, and listeners hear about changed values.
	 */
	public final void loadSettings(Vector V){
		if(V!=null)
			for(Enumeration e=V.elements(); e.hasMoreElements(); ){
				boolean invalidLine=false;
				String Line=(String)e.nextElement();
				String T=Line.toLowerCase();
				int x1=T.indexOf("int"), x2=T.indexOf("string");
				try{
					if(x2>0){ // we have a String value
						setStringSetting(Integer.valueOf(Line.substring(0,x2)).intValue(),
										Line.substring(x2+"string".length()));
					}else if(x1>0){ // we have only have an integer value on this line
						setIntSetting(Integer.valueOf(Line.substring(0,x1)).intValue(),
										Integer.valueOf(Line.substring(x1+"int".length())).intValue());
					}else{ invalidLine=true; }
				}catch(NumberFormatException n){invalidLine=true;}
				if(invalidLine){
					Log.logMessage("Ignoring badly formatted User Preference: "+Line);
				}
			}
		initialized = true;
	}
}
