/*
 * Checks the rules page data rests on: the value each item kind gives, how DataCollection.validate
 * reports and saves, and that an image frame spec survives a page built from WBXML. startPhone
 * brings the MIDlet up once with port 1, so no server answers. It waits for the Error form, so the
 * MIDlet is settled before Registry, Expression and JclBrowser are used by the tests.
 */
package jcl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import kui.KChoiceGroup;
import kui.KImageNativeImpl;
import kui.KItem;
import kui.KStringItem;
import kui.KTextField;
import kui.Phone;
import lanbenex.Expression;
import lanbenex.Registry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kxml2.io.KXmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;

/**
 * The rules page data rests on: values per item kind, validation flags, the image frame spec.
 */
public class DataCollectionTest {

	@BeforeClass
	public static void startPhone() {
		// Port 1 has nothing listening, so the connection fails and the MIDlet ends on the
		// connection-lost form titled Error.
		Phone.socketPort= Phone.httpPort= 1;
		Phone.start();
		Phone.waitForTitle("Error");
	}

	@Test
	public void valuesPerItemKind() {
		DataCollection dc= new DataCollection();
		// With a value list a,b,c, selected indexes 0 and 2 give a,c joined by a comma; the popup
		// below has no value list, so its value is the label of its selected entry, Y.
		KChoiceGroup multi= new KChoiceGroup("Pick", 2, new String[] {"A", "B", "C"});
		multi.setSelectedIndex(0, true);
		multi.setSelectedIndex(2, true);
		KChoiceGroup popup= new KChoiceGroup("One", 4, new String[] {"X", "Y", "Z"});
		popup.setSelectedIndex(1, true);
		assertEquals("2026-03-05", new DataElement("d", new KTextField("Day", "2026-03-05", 10, 256), null).getValue());
		assertEquals("a,c", new DataElement("p", multi, new String[] {"a", "b", "c"}).getValue());
		assertEquals("Y", new DataElement("o", popup, null).getValue());
		// The postfix expression 3 1.5 * gives 4.5, shown with two decimals and a comma as
		// separator, 4,50; likewise 9 0 + gives 9,00 and 6 2 / gives 3,00.
		assertEquals("4,50", new DataElement("s", new KStringItem(null, new Expression("3 1.5 *", dc), 4), null).getValue());
		assertEquals("9,00", new Expression("9 0 +", dc).toString());
		assertEquals("3,00", new Expression("6 2 /", dc).toString());
	}

	@Test
	public void validateListsEmptyFieldsAndSavesFlaggedValues() {
		DataCollection bad= new DataCollection();
		DataElement note= new DataElement("note", new KTextField("Note", "", 20, 0), null);
		note.flags= 1;
		bad.addElement(note);
		// A single space counts as empty, so validate's message ends with this field's label;
		// while validation fails, getData stays empty.
		bad.addElement(new DataElement("name", new KTextField("Name", " ", 20, 0), null));
		assertTrue(bad.validate().endsWith(" Name"));
		assertTrue(bad.getData().isEmpty());

		DataCollection ok= new DataCollection();
		KChoiceGroup save= new KChoiceGroup(null, 2, new String[] {"Save"});
		DataElement name= new DataElement("name", new KTextField("Name", "Alice", 20, 0), null);
		// Flags 8 with askSaveId ties the save to the checkbox element named save: Alice reaches
		// Registry only once that box is selected, and getData maps flags-8 to the element name.
		name.flags= 8;
		name.askSaveId= "save";
		ok.addElement(name);
		ok.addElement(new DataElement("save", save, new String[] {"true"}));
		assertNull(ok.validate());
		// The first validate passes but, with the box unchecked, leaves the stored name as an
		// empty string.
		assertEquals("", Registry.get("name", null));
		save.setSelectedIndex(0, true);
		ok.validate();
		assertEquals("Alice", Registry.get("name", null));
		assertEquals("name", ok.getData().get("flags-8"));
	}

	@Test
	public void imageFrameSpecSurvivesTheImagesArrival() throws Exception {
		KXmlParser in= new KXmlParser();
		// The img attribute carries a frame spec after '#'; the loop below re-encodes this XML as
		// WBXML, which is the form JclPage is built from.
		in.setInput(new StringReader("<jcl><form><button img='b.png#0,1,2/3'>Go</button></form></jcl>"));
		ByteArrayOutputStream b= new ByteArrayOutputStream();
		WbxmlSerializer out= new WbxmlSerializer();
		out.setOutput(b, null);
		out.startDocument(null, null);
		for (int t= in.next(); t != XmlPullParser.END_DOCUMENT; t= in.next()) {
			if (t == XmlPullParser.START_TAG) {
				out.startTag(null, in.getName());
				for (int i= 0; i < in.getAttributeCount(); i++) {
					out.attribute(null, in.getAttributeName(i), in.getAttributeValue(i));
				}
			} else if (t == XmlPullParser.END_TAG) {
				out.endTag(null, in.getName());
			} else if (t == XmlPullParser.TEXT) {
				out.text(in.getText());
			}
		}
		out.endDocument();
		JclBrowser.init();
		JclPage page= new JclPage("/p/t", b.toByteArray());
		// The relative b.png resolves against /p/t to /p/b.png with ?w=50 appended; the vector
		// under that key holds the items waiting for the image.
		KItem item= (KItem) ((Vector) page.newImages.get("/p/b.png?w=50")).elementAt(0);
		page.placeImageOnPage("/p/b.png?w=50", new KImageNativeImpl(Image.createImage(20, 30)));
		// Placing a 20 by 30 image after the page is built must make the button 10 px taller than
		// a plain Go string item, so the frame spec from the attribute still applies when the
		// image arrives.
		assertEquals(10, item.getPrefContentHeight(100)-new KStringItem(null, "Go", 3).getPrefContentHeight(100));
	}
}
