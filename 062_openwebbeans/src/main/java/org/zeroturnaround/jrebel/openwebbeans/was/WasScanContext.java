/*
 * Tracks compiled class files in a group of directories, so that their class names can be listed
 * once and later polled for additions or changes. Watchers come from three places: rebel.xml
 * sources through addSource(RebelSource[]), WEB-INF/classes under a web directory, and file URLs.
 * All of them collect in allWatchers and are combined each time getAddedOrChangedPaths is called.
 * A path becomes a dotted class name by dropping its last six characters and replacing separators,
 * so com/x/Foo.class becomes com.x.Foo.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class WasScanContext {

    private final Set<Watcher> allWatchers = new HashSet<Watcher>();
    private final Set<File> allPaths = new HashSet<File>();


    /**
     * Each call builds one watcher over all the given sources and keeps it; each source is limited
     * to class files that its RebelSource accepts. These sources are not checked against allPaths,
     * so the same sources added twice are watched twice. The returned names are the class files
     * present now. Null input returns an empty set and adds no watcher.
     */
    public Set<String> addSource(RebelSource[] rss) {
        if (rss == null) {
            return new HashSet<String>();
        }
        List<Watcher> watchers = new ArrayList<Watcher>();
        for (RebelSource rs : rss) {
            watchers.add(DirWatcher.make(rs.getDir(), MultiPathFilter.make(new PathFilter[]{ClassFilePathFilter.INSTANCE, new RebelSourcePathFilter(rs)}), null, true));
        }
        Watcher w = MultiWatcher.make(watchers);
        allWatchers.add(w);
        Set<String> classNames = new HashSet<String>();
        for (String s: w.getPaths()) {
            // strip ".class" and turn the path into a class name
            classNames.add(s.substring(0, s.length() - 6).replace('/', '.').replace('\\','.'));
        }
        return classNames;
    }

    public void addWebSource(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        File f = new File(dir, "WEB-INF/classes");
        if (f.exists()) addSource(f);
    }


    /**
     * allPaths ensures each directory gets at most one watcher across addWebSource and addSources.
     */
    private void addSource(File dir) {
         if (dir == null || !dir.isDirectory() || allPaths.contains(dir)) return;
         allPaths.add(dir);
         allWatchers.add(DirWatcher.make(dir, ClassFilePathFilter.INSTANCE));
    }

    public void addSources(Collection<URL> urls) {
        if (urls == null) return;
        for (URL u : urls) {
            if (ResourceUtils.isFileURL(u)) addSource(ResourceUtils.getFile(u));
        }
    }


    public Set<String> getAddedOrChangedPaths() {
        Watcher w = MultiWatcher.make(allWatchers);
        Set<String> classNames = new HashSet<String>();
        for (String s: w.getAddedOrChangedPaths()) {
            classNames.add(s.substring(0, s.length() - 6).replace('/', '.').replace('\\','.'));
        }
        return classNames;
    }

    /**
     * Returns the URL of name under the first source that accepts it and where the file exists. It
     * returns null for null sources or when nothing matches. If converting a file to a URL fails,
     * the search moves on to the next source.
     */
    public static URL getRebelFile(RebelSource[] sources, String name) {
        if (sources == null) return null;
        for (int i = 0; i < sources.length; i++) {
            File n = new File(sources[i].getDir(), name);
            if (sources[i].acceptPath(name) && n.exists()) {
                try {
                    return n.toURI().toURL();
                } catch (Exception e) {}
            }
        }
        return null;
    }
}
