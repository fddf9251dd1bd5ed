/*
 * Opens an HttpConnection's input stream on a separate thread so that the caller can stop waiting
 * after a timeout. The static open creates one instance per call. The worker stores either the
 * stream or the IOException in volatile fields, and the private open polls them once a second
 * until one is set or the timeout has passed.
 */
package network;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

import lanbenex.Tools;

class ConnectorInputStreamThread implements Runnable
  {

  private HttpConnection connection = null;
  private volatile InputStream inStream = null;
  private int timeout = 0;
  private volatile IOException ioException;



  private ConnectorInputStreamThread(HttpConnection httpConnection, int timeout)
    {
    this.connection = httpConnection;
    this.timeout = timeout;
    }




  public void run()
    {
    try
      {
      inStream = connection.openInputStream();
      }
    catch(final IOException e)
      {
      ioException = e;
      }
    }




  private InputStream open() throws IOException
    {
    /**
     * Create new Thread for connecting
     */
    new Thread(this).start();

    /**
     * Wait for an exception or the timeout
     */
    long timeStamp = System.currentTimeMillis();
    // The fields are checked once per second, so the wait can run up to a second past timeout;
    // e.g. 2500 ms ends after about 3 s.
    while(timeStamp + timeout > System.currentTimeMillis()
        && ioException == null
        && inStream == null)
      {
      Tools.sleep(1000L);
      }

    if(ioException != null)
      {
      throw ioException;
      }
/**
 * Timeout reached
 */
    if(inStream == null)
      {
      throw new IOException("Connection timeout reached!");
      }
    return inStream;

    }




  public static InputStream open(HttpConnection connection, int timeout) throws IOException
    {
    ConnectorInputStreamThread connectorThread = new ConnectorInputStreamThread(connection, timeout);
    return connectorThread.open();
    }


  }
