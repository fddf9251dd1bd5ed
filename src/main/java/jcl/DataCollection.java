/*
 * Collects a form's data elements across pages, stamping each with the page that was current when
 * it was added. The set and validate methods act only on elements of the current page. When none
 * of that page's text fields is empty, validate marks the page's keyed elements active and writes
 * flagged ones to the registry. getData then exports the values of active elements, so it sees
 * only pages that have passed validate.
 */
package jcl;

import java.util.Hashtable;
import java.util.Vector;

import joca.Joca;

import kui.KTextField;

import lanbenex.Registry;
import lanbenex.Tools;

public final class DataCollection {

  /**
   * Must be set before calling addElement, set or validate, because these compare against it or
   * stamp elements with it.
   */
  public int currentPage;

  private final Vector elements = new Vector();


  public byte[] binaryData;


  public void addElement(DataElement element) {
    elements.addElement(element);
    // The page is stamped after the element is stored, so an element always carries the page that
    // was current when it was added.
    element.page = currentPage;
  }

  public DataElement findItem(Object item) {
    if (item == null) return null;

    for (int i = 0; i < elements.size(); i++) {
      DataElement element = (DataElement) elements.elementAt(i);

      // Matches on the element's backing item object, such as a widget, and the first match wins.
      if (item.equals(element.item)) {
        return element;
      }
    }

    return null;
  }

  public Hashtable getData() {
    Hashtable data = new Hashtable();

    for (int i = 0; i < elements.size(); i++) {
      DataElement element = (DataElement) elements.elementAt(i);

      // Only elements that have a key, were made active by validate and yield a non-null value are
      // exported.
      if (element.key != null && element.active && element.getValue( ) != null) {
        data.put(element.key, element.getValue( ));

        // Keys are grouped by their whole flags value, so with "a" and "b" both at flags 8 this
        // gives "flags-8" = "a,b", while flags 9 goes under "flags-9".
        if (element.flags != 0) {
   String fname = "flags-" + element.flags;
   String flags = (String) data.get(fname);
   if (flags == null) {
    flags = element.key;
   } else {
    flags += "," + element.key;
   }
   data.put(fname, flags);
  }

      }
    }

    return data;
  }

  public void set(String key, String value) {
    for (int i = 0; i < elements.size(); i++) {
      DataElement e = (DataElement) elements.elementAt(i);

      // Replaces the item of the first element on the current page with this key, otherwise
      // appends a new string-backed element; key must not be null.
      if (e.page == currentPage && key.equals(e.key)) {
        e.item = value;
        return;
      }
    }

    addElement(new DataElement(key, value, null));
  }

  public String validate() {
    StringBuffer errBuffer = null;

    for (int i = 0; i < elements.size(); i++) {
      DataElement element = (DataElement) elements.elementAt(i);

      if (element.page != currentPage) continue;
      // flag bit 1 excludes the element from the empty-text check
      if ((element.flags & 1) != 0) continue;

      if (element.key == null) continue;
      Object item = element.item;

      if (item instanceof KTextField) {
        KTextField kTextField = (KTextField) item;
        String s = kTextField.getString();

        // Builds the localized "missing.text" message followed by the labels of all empty fields,
        // joined by ", ".
        if (s == null || Tools.isEmptyString(s)) {
          if (errBuffer == null) {
            errBuffer = new StringBuffer(Joca.getI18n("missing.text"));
            errBuffer.append(' ');
          } else {
            errBuffer.append(", ");
          }
          String label = kTextField.getLabel();
          if (label == null) label = "no label (null)";
          errBuffer.append(label);
        }
      }
    }

    // Returning here leaves every element inactive and the registry untouched.
    if (errBuffer != null) {
      return errBuffer.toString();
    }

    for (int i = 0; i < elements.size(); i++) {
      DataElement e = (DataElement) elements.elementAt(i);

      if (e.page == currentPage && e.key != null) {
        e.active = true;

        // flag bit 8 stores the value in the registry
        if ((e.flags & 8) != 0 || e.askSaveId != null) {

          // askSaveId names another element whose value must be exactly "true"; otherwise the
          // registry entry is overwritten with an empty string.
          if (e.askSaveId != null) {
            DataElement asi = getElement(e.askSaveId);


            if (!"true".equals(asi.getValue())) {
              Registry.set(e.key, "", true);
              continue;
            }
          }

          Registry.set(e.key, e.getValue(), true);
        }
      }
    }

    // A null result means validation passed.
    return null;
  }

  /**
   * Searches all pages, not just the current one, and returns the first element with this key.
   */
  public DataElement getElement(String key) {
    for (int i = 0; i < elements.size(); i++) {
      DataElement e = (DataElement) elements.elementAt(i);

      if (key.equals(e.key)) {
        return e;
      }
    }

    return null;
  }
}
