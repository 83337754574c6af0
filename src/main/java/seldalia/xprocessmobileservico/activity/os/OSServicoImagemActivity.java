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
import seldalia.xprocessmobileservico.listas.AdapterOSServicoImagem;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.model.OSServico;
import seldalia.xprocessmobileservico.model.OSServicoImagem;
import seldalia.xprocessmobileservico.util.Data;
import seldalia.xprocessmobileservico.util.Util;

/**
 * Lists the images of one service of an OS. The user can take new photos, and can edit or delete
 * an image only while it is unsent. The intent must carry the extras OS and OS_SERVICO; the OS is
 * needed for the local id in new file names.
 */
public class OSServicoImagemActivity extends AppCompatActivity {

    private SQLiteDatabase con;
    private ConnectBanco connectBanco;

    private OS os;
    private OSServico osServico;

    private ServicoDAO servicoDAO;

    private ListView lVServicoImagem;
    private FloatingActionButton fabTirarFotoServicoImagem;

    private ArrayList<OSServicoImagem> osServicoImagems;

    private OSServicoImagem osServicoImagemSelecionado;

    private String caminhoBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osservico_imagem);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        overridePendingTransition(R.anim.chamada_tela_in,R.anim.chamada_tela_out);

        //Garante que a tela não desligue.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle params = getIntent().getExtras();

        // Each extra is read only if present. A failed cast shows an alert and leaves the field
        // null.
        if (params.containsKey("OS")) {
            try {
                os = (OS) getIntent().getSerializableExtra("OS");
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }

        if (params.containsKey("OS_SERVICO")) {
            try {
                osServico = (OSServico) getIntent().getSerializableExtra("OS_SERVICO");
            } catch (Exception e) {
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }

        // The OS_SERVICO extra must have been read above. The title shows its description and
        // every later query uses its local id.
        toolbar.setTitle("Imagens do Serviço " + osServico.getDsServico());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            declararVariaveis();
            alimentarLista();
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), true);
        }

        lVServicoImagem.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The tapped row is kept in a field because onContextItemSelected receives only
                // the menu item, not the list position.
                osServicoImagemSelecionado = (OSServicoImagem) lVServicoImagem.getItemAtPosition(info.position);

                menu.add("Exibir Imagem");

                // Only images not yet sent (server id 0) get the edit and delete entries; a sent
                // image can only be viewed. Keep this in line with the titles tested in
                // onContextItemSelected.
                if (osServicoImagemSelecionado.getIdOsServicoImagem() == 0) {

                    menu.add("Alterar Descrição da Imagem");
                    menu.add("Excluir Imagem");
                }
            }
        });

        lVServicoImagem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes osServicoImagems. alimentarLista replaces this list and the
                // adapter together, so a position always matches the row that was tapped.
                Util.exibirImagem(OSServicoImagemActivity.this, osServicoImagems.get(position).getDsCaminhoImagem());
            }
        });

        fabTirarFotoServicoImagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout layout = new LinearLayout(OSServicoImagemActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText etDsDescricaoImagem = new EditText(OSServicoImagemActivity.this);
                etDsDescricaoImagem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                etDsDescricaoImagem.setHint("Descrição da Imagem");
                etDsDescricaoImagem.setSingleLine(false);
                layout.addView(etDsDescricaoImagem);

                AlertDialog.Builder popup = new AlertDialog.Builder(OSServicoImagemActivity.this);
                popup.setView(layout);
                // The dialog cannot be dismissed by tapping outside, so the user must choose
                // Cancel or Tirar Foto.
                popup.setCancelable(false);
                // A null listener makes Cancel only close the dialog, so no row is inserted and
                // the camera is not opened.
                popup.setNegativeButton("Cancelar", null);

                //Registra a imagem e abre a câmera.
                popup.setPositiveButton("Tirar Foto", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Local and empty on every attempt, so a failure before the new paths are
                        // built never deletes the files of an earlier image.
                        String caminhoArquivo = "";
                        String caminhoArquivoSmall = "";

                        // The new row, its file paths and the camera launch run in one
                        // transaction. If any step throws, endTransaction runs without
                        // setTransactionSuccessful, so the inserted row is rolled back and no
                        // record is left without a path.
                        con.beginTransaction();

                        try {

                            // The row is created inactive; atualizarCaminhoImagem activates it
                            // together with the paths. The generated id goes into the file name,
                            // so the row must be inserted before the paths are built.
                            int idOsServicoImagem = servicoDAO.adicionarOSServicoImagem(osServico, etDsDescricaoImagem.getText().toString());

                            // This turns the current date-time text into a file-name token:
                            // slashes and colons are removed and spaces become underscores. For
                            // example, "a/b c:d" becomes "ab_cd". Together with the local OS,
                            // service and image ids, this keeps names distinct.
                            String rg = Data.calendarToStringDataHora(Calendar.getInstance()).replace("/", "").replace(":", "").replace(" ", "_");
                            // The full image and the small copy share one file name and differ
                            // only in their folder, so the two are linked by name. The sync
                            // (OSs.enviarImagensPendentes) sends the name from "IMG" up to the
                            // first "." after it, so the name must hold no other dot.
                            caminhoArquivo = caminhoBase + "/XPImagens/IMG_SELDALIA_" + rg + "_" + os.getIdOsLocal() + "_" + osServico.getIdOsServicoLocal() + "_" + idOsServicoImagem + ".jpg";
                            caminhoArquivoSmall = caminhoBase + "/XPImagensSmall/IMG_SELDALIA_" + rg + "_" + os.getIdOsLocal() + "_" + osServico.getIdOsServicoLocal() + "_" + idOsServicoImagem + ".jpg";

                            Util.abrirCameraFoto(OSServicoImagemActivity.this, caminhoArquivo);

                            // The paths are saved only after the camera call returns without an
                            // exception.
                            servicoDAO.atualizarCaminhoImagem(idOsServicoImagem, caminhoArquivo, caminhoArquivoSmall);

                            // This is the last step of the try block, so the transaction is
                            // committed only when the insert, the camera call and the path update
                            // have all succeeded.
                            con.setTransactionSuccessful();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any file already written under either path is removed so the disk
                            // matches the rolled-back row.
                            Util.excluirArquivo(caminhoArquivo);
                            Util.excluirArquivo(caminhoArquivoSmall);

                            Toast.makeText(OSServicoImagemActivity.this,"Falha ao capturar a foto.",Toast.LENGTH_SHORT).show();

                        } finally {
                            // This runs on both paths: it commits after setTransactionSuccessful
                            // and rolls back otherwise.
                            con.endTransaction();
                        }
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Order matters here: the connection must be open before ServicoDAO is created with it. Any
     * failure is passed on to onCreate, which shows it as an alert.
     */
    private void declararVariaveis() throws Exception {
        try {

            connectBanco = new ConnectBanco(this);
            con = connectBanco.abrirConexao();

            lVServicoImagem = (ListView) findViewById(R.id.lVServicoImagem);

            // OSServicoActivity does not pass EMPRESA, and none of the image methods used here
            // read the company, so the DAO gets none.
            servicoDAO = new ServicoDAO(this, null, con);

            // Service images live under the app's private files directory, the same base
            // ServicoDAO uses and where HomeActivity creates the .nomedia folders.
            caminhoBase = getFilesDir().getPath();

            fabTirarFotoServicoImagem = (FloatingActionButton) findViewById(R.id.fabTirarFotoServicoImagem);

        }catch (Exception e) {
            // Rethrown unchanged, so onCreate shows the message and the remaining fields stay
            // null.
            throw e;
        }
    }

    @Override
    public void onResume() {

        try {
            // The list is reloaded each time the screen resumes, so a photo taken in the camera
            // shows up on return. On the first open the list is loaded both here and in onCreate.
            alimentarLista();

        } catch (Exception e) {
            Util.alerta(this, e.getMessage(), true);
        }

        // The list is reloaded before super.onResume, so the adapter is in place before the screen
        // resumes.
        super.onResume();
    }

    @Override
    public void finish() {
        // The same transition used on entry is applied when the screen closes.
        overridePendingTransition(R.anim.chamada_tela_in,R.anim.chamada_tela_out);
        // The connection is closed here only if it was opened, so a failure in declararVariaveis
        // before abrirConexao does not reach fecharConexao with a null.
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
     * A new adapter is built on every load. The list field is replaced, so positions used by item
     * clicks always refer to the latest query. Images whose file is missing (e.g. the camera was
     * cancelled) are dropped by the DAO while listing.
     */
    private void alimentarLista() throws Exception {
        try {

            osServicoImagems = servicoDAO.obterOServicoImagems(osServico.getIdOsServicoLocal());
            // A null result is still handed to the adapter. The empty notice below is the only
            // special handling for it.
            lVServicoImagem.setAdapter(new AdapterOSServicoImagem(this, osServicoImagems));

            // An empty result only shows a notice. The adapter still receives the same list.
            if (osServicoImagems == null || osServicoImagems.size() == 0) {
                Toast.makeText(getApplicationContext(), "Nenhuma imagem adicionada.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Actions are matched by menu title, so these strings must stay identical to the ones
        // passed to menu.add.
        if (("Exibir Imagem").equals(item.getTitle())) {
            // osServicoImagemSelecionado was set when this menu was built, so it is the row that
            // was long-pressed.
            Util.exibirImagem(this,osServicoImagemSelecionado.getDsCaminhoImagem());

        } else if (("Alterar Descrição da Imagem").equals(item.getTitle())) {

            LinearLayout layout = new LinearLayout(OSServicoImagemActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);

            final EditText etDsAlteracaoDescricaoImagem = new EditText(OSServicoImagemActivity.this);
            etDsAlteracaoDescricaoImagem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            etDsAlteracaoDescricaoImagem.setHint("Descrição da Imagem");
            // The current description is filled in, so the user edits the existing text instead of
            // starting from blank.
            etDsAlteracaoDescricaoImagem.setText(osServicoImagemSelecionado.getDsDescricaoImagem());
            etDsAlteracaoDescricaoImagem.setSingleLine(false);
            layout.addView(etDsAlteracaoDescricaoImagem);

            AlertDialog.Builder popup = new AlertDialog.Builder(OSServicoImagemActivity.this);
            popup.setTitle("Alteração da Descrição da Imagem");
            popup.setView(layout);
            // The dialog cannot be dismissed from outside, so the change happens only through
            // Alterar.
            popup.setCancelable(false);
            popup.setNegativeButton("Cancelar", null);
            popup.setPositiveButton("Alterar", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    con.beginTransaction();
                    try {

                        // The in-memory item is changed first because the DAO writes the
                        // description taken from this object.
                        osServicoImagemSelecionado.setDsDescricaoImagem(etDsAlteracaoDescricaoImagem.getText().toString());

                        servicoDAO.alterarDescricaoImagem(osServicoImagemSelecionado);
                        con.setTransactionSuccessful();

                        Toast.makeText(OSServicoImagemActivity.this, "Descrição da imagem alterada com sucesso.", Toast.LENGTH_SHORT).show();

                        // The list is reloaded after the change is marked successful but before
                        // endTransaction commits it.
                        alimentarLista();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.alerta(OSServicoImagemActivity.this, e.getMessage(), false);
                    } finally {
                        con.endTransaction();
                    }

                }
            });

            popup.show();

        } else if (("Excluir Imagem").equals(item.getTitle())) {

            AlertDialog.Builder popup = new AlertDialog.Builder(OSServicoImagemActivity.this);
            popup.setTitle("Confirmação");
            popup.setMessage("Deseja excluir esta imagem?");
            popup.setCancelable(false);
            popup.setNegativeButton("Não", null);
            popup.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    try {

                        // Deletion (both files, then the row) runs outside any explicit
                        // transaction. The list is refreshed only if the delete call does not
                        // throw.
                        servicoDAO.excluirOSServicoImagem(osServicoImagemSelecionado);

                        alimentarLista();

                        Toast.makeText(OSServicoImagemActivity.this, "Imagem excluída com sucesso.", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.alerta(OSServicoImagemActivity.this, e.getMessage(), false);
                    }

                }
            });

            popup.show();
        }
        // Returning true marks every menu item as handled, including titles that match none of the
        // branches.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up arrow goes through finish so the connection is closed.
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true stops the up-arrow event from being passed on.
        return true;
    }
}
