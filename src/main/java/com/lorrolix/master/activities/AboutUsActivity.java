/*
 * Shows the app version and, on request, asks the server for the latest release, compares version
 * numbers and offers to download the new APK through the system DownloadManager. The download id
 * is stored in the ph_pwd preferences. A Handler task polls that id every 500 ms to drive a
 * progress dialog, while a receiver registered in onCreate waits for the download-complete
 * broadcast. When the finished download's id matches, the archive's package name and signatures
 * are checked against the installed app before an install screen is opened. onDestroy stops the
 * polling and unregisters the receiver.
 */
package com.lorrolix.master.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener{
    BroadcastReceiver br;
    MyDialog md, downloadDialog;
    String vsDownload;
    private Handler downloadHandler = new Handler();
    /**
     * Runs on the main thread. While isOver is false it reschedules itself 500 ms ahead before
     * refreshing, so the progress dialog keeps updating until a completion broadcast sets isOver.
     */
    private Runnable task = new Runnable() {
        public void run() {
            if (!isOver) downloadHandler.postDelayed(this, 500);
            freshProgress();
        }
    };
    /**
     * Set only by the receiver; once true, the task stops rescheduling and its last freshProgress
     * call dismisses the dialog.
     */
    boolean isOver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.tv_title)).setText("关于我们");
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            String versionName = pi.versionName;
            ((TextView) findViewById(R.id.tv_version)).setText("Version " + versionName);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any completed download ends the polling, even one with a different id; only the
                // id comparison below decides whether to install.
                isOver = true;
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                SharedPreferences preferences = context.getSharedPreferences("ph_pwd", Context.MODE_PRIVATE);
                // Compares against the id that downLoadFile saved, so completion broadcasts for
                // other download ids are ignored.
                long reference = preferences.getLong("downloadId", 0);
                if (reference == downloadId) {
                    DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Refuses to install unless the downloaded file's package name and signatures
                    // match this app.
                    if (!matchesInstalledPackage(context, dManager, downloadId)) {
                        Toast.makeText(context, "安装包校验失败，请重新下载", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri uri = dManager.getUriForDownloadedFile(downloadId);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // From Android 7.0 the URI returned by getUriForDownloadedFile needs an
                    // explicit read grant for the installer activity to open it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //适配安卓7.0
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    installIntent.setDataAndType(uri,
                            "application/vnd.android.package-archive");
                    context.startActivity(installIntent);
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerReceiver(br, filter);

        // Created once and reused by every freshProgress tick; checkUpdate sets its text to the
        // server's version name.
        downloadDialog = new MyDialog(this, -3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_user_rule:
                Intent intent = new Intent(this, RuleActivity.class);
                intent.putExtra("part", 0);
                startActivity(intent);
                break;
            case R.id.rl_check_update:
                checkUpdate();
                break;
        }
    }

    /**
     * Makes sure the shared client exists so MyRetrofit.url is set, then asks for the latest
     * release asynchronously. Retrofit delivers these callbacks on the main thread, so they can
     * show dialogs and toasts directly.
     */
    void checkUpdate(){
        MyRetrofit.getInstance();
        Call<ResponseBody> call = MyRetrofit.url.checkUpdate(1, 1);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // body() is null for a non-2xx response, so that case throws here and ends in
                    // the outer catch's failure toast.
                    String str = response.body().string();
                    Log.i("checkUpdate", str);
                    JSONObject checkUpdateJSON = new JSONObject(str);
                    int status = checkUpdateJSON.optInt("status");
                    String msg = checkUpdateJSON.optString("msg");
                    // Status 0 means success; any other status shows the server's msg as a toast.
                    if (status == 0) {
                        try {
                            JSONObject data = checkUpdateJSON.optJSONObject("data");
                            String vsTime = data.optString("vsTime");
                            // Kept in a field because the download dialog's button and downloadApk
                            // read it later.
                            vsDownload = data.optString("vsDownload");
                            String vsRemark = data.optString("vsRemark");
                            String vsName = data.optString("vsName");
                            downloadDialog.setText(vsName);
                            int show = 0;
                            int vsMode = data.optInt("vsMode");
                            //判断是否需要更新
                            String versionName = getVersionName();
                            String[] currentVersion = versionName.split("\\.");
                            String[] nowVersion = vsName.split("\\.");
                            // Compares the first three dot-separated parts numerically from left
                            // to right, and the first unequal part decides. Example: installed
                            // "1.2.3" against server "1.10.0": the first parts are equal, then 2 <
                            // 10, so show becomes 1. Equal versions leave show at 0. A version
                            // with fewer than three parts throws, and the inner catch shows the
                            // failure toast.
                            for (int i = 0; i < 3; i++) {
                                // Strips leading zeros but keeps at least one digit, so "007"
                                // becomes "7" and "00" becomes "0".
                                while (currentVersion[i].length() > 1 && currentVersion[i].substring(0, 1).equals("0")) {//处理版本号中的0
                                    currentVersion[i] = currentVersion[i].substring(1, currentVersion[i].length());
                                }
                                while (nowVersion[i].length() > 1 && nowVersion[i].substring(0, 1).equals("0")) {//处理版本号中的0
                                    nowVersion[i] = nowVersion[i].substring(1, nowVersion[i].length());
                                }

                                if (Integer.parseInt(currentVersion[i]) < Integer.parseInt(nowVersion[i])) {
                                    show = 1;
                                    break;
                                } else if (Integer.parseInt(currentVersion[i]) > Integer.parseInt(nowVersion[i])) {
                                    show = 0;
                                    break;
                                }
                            }
                            if (show != 0) {//需要更新
                                // The confirm button closes this dialog and hands the stored
                                // download link to downloadApk.
                                md = new MyDialog(AboutUsActivity.this, 2, "去下载", "取消", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        md.dismiss();
                                        downloadApk(vsDownload);
                                    }
                                }, null, false);
                                md.setText("更新时间：" + vsTime + "\n\n" + vsRemark);
                                md.setCanceledOnTouchOutside(false);
                                md.show();
                            } else {
                                md = new MyDialog(AboutUsActivity.this, 1);
                                md.setText("已是最新版本！");
                                md.setCanceledOnTouchOutside(true);
                                md.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(AboutUsActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AboutUsActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AboutUsActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }

            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(AboutUsActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns an empty string if the package lookup fails; an empty name then makes the version
     * comparison in checkUpdate throw.
     */
    String getVersionName(){
        String versionName = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
    /**
     * Without storage write permission, it shows a dialog that opens this app's settings page and
     * requests the permission with request code 1, without downloading. The download starts only
     * on a call made while the permission is already granted.
     */
    public void downloadApk(final String url) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                Log.i("mypermissionsss", "denied");
                md = new MyDialog(this, 1, "去设置", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "com.lorrolix.master", null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }, null, true);
                md.setText("该功能需要您开启写入储存设备权限");
                md.show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }else{
            Toast.makeText(this, "开始下载，可在通知栏查看进度", Toast.LENGTH_SHORT).show();
            downLoadFile(this, "飞燕管家", vsDownload);
        }
    }

    /**
     * Queues the APK download and saves its id under downloadId in ph_pwd, where the receiver and
     * freshProgress read it back. The progress task is posted before enqueue, but post only queues
     * it on this thread's looper. It therefore first runs after this method has stored the id, and
     * apply() updates the in-memory preferences at once.
     */
    public long downLoadFile(Context context,String title, String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Saves the file as fygj.apk in the app's external files Downloads folder.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "fygj.apk");
        //设置下载时与运行时都可见
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(title);
        request.setDescription("下载完成后请点击打开");
        request.setVisibleInDownloadsUi(true);
        request.allowScanningByMediaScanner();
        request.setMimeType("application/vnd.android.package-archive");
        downloadHandler.post(task);
        DownloadManager manager = (DownloadManager) MyApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        long reference = manager.enqueue(request);
        SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", Context.MODE_PRIVATE).edit();
        editor.putLong("downloadId", reference);
        editor.apply();
        return reference;
    }

    /**
     * Each tick re-shows the dialog, sets max to the total bytes and sets progress to the bytes
     * downloaded so far. If no download row matches the saved id, both values stay -1 from
     * getBytesAndStatus's defaults.
     */
    void freshProgress() {
        if (!isOver) {
            downloadDialog.show();
            int[] result = getBytesAndStatus(getSharedPreferences("ph_pwd", Context.MODE_PRIVATE).getLong("downloadId", 0));
            downloadDialog.setMax(result[1]);
            downloadDialog.setProcess(result[0]);
        } else {
            downloadDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops polling and unregisters the receiver from onCreate, so neither outlives this
        // activity.
        downloadHandler.removeCallbacks(task);
        unregisterReceiver(br);
        super.onDestroy();
    }

    /**
     * Looks up the finished file's local path. It then requires that the archive parses, carries
     * this app's package name and has at least one signature. It also requires that the archive's
     * signature array equals the installed app's, element by element in order. Returns false when
     * the download row or its local URI is missing.
     */
    private boolean matchesInstalledPackage(Context context, DownloadManager dManager, long downloadId) {
        String path = null;
        Cursor c = null;
        try {
            c = dManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (c != null && c.moveToFirst()) {
                String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (localUri != null) {
                    path = Uri.parse(localUri).getPath();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (path == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && context.getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns {bytes so far, total bytes, status}; the defaults {-1, -1, 0} come back unchanged
     * when no download row matches the id.
     */
    private int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager downloadManager = (DownloadManager) (MyApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }
}
