package joca;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * invoke sends an SMS; run reads messages waiting on push-registered connections.
 */
public class WmaImpl implements Invokable, Runnable {
    
    // wait for changes
    public void run() {

        // get the data
        String[] avail = PushRegistry.listConnections(true);

        // anyone ?
        if (avail != null) {
            // listConnections(true) returns only connections with input available, so each receive
            // has a message to take.
            for (int i = 0; i < avail.length; i++) {
                try {
                    // open connection
                    MessageConnection mc =
                        (MessageConnection) Connector.open(avail[i]);

                    mc.receive();
                    mc.close();

                } catch (Exception e) {
                    // ignore
                    e.printStackTrace();

                }
            }
        }
    }

    // send an SMS to the address in param[0] with the text in param[1]
    public Object invoke(String method, Object[] param) {


        // Any failure, including missing or null params, is rethrown as a RuntimeException that
        // holds only the message text.
        try {
            
            // addr to send
            String addr = "sms://" + param[0];

            MessageConnection conn = (MessageConnection) Connector.open(addr);

            try {
                // create empty text-message
                TextMessage tmsg = (TextMessage) conn.newMessage("text");

                // set the text
                tmsg.setPayloadText(param[1].toString());

                // send it
                conn.send(tmsg);
            } finally {
                conn.close();
            }


        } catch (Exception e) {

            throw new RuntimeException(e.toString());
        }
        
        // Success always returns null.
        return null;
    }
}
