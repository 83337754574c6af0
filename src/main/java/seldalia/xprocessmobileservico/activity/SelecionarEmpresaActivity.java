/*
 * Lets an employee with access to several companies choose one. onCreate reads
 * ID_FUNCIONARIO_LOCAL from the launching intent, loads that employee and their companies, and
 * fills the spinner. The access button synchronises the chosen company, marks it as logged in, and
 * opens HomeActivity with its local id. The list request passes true when no network is detected.
 * The database connection opened in declararVariaveis is closed in finish and onDestroy.
 */
package seldalia.xprocessmobileservico.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.empresa.EmpresaDAO;
import seldalia.xprocessmobileservico.dao.funcionario.FuncionarioDAO;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Funcionario;
import seldalia.xprocessmobileservico.spinner.AdapterEmpresa;
import seldalia.xprocessmobileservico.util.Util;
import seldalia.xprocessmobileservico.util.VerificaConexao;

public class SelecionarEmpresaActivity extends AppCompatActivity {

    private SQLiteDatabase con;
    private ConnectBanco connectBanco;
    private VerificaConexao verificaConexao;
    private ImageButton bt_acessar;
    /**
     * Starts empty, so the spinner still gets an adapter when loading the companies fails.
     */
    private ArrayList<Empresa> empresas = new ArrayList();
    private Spinner select_empresas;
    private Funcionario funcionario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecionar_empresa);
        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            declararVariaveis();
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), true);
        }
        Bundle extras = getIntent().getExtras();
        // Without the extra, the spinner stays empty and the placeholder Funcionario from
        // declararVariaveis is kept.
        if (extras.containsKey("ID_FUNCIONARIO_LOCAL")) {
            try {
                // The id is first set on the placeholder, then the whole object is replaced by the
                // stored record for that id.
                funcionario.setIdFuncionarioLocal(extras.getInt("ID_FUNCIONARIO_LOCAL"));
                funcionario = new FuncionarioDAO(con).obterFuncionario(funcionario.getIdFuncionarioLocal());
                obterEmpresas();
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }
        select_empresas.setAdapter(new AdapterEmpresa(this, empresas));
        // Selection changes are ignored here; the chosen company is read only when the access
        // button is pressed.
        select_empresas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        bt_acessar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showElemento(v);
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.alerta(SelecionarEmpresaActivity.this, e.getMessage(), true);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the screen through finish, which also closes the connection.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the companies for funcionario. An empty or null list clears the logged-in marker and
     * throws, and onCreate shows the message.
     */
    private void obterEmpresas() throws Exception {
        try {
            EmpresaDAO  empresaDAO = new EmpresaDAO(this, funcionario, con);
            empresas = empresaDAO.obterListaEmpresas(!verificaConexao.existeConexao());
            if (empresas == null || empresas.size() == 0) {
                empresaDAO.alterarInFuncionarioLogado(0, "N");
                throw new Exception("Não existe Unidade disponível para seu acesso.");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Acts only on a company with a positive local id. After synchronisation, a local or server id
     * of zero or less clears the logged-in marker and throws. Otherwise the company is marked as
     * logged in and HomeActivity opens with its local id.
     */
    public void showElemento(View view) throws Exception {
        Empresa empresa = (Empresa) select_empresas.getSelectedItem();
        if (empresa.getIdEmpresaLocal() > 0) {
            try {
                EmpresaDAO empresaDAO = new EmpresaDAO(this, funcionario, con);
                empresa = empresaDAO.sincronizarPrimeiroAcessoEmpresa(empresa);
                if (empresa.getIdEmpresaLocal() <= 0 || empresa.getIdEmpresa() <= 0) {
                    empresaDAO.alterarInFuncionarioLogado(0, "N");
                    throw new Exception("Não consegui localizar a Empresa.");
                } else {
                    empresaDAO.alterarInFuncionarioLogado(empresa.getIdEmpresaLocal(), "S");
                    Intent it = new Intent(getApplicationContext(), HomeActivity.class);
                    it.putExtra("ID_EMPRESA_LOCAL", empresa.getIdEmpresaLocal());
                    startActivity(it);
                    finish();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    @Override
    public void finish() {
        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);
        // The null check covers a declararVariaveis failure before the connection was opened.
        if (con != null) {
            connectBanco.fecharConexao(con);
        }
        super.finish();
    }

    // The system can destroy the screen without finish(), e.g. on rotation.
    @Override
    protected void onDestroy() {
        if (con != null) connectBanco.fecharConexao(con);
        super.onDestroy();
    }

    /**
     * Creates the placeholder Funcionario that onCreate fills with the intent id, and the
     * VerificaConexao that obterEmpresas needs, before the connection is opened; any failure is
     * rethrown unchanged.
     */
    private void declararVariaveis() throws Exception {
        try {
            funcionario = new Funcionario();
            verificaConexao = new VerificaConexao(this);
            bt_acessar = (ImageButton) findViewById(R.id.bt_acessar);
            select_empresas = (Spinner) findViewById(R.id.select_empresas);
            connectBanco = new ConnectBanco(this);
            con = connectBanco.abrirConexao();
        } catch (Exception e) {
            throw e;
        }
    }
}
