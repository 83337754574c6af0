/*
 * Signs a user in at startup. When a network is available it checks the credentials with the
 * server, and when not it checks them against employee records stored locally. It then opens the
 * home screen for a single or remembered company, or the company picker when there are several.
 * onCreate binds the views and opens the shared database connection before verificarEmpresaLogada,
 * which runs acessar automatically when a remembered company exists. acessar sends the login
 * parameters through ConexaoXPAsyncTask and waits for the result, then reads the first line of the
 * downloaded load file and stores the employee and companies; acessoOffLine is the fallback path.
 * The connection is closed in finish and onDestroy.
 */
package seldalia.xprocessmobileservico.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.empresa.EmpresaDAO;
import seldalia.xprocessmobileservico.dao.funcionario.FuncionarioDAO;
import seldalia.xprocessmobileservico.integracao.ConexaoXPAsyncTask;
import seldalia.xprocessmobileservico.integracao.RetornoConexao;
import seldalia.xprocessmobileservico.integracao.URLConexao;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Funcionario;
import seldalia.xprocessmobileservico.util.Permissoes;
import seldalia.xprocessmobileservico.util.TelephonyInfo;
import seldalia.xprocessmobileservico.util.Util;
import seldalia.xprocessmobileservico.util.VerificaConexao;

public class LoginActivity extends AppCompatActivity {

