/*
 * Holds the global table of screen element styles and builds new styles from definition strings.
 * The static block gives every entry a default and then overlays the built-in definitions;
 * applyStyle later overlays "s<n>" attributes on this table or on a form's own styles. parseStyle
 * never changes its base and always returns a copy, so replacing an entry leaves earlier holders
 * of the old object with the old values.
 */
package kui;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Colours, font and alignment of one kind of screen element. The global table and every form's
 * own table have 25 entries: 0 screen, 1/2 text plain/focused, 3 title bar, 4 soft keys, 5/6
 * label plain/focused, 7/8 button, 9/10 list item, 11 wait screen, 12 rule, 13 to 23 free, 24 popup.
 * <p>
 * A definition is a list of key:value pairs separated by ';': c text colour, bg background
 * colour, fr frame colour (colours in hex, 0 for none), fn font (KFont index: style bits plus
 * size 0 medium, 8 small, 16 large), a alignment (Graphics LEFT 4, HCENTER 1, RIGHT 8).
 */
public final class KStyle {

	public static final int STYLE_COUNT= 25;

	private static final KStyle[] styles= new KStyle[STYLE_COUNT];

	private static final KFont fonts= new KFont();

	public int color;
	/**
	 * -1 means no background, and fill then draws nothing; frameColor works the same way.
	 */
	public int background= -1;
	public int frameColor= -1;
	public int font;
	public int align= Graphics.LEFT;

	static {
		for (int i= 0; i < STYLE_COUNT; i++) {
			styles[i]= new KStyle();
		}
		set(0, "bg:ffffff");
		set(2, "bg:c8dcff");
		set(3, "c:ffffff;bg:204080;fn:1;a:1");
		set(4, "c:ffffff;bg:204080;fn:1");
		set(5, "c:404040;fn:9");
		set(6, "c:404040;fn:9;bg:c8dcff");
		set(7, "bg:e0e0e0;fr:808080;a:1");
		set(8, "bg:c8dcff;fr:204080;a:1");
		set(10, "bg:c8dcff");
		set(11, "bg:ffffff;fr:204080;a:1");
		set(12, "c:808080");
		set(24, "bg:ffffe0;fr:000000;a:1");
	}

	private static void set(int n, String def) {
		styles[n]= parseStyle(def, styles[n], 0);
	}

	public Font getFontIndex() {
		return fonts.getFont(font);
	}

	public void fill(Graphics g, int x, int y, int w, int h) {
		if (background != -1) {
			g.setColor(background);
			g.fillRect(x, y, w, h);
		}
	}

	public void frame(Graphics g, int x, int y, int w, int h) {
		if (frameColor != -1) {
			g.setColor(frameColor);
			// Width and height less one keep the outline inside the w by h box.
			g.drawRect(x, y, w-1, h-1);
		}
	}

	public static KStyle getStyle(int n) {
		return styles[n];
	}

	/**
	 * Returns a new style: base changed by def. Mode 0 is for content, mode 2 for labels and
	 * forms, which take no alignment.
	 */
	public static KStyle parseStyle(String def, KStyle base, int mode) {
		// A fresh copy, so the base style stays unchanged.
		KStyle s= new KStyle();
		s.color= base.color;
		s.background= base.background;
		s.frameColor= base.frameColor;
		s.font= base.font;
		s.align= base.align;
		if (def == null) {
			return s;
		}
		String[] pairs= lanbenex.Tools.split(def, ';');
		for (int i= 0; i < pairs.length; i++) {
			int cut= pairs[i].indexOf(':');
			// A pair without ':' is skipped and an unknown key is ignored; a malformed number
			// throws NumberFormatException.
			if (cut == -1) {
				continue;
			}
			String key= pairs[i].substring(0, cut).trim();
			String value= pairs[i].substring(cut+1).trim();
			if (key.equals("c")) {
				// Text colour is parsed directly, so "0" means black here, while bg and fr take
				// "0" as none: "c:0;bg:0" gives color 0 and background -1.
				s.color= Integer.parseInt(value, 16);
			} else if (key.equals("bg")) {
				s.background= parseColor(value);
			} else if (key.equals("fr")) {
				s.frameColor= parseColor(value);
			} else if (key.equals("fn")) {
				s.font= Integer.parseInt(value);
			} else if (key.equals("a") && mode != 2) {
				s.align= Integer.parseInt(value);
			}
		}
		return s;
	}

	private static int parseColor(String value) {
		return value.equals("0") ? -1 : Integer.parseInt(value, 16);
	}

	/**
	 * Applies the "s<n>" entries of attr: to the global table with a null form, else to that
	 * form's own styles. Other keys are ignored.
	 */
	public static void applyStyle(Hashtable attr, KForm form) {
		for (Enumeration e= attr.keys(); e.hasMoreElements();) {
			String key= (String) e.nextElement();
			int n= styleIndex(key);
			if (n == -1) {
				continue;
			}
			String def= (String) attr.get(key);
			if (form == null) {
				set(n, def);
			} else {
				// The form's current style is the base, so only the given keys change.
				form.setStyle(n, parseStyle(def, ((KBasicForm) form).getStyle(n), 0));
			}
		}
	}

	private static int styleIndex(String key) {
		// Accepts 's' with one or two digits below STYLE_COUNT: "s7" gives 7 and "s24" gives 24,
		// while "s25", "sx" and "s100" give -1.
		if (key.length() < 2 || key.length() > 3 || key.charAt(0) != 's') {
			return -1;
		}
		for (int i= 1; i < key.length(); i++) {
			if (key.charAt(i) < '0' || key.charAt(i) > '9') {
				return -1;
			}
		}
		int n= Integer.parseInt(key.substring(1));
		return n < STYLE_COUNT ? n : -1;
	}

}
