package com.fenvabex.network.callback;

import java.io.File;

/**
 * Downloads into dirPath/fileName. Every call comes on the main thread:
 * onStart, onDownProgress (progress 0..1 of totalSize), onSuccess or onFailure, then onComplete.
 */
public abstract class FileCallBack {
    private final File mFile;

    public FileCallBack(String dirPath, String fileName) {
        mFile = new File(dirPath, fileName);
    }

    public File getFile() {
        return mFile;
    }

    public void onStart() {
    }

    public abstract void onDownProgress(float progress, long totalSize);

    public abstract void onSuccess(File file);

    public abstract void onFailure(Throwable e);

    public void onComplete() {
    }
}
