/*
 * Plays media, or shows a camera viewfinder, on a form through the player shared in Joca.
 * setContext reads style, texts, URL, format and flags from the element's attributes. A show, back
 * or continue notice starts run on its own thread. run closes the old player or reuses it for the
 * same URL, creates and starts a player, sets up direct video and, when not fullscreen, waits for
 * one paint of the form. The photo command starts a SnapshotThread that puts a snapshot into the
 * DataCollection and tells the caller OK. close and displayStateChange hide the video and release
 * the player.
 */
package handler;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import jcl.DataCollection;

import joca.ContentHandler;
import joca.FormFactory;
import joca.Joca;

import kui.KBasicForm;
import kui.KCommandListener;
import kui.KDisplay;
import kui.KStyle;
import kui.WordWrap;

import org.kxml2.wap.WbxmlParser;

import lanbenex.Tools;

public class Media extends KBasicForm implements ContentHandler, PlayerListener, Runnable {
  /**
   * Opens a form showing the short class name and the text of the exception field.
   */
  static final Command CMD_DEBUG = new Command(".", Command.SCREEN, 0);

  /**
   * Sets snapshotThread and starts itself from its constructor. On failure it clears
   * snapshotThread so the photo command can retry. After a success, further photo commands are
   * ignored.
   */
  private class SnapshotThread implements Runnable {
    private final String strEncoding;

    public SnapshotThread(String enconding) {
      this.strEncoding = enconding;
      snapshotThread = this;
      new Thread(this).start();
    }

    public void run() {
      try {
        // The snapshot uses the format field; close then runs before the caller is notified, so
        // the player is released first.
        dataCollection.binaryData = videoControl.getSnapshot(format);
        close();
        caller.onCommandAction(KCommandListener.NOTIFY_OK, null);
      } catch(Exception e) {
        close();
        Joca.sendException(e, true);
        snapshotThread = null;
      }
    }
  }

  KCommandListener	caller;
  DataCollection	dataCollection;
  String format;
  Command cmdPhoto;
  Form intermediateForm;
  String playingText = "Playing";
  String loadingText = "Loading";

  String mediaUrl;
  /**
   * True unless the closePlayer attribute is exactly "false"; fullscreen is set only by the exact
   * value "true".
   */
  boolean closePlayer;
  boolean fullscreen;

  int percent = 0;
  WordWrap textField;
  private VideoControl videoControl;
  private SnapshotThread snapshotThread;

  public Media() {
    super(null);
    this.addCommand(Joca.cmdBack);
    this.setCommandListener(this);
  }

  static final int TURNING = 1;
  static final int TURNED = 2;
  /**
   * run sets TURNING and repaints; paint changes it to TURNED after one full paint, and after that
   * paint returns early, so the form no longer draws over the direct video.
   */
  int screenState;

  public void paint(Graphics g) {
    if(screenState == TURNED)
      return;

    super.paint(g);

    if(screenState == TURNING) {
      screenState = TURNED;
      return;
    }
  }

  public void setContext(KCommandListener caller, WbxmlParser xr, DataCollection dc) {
    this.caller = caller;
    this.dataCollection = dc;

    // apply style
    final Hashtable attr = new Hashtable();
    for(int i = 0; i < xr.getAttributeCount(); i++) {
      attr.put(xr.getAttributeName(i), xr.getAttributeValue(i));
    }
    KStyle.applyStyle(attr, this);

    String s = xr.getAttributeValue(null, "photoCmd");
    if(s != null) {
      cmdPhoto = new Command(s, Command.OK, 0);
      this.addCommand(cmdPhoto);
    }
    s = xr.getAttributeValue(null, "playingText");
    if(s != null)
      playingText = s;
    s = xr.getAttributeValue(null, "loadingText");
    if(s != null)
      loadingText = s;
    this.mediaUrl = xr.getAttributeValue(null, "url");
    this.format = xr.getAttributeValue(null, "format");
    if(mediaUrl == null)
      mediaUrl = "capture://video";

    s = xr.getAttributeValue(null, "closePlayer");
    closePlayer = !"false".equals(s);

    s = xr.getAttributeValue(null, "fullscreen");
    fullscreen = "true".equals(s);
  }

  /**
   * Each player step has its own catch, so a failing stop or a null player does not stop the rest.
   * Clearing playerMediaURL makes the next run create a new player.
   */
  void close() {
    Joca.isPlayerinUse = false;

    // hide video
    if(videoControl != null) {
      try {
        videoControl.setVisible(false);
      } catch (Exception e) {}
    }
    // close player
    if(closePlayer) {
      try {
        Joca.player.stop();
        Joca.player.deallocate();
      } catch (Exception e) {}
      try {
        Joca.player.close();
      } catch (Exception e) {}
      Joca.playerMediaURL = "";
      Joca.player = null;
    }
  }

  public void onCommandAction(Command cmd, Object d) {
    // The null check lets only one snapshot run at a time; after a success the field stays set.
    if(cmd == cmdPhoto && snapshotThread == null) {
      new SnapshotThread(format);
    } else if(cmd == Joca.cmdBack) {
      // The caller is notified before the player is released.
      caller.onCommandAction(KCommandListener.NOTIFY_BACK, null);
      close();
    } else if(cmd == KCommandListener.NOTIFY_SHOW || cmd == KCommandListener.NOTIFY_BACK || cmd == Joca.cmdContinue) {
      textField = new WordWrap(getStyle(1), loadingText,
              KDisplay.contentWidth - 2 * KDisplay.border);
      new Thread(this).start();
    } else if(cmd == CMD_DEBUG) {
      String title = exception.getClass().toString();
      // Keeps only the part after the last dot, for example "IOException" from "class
      // java.io.IOException".
      int cut = title.lastIndexOf('.');
      if(cut != -1)
        title = title.substring(cut + 1);
      Joca.getKDisplay().setCurrent(FormFactory.createForm(Joca.getKDisplay(), title, null, null,
              "" + exception, this, Joca.cmdBack, null));
    }
  }

