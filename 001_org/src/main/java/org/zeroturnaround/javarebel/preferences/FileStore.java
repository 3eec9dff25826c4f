/*
 * Keeps a string-to-bytes map in one file that several threads and processes can share. Each
 * public call runs as a transaction with a fixed order of steps. It takes an OS lock on the
 * ".lock" sibling, restores the ".old" backup if a commit was cut short, and reloads the map if
 * the file's timestamp is newer than the last read. It then runs a callback on the cached map and,
 * if that callback asks for it, writes the map back. The private synchronized runTransaction
 * orders threads in this JVM, while the file lock orders processes. Every file operation goes
 * through RetryFS.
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

class FileStore {

    /**
     * Charset used by marshal to encode keys and by unmarshal to decode them; values are stored as
     * raw bytes.
     */
    static final String STORE_ENCODING = "UTF-8";
    
    // enables test-only diagnostics
    private static final boolean TEST_MODE = "true".equals(System.getProperty("rebel.enable_test_hacks"));
    
    /**
     * Both sibling paths are built from the absolute path, so they sit beside the store file
     * wherever the working directory is.
     */
    private final File file;
    private final File lockFile;
    private final File backupFile;
    
    private final RetryFS withRetry = new RetryFS();
    
    /**
     * Cached copy of the file's map. It is replaced whenever update reloads, and transactions
     * change it in place; only the synchronized runTransaction touches it.
     */
    private Map<String, byte[]> data = new HashMap<String, byte[]>(); 
    /**
     * Timestamp of the file when this instance last read or wrote it. A value of 0 makes the next
     * update reload any file whose timestamp is positive.
     */
    private long lastRead = 0L;
    
    public FileStore(File file) {
        this.file = file.getAbsoluteFile();
        this.lockFile = new File(file.getAbsolutePath() + ".lock");
        this.backupFile = new File(file.getAbsolutePath() + ".old");
    }
    
    /**
     * The one-slot array lets the anonymous callback hand its result out. Returning false skips
     * commit, so a read never rewrites the file. An absent key gives null.
     */
    public byte[] get(final String key) {
        final byte[][] result = new byte[1][];
        
        runTransaction(new FileTransaction() {
            public boolean execute(Map<String, byte[]> data) {
                result[0] = data.get(key);
                return false;
            }
        });
        
        return result[0];
    }
    
    /**
     * Always commits. A null value stays in the cached map, but marshal skips it, so after a
     * reload the key is absent.
     */
    public void put(final String key, final byte[] value) {
        runTransaction(new FileTransaction() {
            public boolean execute(Map<String, byte[]> data) {
                data.put(key, value);
                return true;
            }
        }); 
    }

    /**
     * Commits and rewrites the file even when the key was not present.
     */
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
     * The caller's operation cannot veto the write: the file is rewritten after every call,
     * changed or not.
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
     * doPrivileged runs the file access with this code's own permissions, not the caller's, when a
     * security manager is active. The steps run in a fixed order (lock, update, execute, optional
     * commit, unlock), so readers and writers in other processes never see a half-done change.
     */
    private synchronized void runTransaction(final FileTransaction transaction) {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                long start = System.currentTimeMillis();
                try {
                    writeTraceInfo();
                    
                    // Blocks until this process holds the exclusive lock on the lock file.
                    Lock lock = new Lock(lockFile);
                    try {
                        // Must run before the callback so that it works on the newest disk state,
                        // not on a stale cache.
                        update();
                        
                        boolean shouldCommit = transaction.execute(data);
                        
                        if (shouldCommit) {
                            commit();
                        }
                    } finally {
                        // Released in finally, so a failed update or commit never leaves other
                        // processes blocked.
                        lock.close();
                    }
                } catch (Exception e) {
                    // The cached map may hold uncommitted changes, so force a re-read next time.
                    lastRead = 0L;
                    // Checked I/O errors reach callers as an unchecked exception, after the lock
                    // has been released.
                    throw new FileStoreException(e);
                } finally {
                    long duration = System.currentTimeMillis() - start;
                    
                    // Diagnostics only: with the test property set, a stack trace is printed for
                    // transactions slower than 20 seconds.
                    if (FileStore.TEST_MODE && duration > 20000) {
                        new Throwable("FileStore transaction took " + duration + "ms").printStackTrace();
                    }
                }
                
                return null;
            }
        });
    }
    
        
    /**
     * A surviving backup means a commit renamed the file away but never finished. The current file
     * may be partial, so it is deleted and the backup is renamed back before anything is read.
     */
    private void update() throws Exception {
        // restore from backup if backup still exists and lock acquired
        if (backupFile.exists()) {
            if (file.exists() && !withRetry.delete(file)) {
                throw new IOException("failed to delete stale " + file);
            }
            
            if (!withRetry.renameTo(backupFile, file)) {
                throw new IOException("failed to restore from " + backupFile);
            }
        }

        // A missing file means an empty store. lastRead is reset so that a file created later by
        // another process is picked up.
        if (!file.exists()) {
            data = new HashMap<String, byte[]>();
            lastRead = 0L;
        } else if (file.lastModified() > lastRead) {
            byte[] fileContents = withRetry.read(file);
            
            try {
                // lastRead advances only after a successful parse, so a failed parse leaves no
                // stale timestamp.
                data = unmarshal(fileContents);
                lastRead = file.lastModified();
            } catch (Exception e) {
                // Any parse failure, including runtime errors from malformed lengths, discards the
                // whole store rather than failing every later call.
                LoggerFactory.getLogger("Filestore").error("Deleting corrupt file store " + file, e);
                if (file.exists() && !withRetry.delete(file)) {
                    throw new IOException("failed to delete corrupt " + file);
                }
                data = new HashMap<String, byte[]>();
                lastRead = 0L;
            }
        }
    }

    /**
     * Marshalling happens first, so an encoding failure leaves the disk untouched. The sequence
     * is: rename file to backup, write the new file, bump its timestamp, delete the backup. A
     * crash between the rename and the delete is undone by the next update.
     */
    private void commit() throws Exception {
        byte[] marshalled = marshal(data);
        
        // there should not be a backup file already
        if (backupFile.exists()) {
            // update has just restored any backup while holding the lock, so a backup here means
            // the state on disk changed unexpectedly.
            throw new IllegalStateException(file + " out of sync");
        }
        
        // save backup file
        if (file.exists() && !withRetry.renameTo(file, backupFile)) {
            throw new IOException("failed to create backup at '" + backupFile + "'; make sure the directory is writable");
        }
        
        // write new data
        withRetry.write(file, marshalled);
        
        // advance last modified
        file.setLastModified(file.lastModified() + 1000L);
        // Records this instance's own write so the next update does not reread it.
        lastRead = file.lastModified();
        
        // file saved successfully, delete backup
        if (backupFile.exists() && !withRetry.delete(backupFile)) {
            throw new IOException("failed to clear backup");
        }
    }

    /**
     * Each entry is written as a 4-byte big-endian key length, the UTF-8 key, a 4-byte value
     * length, then the value, and the whole result is deflated. For example, key "a" with value
     * {7} gives 00 00 00 01 61 00 00 00 01 07 before compression. Entry order follows HashMap
     * iteration.
     */
    private static byte[] marshal(Map<String, byte[]> data) throws IOException {
        ByteBuffer intBuf = ByteBuffer.allocate(4);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        for (Map.Entry<String, byte[]> e : data.entrySet()) {
            // Null values are dropped, so the file never holds a null entry.
            if (e.getValue() == null) continue;
            
            byte[] keyBytes = e.getKey().getBytes(STORE_ENCODING);
            
            // The 4-byte buffer is reused. clear resets the position so putInt writes at index 0,
            // and array() returns exactly those 4 bytes.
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
        
        // dump encoded content uncompressed in case it's empty
        if (bos.size() == 0) {
            // The zero-length result pairs with unmarshal's length check, which maps it back to an
            // empty map.
            return new byte[0]; 
        } else {
            // otherwise the result will be huffman header only
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
            
            deflater.write(bos.toByteArray());
            deflater.close();
            
            return compressed.toByteArray();
        }
    }
    
    /**
     * Inflates the whole buffer, then reads length-prefixed key/value pairs until no bytes remain.
     * Truncated or inconsistent data throws, and update treats that as corruption. If a key
     * appears twice, the later value wins.
     */
    private Map<String, byte[]> unmarshal(byte[] buffer) throws IOException {
        if (buffer.length == 0) {
            return new HashMap<String, byte[]>();
        }
    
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
    
    /**
     * Copies in 4 KB chunks until end of stream. It closes neither stream; callers do that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    } 
    
    private void writeTraceInfo() {
        Logger log = LoggerFactory.getLogger("Filestore");
        // The check avoids building four formatted strings and querying the file system when
        // tracing is off.
        if (log.isTraceEnabled()) {
            log.trace("FileStore paths: " + getTraceInfo(file.getParentFile())
                      + getTraceInfo(file)
                      + getTraceInfo(lockFile)
                      + getTraceInfo(backupFile));
        }
    }
    
    private String getTraceInfo(File file) {
        return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;", file.getPath(), file.isDirectory(), file.isFile(), file.canRead(), file.canWrite(), file.length());
    }
    
    /**
     * Has an empty body; calling it from outside is enough to make the JVM run this class's static
     * initializer.
     */
    public static void ensureClassInitialized() {}
    
    /**
     * Holds an exclusive lock on the whole lock file through the file's channel. Closing the
     * RandomAccessFile closes the channel, which releases the lock.
     */
    private static class Lock implements Closeable {
        private final RandomAccessFile lockFileHandle;
        
        public Lock(File lockFile) throws IOException {
            if (!lockFile.exists()) {
                // Creates missing parent directories so the lock file can be opened on a first
                // run.
                lockFile.getParentFile().mkdirs();
                lockFile.createNewFile();
            }
            this.lockFileHandle = new RandomAccessFile(lockFile, "rw");
            try {
                lockChannel(lockFileHandle);
            } catch (IOException e) {
                // The handle is closed before rethrowing so a failed lock attempt does not leak a
                // file descriptor.
                lockFileHandle.close();
                
                throw e;
            }
        }
        
        private static void lockChannel(RandomAccessFile handle) throws IOException {
            while (true) {
                try {
                    // Across processes this call blocks until the other holder releases the lock.
                    handle.getChannel().lock();
                    break;
                } catch (OverlappingFileLockException e) {
                    // lock is held elsewhere in this JVM; keep trying
                    Thread.yield();
                }
            }
        }

        public void close() throws IOException {
            lockFileHandle.close();
        }
        
        public static void ensureClassInitialized() {}
    }
    
    /**
     * Repeats a file operation up to RETRIES times, sleeping WAIT_MS between attempts. With the
     * defaults of 5 and 50 that is at most 4 waits, or 200 ms. Both settings are read once, when
     * the class initializes.
     */
    private static class RetryFS {
        private static final int WAIT_MS = Integer.parseInt(System.getProperty("rebel.filestore.retry_wait", "50"));
        private static final int RETRIES = Integer.parseInt(System.getProperty("rebel.filestore.retries", "5"));
        
        public byte[] read(final File file) throws Exception {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            runWithRetry(new Repeatable() {
                @Override
                public boolean run() throws Exception {
                    // Discards bytes left by an earlier failed attempt so the result holds one
                    // full read.
                    baos.reset();
                    
                    InputStream is = new FileInputStream(file);
                    try {
                        FileStore.copy(is, baos);
                    } finally {
                        is.close();
                    }
                    return true;
                }
            });
            return baos.toByteArray();
        }

        public void write(final File file, final byte[] data) throws Exception {
            runWithRetry(new Repeatable() {
                @Override
                public boolean run() throws Exception {
                    // FileOutputStream truncates the file, so every attempt rewrites it from the
                    // start.
                    OutputStream os = new FileOutputStream(file);
                    try {
                        os.write(data);
                    } finally {
                        os.close();
                    }
                    return true;
                }
            });
        }

        public boolean delete(final File file) throws Exception {
            return runWithRetry(new Repeatable() {
                @Override
                public boolean run() throws Exception {
                    // File.delete and File.renameTo report failure by returning false, not by
                    // throwing, so false leads to another attempt.
                    return file.delete();
                }
            });
        }

        public boolean renameTo(final File from, final File to) throws Exception {
            return runWithRetry(new Repeatable() {
                @Override
                public boolean run() throws Exception {
                    return from.renameTo(to);
                }
            });
        }
        
        private abstract class Repeatable {
            /**
             * Holds the exception of the latest attempt, or null if that attempt did not throw.
             */
            Exception exception;
            
            abstract boolean run() throws Exception;
        }
        
        /**
         * Returns true as soon as an attempt succeeds. After the last attempt it rethrows that
         * attempt's exception, if it threw, and otherwise returns false. Earlier exceptions are
         * dropped: a throw followed by a false-returning attempt ends in false. With RETRIES at
         * zero or less, no attempt runs and false is returned.
         */
        private boolean runWithRetry(Repeatable repeatable) throws Exception {  
            for (int i = 0; i < RETRIES; ++i) {
                if (i != 0) {
                    // Logged at info level with a stack trace so each retry can be traced to its
                    // caller.
                    LoggerFactory.getLogger("Filestore").info("FileStore retry #" + i, new Throwable("STACKTRACE"));
                    Thread.sleep(WAIT_MS);
                }
                
                try {
                    repeatable.exception = null;
                    if (repeatable.run()) {
                        return true;
                    }
                } catch (Exception e) {
                    repeatable.exception = e;
                }
            }
            
            if (repeatable.exception != null) {
                throw repeatable.exception;
            }
            
            return false;
        }
    }
    
    private interface FileTransaction {
        /**
         * Returning true asks runTransaction to commit the map to disk; false leaves the file as
         * it was.
         */
        boolean execute(Map<String, byte[]> data);
    }
    
    /**
     * Unchecked wrapper so the public API declares no checked I/O exceptions; the original failure
     * is kept as the cause.
     */
    public static class FileStoreException extends RuntimeException {
        public FileStoreException(Throwable cause) {
            super(cause);
        }
    }
    
    static {
        // Runs at class initialization to load Lock and the deflate stream classes before the
        // first transaction needs them.
        ensureClassInitialized();
        Lock.ensureClassInitialized();
        
        // load data output stream classes and their dependencies
        new DeflaterOutputStream(new ByteArrayOutputStream());
    }
}
