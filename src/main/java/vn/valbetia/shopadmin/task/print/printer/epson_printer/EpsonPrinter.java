/*
 * Prints a bitmap on a network printer by opening a raw socket to the given host on port 9100 and
 * writing ESC/POS bytes from a background task. startPrintImage sends an initialize command, then
 * the image in slices, then a cut command, all through sndByte over the shared socket and stream
 * fields. clear closes those fields whether the writes succeed or fail. The combined result of the
 * writes is passed to the listener in onPostExecute.
 */
package vn.valbetia.shopadmin.task.print.printer.epson_printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.Socket;

import vn.valbetia.shopadmin.app_interface.OnPrintListener;
import vn.valbetia.shopadmin.task.print.tool.BitmapToByte;

public class EpsonPrinter {

    private Context mContext;

    String ip;

    /**
     * Set for each print in doInBackground, written by sndByte and released by clear.
     */
    private OutputStream mOut;
    private Socket mSocket;

    private Bitmap mBitmap;

    AsyncTask<Void, Void, Boolean> printBackground;

    OnPrintListener listener;


    public EpsonPrinter(Context mContext, Bitmap mBitmap, String ip,OnPrintListener listener) {
        this.mContext = mContext;
        this.mBitmap = mBitmap;

        this.listener = listener;

        this.ip = ip;

    }



    public void startPrintImage(){

        printBackground = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                synchronized (String.valueOf(ip)) {
                    try {
                        mSocket = new Socket(ip, 9100);
                        mOut = mSocket.getOutputStream();
                        BitmapToByte bitmapToByte = new BitmapToByte();


                        boolean sent = sndByte(BitmapToByte.FULL_COMMAND_INITIALIZE_PRINTER);



                        int width = mBitmap.getWidth();
                        int i = 0;


                        // In ảnh theo từng đoạn cao 1500px
                        for (; mBitmap.getHeight() - i > 1500; i += 1500) {
                            // A 3200-row image yields slices at rows 0 and 1500 in this loop, then
                            // the 200 rows left from row 3000 in the block below.
                            Bitmap bmp = Bitmap.createBitmap(mBitmap, 0, i, width, 1500);
                            // The &= keeps sent false once any chunk fails, while the remaining
                            // chunks are still attempted.
                            sent &= sndByte(bitmapToByte.initBitmapNotCutPaper(bmp, bmp.getWidth()));


                        }
                        if (mBitmap.getHeight() - i > 0) {

                            Bitmap bmp = Bitmap.createBitmap(mBitmap, 0, i, width, mBitmap.getHeight() - i);
                            sent &= sndByte(bitmapToByte.initBitmapNotCutPaper(bmp, bmp.getWidth()));


                        }

                        sent &= sndByte(BitmapToByte.FULL_COMMAND_CUT_PAPER);


                        return sent;
                    } catch (Exception e) {
                    } finally {
                        // Runs on success and on failure, so the socket is closed before the task
                        // returns; an exception skips ahead to return false.
                        clear();
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isSendOK) {
                super.onPostExecute(isSendOK);

                // Without a listener the result is dropped.
                if(listener == null){
                    return;
                }

                // Check gửi in thành công hay không và show kết quả
                if (isSendOK) {


                    listener.onPrintSuccess();

                }
                else {

                    listener.onPrintFailed();
                }

            }
        }.execute();
    }


    /**
     * Returns false for null input or a write that throws; when the socket is not connected or its
     * output is shut down, the write is skipped and true is still returned.
     */
    private boolean sndByte(byte[] send) {

        if (send != null) {
            try {
                if (mSocket.isConnected() && !mSocket.isOutputShutdown()) {
                    mOut.write(send);
                }
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Exceptions while closing are printed and not rethrown; mOut is reset to null once it has
     * been closed.
     */
    private void clear() {
        //Closing the connection
        try {
            if (mSocket != null)
                mSocket.close();

            if (mOut != null) {
                mOut.flush();
                mOut.close();
                mOut = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