    /**
     * Database connection opened in declararVariaveis and shared with every DAO this screen
     * creates; it stays open until finish or onDestroy.
     */
    private SQLiteDatabase con;
    private ConnectBanco connectBanco;
    private VerificaConexao verificaConexao;
    private ImageButton bt_acessar, bt_fechar;
    /**
     * Remembered company: while its local id is above zero, acessar reuses the stored login and
     * password, and both login paths skip the company picker. removerFuncionarioLogado replaces it
     * with a new Empresa.
     */
    private Empresa empresaLogada;
    private EditText txt_login, txt_senha;
    private TextView txt_versao_login;
    /**
     * Set in declararVariaveis to the app files directory plus "/integracao/"; the load file name
     * (which starts with "/") is appended to it when the file is read and deleted.
     */
    private String diretorioApp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stays empty if the package lookup fails, and then the version label keeps its layout
        // text.
        String versao = "";
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            versao = "XP Serviço - Versão " + packageInfo.versionName;
        } catch (Exception e) { }

        try {
            // declararVariaveis must run first, because the automatic login inside
            // verificarEmpresaLogada uses the views and con.
            declararVariaveis();
            verificarEmpresaLogada();
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(this, "Erro. " + e.getMessage(), false);
        }

        // Runs after the automatic login attempt, so it still executes even when that attempt has
        // already called finish.
        if (versao.trim().length() > 0) {
            txt_versao_login.setText(versao);
        }
        Permissoes.verificarPermissao(this);
        txt_senha.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts the login; returning true consumes it, while
                // other keys and key-up events return false and reach the field normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    try {
                        acessar();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.alerta(LoginActivity.this, "Erro ao autenticar. " + e.getMessage(), false);
                    }
                    return true;
                }
                return false;
            }
        });
        bt_acessar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    acessar();
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.alerta(LoginActivity.this, "Erro ao autenticar. " + e.getMessage(), false);
                }
            }
        });
        bt_fechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish is overridden below, so closing here also plays the exit animation and
                // closes the database connection.
                LoginActivity.this.finish();
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void acessar() throws Exception {
        boolean boAtualizacao, boConectado;
        Parametros parametros;
        BufferedReader br;
        String linha, senhaConexao;
        Intent it;
        try {
            tratarLoginAcesso();
            // Without permissions no login is attempted: the dialog cannot be dismissed except by
            // OK, which asks for the permissions again, and the user must press access once more.
            if (!Permissoes.isPermissaoLiberada(this)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Preciso que libere as permissões para continuarmos");
                builder.setCancelable(false);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Permissoes.verificarPermissao(LoginActivity.this);
                    }
                });
                builder.show();
            } else {
                FuncionarioDAO funcionarioDAO = new FuncionarioDAO(con);
                // For a remembered company the fields are overwritten with the stored login and
                // password of its employee, so the empty-field check below passes without typing.
                if (empresaLogada.getIdEmpresaLocal() > 0) {
                    Funcionario funcionario = funcionarioDAO.obterFuncionario(empresaLogada.getIdFuncionarioLocal());
                    txt_login.setText(funcionario.getDsLogin());
                    txt_senha.setText(funcionario.getDsSenha());
                }
                if ((txt_login.getText().toString().trim().length() == 0) || (txt_senha.getText().toString().trim().length() == 0)) {
                    Util.alerta(this, "Informe o Login e Senha", false);
                } else {
                    // A stored login already holds the hashed password
                    if (empresaLogada.getIdEmpresaLocal() > 0) {
                        senhaConexao = txt_senha.getText().toString();
                    } else {
                        senhaConexao = Util.md5(txt_senha.getText().toString());
                    }
                    verificaConexao = new VerificaConexao(this);
                    // With no network detected, the server is skipped entirely and only the local
                    // records are checked.
                    if (verificaConexao.existeConexao()) {
                        // Start by assuming an online success with no update needed; the server
                        // reply and the load file below can change both flags.
                        boConectado = true;
                        boAtualizacao = false;
                        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
                        parametros = new Parametros();
                        parametros.setInCompactado("S");
                        parametros.setDsLogin(txt_login.getText().toString());
                        parametros.setDsSenha(senhaConexao);
                        // Device identifier: with a device id, SIM1's id gets the "C_" prefix. If
                        // SIM1's id is null, that first value is replaced by SIM2's id on dual-SIM
                        // phones, otherwise by ANDROID_ID. Without a device id, ANDROID_ID gets
                        // the "T_" prefix.
                        if (telephonyManager.getDeviceId() != null) {
                            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
                            parametros.setImei("C_" + telephonyInfo.getImeiSIM1());
                            if (telephonyInfo.getImeiSIM1() == null) {
                                if (telephonyInfo.isDualSIM() && telephonyInfo.getImeiSIM2() != null) {
                                    parametros.setImei("C_" + telephonyInfo.getImeiSIM2());
                                } else {
                                    parametros.setImei("C_" + Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                                }
                            }
                        } else {
                            parametros.setImei("T_" + Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                        }
                        parametros.setDsVersaoAndroid(Build.VERSION.RELEASE);
                        parametros.setDsModeloAparelho(Build.MODEL);
                        parametros.setDsVersaoApp(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                        parametros.setNrVersaoCodeApp(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                        parametros.setMensagemThread("Verificando autenticação");
                        // The server reply is expected in this file under diretorioApp; it is read
                        // after the request and deleted once its companies are imported.
                        parametros.setNmArquivoCarga("/SELDALIA_CARGA_LOGIN.txt");
                        // The URL is built from the parameters as they stand, so every setter
                        // above must run before this call.
                        parametros.setUrl(URLConexao.montarURLConexao("LOGIN", parametros));
                        // AsyncTask.get waits for the request to finish, so the checks below
                        // always see the completed RetornoConexao.
                        AsyncTask<Void, Void, RetornoConexao> task = new ConexaoXPAsyncTask(this, parametros).execute();
                        // Non-empty replies starting with "ERRO" are sorted by text. One
                        // containing "Verifique sua Internet" sets boConectado false for the
                        // offline fallback. Otherwise "Login/Senha" clears the remembered login,
                        // "ATUALIZACAO NECESSARIA" shows the update dialog and stops, and any
                        // other error is thrown. For example, "ERRO Login/Senha ..." clears the
                        // marker and is then thrown.
                        if (task.get().getRetorno().toString().trim().length() > 0 && task.get().getRetorno().toString().startsWith("ERRO")) {
                            if (task.get().getRetorno().toString().indexOf("Verifique sua Internet") == -1) {
                                txt_senha.setText("");
                                boConectado = true;
                                if (task.get().getRetorno().toString().indexOf("Login/Senha") != -1) {
                                    removerFuncionarioLogado();
                                }
                                if (task.get().getRetorno().toString().indexOf("ATUALIZACAO NECESSARIA") >= 0) {
                                    boAtualizacao = true;
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setMessage("Atualização da Aplicação Necessária");
                                    builder.setCancelable(false);
                                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Intent it = new Intent(Intent.ACTION_VIEW);
                                                it.setData(Uri.parse("market://details?id=seldalia.xprocessmobileservico"));
                                                startActivity(it);
                                            } catch (Exception e2) {
                                                Util.alerta(LoginActivity.this, e2.getMessage(), false);
                                            }
                                        }
                                    });
                                    builder.show();
                                } else {
                                    throw new Exception(task.get().getRetorno().toString());
                                }
                            } else {
                                boConectado = false;
                                boAtualizacao = false;
                            }
                        }
                        // The load file is read only after a usable reply. Its first line carries
                        // either an error or update marker, or the text stored below as the
                        // employee name.
                        if (boConectado && !boAtualizacao) {
                            try {
                                br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + parametros.getNmArquivoCarga()), "ISO-8859-1"));
                                linha = br.readLine();
                            } catch (Exception e) {
                                // Any failure to open or read the file is replaced by this message
                                // naming the file.
                                throw new Exception("Não encontrei o " + parametros.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
                            }
                            linha = linha.split("\n")[0];
                            br.close();
                            // The load file can also demand an update; this is checked before any
                            // error text so that the update dialog wins.
                            if (linha.indexOf("ATUALIZACAO NECESSARIA") >= 0) {
                                boAtualizacao = true;
                                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage("Atualização da Aplicação Necessária");
                                builder.setCancelable(false);
                                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent it = new Intent(Intent.ACTION_VIEW);
                                            it.setData(Uri.parse("market://details?id=seldalia.xprocessmobileservico"));
                                            startActivity(it);
                                        } catch (Exception e2) {
                                            Util.alerta(LoginActivity.this, e2.getMessage(), false);
                                        }
                                    }
                                });
                                builder.show();
                            } else if (linha.startsWith("ERRO")) {
                                // A file error that mentions the Internet falls through to offline
                                // access; any other file error is thrown after clearing the
                                // password.
                                if (linha.indexOf("Verifique sua Internet") == -1) {
                                    txt_senha.setText("");
                                    throw new Exception(linha);
                                }
                                boConectado = false;
                            }
                            if (boConectado && !boAtualizacao) {
                                int idFuncionario = 0;
                                int idEmpresa = 0;
                                // Looks up the employee by login with an empty password, then
                                // overwrites login, password and name. The record returned by
                                // adicionarAlterarFuncionario is kept, so its local id is the one
                                // used by the company import and the picker.
                                Funcionario funcionario = funcionarioDAO.obterFuncionario(txt_login.getText().toString(), "");
                                funcionario.setDsLogin(txt_login.getText().toString());
                                funcionario.setDsSenha(senhaConexao);
                                funcionario.setNmFuncionario(linha);
                                funcionario = funcionarioDAO.adicionarAlterarFuncionario(funcionario);
                                EmpresaDAO empresaDAO = new EmpresaDAO(this, funcionario, con);
                                // alimentarEmpresas imports the companies from the load file. The
                                // file is deleted whatever the outcome, and any deletion error is
                                // ignored.
                                boolean boDadosOk = empresaDAO.alimentarEmpresas(parametros.getNmArquivoCarga());
                                try {
                                    Util.excluirArquivo(diretorioApp + parametros.getNmArquivoCarga());
                                } catch (Exception e) { }
                                if (!boDadosOk) {
                                    removerFuncionarioLogado();
                                    throw new Exception("Não existe Empresa disponível para seu acesso.");
                                } else {
                                    ArrayList empresas = empresaDAO.obterEmpresas(false);
                                    // Goes straight home when exactly one company came back or a
                                    // company is remembered, and the remembered one takes
                                    // precedence. For example, three companies and no remembered
                                    // one send the user to SelecionarEmpresaActivity.
                                    if ((empresas != null && empresas.size() == 1) || empresaLogada.getIdEmpresaLocal() > 0) {
                                        Empresa empresa;
                                        if (empresaLogada.getIdEmpresaLocal() > 0) {
                                            empresa = empresaDAO.sincronizarPrimeiroAcessoEmpresa(empresaLogada);
                                        } else {
                                            empresa = empresaDAO.sincronizarPrimeiroAcessoEmpresa((Empresa)empresas.get(0));
                                        }
                                        // A zero server id after synchronisation means the company
                                        // was not found, and the login stops here.
                                        if (empresa.getIdEmpresa() == 0) {
                                            txt_senha.setText("");
                                            throw new Exception("Não consegui localizar a Empresa.");
                                        } else {
                                            idEmpresa = empresa.getIdEmpresaLocal();
                                            // Marks this company as logged in, so the next start
                                            // finds it through obterEmpresaLogada and signs in
                                            // automatically.
                                            empresaDAO.alterarInFuncionarioLogado(idEmpresa, "S");
                                            it = new Intent(getApplicationContext(), HomeActivity.class);
                                            it.putExtra("ID_EMPRESA_LOCAL", idEmpresa);
                                            startActivity(it);
                                            finish();
                                        }
                                    } else {
                                        idFuncionario = funcionario.getIdFuncionarioLocal();
                                        it = new Intent(getApplicationContext(), SelecionarEmpresaActivity.class);
                                        it.putExtra("ID_FUNCIONARIO_LOCAL", idFuncionario);
                                        startActivity(it);
                                        finish();
                                    }
                                }
                            }
                        }
                        // Reached after a network error reported by the server or by the load
                        // file; the same typed credentials are then checked locally.
                        if (!boConectado && !boAtualizacao) {
                            acessoOffLine(funcionarioDAO, senhaConexao);
                        }
                    } else {
                        acessoOffLine(funcionarioDAO, senhaConexao);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a permission-free login error, clears the remembered login;
            // the stack trace is printed here and callers only get the message.
            removerFuncionarioLogado();
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            // Clears the password on every path, including a successful login that has already
            // started the next screen.
            txt_senha.setText("");
        }
    }

    /**
     * Clears the logged-in marker in storage (company 0, "N") and replaces the in-memory
     * remembered company, so a failed login does not repeat automatically on the next start.
     */
    private void removerFuncionarioLogado() throws Exception {
        new EmpresaDAO(this, null, con).alterarInFuncionarioLogado(0, "N");
        empresaLogada = new Empresa();
    }

    /**
     * Matches the login and the password (hashed, or as stored for a remembered company) against
     * the local employee table; a local id of zero or less means no match. It then routes with the
     * same rules as the online path, except that a remembered company is used as is, with no
     * synchronisation.
     */
    private void acessoOffLine(FuncionarioDAO pvFuncionarioDAO, String pvSenhaConexao) throws Exception {
        Intent it;
        Empresa empresa;
        Funcionario funcionario = pvFuncionarioDAO.obterFuncionario(txt_login.getText().toString(), pvSenhaConexao);
        if (funcionario.getIdFuncionarioLocal() <= 0) {
            removerFuncionarioLogado();
            throw new Exception("Login/Senha inválidos.");
        } else {
            EmpresaDAO empresaDAO = new EmpresaDAO(this, funcionario, con);
            // The true flag asks the DAO for the company list used when offline; an empty or null
            // list ends the login.
            ArrayList empresas = empresaDAO.obterEmpresas(true);
            if (empresas == null || empresas.size() <= 0) {
                removerFuncionarioLogado();
                throw new Exception("Não existe Empresa disponível para seu acesso.");
            } else {
                if (empresas.size() == 1 || empresaLogada.getIdEmpresaLocal() > 0) {
                    if (empresaLogada.getIdEmpresaLocal() > 0) {
                        empresa = empresaLogada;
                    } else {
                        empresa = (Empresa) empresas.get(0);
                    }
                    it = new Intent(getApplicationContext(), HomeActivity.class);
                    it.putExtra("ID_EMPRESA_LOCAL", empresa.getIdEmpresaLocal());
                    startActivity(it);
                    finish();
                } else {
                    it = new Intent(getApplicationContext(), SelecionarEmpresaActivity.class);
                    it.putExtra("ID_FUNCIONARIO_LOCAL", funcionario.getIdFuncionarioLocal());
                    startActivity(it);
                    finish();
                }
            }
        }
    }

    /**
     * Binds the views, sets the integration directory and opens the connection. Any failure is
     * rethrown unchanged to onCreate, which shows it as an alert.
     */
    private void declararVariaveis() throws Exception {
        try {
            bt_acessar = (ImageButton) findViewById(R.id.bt_acessar);
            bt_fechar = (ImageButton) findViewById(R.id.bt_fechar);
            txt_login = (EditText) findViewById(R.id.txt_login);
            txt_senha = (EditText) findViewById(R.id.txt_senha);
            txt_versao_login = (TextView) findViewById(R.id.txt_versao_login);
            diretorioApp = getFilesDir().getPath() + "/integracao/";
            connectBanco = new ConnectBanco(this);
            con = connectBanco.abrirConexao();
        } catch (Exception e) {
            throw e;
        }
    }

    private void tratarLoginAcesso() {
        // Lowercases and trims the login, runs it through retirarAcentos, and removes every space,
        // so the value sent to the server and matched locally is always in this form.
        txt_login.setText(Util.retirarAcentos(txt_login.getText().toString().toLowerCase().trim()).replaceAll(" ", ""));
    }

    @Override
    protected void onResume() {
        // An intent carrying EXIT=true closes this screen instead of showing it;
        // verificarEmpresaLogada also skips the automatic login for such intents.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        super.onResume();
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

    private void verificarEmpresaLogada() throws Exception {
        try {
            if (!getIntent().getBooleanExtra("EXIT", false)) {
                // obterEmpresaLogada is read only when not exiting; a company with a local id
                // above zero triggers acessar right away, and its errors reach the onCreate alert.
                empresaLogada = new EmpresaDAO(this, null, con).obterEmpresaLogada();
                if (empresaLogada != null && empresaLogada.getIdEmpresaLocal() > 0) {
                    acessar();
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
