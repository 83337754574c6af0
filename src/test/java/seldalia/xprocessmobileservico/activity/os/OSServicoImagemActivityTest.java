/*
 * Covers the images of one finished service. Each test opens OS 5001, long presses service 12 with
 * production-control id 900 and picks Imagens, then adds, edits, deletes or views images through
 * the camera button and the rows' menus. IMAGEM_A_ENVIAR returns the path of that service's image
 * with no server id. That ties together the camera's FileProvider uri, the file on disk and the
 * pending row. Checks read tb_os_servico_imagem, the image sizes on disk and the adapter's row
 * count.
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static seldalia.xprocessmobileservico.Cenario.consultar;

@RunWith(RobolectricTestRunner.class)
public class OSServicoImagemActivityTest {

    /** The image the send (OSs.enviarImagensPendentes) picks up for service 12 of OS 5001: no server id yet. */
    private static final String IMAGEM_A_ENVIAR = "select tosi.ds_caminho_imagem from tb_os_servico_imagem tosi"
            + " inner join tb_os_servico tos on (tos.id_os_servico_local = tosi.id_os_servico_local)"
            + " inner join tb_os o on (o.id_os_local = tos.id_os_local)"
            + " where o.nr_os = 5001 and tos.id_os_servico = 12 and tos.id_os_servico_controle_producao is not null"
            + " and tosi.id_os_servico_imagem is null";

    /**
     * A controller, so tests can pause, stop, restart and resume the screen around the camera.
     */
    private ActivityController<OSServicoImagemActivity> tela;
    private ListView imagens;

    /** OS 5001 opened from the list; long press on its finished service 12, Imagens. */
    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
        Cenario.esquecerRaizesDoFileProvider();
        // abrirListaOS waits for the first sync's photo download; OS 5001 is then tapped to open
        // its services.
        OSServicoActivity servicos = RoteiroOS.abrirOS(RoteiroOS.abrirListaOS("joao", "joao123").get(), 5001);
        ListView lv = servicos.findViewById(R.id.lvServicos);
        // The images belong to the synced 12/900 row, not to a local copy.
        RoteiroOS.tocarLongo(lv, RoteiroOS.posicaoDoServico(lv, 12, 900));
        RoteiroOS.escolher("Imagens");
        // Built from the intent the menu choice started, so the screen gets that intent's extras.
        tela = Robolectric.buildActivity(OSServicoImagemActivity.class, shadowOf(servicos).getNextStartedActivity()).setup();
        imagens = tela.get().findViewById(R.id.lVServicoImagem);
    }

    @After
    public void encerrar() throws Exception {
        Cenario.encerrarDialogosDeProgresso();
    }

    @Test
    public void imageAddedWithDescriptionIsListedWithThumbnailThenEditedAndDeleted() throws Exception {
        // The camera step writes a 400x300 JPEG to the pending image's file.
        String arquivo = RoteiroOS.fotografar(tela, R.id.fabTirarFotoServicoImagem, "Ventilador novo instalado", IMAGEM_A_ENVIAR);

        // A single row, so queries without a where clause see only this image.
        assertEquals(1, imagens.getAdapter().getCount());
        // The file is checked at 200x150, half of 400x300, and its thumbnail at 204x115.
        RoteiroOS.conferirMiniatura(imagens, 0, "select ds_caminho_imagem_small from tb_os_servico_imagem", arquivo);
        assertEquals("Ventilador novo instalado", consultar("select ds_descricao_imagem from tb_os_servico_imagem"));

        RoteiroOS.tocarLongo(imagens, 0);
        RoteiroOS.escolher("Alterar Descrição da Imagem");
        Cenario.campoDoUltimoAlerta().setText("Ventilador e grade instalados");
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ventilador e grade instalados", consultar("select ds_descricao_imagem from tb_os_servico_imagem"));

        RoteiroOS.tocarLongo(imagens, 0);
        RoteiroOS.escolher("Excluir Imagem");
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        // Delete empties the table, removes the file and removes the row.
        assertEquals("0", consultar("select count(*) from tb_os_servico_imagem"));
        assertFalse(new File(arquivo).exists());
        assertEquals(0, imagens.getAdapter().getCount());
    }

    @Test
    public void imageIsHalvedOnlyOnceAndOnceSentCanOnlyBeViewed() throws Exception {
        String arquivo = RoteiroOS.fotografar(tela, R.id.fabTirarFotoServicoImagem, "Ventilador novo instalado", IMAGEM_A_ENVIAR);
        // Before it is sent the image can be viewed, edited and deleted.
        assertEquals(Arrays.asList("Exibir Imagem", "Alterar Descrição da Imagem", "Excluir Imagem"), RoteiroOS.menu(imagens, 0));

        // The send stores the server's id on the image.
        Cenario.executar("update tb_os_servico_imagem set id_os_servico_imagem = 7001");
        // The screen is paused and resumed after the id update, with a short wait before sizes and
        // the menu are read again.
        tela.pause().resume();
        Cenario.esperar(100);

        // Still 200x150: a second halving would have given 100x75.
        assertEquals("200x150", RoteiroOS.tamanho(arquivo));
        // With a server id set, only viewing is left.
        assertEquals(Arrays.asList("Exibir Imagem"), RoteiroOS.menu(imagens, 0));
        // A plain tap on the row opens the viewer on the file.
        RoteiroOS.tocar(imagens, 0);
        RoteiroOS.conferirVisualizador(tela.get(), arquivo);
    }

    @Test
    public void cameraClosedWithoutImageLeavesNothingToSend() throws Exception {
        assertNotNull(RoteiroOS.tirarFoto(tela, R.id.fabTirarFotoServicoImagem, "Ventilador novo instalado"));

        // With null, no file is written before the screen resumes.
        RoteiroOS.voltarDaCamera(tela, null);

        assertEquals("0", consultar("select count(*) from tb_os_servico_imagem"));
        assertEquals(0, imagens.getAdapter().getCount());
        // With no file, nothing is stored and a toast reports that no image was added.
        assertEquals("Nenhuma imagem adicionada.", ShadowToast.getTextOfLatestToast());
    }
}
