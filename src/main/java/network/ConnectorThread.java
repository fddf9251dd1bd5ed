/*
 * Opens a connection with Connector.open on a separate thread so that the caller can give up after
 * a timeout in milliseconds. run stores either the connection or an IOException in volatile
 * fields. The private open polls them once a second, then returns the connection, rethrows the
 * error or throws a timeout IOException.
 */
package network;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

import lanbenex.Tools;

class ConnectorThread implements Runnable
  {

  private volatile Connection connection = null;
  private String url = null;
  private int timeout = 0;
  private volatile IOException ioException;



  private ConnectorThread(String url, int timeout)
    {
    this.url = url;
    this.timeout = timeout;
    }




  public void run()
    {
    try
      {
      connection = Connector.open(url);
      }
    catch(final IOException e)
      {
      ioException = e;
      }
    catch(final Exception e)
      {
      // Other exceptions are wrapped so that the caller sees only IOException; the original type
      // and stack trace are lost.
      ioException = new IOException(e.getMessage());
      }
    }




  private Connection open() throws IOException
    {
    /**
     * Create new Thread for connecting
     */
    new Thread(this).start();

    /**
     * Wait for an exception or the timeout
     */
    long timeStamp = System.currentTimeMillis();
    // With a timeout of zero or less the loop is skipped, and open fails at once unless the worker
    // has already finished.
    while(timeStamp + timeout > System.currentTimeMillis()
        && ioException == null
        && connection == null)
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
    if(connection == null)
      {
      throw new IOException("Connection timeout reached!");
      }
    return connection;

    }




  public static Connection open(String url, int timeout) throws IOException
    {
    ConnectorThread connectorThread = new ConnectorThread(url, timeout);
    return connectorThread.open();
    }


  }
