/*
 * Polls watched files and directories in a background loop and reports new and modified files
 * through fireOnNew and fireOnChange. Timestamps of known files and directories are cached in
 * concurrent maps. Each pass compares these timestamps against the disk, and directory listings
 * are refreshed only every third pass or when a full scan is requested. File system monitor
 * callbacks record the event time, may request a full scan, and interrupt the sleeping loop so it
 * rescans early. addWatchFile and addWatchDirectory register paths only when an active monitor is
 * found.
 */
package org.grails.io.watch;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RebelDirectoryWatcher extends AbstractDirectoryWatcher implements FileEventListener {
    private static final Logger log = LoggerFactory.getLogger("grails4");

    private final FileSystemMonitor fsMonitor;
    private Thread thread;
    /**
     * Time of the latest monitor event; a scan that started before this time is repeated.
     */
    private long lastFsEventTimestamp;

    /**
     * True while scanInternal runs, so triggerScan does not interrupt a scan in progress.
     */
    private AtomicBoolean isScanActive = new AtomicBoolean(false);
    /**
     * Set by monitor callbacks, then read and cleared under LOCK, so a request that arrives
     * between the read and the clear is not lost.
     */
    private volatile boolean isFullScanRequired;
    private final Object LOCK = new Object();

    /**
     * Union of all registered extensions with leading dots removed; used for directories that have
     * no list of their own, such as subdirectories found while recursing.
     */
    private Collection<String> extensions = new ConcurrentLinkedQueue<>();
    /**
     * Maps each known file to the modification time last seen; a missing key means the file is
     * new.
     */
    private Map<File, Long> lastModifiedMap = new ConcurrentHashMap<>();
    private Map<File, Collection<String>> directoryToExtensionsMap = new ConcurrentHashMap<>();
    /**
     * Maps each directory to its modification time when last listed; the directory is listed again
     * only once its time moves past this.
     */
    private Map<File, Long> directoryWatch = new ConcurrentHashMap<>();

    public RebelDirectoryWatcher() {
        // With a null monitor there are no push events: the loop still polls, but no watches can
        // be added.
        fsMonitor = FileSystemMonitorIntegrationFactory.getInstance().getActiveFileSystemMonitor();
        if (!isFSMonitorAvailable()) {
            log.warn("Active FileSystemMonitor not found, fallback to polling");
        }
    }

    private boolean isFSMonitorAvailable() {
        return fsMonitor != null;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        log.info("Scanner thread started");
        int count = 0;
        while (active) {
            try {
                try {
                    isScanActive.set(true);
                    scanInternal(count);
                } finally {
                    isScanActive.set(false);
                }
                count = (count + 1) % 3;

                // With a monitor, events wake the loop early by interrupting it, so the fixed 5000
                // ms wait only bounds the time between passes when no events arrive.
                Thread.sleep(isFSMonitorAvailable() ? 5000L : sleepTime);
            } catch (InterruptedException e) {
                log.info("Got Interrupted");
                // Clears any interrupt status set again after the exception, so the next sleep is
                // not cut short at once.
                Thread.interrupted();
            }
        }
    }

    private void scanInternal(int count) {
        // Both sets collect results across repeated passes of the loop below, so a file changed
        // twice is reported once.
        Set<File> changedFiles = new HashSet<File>();
        Set<File> newFiles = new HashSet<File>();

        long scanStart;
        // The pass repeats while a monitor event arrived after it started; for example, a scan
        // starting at 1000 with an event stamped at 1200 runs again.
        do {
            log.trace("Scan started");
            scanStart = System.currentTimeMillis();
            rescanForChangedFiles(changedFiles);

            count++;
            boolean doFullScan;
            synchronized (LOCK) {
                doFullScan = isFullScanRequired;
                isFullScanRequired = false;
            }

            // run passes 0, 1 and 2 in turn, so without a request the directory scan happens on
            // every third call (2 to 3 > 2).
            if (doFullScan || count > 2) {
                count = 0;
                checkForNewFiles(changedFiles, newFiles);
            }
        } while (scanStart < lastFsEventTimestamp);

        log.info("Changed files {}", changedFiles);
        log.info("New files {}", newFiles);

        // New files are announced before changed ones.
        for (File newFile : newFiles) {
            fireOnNew(newFile);
        }

        for (File changedFile : changedFiles) {
            fireOnChange(changedFile);
        }
    }

    private void rescanForChangedFiles(Set<File> changedFiles) {
        log.info("Scanning for changed files...");
        Set<File> files = lastModifiedMap.keySet();
        for (File file : files) {
            long currentLastModified = file.lastModified();
            Long cachedTime = lastModifiedMap.get(file);
            // A deleted file reports 0 from lastModified, so it is not seen as changed; updating
            // the cache makes each change fire once.
            if (currentLastModified > cachedTime) {
                lastModifiedMap.put(file, currentLastModified);
                changedFiles.add(file);
            }
        }
    }

    @Override
    public void addWatchFile(File file) {
        if (isFSMonitorAvailable()) {
            fsMonitor.register(file, this);
            // The cached timestamp becomes the baseline, so the file's current state is not itself
            // reported.
            _addWatchFile(file);
            log.info("Adding watch file {}", file);
        } else {
            log.warn("Active FileSystemMonitor not found, can't watch file {}", file);
        }
    }

    @Override
    public void addWatchDirectory(File dir, List<String> extensions) {
        if (isFSMonitorAvailable()) {
            fsMonitor.register(dir, this);
            _addWatchDirectory(dir, extensions);
            log.info("Adding watch dir {}", dir);
        } else {
            log.warn("Active FileSystemMonitor not found, can't watch dir {}", dir);
        }
    }

    private void triggerScan(boolean fullScan) {
        if (thread != null && thread.isAlive()) {
            // Recorded before interrupting, so a running scan sees the event when it tests its
            // loop condition.
            lastFsEventTimestamp = System.currentTimeMillis();
            if (fullScan) {
                log.info("Full scan scheduled");
                synchronized (LOCK) {
                    isFullScanRequired = true;
                }
            }
            
            // A running scan is not interrupted; it repeats itself because of the timestamp set
            // above.
            if (!isScanActive.get()) {
                thread.interrupt();
            }
        } else {
            log.warn("Scanner thread is not alive");
        }
    }

    // FileEventListener implementation

    @Override
    public boolean isRecursive() {
        return true;
    }

    @Override
    public void onFileAdd(File file) {
        log.info("File added {}", file);
        triggerScan(true);
    }

    @Override
    public void onFileChange(File file) {
        log.info("File changed {}", file);
        // A change to a path that is not a regular file, such as a directory, may mean new
        // entries, so it requests a full scan.
        triggerScan(!file.isFile());
    }

    @Override
    public void onFileRemove(File file) {
        log.info("File removed {}", file);
        // A removal needs no directory listing, so no full scan is requested.
        triggerScan(false);
    }

    @Override
    public void onFileDirty(File file) {
        log.info("File dirty {}", file);
        triggerScan(true);
    }

    @Override
    public void onFailure() {
        log.info("FS monitor failure");
        triggerScan(true);
    }

    public void _addWatchFile(File fileToWatch) {
        lastModifiedMap.put(fileToWatch, fileToWatch.lastModified());
    }

    public void _addWatchDirectory(File dir, List<String> fileExtensions) {
        if (!isValidDirectoryToMonitor(dir)) {
            return;
        }

        trackDirectoryExtensions(dir, fileExtensions);
        // These throwaway sets mean the initial contents are cached as the baseline without firing
        // new or change events.
        cacheFilesForDirectory(dir, fileExtensions, new HashSet<File>(), new HashSet<File>());
    }

    private void trackDirectoryExtensions(File dir, List<String> fileExtensions) {
        Collection<String> existingExtensions = directoryToExtensionsMap.get(dir);
        if (existingExtensions == null) {
            directoryToExtensionsMap.put(dir, new CopyOnWriteArrayList<String>(fileExtensions));
        } else {
            // Registering the same directory again merges its extensions into the existing list.
            existingExtensions.addAll(fileExtensions);
        }
    }

    private void checkForNewFiles(Set<File> changedFiles, Set<File> newFiles) {
        log.info("Scanning for changed new...");
        for (File directory : directoryWatch.keySet()) {
            Long lastModificationTimestamp = directoryWatch.get(directory);
            // A directory is listed again only when its own modification time has advanced, which
            // adding or removing an entry normally causes.
            if (directory.lastModified() > lastModificationTimestamp) {
                Collection<String> extensions = directoryToExtensionsMap.get(directory);
                if (extensions == null) {
                    // Subdirectories recorded during recursion have no entry of their own, so they
                    // fall back to every known extension.
                    extensions = this.extensions;
                }
                cacheFilesForDirectory(directory, extensions, changedFiles, newFiles);
            }
        }
    }

    private void cacheFilesForDirectory(File directory, Collection<String> fileExtensions, Set<File> changedFiles, Set<File> newFiles) {
        addExtensions(fileExtensions);
        // Each directory visited, nested ones included, gets its own timestamp here, so
        // checkForNewFiles can later check it separately.
        directoryWatch.put(directory, directory.lastModified());

        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (isValidDirectoryToMonitor(file)) {
                cacheFilesForDirectory(file, fileExtensions, changedFiles, newFiles);
            } else if (isValidFileToMonitor(file, fileExtensions)) {
                long current = file.lastModified();
                // put returns the old time: null marks a new file, and a larger time marks a
                // change; for example, 1000 cached and 2000 now counts as a change.
                Long previous = lastModifiedMap.put(file, current);
                if (previous == null) {
                    newFiles.add(file);
                } else if (current > previous) {
                    changedFiles.add(file);
                }
            }
        }
    }

    private void addExtensions(Collection<String> toAdd) {
        for (String extension : toAdd) {
            // ".groovy" and "groovy" are stored the same way, so the contains check catches both
            // forms.
            extension = removeStartingDotIfPresent(extension);
            if (!extensions.contains(extension)) {
                extensions.add(extension);
            }
        }
    }

    private String removeStartingDotIfPresent(String extension) {
        if (extension.startsWith(".")) {
            extension = extension.substring(1); // cut off the starting dot
        }
        return extension;
    }
}
