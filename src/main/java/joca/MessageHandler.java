package joca;

import java.util.Hashtable;

// generic message handler
public interface MessageHandler {

    /**
     * Called for each received message with its fragment, parameters and raw payload.
     */
    public boolean messageReceived( char application, String fragment, Hashtable params, byte[] data );

    // notify that the connection terminate with an optional exception
    public void notifyTerminated( Exception e );

    // notify the download/upload progress
    public void notifyProgress( final int maxBytes, final int progressBytes, int linear);
}
