/*
 * Joca is the MIDlet that runs the client. It connects to a server by socket, with HTTP as a
 * fallback, and sends an 'O' open message with device and registry properties. It then dispatches
 * incoming messages to pages, images, game state, settings and sounds. Static fields hold the
 * shared navigation state (next page, anchor, back flag) and the image counters that decide when a
 * page is shown and what the loading bar displays. gotoUrl serves pages from the page cache or
 * bundled resources where it can, and otherwise requests them with 'G'. A single lock-guarded
 * media player plays one sound at a time.
 */
package joca;

import cache.ObjectCache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import jcl.JclBrowser;
import jcl.JclPage;

import kui.KCommandListener;
import kui.KDisplay;
import kui.KFont;
import kui.KForm;
import kui.KImage;
import kui.KImageUtil;
import kui.KStyle;

import network.ComHandler;

import org.xmlpull.v1.XmlPullParserException;

import lanbenex.Registry;
import lanbenex.Tools;

public final class Joca extends MIDlet implements MessageHandler, KCommandListener, Runnable, PlayerListener {

    /**
     * Runs connectCallback on a thread of its own, so the caller returns at once while the
     * connection is being set up.
     */
    public static class ConnectThread implements Runnable {

        private final Joca joca;
        private final boolean isWakeup;
        private final boolean isSilent;

        /**
         * The thread is started from the constructor, so constructing the object is enough to
         * begin connecting.
         */
        public ConnectThread(Joca app, boolean wakeup, boolean silent) {
            this.joca = app;
            this.isWakeup = wakeup;
            this.isSilent = silent;

            new Thread(this).start();
        }

        public void run() {
            joca.connectCallback(isWakeup, isSilent);
        }

        /**
         * Static entry point; the instance it creates is not kept, because the started thread
         * holds the only reference it needs.
         */
        public static void connect(Joca app, boolean wakeup, boolean silent) {
            new ConnectThread(app, wakeup, silent);
        }

    }


    /**
     * messagehandling: used for open command
     */
    public static Command cmdBack, cmdFakeBack, cmdContinue, cmdSelect, cmdExit, cmdWapConfig;

    /**
     * to track loading-bar
     */
    public static int waitForImages;

    /**
     * Image count announced by the last page or game message; it is the divisor in notifyProgress,
     * where 0 selects the branch that has no images.
     */
    public static int totalImages;

    /**
     * Number of the announced images that are loaded asynchronously; a page is shown once only
     * these remain outstanding.
     */
    public static int asyncImages;

    /**
     * target of WAY open.
     */
    public static String nextSubPage;

    /**
     * set to true to show Wait-Screen, is set to false without Wait-Screen, when
     * page arrives
     */
    public static boolean waitScreen;

    /**
     * used to play sound with MediaPlayer
     *
     * <p>
     * Player MUST NOT be accessed concurrently AND have to be closed before
     * creating a new one.
     */
    private static final Object playerLock = new Object();

    /**
     * The one active sound player, or null; it is read and replaced only under playerLock and set
     * back to null by disposeMediaPlayer.
     */
    public static Player player;

    /**
     * the URL that is currently open in the MediaPlayer.
     */
    public static String playerMediaURL;

    /**
     * flag to prevent further playing of sounds during asynchonous media player
     * shutdown.
     */
    public static boolean isPlayerinUse;

    /**
     * Object to send SMS etc.
     */
    public static Invokable wmaInstance;

    /**
     * TRUE if the app starts the first time after installation
     */
    private static boolean isFirstTimeStart;

    /**
     * Set by the constructor; the static helpers reach the MIDlet and its display through it, so
     * none of them may run before the MIDlet has been constructed.
     */
    private static Joca self;

    private KDisplay kDisplay;

    /**
     * Set by connectCallback and cleared by notifyTerminated(null) when the connection has closed
     * normally; destroyApp polls for that null.
     */
    public static ComHandler comHandler;

    /**
     * Page being built or shown; handleMessageImage places incoming images on it and shows it once
     * enough have arrived.
     */
    private static JclPage nextPage;

    /**
     * Back flag from the last gotoUrl, passed to show() when a network page finally arrives.
     */
    private static boolean nextBack;

    /**
     * to track if http or socket is used
     */
    private boolean useHttp = false;

    /**
     * used to restore the correct screen, if the app was paused.
     */
    private Object pausedScreenObj;

    /**
     * Created on a 'g' message and cleared by every gotoUrl call, so leaving to any page drops the
     * running game.
     */
    private Game game;

    /**
     * hook
     */
    private MessageHandler messageHandlerHook;

    /**
     * new key based communication protocol, requires change on server.
     */
    public static boolean useNewJCSProtocol = false;

    public Joca() {
        self = this;
    }

    /**
     * cmdExit closes the connection first when one exists, ignoring a failing destroyApp;
     * cmdContinue reconnects silently; cmdWapConfig opens the configured URL with uid and
     * recruitment appended from the registry.
     */
    public void onCommandAction(Command cmd, Object b) {
        if (cmd.equals(cmdExit)) {
            if (comHandler != null) {
                try {
                    destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                }
            }
            notifyDestroyed();
        } else if (cmd.equals(cmdContinue)) {
            connect(false, true);
        } else if (cmd.equals(cmdWapConfig)) {
            String wapConfUrl = Registry.get("wap.conf.url", null);
            wapConfUrl += "?uid=" + Registry.get("uid", "");
            wapConfUrl += "&recruitment=" + Registry.get("recruitment", "");
            gotoUrl(wapConfUrl, false);
        }
    }

