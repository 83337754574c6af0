/*
 * Robolectric tests of the OS list that joao's online login leads to. They cover the ordering of
 * new OSs, search by several fields, autocomplete, the type and service filters, the full sync and
 * its effects on the server and local rows, the background entity photo download, removal of OSs
 * the server no longer sends, and the long-press menu with single-OS sync. Each test keeps the
 * activity controller so it can pause and resume the list to make it reload after changes made on
 * other screens. Work on other screens goes through RoteiroOS, and server state is read from
 * ServidorXP.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.integracao.ConexaoXPAsyncTaskDownloadImagens;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Servico;
import seldalia.xprocessmobileservico.model.TipoOS;
import servidor.ServidorXP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static seldalia.xprocessmobileservico.Cenario.consultar;

@RunWith(RobolectricTestRunner.class)
public class OSActivityTest {

    /**
     * The controller is kept alongside the activity because pause().resume() is how tests reload
     * the list.
     */
    private ActivityController<OSActivity> controle;
    private OSActivity tela;

    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
        controle = RoteiroOS.abrirListaOS("joao", "joao123");
        tela = controle.get();
    }

    @After
    public void encerrar() throws InterruptedException {
        Cenario.encerrarDialogosDeProgresso();
    }

    @Test
    public void listsTheActiveOssWithTheNewOnesFirst() {
        // Both OSs are still new, so they are listed by number.
        assertEquals(List.of(5001, 5002), RoteiroOS.numerosDasOSs(tela));

        // 5001 is opened (no longer new): back on the list the still-new 5002 comes first.
        RoteiroOS.abrirOS(tela, 5001);
        // Pausing and resuming the list makes it show the new order.
        controle.pause().resume();

        assertEquals(List.of(5002, 5001), RoteiroOS.numerosDasOSs(tela));
    }

    @Test
    public void searchFindsOssByNumberNameFantasyNameAndDocument() {
        // A search by OS number, started with the search button.
        assertEquals(List.of(5001), pesquisarComBotao("5001"));
        // "carlos" finds 5002 through its client name, in a different case.
        assertEquals(List.of(5002), pesquisarComEnter("carlos"));
        // A search by the client's fantasy name.
        assertEquals(List.of(5001), pesquisarComEnter("Preço Centro"));
        // Digits only still find the client's CPF.
        assertEquals(List.of(5002), pesquisarComEnter("12345678909"));
        // The CNPJ also matches in its formatted form.
        assertEquals(List.of(5001), pesquisarComEnter("45.987.321/0001-10"));

        assertEquals(List.of(), pesquisarComBotao("Padaria"));
        // A search with no match empties the list and shows this toast.
        assertEquals("Nenhuma OS encontrada.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autocompleteSuggestsClientsAndAPickedSuggestionFindsItsOs() throws Exception {
        AutoCompleteTextView campo = tela.findViewById(R.id.txPesquisaOS);

        // The lowercase "preço" yields exactly one client suggestion.
        List<String> achadas = filtrar(campo, "preço");

        assertEquals(1, achadas.size());
        campo.setText(achadas.get(0));
        // Passing null keeps the picked suggestion as the text searched with Enter.
        assertEquals(List.of(5001), pesquisarComEnter(null));
    }

    @Test
    public void tipoOsAndServiceFiltersNarrowTheList() {
        escolher(R.id.sOsTipoOs, "Instalação");
        // Only 5002 is of type Instalação.
        assertEquals(List.of(5002), RoteiroOS.numerosDasOSs(tela));

        escolher(R.id.sOsServico, "Troca do ventilador do evaporador");
        // A service filter added on top of the type filter leaves no OS.
        assertEquals(List.of(), RoteiroOS.numerosDasOSs(tela));

        escolher(R.id.sOsTipoOs, "TIPOS DE OS");
        // "TIPOS DE OS" removes the type filter, and the service filter alone leaves 5001.
        assertEquals(List.of(5001), RoteiroOS.numerosDasOSs(tela));
    }

    @Test
    public void syncSendsPendingServicesAndEquipmentAndKeepsTheEntityPhotosTheServerLists() throws Exception {
        OSServicoActivity servicos = RoteiroOS.abrirOS(tela, 5001);
        RoteiroOS.iniciarServico(servicos, 11);
        // The GPS precision is set to 7.5 before finishing, so the end reading can be told apart
        // from the start precision of 5.
        Cenario.fixarGps(7.5f);
        RoteiroOS.tocarServico(servicos, 11, 0); // "Finalizar Serviço?"
        // Confirming finishes service 11. The serial is then changed on the equipment screen, so
        // two different pending changes are waiting.
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);
        servicos.findViewById(R.id.fabDadosEquipamento).performClick();
        DadosEquipamentoActivity equipamento = RoteiroOS.abrir(servicos, DadosEquipamentoActivity.class);
        ((EditText) equipamento.findViewById(R.id.etNrSerial)).setText("CF-2019-00999");
        equipamento.findViewById(R.id.btGravar).performClick();
        equipamento.finish();
        servicos.finish();
        // Closing both screens and resuming the list puts the list back in front before the sync.
        controle.pause().resume();

        // This runs the list's full sync through RoteiroOS.
        RoteiroOS.sincronizarTudo(tela);

        assertEquals("Sincronizado com sucesso.", ShadowToast.getTextOfLatestToast());
        ServidorXP.OS noServidor = ServidorXP.os(1001);
        assertEquals("CF-2019-00999", noServidor.equipamento.nrSerie);
        List<ServidorXP.Execucao> execucoes = noServidor.servico(11).execucoes;
        assertEquals(1, execucoes.size());
        // The start latitude reached the server, compared with a tolerance of 1e-6.
        assertEquals(-23.55, execucoes.get(0).vlLatitudeInicioExecucao, 1e-6);
        assertEquals(5f, execucoes.get(0).vlPrecisaoInicioExecucao, 0);
        assertEquals(7.5f, execucoes.get(0).vlPrecisaoFimExecucao, 0);
        // The local service row is marked 'S' and stores the id the server gave the execution.
        assertEquals("S|" + execucoes.get(0).idOsServicoControleProducao,
                consultar("select in_sincronizado || '|' || id_os_servico_controle_producao from tb_os_servico where id_os_servico = 11"));
        // The equipment's pending mark is set to 'S' after the send.
        assertEquals("S", consultar("select in_sincronizado from tb_equipamento"));
        // the background check of the server's entity photos keeps 401 (one it no longer lists goes)
        assertEquals("401|S", consultar("select group_concat(id_foto_entidade || '|' || in_ativo) from tb_os_foto_entidade"));
    }

    @Test
    public void syncFetchesInTheBackgroundTheEntityPhotoTheDeviceLacks() throws Exception {
        // Emptying the local entity photos makes the download have to fetch photo 401.
        Cenario.executar("delete from tb_os_foto_entidade");

        // The background download the sync starts last (OSs.sincronicarOSs).
        new ConexaoXPAsyncTaskDownloadImagens(tela, (Empresa) tela.getIntent().getSerializableExtra("EMPRESA")).execute();
        // The test waits for the background download before reading the photo row.
        RoteiroOS.esperarFotosEntidade();

        assertEquals("Fachada do prédio", consultar("select ds_foto_entidade from tb_os_foto_entidade where id_foto_entidade = 401"));
    }

    @Test
    public void syncRemovesTheOssAndServicesTheServerNoLongerSends() throws Exception {
        // an OS an earlier sync brought that the server no longer assigns to this technician
        Cenario.executar("insert into tb_os (id_empresa_local, id_os, nr_os, nm_entidade, nr_cpf_cnpj)"
                + " select id_empresa_local, 999, 4900, 'Cliente Antigo', '' from tb_empresa where in_funcionario_logado = 'S'");
        // and an execution the server stored on a sync and has dropped since
        OSServicoActivity servicos = RoteiroOS.abrirOS(tela, 5002);
        // Starting service 21 and then syncing gives it a server execution id.
        RoteiroOS.iniciarServico(servicos, 21);
        servicos.finish();
        controle.pause().resume();
        RoteiroOS.sincronizarTudo(tela);
        // After the first sync, service 21 holds a non-zero execution id from the server.
        assertNotEquals("0", consultar("select id_os_servico_controle_producao from tb_os_servico where id_os_servico = 21"));
        // After the reload, the server no longer has that execution or the old OS.
        ServidorXP.recarregar();

        RoteiroOS.sincronizarTudo(tela);

        // The OS added above is gone, leaving only 5001 and 5002.
        assertEquals(List.of(5001, 5002), RoteiroOS.numerosDasOSs(tela));
        assertEquals("0", consultar("select count(*) from tb_os where id_os = 999"));
        // The id of the dropped execution is reset to 0 on the local row.
        assertEquals("0", consultar("select group_concat(id_os_servico_controle_producao) from tb_os_servico where id_os_servico = 21"));
    }

    @Test
    public void longPressOffersTheOsActionsThatOpenTheirScreens() {
        ListView lista = tela.findViewById(R.id.lVOSs);
        // The position of OS 5001 is looked up by number, since the list order can change.
        int posicao = RoteiroOS.posicaoDaOS(lista, 5001);

        // The long-press menu offers these three items for OS 5001.
        assertEquals(List.of("Ir para OS", "Informações da OS", "Foto Entidade"), RoteiroOS.tocarLongo(lista, posicao));
        assertEquals(OSServicoActivity.class.getName(), proximaTelaPeloMenu(lista, posicao, "Ir para OS"));
        assertEquals(InformacoesOSActivity.class.getName(), proximaTelaPeloMenu(lista, posicao, "Informações da OS"));
        assertEquals(OSFotoEntidadeActivity.class.getName(), proximaTelaPeloMenu(lista, posicao, "Foto Entidade"));
    }

    @Test
    public void syncThisOsSendsOnlyThatOsChanges() throws Exception {
        OSServicoActivity servicos = RoteiroOS.abrirOS(tela, 5001);
        RoteiroOS.iniciarServico(servicos, 11);
        servicos.finish();
        // Both OSs get a started service, so there is something pending on each.
        servicos = RoteiroOS.abrirOS(tela, 5002);
        RoteiroOS.iniciarServico(servicos, 21);
        servicos.finish();
        controle.pause().resume();
        ListView lista = tela.findViewById(R.id.lVOSs);

        // Once an OS has pending changes, its menu also offers a sync of that OS alone.
        assertTrue(RoteiroOS.tocarLongo(lista, RoteiroOS.posicaoDaOS(lista, 5001)).contains("Sincronizar esta OS"));
        RoteiroOS.escolher("Sincronizar esta OS");
        // Before sending, the confirmation names the OS number.
        assertEquals("Confirma a sincronização da OS 5001?", Cenario.mensagem(RoteiroOS.ultimaConfirmacao()));
        RoteiroOS.confirmar();

        assertEquals("OS 5001 Enviada com Sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ServidorXP.os(1001).servico(11).execucoes.size());
        // OS 5002's execution was not sent, and its service stays marked 'N'.
        assertEquals(0, ServidorXP.os(1002).servico(21).execucoes.size());
        assertEquals("N", consultar("select in_sincronizado from tb_os_servico where id_os_servico = 21"));
    }

    private String proximaTelaPeloMenu(ListView lista, int posicao, String item) {
        // The menu has to be opened again for each item, since choosing an item closes it.
        RoteiroOS.tocarLongo(lista, posicao);
        RoteiroOS.escolher(item);
        return Cenario.proximaTela(tela);
    }

    private List<Integer> pesquisarComBotao(String texto) {
        ((AutoCompleteTextView) tela.findViewById(R.id.txPesquisaOS)).setText(texto);
        // The search button runs the search on the typed text.
        tela.findViewById(R.id.ibPesquisar).performClick();
        return RoteiroOS.numerosDasOSs(tela);
    }

    /** Types the text (null: keeps the field's text) and presses Enter in the search field. */
    private List<Integer> pesquisarComEnter(String texto) {
        AutoCompleteTextView campo = tela.findViewById(R.id.txPesquisaOS);
        if (texto != null) {
            campo.setText(texto);
        }
        // Both the down and up events of Enter are sent, and a short wait lets the search finish
        // before the list is read.
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Cenario.esperar(100);
        return RoteiroOS.numerosDasOSs(tela);
    }

    /** The suggestions the field's adapter offers for a typed text. */
    private List<String> filtrar(AutoCompleteTextView campo, String texto) throws InterruptedException {
        // The adapter filters in the background, so a latch counts down when the filter reports it
        // is done.
        CountDownLatch feito = new CountDownLatch(1);
        ((android.widget.Filterable) campo.getAdapter()).getFilter().filter(texto, n -> feito.countDown());
        // Waiting on the latch in 10 ms steps, with Cenario.esperar between them, lets queued work
        // run until the listener fires.
        while (!feito.await(10, TimeUnit.MILLISECONDS)) {
            Cenario.esperar(10);
        }
        List<String> achadas = new ArrayList<>();
        // The suggestions are read from the adapter after filtering, as text.
        for (int i = 0; i < campo.getAdapter().getCount(); i++) {
            achadas.add(campo.getAdapter().getItem(i).toString());
        }
        return achadas;
    }

    private void escolher(int idSpinner, String descricao) {
        Spinner spinner = tela.findViewById(idSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            // Type spinner items are TipoOS and service spinner items are Servico, so the
            // description comes from whichever one the item is.
            String ds = item instanceof TipoOS ? ((TipoOS) item).getDsTipoOS() : ((Servico) item).getDsServico();
            // A description matches when it equals the text or contains it between '>' and '<'.
            if (ds.equals(descricao) || ds.contains(">" + descricao + "<")) {
                spinner.setSelection(i);
                // The short wait lets the list refilter after the selection.
                Cenario.esperar(100);
                return;
            }
        }
        // A description that no item matches fails the test with its name.
        throw new AssertionError(descricao + " fora do filtro");
    }
}
