package seldalia.xprocessmobileservico.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ThreadProgressDialog {

    Context context = null;
    volatile ProgressDialog progressDialog;
    volatile String mensagem = "";
    private volatile Looper looper = null;
    private volatile boolean finalizado = false;

    public ThreadProgressDialog(Context pContext, String pMensagem) {

        context = pContext;
        mensagem = pMensagem;

    }

    public void abrirThread() {
        // The dialog runs on its own thread with a Looper, so it keeps drawing while the caller
        // blocks.
        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(mensagem+"\n");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
                // Looper.loop blocks until looper.quit is called in finalizarThread, so looper is
                // set before that point.
                looper = Looper.myLooper();
                // finalizarThread may have run before the dialog existed; it is closed here then.
                if (finalizado) {
                    progressDialog.dismiss();
                    looper.quit();
                }
                Looper.loop();
                interrupt();
            }
        };
        thread.start();
    }

    public void finalizarThread() {
        finalizado = true;
        if (progressDialog != null) {
            Thread thread01 = new Thread() {
                public void run() {
                    // dismiss runs on a new thread of its own, not on the thread that showed the
                    // dialog.
                    progressDialog.dismiss();
                    interrupt();
                }
            };
            thread01.start();
            Thread thread02 = new Thread() {
                public void run() {
                    try {
                        // The looper quits only after 10 seconds, so the dialog thread stays alive
                        // that long after finalizarThread.
                        sleep(10000);
                        looper.quit();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    interrupt();
                }
            };
            thread02.start();
        }
    }

    public void alterarThread(final String pMensagem) {
        // Before the dialog exists, it is created with this message.
        mensagem = pMensagem;
        try {
            // The dialog belongs to its own thread, so the change runs there. Before that thread
            // has its looper, the Handler can't be made, and the message above is used.
            new Handler(looper).post(new Runnable() {
                public void run() {
                    progressDialog.setMessage(pMensagem);
                }
            });
        } catch(Exception e){

        }
    }
}
