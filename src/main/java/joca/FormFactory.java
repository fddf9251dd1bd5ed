/*
 * Builds message screens for a lost connection or for maintenance. Texts come from the Registry
 * and soft keys are chosen from the receive flags in ComHandler. Every form is laid out by
 * createForm, which applies the option-screen style, adds the commands and centred text items, and
 * then sets the listener.
 */
package joca;

import javax.microedition.lcdui.Command;

import kui.KBasicForm;
import kui.KCommandListener;
import kui.KDisplay;
import kui.KForm;
import kui.KImage;
import kui.KItem;
import kui.KStringItem;
import kui.KStyle;

import network.ComHandler;
import network.NetworkUtil;

import lanbenex.Registry;

public class FormFactory {

    public static KForm createConnectionLostForm(Joca joca, Exception ex) {
        String wapConfUrl = Registry.get("wap.conf.url", null);
        String strTitle = Registry.get("connection.issue.title", "Error");  // maybe non-existent
        // A timed-out incoming ping appends '!' to the title, so "Error" becomes "Error!".
        if(NetworkUtil.isIncomingPingTimeout()) {
            strTitle += '!';
        }
        // The game variant of the text key is used only while a game is active.
        String connectionIssueKey = (joca.getGame() == null) ? "connection.issue.text" : "connection.issue.game.text";
        boolean hasReceivedAnything = ComHandler.hasReceivedAnything;
        boolean hasReceivedAnythingAtAll = ComHandler.hasReceivedAnythingAtAll;
        // The default debug text is built even when the key exists, so ex and Joca.comHandler must
        // be non-null here.
        String strText = Registry.get(getConnectionErrorKey(connectionIssueKey, hasReceivedAnything, hasReceivedAnythingAtAll), getDefaultConnectionErrorText(Joca.comHandler, ex, hasReceivedAnything));
        // If nothing was ever received, the left key exits and the right key offers WAP
        // configuration only when wap.conf.url is set. Otherwise there is no left key, and the
        // right key continues when hasReceivedAnything is true or exits when it is false.
        Command lsk = hasReceivedAnythingAtAll ? null : Joca.cmdExit;
        Command rsk = hasReceivedAnythingAtAll ? (hasReceivedAnything ? Joca.cmdContinue : Joca.cmdExit)
                                               : (wapConfUrl == null  ? null       : Joca.cmdWapConfig);
        return createForm(Joca.getKDisplay(), strTitle, null, strText, null, joca, lsk, rsk);
    }
    
    public static KForm createMaintenanceForm(Joca joca) {
        String strTitle = Registry.get("connection.issue.title", "Error");  // maybe non-existent
        final String key = "connection.issue.maintenance.text";
        String strText = Registry.get(key, "We'll be right back!"
                + " Due to some technical maintenance, Nimbus is unavailable at the moment.\n\nPlease try again later.");
        Command lsk = null;
        Command rsk = Joca.cmdExit;
        return createForm(Joca.getKDisplay(), strTitle, null, strText, null, joca, lsk, rsk);
    }

    /**
     * Example: false and true give "connection.failed.text", false and false give
     * "connection.failed1.text", and hasReceivedAnything true returns the passed key unchanged.
     */
    private static String getConnectionErrorKey(String connectionIssueKey, boolean hasReceivedAnything, boolean hasReceivedAnythingAtAll) {
        return hasReceivedAnything
                    ? connectionIssueKey
                    : (hasReceivedAnythingAtAll
                            ? "connection.failed.text"
                            : "connection.failed1.text");
    }
    private static String getDefaultConnectionErrorText(ComHandler comHandler, Throwable throwable, boolean hasReceivedAnything) {
        // insert some debug info
        return  new StringBuffer(200)
                .append("Con: ").append( comHandler.getConnectionURL() )
                .append(" Msg: ").append( throwable.getClass() )
                .append("/").append( throwable.getMessage() )
                .append(" Rcv: ").append(hasReceivedAnything).toString();
    }
    
    /**
     * A null command is left off, and so is a null logo or text.
     */
    public static KForm createForm( KDisplay kDisplay, String title, KImage logo, String text, String text2, KCommandListener listener, Command back, Command next) {
        KForm result = new KBasicForm(title);

        // set the style
        String optionStyle =  Registry.get( "optionscreen.style", null );
        // The registry style string is parsed on top of the default style 0, and a missing entry
        // passes null.
        KStyle styleOptionScreen = KStyle.parseStyle(optionStyle, KStyle.getStyle(0), 2);
        result.setStyle(0, styleOptionScreen);

        if( back != null)
            result.addCommand( back );
        if( next != null)
            result.addCommand( next );

        // option text and image
        if(logo != null || text != null || text2 != null) {
            // The first item is created even when text is null and only a logo or text2 is given,
            // so the logo always sits in it.
            KItem textItem = new KStringItem(null, text, 0);
            textItem.align = 1;
            if(logo != null)
                textItem.setImage(logo);
            result.append(textItem);
            if(text2 != null) {
                KItem textItem2 = new KStringItem(null, text2, 0);
                textItem2.align = 1;
                result.append(textItem2);
            }
            // Only the first item gets the "bg:0" override, on both its label and content styles
            // for indexes 0 and 1. The text2 item keeps its defaults.
            textItem.setLabelStyle(0, KStyle.parseStyle("bg:0", textItem.getLabelStyle(0), 2));
            textItem.setLabelStyle(1, KStyle.parseStyle("bg:0", textItem.getLabelStyle(1), 2));
            textItem.setContentStyle(0, KStyle.parseStyle("bg:0", textItem.getContentStyle(0), 2));
            textItem.setContentStyle(1, KStyle.parseStyle("bg:0", textItem.getContentStyle(1), 2));
        }
        result.setCommandListener( listener );

        return result;
    }
    
}
