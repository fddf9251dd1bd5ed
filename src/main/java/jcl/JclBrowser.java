/*
 * Holds the browser's shared static state: a stack of visited URLs, pages cached by URL without
 * fragment, and an image cache. init must run before anything touches urlStack or pageCache.
 * cutHistory trims the history and evicts pages that no remaining entry refers to. requestImage
 * attaches an image at once when it is available, otherwise it queues the item on the page's
 * newImages.
 */
package jcl;

import cache.ImageCache;
import cache.ObjectCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import kui.KImage;
import kui.KImageUtil;

import lanbenex.Registry;
import lanbenex.Tools;

public class JclBrowser {
  public static Vector urlStack;

  public static Hashtable pageCache;

  /**
   * Created lazily, its keys run "kill-0", "kill-1", and so on, each holding an evicted URL.
   */
  public static Hashtable killList;


  static ImageCache imageCache = new ImageCache();


  public static void init() {
    urlStack = new Vector();
    pageCache = new Hashtable();
  }

  public static void putImageIntoCache(String path, KImage image) {
    imageCache.put(path, image);
  }

  public static void performClearCache() {
    imageCache.clear();
    pageCache.clear();


    // Walks downward so that removing an entry does not shift indices still to be visited.
    for (int i = urlStack.size() - 1; i >= 0; i--) {
      String us = (String) urlStack.elementAt(i);
      if (us.startsWith("/client/postresult")) {
        urlStack.removeElementAt(i);
      }
    }
  }

  public static void cutHistory(int cut) {
    // Pops every entry from the top down to index cut. A popped URL's base, meaning the part
    // before '#', survives if an entry below cut equals it or starts with it plus "#". For
    // example, with [/a, /b#x, /b#y] and cut 2, /b#y has base /b, and /b#x matches "/b#", so the
    // page stays cached.
    for (int top = urlStack.size() - 1; top >= cut; top--) {
      String url = (String) urlStack.elementAt(top);
      int hash = url.indexOf('#');

      if (hash == -1) hash = url.length();

      boolean kill = true;

      for (int i = 0; i < cut; i++) {
        String url2 = (String) urlStack.elementAt(i);

        if (url2.equals(url.substring(0, hash)) ||

            url2.startsWith(url.substring(0, hash) + "#")) {
          kill = false;
          break;
        }
      }

      if (kill) {
        JclPage goodBye = (JclPage) pageCache.get(url.substring(0, hash));

        // The keys of newImages are the image paths this page requested, so these cache entries go
        // with the page.
        if (goodBye != null && goodBye.newImages != null) {
          Enumeration e = goodBye.newImages.keys();
          while (e.hasMoreElements()) {
            String path = (String) e.nextElement();

            imageCache.remove(path);
          }
        }

        pageCache.remove(url.substring(0, hash));

        if (killList == null) {
          killList = new Hashtable();
        }

        killList.put("kill-" + killList.size(), url.substring(0, hash));
      }

      urlStack.removeElementAt(top);
    }
  }

  static void requestImage(JclPage source, String strPath, String w, Object item,
                           String cacheValue) {
    int qPos = strPath.indexOf('?');
    String paramSign = (qPos == -1) ? "?" : "&";

    // For example, "/img/a.png" with a null w gives "/img/a.png?w=50", and "/img?id=3" with w "80"
    // gives "/img?id=3&w=80".
    String path = strPath + paramSign + "w=" + (w == null || w.length() == 0 ? "50" : w);

    boolean isLocal = path.startsWith("/client/");

    KImage image;

    if (isLocal) {
      image = KImageUtil.loadLocalImage(path, w);
    } else {
      image = KImageUtil.wrap(ObjectCache.getObject(path, cacheValue));
    }

    // Falls back to the shared image cache when neither the local loader nor ObjectCache yields an
    // image.
    if (image == null) {
      image = imageCache.get(path);
    }

    if (image == null) {
      if (source.newImages == null) {
        source.newImages = new Hashtable();
      }

      // Several items may wait on the same path, so they share one vector.
      Vector items = (Vector) source.newImages.get(path);

      if (items == null) {
        items = new Vector();
        source.newImages.put(path, items);
      }

      items.addElement(item);
    } else {
      Tools.attachImageToObject(image, item);
    }
  }

  public static String getUrlFromHistory(int backOffset) {
    try {
      // A backOffset of 1 gives the top entry; an out-of-range index is caught and the start path
      // is returned instead.
      int historyIndex = urlStack.size() - backOffset;

      return (String) urlStack.elementAt(historyIndex);
    } catch (Exception e) {
      e.printStackTrace();

      return Registry.getStartpath();
    }
  }
}
