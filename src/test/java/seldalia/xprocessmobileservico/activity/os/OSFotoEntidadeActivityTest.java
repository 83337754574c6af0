/*
 * Exercises the entity-photo screen of OS 5002 through the steps a user takes: each test logs in,
 * opens the OS list, long presses OS 5002 and picks Foto Entidade. From there it drives the camera
 * button, the rows' context menus and the background image download, using the shared RoteiroOS
 * steps. Results are checked in three places: the local database through Cenario.consultar, the
 * photo files on disk and the list adapter's row count. FOTO_A_ENVIAR links the tests together: it
 * returns the path of the OS 5002 photo whose server id is still 0, or null when no such photo
 * exists.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.integracao.ConexaoXPAsyncTaskDownloadImagens;
import seldalia.xprocessmobileservico.model.Empresa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seldalia.xprocessmobileservico.Cenario.consultar;

@RunWith(RobolectricTestRunner.class)
public class OSFotoEntidadeActivityTest {

    /** The photo the send (OSs.enviarFotoEntidadePendentes) picks up for OS 5002: no server id yet. */
    private static final String FOTO_A_ENVIAR = "select ofe.ds_caminho_imagem from tb_os_foto_entidade ofe"
            + " inner join tb_os o on (o.id_os_local = ofe.id_os_local) where o.nr_os = 5002 and ofe.id_foto_entidade = 0";

    /**
     * Kept as a controller so tests can pause, stop, restart and resume the screen around the
     * camera step.
     */
    private ActivityController<OSFotoEntidadeActivity> tela;
    /**
     * Row 0 holds the photo that came with the first sync, so a photo taken in a test lands in row
     * 1.
     */
    private ListView fotos;

    /** OS 5002 (its sent photo 401 came with the first sync), long press on the list, Foto Entidade. */
    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
        Cenario.esquecerRaizesDoFileProvider();
        // abrirListaOS makes AsyncTasks run on the calling thread and waits for the first sync's
        // photo download before the list opens.
        OSActivity lista = RoteiroOS.abrirListaOS("joao", "joao123").get();
        ListView oss = lista.findViewById(R.id.lVOSs);
        // The row is found by its OS number rather than by a fixed position.
        RoteiroOS.tocarLongo(oss, RoteiroOS.posicaoDaOS(oss, 5002));
        RoteiroOS.escolher("Foto Entidade");
        // The screen is built from the intent the menu choice started, so it gets that intent's
        // extras, such as the EMPRESA read by the download test.
        tela = Robolectric.buildActivity(OSFotoEntidadeActivity.class, shadowOf(lista).getNextStartedActivity()).setup();
        fotos = tela.get().findViewById(R.id.lVFotoEntidade);
    }

    @After
    public void encerrar() throws Exception {
        Cenario.encerrarDialogosDeProgresso();
    }

    @Test
    public void takePhotoOpensCameraOnProviderFileAndListsPendingPhotoWithThumbnail() throws Exception {
        // fotografar taps the button and types the description, then checks that the camera got
        // the FileProvider uri of the pending file. It writes a 400x300 JPEG there and returns to
        // the screen.
        String arquivo = RoteiroOS.fotografar(tela, R.id.fabTirarFotoEntidade, "Portão de entrada", FOTO_A_ENVIAR);

        // Two rows: the synced photo plus the new one.
        assertEquals(2, fotos.getAdapter().getCount());
        // The new row shows a thumbnail; the small copy must be 204x115 and the photo 200x150,
        // half of the camera's 400x300.
        RoteiroOS.conferirMiniatura(fotos, 1, "select ds_caminho_imagem_small from tb_os_foto_entidade where id_foto_entidade = 0", arquivo);
        assertEquals("Portão de entrada", consultar("select ds_foto_entidade from tb_os_foto_entidade where id_foto_entidade = 0"));

        // Coming back to the screen again leaves the photo as it is: halved once only.
        tela.pause().resume();
        // If the photo were halved a second time it would read 100x75.
        assertEquals("200x150", RoteiroOS.tamanho(arquivo));
    }

    @Test
    public void unsentPhotoCanBeViewedEditedAndDeletedSentOneOnlyViewed() throws Exception {
        String arquivo = RoteiroOS.fotografar(tela, R.id.fabTirarFotoEntidade, "Portão de entrada", FOTO_A_ENVIAR);

        // The synced photo only offers viewing; the pending one also offers edit and delete.
        assertEquals(Arrays.asList("Exibir Foto"), RoteiroOS.menu(fotos, 0));
        assertEquals(Arrays.asList("Exibir Foto", "Alterar Descrição da Foto", "Excluir Foto"), RoteiroOS.menu(fotos, 1));

        RoteiroOS.tocarLongo(fotos, 1);
        RoteiroOS.escolher("Exibir Foto");
        // The viewer must be ACTION_VIEW on the file's FileProvider uri with read permission
        // granted.
        RoteiroOS.conferirVisualizador(tela.get(), arquivo);

        RoteiroOS.tocarLongo(fotos, 1);
        RoteiroOS.escolher("Alterar Descrição da Foto");
        // The text goes into the field of the description dialog before Sim is tapped.
        Cenario.campoDoUltimoAlerta().setText("Portão lateral");
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Portão lateral", consultar("select ds_foto_entidade from tb_os_foto_entidade where id_foto_entidade = 0"));

        RoteiroOS.tocarLongo(fotos, 1);
        RoteiroOS.escolher("Excluir Foto");
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        // After the delete the pending query finds no row, the file is gone and only the synced
        // photo is listed.
        assertEquals(null, consultar(FOTO_A_ENVIAR));
        assertFalse(new File(arquivo).exists());
        assertEquals(1, fotos.getAdapter().getCount());
    }

    @Test
    public void photoNotSentYetOutlastsTheBackgroundCheckOfTheServersPhotos() throws Exception {
        String arquivo = RoteiroOS.fotografar(tela, R.id.fabTirarFotoEntidade, "Portão de entrada", FOTO_A_ENVIAR);

        // The download a sync leaves running in the background (OSs.sincronicarOSs).
        new ConexaoXPAsyncTaskDownloadImagens(tela.get(), (Empresa) tela.get().getIntent().getSerializableExtra("EMPRESA")).execute();
        // The task downloads on a thread of its own; esperarFotosEntidade joins that thread for up
        // to 30 seconds before the checks.
        RoteiroOS.esperarFotosEntidade();

        // The pending row still points at the same file, and the file still exists.
        assertEquals(arquivo, consultar(FOTO_A_ENVIAR));
        assertTrue(new File(arquivo).exists());
    }

    @Test
    public void cameraClosedWithoutPhotoLeavesNothingToSend() throws Exception {
        // Only the camera intent is taken here; no file is written for it.
        assertNotNull(RoteiroOS.tirarFoto(tela, R.id.fabTirarFotoEntidade, "Portão de entrada"));

        // With null, the screen resumes without anything having been written to the file.
        RoteiroOS.voltarDaCamera(tela, null);

        // No pending photo is stored, and the list keeps only the synced photo.
        assertEquals(null, consultar(FOTO_A_ENVIAR));
        assertEquals(1, fotos.getAdapter().getCount());
    }
}
