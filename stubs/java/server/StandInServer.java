// Stand-in for the server the client talks to (the real one can't be had). Listens on loopback:
// the framed socket link and its HTTP polling fallback, one Session per client. Pages come from
// XML files in the pages folder ("/start" -> start.xml); every packet received is logged.
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer
  {
  private static final String PROXY = "/Joca-JCL-Handler/socketproxy/";
  private static final Map<String, Session> HTTP_SESSIONS = new ConcurrentHashMap<String, Session>();
  private static File pages = new File("stubs/pages");
  private static boolean maintenance;

  public static void main(String[] args) throws IOException
    {
    int socketPort = 5190;
    int httpPort = 8080;
    boolean socket = true;
    for(int i = 0; i < args.length; i++)
      {
      if(args[i].equals("--socket-port") && i + 1 < args.length)
        {
        socketPort = Integer.parseInt(args[++i]);
        }
      else if(args[i].equals("--http-port") && i + 1 < args.length)
        {
        httpPort = Integer.parseInt(args[++i]);
        }
      else if(args[i].equals("--pages") && i + 1 < args.length)
        {
        pages = new File(args[++i]);
        }
      else if(args[i].equals("--no-socket"))
        {
        socket = false;
        }
      else if(args[i].equals("--maintenance"))
        {
        maintenance = true;
        }
      else
        {
        System.err.println("usage: server.StandInServer [--socket-port 5190] [--http-port 8080] [--pages stubs/pages] [--no-socket] [--maintenance]");
        System.exit(2);
        }
      }
    final InetAddress loopback = InetAddress.getLoopbackAddress();
    final HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
    http.createContext("/", StandInServer::http);
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
    System.out.println("stand-in server: http " + loopback.getHostAddress() + ":" + httpPort + (socket ? ", socket " + socketPort : ", no socket") + (maintenance ? ", maintenance" : "") + ", pages " + pages.getAbsolutePath());
    if(socket)
      {
      final ServerSocket server = new ServerSocket(socketPort, 50, loopback);
      for(int n = 1;; n++)
        {
        final Socket s = server.accept();
        final String name = "socket-" + n;
        new Thread(() -> serve(s, name)).start();
        }
      }
    }

  /** Each packet comes as int length, then the packet; the answers go back as frames. */
  private static void serve(Socket socket, String name)
    {
    System.out.println(name + " connected");
    try(Socket s = socket)
      {
      final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      final OutputStream out = new BufferedOutputStream(s.getOutputStream());
      if(maintenance)
        {
        out.write('M');
        out.flush();
        // Kept open until the client closes, so it reads the 'M' before any error of its own.
        s.setSoTimeout(30000);
        while(in.read() != -1)
          {
          }
        return;
        }
      final Session session = new Session(name, pages, frame -> {
        try
          {
          synchronized(out)
            {
            out.write(frame);
            out.flush();
            }
          }
        catch(final IOException e)
          {
          throw new UncheckedIOException(e);
          }
      });
      while(true)
        {
        final byte[] packet = new byte[in.readInt()];
        in.readFully(packet);
        if(session.receive(packet) == 'C')
          {
          break;
          }
        }
      }
    catch(final EOFException e)
      {
      // the client went away
      }
    catch(final Exception e)
      {
      System.out.println(name + " " + e);
      }
    finally
      {
      System.out.println(name + " closed");
      }
    }

  /**
   * GET /connectionTest/ answers 200. Under the proxy path a POST carries one client packet (with
   * its length); every answer is one byte, the count, then that many frames.
   */
  private static void http(HttpExchange ex) throws IOException
    {
    final String path = ex.getRequestURI().getPath();
    final ByteArrayOutputStream answer = new ByteArrayOutputStream();
    int status = 200;
    try
      {
      if(path.startsWith("/connectionTest"))
        {
        System.out.println("http connection test");
        answer.write("OK".getBytes("US-ASCII"));
        }
      else if(path.startsWith(PROXY) && maintenance)
        {
        answer.write(1);
        answer.write('M');
        }
      else if(path.startsWith(PROXY))
        {
        final String id = path.substring(PROXY.length()).split("/")[0];
        final Session session = HTTP_SESSIONS.computeIfAbsent(id, k -> new Session("http-" + k, pages, null));
        if("POST".equals(ex.getRequestMethod()))
          {
          final DataInputStream in = new DataInputStream(ex.getRequestBody());
          final byte[] packet = new byte[in.readInt()];
          in.readFully(packet);
          if(session.receive(packet) == 'C')
            {
            HTTP_SESSIONS.remove(id);
            }
          }
        final java.util.List<byte[]> frames = session.take(255);
        answer.write(frames.size());
        for(final byte[] f : frames)
          {
          answer.write(f);
          }
        }
      else
        {
        status = 404;
        }
      }
    catch(final Exception e)
      {
      System.out.println("http " + path + " " + e);
      answer.reset();
      status = 500;
      }
    final byte[] body = answer.toByteArray();
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if(body.length > 0)
      {
      ex.getResponseBody().write(body);
      }
    ex.close();
    }
  }
