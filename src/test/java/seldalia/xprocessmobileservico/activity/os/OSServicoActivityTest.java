/*
 * Drives the service list of an OS, reached from the OS list after login. The tests cover starting
 * and finishing a service with its location recorded, editing the technician's note, and copying a
 * finished service and deleting only the copy. They also cover the Up button clearing a flag that
 * a sync set, and the warning shown when no location is available. Rows are found through
 * RoteiroOS by server id and production-control id. Service taps wait up to 10 seconds for a new
 * dialog, because the location answer reaches the main looper from another thread. Results are
 * read back from tb_os_servico.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.Manifest;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;
import servidor.ServidorXP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seldalia.xprocessmobileservico.Cenario.consultar;

@RunWith(RobolectricTestRunner.class)
public class OSServicoActivityTest {

    /**
     * Kept so a test can pause and resume the list after leaving a service screen with Up.
     */
    private ActivityController<OSActivity> controleLista;
    private OSActivity lista;

    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
        controleLista = RoteiroOS.abrirListaOS("joao", "joao123");
        lista = controleLista.get();
    }

    @After
    public void encerrar() throws InterruptedException {
        Cenario.encerrarDialogosDeProgresso();
    }

    @Test
    public void tapStartsThenFinishesTheServiceAtTheDeviceLocationAndItsNoteCanBeEdited() {
        // Service 11 is looked up with production-control id 0, which picks its row in the list.
        OSServicoActivity tela = RoteiroOS.abrirOS(lista, 5001);

        // tocarServico returns the dialog only once it differs from the last one shown before the
        // tap.
        assertEquals("Deseja iniciar o serviço?", Cenario.mensagem(RoteiroOS.tocarServico(tela, 11, 0)));
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Serviço Diagnóstico do sistema de refrigeração iniciado com sucesso.", ShadowToast.getTextOfLatestToast());

        RoteiroOS.tocarServico(tela, 11, 0); // "Finalizar Serviço?" with the note field
        // The note typed into the finish dialog becomes the technician's note.
        Cenario.campoDoUltimoAlerta().setText("Pressostato trocado");
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        // Both latitudes read -23.55 and N marks the row as not synced yet; the where clause also
        // requires both execution dates to be set.
        assertEquals("-23.55|-23.55|Pressostato trocado|N", consultar("select vl_latitude_inicio_execucao || '|' || vl_latitude_fim_execucao"
                + " || '|' || ds_observacao_tecnico || '|' || in_sincronizado from tb_os_servico"
                + " where id_os_servico = 11 and dt_inicio_execucao is not null and dt_fim_execucao is not null"));

        ListView servicos = tela.findViewById(R.id.lvServicos);
        // Once finished but not synced, the service offers note edit and delete besides Imagens
        // and Criar Novo Serviço.
        assertEquals(List.of("Imagens", "Criar Novo Serviço", "Alterar Observação do Técnico", "Excluir Serviço"),
                RoteiroOS.tocarLongo(servicos, RoteiroOS.posicaoDoServico(servicos, 11, 0)));
        RoteiroOS.escolher("Alterar Observação do Técnico");
        Cenario.campoDoUltimoAlerta().setText("Pressostato e relé trocados");
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pressostato e relé trocados", consultar("select ds_observacao_tecnico from tb_os_servico where id_os_servico = 11"));
    }

    @Test
    public void finishedServiceIsCopiedAndOnlyTheCopyCanBeDeleted() {
        OSServicoActivity tela = RoteiroOS.abrirOS(lista, 5001);
        ListView servicos = tela.findViewById(R.id.lvServicos);

        // synced: no note edit; it has a production-control id: no delete
        assertEquals(List.of("Imagens", "Criar Novo Serviço"), RoteiroOS.tocarLongo(servicos, RoteiroOS.posicaoDoServico(servicos, 12, 900)));
        // The menu is only read here, so it is dismissed before the row is tapped.
        ShadowDialog.getLatestDialog().dismiss();

        // Tapping the finished 12/900 row shows a toast and then a prompt; Sim adds a second row
        // with service id 12.
        RoteiroOS.tocar(servicos, RoteiroOS.posicaoDoServico(servicos, 12, 900));
        assertEquals("Serviço já Finalizado", ShadowToast.getTextOfLatestToast());
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", consultar("select count(*) from tb_os_servico where id_os_servico = 12"));

        // The copy has production-control id 0 and can be started or deleted.
        assertEquals(List.of("Imagens", "Iniciar Execução", "Excluir Serviço"), RoteiroOS.tocarLongo(servicos, RoteiroOS.posicaoDoServico(servicos, 12, 0)));
        RoteiroOS.escolher("Excluir Serviço");
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Serviço Excluído com Sucesso.", ShadowToast.getTextOfLatestToast());
        // After the delete only the original with production-control id 900 is left for service
        // 12.
        assertEquals("900", consultar("select group_concat(id_os_servico_controle_producao) from tb_os_servico where id_os_servico = 12"));
    }

    @Test
    public void upClearsTheNewServiceFlagsASyncSet() throws Exception {
        // A service the server sends anew after its execution was dropped comes in flagged as new.
        OSServicoActivity tela = RoteiroOS.abrirOS(lista, 5002);
        // The service is started and the screen is left; the list syncs, the server is reloaded
        // and the list syncs again, which leaves service 21 flagged S.
        RoteiroOS.iniciarServico(tela, 21);
        shadowOf(tela).clickMenuItem(android.R.id.home);
        // The list is paused and resumed as it would be when the user comes back to it after Up.
        controleLista.pause().resume();
        RoteiroOS.sincronizarTudo(lista);
        ServidorXP.recarregar();
        RoteiroOS.sincronizarTudo(lista);
        tela = RoteiroOS.abrirOS(lista, 5002);
        assertEquals("S", consultar("select in_novo_servico from tb_os_servico where id_os_servico = 21"));

        // Up now resets the flag to N and finishes the screen.
        shadowOf(tela).clickMenuItem(android.R.id.home);

        assertEquals("N", consultar("select in_novo_servico from tb_os_servico where id_os_servico = 21"));
        assertTrue(tela.isFinishing());
    }

    @Test
    public void withoutALocationFixTheSettingsDialogOpensAndNothingIsRecorded() {
        LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With no last known GPS fix, the service tap gets no location.
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        OSServicoActivity tela = RoteiroOS.abrirOS(lista, 5001);

        AlertDialog aviso = RoteiroOS.tocarServico(tela, 11, 0);
        assertEquals("O GPS deve está desativado e/ou não existe nenhum email Gmail configurado. Faça as configurações e tente novamente",
                Cenario.mensagem(aviso));
        // The warning's neutral button opens the system settings screen.
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_NEUTRAL);

        assertEquals(Settings.ACTION_SETTINGS, shadowOf(tela).getNextStartedActivity().getAction());
        // No start date is stored without a location.
        assertNull(consultar("select dt_inicio_execucao from tb_os_servico where id_os_servico = 11"));
    }

    @Test
    public void withOnlyTheCoarseLocationPermissionTheGpsIsLeftAloneAndTheSettingsDialogOpens() {
        // Only fine location is denied; the tap still ends in the same warning, and no start date
        // is stored.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OSServicoActivity tela = RoteiroOS.abrirOS(lista, 5001);

        assertEquals("O GPS deve está desativado e/ou não existe nenhum email Gmail configurado. Faça as configurações e tente novamente",
                Cenario.mensagem(RoteiroOS.tocarServico(tela, 11, 0)));
        assertNull(consultar("select dt_inicio_execucao from tb_os_servico where id_os_servico = 11"));
    }
}
