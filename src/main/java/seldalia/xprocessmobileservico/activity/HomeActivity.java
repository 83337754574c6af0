/*
 * Main menu shown after login. It opens the local SQLite database, loads the company whose local
 * id arrives in the launching intent and the employee linked to it, and shows their names and the
 * app version. Buttons open the service-order screen, run a full data sync after confirmation, log
 * out, or exit. The single connection opened in declararVariaveis is shared by the DAOs and the
 * sync, and it is closed in finish or onDestroy. onResume reloads the company, so it depends on
 * the DAO and employee that onCreate loaded.
 */
package seldalia.xprocessmobileservico.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.activity.os.OSActivity;
import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.empresa.EmpresaDAO;
import seldalia.xprocessmobileservico.dao.funcionario.FuncionarioDAO;
import seldalia.xprocessmobileservico.integracao.SincronizarDados;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Funcionario;
import seldalia.xprocessmobileservico.util.Util;
import seldalia.xprocessmobileservico.util.VerificaConexao;

public class HomeActivity extends AppCompatActivity {

    private ImageButton imgButtonSairHome, imgButtonServicoHome, imgButtonSincronizarHome, imgButtonLogoutHome;
    private TextView txt_nm_funcionario_home, txt_empresa_home, txt_versao_home;
    private ImageView ivMarcaSeldaLiaHome;

    /**
     * Opened once in declararVariaveis and passed to both DAOs and to SincronizarDados, so closing
     * it ends all database access from this screen.
     */
    private ConnectBanco connectBanco;
    private SQLiteDatabase con;

    private Empresa empresa;
    private EmpresaDAO empresaDAO;

    private FuncionarioDAO funcionarioDAO;
    private Funcionario funcionario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Stays empty if the package lookup fails, and the version label and logo are then left as
        // the layout defines them.
        String versaoApp = "";

