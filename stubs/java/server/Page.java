// Stand-in for the server (part of it): turns a JCL page kept as XML into the WBXML the client
// parses, and finds what the server sends along with it: the images the page references, the
// prop elements that change the link, and the server-only root attributes.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class Page
  {
  /** Form children that become KItems in the client; only these get their image requested. */
  private static final List<String> ITEMS = Arrays.asList(new String[] {"a", "p", "button", "li", "img", "hr", "tab", "calc", "gauge", "select", "input", "textarea"});

  final byte[] wbxml;
  /** "path?w=.." as the client asks for it -> {path, w, tag}, one entry each. */
  final Map<String, String[]> images = new LinkedHashMap<String, String[]>();
  /** The prop elements in page order: {n, v, t}. */
  final List<String[]> props = new ArrayList<String[]>();
  /** Root attributes for the server only, stripped from the page: cache ("clear") and sound (Hz). */
  String cache, sound;
  private String base;

  /** path is the page's resource; relative image paths resolve against it as the client does. */
  Page(String xml, String path) throws IOException, XmlPullParserException
    {
    final int cut = path.lastIndexOf('/');
    base = cut == -1 ? path : path.substring(0, cut);
    final KXmlParser x = new KXmlParser();
    x.setInput(new StringReader(xml));
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final WbxmlSerializer w = new WbxmlSerializer();
    w.setOutput(out, null);
    w.startDocument(null, null);
    boolean formLike = false;
    for(int ev = x.next(); ev != XmlPullParser.END_DOCUMENT; ev = x.next())
      {
      if(ev == XmlPullParser.START_TAG)
        {
        final String name = x.getName();
        final int depth = x.getDepth();
        w.startTag(null, name);
        for(int i = 0; i < x.getAttributeCount(); i++)
          {
          final String an = x.getAttributeName(i);
          if(depth == 1 && an.equals("cache"))
            {
            cache = x.getAttributeValue(i);
            }
          else if(depth == 1 && an.equals("sound"))
            {
            sound = x.getAttributeValue(i);
            }
          else
            {
            w.attribute(null, an, x.getAttributeValue(i));
            }
          }
        if(depth == 1)
          {
          final String b = x.getAttributeValue(null, "base");
          if(b != null)
            {
            base = b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
            }
          }
        else if(depth == 2)
          {
          // Forms, and handlers that are forms (media), get their bg (w 100) and title icon
          // (its w, else 8 with a title and 100 without).
          formLike = name.equals("form") || name.equals("media");
          final String cacheValue = x.getAttributeValue(null, "cache");
          if(formLike && x.getAttributeValue(null, "bg") != null)
            {
            image(x.getAttributeValue(null, "bg"), "100", cacheValue);
            }
          if(formLike && x.getAttributeValue(null, "icon") != null)
            {
            final String iw = x.getAttributeValue(null, "w");
            image(x.getAttributeValue(null, "icon"), iw != null ? iw : x.getAttributeValue(null, "title") == null ? "100" : "8", cacheValue);
            }
          if(name.equals("prop"))
            {
            props.add(new String[] {x.getAttributeValue(null, "n"), x.getAttributeValue(null, "v"), x.getAttributeValue(null, "t")});
            }
          }
        else if(depth == 3 && formLike && ITEMS.contains(name))
          {
          final String flags = x.getAttributeValue(null, "flags");
          String img = x.getAttributeValue(null, name.equals("img") ? "src" : "img");
          if(img != null && (flags == null || flags.trim().length() == 0 || (Integer.parseInt(flags.trim()) & 4) == 0))
            {
            // The frame spec "#plain,focused,pressed/rows" is not part of the path.
            final int hash = img.indexOf('#');
            image(hash == -1 ? img : img.substring(0, hash), x.getAttributeValue(null, "w"), x.getAttributeValue(null, "cache"));
            }
          }
        }
      else if(ev == XmlPullParser.END_TAG)
        {
        w.endTag(null, x.getName());
        }
      else if(ev == XmlPullParser.TEXT && !x.isWhitespace())
        {
        w.text(x.getText());
        }
      }
    w.endDocument();
    wbxml = out.toByteArray();
    }

  /** As JclPage.normalizePath and JclBrowser.requestImage: local (/client/) and scheme paths are not sent. */
  private void image(String path, String w, String tag)
    {
    final int colon = path.indexOf(':');
    if(colon > 0 && colon < 6)
      {
      return;
      }
    final String p = path.charAt(0) == '/' ? path : base + "/" + path;
    if(!p.startsWith("/client/"))
      {
      final String width = w == null || w.length() == 0 ? "50" : w;
      images.put(p + "?w=" + width, new String[] {p, width, tag});
      }
    }

  static String esc(String s)
    {
    final StringBuilder b = new StringBuilder();
    for(int i = 0; i < s.length(); i++)
      {
      final char c = s.charAt(i);
      b.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : String.valueOf(c));
      }
    return b.toString();
    }
  }
