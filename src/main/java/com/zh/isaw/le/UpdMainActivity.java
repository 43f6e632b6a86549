/*
 * Downloads an update package on a worker thread and hands it to the installer. onCreate wires the
 * cancel button and a main-thread Handler, then calls downloadApk. Its thread streams the file
 * into the app's external files directory and posts DOWN_UPDATE with the percentage in arg1, then
 * DOWN_OVER or DOWN_ERROR. The handler moves the progress bar and, on DOWN_OVER, calls installApk.
 * interceptFlag is shared by the cancel button, onDestroy and the thread; it ends the copy loop
 * and silences the final message.
 */
package com.zh.isaw.le;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zh.isawua.le.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the new package that MainMenu.startUpd names in "extpathfiles" (a path on the server,
 * e.g. "/Upd/name.apk"), shows the progress and hands the file to the package installer.
 */
public class UpdMainActivity extends Activity {
    /**
     * Message codes the download thread sends and mHandler's switch reads; only DOWN_UPDATE
     * carries data, the percentage in arg1.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_ERROR = 3;

    private TextView mTextdwing;
    private TextView mTextbfb;
    private ProgressBar mProgress;
    private Button btnUpdate;

    private String mPathFiles = "";
    private File mApkFile;
    // Set by the cancel button; the download thread stops and reports nothing.
    private volatile boolean interceptFlag = false;
    private Handler mHandler;

    /**
     * The server root comes from the system property "isaw.server" when set, else the built-in
     * default; the extra path is appended to it unchanged.
     */
    String urlRoot = System.getProperty("isaw.server", "http://203.0.113.10:1124");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upd_main);

        mTextdwing = (TextView) findViewById(R.id.textViewdwing);
        mTextbfb = (TextView) findViewById(R.id.textViewbfb);
        mProgress = (ProgressBar) findViewById(R.id.update_progress);
        btnUpdate = (Button) findViewById(R.id.btnUpdate);

        mPathFiles = getIntent().getStringExtra("extpathfiles");
        if (mPathFiles == null) {
            mPathFiles = "";
        }

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interceptFlag = true;
                finish();
            }
        });

        // The Handler must exist before downloadApk starts the thread that posts to it. Created
        // here with no Looper argument, it runs on the main thread, so it may touch the views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case DOWN_UPDATE:
                        mProgress.setProgress(msg.arg1);
                        mTextbfb.setText(msg.arg1 + "%");
                        break;
                    case DOWN_OVER:
                        mTextdwing.setText("下载完成");
                        installApk();
                        break;
                    case DOWN_ERROR:
                        mTextdwing.setText("下载失败!");
                        btnUpdate.setText("返回");
                        Toast.makeText(UpdMainActivity.this, "下载失败!", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        mTextdwing.setText("正在下载...");
        downloadApk();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running download when the screen goes away, and suppresses the thread's final
        // result message.
        interceptFlag = true;
    }

    private void downloadApk() {
        final String urlFile = urlRoot + mPathFiles;
        // The local file takes the last path segment, so "/Upd/name.apk" is saved as name.apk.
        mApkFile = new File(getExternalFilesDir(null),
                mPathFiles.substring(mPathFiles.lastIndexOf("/") + 1));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean flgSuccess = false;
                HttpClient client = new DefaultHttpClient();
                client.getParams().setParameter("http.connection.timeout", 5000);
                client.getParams().setParameter("http.socket.timeout", 5000);
                try {
                    HttpResponse httpResponse = client.execute(new HttpGet(urlFile));
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = httpResponse.getEntity();
                        long length = entity.getContentLength();
                        InputStream is = entity.getContent();
                        FileOutputStream fos = new FileOutputStream(mApkFile);
                        byte[] buf = new byte[1024];
                        long count = 0;
                        int lastPercent = -1;
                        int numread;
                        while (!interceptFlag && (numread = is.read(buf)) > 0) {
                            fos.write(buf, 0, numread);
                            count += numread;
                            // Long arithmetic keeps count*100 from overflowing. With a 2048-byte
                            // body, a first read of 1024 bytes gives 50. When the length is
                            // unknown (negative), the bar stays at 0.
                            int percent = length > 0 ? (int) (count * 100 / length) : 0;
                            // A message goes out only when the whole percentage changes, so at
                            // most one per percent rather than one per read.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mHandler.obtainMessage(DOWN_UPDATE, percent, 0).sendToTarget();
                            }
                        }
                        fos.close();
                        is.close();
                        // A known length must be matched exactly, so a cut-off transfer reports
                        // DOWN_ERROR; with no length, any non-empty body counts. A non-200 status
                        // leaves this false.
                        flgSuccess = count > 0 && (length < 0 || count == length);
                    }
                } catch (Exception e) {
                    flgSuccess = false;
                }
                // After a cancel nothing is posted, so installApk never runs on a partial file.
                if (!interceptFlag) {
                    mHandler.sendEmptyMessage(flgSuccess ? DOWN_OVER : DOWN_ERROR);
                }
            }
        }).start();
    }

    // The app targets API 22, so the installer may be handed a file Uri.
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing here leaves only the installer on screen.
        finish();
    }
}