    /**
     * Stop/deallocate and close each have their own try, so a failure in stopping still lets close
     * run. URL and in-use flag are reset even when no player exists. The lock is reentrant, so
     * playSound can call this while already holding it.
     */
    public void disposeMediaPlayer() {
        synchronized (playerLock) {
            if (player != null) {
                try {
                    player.stop();
                    player.deallocate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    player.close();
                    player = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            playerMediaURL = "";
            isPlayerinUse = false;
            // Wakes any thread waiting on playerLock for the player to be released.
            playerLock.notifyAll();
        }
    }

    /**
     * Dispatches a received message by its type. Lower-case types go to the
     * game, "P" carries page data, "I" an image, "D" settings, "S"/"A" a sound.
     *
     * @param type          message type
     * @param resourceParam name of the resource
     * @param param         message parameters
     * @param bin           binary payload
     */
    public boolean messageReceived(char type, String resourceParam, Hashtable param, byte bin[]) {
        // A "_cache_name" parameter replaces the resource name for the hook and for every handler
        // below.
        String resource = resourceParam;
        if (param != null && param.containsKey("_cache_name")) {
            resource = (String) param.get("_cache_name");
        }
        // An installed hook gets the first chance; if it reports the message as handled, no
        // further dispatch happens.
        if (messageHandlerHook != null
                && messageHandlerHook.messageReceived(type, resource, param, bin)) {
            return true;
        }
        try {
            if (param != null && "clear".equals(param.get("cache"))) {
                JclBrowser.performClearCache();
            }
            // Every lower-case type goes to the game handler, so 'g' and all other game messages
            // share one path; unknown upper-case types are ignored.
            if ((type >= 'a') && (type <= 'z')) {
                handleMessageGame(type, resource, param, bin);
            } else {
                switch (type) {
                    case 'O':
                        handleMessageOpen(param);
                        break;
                    case 'P':
                        // The page URL is pushed on the history before the page is handled, so
                        // sendException can report it as the current path.
                        JclBrowser.urlStack.addElement(resource);
                        handleMessagePage(resource, param, bin);
                        break;
                    case 'I':
                        handleMessageImage(resource, param, bin);
                        break;
                    case 'D':
                        handleMessageDummy(resource, param, bin);
                        break;
                    case 'S':
                    case 'A':
                        handleMessageAsyncSound(type, resource, param, bin);
                        break;
                }
            }
        } catch (Exception e) {
            // Resetting the counter stops pending images from being placed, and the exception is
            // reported with waitForResponse set, which shows the wait screen again.
            waitForImages = 0;
            e.printStackTrace();
            sendException(e, true);
        }
        // Always true, so callers see every message as consumed, even after a failure.
        return true;
    }

    private void handleMessageGame(char type, String resource, Hashtable param, byte[] bin) throws Exception {
        // A 'g' message replaces any running game with a new one and shows it in place of the
        // loading bar.
        if (type == 'g') {
            game = new Game();
            waitScreen = false;
            kDisplay.setLoadingProgress(-1, null);
            kDisplay.setCurrent(game);
        }
        // A message with "imgCnt" announces how many image messages follow; every later game
        // message without it counts one down. With imgCnt=2 the bar appears, the next two messages
        // count 2 to 1 to 0, and the bar is then hidden.
        String imageCount = (String) param.get("imgCnt");
        if (imageCount != null) {
            totalImages = waitForImages = Integer.parseInt(imageCount);
            if (waitForImages > 0) {
                waitScreen = true;
                kDisplay.setLoadingProgress(0, null);
            }
        } else {
            if (waitForImages > 0) {
                --waitForImages;
            }
            if (waitForImages == 0) {
                totalImages = 0;
                kDisplay.setLoadingProgress(-1, null);
                waitScreen = false;
            }
        }
        if (game != null) {
            game.handleMessage(type, resource, param, bin);
        }
    }

    private void handleMessageOpen(Hashtable param) {
        // The open message carries no target, so the client always navigates to the registry's
        // start path.
        gotoUrl(Registry.getStartpath(), false);
    }

    private void handleMessagePage(String resource, Hashtable param, byte[] bin) throws IOException, XmlPullParserException {
        // A missing bitmask counts as 0. The current form can refuse the page type, in which case
        // the page is dropped without touching counters or cache.
        String strContentTypeMask = (String) param.get("contentTypeBitmask");
        int pageTypeBitmask = strContentTypeMask == null ? 0 : Integer.parseInt(strContentTypeMask);

        KForm currentForm = getKDisplay().getCurrentForm();
        if (currentForm == null || currentForm.isPageAllowed(pageTypeBitmask)) {

            // "imgCnt" is parsed without a null check, so every page message must carry it.
            totalImages = Integer.parseInt((String) param.get("imgCnt"));
            asyncImages = 0;
            if (param.get("asyncImgCnt") != null) {
                asyncImages = Integer.parseInt((String) param.get("asyncImgCnt"));
            }
            waitForImages = totalImages;

            // The anchor after '#' is stripped, so "/news#2" is parsed and cached under "/news";
            // the sub-page to show comes from nextSubPage set by gotoUrl.
            int cut = resource.indexOf('#');
            String subString = cut == -1 ? resource : resource.substring(0, cut);
            nextPage = new JclPage(subString, bin);
            // The page is shown now when every image is asynchronous or the page loads images
            // itself; for imgCnt=3 and asyncImgCnt=3, 3-3=0 shows it at once. Otherwise
            // handleMessageImage shows it after the last synchronous image.
            if (waitForImages - asyncImages == 0
                    || nextPage.isAsyncImageLoading()) {
                waitScreen = false;
                nextPage.show(nextSubPage, nextBack);
            }
            // Cached even when not yet shown, so a later gotoUrl for the same path finds it.
            JclBrowser.pageCache.put(subString, nextPage);
        }
    }

    private void handleMessageImage(String resource, Hashtable param, byte[] bin) {
        // Images that arrive after the page's count has reached 0 are ignored.
        if (waitForImages == 0) {
            return;
        }
        KForm currentForm = getKDisplay().getCurrentForm();
        String imageType = (String) param.get("_imageType");
        KImage image;
        try {
            // A decoding failure leaves image null; the null is still cached and placed, and the
            // count still goes down, so the page is not held back.
            image = KImageUtil.create(bin, imageType);
        } catch (Exception e) {
            image = null;
        }
        // create special image version with special content ?
        String wTag = (String) param.get("w");
        String path;
        if (wTag != null) {
            // The width tag becomes part of the cache key; "/img/a.png" with w=120 gives
            // "/img/a.png?w=120", and a path that already has a query gets "&w=120" instead.
            char c = (resource.indexOf('?') > 0) ? '&' : '?';
            path = resource + c + "w=" + wTag;
        } else {
            path = resource;
        }
        String tag = (String) param.get("tag");
        // "tag" wins over "cache"; with neither, the image goes only to the browser's image cache
        // and not into ObjectCache.
        if (tag == null) {
            tag = (String) param.get("cache");
        }

        if (tag != null) {
            ObjectCache.store(path, "image", bin, image,
                    tag);
        }
        JclBrowser.putImageIntoCache(path, image);
        nextPage.placeImageOnPage(path, image);
        --waitForImages;
        // With 5 images of which 2 are async, the third image brings 5-3=2 waiting minus 2 async
        // to 0 and shows the page; the two later images land on the page already shown.
        if (waitForImages - asyncImages <= 0
                || nextPage.isAsyncImageLoading()) {
            waitScreen = false;
            nextPage.show(nextSubPage, nextBack);
            // showForm mit nur leerem Inhalt discarded sich selber, und macht kein repaint
            // => kurzer Flackerer bei jedem Load ...
            // => daher macht jetzt Joca eigenes invalidate+requestRepaint
            if (asyncImages > 0 || nextPage.isAsyncImageLoading()) {
                // The current form is read before the page is shown and assumes a form exists; it
                // is repainted here because showing an empty form alone does not repaint.
                currentForm.invalidate();
                KDisplay.requestRepaint();
            }
        }
    }

    private void handleMessageDummy(String resource, Hashtable param, byte[] bin)
            throws IOException, XmlPullParserException {
        // The only setting handled here is the ping interval, which is passed to the connection
        // handler as an integer.
        String strPingTimeInterval = (String) param.get("pingTimeInterval");
        if (strPingTimeInterval != null) {
            int nPingTimeInterval = Integer.parseInt(strPingTimeInterval);
            comHandler.setPingTimeInterval(nPingTimeInterval);
        }
    }

    private void handleMessageAsyncSound(char type, String resourceUrl, Hashtable param, byte[] bin)
            throws IOException, MediaException {
        // A "wakeup" sound while the app is paused asks the platform to resume the MIDlet.
        if (pausedScreenObj != null && "true".equals(param.get("wakeup"))) {
            resumeRequest();
        }
        String tag = (String) param.get("tag");
        String mimeType = (String) param.get("type");

        // With tag, URL and MIME type all present, sound data is stored when it comes with the
        // message; an empty message instead fetches the data cached earlier under the same URL.
        if (tag != null && resourceUrl != null && resourceUrl.length() > 0 && mimeType != null) {
            if (bin != null && bin.length != 0) {
                ObjectCache.store(resourceUrl, mimeType, bin, bin,
                        tag);
            } else {
                bin = (byte[]) ObjectCache.getObject(resourceUrl, null);
            }
        }
        if (param.get("vibrate") != null) {
            // The value is passed to Display.vibrate, which takes a duration in milliseconds.
            KDisplay.midpDisplay.vibrate(Integer.parseInt(
                    (String) param.get("vibrate")));
        }
        int bitmask = 0;
        if (param.get("popupBitmask") != null) {
            bitmask = Integer.parseInt((String) param.get("popupBitmask"));
        }
        if (param.get("popupText") != null) {
            KForm currentForm = getKDisplay().getCurrentForm();
            if (currentForm == null || currentForm.isPopupAllowed(bitmask)) {
                // The popup needs the current form to allow the bitmask, where a missing bitmask
                // counts as 0, and it stays for 4000 ms unless "popupTime" is given.
                getKDisplay().popup((String) param.get("popupText"),
                        param.get(
                                "popupTime") != null ? Integer.parseInt(
                        (String) param.get("popupTime")) : 4000);
            }
        }
        if (mimeType != null) {
            try {
                // A failure to play is reported without waiting for a response, so the message
                // still finishes normally.
                playSound(resourceUrl, bin, mimeType);
            } catch (MediaException ex) {
                sendException(ex, false);
            }
        }
        // For 'S', a wait screen still up after the sound leaves the page by going back in
        // history.
        if (type == 'S' && waitScreen) {
            waitScreen = false;
            Joca.goBack(null);
        }
    }

    /**
     * Handle diplay of progress of http transfer.
     *
     * @param state %
     */
    public void notifyProgress(int state, int current, int size) {
        if (messageHandlerHook != null) messageHandlerHook.notifyProgress(state, current, size);
        if (waitScreen) {
            // Without images the transfer state is halved into 0..50. With images the bar starts
            // at 50 and grows with loaded images, plus a share of the current transfer. With
            // totalImages=4, waitForImages=2 and state=100 this gives 50+25+12=87.
            if (totalImages == 0) {
                getKDisplay().setLoadingProgress(state / 2, null);
            } else {
                getKDisplay().setLoadingProgress(50
                        + 50 * (totalImages - waitForImages) / totalImages
                        + (state - 50) / (totalImages), null);
            }
            // The sender reports after its packet is out, so the answer may have ended the wait
            // screen meanwhile: then the progress just set must not cover the page.
            if (!waitScreen) {
                getKDisplay().setLoadingProgress(-1, null);
            }
        }
    }

    public void notifyTerminated(Exception e) {
        // A null exception signals a normal close; clearing comHandler ends the wait loop in
        // destroyApp.
        if (e == null) {
            comHandler = null;
        } else {
            e.printStackTrace();
            getKDisplay().setLoadingProgress(-1, null);
            waitScreen = false;
            KDisplay.bStallTimeout = false;
            String message = e.getMessage();
            // A message of exactly "MAINTENANCE" selects the maintenance form and locks it as
            // current; any other failure shows the connection-lost form.
            boolean isMaintenance = message != null && message.equals("MAINTENANCE");
            KForm errorForm = isMaintenance ?
                    FormFactory.createMaintenanceForm(this)
                    : FormFactory.createConnectionLostForm(this, e);

            getKDisplay().setCurrent(errorForm);
            if (isMaintenance) {
                KDisplay.lockCurrentForm = true;
            }
            // The registry is flushed so settings changed during the session survive the broken
            // connection.
            Registry.flush();
        }
    }

    /**
     * Disposes the media player once it has stopped, closed, reached the end
     * of media or lost its device.
     */
    public void playerUpdate(Player refPlayer, String event, Object eventData) {
        try {
            if (PlayerListener.STOPPED.equals(event)
                    || PlayerListener.CLOSED.equals(event)
                    || PlayerListener.END_OF_MEDIA.equals(event)
                    || PlayerListener.DEVICE_UNAVAILABLE.equals(event)) {
                // The player field is checked rather than refPlayer, so an event from an old
                // player can dispose the current one.
                if (player != null) {
                    disposeMediaPlayer();
                }
            }
        } catch (Exception e) {
            notifyTerminated(e);
        }
    }

    /**
     * Plays a sound unless another one is still playing.
     *
     * @param resource URL of the sound, or a "/client" path to a bundled resource
     * @param bin      sound data if present in memory
     * @param mime     mimetype
     */
    public void playSound(String resource, byte[] bin, String mime) throws IOException, MediaException {
        synchronized (playerLock) {
            // A sound already playing or still being shut down is never interrupted; the new sound
            // is dropped.
            if (player != null) {
                return;
            }
            if (isPlayerinUse) {
                return;
            }
            disposeMediaPlayer();
            if (bin != null && bin.length > 0) {
                player = Manager.createPlayer(new ByteArrayInputStream(bin), mime);
            } else {
                // Paths starting with "/client" name bundled resources; the 7-character prefix is
                // cut, so "/client/beep.mid" loads "/beep.mid" from the JAR.
                if (resource.startsWith("/client")) {
                    player = Manager.createPlayer(getClass().getResourceAsStream(resource.substring(7)), mime);
                } else {
                    player = Manager.createPlayer(resource);
                }
            }
            // The listener is added before start, so the events that dispose the player are
            // delivered to it. A player that fails to start sends none, so it is disposed here.
            try {
                player.addPlayerListener(this);
                player.realize();
                player.prefetch();
                player.start();
            } catch (MediaException e) {
                disposeMediaPlayer();
                throw e;
            }
            // Volume is set to the maximum level of 100 when the player offers a VolumeControl.
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(100);
            }
            // Recorded only after a successful start.
            playerMediaURL = resource;
        }
    }

    // impl Runnable - started from startApp when push connections are registered
    public void run() {
        // On a push start the phone vibrates for a second and the thread waits slightly longer
        // before handing the incoming push to the messaging object, if one was created.
        KDisplay.midpDisplay.vibrate(1000);
        Tools.sleep(1100);
        if (Joca.wmaInstance != null) {
            ((Runnable) Joca.wmaInstance).run();
        }
        // Connects with wakeup set, so the open message tells the server that a push started the
        // app.
        connect(true, false);
    }

    public void setMessageHandlerHook(MessageHandler hook) {
        this.messageHandlerHook = hook;
    }

    private Hashtable buildOpenProperties() {
        // Collects everything sent with the 'O' open message; optional values are added only when
        // present.
        Hashtable propertyMap = new Hashtable();
        ObjectCache.appendInfo(propertyMap);

        // Several vendor-specific system properties are tried in turn; the first non-null one is
        // sent as the cell id.
        String cellId = System.getProperty("com.sonyericsson.net.cellid");
        if (cellId == null) {
            cellId = System.getProperty("Cell-ID");
        }
        if (cellId == null) {
            cellId = System.getProperty("com.nokia.mid.cellid");
        }
        if (cellId == null) {
            cellId = System.getProperty("phone.cid");
        }
        if (cellId != null) {
            propertyMap.put("cellId", cellId);
        }

        String appPropKeyList = Registry.get("appPropKeyList", null);
        if (appPropKeyList != null) {
            // "appPropKeyList" is a comma-separated list of JAD/manifest property names; each one
            // found is sent with the prefix "app-prop-".
            String[] keys = Tools.split(appPropKeyList, ',');
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i].trim();
                String value = getAppProperty(key);
                if (value != null) {
                    propertyMap.put("app-prop-" + key, value);
                }
            }
        }

