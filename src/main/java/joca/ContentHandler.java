package joca;

import jcl.DataCollection;

import kui.KCommandListener;

import org.kxml2.wap.WbxmlParser;

// a command handler
public interface ContentHandler extends KCommandListener {

    // set the contenthandler state for the connection
    public void setContext( KCommandListener caller, WbxmlParser parser, DataCollection actData );
}
