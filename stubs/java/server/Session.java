// Stand-in for the server (part of it): one client's session, the same over the socket and over
// HTTP polling. It reads the client's packets, answers them with pages, images, sounds and a
// plain turn-based game, and scrambles the link once a page hands the client a key.
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

final class Session
  {
  /** The keys a client holds, {current, persistent}, by the uid it sends on open while it has a key. */
  private static final Map<String, byte[][]> KEYS = new ConcurrentHashMap<String, byte[][]>();
  private static final int FW = 5, FH = 5;

  private final String name;
  private final File pages;
  /** Takes each frame for the client; null queues them for the next HTTP answer. */
  private final Consumer<byte[]> out;
  private final List<byte[]> queue = new ArrayList<byte[]>();
  private byte[] key, persistentKey;
  private String uid;
  /** The game: 0 free, 1 the player's sprite, 2 the server's; null while no game runs. */
  private byte[] field;
  /** Turns the player has taken in this game; the data of the turn given if it has a token table. */
  private int turns;
  private byte[] tokens;

  Session(String name, File pages, Consumer<byte[]> out)
    {
    this.name = name;
    this.pages = pages;
    this.out = out;
    }

  /**
   * Handles one client packet as it came after its length prefix (empty: a ping) and returns its
   * type, 0 for a ping.
   */
  synchronized char receive(byte[] packet) throws IOException
    {
    if(packet.length == 0)
      {
      System.out.println(name + " <- ping");
      if(out != null)
        {
        out.accept(new byte[] {'.'});
        }
      return 0;
      }
    final byte[] p = packet.clone();
    if(key != null)
      {
      xor(p);
      }
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
    final char type = (char)in.read();
    final String path = in.readUTF();
    final Map<String, String> props = new TreeMap<String, String>();
    for(int n = in.readInt(); n > 0; n--)
      {
      props.put(in.readUTF(), in.readUTF());
      }
    final byte[] bin = new byte[in.readInt()];
    in.readFully(bin);
    System.out.println(name + " <- " + type + " " + path + " " + props + (bin.length > 0 ? " bin " + bin.length : ""));
    switch(type)
      {
      case 'O':
        // The client sends its uid only while it holds a key, "-1" otherwise.
        uid = "-1".equals(props.get("uid")) ? null : props.get("uid");
        final byte[][] k = uid == null ? null : KEYS.get(uid);
        if(k != null)
          {
          key = k[0];
          persistentKey = k[1];
          }
        break;
      case 'G':
        if(path.equals("/game"))
          {
          startGame();
          }
        else
          {
          page(path);
          }
        break;
      case 'P':
        postResult(path, props, bin);
        break;
      case 'E':
        if("true".equals(props.get("waitForResponse")))
          {
          sendPage("/error", form("Error", "The client reported " + props.get("class") + ": " + props.get("msg"), "on " + path));
          }
        break;
      case 't':
        turn(props, bin);
        break;
      case 'x':
        if(field != null)
          {
          gameOver("You gave up");
          }
        break;
      case 'k':
        if(field != null)
          {
          send('f', "", props("title", free() + " free cells"), new byte[0]);
          sendTurn(false);
          }
        break;
      default:
        break;
      }
    return type;
    }

  /** Takes up to max queued frames (HTTP). */
  synchronized List<byte[]> take(int max)
    {
    final List<byte[]> l = new ArrayList<byte[]>(queue.subList(0, Math.min(max, queue.size())));
    queue.subList(0, l.size()).clear();
    return l;
    }

  private void page(String path) throws IOException
    {
    final File f = new File(pages, path.substring(1) + ".xml");
    if(!f.isFile())
      {
      sendPage(path, form("Not found", "There is no page " + path + "."));
      return;
      }
    try
      {
      sendPage(path, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      }
    catch(final Exception e)
      {
      sendPage(path, form("Broken page", path + ": " + e));
      }
    }

  /** Old protocol: Submit puts /client/postresult/<iasRequestId> on the history, so the result page goes there. */
  private void postResult(String path, Map<String, String> props, byte[] bin) throws IOException
    {
    final List<String> lines = new ArrayList<String>();
    lines.add("Posted to " + path + ":");
    for(final Map.Entry<String, String> e : props.entrySet())
      {
      lines.add(e.getKey() + "=" + e.getValue());
      }
    if(bin.length > 0)
      {
      lines.add(bin.length + " bytes of data");
      // A photo (handler.Media's snapshot): its size as javax.imageio decodes it.
      final java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(bin));
      if(image != null)
        {
        lines.add("an image of " + image.getWidth() + " x " + image.getHeight());
        }
      }
    final String id = props.get("iasRequestId");
    sendPage(id != null ? "/client/postresult/" + id : path, form("Posted", lines.toArray(new String[0])));
    }

  private static String form(String title, String... lines)
    {
    final StringBuilder b = new StringBuilder("<jcl><form title=\"").append(Page.esc(title)).append("\">");
    for(final String l : lines)
      {
      b.append("<p>").append(Page.esc(l)).append("</p>");
      }
    return b.append("<a href=\"/start\">Start page</a></form></jcl>").toString();
    }

  /**
   * Sends the page, then applies its props to the link (a key scrambles everything after the page,
   * its images included), then one 'I' per image, then for a sound page 'D' and 'S'.
   */
  private void sendPage(String resource, String xml) throws IOException
    {
    final Page page;
    try
      {
      page = new Page(xml, resource);
      }
    catch(final Exception e)
      {
      throw new IOException(resource + ": " + e, e);
      }
    final List<String[]> images = new ArrayList<String[]>();
    for(final String[] i : page.images.values())
      {
      if(imageFile(i[0]).isFile())
        {
        images.add(i);
        }
      else
        {
        System.out.println(name + " no image file for " + i[0]);
        }
      }
    final Map<String, String> props = props("imgCnt", String.valueOf(images.size()), "contentTypeBitmask", "1");
    if("clear".equals(page.cache))
      {
      props.put("cache", "clear");
      }
    send('P', resource, props, page.wbxml);
    for(final String[] p : page.props)
      {
      if("key".equals(p[0]))
        {
        key = hexKey(p[1]);
        if(!"true".equalsIgnoreCase(p[2]))
          {
          persistentKey = key;
          }
        }
      else if("registry".equals(p[0]) && "clearTemp".equals(p[1]))
        {
        key = persistentKey;
        }
      else if("uid".equals(p[0]))
        {
        uid = p[1];
        }
      }
    if(uid != null && !page.props.isEmpty())
      {
      KEYS.put(uid, new byte[][] {key, persistentKey});
      }
    for(final String[] i : images)
      {
      final Map<String, String> ip = props("w", i[1], "_imageType", i[0].toLowerCase().endsWith(".gif") ? "image/gif" : "image/png");
      if(i[2] != null)
        {
        ip.put("tag", i[2]);
        }
      send('I', i[0], ip, Files.readAllBytes(imageFile(i[0]).toPath()));
      }
    if(page.sound != null)
      {
      send('D', "", props("pingTimeInterval", "20000"), new byte[0]);
      send('S', "/sound/tone-" + page.sound + ".wav", props("tag", "1", "type", "audio/x-wav", "vibrate", "200", "popupText", "Tone of " + page.sound + " Hz", "popupTime", "2000"), tone(Integer.parseInt(page.sound)));
      }
    }

  private File imageFile(String path)
    {
    final int q = path.indexOf('?');
    return new File(pages, (q == -1 ? path : path.substring(0, q)).substring(1));
    }

  /** As NetworkUtil.processScrambleKey: two hex digits a byte; empty or "-1" means none. */
  private static byte[] hexKey(String s)
    {
    if(s == null || s.length() == 0 || s.equals("-1"))
      {
      return null;
      }
    final byte[] k = new byte[s.length() / 2];
    for(int i = 0; i < k.length; i++)
      {
      k[i] = (byte)(Character.digit(s.charAt(2 * i), 16) << 4 | Character.digit(s.charAt(2 * i + 1), 16));
      }
    return k;
    }

  private void xor(byte[] b)
    {
    for(int i = 0; i < b.length; i++)
      {
      b[i] ^= key[i % key.length];
      }
    }

  /**
   * Plain: type, resource, properties, size, data. Scrambled: type, int length, then that body
   * gzipped (only 'P') and XORed with the key.
   */
  private void send(char type, String resource, Map<String, String> props, byte[] data) throws IOException
    {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    final DataOutputStream d = new DataOutputStream(body);
    d.writeUTF(resource);
    d.writeInt(props.size());
    for(final Map.Entry<String, String> e : props.entrySet())
      {
      d.writeUTF(e.getKey());
      d.writeUTF(e.getValue());
      }
    d.writeInt(data.length);
    d.write(data);
    byte[] b = body.toByteArray();
    final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    final DataOutputStream f = new DataOutputStream(frame);
    f.write(type);
    if(key == null)
      {
      f.write(b);
      }
    else
      {
      if(type == 'P')
        {
        final ByteArrayOutputStream z = new ByteArrayOutputStream();
        final GZIPOutputStream gz = new GZIPOutputStream(z);
        gz.write(b);
        gz.close();
        b = z.toByteArray();
        }
      xor(b);
      f.writeInt(b.length);
      f.write(b);
      }
    if(out == null)
      {
      queue.add(frame.toByteArray());
      }
    else
      {
      out.accept(frame.toByteArray());
      }
    System.out.println(name + " -> " + type + " " + resource + " " + props + " data " + data.length + (key != null ? " scrambled" : ""));
    }

  private static Map<String, String> props(String... kv)
    {
    final Map<String, String> m = new LinkedHashMap<String, String>();
    for(int i = 0; i < kv.length; i += 2)
      {
      m.put(kv[i], kv[i + 1]);
      }
    return m;
    }

  /** 0.4 s of a sine tone as a WAV file: 8 kHz, 8-bit unsigned mono PCM. */
  private static byte[] tone(int hz)
    {
    final int n = 3200;
    final ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
    b.putInt(16).putShort((short)1).putShort((short)1).putInt(8000).putInt(8000).putShort((short)1).putShort((short)8);
    b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
    for(int i = 0; i < n; i++)
      {
      b.put((byte)(128 + (int)(100 * Math.sin(2 * Math.PI * hz * i / 8000))));
      }
    return b.array();
    }

  // The game: the player and the server take turns marking free cells of a 5x5 field until it
  // is full. The player's first turn takes one or two marks, the second places one of two tokens
  // (1x1 or 2x2) within 8 s, later ones take one or two marks with no time limit; the server's
  // move plays tone 0 and vibrates, tone 1 counts down.

  private void startGame() throws IOException
    {
    field = new byte[FW * FH];
    send('g', "/game", props("w", "2", "h", "1", "fw", String.valueOf(FW), "fh", String.valueOf(FH), "title", "Stand-in game", "msg0", "Your turn", "gl", "Give up", "sl", "Send", "bl", "Undo", "keyLabel_rsk", "Hint", "cl", "Change", "cs", "1"), Files.readAllBytes(new File(pages, "img/sprites.png").toPath()));
    send('r', "0", props("type", "audio/x-wav"), tone(660));
    send('r', "1", props("type", "audio/x-wav"), tone(1320));
    turns = 0;
    send('f', "", props(), fieldData());
    sendTurn(true);
    }

  /**
   * The client's x,y pairs take the player's sprite, or with a token table the token ti covers its
   * cells from the first pair if they are all free; then the server takes the first free cell.
   */
  private void turn(Map<String, String> props, byte[] bin) throws IOException
    {
    if(field == null)
      {
      return;
      }
    final int tt = legalLength(), t = props.get("ti") == null ? -1 : Integer.parseInt(props.get("ti"));
    if(tokens != null && t >= 0 && t < tokens[tt] && bin.length >= 2)
      {
      // The table at tt, as Game reads it: count, then each token's w, h and the index of its cells.
      final int w = tokens[tt + t * 3 + 1], h = tokens[tt + t * 3 + 2], c = tokens[tt + t * 3 + 3];
      boolean free = true;
      for(int i = 0; i < w * h; i++)
        {
        free &= cell(bin[0] + i % w, bin[1] + i / w) == 0;
        }
      for(int i = 0; free && i < w * h; i++)
        {
        field[(bin[1] + i / w) * FW + bin[0] + i % w] = tokens[c + i];
        }
      }
    else
      {
      for(int i = 0; i + 1 < bin.length; i += 2)
        {
        if(cell(bin[i], bin[i + 1]) == 0)
          {
          field[bin[i + 1] * FW + bin[i]] = 1;
          }
        }
      }
    turns++;
    for(int i = 0; i < field.length; i++)
      {
      if(field[i] == 0)
        {
        field[i] = 2;
        break;
        }
      }
    if(free() == 0)
      {
      gameOver("The field is full");
      }
    else
      {
      send('f', "", props("p", "0", "v", "2"), fieldData());
      sendTurn(true);
      }
    }

  /** The cell at x, y, -1 outside the field. */
  private int cell(int x, int y)
    {
    return x >= 0 && x < FW && y >= 0 && y < FH ? field[y * FW + x] : -1;
    }

  private int legalLength()
    {
    return (field.length + 7) / 8;
    }

  private int free()
    {
    int n = 0;
    for(final byte b : field)
      {
      n += b == 0 ? 1 : 0;
      }
    return n;
    }

  /** The lsk label must differ from the give-up, back, send and change labels, which Game tests first. */
  private void gameOver(String title) throws IOException
    {
    send('f', "", props("gameOver", "true", "title", title, "lskLabel", "Menu", "lskUrl", "/start"), fieldData());
    field = null;
    }

  /**
   * Legal cells as Game.isLegalField reads them: bit (pos & 7) of byte pos >> 3, pos = y * fw + x.
   * The first turn takes one or two marks; the second adds a token table after them (tt): the
   * count, each token's w, h and the index of its w * h cells (sprite numbers), then the cells.
   */
  private void sendTurn(boolean title) throws IOException
    {
    byte[] legal = new byte[legalLength()];
    for(int i = 0; i < field.length; i++)
      {
      if(field[i] == 0)
        {
        legal[i >> 3] |= 1 << (i & 7);
        }
      }
    final Map<String, String> p = turns < 2 ? props("to", "600", "min", "1", "max", turns == 0 ? "2" : "1") : props("min", "1", "max", "2");
    tokens = null;
    if(turns == 1)
      {
      final int tt = legal.length;
      final byte[] table = {2, 1, 1, (byte)(tt + 7), 2, 2, (byte)(tt + 8), 1, 1, 1, 1, 1};
      tokens = legal = Arrays.copyOf(legal, tt + table.length);
      System.arraycopy(table, 0, legal, tt, table.length);
      p.putAll(props("to", "80", "tt", String.valueOf(tt), "ti", "0"));
      }
    if(title)
      {
      p.put("t", "0");
      }
    send('t', "", p, legal);
    }

  /** x, y, w, h, then the cells, a run of 3 or more as -128, value, length (as Game.handleFieldMessage reads it). */
  private byte[] fieldData()
    {
    final ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(0);
    b.write(0);
    b.write(FW);
    b.write(FH);
    for(int i = 0; i < field.length;)
      {
      int run = 1;
      while(i + run < field.length && field[i + run] == field[i] && run < 127)
        {
        run++;
        }
      if(run >= 3)
        {
        b.write(-128);
        b.write(field[i]);
        b.write(run);
        }
      else
        {
        for(int j = 0; j < run; j++)
          {
          b.write(field[i]);
          }
        }
      i += run;
      }
    return b.toByteArray();
    }
  }
