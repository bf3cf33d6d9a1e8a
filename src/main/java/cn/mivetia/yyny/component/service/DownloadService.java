/*
 * Downloads an APK through the system DownloadManager and opens the package installer when that
 * download finishes. Callers use the static startDownload(Context, String), which starts the
 * service with a downUrl extra. onStartCommand passes that URL to the instance startDownload,
 * which enqueues the request and saves its id and target path. The receiver registered in onCreate
 * waits for the matching completion broadcast, calls install and stops the service, and onDestroy
 * unregisters it.
 */
package cn.mivetia.yyny.component.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

public class DownloadService extends Service {

    private DownloadManager dm;
    /**
     * Holds the id returned by dm.enqueue and stays zero until a download is queued; the receiver
     * uses it to ignore completion broadcasts for other downloads.
     */
    private long enqueue;
    private BroadcastReceiver receiver;
    /**
     * Static so the static install can read it without an instance; each new download overwrites
     * it, so install always targets the latest path.
     */
    private static String curUpdateApk;

    @Override
    public void onCreate() {
        super.onCreate();
        // 监听下载是否完成
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The completion broadcast fires for every DownloadManager download, so any other
                // id is dropped; -1 stands in for a missing extra.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueue) return;
                // A null Uri means the download did not succeed, so install is skipped but the
                // service still stops.
                if (dm.getUriForDownloadedFile(enqueue) != null) install(context);
                stopSelf();
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String downUrl = intent.getStringExtra("downUrl");
        startDownload(downUrl);

        // 对于service START_STICKY和START_NOT_STICKY的区别
        // START_NOT_STICKY -- service被kill掉后，不会自动创建
        // START_STICKY -- service被kill掉后，自动创建出来，但是Intent传进来的值是为空的！！
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startDownload(String downUrl) {
        // dm is assigned here, before any broadcast for this download can reach onReceive, which
        // relies on it.
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
        request.setVisibleInDownloadsUi(true);
        request.setMimeType("application/vnd.android.package-archive");
        // 只有外部存储可用时才下载到SD卡上的私有目录
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            curUpdateApk = getExternalFilesDir(null).getAbsolutePath();
            // The millisecond timestamp gives each download its own file name, in the form
            // style_<millis>.apk, inside the app's external files directory.
            curUpdateApk = curUpdateApk + File.separator + "style_" + System.currentTimeMillis() + ".apk";
            request.setDestinationUri(Uri.fromFile(new File(curUpdateApk)));
            //在通知栏中显示，默认就是显示的
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setTitle("应用更新");
            // 把任务放入队列，这里的返回值表示这次下载的ID
            enqueue = dm.enqueue(request);
        } else {
            Log.i("apk", "没有SD卡");
            // Stops without enqueueing, so enqueue keeps its earlier value and no install follows.
            stopSelf();
        }
    }

    public static void startDownload(Context context, String downUrl) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("downUrl", downUrl);
        context.startService(intent);
    }

    public static void install(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File downloadFile = new File(curUpdateApk);
        // 从非Activity的Context启动时需要新任务
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // android7.0 (24) 及以上不允许 file:// Uri，需通过FileProvider授权访问
            Uri downUri = FileProvider.getUriForFile(context, "cn.mivetia.style.dc.fileprovider", downloadFile);
            // Lets the installer read the content Uri through this intent without any storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(downUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }
}
