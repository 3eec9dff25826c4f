package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Observer on the JDK's file system watch service, for IDEs without an observer of their own
 * (name it to {@link FSFolderObserver#makeForFirstFoundClass}). Recursive observers also watch
 * folders created later; folders the controller calls ignorable are skipped.
 */
public class NioFSFolderObserver extends FSFolderObserver {

    private final static JRebelClientAdapter log = JRebelClientAdapter.getInstance();

    private final WatchService watchService;
    private final Map<WatchKey, Path> keys = new ConcurrentHashMap<WatchKey, Path>();

    public NioFSFolderObserver(FSController cfgprovider, File[] folders, boolean recursive) throws IOException {
        super(cfgprovider, folders, recursive);
        watchService = FileSystems.getDefault().newWatchService();
    }

    @Override
    public void postCreate() {
        for (File folder : observedFolders) {
            register(folder);
        }
        Thread thread = new Thread(this::run, "rebel-fs-observer");
        thread.setDaemon(true);
        thread.start();
    }

    private void register(File folder) {
        if (!folder.isDirectory() || controller.isFolderIgnorable(this, folder)) {
            return;
        }
        try {
            WatchKey key = folder.toPath().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
            keys.put(key, folder.toPath());
        } catch (IOException e) {
            log.error("[FS] Can't observe " + folder);
            log.error(e);
            return;
        }
        File[] children = recursive ? folder.listFiles(File::isDirectory) : null;
        if (children != null) {
            for (File child : children) {
                register(child);
            }
        }
    }

    private void run() {
        while (!isDisposed()) {
            WatchKey key;
            try {
                key = watchService.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            Path dir = keys.get(key);
            for (WatchEvent<?> event : key.pollEvents()) {
                if (dir == null || event.kind() == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                File file = dir.resolve((Path) event.context()).toFile();
                FSEvent fsEvent = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FSEvent.CREATED
                    : event.kind() == StandardWatchEventKinds.ENTRY_DELETE ? FSEvent.DELETED : FSEvent.MODIFIED;
                if (controller.isDebugMode()) {
                    log.info("[FS] " + fsEvent + " " + file);
                }
                if (recursive && fsEvent == FSEvent.CREATED && file.isDirectory()) {
                    register(file);
                }
                fireListeners(file, fsEvent);
            }
            if (!key.reset()) {
                keys.remove(key);
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        try {
            watchService.close();
        } catch (IOException e) {
            log.error(e);
        }
    }
}
