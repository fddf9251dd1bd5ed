/*
 * Sends a form submission. setContext reads the target path, progress text and SMS order
 * attributes, and puts each child data element's id and value into the DataCollection. A show or
 * continue notice runs the submission on a new thread. It validates the data, may send an SMS
 * order through the WMA instance, adds a request id and sends everything as a 'P' message with the
 * collection's binary data. Back notices are passed to the caller.
 */
package handler;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

import jcl.DataCollection;
import jcl.JclBrowser;
import jcl.JclPage;

import joca.ContentHandler;
import joca.Joca;

import kui.KCommandListener;
import kui.KDebug;

import org.kxml2.wap.WbxmlParser;

import lanbenex.Tools;

public class Submit implements KCommandListener, Runnable, ContentHandler {
  private String path;
  private String progressText;
  private KCommandListener caller;
  private DataCollection dataCollection;

  private String orderKeyword;
  private String orderSmsShortcode;

  public void setContext(KCommandListener caller, WbxmlParser xr, DataCollection dc) {
    this.caller = caller;
    this.dataCollection = dc;

    this.path = xr.getAttributeValue(null, "path");
    final String optionStr = xr.getAttributeValue(null, "options");
    if(optionStr != null && !"".equals(optionStr)) {
      // The parsed number is discarded; a non-numeric value still makes setContext throw
      // NumberFormatException.
      Integer.parseInt(optionStr);
    }

    this.progressText = xr.getAttributeValue(null, "progresstext");

    this.orderKeyword = xr.getAttributeValue(null, "orderKeyword");
    this.orderSmsShortcode = xr.getAttributeValue(null, "orderSmsShortcode");

    try {
      // Reads children until the parent's end tag. A data element must be empty, since its end tag
      // is required next; other elements are skipped.
      while(xr.nextTag() != WbxmlParser.END_TAG) {
        xr.require(WbxmlParser.START_TAG, null, null);
        if(xr.getName().equals("data")) {
          dataCollection.set(xr.getAttributeValue(null, "id"), xr.getAttributeValue(null, "value"));
          xr.nextTag();
          xr.require(WbxmlParser.END_TAG, null, "data");
        } else {
          JclPage.skipSubTree(xr);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void onCommandAction(Command cmd, Object d) {
    if(cmd == KCommandListener.NOTIFY_SHOW) {
      new Thread(this).start();
    } else if(cmd == Joca.cmdContinue) {
      new Thread(this).start();
    } else if(cmd == KCommandListener.NOTIFY_BACK || cmd == Joca.cmdBack) {
      caller.onCommandAction(KCommandListener.NOTIFY_BACK, d);
    }
  }

  public void run() {
    Joca.waitScreen = true;
    Joca.totalImages     = 0;
    Joca.waitForImages   = 0;
    Joca.getKDisplay().setLoadingProgress(0, progressText);
    // restart timeout counter
    if(JclPage.timeout != 0) {
      JclPage.timeout = 0;
      int top = JclBrowser.urlStack.size()-1;
      if(top >= 0) {
        JclBrowser.cutHistory(top);
      }
    }
    Hashtable submitData;
    try {
      // On a validation problem, the error is reported and nothing is sent.
      String problems = dataCollection.validate();
      if(problems != null)
        throw new RuntimeException(problems);
      submitData = dataCollection.getData();
    } catch(RuntimeException ex) {
      KDebug.error(ex.getMessage(), ex);
      Joca.sendException(ex, true);
      return;
    }

    // sms order
    if(!Tools.isNullOrEmptyString(orderSmsShortcode) && Joca.wmaInstance != null) {
      // For example, keyword "BUY" and submitId "42" send "BUY 42"; with no submitId, only the
      // keyword is sent.
      String smsText = (String)submitData.get("submitId");
      if(smsText == null) {
        smsText = orderKeyword;
      } else if(orderKeyword != null) {
        smsText = orderKeyword + " " + smsText;
      }
      try {
        Joca.wmaInstance.invoke("send", new String[] { orderSmsShortcode, smsText });
        submitData.put("smsSent", "true");
      } catch(Exception e) {
        submitData.put("smsExceptionMessage", e.getMessage());
        submitData.put("smsExceptionClass", e.getClass().toString());
      }
    }
    // The current time in milliseconds serves as the request id.
    submitData.put("iasRequestId", String.valueOf(System.currentTimeMillis()));
    Joca.nextSubPage = "";
    if(!Joca.useNewJCSProtocol) {
      // With the old protocol, the result page address for this request id is pushed onto the URL
      // stack before sending.
      String address = "/client/postresult/" + submitData.get("iasRequestId");
      JclBrowser.urlStack.addElement(address);
    }
    Joca.comHandler.sendMessage('P', path, submitData, dataCollection.binaryData, true);
  }
}
