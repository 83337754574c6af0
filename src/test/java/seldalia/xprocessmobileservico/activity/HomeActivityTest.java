/*
 * Robolectric tests of the home screen that joao's online login opens. They cover the employee,
 * company and version texts, the service button that opens the OS list, the confirmed full sync,
 * logout, and leaving the app. Every test starts from the intent the login screen started, so
 * HomeActivity gets the same extras it would get in the app. Confirmations are answered with
 * Cenario.tocarNoAlerta on the latest alert. Results are checked in the local database through
 * Cenario.consultar and on the test server through ServidorXP.acessosRegistrados.
 */
package seldalia.xprocessmobileservico.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.activity.os.OSActivity;
import seldalia.xprocessmobileservico.model.Empresa;
import servidor.ServidorXP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seldalia.xprocessmobileservico.Cenario.consultar;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Home as joao's online login opens it. */
    private HomeActivity home;

    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
        // Cenario.logar returns the LoginActivity it used, and the next activity its shadow
        // recorded is the home intent, extras included.
        Intent it = shadowOf(Cenario.logar("joao", "joao123")).getNextStartedActivity();
        // setup() runs create, start and resume, so the text views are filled before any test
        // reads them.
        home = Robolectric.buildActivity(HomeActivity.class, it).setup().get();
    }

    @After
    public void encerrar() throws InterruptedException {
        // Runs after every test, including failed ones, so progress dialogs left open by a sync do
        // not carry into the next test.
        Cenario.encerrarDialogosDeProgresso();
    }

    @Test
    public void showsEmployeeCompanyAndVersionAndServicoOpensTheOsList() {
        assertEquals("Joao Pereira", texto(R.id.txt_nm_funcionario_home));
        assertEquals("Polar Refrigeração Ltda", texto(R.id.txt_empresa_home));
        assertEquals("XP Serviço - Versão 1.0", texto(R.id.txt_versao_home));

        home.findViewById(R.id.imgButtonServicoHome).performClick();
        Intent lista = shadowOf(home).getNextStartedActivity();
        assertEquals(OSActivity.class.getName(), lista.getComponent().getClassName());
        // The list receives the logged-in company as a Serializable Empresa under the "EMPRESA"
        // key; joao's single company has idEmpresa 1.
        assertEquals(1, ((Empresa) lista.getSerializableExtra("EMPRESA")).getIdEmpresa());
    }

    @Test
    public void sincronizarAfterConfirmRunsTheFullSyncAndShowsItsMessage() {
        // With tb_os emptied first, finding 5001 and 5002 afterwards proves the sync brought them
        // back, not the login's earlier load.
        Cenario.executar("delete from tb_os");

        home.findViewById(R.id.imgButtonSincronizarHome).performClick();
        assertEquals("Deseja Sincronizar todos os dados?\nEsta operação poderá demorar um pouco.", Cenario.ultimaMensagem());
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Sincronizado com Sucesso.", Cenario.ultimaMensagem());
        // Sorting in the subquery fixes the order group_concat joins them in, so the expected text
        // is exactly "5001,5002".
        assertEquals("5001,5002", consultar("select group_concat(nr_os) from (select nr_os from tb_os order by nr_os)"));
        // There are two accesses: the login made in preparar and this sync.
        assertEquals(2, ServidorXP.acessosRegistrados().size());
    }

    @Test
    public void logoutAfterConfirmClearsTheFlagAndOpensLogin() {
        home.findViewById(R.id.imgButtonLogoutHome).performClick();
        assertEquals("Deseja fazer Logout?", Cenario.ultimaMensagem());
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);

        // A count of 0 shows the logged-in flag was cleared on every company row, not just one.
        assertEquals("0", consultar("select count(*) from tb_empresa where in_funcionario_logado = 'S'"));
        assertTrue(home.isFinishing());
        Intent it = shadowOf(home).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
        assertFalse(login.isFinishing());
        // With the flag cleared, the login screen that logout starts stays open and starts no
        // screen by itself, unlike a reopen while logged in.
        assertNull(Cenario.proximaTela(login));
    }

    @Test
    public void backOrSairAfterConfirmClosesThroughLoginWithExit() {
        home.onBackPressed();
        assertEquals("Deseja Sair?", Cenario.ultimaMensagem());
        // The negative answer leaves home open, so the same question can be asked again through
        // the exit button.
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());

        home.findViewById(R.id.imgButtonSairHome).performClick();
        assertEquals("Deseja Sair?", Cenario.ultimaMensagem());
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_POSITIVE);

        assertTrue(home.isFinishing());
        Intent it = shadowOf(home).getNextStartedActivity();
        // Leaving passes EXIT=true to the login screen, which then finishes at once, but the flag
        // stays 'S' (count 1), so the next opening can log in again.
        assertTrue(it.getBooleanExtra("EXIT", false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
        assertTrue(login.isFinishing());
        assertEquals("1", consultar("select count(*) from tb_empresa where in_funcionario_logado = 'S'"));
    }

    private String texto(int id) {
        // Reads a TextView of home by id as a plain String.
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
