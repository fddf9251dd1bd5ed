package joca;

import java.util.Hashtable;

// generic message handler
public interface MessageHandler {

    /**
     * Called for each received message with its type, resource, parameters and raw payload.
     */
    public boolean messageReceived( char type, String resource, Hashtable params, byte[] data );

    // notify that the connection terminate with an optional exception
    public void notifyTerminated( Exception e );

    // notify the download/upload progress
    public void notifyProgress( final int state, final int current, int size);
}
