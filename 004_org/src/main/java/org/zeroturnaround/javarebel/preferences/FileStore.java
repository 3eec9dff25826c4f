/*
 * Persists a map from strings to byte arrays in one file shared between threads and processes.
 * Each public operation runs a transaction under this object's monitor and an exclusive OS lock on
 * a sibling ".lock" file. A transaction reloads the file if it changed since the last read, runs a
 * callback on the cached map, and writes the whole map back when the callback reports a change.
 * Before each write, the current file is renamed to ".old", so an interrupted write is rolled back
 * by the next reload. On disk the content is Deflate-compressed, length-prefixed key/value
 * records, and an empty map is a zero-length file.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes a byte buffer to disk in a transactional manner. All modifications to the store are backed by
 * transactions. File locks are used to support concurrent modifications.
 * <p>
 * Transactions are serial and may not be nested, but nesting is not checked and will cause a deadlock if violated.
 * All exceptions thrown by transactions are wrapped in {@link FileStoreException} and rethrown.
 */
class FileStore {
  static final String STORE_ENCODING = "UTF-8";
  /**
   * Read once when the class is initialised. It only enables the stack trace for slow
   * transactions.
   */
  private static final boolean TEST_MODE = "true".equals(System.getProperty("rebel.enable_test_hacks"));

  private final File file;
  private final File lockFile;
  private final File backupFile;

  /**
   * Cached copy of the last loaded or committed contents. It is replaced, never merged, on reload,
   * and is only touched inside runTransaction while the lock is held.
   */
  private Map<String, byte[]> data = new HashMap<String, byte[]>();

  /**
   * Modification time of the file when the cache last matched it. Resetting it to 0 makes the next
   * update reread any file with a positive timestamp.
   */
  private long lastRead = 0;

  /**
   * Sibling paths come from the absolute path, e.g. "/p/store" gives "/p/store.lock" and
   * "/p/store.old".
   */
  public FileStore(File file) {
    this.file = file.getAbsoluteFile();
    this.lockFile = new File(file.getAbsolutePath() + ".lock");
    this.backupFile = new File(file.getAbsolutePath() + ".old");
  }

