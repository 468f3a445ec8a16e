package com.syrafen.hdplayer;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Watches a folder and every folder below it, including folders created or moved in later.
 * Each folder gets its own FileObserver; the events chosen by mask reach onEvent with the
 * absolute path of the file (the watched folder's own path for its self events).
 */
public abstract class RecursiveFileObserver extends FileObserver {
    /**
     * Events every folder's observer needs for the tree to be followed.
     */
    private static final int TREE_EVENTS = CREATE | MOVED_TO | MOVED_FROM | DELETE_SELF;

    private final String mPath;
    private final int mMask;
    /**
     * Folder path to its observer. FileObserver only holds its observers weakly, so they are
     * kept here.
     */
    private final Map<String, FolderObserver> mObservers = new HashMap<String, FolderObserver>();

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    @Override
    public void startWatching() {
        watchTree(mPath);
    }

    @Override
    public synchronized void stopWatching() {
        for (FolderObserver observer : mObservers.values())
            observer.stopWatching();
        mObservers.clear();
    }

    /**
     * Starts watching the folder and every folder under it that is not watched yet.
     */
    private synchronized void watchTree(String root) {
        ArrayList<String> folders = new ArrayList<String>();
        folders.add(root);
        while (!folders.isEmpty()) {
            String folder = folders.remove(folders.size() - 1);
            if (!mObservers.containsKey(folder)) {
                FolderObserver observer = new FolderObserver(folder);
                mObservers.put(folder, observer);
                observer.startWatching();
            }
            File[] children = new File(folder).listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory())
                        folders.add(child.getPath());
                }
            }
        }
    }

    /**
     * Forgets the observers of a folder gone from its path and of the folders under it. Their
     * watches are not stopped: a deleted folder's watch is already gone, and a moved folder's
     * watch is taken over by the observer of its new path.
     */
    private synchronized void forget(String folder) {
        Iterator<String> it = mObservers.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals(folder) || key.startsWith(folder + "/"))
                it.remove();
        }
    }

    private class FolderObserver extends FileObserver {
        private final String mFolder;

        FolderObserver(String folder) {
            super(folder, mMask | TREE_EVENTS);
            mFolder = folder;
        }

        @Override
        public void onEvent(int event, String path) {
            String absolutePath = path == null ? mFolder : mFolder + "/" + path;
            int type = event & ALL_EVENTS;
            if ((type == CREATE || type == MOVED_TO) && new File(absolutePath).isDirectory()) {
                watchTree(absolutePath);
            } else if (type == MOVED_FROM) {
                forget(absolutePath);
            } else if (type == DELETE_SELF) {
                forget(mFolder);
            }
            if ((type & mMask) != 0)
                RecursiveFileObserver.this.onEvent(event, absolutePath);
        }
    }
}
