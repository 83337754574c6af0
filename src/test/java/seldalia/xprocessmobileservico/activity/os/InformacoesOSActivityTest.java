/*
 * Robolectric tests of the OS information screen that the button on an OS's service screen opens.
 * One test checks the toolbar title and the two tabs, "Dados da OS" and "Serviços". It builds each
 * tab's activity from the intent the tab holds and checks the summary text and the service count.
 * The other test recreates the screen and checks that the database connection of the replaced
 * instance is closed.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformacoesOSActivityTest {

    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
    }

    @After
    public void encerrar() throws InterruptedException {
        Cenario.encerrarDialogosDeProgresso();
    }

    @Test
    public void fabOpensTheOsSummaryTabAndTheServicesTab() throws Exception {
        // This opens joao's OS list and then the service screen of OS 5001 from it.
        OSServicoActivity servicos = RoteiroOS.abrirOS(RoteiroOS.abrirListaOS("joao", "joao123").get(), 5001);
        servicos.findViewById(R.id.fabDadosOS).performClick();

        // The information screen is built from the intent that the button started.
        InformacoesOSActivity tela = RoteiroOS.abrir(servicos, InformacoesOSActivity.class);

        assertEquals("Informações da OS 5001", ((Toolbar) tela.findViewById(R.id.toolbar)).getTitle());
        TabHost abas = tela.findViewById(R.id.tabHostInformacoesOS);
        // The first tab shown is the OS data tab.
        assertEquals("Dados da OS", abas.getCurrentTabTag());

        // Robolectric's TabHost keeps each tab's intent without starting it: started here as the
        // tab host would.
        DadosOSActivity dados = Robolectric.buildActivity(DadosOSActivity.class, conteudo(abas, "Dados da OS")).setup().get();
        String resumo = ((TextView) dados.findViewById(R.id.tvDadosOS)).getText().toString();
        assertTrue(resumo, resumo.contains("Cliente: Supermercado Bom Preço Ltda (45.987.321/0001-10)"));
        // The description keeps its line break before the client's report.
        assertTrue(resumo, resumo.contains("Descrição: Câmara fria não atinge a temperatura programada.\nCliente relata"));

        OSServicoDadosOSActivity lista = Robolectric.buildActivity(OSServicoDadosOSActivity.class, conteudo(abas, "Serviços")).setup().get();
        // The services tab lists both services of OS 5001.
        assertEquals(2, ((ListView) lista.findViewById(R.id.lvOSServicoDadosOS)).getAdapter().getCount());
    }

    @Test
    public void rotationClosesTheConnectionOfTheScreenItReplaces() throws Exception {
        OSServicoActivity servicos = RoteiroOS.abrirOS(RoteiroOS.abrirListaOS("joao", "joao123").get(), 5001);
        servicos.findViewById(R.id.fabDadosOS).performClick();
        ActivityController<InformacoesOSActivity> tela = Robolectric.buildActivity(InformacoesOSActivity.class,
                shadowOf(servicos).getNextStartedActivity()).setup();
        // The screen's private field "con" is read with reflection to get the open database of
        // this instance.
        SQLiteDatabase con = ReflectionHelpers.getField(tela.get(), "con");

        // recreate() destroys this instance and builds a new one from the same intent.
        tela.recreate();

        // The old instance's connection is closed, and the new instance still shows the same OS.
        assertFalse(con.isOpen());
        assertEquals("Informações da OS 5001", ((Toolbar) tela.get().findViewById(R.id.toolbar)).getTitle());
    }

    private static Intent conteudo(TabHost abas, String aba) {
        // The tab spec is found by its tag and unwrapped to Robolectric's shadow, which keeps the
        // content intent.
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(abas).getSpecByTag(aba));
        // The label shown on the tab matches its tag, so one name serves for both.
        assertEquals(aba, spec.getIndicatorLabel());
        return spec.getContentAsIntent();
    }
}
