/*
 * Turns a WBXML-encoded JCL document into an ordered list of pages, shows one page at a time, and
 * maps the user's commands to navigation. The constructor works out a base directory, then
 * parseJCL reads the root element and builds each child into a KBasicForm, a ContentHandler loaded
 * by class name, or an error form. While form bodies are parsed, each child gets a DataElement in
 * dataCollection, which ties items and commands to href, cref, key and option values.
 * onCommandAction finds the element for a command, validates the data, and moves on through
 * gotoUrl and normalizePath. dataCollection.currentPage is shared state: parsing sets it to the
 * page being built, and show and the command handlers later use it as the page on screen.
 */
package jcl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import joca.ContentHandler;
import joca.FormFactory;
import joca.Joca;

import kui.KBasicForm;
import kui.KChoiceGroup;
import kui.KCommandListener;
import kui.KDebug;
import kui.KDisplay;
import kui.KForm;
import kui.KGauge;
import kui.KImage;
import kui.KItem;
import kui.KStringItem;
import kui.KStyle;
import kui.KTabItem;
import kui.KTextField;

import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParserException;

import lanbenex.Expression;
import lanbenex.Registry;
import lanbenex.Tools;

/**
 * Listens for commands from the forms it builds, and runs as a thread that waits for the
 * document-level timeout.
 */
public final class JclPage implements KCommandListener , Runnable {


    /**
     * Maps a page's id attribute to its Integer index in forms. parseJCL fills it only for pages
     * that produced a handler, and show reads it.
     */
    public Hashtable formIds = new Hashtable ();


    /**
     * Holds pages in document order, so an index here is the same number as
     * dataCollection.currentPage. An element is a KBasicForm, a ContentHandler, or an error form
     * built by FormFactory.
     */
    private final Vector forms = new Vector ();


    /**
     * Holds one DataElement for every child tag of every form body, including ones that never
     * become visible items. Commands are looked up here and data is validated here.
     */
    private final DataCollection dataCollection = new DataCollection();


    /**
     * The display content saved before the "Invalid data" form is shown. The next negative command
     * restores it and clears it.
     */
    private Object backPage;


    /**
     * The path given to the constructor, possibly null. It is the key used in JclBrowser.pageCache
     * and the prefix for "#" references.
     */
    private final String url;

    /**
     * Will contain a list of loaded images. If you use this member, you must take special care
     * to moderate access to this member from different threads.
     */
    public Hashtable newImages;

    /**
     * A directory prefix with no trailing slash, joined to relative paths by normalizePath. The
     * root "base" attribute replaces the value taken from the path.
     */
    private String base;

    /**
     * Set again by every parsed form body, so the last form's attribute wins.
     */
    private boolean asyncImageLoading;

    /**
     * The "followup" attribute read together with "timeout". It may be null, and then an expired
     * timeout opens nothing.
     */
    private String timeoutUrl;
    /**
     * An absolute deadline in milliseconds. It is static, so a later page with a timeout
     * overwrites it for every running watcher thread.
     */
    public static long timeout;


    /**
     * base comes from the path before parsing because normalizePath uses it during parsing. For
     * example "/a/b/p.jcl" gives "/a/b", "/p.jcl" gives "" (so "x.png" becomes "/x.png"), and
     * "p.jcl" with no slash keeps the whole path.
     */
    public JclPage (final String path, final byte[] data) throws IOException, XmlPullParserException {
        super ();
        url = path;
        if (path == null) {
            base = "/";
        } else {
            final int cut = path.lastIndexOf ('/');
            base = cut == -1? path: path.substring (0, cut);
        }
        parseJCL (data);
    }


    /**
     * A clear notification is matched by its source item. Other commands are matched by the
     * Command object itself, because soft keys store their Command as the element's item.
     */
    public void onCommandAction (final Command command, final Object source) {
        if (command == KCommandListener.NOTIFY_CLEAR) {
            final DataElement cmdElement = dataCollection.findItem (source);
            onClearCommandAction (command, source, cmdElement);
        } else {
            final DataElement cmdElement = dataCollection.findItem (command);
            if (KDisplay.isPositiveCommand (command)) {
                onPositiveCommandAction (command, source, cmdElement);
            } else {
                onNegativeCommandAction (command, source, cmdElement);
            }
        }
    }

