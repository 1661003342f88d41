/*
 * Downloads promotional APK files into the app's external Downloads directory, launches the system
 * installer for them, and trims that directory when it grows too large. startDownload resolves the
 * target file and installs at once if it already exists. Otherwise it streams into a sibling
 * .cache file, which is renamed to the APK name on success before installApk runs. The static
 * downloadQueue holds in-flight URLs from before the request until onComplete, so repeated calls
 * for the same URL are refused. cleanUpDownloadDic runs cleanUpDic on an IO thread, which deletes
 * the oldest cache files first and then the oldest APKs.
 */
package com.fenvabex.libpromo.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.fenvabex.libpromo.R;
import com.fenvabex.network.callback.FileCallBack;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.permission.Action;
import com.fenvabex.utils.permission.PermissionUtils;

import io.reactivex.Observable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class APKDownloadService {

    private static final String TAG = APKDownloadService.class.getSimpleName();
    /**
     * Size cap of 1 GiB (1,073,741,824 bytes); once it is reached, cleanup deletes down to half of
     * it, 536,870,912 bytes.
     */
    private static final long MAX_LENGTH = 1024L * 1024L * 1024L;
    /**
     * URLs whose download is in progress, matched by exact string.
     */
    private static List<String> downloadQueue = new ArrayList<>();

    public static void cleanUpDownloadDic(Context context) {
        File downloadDic = context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDic == null) {
            Log.d(TAG, "init download file is null.");
        } else {
            Observable<File> observable = Observable.just(downloadDic);
            // Observable.just captures the directory on the caller's thread; observeOn moves
            // onNext, and with it the disk scan and deletions, onto the IO scheduler.
            observable.observeOn(Schedulers.io())
            .subscribe(new DefaultObserver<File>() {
                @Override
                public void onNext(File file) {
                    Log.i(TAG, "clean up dic start. current thread '" + Thread.currentThread().getName() + "'");
                    long startTime = System.currentTimeMillis();
                    long result = cleanUpDic(file, MAX_LENGTH);
                    Log.i(TAG, "clean up dic end. current dic size '" + result + "' use time '" + (System.currentTimeMillis() - startTime) + "ms'");
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Returns the directory size after cleanup. Size is measured recursively, but only regular
     * files directly inside dic are deleted, so nested content counts toward the total without
     * ever being removed.
     */
    @WorkerThread
    private static long cleanUpDic(@NonNull File dic, long maxLength) {
        long length = getDicLength(dic);
        Log.d(TAG, "Step0: check dic size out.");
        // Example: a 1.2 GiB directory passes this check, and the loops below delete files until
        // the tracked total is at or under 512 MiB; a 900 MiB directory is left untouched.
        if (length >= maxLength) {
            long desLength = maxLength / 2;
            File[] currentFiles = dic.listFiles();
            List<File> cacheFiles = new ArrayList<>();
            List<File> apkFiles = new ArrayList<>();

            // Step1: generate cache or apk list.
            Log.d(TAG, "Step1: generate cache or apk list.");
            if (currentFiles != null) {
                for (File file : currentFiles) {
                    if (file.isFile()) {
                        String name = file.getName();
                        boolean isCache = name.contains(".apk.cache");
                        boolean isApk = name.contains(".apk");

                        // The cache test must come first, because a name like game.apk.cache also
                        // contains .apk and would otherwise be filed as an APK. Files matching
                        // neither pattern are never deleted.
                        if (isCache) {
                            cacheFiles.add(file);
                        } else if (isApk) {
                            apkFiles.add(file);
                        }
                    }
                }
            }

            // Step2: sort cache list and apk list, oldest first.
            Log.d(TAG, "Step2: execute cache files delete.");
            Collections.sort(cacheFiles, new FileDateComparator());
            Collections.sort(apkFiles, new FileDateComparator());

            // Step3: delete cache files firstly.

            for (File cache :
                    cacheFiles) {
                // Length is read before delete because a deleted file reports 0. It is subtracted
                // only when delete succeeds, so failed deletions keep counting toward the total.
                long cacheLength = cache.length();
                boolean success = cache.delete();
                if (success) {
                    length -= cacheLength;
                }

                // Checked after every file so deletion stops as soon as the target is met, keeping
                // the newer files.
                if (length <= desLength) {
                    return length;
                }
            }

            // Step4: delete apk files secondary.
            Log.d(TAG, "Step2: execute apk files delete.");
            for (File apk :
                    apkFiles) {
                long apkLength = apk.length();
                boolean success = apk.delete();
                if (success) {
                    length -= apkLength;
                }

                if (length <= desLength) {
                    return length;
                }
            }

            Log.w(TAG, "cleanUpDic failed. There may be other documents or part file delete failed.");
        } else {
            Log.w(TAG, "cleanUpDic cancel. current size < max size");
        }

        return length;
    }

    /**
     * Sums file lengths recursively; returns 0 for a path that is not an existing directory or
     * cannot be listed.
     */
    private static long getDicLength(@NonNull File directory) {
        long length = 0L;
        if (directory.isDirectory() && directory.exists()) {
            File[] currentFiles = directory.listFiles();
            if (currentFiles != null) {
                for (File file : currentFiles) {
                    if (file.isDirectory()) {
                        length += getDicLength(file);
                    } else {
                        length += file.length();
                    }
                }
            }
        }

        return length;
    }

    public static void startDownload(final Context context, final String name, final String downloadUrl) {
        // A URL already in the queue means its download is running, so the user is told and
        // nothing else happens.
        if (downloadQueue.contains(downloadUrl)) {
            Toast.makeText(context.getApplicationContext(), R.string.promo_msg_download_not_repeat, Toast.LENGTH_SHORT).show();
            return;
        }

        final File downloadDic = context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDic == null) {
            Log.e(TAG, "onFailure: downloadDic get failed.");
            return;
        }

        final File apkFile = new File(downloadDic, name);
        // Rejects names that resolve outside the download directory, for example ../other.apk.
        if (!isInsideDic(downloadDic, apkFile)) {
            Log.e(TAG, "onFailure: download file name is invalid.");
            return;
        }

        // A file under the final name is treated as complete, since a download only gets that name
        // through a successful rename.
        if (apkFile.exists()) {
            installApk(context.getApplicationContext(), apkFile);
            return;
        }

        // Downloads land in name + .cache; a leftover from an earlier run is removed so the new
        // download starts fresh.
        File fileCache = new File(apkFile.getPath() + ".cache");
        if (fileCache.exists()) {
            Log.w(TAG, "file cache is already exists. delete.");
            boolean success = fileCache.delete();
            if (!success) {
                Log.e(TAG, "delete file cache failed.");
            }
        }

        // Added before the request so a second call during the download is refused; onComplete
        // removes it again.
        downloadQueue.add(downloadUrl);
        Toast.makeText(context.getApplicationContext(), R.string.promo_msg_download_start, Toast.LENGTH_SHORT).show();
        FileCallBack fileCallBack = new FileCallBack(downloadDic.getAbsolutePath(), fileCache.getName()) {
            private long start;
            @Override
            public void onDownProgress(float progress, long totalSize) {
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "onFailure: " + t);
            }

            @Override
            public void onSuccess(File t) {
                Log.e(TAG, "onSuccess: " + t.getPath());
                // The rename turns the finished cache file into the APK, so later calls find it
                // under apkFile and install directly.
                boolean success = t.renameTo(apkFile);
                if (success) {
                    installApk(context.getApplicationContext(), apkFile);
                } else {
                    Log.e(TAG, "rename file failed.");
                }
            }

            @Override
            public void onStart() {
                start = System.currentTimeMillis();
                Log.w(TAG, "onStart ");
            }

            @Override
            public void onComplete() {
                downloadQueue.remove(downloadUrl);
                Log.w(TAG, "onComplete " + (System.currentTimeMillis() - start) + "ms");
            }
        };

        HttpUtils.getInstance().get(name, downloadUrl, null, fileCallBack);
    }

    private static boolean isInsideDic(File dic, File file) {
        try {
            // The trailing separator stops a sibling such as Download2 from passing the prefix
            // test against Download. Canonical paths resolve .. segments and symlinks before the
            // comparison.
            String dicPath = dic.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dicPath);
        } catch (IOException e) {
            Log.e(TAG, "resolve file path failed. " + e);
            return false;
        }
    }

    private static void installApk(final Context context, final File apkFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the app needs the user's consent to request package installs. Without
            // it, the permission flow starts and installApk re-runs on grant, so nothing installs
            // if the user declines.
            boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            if(!haveInstallPermission) {
                PermissionUtils.with(context)
                .install()
                .file(apkFile)
                .onGranted(new Action<File>() {
                    @Override
                    public void onAction(File data) {
                        installApk(context, apkFile);
                    }
                })
                .start();
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N a file URI cannot be handed to another app, so a content URI is built
            // through the FileProvider whose authority is the package name plus .apk.file.
            // getUriForFile throws IllegalArgumentException if no such provider covers the file.
            apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".apk.file", apkFile);
            // Granting Temporary Permissions to a URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }

        // Needed because callers pass the application context, which can start an activity only in
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        context.startActivity(intent);
    }

    /**
     * Orders files by last-modified time ascending, so sorted lists begin with the oldest file.
     */
    private static class FileDateComparator implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            return Long.compare(o1.lastModified(), o2.lastModified());
        }
    }

}
