/*
 * Carries framed message packets between a MessageHandler and a server, either over a raw socket
 * or by polling an HTTP proxy. Callers queue one packet at a time in the sendData slot through
 * sendMessage. A background thread, the socket sender or the HTTP loop, drains that slot with
 * sendPacket, while receivePacket decodes incoming packets and hands them to
 * messageHandler.messageReceived. socketConnect or httpConnect must be called first to start those
 * threads. The first failure is stored in exception and reported once through notifyTerminated,
 * after which sendMessage does nothing; close queues a 'C' packet whose delivery stops the send
 * and poll loops.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import joca.MessageHandler;

import kui.KDisplay;

import lanbenex.Registry;
import lanbenex.Tools;

public final class ComHandler
  {
  /**
   * Bounds of the HTTP poll delay in ms. receivePacket switches them to 1500/30000 when a packet
   * carries fastPoll=true and back to 4000/150000 on fastPoll=false.
   */
  private int minWaitTime = 4000;
  private int maxWaitTime = 150000;

  
  /**
   * Processed form of the key string. When it is null, packets go out and come in unscrambled, and
   * HTTP requests use the /p path instead of /s.
   */
  private byte[] scrambleKey;
  private DataOutputStream outputStream;
  DataInputStream inputStream;
  private final boolean useHttp=false;
  private String serverUrl = null,
                 serverName = null;
  /**
   * Single-slot outbox shared by the caller and the sending thread. sendMessage fills it only when
   * it is null, and sendPacket empties it after writing, so at most one packet waits at a time.
   */
  private byte[] sendData;
  /**
   * Ping period in ms for the socket sender. A ping goes out once more than half of it has passed
   * without sending, and values below 30000 also enable the incoming-silence stall check.
   */
  protected int pingIntervallTime= 30000;

  final MessageHandler messageHandler;
  /**
   * Set by the first data packet in this process; hasReceivedAnythingAtAll mirrors the Registry
   * key network.hasReceivedAnything, which the constructor reads back.
   */
  public static boolean hasReceivedAnything;
  public static boolean hasReceivedAnythingAtAll;


  /**
   * Absolute deadline in ms. The HTTP loop fails with Connection Timeout if it passes before any
   * packet has arrived.
   */
  private long connectionTimeout;
  private StreamConnection socketConnection;
  /**
   * clientTerminationRequest marks a close started here, so the resulting shutdown is not reported
   * as an error. terminationRequestSent becomes true once the 'C' packet is written, and it stops
   * the loops.
   */
  boolean clientTerminationRequest, terminationRequestSent;
  /**
   * First failure of the connection. Once it is set, sendMessage returns at once and the waiting
   * loops stop.
   */
  public Exception exception;
  private SocketRecevierThread socketRecevierThread;
  private SocketSenderThread socketSenderThread;
  private HttpThread httpThread;




  public ComHandler(final MessageHandler messageHandler, final String scrambleKey)
    {
    this.messageHandler=messageHandler;
    // Any value other than the exact string true counts as false.
    hasReceivedAnythingAtAll = "true".equals(Registry.get("network.hasReceivedAnything", "false"));
    NetworkUtil.setMaxAllowedIncomingPacketSize(Integer.parseInt(Registry.get("network.connection.maxAllowedIncomingPacketSize", "200000")));
    setScrambleKey(scrambleKey);
    }




  /**
   * The flag is set before the 'C' packet is queued, so that once it is sent, sendPacket reports a
   * normal termination (null) and cleanUp records no exception. A packet still pending is sent
   * first, so that it is not taken for the termination.
   */
  public void close()
    {
    while(sendData!=null&&exception==null)
      {
      Tools.sleep(50);
      }
    this.clientTerminationRequest=true;
    sendMessage('C', "", null, null, true);
    }




  public String getConnectionURL()
    {
    // Only socketConnect sets this, so after httpConnect it stays null.
    return this.serverName;
    }




  public final void httpConnect(final String address, final String port, final int timeout) throws IOException
    {
    final String rootUrl="http://"+address+":"+port;
    // timeout is given in seconds, e.g. 10 becomes 10000 ms for the connection test.
    final int msTimeout=timeout*1000;
    if(!NetworkUtil.httpTestConnection(rootUrl, msTimeout))
      {
      throw new IOException("HTTP connection test to "+rootUrl+" failed");
      }
    // The current time in base 36 gives each session its own proxy path; httpLoop appends /s or /p
    // and a request counter to it.
    this.serverUrl = rootUrl+"/Joca-JCL-Handler/socketproxy/"+Long.toString(System.currentTimeMillis(), 36);
    // The deadline is set before the poll thread starts, because the initial zero value would fail
    // the first request that brings no packet.
    this.resetRequestTimeout();
    this.httpThread = new HttpThread();
    this.httpThread.start();
    }




  public void resetRequestTimeout()
    {
    // Gives the server 30 seconds from now to deliver a first packet before httpLoop gives up.
    this.connectionTimeout=System.currentTimeMillis()+30000;
    }




  public void sendMessage(final char type, final String path, final Hashtable params, final byte[] bindata, final boolean waitscreen)
    {
    // On a dead connection the message is dropped without notice.
    if(exception!=null)
      {
      return;
      }
    if(waitscreen)
      {
      messageHandler.notifyProgress(0, 0, 0);
      }
    // Polls every 50 ms until the sending thread has taken the previous packet; an error while
    // waiting also ends the wait.
    while(sendData!=null&&exception==null)
      {
      Tools.sleep(50);
      }
    if(exception!=null)
      {
      return;
      }
    final ByteArrayOutputStream baos=new ByteArrayOutputStream(1024);
    final DataOutputStream dos=new DataOutputStream(baos);
    try
      {
      if(waitscreen)
        {
        messageHandler.notifyProgress(5, 0, 0);
        }
      // Build Packet
      NetworkUtil.writePacket(dos, type, path, params, bindata);
      byte[] buf=baos.toByteArray();
      // 'O' packets, and all packets when there is no key, go out as plain bytes.
      if(scrambleKey!=null&&type!='O')
        {
        NetworkUtil.scrambleData(scrambleKey, buf);
        }
      // Publishing the finished buffer hands it to the sender or HTTP thread. If writing fails,
      // the slot stays null and nothing is sent.
      sendData=buf;
      }
    catch(final IOException e)
      {
      e.printStackTrace();
      }
    finally
      {
      try{baos.close();}catch(final IOException e){e.printStackTrace();}
      try{dos.close();}catch(final IOException e){e.printStackTrace();}
      }
    }




  public void setScrambleKey(final String keyStr)
    {
    this.scrambleKey=NetworkUtil.processScrambleKey(keyStr);
    }




  public final void socketConnect(String address, String port, int timeout) throws IOException
    {
    serverName=address;
    String connection="socket://"+address+":"+port;
    final int msTimeout=timeout*1000;
    // The open runs on a helper thread and fails with an IOException after msTimeout ms.
    final SocketConnection soConnection=(SocketConnection)ConnectorThread.open(connection, msTimeout);
    soConnection.setSocketOption(SocketConnection.KEEPALIVE, 1);
    // DELAY 0 turns off Nagle batching, so small packets go out at once.
    soConnection.setSocketOption(SocketConnection.DELAY, 0);
    socketConnection = soConnection;
    inputStream = socketConnection.openDataInputStream();
    outputStream = socketConnection.openDataOutputStream();
    // The receiver reads inputStream and the sender drains sendData into outputStream, so both
    // streams must be open before the threads start.
    this.socketRecevierThread = new SocketRecevierThread();
    this.socketRecevierThread.start();
    this.socketSenderThread = new SocketSenderThread();
    this.socketSenderThread.start();
    resetRequestTimeout();
    }




  public boolean isUsingHttp()
    {
    // Only httpConnect sets httpThread.
    return httpThread != null;
    }




  private void cleanUp(Exception reason)
    {
    try
      {
      // In HTTP mode these streams are never opened, so the resulting exceptions are swallowed
      // like any close error.
      inputStream.close();
      } catch (Exception x) {}
    try
      {
      outputStream.close();
      } catch (Exception x) {}
    try
      {
      socketConnection.close();
      } catch (Exception x) {}
    // Only the first unexpected failure is stored and reported. A shutdown after close, or a
    // normal end with a null reason, reports nothing here.
    if (!clientTerminationRequest && exception == null && reason != null)
      {
      exception = reason;
      messageHandler.notifyTerminated(reason);
      }
    }




  private void sendPacket(DataOutputStream dataOutStream) throws IOException
    {
    // Frame layout: a 4-byte big-endian length, then the data in 8192-byte chunks.
    final int len=sendData.length;
    dataOutStream.writeInt(len);
    int pos=0;
    while(pos<len)
      {
      // Progress runs from 10 to under 50 percent; for 20000 bytes the three chunks report 10, 26
      // and 42.
      final int pcent=10+40*pos/len;
      messageHandler.notifyProgress(pcent, pos, len);
      int bytesToSend = Math.min(len-pos, 8192);
      dataOutStream.write(sendData, pos, bytesToSend);
      pos += 8192;
      }
    // Read before the slot is freed, since close sets it once the slot is free.
    final boolean termination=clientTerminationRequest;
    sendData=null;
    // The count includes the 4-byte length prefix.
    NetworkUtil.traffic(len+4);
    if(termination)
      {
      terminationRequestSent=true;
      // A null reason tells the handler that the termination was requested here.
      messageHandler.notifyTerminated(null);
      }
    else
      {
      messageHandler.notifyProgress(50, 0, 0);
      }
    }




  void httpLoop()
    {
    // counter numbers the request URLs, and waitTime is the idle delay between GET polls.
    int counter=0;
    long waitTime=4000L;
    HttpConnection htcon=null;
    try
      {
      long lastRequest=0;
      while(!terminationRequestSent&&!KDisplay.bStallTimeout)
        {
        // Don't do another request for waiting time
        if(sendData==null&&System.currentTimeMillis()-lastRequest<waitTime)
          {
          Tools.sleep(100);
          }
        else
          {
          // Now do request
          final boolean post=sendData!=null;
          // isFastPoll reports whether receivePacket last selected fast polling.
          String httpUrlString = serverUrl+(scrambleKey!=null?"/s":"/p")+(counter++)+"?isFastPoll="+(maxWaitTime==30000?"true":"false");
          htcon =(HttpConnection) Connector.open(httpUrlString, post?Connector.READ_WRITE:Connector.READ);
          if(post)
            {
            waitTime=minWaitTime; // If we have sending something, we want to receive the answer immediately
            NetworkUtil.traffic(128);
            htcon.setRequestMethod(HttpConnection.POST);
            htcon.setRequestProperty("Content-Type", "applicaton/binary");
            // Computed before sendPacket, which clears sendData.
            htcon.setRequestProperty("Content-Length", Integer.toString(sendData.length + 4));
            DataOutputStream dos = htcon.openDataOutputStream();
            sendPacket(dos);
            dos.close();
            dos = null;
            }
          else
            {
            // Each empty poll lengthens the delay by half: 4000, 6000, 9000, 13500 ms and so on,
            // capped at maxWaitTime.
            waitTime=waitTime*3/2;
            if(waitTime>maxWaitTime)
              {
              waitTime=maxWaitTime;
              }
            NetworkUtil.traffic(64);
            htcon.setRequestMethod(HttpConnection.GET);
            }

          DataInputStream dis =htcon.openDataInputStream();
          // The response starts with a one-byte packet count. read() gives -1 at end of stream,
          // and then no packets are read.
          int count=dis.read();
          while(count-->0)
            {
            receivePacket(dis);
            // Any received packet brings the poll delay back to the minimum.
            waitTime=minWaitTime;
            }
          dis.close();
          htcon.close();
          // The deadline applies only while nothing has arrived; after a first packet it is no
          // longer checked.
          if(!hasReceivedAnything&&System.currentTimeMillis()>connectionTimeout)
            {
            throw new IOException("Connection Timeout");
            }
          lastRequest=System.currentTimeMillis();
          }
        }
      // The stall flag is shared with the socket sender; it ends this loop with an error, so
      // cleanUp reports it.
      if(KDisplay.bStallTimeout)
        {
        throw new RuntimeException("Verbindungs-Timeout");
        }
      cleanUp(null);
      }
    catch(final Exception e)
      {
      // cleanUp closes only the socket's streams; the request's connection is closed here.
      try{htcon.close();}catch(final Exception x){}
      cleanUp(e);
      }
    }

  class HttpThread implements Runnable
    {
    Thread thread = null;
    public void run()
      {
      httpLoop();
      }
    public void start()
      {
      thread  = new Thread(this);
      thread.start();
      }
    }

  final void receivePacket(DataInputStream dataInputStream) throws IOException
    {
    // The type byte comes first and is read before any unscrambling; it selects how the rest is
    // read.
    final int type=dataInputStream.read();   // Read Message Type
    NetworkUtil.touchIncomingDataTimeStamp();
    // A '.' packet carries no further data.
    if(type=='.')
      {
      return;
      }
    // A 'C' or 'M' from the server ends the connection by throwing, and the calling loop turns
    // that into a reported termination.
    if(type == 'C')
      {
      throw new IOException("Server sided Termination");
      }
    if(type == 'M')
      {
      throw new IOException("MAINTENANCE");
      }
    final boolean noScrambleKey=scrambleKey==null;
    // With a key, the rest of the packet is read through a stream built from the type, the raw
    // stream and the key.
    final DataInputStream dis=noScrambleKey?dataInputStream:NetworkUtil.getUnzipPlainDataInputStream(type, dataInputStream, scrambleKey, messageHandler);
    hasReceivedAnything = true;
    if(!hasReceivedAnythingAtAll)
      {
      Registry.set("network.hasReceivedAnything", "true", true);
      hasReceivedAnythingAtAll=true;
      }
    Registry.set("useSocketOnConnect", "true", true);
    final String resource = dis.readUTF();
    if(noScrambleKey)
      {
      // Counts the type byte, the two UTF length bytes and two bytes per character of the
      // resource.
      NetworkUtil.traffic(3+resource.length()*2);
      }
    final Hashtable pair = NetworkUtil.readProperties(dis, scrambleKey);
    // A missing fastPoll entry leaves the current poll bounds unchanged.
    if("true".equals(pair.get("fastPoll")))
       {
       minWaitTime = 1500;
       maxWaitTime = 30000;
       }
        else if("false".equals(pair.get("fastPoll")))
          {
          minWaitTime = 4000;
          maxWaitTime = 150000;
          }
    final int dataSize=dis.readInt();
    if(dataSize<0)
      {
      throw new IOException("Invalid packet size");
      }

    final byte[] data;
    if(noScrambleKey)
      {
      data=NetworkUtil.readData(dis, dataSize, messageHandler);
      }
    else
      {
      // Scrambled payloads are read here in fixed-size chunks.
      data=readBytes(dis, dataSize);
      }

    NetworkUtil.touchIncomingDataTimeStamp();
    messageHandler.notifyProgress(100, 0, 0);
    try
      {
      // Closes only a wrapping stream, because closing the raw socket stream would end the
      // connection.
      if(!dis.equals(dataInputStream))
        {
        dis.close();
        }
      // Handler exceptions are printed and swallowed, so they do not end the receive or poll loop.
      messageHandler.messageReceived((char)type, resource, pair, data);
      }
    catch(final Exception e)
      {
      e.printStackTrace();
      }
    }

  /**
   * Reads exactly size bytes, or fails with EOFException from readFully. The buffer starts at no
   * more than 8192 bytes, so a large declared size is not allocated up front; 20000 bytes are read
   * as 8192, 8192 and 3616.
   */
  private static byte[] readBytes(final DataInputStream in, final int size) throws IOException
    {
    final ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(size, 8192));
    final byte[] chunk=new byte[8192];
    int remaining=size;
    while(remaining>0)
      {
      final int n=Math.min(remaining, chunk.length);
      in.readFully(chunk, 0, n);
      out.write(chunk, 0, n);
      remaining-=n;
      }
    return out.toByteArray();
    }

  class SocketRecevierThread implements Runnable
    {
    Thread thread = null;

    public void run()
      {
      socketReceiveLoop();
      }

    final void socketReceiveLoop()
      {
      try
        {
        // Blocks in receivePacket. An error ends this loop, and the sender loop, seeing exception
        // set, closes the streams.
        while(exception==null&&!terminationRequestSent)
          {
          receivePacket(inputStream);
          }
        }
      catch(final Exception e)
        {
        // A failure caused by close shutting the socket is not reported.
        if(exception==null&&!clientTerminationRequest)
          {
          exception=e;
          messageHandler.notifyTerminated(e);
          }
        }
      }

    public void start()
      {
      thread = new Thread(this);
      thread.start();
      }
    }

  final void socketSendLoop()
    {
    try
      {
      NetworkUtil.resetIncomingDataTimeStamp();
      long lastSent=0;
      int loopCounter=0;
      while(!terminationRequestSent&&exception==null&&!KDisplay.bStallTimeout)
        {
        if(sendData==null) //Waiting for client
          {
          loopCounter++;
          // Only every fifth idle pass, roughly each half second, checks pings and stalls; the
          // other passes just sleep 100 ms.
          if(loopCounter%5!=0)
            {
            Tools.sleep(100);
            }
          else
            {
            long currentTime = System.currentTimeMillis();
            // With the default 30000 ms, a ping goes out after more than 15 seconds without
            // sending.
            if(currentTime-lastSent>this.pingIntervallTime/2)
              {
              lastSent=NetworkUtil.sendPingToServer(outputStream);
              }
            Tools.sleep(100);
            // The stall check runs only for intervals set below the default; e.g. 20000 flags a
            // stall after 20 seconds without incoming data.
            if (pingIntervallTime < 30000)
              {
              long incomingTS = NetworkUtil.getIncomingDataTimeStamp();
              if(incomingTS>0&&(currentTime-incomingTS)>this.pingIntervallTime)
                {
                // The shared flag ends this loop and the HTTP loop, and cleanUp reports the
                // RuntimeException thrown below.
                KDisplay.bStallTimeout = true;
                NetworkUtil.setIncomingPingTimeout(true);
                }
              }
            }
          }
        else
          {
          if(sendData!=null)
            {
            sendPacket(outputStream);
            outputStream.flush();
            lastSent=System.currentTimeMillis();
            // Restarts the five-pass count, so the next ping check waits again.
            loopCounter=0;
            }
          }
        }
      if(KDisplay.bStallTimeout)
        {
        throw new RuntimeException("Verbindungs-Timeout");
        }
      // A normal end closes the streams without reporting an error.
      cleanUp(null);
      }
    catch(final Exception e)
      {
      cleanUp(e);
      }
    }

  class SocketSenderThread implements Runnable
    {
    Thread thread = null;
    public void run()
      {
      socketSendLoop();
      }
    public void start()
      {
      thread  = new Thread(this);
      thread.start();
      }
    }


    public void setPingTimeInterval(int nPingTimeInterval)
      {
      // Accepts 2001 to 69999 ms. Anything else, including zero or negative values, falls back to
      // 30000.
      if (nPingTimeInterval > 2000 && nPingTimeInterval < 70000)
        {
        pingIntervallTime=nPingTimeInterval;
        }
      else
        {
        pingIntervallTime=30000;
        }
      }
  }