    /**
     * Only an element's cref is followed. A clear with no matching element does nothing.
     */
    private void onClearCommandAction (final Command command, final Object source, final DataElement cmdElement) {
        if (cmdElement != null && cmdElement.cref != null) {
            gotoUrl (cmdElement.cref);
        }
    }


    /**
     * Precedence is a pending error page first, then the element's href, then the general back
     * handling in Joca.
     */
    private void onNegativeCommandAction (final Command cmd, final Object source, final DataElement cmdElement) {
        if (backPage != null) {
            Joca.getKDisplay ().setCurrent (backPage);
            backPage = null;
        } else if (cmdElement != null && cmdElement.href != null) {
            gotoUrl (cmdElement.href);
        } else {
            Joca.goBack (cmd);
        }
    }


    /**
     * If the command maps to no element with an href, the focused item of the current form stands
     * in, provided that page is a KBasicForm. After validation passes, the order is: href, then
     * the selected tab's link, then submitId, then the next page. With three pages, page 1 goes to
     * "#2" and page 2 goes to "/".
     */
    private void onPositiveCommandAction (final Command cmd, final Object source, DataElement focusElement) {
        if (focusElement == null || focusElement.href == null) {
            final Object currentObject = forms.elementAt (dataCollection.currentPage);
            final KForm currentForm = currentObject instanceof KBasicForm ? (KForm) currentObject :null;
            if (currentForm != null) {
                final KItem focussedItem = currentForm.getFocussedItem ();
                if (focussedItem instanceof KTextField) {
                    ((KTextField)focussedItem).cursorX = 0;
                }
                focusElement = dataCollection.findItem (focussedItem);
            }
        }

        // A non-null result is problem text to show the user. Navigation stops and this page stays
        // put.
        final String problems = dataCollection.validate ();
        if (problems != null) {
            // Saved so that the Back command of the error form returns here through
            // onNegativeCommandAction.
            backPage = Joca.getKDisplay ().getCurrent ();
            Joca.getKDisplay ().setCurrent (
                    FormFactory.createForm (Joca.getKDisplay (),
                            "Invalid data", null,
                            null,
                            problems,
                            this,
                            Joca.cmdBack,
                            null));
        } else {
            if (focusElement != null) {
                if (focusElement.href != null) {
                    gotoUrl (focusElement.href);
                    return;
                }
                if (focusElement.item instanceof KTabItem) {
                    final KTabItem ti = (KTabItem) focusElement.item;
                    // Only Command.OK calls prepaireTabSwitch before the selected tab's link is
                    // followed.
                    if (cmd.getCommandType () == Command.OK) {
                        ti.prepaireTabSwitch ();
                    }
                    // tabs holds one href per option in document order, so selectedIndex picks the
                    // link of the chosen tab.
                    gotoUrl ((String) ti.tabs.elementAt (ti.selectedIndex));
                    return;
                }
                // The element's key is stored under "submitId" and validate runs again so the
                // collection picks up the new value before the next page opens.
                if (focusElement.key != null) {
                    dataCollection.set ("submitId", focusElement.key);
                    dataCollection.validate ();
                }
            }
            if (dataCollection.currentPage < forms.size () - 1) {
                gotoUrl ("#" + Integer.toString (dataCollection.currentPage + 1));
            } else {
                gotoUrl ("/");
            }
        }
    }


    /**
     * Registers this page in pageCache under url only while Joca.gotoUrl runs, and only if no
     * entry was there. An entry that already existed is left in place afterwards.
     */
    private void gotoUrl (String path) {
        boolean tmp = false;
        if (JclBrowser.pageCache.get(url) == null) {
            JclBrowser.pageCache.put(url, this);
            tmp = true;
        }
        Joca.gotoUrl (normalizePath( path), false);
        if (tmp) {
            JclBrowser.pageCache.remove(url);
        }
    }


