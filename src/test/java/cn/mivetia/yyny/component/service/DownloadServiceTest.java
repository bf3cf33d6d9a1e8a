/*
 * Tests DownloadService end to end under Robolectric. The static startDownload helper must start a
 * manifest-declared service, which queues one APK download into app-specific external storage. On
 * its own completion broadcast with a successful status, the service opens the installer and stops
 * itself. A failed download starts nothing, and unmounted storage queues nothing.
 */
package cn.mivetia.yyny.component.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final String APK = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));

    /**
     * The storage state is set before the service is built, so the service sees it when it starts.
     * Robolectric only records startService, so the captured intent is replayed through
     * buildService with start id 1.
     */
    private DownloadService start(String storageState) {
        ShadowEnvironment.setExternalStorageState(storageState);
        DownloadService.startDownload(app, "http://localhost/app.apk");
        Intent started = shadowOf(app).getNextStartedService();
        // A null result here means the service is not declared in the manifest.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void downloadsTheApkThenOpensTheInstaller() {
        DownloadService service = start(Environment.MEDIA_MOUNTED);
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals("http://localhost/app.apk", request.getUri().toString());
        assertEquals(APK, request.getMimeType());
        Uri apk = request.getDestination();
        // The file must sit directly in getExternalFilesDir(null) as style_, digits, then .apk,
        // for example style_42.apk.
        assertTrue(apk.getPath().matches(app.getExternalFilesDir(null) + "/style_\\d+\\.apk"));

        // A broadcast for another download id, here one above ours, must be ignored and leave the
        // service running.
        complete(request.getId() + 1);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The status is set only now; the failure test relies on the shadow request's default
        // status not counting as success.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(request.getId());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The service must hand the installer a FileProvider content URI ending in the file's
        // name, with read permission granted.
        assertEquals("content://cn.mivetia.style.dc.fileprovider/external/" + apk.getLastPathSegment(), view.getDataString());
        assertEquals(APK, view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void installsNothingWhenTheDownloadFails() {
        start(Environment.MEDIA_MOUNTED);
        complete(shadowOf(dm.getRequest(0)).getId());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // sendBroadcast only queues delivery; idling the main looper runs the service's receiver
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuesNothingWithoutExternalStorage() {
        start(Environment.MEDIA_UNMOUNTED);
        assertEquals(0, dm.getRequestCount());
    }
}
