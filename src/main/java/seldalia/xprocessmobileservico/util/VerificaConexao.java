/*
 * Asks ConnectivityManager for the active network at each call and reports whether it is
 * connected.
 */
package seldalia.xprocessmobileservico.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class VerificaConexao {

    private Context context;

    public VerificaConexao(Context context) {
        this.context = context;
    }

    public boolean existeConexao() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false, and so does a network that is still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }
}
