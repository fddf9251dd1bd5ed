/*
 * Caches objects by path in memory and keeps their raw bytes in RMS record stores named "cache"
 * plus an index, with an index of entries held in the "cacheMeta" store. All state is static and
 * shared: metaStore, the list of opened stores and the path-to-entry map. store, getObject and
 * appendInfo call init first, which loads the index once. store updates the entry, writes the
 * bytes through save and then rewrites the whole index record. getObject checks the revision and
 * reads the bytes back only when first needed, decoding images.
 */
package cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import kui.KDebug;

public final class ObjectCache {
  /**
   * Holds one record, id 1: the entry count, then path, revision, type, store index and record id
   * for each entry. Set to null by clear, after which store only updates memory.
   */
  private static RecordStore metaStore;
  /**
   * Element i is the open store named "cache" + i; getRecordStore fills it in index order.
   */
  private static Vector stores = new Vector();
  /**
   * Stays null until init runs; maps each path to its ObjectCache entry.
   */
  private static Hashtable cacheMap;

  private String revision;
  private String type;
  private int storeIndex = -1;
  /**
   * storeIndex and recordId are -1 while the entry has no saved record; both are written to the
   * index as shorts.
   */
  private int recordId = -1;
  /**
   * The decoded object; entries loaded from the index start with null here and are read on demand
   * by getData.
   */
  private Object data;

