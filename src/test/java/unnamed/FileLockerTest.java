package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * A lock file held against a second locker, and one left behind by a dead program.
 */
public class FileLockerTest {

  private File lockFile() throws IOException {
    File f = File.createTempFile("filelocker", ".lock");
    f.delete();
    f.deleteOnExit();
    return f;
  }

  @Test
  public void heldAgainstASecondLocker() throws Exception {
    File lock = lockFile();
    String token = FileLocker.acquire(lock);
    try {
      FileLocker.acquire(lock);
      fail("second locker got the lock");
    } catch (IOException expected) {
    }
    try {
      FileLocker.release(lock, "not the token");
      fail("released with a wrong token");
    } catch (IOException expected) {
    }
    FileLocker.release(lock, token);
    assertFalse(lock.exists());
    FileLocker.release(lock, FileLocker.acquire(lock));
  }

  @Test
  public void staleLockIsTakenOver() throws Exception {
    File lock = lockFile();
    lock.createNewFile();
    lock.setLastModified(System.currentTimeMillis() - 3600000L);
    FileLocker.release(lock, FileLocker.acquire(lock));
  }
}