    private String normalizePath (final String path) {
        if (path.charAt(0) == '#') {
            return url+path;
        }
        if (path.charAt(0) == '/') {
            return path;
        }
        final int cut = path.indexOf(':');
        if (cut > 0 && cut < 6) {    // e.g. "http:..." or "file:..."
            return path;
        }
        return base+"/"+path;
    }

	/**
	 * Polls until the static deadline passes, reading it again on every turn. After it passes, the
	 * thread keeps waiting in steps of about 100 ms while Joca.waitScreen is set, then follows
	 * timeoutUrl at most once and ends.
	 */
	public void run () {
		while (true) {
            long remain = timeout - System.currentTimeMillis ();
            if (remain <= 0) {
                remain = 0;
                if (!Joca.waitScreen) {
                    // A timeout without a followup ends with nothing to open.
                    if (!Tools.isNullOrEmptyString (timeoutUrl))
                        Joca.gotoUrl(normalizePath(timeoutUrl), false);
                    break;
                }
            }
            // Sleeping remain % 1000 + 100 wakes just after each whole second. For example, 2500
            // ms left sleeps 600 ms, then the next turns sleep about 1000 ms each.
            Tools.sleep (remain % 1000 + 100);
		}
	}


	/**
	 * An empty subpage means page 0. Otherwise an id from formIds is tried first, then a number,
	 * and text that is neither logs an error and falls back to 0. back chooses NOTIFY_BACK instead
	 * of NOTIFY_SHOW, which only ContentHandler pages receive.
	 */
	public void show (final String subpage, boolean back) {
        if (subpage.length () == 0) {
            dataCollection.currentPage = 0;
        } else {
            final Integer idx = (Integer) formIds.get (subpage);
            try {
                dataCollection.currentPage = (idx == null? Integer.parseInt (subpage): idx.intValue ());
            } catch (NumberFormatException e) {
                KDebug.error ("Using default page index 0 because of: "+e, e);
                dataCollection.currentPage = 0;
            }
        }

		final Command notification = back ? KCommandListener.NOTIFY_BACK : KCommandListener.NOTIFY_SHOW;
		Object page = null;
		try {
			// An index out of range throws and leaves page null. That falls through to the
			// exception below unless a timeout followup is set, in which case nothing is shown.
			page = forms.elementAt (dataCollection.currentPage);
		} catch (RuntimeException re) {}

        // Tested before KBasicForm, so a page that is both is driven as a ContentHandler.
        if (page instanceof ContentHandler) {
			((ContentHandler) page).onCommandAction (notification, null);

		} else if (page instanceof KBasicForm) {
            Joca.getKDisplay ().setCurrent (page);

		} else if (Tools.isNullOrEmptyString (timeoutUrl)) {
			throw new RuntimeException ("Do not know how to handle: "+page);
		}
	}


