/*
 * Gets one device location through Google Play services and hands it to an ILocation listener.
 * obterLocalizacao connects a GoogleApiClient. onConnected then either reads the fused provider's
 * last location and reports it, or, when no listener was given, requests high-accuracy updates
 * that onLocationChanged stops after the first fix. Both paths end by disconnecting the client,
 * and onConnectionFailed reports null. When asking for permission, the context is cast to
 * Activity.
 */
package seldalia.xprocessmobileservico.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;

import seldalia.xprocessmobileservico.activity.os.OSServicoActivity;
import seldalia.xprocessmobileservico.integracao.Carga;
import seldalia.xprocessmobileservico.model.Localizacao;

public class LocalizacaoDispositivoLocationAPI implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private Context context;
    private static int REQUEST_PERMISSIONS_CODE = 128;
    private Localizacao localizacao;
    private GoogleApiClient googleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Set only by the Carga and OSServicoActivity constructors. When it is null, onConnected takes
     * the update path and no location is reported.
     */
    private ILocation iLocation;

    /**
     * With no listener, a connection leads to location updates that are stopped after the first
     * fix without reporting it anywhere.
     */
    public LocalizacaoDispositivoLocationAPI(Context context) {
        this.context = context;
    }

    /**
     * Carga must implement ILocation, since it is assigned to that field.
     */
    public LocalizacaoDispositivoLocationAPI(Context context, Carga carga) {
        this.context = context;
        iLocation = carga;
    }

    public LocalizacaoDispositivoLocationAPI(Context context, OSServicoActivity oSServicoActivity) {
        this.context = context;
        iLocation = oSServicoActivity;
    }

    /**
     * Every call builds and connects a new client; the result comes back later in onConnected or
     * onConnectionFailed. The client is disconnected once it has given its location.
     */
    synchronized public void obterLocalizacao(){
        localizacao = new Localizacao();
        googleApiClient = new GoogleApiClient.Builder(context).addOnConnectionFailedListener(this).addConnectionCallbacks(this).addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    private void initLocationRequest()
    {
        // Asks for a fix every 60 s but accepts fixes as often as every 30 s, at high accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(60000L);
        mLocationRequest.setFastestInterval(30000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void startLocationUpdate()
    {
        initLocationRequest();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                callDialog("É preciso a permissão para obter a localização do dispositivo.", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, context);
            } else {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS_CODE);
            }
            // Without the permission the request would throw; the next call asks again.
            return;
        }

        // The updates come to this listener, in onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
    }

    /**
     * Called before disconnect in onLocationChanged, because the removal goes through this client.
     */
    private void stopLocationUpdate() {
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // With a listener, only the last known location is read, and no updates are requested on
        // this path.
        if (iLocation != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    callDialog("É preciso a permissão para obter a localização do dispositivo.", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, context);
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS_CODE);
                }
                // Without the permission the read would throw; it is reported as no fix.
                googleApiClient.disconnect();
                iLocation.onLocation(null);
                return;
            }

            // The read goes through a FusedLocationProviderClient rather than googleApiClient,
            // which is simply disconnected once the read completes.
            Task<Location> task = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
            // The task finishes later on this thread, so its result is taken when it completes; a
            // failed task gives a null location.
            task.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    Location location = task.isSuccessful() ? task.getResult() : null;
                    googleApiClient.disconnect();

                    // Both branches pass the location through, so the listener must handle null.
                    if (location != null) {
                        iLocation.onLocation(location);
                    } else {
                        iLocation.onLocation(null);
                    }
                }
            });
        } else {
            startLocationUpdate();
        }
    }

    /**
     * A suspended connection is neither reported nor disconnected here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only a listener hears of the failure, as null. With no listener, a failed connection
        // ends silently.
        if (iLocation != null) {
            iLocation.onLocation(null);
        }
    }

    /**
     * The updates run until the first fix, which leaves it as the provider's last location; then
     * they are removed and the client disconnected.
     */
    @Override
    public void onLocationChanged(Location location) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        // A null fix is ignored and updates continue. The listener is notified before the updates
        // are removed.
        if (location != null) {
            if (iLocation != null) {
                iLocation.onLocation(location);
            }
            stopLocationUpdate();
            googleApiClient.disconnect();
        }
    }

    /**
     * Only OK requests the permissions, using code 128, and the answer reaches the Activity's
     * onRequestPermissionsResult. Cancel just closes the dialog.
     */
    private static void callDialog(String message, final String[] permissions, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Permissão").setMessage(message).setNegativeButton("Cancelar", null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_PERMISSIONS_CODE);
            }
        }).show();
    }
}