  /**
   * The callback returns false, so nothing is committed. The value is passed out through a
   * one-element array because an anonymous class can only capture final locals. A missing key
   * gives null.
   */
  public byte[] get(final String key) {
    final byte[][] result = { null };

    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        result[0] = data.get(key);
        return false; // not dirty
      }
    });
    return result[0];
  }

  /**
   * A null value sits in the cached map, but marshal skips it, so after another process rereads
   * the file the key is absent.
   */
  public void put(final String key, final byte[] value) {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        data.put(key, value);
        return true;
      }
    });
  }

  public void remove(final String key) {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        data.remove(key);
        return true;
      }
    });
  }

  public void clear() {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        data.clear();
        return true;
      }
    });
  }

  /**
   * The wrapper returns true every time, so every operation passed here triggers a full write,
   * even if it changed nothing.
   */
  public void runTransaction(final PreferencesOperation transaction) {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        transaction.execute(data);
        return true;
      }
    });
  }

  /**
   * synchronized serialises threads using this instance, and the file lock serialises other
   * processes. The lock is taken before tryUpdate so the read, modify and write happen as one step
   * against other writers.
   */
  private synchronized void runTransaction(final FileTransaction transaction) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        long start = System.currentTimeMillis();

        try {
          writeTraceInfo();

          Lock lock = new Lock(lockFile);
          try {
            tryUpdate();

            boolean shouldCommit = transaction.execute(data);
            if (shouldCommit) {
              tryCommit();
            }
          } finally {
            lock.close();
          }
        } catch (Exception e) {
          // The cached map may hold uncommitted changes, so force a re-read next time.
          lastRead = 0;
          // Every failure surfaces unchecked, including an InterruptedException from the retry
          // sleep.
          throw new FileStoreException(e);
        } finally {
          long duration = System.currentTimeMillis() - start;
          if (TEST_MODE && duration > 20000) {
            new Throwable("FileStore transaction took " + duration + "ms").printStackTrace();
          }
        }
        return null;
      }
    });
  }

  /**
   * Recovery runs first. A leftover ".old" means a commit was interrupted, so the possibly
   * half-written file is replaced by the backup. Next, a missing file yields an empty map. The
   * file is then reread only if it is newer than lastRead. Content that cannot be decoded is
   * deleted and replaced with an empty map instead of failing the transaction.
   */
  private void update() throws IOException {
    if (backupFile.exists()) {
      if (file.exists() && !file.delete())
        throw new IOException("failed to delete stale " + file);

      if (!backupFile.renameTo(file))
        throw new IOException("failed to restore from " + backupFile);
      lastRead = 0;
    }

    if (!file.exists()) {
      data = new HashMap<String, byte[]>();
      lastRead = 0;
      return;
    }

    // Example: lastRead 5000 and file time 5000 mean the cached map is reused without reading.
    if (file.lastModified() <= lastRead)
      return;

    byte[] buffer = toByteArray(file);

    try {
      data = unmarshal(buffer);
      lastRead = file.lastModified();
    } catch (Exception e) {
      LoggerFactory.getLogger("Filestore").error("Deleting corrupt file store " + file, e);
      if (file.exists() && !file.delete())
        throw new IOException("failed to delete corrupt " + file);
      data = new HashMap<String, byte[]>();
      lastRead = 0;
    }
  }

  /**
   * Writes are ordered as rename to backup, write, bump the timestamp, delete the backup. If the
   * write fails midway, the backup survives and the next update restores it. A backup found here
   * means update did not restore it, so the write is refused.
   */
  private void commit() throws IOException {
    byte[] buffer = marshal(data);

    if (backupFile.exists())
      throw new IllegalStateException(file + " out of sync");

    // a copy of the file exists during write
    if (file.exists() && !file.renameTo(backupFile))
      throw new IOException("failed to create backup at '" + backupFile + "'; make sure the directory is writable");

    write(file, buffer);
    // Adding one second makes the new time strictly later than any lastRead another instance may
    // hold for a write within the same timestamp tick, so its <= check triggers a reread.
    file.setLastModified(file.lastModified() + 1000);
    lastRead = file.lastModified(); // no need to reread it

    if (backupFile.exists() && !backupFile.delete())
      throw new IOException("failed to clear backup");
  }

  /**
   * Each record is a 4-byte big-endian key length, the UTF-8 key, a 4-byte value length, and the
   * value. For example, key "a" with a one-byte value takes 10 bytes. Entries with null values are
   * skipped, and the joined records are deflated.
   */
  private static byte[] marshal(Map<String, byte[]> data) throws IOException {
    ByteBuffer intBuf = ByteBuffer.allocate(4);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (Map.Entry<String, byte[]> e : data.entrySet()) {
      if (e.getValue() == null)
        continue;
      byte[] keyBytes = e.getKey().getBytes(STORE_ENCODING);
      intBuf.clear();
      intBuf.putInt(keyBytes.length);
      bos.write(intBuf.array());
      bos.write(keyBytes);
      byte[] valueBytes = e.getValue();
      intBuf.clear();
      intBuf.putInt(valueBytes.length);
      bos.write(intBuf.array());
      bos.write(valueBytes);
    }

    // Matches unmarshal's early return for a zero-length buffer, so an empty map skips compression
    // both ways.
    if (bos.size() == 0)
      return new byte[0]; // so that unmarshalling empty data is fast

    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
    deflater.write(bos.toByteArray());
    deflater.close();
    return compressed.toByteArray();
  }

  /**
   * Inverse of marshal. A truncated or malformed stream throws, e.g. BufferUnderflowException from
   * getInt, and update treats that as corruption.
   */
  private Map<String, byte[]> unmarshal(byte[] buffer) throws IOException {
    if (buffer.length == 0)
      return new HashMap<String, byte[]>();

    InputStream in = new InflaterInputStream(new ByteArrayInputStream(buffer));
    ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
    try {
      copy(in, decompressed);
    } finally {
      in.close();
    }

    ByteBuffer dbuf = ByteBuffer.wrap(decompressed.toByteArray());
    Map<String, byte[]> map = new HashMap<String, byte[]>();
    while (dbuf.hasRemaining()) {
      byte[] key = new byte[dbuf.getInt()];
      dbuf.get(key);
      byte[] value = new byte[dbuf.getInt()];
      dbuf.get(value);
      map.put(new String(key, STORE_ENCODING), value);
    }

    return map;
  }

  private static void write(File file, byte[] data) throws IOException {
    OutputStream os = new FileOutputStream(file);
    try {
      os.write(data);
    } finally {
      os.close();
    }
  }

  private static byte[] toByteArray(File file) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    InputStream is = new FileInputStream(file);
    try {
      copy(is, baos);
    } finally {
      is.close();
    }
    return baos.toByteArray();
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];
    for (int read; (read = in.read(buffer)) != -1;) {
      out.write(buffer, 0, read);
    }
  }

  private void writeTraceInfo() {
    Logger log = LoggerFactory.getLogger("Filestore");
    if (log.isTraceEnabled()) {
      log.trace("FileStore paths: " + getTraceInfo(file.getParentFile()) + getTraceInfo(file)
          + getTraceInfo(lockFile) + getTraceInfo(backupFile));
    }
  }

  private String getTraceInfo(File file) {
    return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;", file.getPath(), file.isDirectory(),
        file.isFile(), file.canRead(), file.canWrite(), file.length());
  }

  /**
   * Opens the lock file for reading and writing, creating its directory and the file if they are
   * absent, then blocks until it holds an exclusive lock on the whole channel. Closing the handle
   * releases the lock. If locking fails, the handle is closed before the exception is rethrown.
   */
  private static class Lock implements Closeable {
    private final RandomAccessFile lockFileHandle;

    public Lock(File lockFile) throws IOException {
      if (!lockFile.exists()) {
        // will throw exception on permission error
        lockFile.getParentFile().mkdirs();
        lockFile.createNewFile();
      }
      lockFileHandle = new RandomAccessFile(lockFile, "rw");
      try {
        lockChannel(lockFileHandle);
      } catch (IOException e) {
        lockFileHandle.close();
        throw e;
      }
    }

    /**
     * lock() blocks while another process holds the lock. A channel in this JVM holding it raises
     * OverlappingFileLockException instead, so the loop yields and retries until that holder
     * closes.
     */
    private static void lockChannel(RandomAccessFile handle) throws IOException {
      while (true) {
        try {
          handle.getChannel().lock();
          break;
        } catch (OverlappingFileLockException e) {
          // spin until the lock held within this JVM is released
          Thread.yield();
        }
      }
    }

    public void close() throws IOException {
      lockFileHandle.close();
    }

    /**
     * Empty; calling it only forces Lock to be initialised.
     */
    public static void ensureClassInitialized() {}
  }

  /**
   * The return value decides whether the map is committed.
   */
  private interface FileTransaction {
    /**
     * @param data the contents of the file
     * @return true if the data should be written back to the file; false if the data is not dirty
     */
    boolean execute(Map<String, byte[]> data);
  }

  public static class FileStoreException extends RuntimeException {
    public FileStoreException(Throwable cause) {
      super(cause);
    }
  }

  private void tryUpdate() throws Exception {
    runWithRetry(new Repeatable() {
      public void run() throws Exception {
        update();
      }
    });
  }

  private void tryCommit() throws Exception {
    runWithRetry(new Repeatable() {
      public void run() throws Exception {
        commit();
      }
    });
  }

  /**
   * Makes up to 5 attempts and sleeps 50 ms after each failure, including the last, then rethrows
   * the final exception. Example: three failures and then a success log three warnings and wait
   * 150 ms.
   */
  private static void runWithRetry(Repeatable repeatable) throws Exception {
    Exception lastFailure = null;
    for (int i = 0; i < 5; i++) {
      try {
        repeatable.run();
        return;
      } catch (Exception e) {
        lastFailure = e;
        LoggerFactory.getLogger("Filestore").warn("FileStore retry #" + i, e);
      }
      Thread.sleep(50);
    }
    throw lastFailure;
  }

  interface Repeatable {
    void run() throws Exception;
  }

  public static void ensureClassInitialized() {}
  
  /**
   * Initialises this class, Lock and DeflaterOutputStream up front rather than during the first
   * transaction.
   */
  static
  {
    ensureClassInitialized();
    
    Lock.ensureClassInitialized();
    
    new DeflaterOutputStream(new ByteArrayOutputStream());
  }
}
