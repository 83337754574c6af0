/*
 * Robolectric tests of the login screen against the test server ServidorXP. They cover an online
 * login with one company or with several, blank fields, a missing phone-state permission, a wrong
 * password, a server minimum version, a user with no company, offline logins checked against the
 * stored MD5, automatic login on reopen, and the compressed or uncompressed login load. Most tests
 * go through Cenario.logar, then read the started screen with Cenario.proximaTela or the last
 * alert text with Cenario.ultimaMensagem. Stored rows are checked with Cenario.consultar.
 */
package seldalia.xprocessmobileservico.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.integracao.ConexaoXPAsyncTask;
import seldalia.xprocessmobileservico.integracao.URLConexao;
import seldalia.xprocessmobileservico.util.Util;
import servidor.ServidorXP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static seldalia.xprocessmobileservico.Cenario.consultar;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
    }

    @After
    public void encerrar() throws InterruptedException {
        Cenario.encerrarDialogosDeProgresso();
    }

    @Test
    public void loginOnlineOneCompanySyncsItAndOpensHome() throws Exception {
        // Cenario.logar returns the screen it typed the credentials into, so that screen's started
        // activities and alerts can be read.
        LoginActivity login = Cenario.logar("joao", "joao123");

        assertEquals(HomeActivity.class.getName(), Cenario.proximaTela(login));
        // The password is stored as Util.md5 of what was typed. The offline login test below
        // checks against this same hash.
        assertEquals(Util.md5("joao123"), consultar("select ds_senha from tb_funcionario where ds_login = 'joao'"));
        assertEquals("Polar Refrigeração Ltda", consultar("select nm_empresa from tb_empresa where in_funcionario_logado = 'S'"));
        // Two OS rows prove that a login with a single company syncs it right away.
        assertEquals("2", consultar("select count(*) from tb_os"));
        assertEquals(1, ServidorXP.acessosRegistrados().size());
    }

    @Test
    public void loginOnlineByEnterWithSeveralCompaniesOpensCompanyChoiceWithoutSyncing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_login)).setText("maria");
        EditText senha = login.findViewById(R.id.txt_senha);
        senha.setText("maria123");
        // A single Enter key-down in the password field is enough to start the login, with no
        // button click.
        senha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Gives the background login time to finish before the next screen is read.
        Cenario.esperar(2000);

        assertEquals(SelecionarEmpresaActivity.class.getName(), Cenario.proximaTela(login));
        // Both of maria's companies are stored as active, joined to her local employee row by
        // id_funcionario_local.
        assertEquals("2", consultar("select count(*) from tb_empresa e join tb_funcionario f"
                + " on f.id_funcionario_local = e.id_funcionario_local where f.ds_login = 'maria' and e.in_ativo = 'S'"));
        assertEquals("0", consultar("select count(*) from tb_os"));
        // No OS rows and no recorded access: with several companies nothing is synced until one is
        // chosen.
        assertEquals(0, ServidorXP.acessosRegistrados().size());
    }

    @Test
    public void emptyLoginOrPasswordAsksForBoth() {
        // A blank password alone is enough to get the message that asks for both fields.
        LoginActivity login = Cenario.logar("joao", "");

        assertEquals("Informe o Login e Senha", Cenario.ultimaMensagem());
        assertNull(Cenario.proximaTela(login));
    }

    @Test
    public void missingPermissionShowsPermissionDialogWhoseOkAsksAgain() {
        // Denying READ_PHONE_STATE before the screen opens makes it ask for the permission instead
        // of logging in.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = Cenario.logar("joao", "joao123");
        // Kept so the test can later prove that the dialog's button made a new request, not just
        // left this first one as the last.
        ShadowActivity.PermissionsRequest pedidoAoAbrir = shadowOf(login).getLastRequestedPermission();

        assertEquals("Preciso que libere as permissões para continuarmos", Cenario.ultimaMensagem());
        // No employee row exists, so the login stopped before authenticating.
        assertEquals("0", consultar("select count(*) from tb_funcionario"));
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.PermissionsRequest pedido = shadowOf(login).getLastRequestedPermission();
        assertNotSame(pedidoAoAbrir, pedido);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(pedido.requestedPermissions));
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAsSent() {
        LoginActivity login = Cenario.logar("joao", "errada");

        // The server's error text appears unchanged after the "Erro ao autenticar. " prefix.
        assertEquals("Erro ao autenticar. ERRO: Login/Senha inválidos.", Cenario.ultimaMensagem());
        assertNull(Cenario.proximaTela(login));
    }

    @Test
    public void appBelowServerMinimumVersionAsksForUpdateAndOkOpensTheStore() {
        // Raising the server's minimum version above the app's version makes the login refuse to
        // go on.
        ServidorXP.definirVersaoMinima(2);
        LoginActivity login = Cenario.logar("joao", "joao123");

        assertEquals("Atualização da Aplicação Necessária", Cenario.ultimaMensagem());
        assertNull(Cenario.proximaTela(login));
        Cenario.tocarNoAlerta(DialogInterface.BUTTON_NEUTRAL);
        Intent loja = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, loja.getAction());
        // The store is opened with a market URI built from the app's package id.
        assertEquals("market://details?id=seldalia.xprocessmobileservico", loja.getDataString());
    }

    @Test
    public void userWithoutCompanyIsRefused() {
        LoginActivity login = Cenario.logar("ana", "ana123");

        assertEquals("Erro ao autenticar. Não existe Empresa disponível para seu acesso.", Cenario.ultimaMensagem());
        assertNull(Cenario.proximaTela(login));
    }

    @Test
    public void loginOfflineChecksTheStoredMd5Password() {
        // An online login first stores joao and his hashed password. Clearing the flag afterwards
        // makes the next logins go through the form instead of reopening home.
        Cenario.proximaTela(Cenario.logar("joao", "joao123"));
        Cenario.executar("update tb_empresa set in_funcionario_logado = 'N'");
        // From here on, logins can only be checked against local data.
        Cenario.semRede();

        LoginActivity errada = Cenario.logar("joao", "errada");
        // The offline refusal has no "ERRO:" part, because no server message is involved.
        assertEquals("Erro ao autenticar. Login/Senha inválidos.", Cenario.ultimaMensagem());
        assertNull(Cenario.proximaTela(errada));

        LoginActivity certa = Cenario.logar("joao", "joao123");
        assertEquals(HomeActivity.class.getName(), Cenario.proximaTela(certa));
    }

    @Test
    public void offlineSeveralSyncedCompaniesReopenTheLoggedOneOrOpenTheChoice() {
        // maria picks company 0 and then, with the flag cleared, company 1, so both of her
        // companies are synced on the device.
        escolherEmpresaDaMaria(0);
        Cenario.executar("update tb_empresa set in_funcionario_logado = 'N'");
        escolherEmpresaDaMaria(1);
        // logada is the local id of the company maria entered last, read as text.
        String logada = consultar("select id_empresa_local from tb_empresa where in_funcionario_logado = 'S'");
        // joao's online login on the same device leaves maria's companies active.
        Cenario.executar("update tb_empresa set in_funcionario_logado = 'N'");
        // joao's online login needs every flag cleared, as the comment above says.
        Cenario.proximaTela(Cenario.logar("joao", "joao123"));
        // Only maria's last company is marked as logged in again, which mimics a device where she
        // stayed logged in.
        Cenario.executar("update tb_empresa set in_funcionario_logado = case id_empresa_local when ? then 'S' else 'N' end", logada);
        Cenario.semRede();

        // With a logged-in company and no network, simply opening the login screen goes straight
        // to home, with nothing typed.
        LoginActivity reaberta = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent home = shadowOf(reaberta).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The id that is passed is the marked company's id. The default of 0 would never match a
        // stored local id.
        assertEquals(logada, String.valueOf(home.getIntExtra("ID_EMPRESA_LOCAL", 0)));

        // With no flag set, maria's offline login has two synced companies to offer, so it opens
        // the choice.
        Cenario.executar("update tb_empresa set in_funcionario_logado = 'N'");
        LoginActivity login = Cenario.logar("maria", "maria123");
        assertEquals(SelecionarEmpresaActivity.class.getName(), Cenario.proximaTela(login));
    }

    @Test
    public void reopenWhileLoggedInLogsInAgainWithStoredLoginAndOpensHome() {
        Cenario.proximaTela(Cenario.logar("joao", "joao123"));

        LoginActivity reaberta = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On reopen, the screen logs in again in the background with the stored login, so the test
        // waits before reading the next screen.
        Cenario.esperar(2000);

        assertEquals(HomeActivity.class.getName(), Cenario.proximaTela(reaberta));
        assertEquals(2, ServidorXP.acessosRegistrados().size());
        // The second recorded access is that automatic login, sent with the login "joao".
        assertEquals("joao", ServidorXP.acessosRegistrados().get(1).login());
    }

    @Test
    public void storedPasswordRefusedByServerClearsLoggedInFlag() throws Exception {
        Cenario.proximaTela(Cenario.logar("joao", "joao123"));
        // Replacing the stored hash makes the automatic login send a password the server refuses.
        Cenario.executar("update tb_funcionario set ds_senha = ?", Util.md5("senhaAntiga"));

        LoginActivity reaberta = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Cenario.esperar(2000);

        // The automatic login reports its error with the shorter "Erro." prefix.
        assertEquals("Erro. ERRO: Login/Senha inválidos.", Cenario.ultimaMensagem());
        assertNull(Cenario.proximaTela(reaberta));
        // The refusal clears the logged-in flag, so the next opening asks for credentials.
        assertEquals("0", consultar("select count(*) from tb_empresa where in_funcionario_logado = 'S'"));
    }

    @Test
    public void uncompressedLoginReplyIsStoredAsTheCompressedOne() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The same reply is fetched twice, with compression turned on ("S") and off ("N"), on the
        // same screen.
        List<String> compactada = cargaDoLogin(login, "S");
        List<String> semCompactar = cargaDoLogin(login, "N");

        // Index 2 is the third line of the load file. Its second tab-separated field holds a
        // company name.
        assertEquals("Norte Climatização", compactada.get(2).split("\t")[1]);
        // Equal lists show that the uncompressed reply ends up stored exactly as the decompressed
        // one.
        assertEquals(compactada, semCompactar);
    }

    /** The login load file as ConexaoXPAsyncTask stores maria's login reply, sent with that compactado. */
    private static List<String> cargaDoLogin(LoginActivity login, String compactado) throws Exception {
        Parametros parametros = new Parametros();
        parametros.setInCompactado(compactado);
        parametros.setDsLogin("maria");
        parametros.setDsSenha(Util.md5("maria123"));
        parametros.setMensagemThread("Verificando autenticação");
        parametros.setNmArquivoCarga("/SELDALIA_CARGA_LOGIN.txt");
        // The URL is built from the parameters already set, so it has to come after them.
        parametros.setUrl(URLConexao.montarURLConexao("LOGIN", parametros));
        // execute().get() blocks until the task finishes and returns its result, so the file is
        // complete before it is read.
        assertEquals("Sincronizado com Sucesso.", new ConexaoXPAsyncTask(login, parametros).execute().get().getRetorno());
        // The file is read as ISO-8859-1 so that accented names compare equal to the Java
        // literals.
        return Files.readAllLines(Paths.get(login.getFilesDir() + "/integracao/SELDALIA_CARGA_LOGIN.txt"), StandardCharsets.ISO_8859_1);
    }

    /** maria logs in online and enters the company at that position of the choice, which syncs it. */
    private static void escolherEmpresaDaMaria(int posicao) {
        LoginActivity login = Cenario.logar("maria", "maria123");
        // The company choice is built from the intent that maria's login started.
        SelecionarEmpresaActivity escolha = Robolectric.buildActivity(SelecionarEmpresaActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((Spinner) escolha.findViewById(R.id.select_empresas)).setSelection(posicao);
        escolha.findViewById(R.id.bt_acessar).performClick();
        Cenario.esperar(2000);
        // Entering a company syncs it before home opens, so the test waits first.
        assertEquals(HomeActivity.class.getName(), Cenario.proximaTela(escolha));
    }
}