    /**
     * Reads the form's own attributes first, then each child tag up to the form's end tag. Every
     * child gets a DataElement, but only KItems without flag bit 4 are appended. The parser must
     * start on the form's START_TAG and ends on its END_TAG.
     */
    private KForm parseFormBody (final WbxmlParser xr, final KBasicForm form)
                                                        throws IOException, NumberFormatException, XmlPullParserException {
        if ("top".equals (xr.getAttributeValue (null, "valign"))) {
            form.bCenterVertical = false;
        }
        final boolean showNoPopup = "false".equals (xr.getAttributeValue (null, "showPopup"));
        form.setPopupAllowed (!showNoPopup );

        final boolean asyncImageLoading = "true".equals (xr.getAttributeValue (null, "asyncImageLoading"));
        setAsyncImageLoading (asyncImageLoading);

        final Hashtable attr = new Hashtable ();
        for (int i = 0; i < xr.getAttributeCount (); i++) {
            final String attrName = xr.getAttributeName (i);
            // Every attribute whose name begins with 's' goes to KStyle.applyStyle, so "showPopup"
            // is passed on as well.
            if (attrName.charAt (0) == 's') {    // style attributes start with 's'
                attr.put (xr.getAttributeName (i), xr.getAttributeValue (i));
            }
        }
        KStyle.applyStyle (attr, form);

        // ContentHandler forms keep their own command handling. Plain forms report to this page.
        if (!(form instanceof ContentHandler)) {
            form.setCommandListener (this);
        }

        // Only the first child marked focused="true" takes the focus.
        boolean hasFocus = false;
        while (xr.nextTag () != WbxmlParser.END_TAG) {
            final String name = xr.getName ();
            final boolean focused = "true".equals (xr.getAttributeValue (null, "focused"));
            final String id = xr.getAttributeValue (null, "id");
            Object label = xr.getAttributeValue (null, "clabel");
            // A "clabel" becomes an Expression evaluated against dataCollection and takes
            // precedence over a plain "label" string. That is why label is typed as Object.
            label = (label == null? xr.getAttributeValue (null, "label"): new Expression ((String) label, dataCollection));
            final String layout = xr.getAttributeValue (null, "layout");
            final String style = xr.getAttributeValue (null, "style");
            final String focus = xr.getAttributeValue (null, "focus");
            // An img tag takes its picture from "src", while other tags use an "img" attribute.
            String img = xr.getAttributeValue (null, "img".equals (name)? "src": "img");
            final String w = xr.getAttributeValue (null, "w");
            final String cacheValue = img == null? null: xr.getAttributeValue (null, "cache");

            // Added to dataCollection before the tag's type is known, so even skipped unknown tags
            // have an element. Its flags are filled in first because the select and input branches
            // test bit 8.
            final DataElement element = new DataElement (id, null, null);

            String flags = xr.getAttributeValue (null, "flags");
            if (flags != null) {
                flags = flags.trim ();
                if (flags.length () > 0) {
                    element.flags = Integer.parseInt (flags.trim ());
                }
            }
            dataCollection.addElement (element);

            // nextText reads the tag's text and leaves the parser on its END_TAG, which the check
            // at the end of the loop expects.
            if (name.equals ("a") || name.equals ("p") || name.equals ("button") || name.equals ("li") || name.equals ("img") || name.equals ("hr")) {
                element.href = xr.getAttributeValue (null, "href");
                element.cref = xr.getAttributeValue (null, "cref");
                final String align = xr.getAttributeValue (null, "align");
                int appearanceMode = 0;
                if (name.equals ("button")) {
                    appearanceMode = 3;
                } else if (name.equals ("li")) {
                    appearanceMode = 4;
                    if (label == null) {
                        label = "*";
                    }
                } else if (name.equals ("a")) {
                    if (label == null) label = ">";
                } else if (name.equals ("hr")) {
                    appearanceMode = 9;
                }
                final KItem si = new KStringItem (
                        label,
                        xr.nextText(),
                        appearanceMode);
                if (name.equals ("img")) {
                    si.align = 1;
                } else if (name.equals ("hr")) {
                    si.relativeWidth = 90;  // 90%, default value
                    if (w != null && w.length () > 0) {
                        si.relativeWidth = Integer.parseInt (w);
                    }
                }
                element.item = si;
                // A plain "p", "li", "img" or "hr" responds to select only when it has an href. An
                // "a" or "button" always does.
                if (element.href != null || name.equals("a") || name.equals("button")) {
                    si.setDefaultCommand (KForm.SELECT_COMMAND);
                }
                if (align != null && !"".equals (align)) {
                    // An explicit align attribute replaces the default of 1 set for img.
                    si.align = Integer.parseInt (align);
                }

            } else if (name.equals ("tab")) {
                final KTabItem ti = new KTabItem ("true".equals (xr.getAttributeValue (null, "fixed")));
                element.item = ti;
                if (label != null) {
                    ti.setLabel(label);
                }
                final String sel = xr.getAttributeValue (null, "selected");
                if (sel != null && sel.length () > 0) {
                    final int index = Integer.parseInt (sel);
					ti.selectedIndex = index;
					ti.highlightedIndex = index;
					ti.focusIndex = index;
                }
				final Vector links = new Vector ();
				final Vector labels = new Vector ();
                // Each option must be an empty <option> carrying href and label. links and labels
                // stay parallel, with index i describing tab i.
                while (xr.nextTag () != WbxmlParser.END_TAG) {
					xr.require (WbxmlParser.START_TAG, null, "option");
					links.addElement (xr.getAttributeValue (null, "href"));
					labels.addElement (xr.getAttributeValue (null, "label"));
                    xr.nextTag ();
                    xr.require (WbxmlParser.END_TAG, null, "option");
                }
				ti.tabs = links;
                ti.labels = labels;

            } else if (name.equals ("calc")) {
                // The tag's text is the expression, evaluated against dataCollection.
                element.item = new KStringItem (label,
                                               new Expression (xr.nextText (), dataCollection),
                                               4);

            } else if (name.equals ("gauge")) {
                // value and max are required. A missing one reaches parseInt as null and throws
                // NumberFormatException.
                final int value = Integer.parseInt (xr.getAttributeValue (null, "value"));
                final int max = Integer.parseInt (xr.getAttributeValue (null, "max"));
                element.item = new KGauge (label, value, max);
                skipSubTree (xr);

            } else if (name.equals ("lsk") || name.equals ("rsk")) {
                // Defaults: "rsk" gets the continue label and cancel "false", which makes an OK
                // command. "lsk" gets the back label and cancel "true", which makes a BACK
                // command. The Command is not a KItem, so it is added to the form's commands
                // instead of its items.
                if (label == null) {
                    label = ("rsk".equals (name)? Joca.getI18n ("continue.cmd"): Joca.getI18n ("back.cmd"));
                }
                String cancel = xr.getAttributeValue (null, "cancel");
                if (cancel == null) {
                    cancel = ("rsk".equals (name)? "false": "true");
                }
                final Command cmd = new Command ((String) label, "true".equals (cancel)? Command.BACK: Command.OK, 0);
                element.item = cmd;
                element.href = xr.getAttributeValue (null, "href");
                form.addCommand (cmd);
                skipSubTree (xr);   // child elements are ignored

            } else if (name.equals ("select")) {
                final Vector texts = new Vector ();
                final Vector values = new Vector ();
				String type = xr.getAttributeValue (null, "type");
                final StringBuffer selected = new StringBuffer ();

                // The stored value is wrapped in commas so an option matches only a whole
                // comma-separated token. For example, stored "a,bb" gives ",a,bb,", which contains
                // ",bb," but not ",b,".
                final String storedVal = (element.flags & 8) != 0
                                         ? "," + Registry.get (element.key, null) + ","
                                         : null;

                while (xr.nextTag () != WbxmlParser.END_TAG) {
                    xr.require (WbxmlParser.START_TAG, null, "option");
                    String value = xr.getAttributeValue (null, "value");    // will be null, if not specified
                    boolean sel = "true".equals (xr.getAttributeValue (null, "selected"));
                    final String text = xr.nextText ();
					texts.addElement (text);
                    if (value == null) value = text;    // use text, if no value is specified

                    if (storedVal != null && storedVal.indexOf ("," + value + ",") != -1) {
                        sel = true; // value has already been selected previously
                    }

                    // One 't' or 'f' per option, in option order, so index i here matches
                    // textArr[i].
                    selected.append (sel? 't': 'f');
                    values.addElement (value);
                }

				final String[] textArr = new String[texts.size ()];
				final String[] valueArr = new String[values.size ()];
				for (int i = 0; i < textArr.length; i++) {
					textArr[i] = (String) texts.elementAt (i);
                    valueArr[i] = (String) values.elementAt (i);
				}
                // Zero options also falls to the default case, type "4".
                if (type == null || type.equals("")) {
					// if not specified, ...
                    switch (values.size ()) {
                        case 1: type = "2"; break;  // MULTIPLE, for a checkbox-style input field
                        case 2: type = "1"; break;  // EXCLUSIVE, for a switch-style input field
                        default: type = "4";        // POPUP
                    }
                }
                final KChoiceGroup choice = new KChoiceGroup (
						label,
						Integer.parseInt (type),
						textArr);
                // Every option marked 't' is passed to setSelectedIndex, working from the last
                // option back to the first.
                for (int i = selected.length () - 1; i >= 0; i--) {
                    if (selected.charAt (i) == 't') {
                        choice.setSelectedIndex (i, true);
                    }
                }
                element.item = choice;
                // options keeps the submitted values parallel to the displayed texts.
                element.options = valueArr;

            } else if (name.equals ("input")) {
                final String type = xr.getAttributeValue (null, "type");
                final String len = xr.getAttributeValue (null, "len");
                String value = xr.getAttributeValue (null, "value");

                if ((value == null || "".equals (value)) && (element.flags & 8) != 0) {
                    // flag "restore value"
                    value = Registry.get (element.key, null);
                }
                // A missing or empty len gives 30 characters, and a missing type gives 0.
                element.item = new KTextField (label, value, len == null || "".equals (len)? 30: Integer.parseInt (len), type == null? 0: Integer.parseInt (type));

                final String mode = xr.getAttributeValue (null, "mode");
                if (mode != null && !"".equals (mode)) {
                    ((KTextField) element.item).mode = Integer.parseInt (mode);
                }

                element.askSaveId = xr.getAttributeValue (null, "askSaveId");

                skipSubTree (xr);

            } else if (name.equals ("textarea")) {
                final String type = xr.getAttributeValue (null, "type");
                final String len = xr.getAttributeValue (null, "len");
                final String mode = xr.getAttributeValue (null, "mode");
                String value = xr.nextText ();
                // nextText has consumed the text, so the parser must now be on </textarea>.
                xr.require (WbxmlParser.END_TAG, null, "textarea");

                if ((value == null || "".equals (value)) && (element.flags & 8) != 0) {
                    // flag "restore value"
                    value = Registry.get (element.key, null);
                }

                // A missing or empty len gives 2000 characters. The type is always combined with
                // 0x4000.
                element.item = new KTextField (label, value, len == null || "".equals (len)? 2000: Integer.parseInt (len), 0x4000 | (type == null? 0: Integer.parseInt (type)));
                if (mode != null && !"".equals (mode)) {
                    ((KTextField) element.item).mode = Integer.parseInt (mode);
                }

            } else {            // unknown, ignore the sub-tree
                skipSubTree (xr);
            }

            KItem item;
            // Commands and elements with flag bit 4 stay in dataCollection but are not placed on
            // the form.
            if (element.item instanceof KItem && (element.flags & 4) == 0) {
                item = (KItem) element.item;

                if (img != null) {
                    int imgRows = 1;
                    int plainImgIdx = 0;
                    int focussedImgIdx = 0;
                    int pressedImgIdx = 0;
                    // A '#' suffix has the form "#plain,focused,pressed/rows". For example
                    // "i.png#0,1,2/3" gives indices 0, 1 and 2 with 3 rows, and "i.png#2/4" uses 2
                    // for all three states. A '#' must be followed by '/'.
                    final int cut = img.indexOf('#');
                    if (cut != -1) {
                        final int cut2 = img.indexOf('/', cut+1);
                        final String[] indices = Tools.split (img.substring (cut+1, cut2), ',');
                        imgRows = Integer.parseInt (img.substring (cut2+1));
                        plainImgIdx = Integer.parseInt (indices[0]);
                        focussedImgIdx = (indices.length > 1? Integer.parseInt (indices[1]) : plainImgIdx);
                        pressedImgIdx = (indices.length > 2? Integer.parseInt (indices[2]) : focussedImgIdx);
                        img = img.substring (0, cut);
                    }
                    img = normalizePath (img);
                    if (img.startsWith("/client/selectedOffer.png")) {
                        item.setImage( Joca.getKDisplay().imgAppLogo);
                    } else {
                        // Loading is handed to JclBrowser together with the item, width and cache
                        // value.
                        JclBrowser.requestImage (this, img, w, item, cacheValue);
                    }
                    // The grid settings are applied to whatever image the item holds right now.
                    item.setImage (item.getImage (), 1, imgRows, plainImgIdx, focussedImgIdx, pressedImgIdx);
                }
                if (layout != null && layout.length () > 0) {
                    item.setLayout (Integer.parseInt (layout));
                }
                form.append (item);
                if (focused && !hasFocus) {
                    hasFocus = true;
                    // The index of the item just appended.
                    form.setFocusIndexForced (form.size ()-1);
                }
                // Slot 0 takes the "style" attribute and slot 1 takes "focus". Content and label
                // each parse the same string with the modes 0 and 2.
                if (style != null) {
                    item.setContentStyle (0, KStyle.parseStyle (style, item.getContentStyle (0), 0));
                    item.setLabelStyle   (0, KStyle.parseStyle (style, item.getLabelStyle   (0), 2));
                }
                if (focus != null) {
                    item.setContentStyle (1, KStyle.parseStyle (focus, item.getContentStyle (1), 0));
                    item.setLabelStyle   (1, KStyle.parseStyle (focus, item.getLabelStyle   (1), 2));
                }
            }

            // Every branch above must leave the parser on this child's END_TAG, otherwise require
            // throws.
            xr.require (WbxmlParser.END_TAG, null, name);
        }
        return form;
    }


