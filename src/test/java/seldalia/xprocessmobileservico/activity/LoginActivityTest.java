package seldalia.xprocessmobileservico.activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.util.Util;
import servidor.ServidorXP;

import static org.junit.Assert.assertEquals;
import static seldalia.xprocessmobileservico.Cenario.consultar;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
    }

    @Test
    public void loginOnlineOneCompanySyncsItAndOpensHome() throws Exception {
        LoginActivity login = Cenario.logar("joao", "joao123");

        assertEquals(HomeActivity.class.getName(), Cenario.proximaTela(login));
        assertEquals(Util.md5("joao123"), consultar("select ds_senha from tb_funcionario where ds_login = 'joao'"));
        assertEquals("Polar Refrigeração Ltda", consultar("select nm_empresa from tb_empresa where in_funcionario_logado = 'S'"));
        assertEquals("2", consultar("select count(*) from tb_os"));
        assertEquals(1, ServidorXP.acessosRegistrados().size());
    }
}
