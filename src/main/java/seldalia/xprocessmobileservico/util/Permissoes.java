/*
 * Checks and requests four runtime permissions: writing external storage, reading phone state, and
 * coarse and fine location. verificarPermissao gathers those not yet granted and asks for them in
 * one request, isPermissaoLiberada reports whether all four are granted, and callDialog shows a
 * confirmation dialog before asking again. Every request uses the same request code, and the
 * context passed in must be an Activity because it is cast to one.
 */
package seldalia.xprocessmobileservico.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permissoes {

    /**
     * The Activity's onRequestPermissionsResult receives this code, which tells these requests
     * apart from others.
     */
    private static int REQUEST_PERMISSIONS_CODE = 128;

    public static void  verificarPermissao(Context context) {

        int WRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int READ_PHONE_STATE = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

        // Missing permissions build up as a comma-separated string that is split into an array
        // just before the request.
        String pPermissoes = "";

        if (WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
            // The comma is added only after the first entry, so no empty item appears; with
            // storage and fine location missing, the string is those two permission names joined
            // by one comma.
            pPermissoes = pPermissoes+(pPermissoes.trim().length()>0?",":"")+Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
            pPermissoes = pPermissoes+(pPermissoes.trim().length()>0?",":"")+Manifest.permission.READ_PHONE_STATE;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pPermissoes = pPermissoes+(pPermissoes.trim().length()>0?",":"")+Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pPermissoes = pPermissoes+(pPermissoes.trim().length()>0?",":"")+Manifest.permission.ACCESS_FINE_LOCATION;
        }

        // When everything is already granted, the string stays empty and no request is made.
        if (pPermissoes.trim().length()>0) {
            ActivityCompat.requestPermissions( (Activity) context, pPermissoes.split(","), REQUEST_PERMISSIONS_CODE );
        }

    }

    private static void callDialog(String pMensagem, final String[] pPermissoes, final Context context){

        new AlertDialog.Builder(context)
                .setTitle("Permiss\u00e3o")
                .setMessage(pMensagem)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK asks again for the same permissions with the shared code; Cancelar
                        // just closes the dialog.
                        ActivityCompat.requestPermissions( (Activity) context, pPermissoes,  REQUEST_PERMISSIONS_CODE);
                    }
                })
                .show();
    }

    /**
     * Returns true only if all four permissions that verificarPermissao checks are granted; any
     * single denial gives false.
     */
    public static boolean isPermissaoLiberada(Context context){
        boolean retorno = true;
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            retorno = false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)  != PackageManager.PERMISSION_GRANTED) {
            retorno = false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            retorno = false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            retorno = false;
        }
        return retorno;
    }
}
