/*
 * Reads the device position through Android's LocationManager, choosing among the GPS, network and
 * passive providers. alimentarLocalizacao registers this object for updates and picks a last-known
 * fix into the shared fields location, melhorProvider and calendar. obterLocalizacao calls it
 * repeatedly until it gets a fresh, accurate fix or runs out of tries, then copies that fix into a
 * Localizacao. The constructor already registers, and the updates stay registered until
 * fecharLocalizacao removes them. When permission is missing, the context is cast to Activity to
 * request it.
 */
package seldalia.xprocessmobileservico.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import seldalia.xprocessmobileservico.model.Localizacao;

public class LocalizacaoDispositivo implements LocationListener {

    /**
     * All three fields hold the same system location service and differ only in which provider
     * each is used with.
     */
    private LocationManager locationManagerGPS;
    private LocationManager locationManagerNETWORK;
    private LocationManager locationManagerPASSIVE;

    private Context context;
    private static int REQUEST_PERMISSIONS_CODE = 128;
    private Location location;
    /**
     * Minimum distance in metres between updates, as LocationManager reads it.
     */
    private static long DISTANCIA_MINIMA = 10;
    /**
     * 60 s in milliseconds: both the update interval and the oldest age a fix may have in
     * obterLocalizacao.
     */
    private static long TEMPO_MINIMO = 60 * 1000;
    /**
     * Largest accepted accuracy radius in metres. A fix reporting 45 m is treated as imprecise and
     * retried.
     */
    private static long PRECISAO_MINIMA = 30;
    private Calendar calendar;
    private String melhorProvider = "";
    private int contagemTentativasLocalizacao = 0;
    /**
     * The loop checks the count with <= 10 after each attempt, so up to 11 attempts run.
     */
    private int contagemMaximaTentativasLocalizacao = 10;

    private Localizacao localizacao;

    public LocalizacaoDispositivo(Context context) {
        this.context = context;

        locationManagerGPS = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManagerNETWORK = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManagerPASSIVE = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        alimentarLocalizacao();
    }

