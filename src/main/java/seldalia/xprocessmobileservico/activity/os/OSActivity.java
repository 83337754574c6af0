/*
 * Lists service orders stored in a local SQLite database for the company passed in the intent,
 * filtered by a search text and by the selected order type and service. The user can open an
 * order, view its information or entity photo, or send pending data to the server. onCreate reads
 * the company, then declararVariaveis opens one database connection that ServicoDAO and both OSs
 * objects share. Every refresh goes through alimentarLista, which reads the search text and the
 * two spinner selections. The connection is closed in finish or onDestroy.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.servico.ServicoDAO;
import seldalia.xprocessmobileservico.integracao.os.OSs;
import seldalia.xprocessmobileservico.listas.AdapterOS;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.model.Servico;
import seldalia.xprocessmobileservico.model.TipoOS;
import seldalia.xprocessmobileservico.spinner.AdapterServico;
import seldalia.xprocessmobileservico.spinner.AdapterTipoOS;
import seldalia.xprocessmobileservico.util.AutoCompleteAdapter;
import seldalia.xprocessmobileservico.util.Util;

public class OSActivity extends AppCompatActivity {

    private ArrayList<OS> oss;
    private ServicoDAO servicoDAO;
    private Empresa empresa;
    private OSs oSsIntegracao;
    private OS osSelecionada;
    private ConnectBanco connectBanco;
    /**
     * Opened once in declararVariaveis and handed to servicoDAO, oSsIntegracao and each OSs built
     * for a full sync, so all of them read and write through the same connection.
     */
    private SQLiteDatabase con;
    private ListView lvOSs;
    private FloatingActionButton fabSincronizarOS;
    private AutoCompleteTextView txPesquisaOS;
    private ImageButton ibPesquisar;
    private ArrayList<TipoOS> tipoOSs;
    private ArrayList<Servico> servicos;
    private Spinner sOsTipoOs;
    private Spinner sOsServico;
    /**
     * Starts as an empty TipoOS so alimentarLista can read its description before the user picks a
     * type. alimentarCombos calls trim() on that description, so it relies on it not being null.
     */
    private TipoOS tipoOSSelecionado = new TipoOS();
    private Servico servicoSelecionado = new Servico();


    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_os);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The company decides which records the DAO and integration objects work with. If the cast
        // fails, the alert is shown and empresa stays null, and it is passed on to those objects
        // as it is.
        if (getIntent().getExtras().containsKey("EMPRESA")) {//empresa selecionada
            try {
                empresa = (Empresa) getIntent().getSerializableExtra("EMPRESA");
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(OSActivity.this, e.getMessage(), true);
            }
        }
        // The order matters: declararVariaveis creates servicoDAO and looks up the views that the
        // three loaders use. The first failure skips the remaining loads and shows a single alert.
        try {
            declararVariaveis();
            alimentarLista();
            alimentarAutoComplete();
            alimentarCombos();
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(OSActivity.this, e.getMessage(), true);
        }
        lvOSs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                osSelecionada = (OS) parent.getItemAtPosition(position);
                irParaOS();
            }
        });
        lvOSs.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                                                 @Override
                                                 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                                     AdapterView.AdapterContextMenuInfo index = (AdapterView.AdapterContextMenuInfo) menuInfo;
                                                     // Stores the long-pressed order in osSelecionada so
                                                     // onContextItemSelected, which only receives the
                                                     // menu item, acts on it. The sync entry is added
                                                     // only when that order has a pending
                                                     // synchronization.
                                                     osSelecionada = (OS) lvOSs.getItemAtPosition(index.position);
                                                     menu.add("Ir para OS");
                                                     menu.add("Informações da OS");
                                                     menu.add("Foto Entidade");
                                                     if (osSelecionada.isSincronizacaoPendente()) {
                                                         menu.add("Sincronizar esta OS");
                                                     }
                                                 }
                                             }
        );
        // Full sync builds a new OSs whose Parametros carry the company and employee ids, unlike
        // oSsIntegracao, which gets empty Parametros. On success it reloads the list, autocomplete
        // and spinners so newly received data shows.
        fabSincronizarOS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alerta = new AlertDialog.Builder(OSActivity.this);
                alerta.setMessage("Deseja sincronizar?");
                alerta.setNegativeButton("Não", null);
                alerta.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Parametros pr = new Parametros();
                            pr.setIdEmpresa(empresa.getIdEmpresa());
                            pr.setIdfuncionario(empresa.getIdFuncionario());
                            OSs osSinc = new OSs(OSActivity.this, empresa, pr,con);
                            osSinc.sincronicarOSs();
                            Toast.makeText(OSActivity.this, "Sincronizado com sucesso.", Toast.LENGTH_SHORT).show();
                            alimentarLista();
                            alimentarAutoComplete();
                            alimentarCombos();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.alerta(OSActivity.this, e.getMessage(), false);
                        }
                    }
                });
                alerta.show();
            }
        });
        txPesquisaOS.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to ACTION_DOWN of Enter, so one key press does not run the query
                // twice, once for the press and once for the release. Returning true consumes the
                // key; on failure or any other key, false lets normal text handling go on.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER) {
                    try {
                        alimentarLista();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.alerta(OSActivity.this, e.getMessage(), true);
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });
        ibPesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    alimentarLista();
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.alerta(OSActivity.this, e.getMessage(), true);

                }
            }
        });
        // Each spinner change stores the chosen item and requeries, so the list always matches the
        // current text and both selections.
        sOsTipoOs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tipoOSSelecionado = (TipoOS) parent.getItemAtPosition(position);
                try {
                    alimentarLista();
                } catch (Exception e) {
                    Util.alerta(OSActivity.this, e.getMessage(), true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sOsServico.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                servicoSelecionado = (Servico) parent.getItemAtPosition(position);
                try {
                    alimentarLista();
                } catch (Exception e) {
                    Util.alerta(OSActivity.this, e.getMessage(), true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Opens the service screen for osSelecionada and passes the company and the order as extras.
     * The same extras are used for the information and photo screens.
     */
    private void irParaOS() {
        Intent tl = new Intent(getApplicationContext(), OSServicoActivity.class);
        tl.putExtra("EMPRESA", empresa);
        tl.putExtra("OS", osSelecionada);
        startActivity(tl);
    }

    /**
     * Items are matched by their title text, so these strings must equal the ones added in the
     * context-menu listener. The method returns true for every item, including titles it does not
     * match.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if ("Ir para OS".equals(item.getTitle())) {
            irParaOS();
        } else if ("Sincronizar esta OS".equals(item.getTitle())) {
            AlertDialog.Builder alerta = new AlertDialog.Builder(OSActivity.this);
            alerta.setCancelable(false);
            alerta.setMessage("Confirma a sincronização da OS " + osSelecionada.getNrOs() + "?");
            alerta.setNegativeButton("Não", null);
            alerta.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // enviarOSsGson returns an error text, and a non-blank result is thrown so
                        // the image, entity photo and equipment uploads are skipped and the
                        // message is shown. For example, " " trims to length 0 and counts as
                        // success. The uploads run in this order, all for the same local order id.
                        String retorno = oSsIntegracao.enviarOSsGson(osSelecionada.getIdOsLocal());
                        if (retorno.trim().length() > 0) {
                            throw new Exception(retorno);
                        }
                        oSsIntegracao.enviarImagensPendentes(osSelecionada.getIdOsLocal());
                        oSsIntegracao.enviarFotoEntidadePendentes(osSelecionada.getIdOsLocal());
                        oSsIntegracao.enviarAlteracaoEquipamento(osSelecionada.getIdOsLocal());
                        Toast.makeText(OSActivity.this, "OS " + osSelecionada.getNrOs() + " Enviada com Sucesso", Toast.LENGTH_SHORT).show();
                        alimentarLista();
                        alimentarAutoComplete();
                        alimentarCombos();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Util.alerta(OSActivity.this, ex.getMessage(), false);
                    }
                }
            });
            alerta.show();
        } else if ("Informações da OS".equals(item.getTitle())) {
            Intent tl = new Intent(getApplicationContext(), InformacoesOSActivity.class);
            tl.putExtra("EMPRESA", empresa);
            tl.putExtra("OS", osSelecionada);
            startActivity(tl);
        } else if ("Foto Entidade".equals(item.getTitle())) {
            Intent tl = new Intent(getApplicationContext(), OSFotoEntidadeActivity.class);
            tl.putExtra("EMPRESA", empresa);
            tl.putExtra("OS", osSelecionada);
            startActivity(tl);
        }
        return true;
    }

    /**
     * The connection is opened first because ServicoDAO and OSs take it in their constructors.
     * empresa must already be read from the intent, since both receive it here. Exceptions are
     * rethrown unchanged to onCreate.
     */
    private void declararVariaveis() throws Exception {
        try {
            connectBanco = new ConnectBanco(OSActivity.this);
            con = connectBanco.abrirConexao();
            lvOSs = (ListView) findViewById(R.id.lVOSs);
            fabSincronizarOS = (FloatingActionButton) findViewById(R.id.fabSincronizarOS);
            servicoDAO = new ServicoDAO(this, empresa,con);
            Parametros pr = new Parametros();
            oSsIntegracao = new OSs(OSActivity.this, empresa, pr, con);
            txPesquisaOS = (AutoCompleteTextView) findViewById(R.id.txPesquisaOS);
            ibPesquisar = (ImageButton) findViewById(R.id.ibPesquisar);
            sOsTipoOs = (Spinner) findViewById(R.id.sOsTipoOs);
            sOsServico = (Spinner) findViewById(R.id.sOsServico);
        } catch (Exception e) {
            throw e;
        }
    }

    private void alimentarLista() throws Exception {
        try {
            // The filter is the current search text plus the descriptions of the selected type and
            // service. A new AdapterOS replaces the old one on every call instead of updating it.
            oss = servicoDAO.obterOSs(txPesquisaOS.getText().toString(),tipoOSSelecionado.getDsTipoOS(),servicoSelecionado.getDsServico() );
            lvOSs.setAdapter(new AdapterOS(this, oss));
            // The adapter is still set when nothing is found, so earlier results disappear and
            // only the toast explains the empty list.
            if (oss == null || oss.size() == 0) {
                Toast.makeText(getApplicationContext(), "Nenhuma OS encontrada.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads when the screen comes back, so changes made in the order screens opened from here
     * are shown. onResume also runs right after onCreate, so the list is queried twice on first
     * display.
     */
    public void onResume(){
        try{
            alimentarLista();
        }catch (Exception e){
            Util.alerta(OSActivity.this,e.getMessage(),true);
        }
        super.onResume();
    }

    /**
     * The connection is closed here, or in onDestroy when the system destroys the screen without
     * finish(), and only if it was opened.
     */
    public void finish() {
        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);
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
     * Fills the search field's suggestions with client names from the DAO. Unlike the other
     * loaders, it catches its own errors and shows the alert itself, so a failure here does not
     * stop alimentarCombos from running.
     */
    private void alimentarAutoComplete() throws Exception {
        try {
            ArrayList<String> listaCliente = servicoDAO.obterListaClienteAutocomplete();
            txPesquisaOS.setAdapter(new AutoCompleteAdapter(OSActivity.this, listaCliente));
        } catch (Exception ex) {
            Util.alerta(OSActivity.this, ex.getMessage(), false);
        }
    }

    /**
     * Returns the index of the first type whose description equals dsTipoOS, or 0 when none
     * matches. For example, with the list [A, B, C], "B" gives 1 and "D" falls back to 0, the
     * first item.
     */
    private int posicaoSelecaoTipoOS(String dsTipoOS) throws Exception {
        int posicao = 0;
        for (int i = 0; i < tipoOSs.size(); i++) {
            if (dsTipoOS.equals(tipoOSs.get(i).getDsTipoOS())) {
                posicao = i;
                break;
            }
        }
        return posicao;
    }

    /**
     * Same lookup for services: the first index whose description equals dsServico, otherwise 0.
     * With the list [X, Y], "Y" gives 1 and an unknown description gives 0.
     */
    private int posicaoSelecaoServico(String dsServico) throws Exception{
        int posicao = 0;
        for (int i = 0; i < servicos.size(); i++) {
            if (dsServico.equals(servicos.get(i).getDsServico())) {
                posicao = i;
                break;
            }
        }
        return posicao;
    }


    /**
     * Rebuilds both spinners from the database, for example after a sync, and restores the earlier
     * choice by matching its description, because the lists hold new objects. A blank description
     * means nothing was chosen yet, so the spinner keeps its default first position.
     */
    private void alimentarCombos() throws Exception {
        try {
            tipoOSs = servicoDAO.obterTipoOSs();
            sOsTipoOs.setAdapter(new AdapterTipoOS(this, tipoOSs));
            if (tipoOSSelecionado.getDsTipoOS().trim().length() > 0) {
                sOsTipoOs.setSelection(posicaoSelecaoTipoOS(tipoOSSelecionado.getDsTipoOS()));
            }
            servicos = servicoDAO.obterServicos();
            sOsServico.setAdapter(new AdapterServico(this,servicos));
            if (servicoSelecionado.getDsServico().trim().length() > 0) {
                sOsServico.setSelection(posicaoSelecaoServico(servicoSelecionado.getDsServico()));
            }
        } catch (Exception ex) {
            throw ex;
        }
    }
}
