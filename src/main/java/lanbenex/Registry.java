/*
 * Keeps string settings in two tables and falls back to the MIDlet's application properties. Every
 * public method first calls load, which opens the record store and reads record 1 only once; set
 * and clear mark the persistent table dirty, and flush writes it back whole. close flushes, closes
 * the store and drops the table, so a later call loads again. All methods synchronize on the
 * class.
 */
package lanbenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import joca.Joca;

/**
 * String settings. Temporary values live in memory and win over persistent ones, which are kept
 * in record 1 of the record store "registry" and survive a restart. A key that nothing has set
 * comes from the MIDlet's application properties (the JAD), then from the given default. A JAD
 * attribute name may not hold dots, so "a.b" is also looked up there as "a-b".
 */
public final class Registry
{
    private static final String STORE_NAME = "registry";

    private static Hashtable persistent;

    private static final Hashtable temporary = new Hashtable();

    private static RecordStore store;

    private static boolean dirty;

    private static synchronized void load()
    {
        // persistent is null only before the first load or after close.
        if (persistent != null) {
            return;
        }
        persistent = new Hashtable();
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                // Record layout: an int count, then that many UTF key and value pairs.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int n = dis.readInt(); n > 0; n--) {
                    persistent.put(dis.readUTF(), dis.readUTF());
                }
            }
        } catch (Exception e) {
            // A failure keeps whatever was read so far; if opening failed, store stays null and
            // flush writes nothing.
            e.printStackTrace();
        }
    }

    public static synchronized String get(String key, String defaultValue)
    {
        load();
        String value = (String) temporary.get(key);
        if (value == null) {
            value = (String) persistent.get(key);
        }
        if (value == null && Joca.getInstance() != null) {
            value = Joca.getInstance().getAppProperty(key);
            if (value == null) {
                // For "a.b", "a.b" is tried first and then "a-b".
                value = Joca.getInstance().getAppProperty(key.replace('.', '-'));
            }
        }
        return value == null ? defaultValue : value;
    }

    /**
     * A null value removes the key. A persistent value replaces a temporary one of the same key.
     */
    public static synchronized void set(String key, String value, boolean bPersistent)
    {
        load();
        temporary.remove(key);
        if (bPersistent) {
            dirty = true;
            if (value == null) {
                persistent.remove(key);
            } else {
                persistent.put(key, value);
            }
        } else if (value != null) {
            // A temporary null only removes the temporary value, so a persistent or application
            // property value shows again.
            temporary.put(key, value);
        }
    }

    public static String getStartpath()
    {
        return get("startpath", "/");
    }

    /**
     * clear(false) drops the temporary values, clear(true) the persistent ones too.
     */
    public static synchronized void clear(boolean all)
    {
        load();
        temporary.clear();
        if (all) {
            persistent.clear();
            dirty = true;
        }
    }

    public static synchronized void flush()
    {
        load();
        if (!dirty || store == null) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(persistent.size());
            for (Enumeration e = persistent.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                dos.writeUTF(key);
                dos.writeUTF((String) persistent.get(key));
            }
            byte[] data = baos.toByteArray();
            if (store.getNumRecords() == 0) {
                // An empty store gets a record added; otherwise record 1 is replaced.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            // Cleared only after a successful write, so a failed write is tried again by the next
            // flush.
            dirty = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void close()
    {
        flush();
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
        // The next call reopens the store and reloads the table.
        persistent = null;
    }
}
