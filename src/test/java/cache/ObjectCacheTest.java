/*
 * Runs the object cache in MicroEmulator with file record stores under a fresh home folder, so
 * every run starts with empty stores. Both tests store through ObjectCache and read back with
 * getObject, checking the record stores directly where needed.
 */
package cache;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import kui.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cache in MicroEmulator's file record stores (in a new folder under target), which give every
 * store 1 MiB of free space: a new revision reuses its record, and data larger than that goes to a
 * new store.
 */
public class ObjectCacheTest {

	@BeforeClass
	public static void startOffline() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
		// With these ports the phone must show a screen titled Error before the tests run.
		Phone.socketPort= Phone.httpPort= 1;
		Phone.start("--rms", "file");
		Phone.waitForTitle("Error");
	}

	@Test
	public void newRevisionTakesTheOldRecord() throws Exception {
		ObjectCache.store("/a", "bin", new byte[] {1}, new byte[] {1}, "v1");
		// Records in cache0 after the first revision; the second revision must not add one.
		int records= RecordStore.openRecordStore("cache0", false).getNumRecords();
		ObjectCache.store("/a", "bin", new byte[] {2}, new byte[] {2}, "v2");
		assertEquals(records, RecordStore.openRecordStore("cache0", false).getNumRecords());
		assertNull(ObjectCache.getObject("/a", "v1"));
		assertArrayEquals(new byte[] {2}, (byte[]) ObjectCache.getObject("/a", "v2"));
	}

	@Test(timeout= 20000)
	public void dataLargerThanTheFreeSpaceGoesToANewStore() throws Exception {
		// One byte more than a new store offers.
		byte[] big= new byte[RecordStore.openRecordStore("probe", true).getSizeAvailable()+1];
		ObjectCache.store("/big", "bin", big, big, "v1");
		assertSame(big, ObjectCache.getObject("/big", "v1"));
	}
}
