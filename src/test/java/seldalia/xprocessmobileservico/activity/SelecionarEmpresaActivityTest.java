/*
 * Robolectric tests of the company choice that maria's online login opens. One test checks the two
 * companies listed and that Acessar syncs only the chosen one before opening home. The other shows
 * the message and the closing that happen when no unit is available.
 */
package seldalia.xprocessmobileservico.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;
import servidor.ServidorXP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seldalia.xprocessmobileservico.Cenario.consultar;

@RunWith(RobolectricTestRunner.class)
public class SelecionarEmpresaActivityTest {

    /** The company choice as maria's online login opens it. */
    private Intent escolha;

    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
        // Only the intent is kept. Each test builds the screen itself, so network state can be
        // changed before the screen is created.
        escolha = shadowOf(Cenario.logar("maria", "maria123")).getNextStartedActivity();
    }

    @After
    public void encerrar() throws InterruptedException {
        Cenario.encerrarDialogosDeProgresso();
    }

    @Test
    public void listsTheCompaniesAndAcessarSyncsTheChosenOneAndOpensHome() {
        SelecionarEmpresaActivity tela = Robolectric.buildActivity(SelecionarEmpresaActivity.class, escolha).setup().get();
        Spinner empresas = tela.findViewById(R.id.select_empresas);
        SpinnerAdapter adapter = empresas.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Norte Climatização", ((TextView) adapter.getView(0, null, empresas)).getText().toString());
        // The spinner shows short names. The database keeps the full company name, which is what
        // the query below matches on.
        assertEquals("Polar Refrigeração", ((TextView) adapter.getView(1, null, empresas)).getText().toString());

        // Position 0 is Norte, the first entry listed.
        empresas.setSelection(0);
        tela.findViewById(R.id.bt_acessar).performClick();
        Cenario.esperar(2000);

        Intent home = shadowOf(tela).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The local id passed to home is the Norte row, now flagged as logged in.
        assertEquals(consultar("select id_empresa_local from tb_empresa where nm_empresa = 'Norte Climatização e Serviços Ltda'"
                + " and in_funcionario_logado = 'S'"), String.valueOf(home.getIntExtra("ID_EMPRESA_LOCAL", 0)));
        // Only Norte's OS, number 120, is stored after the sync.
        assertEquals("120", consultar("select group_concat(nr_os) from tb_os"));
        // The access recorded for the chosen company carries its mobile entity id, 21.
        assertEquals(21, ServidorXP.acessosRegistrados().get(0).idMobileEntidade());
    }

    @Test
    public void noCompanyAvailableShowsMessageAndOkClosesTheScreen() {
        // With no network before the screen is built, the screen finds no unit to offer.
        Cenario.semRede();
        SelecionarEmpresaActivity tela = Robolectric.buildActivity(SelecionarEmpresaActivity.class, escolha).setup().get();

        assertEquals("Não existe Unidade disponível para seu acesso.", Cenario.ultimaMensagem());
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_NEUTRAL);
        // Pressing the button on the message closes the screen.
        assertTrue(tela.isFinishing());
    }
}