        String uid = Registry.get("uid", "-1");
        // The stored uid is sent only once a key is also stored; otherwise the server always gets
        // "-1".
        if (Registry.get("key", null) != null) {
            propertyMap.put("uid", uid);
        } else {
            propertyMap.put("uid", "-1");
        }
        propertyMap.put("app", "Joca-" + Registry.get("build", "4.55"));
        propertyMap.put("j2me", KDisplay.getJ2meString());
        propertyMap.put("fontHeights", KFont.getFontString());

        String userAgent = Registry.get("Joca-J2ME-Platform", null);
        if (userAgent != null) {
            propertyMap.put("useragent", userAgent);
        }
        String recruitment = Registry.get("recruitment", null);
        if (recruitment != null) {
            propertyMap.put("recruitment", recruitment);
        }

        String buildTimestamp = Registry.get("build.timestamp", null);
        if (buildTimestamp != null) {
            propertyMap.put("build.timestamp", buildTimestamp);
        }
        String lang = Registry.get("lang", null);
        if (lang != null) {
            propertyMap.put("lang", lang);
        }

        propertyMap.put("local.timestamp", getLocalTimestamp());

        propertyMap.put("isFirstTimeStart", String.valueOf(isFirstTimeStart));

        String sessionId = Registry.get("sessionId", null);
        if (sessionId != null) {
            propertyMap.put("sessionId", sessionId);
        }
        return propertyMap;
    }

    private static String getLocalTimestamp() {
        // Calendar months are zero-based, hence +1. Fields are not zero-padded, so hour 9 and
        // minute 5 appear as "9:5".
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        StringBuffer b = new StringBuffer();
        b.append(String.valueOf(year)).append('-').append(month).append('-').append(day).
                append(' ').append(hour).append(':').append(minutes);
        return b.toString();
    }

    private void showSplashScreen(boolean useHttp, int step) {
        // The first '$' in the title is replaced by the MIDlet-Version property.
        String title = Registry.get("splash.title", "Version $");
        int vpos = title.indexOf('$');
        if (vpos != -1) {
            title = title.substring(0, vpos) + getAppProperty("MIDlet-Version")
                    + title.substring(vpos + 1);
        }

        String splashText = Registry.get("splash.text", null);
        String text2 = null;
        // Steps 0 to 3 show one to four progress marks, with an extra group in front for HTTP. Any
        // other step gives no second text line.
        if (useHttp) {
            if (step == 0) {
                text2 = "oooo o";
            } else if (step == 1) {
                text2 = "oooo oo";
            } else if (step == 2) {
                text2 = "oooo ooo";
            } else if (step == 3) {
                text2 = "oooo oooo";
            }
        } else {
            if (step == 0) {
                text2 = "o";
            } else if (step == 1) {
                text2 = "oo";
            } else if (step == 2) {
                text2 = "ooo";
            } else if (step == 3) {
                text2 = "oooo";
            }
        }

        KForm splashForm = FormFactory.createForm(getKDisplay(), title,
                getKDisplay().imgAppLogo, splashText, text2, null,

                new Command(Registry.get("splash.lsk", ""), Command.BACK, 0),
                new Command(Registry.get("splash.rsk", ""), Command.OK, 0));

        // The step is passed along with the form, presumably to let the display tell the splash
        // stages apart.
        getKDisplay().setCurrent(splashForm, step);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The registry is closed first, then the connection.
        Registry.close();
        if (comHandler != null) {
            comHandler.close();

            // wait until ComHandler has closed the connection
            for (int i = 0; comHandler != null && i++ < 20; Tools.sleep(100)) ;
        }
    }

    protected void pauseApp() {
        // Saves whatever setCurrent(null) returns, so startApp can restore that screen on resume.
        if (getKDisplay() != null) {
            pausedScreenObj = getKDisplay().setCurrent(null);
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        // cmdBack is non-null only after the first full start, so later calls to startApp are
        // resumes that just restore the paused screen.
        if (cmdBack != null && getKDisplay() != null) {
            getKDisplay().setCurrent(pausedScreenObj);
            pausedScreenObj = null;
            return;
        }
        cmdBack = new Command(Registry.get("back.cmd", "Back"), Command.BACK, 0);
        cmdFakeBack = new Command(Registry.get("back.cmd", "Back"), Command.BACK, 0);
        cmdContinue = new Command(Registry.get("cont.cmd", "Cont."), Command.OK, 0);
        cmdWapConfig = new Command(Registry.get("cont.cmd", "Ok"), Command.OK, 0);
        cmdSelect = new Command(Registry.get("select.cmd", "Select"), Command.ITEM, 0);
        cmdExit = new Command(Registry.get("exit.cmd", "Exit"), Command.EXIT, 0);

        // Missing "firststart" counts as true; it is written back as false and flushed at once, so
        // only the first launch sends isFirstTimeStart=true.
        isFirstTimeStart = "true".equals(Registry.get("firststart", "true"));
        if (isFirstTimeStart) {
            Registry.set("firststart", "false", true);
            Registry.flush();
        }
        useNewJCSProtocol = "true".equals(Registry.get("useNewJCSProtocol", null));

        this.kDisplay = KDisplay.getDisplay(this);
        Hashtable styleTable = new Hashtable();
        // Style definitions come from registry keys "s0" through "s13"; missing keys are skipped.
        for (int i = 0; i < 14; i++) {
            String styleName = "s" + i;
            String regStyleDef = Registry.get(styleName, null);
            if (regStyleDef != null) {
                styleTable.put(styleName, regStyleDef);
            }
        }
        KStyle.applyStyle(styleTable, null);

        getKDisplay().doLayout(-1);
        // FIXME: make this a registry thing
        getKDisplay().imgAppLogo = KImageUtil.createImage("logo.png");
        showSplashScreen(useHttp, 0);

        getKDisplay().setLoadingProgress(0, null);

        // create SMS handler or phone features;
        // a failed instantiation is ignored
        String wmaClassName = "joca.WmaImpl";
        // The platform string decides fake fullscreen for some devices and disables the messaging
        // class for platforms containing "intent".
        if (KDisplay.PLATFORM.startsWith("sonyericsson")) {
            if (KDisplay.PLATFORM.indexOf("p9") != -1) {
                getKDisplay().fakeFullscreen = true;
            }
        } else if (KDisplay.PLATFORM.equals("symbian-os")) {
            getKDisplay().fakeFullscreen = true;
        } else if (KDisplay.PLATFORM.indexOf("intent") != -1) {
            wmaClassName = null;
        }
        if (wmaClassName != null && !"".equals(wmaClassName)) {
            try {
                // Loaded by name, so builds without the class still run; any failure leaves
                // wmaInstance null.
                wmaInstance = (Invokable) Class.forName(
                        wmaClassName).newInstance();
            } catch (Exception ex) {
            }
        }
        String[] available = null;
        try {
            // Errors are caught so devices without push support fall through to a normal connect.
            // Connections with pending input mean a push started the app, and run() handles that
            // on its own thread.
            available = PushRegistry.listConnections(true);
        } catch (Error e) {
        }
        if (available != null && available.length > 0) {
            (new Thread(this)).start();
        } else {
            connect(false, false);
        }
    }

    void connect(boolean bWakeup, boolean bSilent) {
        ConnectThread.connect(this, bWakeup, bSilent);
    }

    void connectCallback(boolean bWakeup, boolean bSilent) {
        // create cache and history
        JclBrowser.init();
        waitScreen = true;
        getKDisplay().setLoadingProgress(3, null);

        Hashtable propertyMap = buildOpenProperties();
        if (bWakeup) {
            propertyMap.put("wakeup", "true");
        }
        // System properties "override-*" take precedence over the registry settings; a null or
        // empty value falls back to the registry.
        String server = System.getProperty("override-server");
        if (server == null || Tools.isEmptyString(server)) {
            server = Registry.get("network.connection.servername", null);
        }
        String socketPort = System.getProperty("override-socket-port");
        if (socketPort == null || Tools.isEmptyString(socketPort)) {
            socketPort = Registry.get("network.connection.socketPort", "5190");
        }

        String httpPort = System.getProperty("override-http-port");
        if (httpPort == null || Tools.isEmptyString(httpPort)) {
            httpPort = Registry.get("network.connection.httpPort", "80");
        }

        comHandler = new ComHandler(this, Registry.get("key", null));
        boolean isConnected = false;

        String strSocketLongChecktime = Registry.get("network.connection.socketLongChecktime", "35");
        String strSocketShortChecktime = Registry.get("network.connection.socketShortChecktime", "15");
        // The socket timeout defaults to the long check time. A socket success stores the long
        // value and an HTTP fallback stores the short one, so after a fallback the next start's
        // socket attempt uses the short timeout (default 15 instead of 35).
        String strSocketTimeout = Registry.get("network.connection.socketTimeout", strSocketLongChecktime);
        int socketTimeout = Integer.parseInt(strSocketTimeout);
        try {
            getKDisplay().resetStallTimeout();
            useHttp = false;
            if (!bSilent) {
                showSplashScreen(useHttp, 1);
            }

            comHandler.socketConnect(server, socketPort, socketTimeout);
            isConnected = true;

            Registry.set("network.connection.socketTimeout", strSocketLongChecktime, true);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // HTTP is tried only when the socket attempt threw; if both fail, notifyTerminated shows
        // the connection-lost form and nothing is sent.
        if (!isConnected) {
            try {
                getKDisplay().resetStallTimeout();
                useHttp = true;
                if (!bSilent) {
                    showSplashScreen(useHttp, 1);
                }

                String strHttpTimeout = Registry.get("network.connection.httpTimeout", "15");
                int httpTimeout = Integer.parseInt(strHttpTimeout);

                comHandler.httpConnect(server, httpPort, httpTimeout);
                isConnected = true;

                Registry.set("network.connection.socketTimeout", strSocketShortChecktime, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!isConnected) {
            notifyTerminated(new IOException("No Connection"));
            return;
        }
        // Read back from the handler instead of keeping the local flag, and sent as "http" with
        // the open message.
        useHttp = comHandler.isUsingHttp();
        propertyMap.put("http", String.valueOf(useHttp));
        if (!bSilent) {
            showSplashScreen(useHttp, 2);
        }
        comHandler.sendMessage('O', "", propertyMap, null, true);

        getKDisplay().resetStallTimeout();

        // With the old protocol no 'O' answer arrives, so an open message is dispatched locally,
        // which navigates to the start path.
        if (!Joca.useNewJCSProtocol) {
            messageReceived('O', "", null, null); // no content expected
            if (!bSilent) {
                showSplashScreen(useHttp, 3);
            }
        }
    }

    public static void exit() {
        try {
            // Exceptions from destroyApp are only printed, so the MIDlet is always reported
            // destroyed.
            self.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        self.notifyDestroyed();
    }

    /**
     * returns the language String for a given key from the Registry; if not
     * defined, falls back to the upper-cased part of the key before the first
     * dot
     *
     * @param key
     * @return
     */
    public static String getI18n(String key) {
        String result = Registry.get(key, null);
        if (result == null) {
            // "menu.title" with no registry entry yields "MENU"; a key without a dot is
            // upper-cased whole.
            int cut = key.indexOf('.');
            if (cut == -1) {
                cut = key.length();
            }
            result = key.substring(0, cut).toUpperCase();
        }
        return result;
    }

    public static Joca getInstance() {
        return self;
    }

    public static KDisplay getKDisplay() {
        return self.kDisplay;
    }

    public static void goBack(Command cmd) {
        // Only the command identical to cmdFakeBack steps one entry back; a null or any other
        // command steps two, passing over the entry of the current page.
        boolean isFakeBack = cmd != null && cmd == Joca.cmdFakeBack;
        int backOffset = isFakeBack ? 1 : 2;
        String url = JclBrowser.getUrlFromHistory(backOffset);
        gotoUrl(url, true);
    }

    /**
     * open/activate page for a given url: Try to find and restore a matching
     * page from history/cache. If not found/possible get the page from the
     * network (put another wait-screen)
     *
     * @param realUrl
     * @param back    true if navigating back in history
     */
    public static void gotoUrl(String realUrl, boolean back) {
        if (getInstance().game != null) {
            getInstance().game = null;
        }
        // "/client/exit" ends the app. A colon at index 1 to 5 marks a scheme such as "http:" or
        // "tel:", which is handed to the platform instead of loaded as a page.
        if (realUrl.startsWith("/client/exit")) {
            exit();
        } else {
            int cut1 = realUrl.indexOf(':');
            if (cut1 < 6 && cut1 > 0) {
                gotoExitOrHttpUrl(realUrl);
                return;
            }

            String url = realUrl;
            // "/" is shorthand for the start path. The part after '#' becomes the sub-page to
            // show, and the part before it is the cache and request key.
            if ("/".equals(url)) {
                url = Registry.getStartpath();
            }
            String path;
            int cut2 = url.indexOf('#');
            if (cut2 == -1) {
                nextSubPage = "";
                path = url;
            } else {
                nextSubPage = url.substring(cut2 + 1);
                path = url.substring(0, cut2);
            }
            nextBack = back;

            // try to restore an identical page from cache, use faster cached version
            JclPage cached = (JclPage) JclBrowser.pageCache.get(path);

            boolean dejavu = false;
            // remove from descendants from cache and history
            for (int i = 0; i < JclBrowser.urlStack.size(); i++) {
                if (equalsUrl(url, (String) JclBrowser.urlStack.elementAt(i))) {
                    // remove all but one, the one remaining is destination
                    // page.
                    JclBrowser.cutHistory(i + 1);
                    dejavu = true;
                    break;
                }
            }
            if (cached != null) {
                nextPage = cached;
                cached.show(nextSubPage, nextBack);
                waitScreen = false;

                // A cached page is shown without a request. The server is only notified with 'N',
                // carrying the kill list, when a connection exists.
                if (comHandler != null) {

                    comHandler.sendMessage('N', path,
                            JclBrowser.killList, null, true);
                }
            } else {
                if (path.startsWith("/client/")) {
                    try {
                        // Bundled pages skip one leading int, then read a length and that many
                        // bytes of page data. Any failure becomes a RuntimeException naming the
                        // path.
                        DataInputStream is = new DataInputStream(self.getClass().getResourceAsStream(path.substring(7)));
                        try {
                            is.readInt();
                            int nLen = is.readInt();
                            byte[] data = new byte[nLen];
                            is.readFully(data);
                            nextPage = new JclPage(path, data);
                            waitScreen = false;
                            nextPage.show(nextSubPage, nextBack);
                            JclBrowser.pageCache.put(path, nextPage);
                        } finally {
                            is.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException("can't access " + path);
                    }

                } else {
                    // put another wait-screen
                    waitScreen = true;
                    totalImages = 0;
                    waitForImages = 0;

                    getKDisplay().setLoadingProgress(0, null);
                    comHandler.sendMessage('G', path,
                            JclBrowser.killList, null, true);
                }
            }
            // Cleared after any of the paths that send it, so each kill list goes out at most
            // once.
            JclBrowser.killList = null;
        }
    }

    private static void gotoExitOrHttpUrl(String url) {
        try {
            boolean exit = url.startsWith("exit");
            String plattFormUrl
                    = exit ? "http" + url.substring(4) : url;
            if (self.platformRequest(plattFormUrl) || exit) {
                // start external application (http-browser, mail,...).
                // Further Joca should be stopped :-/
                exit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A refused platform call is reported to the server with its class, message, URL and
            // the current page. It also shows an error form whose back command returns to
            // nextPage.
            Hashtable map = new Hashtable();
            map.put("_platform_call_exception_class", e.getClass().toString());
            map.put("_platform_call_exception_message", e.getMessage());
            map.put("_platform_call_exception_path", url);
            map.put("_platform_call_exception_page", nextPage.getUrl());
            comHandler.sendMessage('N', "", map, null, true);

            String title = Registry.get("wap.connectionError.title", "Verbindungsfehler");
            String text = Registry.get("wap.connectionError.notsupportet",
                    "Du musst bestaetigen, dass Dein Handy diese Funktion ausfuehren soll.");
            getKDisplay().setCurrent(FormFactory.createForm(
                    getKDisplay(), title, null, text, null, nextPage,
                    Joca.cmdFakeBack, null));
        }
    }

    public static void sendException(Exception e, boolean waitForResponse) {
        e.printStackTrace();
        if (comHandler != null) {
            // Nothing is sent when the connection has already failed, or before any data was
            // received from the server.
            if (comHandler.exception != null) {
                return;
            }
        }
        if (!ComHandler.hasReceivedAnything) {
            return;  // avoid exception if server connection is not even etnstanden
        }
        if (waitForResponse) {
            // When a response is awaited the wait screen is shown and the anchor cleared, so the
            // answer is displayed from its start.
            getKDisplay().setLoadingProgress(0, null);  // received data is discarded
            waitScreen = true;
            nextSubPage = ""; // anchor from message is ignored
        }
        Hashtable props = new Hashtable();
        props.put("class", e.getClass().getName());

        // The reported path is the last URL on the history stack, which messageReceived pushes for
        // each page.
        String path = (String) JclBrowser.urlStack.elementAt(JclBrowser.urlStack.size() - 1);
        String msg = e.getMessage();
        if (msg != null) {
            props.put("msg", msg);
        }
        props.put("waitForResponse", waitForResponse ? "true" : "false");
        comHandler.sendMessage('E', path,
                props, null, waitForResponse);
    }

    public static void setProperty(String key, String value, boolean bPersitent) {
        // Push registration keys act on the PushRegistry for this MIDlet class with any sender
        // allowed, and are not stored. Failures become RuntimeExceptions.
        if ("registerPushConnection".equals(key)) {
            try {
                PushRegistry.registerConnection(
                        value, "joca.Joca", "*");
                return;
            } catch (Throwable e) {
                throw new RuntimeException("PushRegisty: " + e);
            }
        } else if ("unregisterPushConnection".equals(key)) {
            try {
                PushRegistry.unregisterConnection(value);
                return;
            } catch (Throwable e) {
                throw new RuntimeException("PushRegisty: " + e);
            }
        } else if ("key".equals(key)) {
            if (comHandler != null) {
                // A new key is passed to the live connection, then falls through to be stored in
                // the registry.
                comHandler.setScrambleKey(value);
            }
        } else if ("registry".equals(key)) {
            if ("clearTemp".equals(value)) {
                // "clearTemp" clears the registry's non-persistent entries, then sets the key
                // again so the connection keeps its scramble key. Any other value is stored under
                // "registry".
                Registry.clear(false);
                setProperty("key", Registry.get("key", null), true);
                getKDisplay().setupWaitscreen();
                return;
            }
        } else if ("waitscreen.animation.colortable".equals(key)) {
            // Stored first, because setupWaitscreen reads the updated color table from the
            // registry.
            Registry.set(key, value, bPersitent);
            getKDisplay().setupWaitscreen();
            return;
        }
        Registry.set(key, value, bPersitent);
    }

    private static boolean equalsUrl(String targetParam, String onStackParam) {
        String target = targetParam;
        String onStack = onStackParam;

        // URLs without '#' get "#1", so "/a" equals "/a#1". Bases of different length or text
        // never match.
        if (target.equals(onStack)) {
            return true;
        }
        int cut = target.indexOf('#');
        if (cut == -1) {
            cut = target.length();
            target += "#1";
        }
        int cut2 = onStack.indexOf('#');
        if (cut2 == -1) {
            cut2 = onStack.length();
            onStack += "#1";
        }

        if (cut != cut2) {
            return false;
        }
        if (!target.substring(0, cut).equals(onStack.substring(0, cut))) {
            return false;
        }
        if (target.equals(onStack)) {
            return true;
        }
        // Two different anchors on the same page also match when formIds maps one anchor to the
        // other's numeric anchor minus one. A non-numeric anchor or a page missing from the cache
        // ends in an exception and gives false.
        JclPage targetPage
                = (JclPage) JclBrowser.pageCache.get(onStack.substring(0, cut));
        try {
            if (target != null && targetPage.formIds.get(target.substring(cut + 1)).
                    equals(new Integer(
                            Integer.parseInt(onStack.substring(cut + 1)) - 1))) {
                return true;
            }
            if (targetPage.formIds.get(onStack.substring(cut + 1)).
                    equals(new Integer(
                            Integer.parseInt(target.substring(cut + 1)) - 1))) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns null unless a 'g' message has arrived since the last gotoUrl.
     */
    public Game getGame() {
        return game;
    }

}
