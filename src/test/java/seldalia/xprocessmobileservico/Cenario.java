package seldalia.xprocessmobileservico;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import seldalia.xprocessmobileservico.activity.LoginActivity;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import servidor.ServidorXP;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the server stand-in with its data reloaded, a device with the app's
 * permissions and a fresh GPS fix, the login through the real screen, and reads of the app's
 * database.
 */
public final class Cenario {

    private Cenario() {
    }

    /** Server stand-in running with the data file's content; permissions granted; a GPS fix. */
    public static void preparar() throws Exception {
        ServidorXP.iniciar();
        ServidorXP.recarregar();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.55);
        location.setLongitude(-46.63);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Opens the login screen, types login and password and presses Acessar; returns the screen. */
    public static LoginActivity logar(String login, String senha) {
        LoginActivity tela = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) tela.findViewById(R.id.txt_login)).setText(login);
        ((EditText) tela.findViewById(R.id.txt_senha)).setText(senha);
        tela.findViewById(R.id.bt_acessar).performClick();
        esperar(2000);
        return tela;
    }

    /** The class name of the next screen the activity started, or null. */
    public static String proximaTela(Activity activity) {
        Intent it = shadowOf(activity).getNextStartedActivity();
        return it == null ? null : it.getComponent().getClassName();
    }

    /** Runs the main looper's tasks due in the next ms milliseconds. */
    public static void esperar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first column of the first row of a query on the app's database, or null. */
    public static String consultar(String sql, String... args) {
        SQLiteDatabase con = new ConnectBanco(RuntimeEnvironment.getApplication()).abrirConexao();
        try (Cursor c = con.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            con.close();
        }
    }
}