  /**
   * Any player event repaints the form.
   */
  public void playerUpdate(Player player, String event, Object eventData) {
    repaint();
  }

  Exception exception;

  public void run() {
    try{
      // video loading...
      close();
      Joca.isPlayerinUse = true;

      if(Joca.player == null || !this.mediaUrl.equals(Joca.playerMediaURL)) {
        // showing intermediate form
        if(closePlayer) {
          if(intermediateForm == null) {
            intermediateForm = new Form("");
          }
          // The intermediate form is shown only for capture URLs; displayStateChange does not
          // close the player when it is the next screen.
          if(mediaUrl != null && mediaUrl.startsWith("capture:")) {
            Joca.getKDisplay().setCurrent(intermediateForm);
          }
        }

        Joca.playerMediaURL = mediaUrl;
        // close prev player
        if(Joca.player != null) {
          try {
            Joca.player.stop();
            Joca.player.deallocate();
          } catch (Exception e) {}
          try {
            Joca.player.close();
          } catch (Exception e) {}
        }
        // load player
        if(mediaUrl.startsWith("/client/")) {
          // substring(7) keeps the slash, so "/client/a.mp4" loads the resource "/a.mp4" with the
          // given format.
          Joca.player = Manager.createPlayer(getClass().getResourceAsStream(mediaUrl.substring(7)), format);
        } else {
          Joca.player = Manager.createPlayer(mediaUrl);
        }
        Joca.player.realize();
        Joca.player.addPlayerListener(this);
        // Capture streams are started without prefetch.
        if(!mediaUrl.startsWith("capture://video"))
                Joca.player.prefetch();
        videoControl = (VideoControl)Joca.player.getControl("VideoControl");
        setupVideoControl(videoControl);
        Joca.player.start();
        Joca.getKDisplay().setCurrent(this);
        if(!fullscreen) {
          // wait for next cycle screen paint and then hide the form
          screenState = TURNING;
          repaint();
          // Polls every 50 ms until paint has run once after TURNING was set.
          while(screenState != TURNED){
            Tools.sleep(50);
            repaint();
          }
        }
      } else {
        Joca.getKDisplay().setCurrent(this);
        if(videoControl != null) {
          if(!fullscreen) {
          screenState = TURNING;
          repaint();
          while(screenState != TURNED){
            Tools.sleep(50);
            repaint();
          }
          }
          videoControl.setVisible(true);
        }
      }
    } catch (Exception e) {
      Joca.isPlayerinUse = false;
      e.printStackTrace();
      // Errors are reported with the URL, and the player is marked as not in use.
      Joca.sendException(new RuntimeException("Media: " + mediaUrl + " / " + e), true);
    }
  }


  /**
   * Scales the source to fit the content width and the canvas height minus two command bars, using
   * 16.16 fixed point. For example, width 240, height 320 - 2*20 = 280 and a 176x144 source give
   * scaleX 89367 and scaleY 127431. The smaller one gives 239x196, and the odd width is raised to
   * 240. The location is then (0, 62).
   */
  private void setupVideoControl(VideoControl videoControl){
    if(videoControl == null) return;
    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Joca.getKDisplay());
    int videoSizeX = videoControl.getDisplayWidth();
    int videoSizeY = videoControl.getDisplayHeight();
    try{
      if(fullscreen){
        videoControl.setDisplayFullScreen(true); 
      } else {
          int sw = videoControl.getSourceWidth();
          int sh = videoControl.getSourceHeight();
          try {
              // A source size of 0 throws here, and the inner catch leaves the display size
              // reported by the control.
              int scaleX =  (KDisplay.contentWidth << 16) / sw;
              int scaleY =  ((KDisplay.canvasHeight - 2 * KDisplay.commandHeight ) << 16)  / sh;
              int scale = Math.min(scaleX, scaleY);
              videoSizeX = sw * scale >> 16;
              videoSizeY = sh * scale >> 16;
              // An odd size is moved to the nearest even value that stays within the limit: down
              // when at or over the limit, otherwise up.
              if (videoSizeX % 2 != 0) {
                if (videoSizeX >= KDisplay.contentWidth) {
                  videoSizeX--;
                } else {
                  videoSizeX++;
                }
              }
              if (videoSizeY % 2 != 0) {
                if (videoSizeY >= KDisplay.canvasHeight - 2 * KDisplay.commandHeight) {
                  videoSizeY--;
                } else {
                  videoSizeY++;
                }
              }
            videoControl.setDisplaySize(videoSizeX, videoSizeY);
          } catch(Exception e){

          }
          int videoPosX = (KDisplay.contentWidth - videoSizeX) / 2;
          int videoPosY = (KDisplay.canvasHeight - videoSizeY) / 2;
          videoControl.setDisplayLocation(videoPosX, videoPosY);
      }
    } catch(Exception e){}
    videoControl.setVisible(true);
  }

  public void displayStateChange(int stateChange, Object nextDisplayable) {
    // On state change 2, unless the next screen is the intermediate form, the video is hidden
    // and the player is closed and disposed. Each step is guarded, so one failure does not skip
    // the rest.
    if(stateChange == 2 && nextDisplayable != intermediateForm) {
      try { if(videoControl != null) videoControl.setVisible(false); } catch(Exception ex) { ex.printStackTrace(); }
      // hide video and dispose player
      try { close(); } catch(Exception ex) { ex.printStackTrace(); }
      try { Joca.getInstance().disposeMediaPlayer(); } catch(Exception ex) { ex.printStackTrace(); }
    }
  }
}
