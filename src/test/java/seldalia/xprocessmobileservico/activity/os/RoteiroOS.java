package seldalia.xprocessmobileservico.activity.os;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.activity.HomeActivity;
import seldalia.xprocessmobileservico.activity.LoginActivity;
import seldalia.xprocessmobileservico.integracao.ConexaoXPAsyncTaskDownloadImagens;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.model.OSServico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps the OS screens' tests share, taken as a user takes them: log in, Serviço on Home, a
 * row of a list tapped or long pressed, an entry of its context menu, the sync's background
 * download of entity photos waited for.
 */
final class RoteiroOS {

    private RoteiroOS() {
    }

    /**
     * Logs in (first sync included), opens Home and taps Serviço: the OS list, resumed. From here
     * on the app's AsyncTasks run on the calling thread.
     */
    static ActivityController<OSActivity> abrirListaOS(String login, String senha) throws Exception {
        // Runs each AsyncTask inline on the calling thread, so a test sees its result when the
        // call returns. This must be set before the login starts the first sync.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LoginActivity tela = Cenario.logar(login, senha);
        // The first sync leaves the entity-photo download running. It is waited for before any
        // table is read.
        esperarFotosEntidade();
        HomeActivity home = abrir(tela, HomeActivity.class);
        home.findViewById(R.id.imgButtonServicoHome).performClick();
        return Robolectric.buildActivity(OSActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Builds and shows the screen the activity started last, with the intent it put. */
    static <T extends Activity> T abrir(Activity origem, Class<T> tela) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // built only once.
        Intent it = shadowOf(origem).getNextStartedActivity();
        return Robolectric.buildActivity(tela, it).setup().get();
    }

    /** Taps the OS with that number on the list and opens its services. */
    static OSServicoActivity abrirOS(OSActivity lista, int nrOs) {
        ListView lv = lista.findViewById(R.id.lVOSs);
        tocar(lv, posicaoDaOS(lv, nrOs));
        return abrir(lista, OSServicoActivity.class);
    }

    static int posicaoDaOS(ListView lv, int nrOs) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((OS) lv.getAdapter().getItem(i)).getNrOs() == nrOs) {
                return i;
            }
        }
        // An OS missing from the list fails the test here instead of tapping some other row.
        throw new AssertionError("OS " + nrOs + " fora da lista");
    }

    /** Position of the service row with that server id and production-control id. */
    static int posicaoDoServico(ListView lv, int idOsServico, int idControleProducao) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            OSServico servico = (OSServico) lv.getAdapter().getItem(i);
            // A copy of a finished service keeps id 12 with production-control id 0, so both ids
            // are needed to tell the rows apart.
            if (servico.getIdOsServico() == idOsServico && servico.getIdOsServicoControleProducao() == idControleProducao) {
                return i;
            }
        }
        throw new AssertionError("Serviço " + idOsServico + "/" + idControleProducao + " fora da lista");
    }

    static List<Integer> numerosDasOSs(OSActivity lista) {
        ListAdapter adapter = ((ListView) lista.findViewById(R.id.lVOSs)).getAdapter();
        List<Integer> numeros = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            numeros.add(((OS) adapter.getItem(i)).getNrOs());
        }
        return numeros;
    }

    static void tocar(ListView lv, int posicao) {
        // getView builds a fresh row, and the listener gets the position and id the list itself
        // would pass.
        lv.performItemClick(lv.getAdapter().getView(posicao, null, lv), posicao, lv.getAdapter().getItemId(posicao));
        Cenario.esperar(2000);
    }

    /** Long press on a row: the context menu opens as a dialog; returns its entries. */
    static List<String> tocarLongo(ListView lv, int posicao) {
        // setSelection brings the row into view so it has a child. getChildAt counts from the
        // first visible row: row 12 with row 8 first visible is child 4.
        lv.setSelection(posicao);
        Cenario.esperar(100);
        lv.getChildAt(posicao - lv.getFirstVisiblePosition()).performLongClick();
        Cenario.esperar(100);
        // The context menu is an android.app.AlertDialog, and its entries come from its list
        // adapter.
        return itensDoMenu((AlertDialog) ShadowDialog.getLatestDialog());
    }

    private static List<String> itensDoMenu(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> itens = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            itens.add(adapter.getItem(i).toString());
        }
        return itens;
    }

    /** The entries of a row's context menu (long press); the menu is then closed with Back. */
    static List<String> menu(ListView lv, int posicao) {
        List<String> itens = tocarLongo(lv, posicao);
        // cancel acts as Back, so no entry is chosen.
        ShadowDialog.getLatestDialog().cancel();
        Cenario.esperar(100);
        return itens;
    }

    /** The photo button with that description: the camera app opens over the screen; returns its intent. */
    static Intent tirarFoto(ActivityController<?> tela, int botao, String descricao) {
        tela.get().findViewById(botao).performClick();
        // The description is asked before the camera opens.
        Cenario.campoDoUltimoAlerta().setText(descricao);
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        // The camera covers the screen, so the screen goes through pause and stop as on a device.
        tela.pause().stop();
        return shadowOf(tela.get()).getNextStartedActivity();
    }

    /** The camera app writes a 400x300 JPEG to the file it was given (if any) and the user comes back. */
    static void voltarDaCamera(ActivityController<?> tela, String arquivo) throws Exception {
        // null stands for the user closing the camera without a photo.
        if (arquivo != null) {
            try (OutputStream out = new FileOutputStream(arquivo)) {
                // 400x300, so the halving to 200x150 can be checked.
                Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // No activity result is delivered here. The screen sees the photo only through these
        // restart and resume callbacks.
        tela.restart().resume();
        Cenario.esperar(100);
    }

    /**
     * A photo with that description: the camera opens on the FileProvider uri of the file that the
     * query finds, writes it and the user comes back; returns that file.
     */
    static String fotografar(ActivityController<?> tela, int botao, String descricao, String consulta) throws Exception {
        Intent camera = tirarFoto(tela, botao, descricao);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The row and its path exist before the camera writes, so the query finds the file the
        // camera was pointed at.
        String arquivo = Cenario.consultar(consulta);
        conferirUriDoArquivo(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), arquivo);
        voltarDaCamera(tela, arquivo);
        return arquivo;
    }

    /** The row shows a thumbnail, the thumbnail that the query finds is 204x115 and the photo was halved to 200x150. */
    static void conferirMiniatura(ListView lv, int posicao, String consultaMiniatura, String arquivo) {
        LinearLayout linha = (LinearLayout) lv.getAdapter().getView(posicao, null, lv);
        assertNotNull(((ImageView) linha.getChildAt(0)).getDrawable());
        assertEquals("204x115", tamanho(Cenario.consultar(consultaMiniatura)));
        assertEquals("200x150", tamanho(arquivo));
    }

    /** The uri is the app's FileProvider one for that file. */
    private static void conferirUriDoArquivo(Uri uri, String arquivo) {
        // Only the authority and the file name are checked, not the directory under the provider
        // root.
        assertEquals("xpservicos.provider", uri.getAuthority());
        assertEquals(new File(arquivo).getName(), uri.getLastPathSegment());
    }

    /** The screen last started the viewer of that file, through the FileProvider, with read access. */
    static void conferirVisualizador(Activity tela, String arquivo) {
        Intent visualizador = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visualizador.getAction());
        conferirUriDoArquivo(visualizador.getData(), arquivo);
        // Without this flag the viewer app could not read a FileProvider uri.
        assertTrue((visualizador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Width x height of an image file. */
    static String tamanho(String arquivo) {
        // A missing or undecodable file makes decodeFile return null, and this line then throws.
        Bitmap imagem = BitmapFactory.decodeFile(arquivo);
        return imagem.getWidth() + "x" + imagem.getHeight();
    }

    /**
     * Taps a service row and waits for the dialog the location answer opens: that answer comes
     * back to the main looper from Google API client's own worker thread.
     */
    static android.support.v7.app.AlertDialog tocarServico(OSServicoActivity tela, int idOsServico, int idControleProducao) {
        ListView lv = tela.findViewById(R.id.lvServicos);
        // The new dialog is compared by identity with the one shown before the tap, since it comes
        // later from another thread.
        android.support.v7.app.AlertDialog antes = Cenario.ultimoAlerta();
        tocar(lv, posicaoDoServico(lv, idOsServico, idControleProducao));
        // After 10 s the alert from before is returned, so a missing answer fails on its message
        // instead of hanging.
        long limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (Cenario.ultimoAlerta() == antes && System.nanoTime() < limite) {
            // Yields so the worker thread can post its answer.
            Thread.yield();
            Cenario.esperar(10);
        }
        return Cenario.ultimoAlerta();
    }

    /** Taps a not yet started service and answers Sim to "Deseja iniciar o serviço?". */
    static void iniciarServico(OSServicoActivity tela, int idOsServico) {
        tocarServico(tela, idOsServico, 0);
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
    }

    /** Chooses an entry of the context menu opened last. */
    static void escolher(String item) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entries are matched by their text as the menu shows it.
        shadowOf(menu).clickOnItem(itensDoMenu(menu).indexOf(item));
        Cenario.esperar(2000);
    }

    /** FAB of the OS list: "Deseja sincronizar?" answered Sim; the sync runs to its end. */
    static void sincronizarTudo(OSActivity lista) throws InterruptedException {
        lista.findViewById(R.id.fabSincronizarOS).performClick();
        assertEquals("Deseja sincronizar?", Cenario.mensagem(ultimaConfirmacao()));
        confirmar();
    }

    /** The last android.app.AlertDialog shown that is not a progress dialog. */
    static AlertDialog ultimaConfirmacao() {
        // The sync's dialogs are android.app ones, while the service screen's are support ones.
        return Cenario.ultimoDialogo(AlertDialog.class);
    }

    /** Answers "Sim" to the OS list's own confirmation (Deseja sincronizar? and the like). */
    static void confirmar() throws InterruptedException {
        ultimaConfirmacao().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cenario.esperar(2000);
        // The sync's entity-photo download is joined so the next step sees the tables it writes.
        esperarFotosEntidade();
    }

    /**
     * Waits for the entity-photo download a sync leaves running on its own thread (the tests run
     * AsyncTasks on the calling thread, so that thread has been started by now).
     */
    static void esperarFotosEntidade() throws InterruptedException {
        // Each matching thread is joined for at most 30 s. A thread that has already ended returns
        // at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matched by the outer class name followed by $, which covers its inner and anonymous
            // Thread classes.
            if (t.getClass().getName().startsWith(ConexaoXPAsyncTaskDownloadImagens.class.getName() + "$")) {
                t.join(30000);
            }
        }
    }
}
