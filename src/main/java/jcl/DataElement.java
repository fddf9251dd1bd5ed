/*
 * Represents one form field: a key, a backing item that is either a plain string or a UI widget,
 * and an optional list of submit values. The page, flags and askSaveId fields are read by
 * DataCollection. getValue turns the item into a string according to its type.
 */
package jcl;

import javax.microedition.lcdui.Choice;

import kui.KChoiceGroup;
import kui.KStringItem;
import kui.KTextField;

import lanbenex.Tools;

public final class DataElement {

  public String key;
  public Object item;
  public String[] options;
  public int page;
  public String href;
  public String cref;
  public int flags;


  public String askSaveId;

  /**
   * Set only by DataCollection.validate, and it gates whether getData exports the element.
   */
  boolean active;

  public DataElement(String key, Object item, String[] options) {
    this.key = key;
    this.item = item;
    this.options = options;
  }

  public String getValue() {
    if (item instanceof String) {

      return (String) item;
    } else if (item instanceof KTextField) {
      KTextField ktf = (KTextField) item;
      String s = ktf.getString();

      // constraints 256 marks a date field
      if (ktf.constraints == 256 && !"".equals(s)) {
        return Tools.toIsoDate(ktf.getDate());
      }

      return s;
    } else if (item instanceof KChoiceGroup) {
      KChoiceGroup kc = (KChoiceGroup) item;

      // When given, options replace the widget's own labels as the submitted values, so they must
      // line up index for index.
      String[] opt = (options == null ? kc.options : options);

      if (kc.type != Choice.MULTIPLE) {
        return opt[kc.getSelectedIndex()];
      } else {
        StringBuffer buf = new StringBuffer();

        // For example, selected {true,false,true} with opt {"x","y","z"} gives "x,z", and no
        // selection gives "".
        for (int i = 0; i < kc.selected.length; i++) {
          if ((kc.selected[i])) {
            if (buf.length() > 0) buf.append(',');
            buf.append(opt[i]);
          }
        }


        return buf.toString();
      }
    } else if (item instanceof KStringItem) {
      return ((KStringItem) item).getText();
    } else {
      // A null item yields an empty string rather than null.
      return item == null ? "" : item.toString();
    }
  }

}
