/*
 * parseStyle copies a base style and changes only the keys named in the string, leaving the base
 * itself as it was. applyStyle takes only attributes named s followed by a style number, giving a
 * form its own copy or, with null, changing the global style.
 */
package kui;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class KStyleTest {

	@Test
	public void parseStyleChangesOnlyTheNamedKeys() {
		KStyle base= KStyle.getStyle(7);
		KStyle s= KStyle.parseStyle("c:ff0000;bg:0;a:8", base, 0);
		assertEquals(0xff0000, s.color);
		// bg:0 yields a background of -1, not 0.
		assertEquals(-1, s.background);
		assertEquals(base.frameColor, s.frameColor);
		assertEquals(8, s.align);
		// With 2 as the third argument, a:8 leaves align as in the base, where 0 applies it.
		assertEquals(base.align, KStyle.parseStyle("a:8", base, 2).align);
		assertEquals(0xe0e0e0, base.background);
	}

	@Test
	public void applyStyleTakesOnlyNumberedStyleKeys() {
		Hashtable attr= new Hashtable();
		attr.put("s3", "c:123456");
		attr.put("s", "5");
		attr.put("sl", "Send");
		attr.put("showPopup", "false");
		attr.put("s99", "c:1");
		KBasicForm form= new KBasicForm("f");
		KStyle.applyStyle(attr, form);
		assertEquals(0x123456, form.getStyle(3).color);
		// With a form, only the form's style 3 changes and the global one keeps its color; s, sl,
		// showPopup and s99 are ignored.
		assertEquals(0xffffff, KStyle.getStyle(3).color);
		KStyle.applyStyle(attr, null);
		assertEquals(0x123456, KStyle.getStyle(3).color);
	}
}
