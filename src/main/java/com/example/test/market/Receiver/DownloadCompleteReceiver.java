/*
 * Handles system download broadcasts. When a download finishes, it looks up the record by ID. On
 * success it shows a toast and opens the package installer on the downloaded file; otherwise it
 * shows a failure toast. Android 7.0 and later get a FileProvider content URI, while earlier
 * versions get the raw local URI. A click on the download notification opens the system downloads
 * screen.
 */
package com.example.test.market.Receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by every receiver instance and by callers of addDownloadID.
     */
    private static ArrayList<Long> _downloadIDList = new ArrayList<Long>();//下载列表

    //添加下载ID
    public static void addDownloadID(long downloadID){
        // Duplicate IDs are ignored, so each ID is stored at most once.
        if (!_downloadIDList.contains(downloadID)){
            Log.i("是否执行添加数据操作-------","已添加数据");
            _downloadIDList.add(downloadID);

            Log.i("_downloadIDList=======", String.valueOf(_downloadIDList));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //调用系统下载服务
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())){
            // -1 is the fallback when the broadcast carries no download ID.
            long requestId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            //下载完成则执行安装操作
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(requestId);
            Cursor c = downloadManager.query(query);
            // Only the first row is read; a missing row or any status other than successful goes
            // to the failure branch.
            if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                String strFileName = c.getString(c.getColumnIndex(
                        DownloadManager.COLUMN_LOCAL_URI));
                Log.i("MARKET_LOG", "下载成功:" + strFileName);
                Toast.makeText(context,"下载完成",Toast.LENGTH_SHORT).show();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    Log.i("MARKET_LOG", "strFileName: " + strFileName);
                    Uri path = Uri.parse(strFileName);
                    // For a local URI ending in .../Download/app.apk this yields app.apk, which is
                    // then looked up in the app's external Download folder.
                    String substring = path.getLastPathSegment();//获取文件的名字
                    Log.i("MARKET_LOG", "new path: " + path.toString());

                    //7.0适配
                    String apkpath = Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.example.test.market/files/Download" + File.separator;
                    Log.i("MARKET_LOG", "7.0适配后的apkpath: " + apkpath);
                    // The authority string must match a provider declared in the manifest, or
                    // getUriForFile throws.
                    Uri apkUrl = FileProvider.getUriForFile(context, "com.example.test.market.fileprovider", new File(apkpath + substring));
                    Log.i("MARKET_LOG", "7.0适配后的apkUrl: " + apkUrl.toString());

                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Lets the installer read the content URI, which it could not open without
                    // this grant.
                    intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent1.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent1.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent1.setDataAndType(apkUrl, "application/vnd.android.package-archive");
                    context.startActivity(intent1);
                }
                else{
                    // Before 7.0 the local URI from the download record goes to the installer
                    // unchanged.
                    Uri path = Uri.parse(strFileName);
                    Log.i("MARKET_LOG", "old path: " + path.toString());
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setDataAndType(path, "application/vnd.android.package-archive");
                    context.startActivity(intent1);
                }

            } else {
                Log.i("MARKET_LOG", "下载失败");
                Toast.makeText(context,"下载失败",Toast.LENGTH_SHORT).show();
            }
            if (c != null) {
                c.close();
            }
            // The long is boxed to Long, so remove(Object) deletes the ID by value instead of
            // treating it as an index.
            _downloadIDList.remove(requestId);
        }else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())){
            // NEW_TASK is needed because a receiver's context is not an activity.
            Intent mIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        }
    }
}