    /**
     * Registers for updates on each enabled provider, then takes each provider's last-known fix
     * and chooses between them. location is not cleared first, so a value left from an earlier
     * call survives when no branch below assigns one.
     */
    private void alimentarLocalizacao() {
        Location locationGPS = null;
        Location locationNETWORK = null;
        // Asking for permission does not wait for an answer, so without it no location is read
        // (the location calls would throw); the GPS provider also needs the fine permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                callDialog("É preciso a permissão para obter a localização do dispositivo.", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, context);
            } else {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS_CODE);
            }
            return;
        }
        // This moment is the reference for the fix ages computed here and in obterLocalizacao.
        calendar = Calendar.getInstance();
        if (locationManagerGPS.isProviderEnabled(LocationManager.GPS_PROVIDER) && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManagerGPS.requestLocationUpdates(LocationManager.GPS_PROVIDER, TEMPO_MINIMO, DISTANCIA_MINIMA, this);
            locationGPS = locationManagerGPS.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (locationManagerNETWORK.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManagerNETWORK.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TEMPO_MINIMO, DISTANCIA_MINIMA, this);
            locationNETWORK = locationManagerNETWORK.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if ((locationGPS != null) && (locationNETWORK != null)) {
            float locationGPSAccuracy = locationGPS.getAccuracy();
            long difLocationGPSTime = calendar.getTimeInMillis() - locationGPS.getTime();
            float locationNETWORKAccuracy = locationNETWORK.getAccuracy();
            long difLocationNETWORKTime = calendar.getTimeInMillis() - locationNETWORK.getTime();

            // A source wins outright only if it is both more accurate (a smaller radius) and
            // newer. Example: GPS at 8 m and 5 s old against network at 25 m and 40 s old picks
            // GPS.
            if((locationGPSAccuracy < locationNETWORKAccuracy) && (difLocationGPSTime < difLocationNETWORKTime)){
                location = locationGPS;
                melhorProvider = "GPS";
            }else if((locationNETWORKAccuracy < locationGPSAccuracy) && (difLocationNETWORKTime < difLocationGPSTime)) {
                location = locationNETWORK;
                melhorProvider = "NETWORK";
            }

            // When neither source wins both tests, the smaller accuracy radius decides, and equal
            // radii pick network. Example: GPS at 8 m but 90 s old against network at 25 m and 10
            // s old gives GPS.
            if (location == null){
                if (locationGPSAccuracy < locationNETWORKAccuracy) {
                    location = locationGPS;
                    melhorProvider = "GPS";
                }else {
                    location = locationNETWORK;
                    melhorProvider = "NETWORK";
                }
            }

            if (location == null){
                if (difLocationGPSTime < difLocationNETWORKTime) {
                    location = locationGPS;
                    melhorProvider = "GPS";
                }else {
                    location = locationNETWORK;
                    melhorProvider = "NETWORK";
                }
            }
        } else if (locationGPS != null) {
            location = locationGPS;
            melhorProvider = "GPS";
        } else if (locationNETWORK != null) {
            location = locationNETWORK;
            melhorProvider = "NETWORK";
        }

        // Passive is tried only when no fix was chosen. melhorProvider becomes PASSIVE even if
        // that provider's last-known fix is null.
        if (location == null) {
            if (locationManagerPASSIVE.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManagerPASSIVE.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, TEMPO_MINIMO, DISTANCIA_MINIMA, this);
                location = locationManagerPASSIVE.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                melhorProvider = "PASSIVE";
            }
        }
    }

    /**
     * Works in a blocking loop instead of waiting for callbacks, and each pass re-reads the
     * last-known fixes. When no fix is found or permission is missing, the returned Localizacao
     * keeps its defaults and is not marked gpsAtivo.
     */
    public Localizacao obterLocalizacao(){
        // index caps the inner retries at 200 for the whole call, because it is not reset between
        // outer attempts.
        int index = 0;
        contagemTentativasLocalizacao = 0;
        boolean localizacaoUltrapassada = false;
        boolean imprecisao = false;
        localizacao = new Localizacao();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        do {
            alimentarLocalizacao();
            // Without the permission no attempt can read a fix, and each one would ask again.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                break;
            }
            if (location != null) {
                // A fix is stale when its time lies more than 60 s before the moment
                // alimentarLocalizacao last ran.
                localizacaoUltrapassada = ((calendar.getTimeInMillis() - location.getTime()) > TEMPO_MINIMO);
                imprecisao = PRECISAO_MINIMA < location.getAccuracy();
                while ((localizacaoUltrapassada || imprecisao) && index < 200) {
                    // location is cleared before each retry; a retry that finds no fix goes on to
                    // the next attempt of the outer loop.
                    location = null;
                    alimentarLocalizacao();
                    if (location == null) break;
                    localizacaoUltrapassada = ((calendar.getTimeInMillis() - location.getTime()) > TEMPO_MINIMO);
                    imprecisao = PRECISAO_MINIMA < location.getAccuracy();
                    index++;
                }
            }

            contagemTentativasLocalizacao++;
        } while (location == null && contagemTentativasLocalizacao <= contagemMaximaTentativasLocalizacao);
        // The kept fix may still be stale or imprecise if the 200-retry cap ended the inner loop.
        if (location != null) {
            localizacao.setLatitude(location.getLatitude());
            localizacao.setLongitude(location.getLongitude());
            localizacao.setPrecisao(location.getAccuracy());
            localizacao.setData(format.format(location.getTime()));
            // The provider name comes from the fix itself, not from melhorProvider.
            localizacao.setProvider(location.getProvider());
            localizacao.setGpsAtivo(true);
        }

        return localizacao;
    }

    /**
     * Removes this listener from all three managers. Each removal is wrapped on its own, so one
     * that throws does not stop the others, and errors are ignored. A missing permission also
     * triggers a new request here.
     */
    public void fecharLocalizacao(){
        //Cancelar localização
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                callDialog("É preciso a permissão para obter a localização do dispositivo.", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, context);
            } else {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS_CODE);
            }
        }
        try {
            locationManagerGPS.removeUpdates(this);
        } catch (Exception ex) {
        }
        try {
            locationManagerNETWORK.removeUpdates(this);
        } catch (Exception ex) {
        }
        try {
            locationManagerPASSIVE.removeUpdates(this);
        } catch (Exception ex) {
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

    /**
     * Fixes delivered here are ignored. A fix reaches this class only through getLastKnownLocation
     * on a later alimentarLocalizacao.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
}
