/*
 * Robolectric tests for APKDownloadService. They cover starting a download, the install intent
 * that follows, the wait for the install permission, the refusal of bad names, and the clean-up of
 * the downloads folder. Each test starts AppActivity through Host and reads its results from the
 * shadow toasts, the activity's queue of started intents, and the files under the external
 * downloads folder. Downloads complete asynchronously, so the tests poll with Host.waitFor, which
 * idles the main looper until a file appears or disappears.
 */
package com.fenvabex;

import android.content.Intent;
import android.provider.Settings;

import com.fenvabex.libpromo.R;
import com.fenvabex.libpromo.bean.PromoInterGameInfo;
import com.fenvabex.libpromo.download.APKDownloadService;
import com.fenvabex.libpromo.view.fragment.PromoInterDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static android.os.Environment.DIRECTORY_DOWNLOADS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: APK download into the downloads folder, install, and the folder's clean-up. */
@RunWith(RobolectricTestRunner.class)
public class APKDownloadTest {
    /**
     * Each download link is this prefix followed by the file name, so "sudoku.apk" fetches from
     * the prefix plus "sudoku.apk".
     */
    private static final String URL = "http://promo-server.example/apk/com.fenvabex.game.";
    /**
     * One mebibyte, 1,048,576 bytes. The helper multiplies sizes given in MiB by this.
     */
    private static final long MIB = 1024L * 1024L;

    @Test
    public void downloadLandsAndInstalls() throws Exception {
        AppActivity activity = Host.start().get();
        // The permission is granted up front, so the finished download leads straight to the
        // install intent rather than to the settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File dir = activity.getExternalFilesDir(DIRECTORY_DOWNLOADS);

        APKDownloadService.startDownload(activity, "sudoku.apk", URL + "sudoku.apk");
        assertEquals(activity.getString(R.string.promo_msg_download_start), ShadowToast.getTextOfLatestToast());
        // The same name is started again while the first download is still running; this second
        // start gets the not-repeat toast instead of a new download.
        APKDownloadService.startDownload(activity, "sudoku.apk", URL + "sudoku.apk");
        assertEquals(activity.getString(R.string.promo_msg_download_not_repeat), ShadowToast.getTextOfLatestToast());

        final File apk = new File(dir, "sudoku.apk");
        Host.waitFor(() -> apk.exists());
        // Only the final name is left once the download is done; no file with the .cache suffix
        // remains beside it.
        assertFalse(new File(dir, "sudoku.apk.cache").exists());
        // ZIP archives, and so APKs, begin with the letter P. This shows that real content arrived
        // and not an empty file.
        assertEquals('P', Files.readAllBytes(apk.toPath())[0]);
        assertInstall(shadowOf(activity).getNextStartedActivity(), "sudoku.apk");

        // once the file is there, a new start installs it at once
        int toasts = ShadowToast.shownToastCount();
        APKDownloadService.startDownload(activity, "sudoku.apk", URL + "sudoku.apk");
        assertInstall(shadowOf(activity).getNextStartedActivity(), "sudoku.apk");
        // An unchanged toast count shows that the repeated start went straight to the install and
        // showed no message.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void installWaitsForThePermission() throws Exception {
        ActivityController<AppActivity> controller = Host.start();
        AppActivity activity = controller.get();
        // With the permission off, the finished download must first request the unknown-sources
        // screen instead of installing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        final File apk = new File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), "bubble.apk");
        APKDownloadService.startDownload(activity, "bubble.apk", URL + "bubble.apk");
        Host.waitFor(() -> apk.exists());

        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.getAction());
        // This is the package URI that PermissionUtils.start builds from getPackageName().
        assertEquals("package:com.fenvabex", request.getDataString());
        // No install intent follows yet, because installing waits for the grant.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming fires onActivityResumed. There the listener registered by
        // PermissionUtils checks the permission again, now granted, and starts the install.
        controller.pause().resume();
        assertInstall(shadowOf(activity).getNextStartedActivity(), "bubble.apk");
    }

    @Test
    public void namesOutsideTheFolderOrEmptyAreRefused() throws Exception {
        AppActivity activity = Host.start().get();
        // "../x.apk" would resolve one level above the downloads folder, into
        // getExternalFilesDir(null), which is the folder checked at the end.
        APKDownloadService.startDownload(activity, "../x.apk", URL + "puzzle.apk");
        // a download link whose last part is empty gives no name
        PromoInterGameInfo info = new PromoInterGameInfo();
        info.setLinkType("download");
        info.setAppLink("http://promo-server.example/apk/");
        info.setImage(new PromoInterGameInfo.ImageBean());
        // Clicking the image of a dialog whose link type is download starts a download named after
        // the last part of the link, which is empty here.
        PromoInterDialogFragment.newInstance(info, null).show(activity.getFragmentManager(), "direct");
        Promo.dialog(activity, "direct").getDialog().findViewById(R.id.im_bg).performClick();

        Promo.idle(100);
        // After the idle period, neither refused start has shown a toast, started an activity or
        // written x.apk above the downloads folder.
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getExternalFilesDir(null), "x.apk").exists());
    }

    @Test
    public void cleanUpDeletesCachesThenOldestApksDownToHalf() throws Exception {
        AppActivity activity = Host.start().get();
        File dir = activity.getExternalFilesDir(DIRECTORY_DOWNLOADS);
        // 1200 MiB in all, over the 1 GiB limit; sparse files
        File newCache = file(dir, "a.apk.cache", 300, 4000);
        File oldCache = file(dir, "b.apk.cache", 100, 3000);
        final File oldest = file(dir, "old.apk", 300, 1000);
        File middle = file(dir, "mid.apk", 200, 5000);
        File newest = file(dir, "new.apk", 300, 6000);

        APKDownloadService.cleanUpDownloadDic(activity);
        // The test waits on old.apk because it is the last file deleted. Removing the caches, 300
        // + 100, leaves 800 MiB, which is still over 512. Removing old.apk's 300 leaves 500, so
        // deletion stops and mid.apk and new.apk remain.
        Host.waitFor(() -> !oldest.exists());
        // caches go first, then the oldest APK, until at most 512 MiB are left
        assertFalse(oldCache.exists());
        assertFalse(newCache.exists());
        assertTrue(middle.exists());
        assertTrue(newest.exists());
    }

    /**
     * Makes a file of the given size in MiB through setLength, with no data written. It then sets
     * the modification time to modified × 1,000,000 ms; the assertion fails if the file system
     * refuses that time.
     */
    private static File file(File dir, String name, long mib, long modified) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(mib * MIB);
        }
        assertTrue(file.setLastModified(modified * 1000000L));
        return file;
    }

    /**
     * Checks an install intent. It must view the APK type through a content URI of the package's
     * ".apk.file" FileProvider authority, its path must end with the file name, and it must grant
     * read access, since file URIs cannot be shared from Android N on.
     */
    private static void assertInstall(Intent install, String name) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.fenvabex.apk.file", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/" + name));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
