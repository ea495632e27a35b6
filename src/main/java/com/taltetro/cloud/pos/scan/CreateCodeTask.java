/*
 * Builds a QR code image for a fixed content string on a background task and publishes the
 * resulting Bitmap to the DataObservable singleton. The background step writes an 800 by 800 JPEG
 * to app storage, decodes it into memory and deletes the file. A failed decode makes onPostExecute
 * call createCodeImg again, and requestCount caps how many tasks one instance starts.
 */
package com.taltetro.cloud.pos.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.taltetro.cloud.pos.util.DataObservable;

import java.io.File;

//生成二维码后，保存到本地，然后通知观察者
public class CreateCodeTask{
    private String TAG = "CreateCodeTask" ;
    private Context mContext ;
    private String codeContent ;
    /**
     * Counts every createCodeImg call on this instance and is never reset, so successful runs also
     * use up attempts.
     */
    private int requestCount ;
    public CreateCodeTask(Context context,String codeContent){
        this.mContext = context ;
        this.codeContent = codeContent ;
    }

    public void createCodeImg(){
        requestCount ++ ;
        Log.e(TAG,"requestCount="+requestCount);
        // For example, the first call plus four failed retries starts five tasks, and the sixth
        // call returns without starting one.
        if(requestCount <=5){
            new createCodeTask().execute(codeContent) ;
        }
    }

    class createCodeTask extends AsyncTask<String,Integer,Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urlStr) {
            Bitmap bm = null ;
            // The millisecond timestamp keeps file names of successive attempts apart.
            String fileName = getFileRoot(mContext) + File.separator+ "qr_" + System.currentTimeMillis() + ".jpg";
            boolean success = QRCodeUtil.createQRImage(codeContent, 800, 800, null, fileName);
            if (success) {
                bm = BitmapFactory.decodeFile(fileName);
            }
            // The file is deleted whether or not decoding worked, because the Bitmap already holds
            // the pixels in memory.
            new File(fileName).delete();
            return bm ;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if(result!=null){
                DataObservable.getInstance().setData(result);
            }else{
                // The retry is started from the main thread and goes through the same requestCount
                // limit.
                createCodeImg();
            }
        }


    }

    /**
     * Uses the app-specific external directory when storage is mounted and that directory exists;
     * otherwise it falls back to internal files.
     */
    private String getFileRoot(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }

}