    /**
     * The root must be <jcl>. A trailing slash on "base" is dropped, and a "timeout" in seconds
     * becomes a deadline that starts a watcher thread. Before each child is parsed, currentPage is
     * set to forms.size() so that code working during parsing sees the index of the page being
     * built.
     */
    private void parseJCL (byte[] data) throws XmlPullParserException, IOException {
        String s;
        final WbxmlParser xr = new WbxmlParser ();
        xr.setFeature ("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        xr.setInput( new ByteArrayInputStream(data), null);
        xr.nextTag ();
        xr.require (WbxmlParser.START_TAG, null, "jcl");

        s = xr.getAttributeValue (null, "base");
        if (s != null) {
            base = ((s.endsWith ("/"))? s.substring (0, s.length ()-1): s);
        }
        s = xr.getAttributeValue (null, "timeout");
        if (s != null) {
            // For example, timeout="5" gives a deadline of now plus 5000 ms. Every document with a
            // timeout starts a new thread.
            timeout = System.currentTimeMillis () + 1000 * Long.parseLong (s);
            timeoutUrl = xr.getAttributeValue (null, "followup");
            new Thread (this).start ();
        }

        while (xr.nextTag () == WbxmlParser.START_TAG) {
            final String name = xr.getName ();
            final String id = xr.getAttributeValue (null, "id");
            dataCollection.currentPage = forms.size ();
            Object handler = null;

            final String title = xr.getAttributeValue (null,"title");
            final String bgImageName = xr.getAttributeValue (null,"bg");
            final String iconImageName = xr.getAttributeValue (null,"icon");
            final String iconW = xr.getAttributeValue (null,"w");
            final String cacheValue = xr.getAttributeValue (null,"cache");

            if ("form".equals (name)) {
                handler = parseFormBody (xr, new KBasicForm (null));

            } else if ("prop".equals(name)) {
                final String key = xr.getAttributeValue (null, "n");
                final String value = xr.getAttributeValue (null, "v");
                final String nonPersistent = xr.getAttributeValue (null, "t");
                boolean bPersistent = true;
                if (nonPersistent != null && nonPersistent.toLowerCase ().compareTo ("true") == 0) {
                    bPersistent = false;
                }
                Joca.setProperty (key, value, bPersistent);
                skipSubTree (xr);

            } else if ("v".equals (name)) {
                skipSubTree (xr);

            } else {
                // When loading fails, an error form takes the page slot directly. handler stays
                // null, so that slot gets no id, title or images.
                try {
                    handler = createHandler (name, this, xr, dataCollection);
                } catch (Exception e) {
                    String message = xr.getAttributeValue (null, "instantiationErrorText");
                    if (message == null) {
                        message = e.toString ();
                    }
                    forms.addElement (FormFactory.createForm (Joca.getKDisplay (), "Error", null, null,
                                                              message,
                                                              this, Joca.cmdBack, null));
                }
                // A handler may already have read its subtree up to the END_TAG. Otherwise the
                // rest is skipped so the check below holds.
                if (xr.getEventType () != WbxmlParser.END_TAG) {
                    skipSubTree (xr);   // skip whatever the handler has not consumed
                }
            }

            if (handler != null) {
                forms.addElement (handler);

                // Title, background and icon apply only to KBasicForm handlers. The background
                // width is "100", and the icon width is iconW, else "100" without a title or "8"
                // with one.
                if (handler instanceof KBasicForm) {
                    final KForm form = (KForm) handler;
                    if (title != null) {
                        form.setTitle (title);
                    }
                    if (bgImageName != null) {
                        JclBrowser.requestImage (this, normalizePath (bgImageName), "100",
                                                 new KForm[] {form},
                                                 cacheValue);
                    }
                    if (iconImageName != null) {
                        JclBrowser.requestImage (this, normalizePath (iconImageName),
                                                 iconW != null? iconW: (title == null? "100": "8"),
                                                 form,
                                                 cacheValue);
                    }
                }
                if (id != null) {
                    // The id maps to the index of the handler just appended.
                    formIds.put (id, new Integer (forms.size ()-1));
                }
            }

            xr.require (WbxmlParser.END_TAG, null, name);
        }
        // Parsing leaves currentPage at the last page, so it is reset before the first show.
        dataCollection.currentPage = 0;
        Registry.flush ();
    }


    /**
     * Must start on a START_TAG and stops on its matching END_TAG. For <a><b/></a> the level goes
     * 1, 2, 1, 0, and the parser ends on </a>, which the callers' require checks then accept.
     */
    public static void skipSubTree (final WbxmlParser xr) throws IOException, XmlPullParserException {
        xr.require (WbxmlParser.START_TAG, null, null);
        int level = 1;
        switch (xr.next ()) {
            case WbxmlParser.START_TAG:
                level++;
                break;
            case WbxmlParser.END_TAG:
                level--;
                break;
            default:
                break;
        }
        while (level > 0) {
            switch (xr.next ()) {
                case WbxmlParser.START_TAG:
                    level++;
                    break;
                case WbxmlParser.END_TAG:
                    level--;
                    break;
                default:
                    break;
            }
        }
    }


    public boolean isAsyncImageLoading () {
        return asyncImageLoading;
    }


    /**
     * Called from parseFormBody for every form, so the value from the last parsed form is the one
     * that stays.
     */
    public void setAsyncImageLoading (final boolean asyncImageLoading) {
        this.asyncImageLoading = asyncImageLoading;
    }


    public String getUrl () {
        return url;
    }


    /**
     * The class name is "handler." plus the tag name with its first letter in upper case, for
     * example "chart" gives "handler.Chart". The class needs a no-argument constructor. The parser
     * passed to setContext is still on the tag's START_TAG, so the handler may read its subtree.
     * Any failure is printed and thrown again as a RuntimeException, which parseJCL catches.
     */
    private static ContentHandler createHandler (final String name, final JclPage page, final WbxmlParser xr, final DataCollection dataCollection) {
        try {
            final String handlerName = "handler."+Character.toUpperCase (name.charAt (0))+name.substring (1);
            final Class handlerClass = Class.forName (handlerName);
            final ContentHandler handler = (ContentHandler) handlerClass.newInstance ();
            handler.setContext (page, xr, dataCollection);
            return handler;
        } catch (Exception e) {
            e.printStackTrace ();
            throw new RuntimeException (e.toString ());
        }
    }


    /**
     * Attaches the given image to every object registered for the given URL.
     *
     * @param imageURL the URL of the image
     * @param image    the image to place
     */
    public void placeImageOnPage (String imageURL, final KImage image) {
        // The table is created on first use, so newImages stays null until an image arrives.
        if (newImages == null) {
            newImages = new Hashtable ();
        }

        Vector images = (Vector) newImages.get (imageURL);
        // If no list is registered for the URL, an empty one is stored and nothing is attached.
        if (images == null) {
            images = new Vector ();
            newImages.put (imageURL, images);
        }
        for (int i = 0; i < images.size (); i++) {
            Tools.attachImageToObject (image, images.elementAt (i));
        }
    }

}
