package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * <p>File System Folder Observer Java Class.</p>
 * 
 * FSFolderObserver is abstract observer which will observe <b>array of folders</b> recursively or one (top) level
 * 
 */
public abstract class FSFolderObserver {

    private final static JRebelClientAdapter log = JRebelClientAdapter.getInstance();
 
    private final List<FSEventListener> listeners = new ArrayList<FSEventListener>();

    /** Array of folder paths the FSWatchFolder starts from observing as root folders */
    protected final File[] observedFolders;
    protected final boolean recursive;
    protected final FSController controller;
	/** Flag to avoid duplicates of dispose() calls from objects which own it */
    protected final AtomicBoolean flagDisposed = new AtomicBoolean();
    
    public FSFolderObserver(FSController cfgprovider, File[] folders, boolean recursive) throws IOException {
        log.info("[FS] Creating FSFolderObserver (" + getClass().getCanonicalName() + ") for " + Arrays.toString(folders) + " recursive=" + recursive);
        if (cfgprovider == null) throw new NullPointerException("Configuration provider is null");
        this.controller = cfgprovider;
        this.recursive = recursive;
        this.observedFolders = folders;
    }
    
    /**
     * Called by makeForClassName after construction, so subclasses can start work once fully
     * built.
     */
    public void postCreate() {}
    
    /**
     * Will try to create observers using names from the list: first found will be used!
     * @return created observer or null
     */
    public static FSFolderObserver makeForFirstFoundClass(FSController cfgProvider, File[] paths, boolean recursive, String... fsFolderObserverClassNames) {
        // Stays null when no names are given or none can be instantiated.
        FSFolderObserver result = null;
        for (String s: fsFolderObserverClassNames) {
            result = makeForClassName(s, cfgProvider, paths, recursive);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Will make FSFolderObserver for the provided class name.
     * @return FSFolderObserver instance or null if couldn't be created
     */
    public static FSFolderObserver makeForClassName(String className, FSController cfgProvider, File[] paths, boolean recursive) {
        try {
            Class<?> fsclass = Class.forName(className);
            // Subclasses need a public (FSController, File[], boolean) constructor. Any Throwable,
            // including a missing class or a failing postCreate, is logged and yields null so the
            // caller can try the next name.
            FSFolderObserver result = (FSFolderObserver) fsclass.getConstructor(FSController.class, File[].class, boolean.class).newInstance(cfgProvider, paths, Boolean.valueOf(recursive));
            result.postCreate();
            return result;
        } catch (Throwable ex) {
            log.error("[FS] Can't make FSPathObserver for class " + className);
            log.error(ex);
            return null;
        }
    }

    public boolean isDisposed() {
        return flagDisposed.get();
    }

    /**
     * Notifies all registered listeners of the event for the given file, unless disposed.
     */
    protected void fireListeners(File file, FSEvent event){
        // Listeners run while the list is locked. A listener must not add or remove listeners on
        // this observer from onFSEvent, because that would throw ConcurrentModificationException.
        if (!isDisposed()) {
            synchronized (listeners) {
                for (FSEventListener l: listeners) {
                    if (l != null) {
                        l.onFSEvent(this, file, event);
                    }
                }
            }
        }
    }
    
    public void dispose(){
        // compareAndSet makes the clearing run once, even if dispose is called from several owners
        // or threads.
        if(flagDisposed.compareAndSet(false, true)){
            synchronized (listeners) {
                log.info("[FS] Disposing FSFolderObserver (" + getClass().getCanonicalName() + ") for " + Arrays.toString(this.observedFolders));
                listeners.clear();
            }
        }
    }

    public void addFSEventListener (FSEventListener l) {
        // After dispose, adding or removing listeners is silently ignored.
        if (!isDisposed()) {
            synchronized (listeners) {
                listeners.add(l);
            }
        }
    }
    
    public void removeFSEventListener (FSEventListener l) {
        if (!isDisposed()) {
            synchronized (listeners) {
                listeners.remove(l);
            }
        }
    }
}
