package seldalia.xprocessmobileservico;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import seldalia.xprocessmobileservico.activity.LoginActivity;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.util.ThreadProgressDialog;
import servidor.ServidorXP;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in with its data reloaded, a device with the app's
 * permissions and a fresh GPS fix, the login through the real screen, and reads of the app's
 * database.
 */
public final class Cenario {

    private Cenario() {
    }

    /** Server stand-in running with the data file's content; permissions granted; a GPS fix. */
    public static void preparar() throws Exception {
        ServidorXP.iniciar();
        // The reload runs on every call, so each test starts from the data file's content even if
        // the server was already running.
        ServidorXP.recarregar();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        fixarGps(5);
    }

    /** A fresh GPS fix at the test site, with that accuracy in metres. */
    public static void fixarGps(float precisao) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.55);
        location.setLongitude(-46.63);
        location.setAccuracy(precisao);
        // A new Location has time 0; setting it to now is what makes the fix fresh.
        location.setTime(System.currentTimeMillis());
        LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Opens the login screen, types login and password and presses Acessar; returns the screen. */
    public static LoginActivity logar(String login, String senha) {
        LoginActivity tela = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) tela.findViewById(R.id.txt_login)).setText(login);
        ((EditText) tela.findViewById(R.id.txt_senha)).setText(senha);
        tela.findViewById(R.id.bt_acessar).performClick();
        // The login work is posted to the main looper, so nothing has happened until these 2 s are
        // run.
        esperar(2000);
        return tela;
    }

    /** The class name of the next screen the activity started, or null. */
    public static String proximaTela(Activity activity) {
        Intent it = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // screen started, or null.
        return it == null ? null : it.getComponent().getClassName();
    }

    /** Runs the main looper's tasks due in the next ms milliseconds. */
    public static void esperar(long ms) {
        // Tasks posted with a delay longer than ms stay queued for a later call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first column of the first row of a query on the app's database, or null. */
    public static String consultar(String sql, String... args) {
        SQLiteDatabase con = new ConnectBanco(RuntimeEnvironment.getApplication()).abrirConexao();
        // The try-with-resources closes the cursor before the finally block closes the connection.
        try (Cursor c = con.rawQuery(sql, args)) {
            // A NULL value in the first column also gives null, so null means either no row or a
            // NULL value.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            con.close();
        }
    }

    /** Runs a statement on the app's database (to set up the state a test needs). */
    public static void executar(String sql, Object... args) {
        SQLiteDatabase con = new ConnectBanco(RuntimeEnvironment.getApplication()).abrirConexao();
        try {
            // The args bind to the ? placeholders in order.
            con.execSQL(sql, args);
        } finally {
            con.close();
        }
    }

    /** The device loses its network: the app's connection check answers no. */
    public static void semRede() {
        // A null active network is what VerificaConexao reads as no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The last message box the app showed (progress dialogs left out), or null. */
    public static AlertDialog ultimoAlerta() {
        return ultimoDialogo(AlertDialog.class);
    }

    /** The last dialog of that type the app showed, progress dialogs left out, or null. */
    public static <T extends Dialog> T ultimoDialogo(Class<T> tipo) {
        // The list is scanned from its end, so the most recently shown matching dialog wins.
        List<Dialog> mostrados = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = mostrados.size() - 1; i >= 0; i--) {
            // ProgressDialog is itself a Dialog, so asking for Dialog would otherwise return a
            // progress box.
            if (tipo.isInstance(mostrados.get(i)) && !(mostrados.get(i) instanceof ProgressDialog)) {
                return tipo.cast(mostrados.get(i));
            }
        }
        return null;
    }

    /** The text of the last message box the app showed, or null. */
    public static String ultimaMensagem() {
        AlertDialog alerta = ultimoAlerta();
        return alerta == null ? null : mensagem(alerta);
    }

    /** The message text of a dialog. */
    public static String mensagem(Dialog dialogo) {
        // Message boxes put their text in android.R.id.message. A dialog without that view throws
        // here.
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the last message box and runs what it posts. */
    public static void tocarNoAlerta(int botao) {
        ultimoAlerta().getButton(botao).performClick();
        esperar(2000);
    }

    /** The text field of the last message box the app showed (the boxes that ask for a text). */
    public static EditText campoDoUltimoAlerta() {
        return campoEm(ultimoAlerta().getWindow().getDecorView());
    }

    /**
     * As in a fresh app process, the support FileProvider forgets the file roots it cached (in a
     * static map) from an earlier test's data folder; otherwise it refuses this test's files.
     */
    public static void esquecerRaizesDoFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static EditText campoEm(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The search is depth-first and the first EditText in child order wins. A view that is not
        // a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText campo = campoEm(((ViewGroup) view).getChildAt(i));
            if (campo != null) {
                return campo;
            }
        }
        return null;
    }

    /**
     * Ends the app's progress-dialog threads, which ThreadProgressDialog leaves looping until 10 s
     * after the dialog closes: one quitting while Robolectric resets the loopers between tests
     * stalls the run. Call it at the end of a test that went online.
     */
    public static void encerrarDialogosDeProgresso() throws InterruptedException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread t = looper.getThread();
            // The name check selects only ThreadProgressDialog's nested and anonymous thread
            // classes, which are named "ThreadProgressDialog$...".
            if (t.isAlive() && t.getClass().getName().startsWith(ThreadProgressDialog.class.getName() + "$")) {
                looper.quit();
                // The wait is capped at 5 s. A thread still alive after that does not fail the
                // test.
                t.join(5000);
            }
        }
    }
}