  private static void init() {
    if(cacheMap != null)
      return;
    // The map is created before the store is opened, so init does not run again even if reading
    // the index fails part way.
    cacheMap = new Hashtable();
    try {
      metaStore = RecordStore.openRecordStore("cacheMeta", true);
      if(metaStore.getNumRecords() > 0) {
        byte[] data = metaStore.getRecord(1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        int count = dis.readInt();
        for(int i = 0; i < count; i++) {
          String path = dis.readUTF();
          ObjectCache oc = new ObjectCache();
          oc.revision = dis.readUTF();
          oc.type = dis.readUTF();
          oc.storeIndex = dis.readShort();
          oc.recordId = dis.readShort();
          // Opens every store up to the entry's index now, so later calls find it in the stores
          // list.
          getRecordStore(oc.storeIndex);
          cacheMap.put(path, oc);
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Closes, then deletes, the named store; each step reports its own error, so the delete is still
   * tried if the close fails.
   */
  private static void clear(RecordStore store, String storeName) {
    if(store != null) {
      try {
        store.closeRecordStore();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    try {
      RecordStore.deleteRecordStore(storeName);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public static void clear() {
    if(metaStore != null) {
      clear(metaStore, "cacheMeta");
      metaStore = null;
    }
    for(int i = stores.size() - 1; i >= 0; i--) {
      // Store i is named "cache" + i, matching the names getRecordStore uses.
      clear((RecordStore)stores.elementAt(i), "cache" + i);
    }
    stores = new Vector();
    // The entries' records are gone with their stores.
    cacheMap.clear();
    // Also deletes any leftover store whose name starts with "cache", including ones not opened
    // since start-up.
    String[] stores = RecordStore.listRecordStores();
    if (stores != null) {
      for (int i = 0; i < stores.length; i++){
        if(stores[i].startsWith("cache")) {
          try {
            RecordStore.deleteRecordStore(stores[i]);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * rawData is what gets persisted and data is what getObject returns; cacheDate becomes the
   * entry's revision. For example, an entry with revision "a" stored again with "b" becomes a new
   * entry that keeps the old record.
   */
  public static void store(String path, String type, byte[] rawData, Object data, String cacheDate) {
    init();

    if(data == null)
      throw new RuntimeException("Data is null");

    ObjectCache oc = (ObjectCache)cacheMap.get(path);
    if(oc == null) {
      oc = new ObjectCache();
      cacheMap.put(path, oc);
    } else if(!oc.revision.equals(cacheDate)) {
      cacheMap.remove(path);
      ObjectCache old = oc;
      oc = new ObjectCache();
      // The new revision takes the old one's record, so save overwrites it in place.
      oc.storeIndex = old.storeIndex;
      oc.recordId = old.recordId;
      cacheMap.put(path, oc);
    }
    oc.revision = cacheDate;

    oc.type = type;
    oc.data = data;

    // When metaStore is null, the entry lives only in memory until the program exits.
    if(metaStore != null) {
      try {
        // try to save object
        oc.save(rawData);
        // save meta info
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(cacheMap.size());
        Enumeration e = cacheMap.keys();
        while(e.hasMoreElements()) {
          String p = (String)e.nextElement();
          oc = (ObjectCache)cacheMap.get(p);
          // Entries with no saved record are left out of the index.
          if(oc.storeIndex != -1) {
            dos.writeUTF(p);
            dos.writeUTF(oc.revision);
            dos.writeUTF(oc.type);
            dos.writeShort(oc.storeIndex);
            dos.writeShort(oc.recordId);
          }
        }
        dos.close();
        byte[] rawData2 = baos.toByteArray();
        baos = null;
        // The first record added to the fresh meta store gets id 1, which init and the setRecord
        // branch below rely on.
        if(metaStore.getNumRecords() == 0) {
          metaStore.addRecord(rawData2, 0, rawData2.length);
        } else {
          metaStore.setRecord(1, rawData2, 0, rawData2.length);
        }
      } catch(Exception e) {
        KDebug.error("ObjectCache::store(): Error while trying to store, clearing ObjectCache!", e);
        // Any failure while saving drops the whole cache, in memory and in storage.
        clear();
      }
    }
  }

  /**
   * Opens stores one by one until the index exists. For example, with one store open, index 3
   * opens "cache1", "cache2" and "cache3" and returns "cache3".
   */
  private static RecordStore getRecordStore(int index) throws RecordStoreException {
    if(index < stores.size()) {
      return (RecordStore)stores.elementAt(index);
    } else {
      while(true) {
        RecordStore recordStore = RecordStore.openRecordStore("cache" + stores.size(), true);
        stores.addElement(recordStore);
        if(index < stores.size()) {
          return recordStore;
        }
      }
    }
  }

  private void save(byte[] rawData) {
    // An entry that already has a record is overwritten in place; if that fails, the record is
    // deleted and a new place is found below.
    if(storeIndex != -1 && recordId != -1) {
      try {
        RecordStore recordStore = getRecordStore(storeIndex);
        try {
          recordStore.setRecord(recordId, rawData, 0, rawData.length);
          return;
        } catch(Exception e) {
          recordStore.deleteRecord(recordId);
        }
      } catch(RecordStoreException e) {
        e.printStackTrace();
      }
      storeIndex = -1;
      recordId = -1;
    }
    // Existing stores are tried only if they have more free space than the data needs. The last
    // pass, i == the count of stores open before the loop, opens a new store with no space check.
    // If every add fails, storeIndex stays -1.
    for(int i = 0, count = stores.size(); i <= count; i++) {
      try {
        RecordStore recordStore = getRecordStore(i);
        if(i != count && recordStore.getSizeAvailable() <= rawData.length)
          continue;
        recordId = recordStore.addRecord(rawData, 0, rawData.length);
        storeIndex = i;
        break;
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns null for an unknown path or when both revisions are set and differ; a null cacheValue
   * skips the revision check.
   */
  public static Object getObject(String path, String cacheValue) {
    init();

    ObjectCache objCache = (ObjectCache)cacheMap.get(path);
    if(objCache == null)
      return null;
    if(cacheValue != null && objCache.revision != null && !objCache.revision.equals(cacheValue))
      return null;

    return objCache.getData();
  }

  /**
   * Types starting with "image" are decoded to an Image and others are returned as raw bytes; the
   * result is kept in data, so each record is read only once.
   */
  private Object getData() {
    if(data == null) {
      try {
        byte[] rawData = getRecordStore(storeIndex).getRecord(recordId);
        data = type.startsWith("image") ? Image.createImage(rawData, 0, rawData.length) : rawData;
      } catch(Exception e) {
        // A missing record, or an entry with storeIndex -1, ends up here as an unchecked
        // exception.
        throw new RuntimeException("WTF?!: " + e);
      }
    }
    return data;
  }

  /**
   * Adds "cache-count" and, for n from 0 in map order, "cache-path-n" and "cache-date-n" with each
   * entry's revision.
   */
  public static void appendInfo(Hashtable openParam) {
    ObjectCache.init();
    openParam.put("cache-count", String.valueOf(cacheMap.size()));
    int count = 0;
    Enumeration e = cacheMap.keys();
    while(e.hasMoreElements()) {
      String objPath = (String)e.nextElement();
      ObjectCache objCache = (ObjectCache)cacheMap.get(objPath);
      openParam.put("cache-path-" + count, objPath);
      openParam.put("cache-date-" + count, objCache.revision);
      count++;
    }
  }
}
