package seldalia.xprocessmobileservico.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

public class ThreadProgressDialog {

    Context context = null;
    ProgressDialog progressDialog;
    String mensagem = "";
    private Looper looper = null;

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
                Looper.loop();
                interrupt();
            }
        };
        thread.start();
    }

    public void finalizarThread() {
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

    public void alterarThread(String pMensagem) {
        try {
            // Any exception, including progressDialog still being null before abrirThread has run,
            // is ignored.
            progressDialog.setMessage(pMensagem);
        } catch(Exception e){

        }
    }
}
