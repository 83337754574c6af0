/*
 * Lists the photos recorded for one OS's entity and lets the user take a new photo, view any
 * photo, and edit the description of or delete photos whose idFotoEntidade is 0. onCreate reads
 * the Empresa and OS extras, then opens the database connection and DAO in declararVariaveis
 * before alimentarLista fills the list. onResume runs alimentarLista again, so the list is rebuilt
 * each time the screen returns to the front. Taking a photo inserts a row, builds its file paths,
 * opens the camera and stores the paths, all in one transaction on the shared connection. finish
 * and onDestroy each close the connection when con is non-null.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.Calendar;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.servico.ServicoDAO;
import seldalia.xprocessmobileservico.listas.AdapterOSFotoEntidade;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.model.OSFotoEntidade;
import seldalia.xprocessmobileservico.util.Data;
import seldalia.xprocessmobileservico.util.Util;

public class OSFotoEntidadeActivity extends AppCompatActivity {

    /**
     * Connection shared by servicoDAO and by the transactions opened in the dialogs, so the DAO
     * writes and the commit or rollback act on the same session.
     */
    private SQLiteDatabase con;
    private ConnectBanco connectBanco;

    private Empresa empresa;
    private OS os;

    private ServicoDAO servicoDAO;

    private ListView lVFotoEntidade;
    private FloatingActionButton fabTirarFotoEntidade;

    private ArrayList<OSFotoEntidade> osFotoEntidades;

    /**
     * Set when the context menu is built, then read by onContextItemSelected and by the dialogs it
     * opens.
     */
    private OSFotoEntidade osFotoEntidadeSelecionado;

    /**
     * Paths of the current capture attempt, kept as fields so the catch block in the capture
     * dialog can delete those files when a later step fails.
     */
    private String caminhoArquivo;
    private String caminhoArquivoSmall;
    private String caminhoBase;

    private static final String AUTHORITY = "com.commonsware.android.cp.v4file";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osfoto_entidade);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        overridePendingTransition(R.anim.chamada_tela_in,R.anim.chamada_tela_out);

        //Garante que a tela não desligue.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle params = getIntent().getExtras();

        if (params.containsKey("EMPRESA")) {
            try {
                empresa = (Empresa) getIntent().getSerializableExtra("EMPRESA");
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }

        if (params.containsKey("OS")) {
            try {
                os = (OS) getIntent().getSerializableExtra("OS");
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }

        // The title reads the OS number, so the screen needs the OS extra to have been read
        // successfully above.
        toolbar.setTitle("Fotos da Entidade da OS " + os.getNrOs());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSupportActionBar(toolbar);

        // declararVariaveis must run first, because alimentarLista uses servicoDAO and
        // lVFotoEntidade, which it creates.
        try {
            declararVariaveis();
            alimentarLista();
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), true);
        }

        lVFotoEntidade.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Stores the long-pressed row so the menu actions know which photo to act on.
                osFotoEntidadeSelecionado = (OSFotoEntidade) lVFotoEntidade.getItemAtPosition(info.position);

                menu.add("Exibir Foto");

                // Edit and delete are offered only when idFotoEntidade is 0: such a row gets three
                // menu entries, any other id gets only "Exibir Foto".
                if (osFotoEntidadeSelecionado.getIdFotoEntidade() == 0) {

                    menu.add("Alterar Descrição da Foto");
                    menu.add("Excluir Foto");
                }
            }
        });

        lVFotoEntidade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Indexing osFotoEntidades by position works because alimentarLista builds the
                // adapter from that same list.
                Util.exibirImagem(OSFotoEntidadeActivity.this, osFotoEntidades.get(position).getDsCaminhoImagem());
            }
        });

        fabTirarFotoEntidade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout layout = new LinearLayout(OSFotoEntidadeActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText etDsDescricaoFotoEntidade = new EditText(OSFotoEntidadeActivity.this);
                etDsDescricaoFotoEntidade.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                etDsDescricaoFotoEntidade.setHint("Descrição da Foto");
                etDsDescricaoFotoEntidade.setSingleLine(false);
                layout.addView(etDsDescricaoFotoEntidade);

                AlertDialog.Builder popup = new AlertDialog.Builder(OSFotoEntidadeActivity.this);
                popup.setView(layout);
                // With cancel disabled, only the two buttons close the dialog.
                popup.setCancelable(false);
                popup.setNegativeButton("Cancelar", null);

                //Registra a foto e abre a câmera.
                popup.setPositiveButton("Tirar Foto", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Emptied on every attempt, so a failure before the new paths are built
                        // never deletes the files of an earlier photo.
                        caminhoArquivo = "";
                        caminhoArquivoSmall = "";

                        // Without setTransactionSuccessful, endTransaction rolls back, so a
                        // failure at any step below also undoes the inserted row.
                        con.beginTransaction();

                        try {

                            OSFotoEntidade osFotoEntidade = new OSFotoEntidade();
                            osFotoEntidade.setIdOsLocal(os.getIdOsLocal());
                            osFotoEntidade.setDsFotoEntidade(etDsDescricaoFotoEntidade.getText().toString());

                            // The new row's id becomes part of both file names.
                            int idOsFotoEntidade = servicoDAO.adicionarOSFotoEntidade(osFotoEntidade);

                            // Removes slashes and colons from the formatted date-time and turns
                            // spaces into underscores, so a value shaped "A/B C:D" becomes
                            // "AB_CD".
                            String rg = Data.calendarToStringDataHora(Calendar.getInstance()).replace("/", "").replace(":", "").replace(" ", "_");
                            // The name joins the timestamp, the local OS id and the photo id; the
                            // full-size image goes under XPImagens/entidade and the small copy
                            // under XPImagensSmall/entidade with the same name.
                            caminhoArquivo = caminhoBase + "/XPImagens/entidade/IMG_SELDALIA_ENTIDADE_" + rg + "_" + os.getIdOsLocal() + "_" + idOsFotoEntidade + ".jpg";
                            caminhoArquivoSmall = caminhoBase + "/XPImagensSmall/entidade/IMG_SELDALIA_ENTIDADE_" + rg + "_" + os.getIdOsLocal() + "_" + idOsFotoEntidade + ".jpg";

                            Util.abrirCameraFoto(OSFotoEntidadeActivity.this, caminhoArquivo);

                            // Both paths are saved on the row inserted above, inside the same
                            // transaction.
                            servicoDAO.atualizarCaminhoOSFotoEntidade(idOsFotoEntidade, caminhoArquivo, caminhoArquivoSmall);

                            con.setTransactionSuccessful();

                        } catch (Exception e) {
                            // Removes any files already written at the paths built for this
                            // attempt.
                            Util.excluirArquivo(caminhoArquivo);
                            Util.excluirArquivo(caminhoArquivoSmall);

                            Toast.makeText(OSFotoEntidadeActivity.this,"Falha ao capturar a foto.",Toast.LENGTH_SHORT).show();

                        } finally {
                            // Commits if setTransactionSuccessful was reached, otherwise rolls
                            // back.
                            con.endTransaction();
                        }
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Any exception is thrown again to onCreate, which shows it in an alert.
     */
    private void declararVariaveis() throws Exception {
        try {

            connectBanco = new ConnectBanco(this);
            con = connectBanco.abrirConexao();

            lVFotoEntidade = (ListView) findViewById(R.id.lVFotoEntidade);

            servicoDAO = new ServicoDAO(this, empresa, con);

            // Base directory for the image folders: the app's external files directory from
            // getExternalFilesDir(null).
            caminhoBase = getExternalFilesDir(null).getPath();

            fabTirarFotoEntidade = (FloatingActionButton) findViewById(R.id.fabTirarFotoEntidade);
            
        }catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reloads the list each time the screen comes to the front, for example after returning from
     * the camera, and shows any error as an alert.
     */
    @Override
    public void onResume() {

        try {
            alimentarLista();

        } catch (Exception e) {
            Util.alerta(this, e.getMessage(), true);
        }

        super.onResume();
    }

    @Override
    public void finish() {
        // Sets the closing animation and closes the connection before the screen ends.
        overridePendingTransition(R.anim.chamada_tela_in,R.anim.chamada_tela_out);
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

    /**
     * Queries the photos of the current local OS id and replaces the adapter with a new one on
     * each call, so inserts, edits and deletions show after it runs.
     */
    private void alimentarLista() throws Exception {
        try {

            osFotoEntidades = servicoDAO.obterOSFotoEntidades(os.getIdOsLocal());
            lVFotoEntidade.setAdapter(new AdapterOSFotoEntidade(this, osFotoEntidades));

            // Both a null and an empty result lead to the "no photos" toast.
            if (osFotoEntidades == null || osFotoEntidades.size() == 0) {
                Toast.makeText(getApplicationContext(), "Nenhuma foto adicionada.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Chooses the action by comparing the item title, so these strings must match exactly the
     * titles added in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (("Exibir Foto").equals(item.getTitle())) {
            Util.exibirImagem(this,osFotoEntidadeSelecionado.getDsCaminhoImagem());

        } else if (("Alterar Descrição da Foto").equals(item.getTitle())) {

            LinearLayout layout = new LinearLayout(OSFotoEntidadeActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);

            final EditText etDsAlteracaoDescricaoFoto = new EditText(OSFotoEntidadeActivity.this);
            etDsAlteracaoDescricaoFoto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            etDsAlteracaoDescricaoFoto.setHint("Descrição da Foto");
            // Prefills the field with the current description so the user edits rather than
            // retypes it.
            etDsAlteracaoDescricaoFoto.setText(osFotoEntidadeSelecionado.getDsFotoEntidade());
            etDsAlteracaoDescricaoFoto.setSingleLine(false);
            layout.addView(etDsAlteracaoDescricaoFoto);

            AlertDialog.Builder popup = new AlertDialog.Builder(OSFotoEntidadeActivity.this);
            popup.setTitle("Alteração da Descrição da Foto");
            popup.setView(layout);
            popup.setCancelable(false);
            popup.setNegativeButton("Cancelar", null);
            popup.setPositiveButton("Alterar", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    con.beginTransaction();
                    try {

                        // The in-memory object is changed first and then passed to the DAO, which
                        // saves its new description.
                        osFotoEntidadeSelecionado.setDsFotoEntidade(etDsAlteracaoDescricaoFoto.getText().toString());

                        servicoDAO.alterarDescricaoOSFotoEntidade(osFotoEntidadeSelecionado);
                        con.setTransactionSuccessful();

                        Toast.makeText(OSFotoEntidadeActivity.this, "Descrição da foto alterada com sucesso.", Toast.LENGTH_SHORT).show();

                        // Rebuilds the list from the database on the same connection, before
                        // endTransaction runs.
                        alimentarLista();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.alerta(OSFotoEntidadeActivity.this, e.getMessage(), false);
                    } finally {
                        con.endTransaction();
                    }

                }
            });

            popup.show();

        } else if (("Excluir Foto").equals(item.getTitle())) {

            AlertDialog.Builder popup = new AlertDialog.Builder(OSFotoEntidadeActivity.this);
            popup.setTitle("Confirmação");
            popup.setMessage("Deseja excluir esta foto?");
            popup.setCancelable(false);
            popup.setNegativeButton("Não", null);
            popup.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    try {

                        // Runs without an explicit transaction here, then rebuilds the list so the
                        // removed row disappears.
                        servicoDAO.excluirOSFotoEntidade(osFotoEntidadeSelecionado);

                        alimentarLista();

                        Toast.makeText(OSFotoEntidadeActivity.this, "Foto excluída com sucesso.", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.alerta(OSFotoEntidadeActivity.this, e.getMessage(), false);
                    }

                }
            });

            popup.show();
        }
        // Reports every context item as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar up arrow goes through finish, so the connection is closed and the exit
            // animation applied.
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