        try {
            versaoApp = "XP Serviço - Versão " + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // Must run first: it finds the views and creates the empty Empresa and the connection
            // that every later step uses.
            declararVariaveis();
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), true);
        }


        if (versaoApp.trim().length() > 0) {
            txt_versao_home.setText(versaoApp);
            // A version name containing BETA, e.g. "XP Serviço - Versão 1.2-BETA", swaps in the
            // beta logo. Any other name keeps the default image.
            if(versaoApp.indexOf("BETA") != -1) {
                ivMarcaSeldaLiaHome.setImageResource(R.drawable.marca_seldalia_md_versao_beta);
            }
        }

        Bundle bd = getIntent().getExtras();
        // Without this extra the company is not loaded and empresaDAO and funcionarioDAO stay
        // unset.
        if (bd.containsKey("ID_EMPRESA_LOCAL")) {
            try {
                // The empty Empresa only carries the local id at this point. obterEmpresa then
                // replaces it with the stored record, and that record's local employee id selects
                // the Funcionario.
                empresa.setIdEmpresaLocal(bd.getInt("ID_EMPRESA_LOCAL"));
                empresaDAO = new EmpresaDAO(this, funcionario, con);
                funcionarioDAO = new FuncionarioDAO(con);

                empresa = empresaDAO.obterEmpresa(empresa.getIdEmpresaLocal());
                funcionario = funcionarioDAO.obterFuncionario(empresa.getIdFuncionarioLocal());

                txt_empresa_home.setText(empresa.getNmEmpresa());
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(HomeActivity.this, e.getMessage(), true);
            }
        }

        // Verifica os arquivos de imagem no armazenamento de mídia do aplicativo
        Util.verificarNoMediaArquivosImagens(getFilesDir().getPath());

        imgButtonSairHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sair();
            }
        });

        imgButtonServicoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current Empresa object as an extra, so the service-order screen gets
                // the record as last loaded or reloaded in onResume.
                Intent intentOS = new Intent(getApplicationContext(), OSActivity.class);
                intentOS.putExtra("EMPRESA", empresa);
                startActivity(intentOS);
            }
        });

        imgButtonSincronizarHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder aldBuilder = new AlertDialog.Builder(HomeActivity.this);
                aldBuilder.setTitle("Sincronização de dados");
                aldBuilder.setMessage("Deseja Sincronizar todos os dados?\nEsta operação poderá demorar um pouco.");
                aldBuilder.setCancelable(false);
                aldBuilder.setNegativeButton("Não", null);
                aldBuilder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            VerificaConexao verificaConexao = new VerificaConexao(HomeActivity.this);
                            // A missing connection is turned into an exception, so it reaches the
                            // same alert as sync failures, after the generic error prefix.
                            if (verificaConexao.existeConexao()) {

                                // The sync uses the company's server-side ids, not the local ids
                                // used for the SQLite lookups.
                                Parametros parametros = new Parametros();
                                parametros.setIdEmpresa(empresa.getIdEmpresa());
                                parametros.setIdVendedor(empresa.getIdVendedor());
                                parametros.setIdfuncionario(empresa.getIdFuncionario());

                                SincronizarDados sincronizarDados = new SincronizarDados(parametros, HomeActivity.this, empresa, con);
                                String mensagem = sincronizarDados.sincronizar();

                                // Called directly, outside the lifecycle, to reload the company
                                // from the database after the sync may have rewritten it.
                                onResume();

                                // An empty or all-blank result from the sync shows no dialog.
                                if(mensagem.trim().length() > 0) {
                                    AlertDialog.Builder aldMensagens = new AlertDialog.Builder(HomeActivity.this);
                                    aldMensagens.setTitle("Sincronizar Dados");
                                    aldMensagens.setCancelable(false);
                                    aldMensagens.setMessage(mensagem);
                                    aldMensagens.setNeutralButton("OK", null);
                                    aldMensagens.show();
                                }
                            } else {
                                throw new Exception("Verifique se está conectado a Internet.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.alerta(HomeActivity.this, "Houve um erro ao Sincronizar os Dados. "+e.getMessage(), false);
                        }
                    }
                });
                aldBuilder.show();

            }
        });

        imgButtonLogoutHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder aldBuilder = new AlertDialog.Builder(HomeActivity.this);
                aldBuilder.setMessage("Deseja fazer Logout?");
                aldBuilder.setNegativeButton("Não", null);
                aldBuilder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            // Writes "N" to the company's logged-in flag before going back.
                            // CLEAR_TOP then brings LoginActivity to the front and removes the
                            // activities above it. If the write fails, the screen stays open and
                            // the error is shown.
                            empresaDAO.alterarInFuncionarioLogado(empresa.getIdEmpresaLocal(), "N");
                            Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                            intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentLogin);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.alerta(HomeActivity.this, e.getMessage(), false);
                        }
                    }
                });
                aldBuilder.show();
            }
        });
    }

    /**
     * Shared by the exit button and the back key, so back always asks for confirmation instead of
     * closing the screen.
     */
    private void sair() {
        AlertDialog.Builder aldBuilder = new AlertDialog.Builder(HomeActivity.this);
        aldBuilder.setMessage("Deseja Sair?");
        aldBuilder.setNegativeButton("Não", null);
        aldBuilder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intentSair = new Intent(getApplicationContext(), LoginActivity.class);
                // Unlike logout, this sends EXIT=true to LoginActivity and leaves the logged-in
                // flag unchanged.
                intentSair.putExtra("EXIT", true);
                intentSair.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentSair);
                finish();
            }
        });
        aldBuilder.show();
    }

    @Override
    public void onBackPressed() {
        sair();
    }

    @Override
    public void onResume() {
        // Reloads only the company. funcionario keeps the object loaded in onCreate, so the name
        // shown comes from that load.
        try {
            empresa = empresaDAO.obterEmpresa(empresa.getIdEmpresaLocal());
            txt_nm_funcionario_home.setText(funcionario.getNmFuncionario());
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(HomeActivity.this, e.getMessage(), false);
        }

        super.onResume();
    }

    @Override
    public void finish() {
        // Sets the transition animations used when this screen closes.
        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);

        // Closes the shared connection on each path that calls finish: exit, logout and the switch
        // to login.
        if (con != null) connectBanco.fecharConexao(con);

        super.finish();
    }

    // The system can destroy the screen without finish(), e.g. on rotation.
    @Override
    protected void onDestroy() {
        if (con != null) connectBanco.fecharConexao(con);
        super.onDestroy();
    }

    /**
     * Any failure is rethrown to onCreate, which reports it. Views found before the failure stay
     * assigned.
     */
    private void declararVariaveis() throws Exception {
        try {
            txt_nm_funcionario_home = (TextView) findViewById(R.id.txt_nm_funcionario_home);
            txt_nm_funcionario_home.setTextColor(Color.WHITE);
            txt_empresa_home = (TextView) findViewById(R.id.txt_empresa_home);
            txt_empresa_home.setTextColor(Color.WHITE);
            txt_versao_home = (TextView) findViewById(R.id.txt_versao_home);

            imgButtonServicoHome = (ImageButton) findViewById(R.id.imgButtonServicoHome);
            imgButtonSincronizarHome = (ImageButton) findViewById(R.id.imgButtonSincronizarHome);
            imgButtonSairHome = (ImageButton) findViewById(R.id.imgButtonSairHome);
            imgButtonLogoutHome = (ImageButton) findViewById(R.id.imgButtonLogoutHome);
            ivMarcaSeldaLiaHome = (ImageView) findViewById(R.id.ivMarcaSeldaLiaHome);

            // Placeholder that onCreate fills with the local id from the intent before loading the
            // real record.
            empresa = new Empresa();

            connectBanco = new ConnectBanco(this);
            con = connectBanco.abrirConexao();
        } catch (Exception e) {
            throw e;
        }
    }
}
