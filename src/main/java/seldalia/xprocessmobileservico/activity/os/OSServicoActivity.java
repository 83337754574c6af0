/*
 * Shows the services of one service order and drives their execution: each service can be started,
 * finished with a technician note, replicated, deleted, re-noted or opened for images. The OS and
 * company arrive as serializable extras, and declararVariaveis opens one SQLite connection that is
 * handed to ServicoDAO. alimentarLista reloads the OS and its services whenever data changes or
 * the screen resumes. A tap, or the start/finish menu item, stores the row in osServicoSelecionado
 * and calls registrarOperacaoServico, which requests a location. onLocation then shows the start
 * or finish dialog for that same row and writes the result through registrarExecucao.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.servico.ServicoDAO;
import seldalia.xprocessmobileservico.listas.AdapterOSServico;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Localizacao;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.model.OSServico;
import seldalia.xprocessmobileservico.util.ILocation;
import seldalia.xprocessmobileservico.util.LocalizacaoDispositivo;
import seldalia.xprocessmobileservico.util.LocalizacaoDispositivoLocationAPI;
import seldalia.xprocessmobileservico.util.Util;

public class OSServicoActivity extends AppCompatActivity implements ILocation {

    private ConnectBanco connectBanco;
    /**
     * Opened once in declararVariaveis and given to ServicoDAO; the delete handler runs a
     * transaction on it, and finish and onDestroy close it.
     */
    private SQLiteDatabase con;
    private ServicoDAO servicoDAO;

    private OS os;
    /**
     * Row the next action applies to; the item click and the context menu set it before any
     * handler, dialog or onLocation reads it, so it must be assigned before
     * registrarOperacaoServico is called.
     */
    private OSServico osServicoSelecionado;
    private ArrayList<OSServico> osServicos;
    /**
     * Given to ServicoDAO and forwarded unchanged to the OS and equipment detail screens.
     */
    private Empresa empresa;

    private FloatingActionButton fabDadosOS;
    private FloatingActionButton fabDadosEquipamento;

    private ListView lvServicos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls here and in declararVariaveis, otherwise they
        // find no views.
        setContentView(R.layout.activity_osservico);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        // A failed cast or deserialization only raises an alert and leaves the field null;
        // onCreate continues.
        if (extras.containsKey("EMPRESA")) {
            try {
                empresa = (Empresa) getIntent().getSerializableExtra("EMPRESA");
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }

        if (extras.containsKey("OS")) {
            try {
                os = (OS) getIntent().getSerializableExtra("OS");
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }

        // Title is built from the OS number and entity name, e.g. nrOs 1520 gives "OS 1520 - "
        // followed by the entity name.
        toolbar.setTitle("OS " + os.getNrOs() + " - " + os.getNmEntidade());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Must run first: servicoDAO, lvServicos and both FABs used below are assigned there.
            declararVariaveis();

            //Se é uma nova OS ele indica na OS que já foi aberta, no outro acesso não será mais nova.
            if ("S".equals(os.getInNovaOs())) {
                // The stored flag is changed before alimentarLista reloads os from the database,
                // so the reloaded copy also carries N.
                servicoDAO.alterarInNovaOs(os.getIdOsLocal(), "N");
                os.setInNovaOs("N");
            }

            //Se existe equipamento liberará o FAB de dados do equipamento
            if (os.getIdEquipamentoLocal() > 0) {
                // With an id of zero or less the FAB keeps the visibility the layout gives it.
                fabDadosEquipamento.setVisibility(View.VISIBLE);
            }

            alimentarLista();
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), true);
        }

        lvServicos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap selects the row and goes straight to start/finish, or to replication when
                // the service is already finished.
                osServicoSelecionado = (OSServico) adapterView.getItemAtPosition(i);

                try {
                    registrarOperacaoServico();
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.alerta(OSServicoActivity.this, e.getMessage(), false);
                }
            }
        });

        lvServicos.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
                // The long-pressed row becomes the selection here, before onContextItemSelected
                // runs, so the chosen action applies to it.
                osServicoSelecionado = (OSServico) lvServicos.getItemAtPosition(info.position);

                // Items are added by title only; onContextItemSelected matches these exact
                // strings, so a title changed here must be changed there too.
                contextMenu.add("Imagens");

                // Trace: no start date gives "Iniciar Execução"; start set but no end gives
                // "Finalizar Execução"; both set gives "Criar Novo Serviço" instead.
                if (osServicoSelecionado.getDtInicioExecucao().trim().length() == 0 || osServicoSelecionado.getDtFimExecucao().trim().length() == 0) {
                    contextMenu.add((osServicoSelecionado.getDtInicioExecucao().trim().length() == 0 ? "Iniciar" : "Finalizar") + " Execução");
                } else {
                    contextMenu.add("Criar Novo Serviço");
                }

                // The note can be edited only on a finished service whose sync flag is not S.
                if (osServicoSelecionado.getDtFimExecucao().trim().length() > 0 && !"S".equals(osServicoSelecionado.getInSincronizado())) {
                    contextMenu.add("Alterar Observação do Técnico");
                }

                // Deletion is offered only when the production-control id is 0.
                if (osServicoSelecionado.getIdOsServicoControleProducao() == 0) {
                    contextMenu.add("Excluir Serviço");
                }
            }
        });

        fabDadosOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current os, as last reloaded by alimentarLista, is passed on with ORIGEM set
                // to SERVICO.
                Intent intent = new Intent(getApplicationContext(), InformacoesOSActivity.class);

                intent.putExtra("EMPRESA", empresa);
                intent.putExtra("OS", os);
                intent.putExtra("ORIGEM", "SERVICO");

                OSServicoActivity.this.startActivity(intent);
            }
        });

        fabDadosEquipamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Abre a tela para exibição dos dados do equipamento
                Intent intent = new Intent(getApplicationContext(), DadosEquipamentoActivity.class);

                intent.putExtra("EMPRESA", empresa);
                intent.putExtra("OS", os);
                intent.putExtra("ORIGEM", "SERVICO");

                OSServicoActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the item title text, not on an id; any item, matched or not, makes the
        // method return true.
        if ("Iniciar Execução".equals(item.getTitle()) || "Finalizar Execução".equals(item.getTitle())) {
            try {
                registrarOperacaoServico();
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), false);
            }
        } else if ("Criar Novo Serviço".equals(item.getTitle())) {
            try {
                criarNovoServico();
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), false);
            }
        } else if ("Excluir Serviço".equals(item.getTitle())) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setCancelable(false);
            alertDialog.setTitle("Excluir Serviço");

            alertDialog.setNegativeButton("Cancelar", null);
            alertDialog.setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // If excluirServico throws, setTransactionSuccessful is skipped and
                    // endTransaction in finally rolls the delete back.
                    con.beginTransaction();

                    try {
                        servicoDAO.excluirServico(osServicoSelecionado.getIdOsServicoLocal());
                        con.setTransactionSuccessful();

                        // Runs after the transaction is marked successful, so a failure while
                        // reloading still lets the delete commit.
                        alimentarLista();
                        Toast.makeText(OSServicoActivity.this, "Serviço Excluído com Sucesso.", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.alerta(OSServicoActivity.this, e.getMessage(), false);
                    } finally {
                        con.endTransaction();
                    }
                }
            });

            alertDialog.show();
        } else if ("Alterar Observação do Técnico".equals(item.getTitle())) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            final EditText etDsObservacaoTecnico = new EditText(this);
            etDsObservacaoTecnico.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            etDsObservacaoTecnico.setHint("Observação do Técnico");
            // Pre-filled with the current note so the technician edits rather than retypes it.
            etDsObservacaoTecnico.setText(osServicoSelecionado.getDsObservacaoTecnico());
            etDsObservacaoTecnico.setSingleLine(false);

            linearLayout.addView(etDsObservacaoTecnico);

            alertDialog.setTitle("Observação do Técnico");
            alertDialog.setView(linearLayout);

            alertDialog.setNegativeButton("Cancelar", null);
            alertDialog.setPositiveButton("Alterar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        String dsObservacaoTecnico = etDsObservacaoTecnico.getText().toString();

                        // Saved without a transaction; the list is then reloaded so the row shows
                        // the new note.
                        servicoDAO.alterarObservacaoTecnico(osServicoSelecionado.getIdOsServicoLocal(), dsObservacaoTecnico);

                        Toast.makeText(OSServicoActivity.this, "Observação alterada com sucesso.", Toast.LENGTH_SHORT).show();
                        alimentarLista();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.alerta(OSServicoActivity.this, e.getMessage(), false);
                    }
                }
            });

            alertDialog.show();
        } else if ("Imagens".equals(item.getTitle())) {
            Intent intent = new Intent(getApplicationContext(), OSServicoImagemActivity.class);

            intent.putExtra("OS", os);
            // The image screen gets the OS and the selected service, but not the company.
            intent.putExtra("OS_SERVICO", osServicoSelecionado);

            startActivity(intent);
        }

        return true;
    }

    private void criarNovoServico() throws Exception {
        // setCancelable(false) means only the Cancelar or Criar button closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setCancelable(false);
        alertDialog.setTitle("Criar um novo Serviço");
        alertDialog.setMessage("Obs.: O novo serviço será uma replicação deste.");

        alertDialog.setNegativeButton("Cancelar", null);
        alertDialog.setPositiveButton("Criar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // The selected row is handed to the DAO as the template for the replicated
                    // service; the list is then reloaded to show the new row.
                    servicoDAO.criarNovoServico(osServicoSelecionado);

                    alimentarLista();
                    Toast.makeText(OSServicoActivity.this, "Serviço Criado com Sucesso.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.alerta(OSServicoActivity.this, e.getMessage(), false);
                }
            }
        });

        alertDialog.show();
    }

    private void registrarOperacaoServico() throws Exception {
        try {
            // Same test as the context menu: a missing start or end date means there is still a
            // step to record, which needs a location first.
            if (osServicoSelecionado.getDtInicioExecucao().trim().length() == 0 || osServicoSelecionado.getDtFimExecucao().trim().length() == 0) {
                chamarLocalizacao();
            } else {
                Toast.makeText(this, "Serviço já Finalizado", Toast.LENGTH_SHORT).show();
                // A fully executed service cannot be run again, so the user is offered a replica
                // instead.
                criarNovoServico();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), false);
        }
    }

    private void declararVariaveis() throws Exception {
        try {
            // The connection and DAO are built before the views are looked up, and the delete
            // transaction relies on the DAO working on this same connection.
            connectBanco = new ConnectBanco(this);
            con = connectBanco.abrirConexao();

            servicoDAO = new ServicoDAO(this, empresa, con);

            lvServicos = (ListView) findViewById(R.id.lvServicos);
            fabDadosOS = (FloatingActionButton) findViewById(R.id.fabDadosOS);
            fabDadosEquipamento = (FloatingActionButton) findViewById(R.id.fabDadosEquipamento);
        } catch (Exception e) {
            throw e;
        }
    }

    private void alimentarLista() throws Exception {
        try {
            // os is reloaded from the database first, so flags and data changed by the DAO are
            // reflected before services are read by its local id.
            os = servicoDAO.obterOS(os.getIdOsLocal());

            osServicos = servicoDAO.obterOSServicos(os.getIdOsLocal());
            // A new adapter is set on every reload, even when the result is empty or null, so
            // stale rows are replaced.
            lvServicos.setAdapter(new AdapterOSServico(this, osServicos));

            // A null or empty result only shows a toast; the screen stays open.
            if (osServicos == null || osServicos.size() == 0) {
                Toast.makeText(getApplicationContext(), "Nenhum Serviço encontrado.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            try {
                // Leaving through the Up arrow sets the new-service flag of the OS to N; a failure
                // only alerts and the screen still closes.
                servicoDAO.alterarInNovoServico(os.getIdOsLocal(), "N");
            } catch (Exception e) {
                Util.alerta(this, e.getMessage(), true);
            }

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        try{
            // onResume also runs right after onCreate, so the list is loaded again on first show,
            // and edits made while another screen was in front appear on return.
            alimentarLista();
        } catch (Exception e){
            Util.alerta(this, e.getMessage(), true);
        }

        super.onResume();
    }

    @Override
    public void finish() {
        // Plays the same transition animation on exit as on entry.
        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);

        // Closes the connection only if declararVariaveis got as far as opening it.
        if (con != null){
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

    @Override
    public void onLocation(Location location) {
        // Formats the fix time, epoch milliseconds, as day/month/year with 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Localizacao localizacao = new Localizacao();

        try {
            // A delivered fix is copied field by field and always counts as GPS active.
            if (location != null) {
                localizacao.setLatitude(location.getLatitude());
                localizacao.setLongitude(location.getLongitude());
                localizacao.setPrecisao(location.getAccuracy());
                localizacao.setData(sdf.format(location.getTime()));
                localizacao.setProvider(location.getProvider());
                localizacao.setGpsAtivo(true);
            } else {
                // Without a fix the code falls back to LocalizacaoDispositivo, reads its location
                // if the fresh object still holds zero coordinates and precision, and closes it
                // afterwards.
                LocalizacaoDispositivo localizacaoDispositivo = new LocalizacaoDispositivo(this);

                if (localizacao.getLatitude() == 0d && localizacao.getLongitude() == 0d && localizacao.getPrecisao() == 0f) {
                    localizacao = localizacaoDispositivo.obterLocalizacao();
                }

                localizacaoDispositivo.fecharLocalizacao();
            }

            // The start or finish dialog is shown only when GPS counts as active; otherwise the
            // user is sent to the system settings.
            if (localizacao.isGpsAtivo()) {
                // No start date means the next step is starting; the dialog asks for confirmation
                // before anything is written.
                if (osServicoSelecionado.getDtInicioExecucao().trim().length() == 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setCancelable(false);
                    dialog.setNegativeButton("Não", null);

                    dialog.setMessage("Deseja iniciar o serviço?");
                    // A final copy is needed so the anonymous button listener can capture the
                    // location.
                    final Localizacao finalLocalizacao = localizacao;
                    dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                //Chama o método no servico para registrar a execução
                                servicoDAO.registrarExecucao(osServicoSelecionado.getIdOsServicoLocal(), "", finalLocalizacao, true);

                                Toast.makeText(OSServicoActivity.this, "Serviço " + osServicoSelecionado.getDsServico() + " iniciado com sucesso.", Toast.LENGTH_SHORT).show();
                                alimentarLista();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Util.alerta(OSServicoActivity.this, e.getMessage(), false);
                            }
                        }
                    });

                    dialog.show();
                } else if (osServicoSelecionado.getDtFimExecucao().trim().length() == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);

                    final EditText etDsObservacaoTecnico = new EditText(this);
                    etDsObservacaoTecnico.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    etDsObservacaoTecnico.setHint("Observação do Técnico");
                    etDsObservacaoTecnico.setSingleLine(false);

                    linearLayout.addView(etDsObservacaoTecnico);

                    alertDialog.setTitle("Finalizar Serviço?");
                    alertDialog.setView(linearLayout);
                    alertDialog.setNegativeButton("Cancelar", null);

                    final Localizacao finalLocalizacao = localizacao;
                    alertDialog.setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String dsObservacaoTecnico = etDsObservacaoTecnico.getText().toString();

                                //Chama o método no servico para registrar a execução
                                servicoDAO.registrarExecucao(osServicoSelecionado.getIdOsServicoLocal(), dsObservacaoTecnico, finalLocalizacao, false);

                                // The list is reloaded after the write so the row shows its new
                                // end date and the menu offers the next step.
                                Toast.makeText(OSServicoActivity.this, "Serviço " + osServicoSelecionado.getDsServico() + " finalizado com sucesso.", Toast.LENGTH_SHORT).show();
                                alimentarLista();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Util.alerta(OSServicoActivity.this, e.getMessage(), false);
                            }
                        }
                    });

                    alertDialog.show();
                }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                dialog.setCancelable(false);
                // Raised whenever the resolved location is not marked GPS active, whatever the
                // actual reason was.
                dialog.setMessage("O GPS deve está desativado e/ou não existe nenhum email Gmail configurado. Faça as configurações e tente novamente");

                dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the general system settings screen, where GPS can be switched
                        // on.
                        Intent settings = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(settings);
                    }
                });

                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), false);
        }
    }

    private void chamarLocalizacao() {
        try {
            //Cria duas formas de obter localização
            LocalizacaoDispositivoLocationAPI localizacaoAPIOrigem = new LocalizacaoDispositivoLocationAPI(this);
            localizacaoAPIOrigem.obterLocalizacao();

            // Only this instance also receives the activity as the ILocation listener; its result
            // is what reaches onLocation and continues the start or finish flow.
            LocalizacaoDispositivoLocationAPI localizacaoDispositivo = new LocalizacaoDispositivoLocationAPI(this, this);
            localizacaoDispositivo.obterLocalizacao();
        } catch (Exception e) {
            throw e;
        }
    }
}
