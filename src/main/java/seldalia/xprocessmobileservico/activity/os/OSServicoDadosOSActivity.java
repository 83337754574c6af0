/*
 * Lists the services of one service order without any actions: the OS and company arrive as
 * serializable extras, declararVariaveis opens a SQLite connection and builds ServicoDAO on it,
 * and alimentarLista fills the list through AdapterOSServico. No listeners are attached, the list
 * is loaded once in onCreate, and the connection is closed in onDestroy.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.servico.ServicoDAO;
import seldalia.xprocessmobileservico.listas.AdapterOSServico;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.model.OSServico;
import seldalia.xprocessmobileservico.util.Util;

public class OSServicoDadosOSActivity extends AppCompatActivity {

    private ConnectBanco connectBanco;
    /**
     * Opened in declararVariaveis and closed in onDestroy; ServicoDAO reads through it.
     */
    private SQLiteDatabase con;
    private ServicoDAO servicoDAO;

    private OS os;
    private ArrayList<OSServico> osServicos;
    private Empresa empresa;

    private ListView lvOSServicoDadosOS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osservico_dados_os);

        Bundle extras = getIntent().getExtras();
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

        try {
            // Must run before alimentarLista, which needs servicoDAO and the list view assigned
            // there.
            declararVariaveis();

            alimentarLista();
        } catch (Exception e) {
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), true);
        }
    }

    private void declararVariaveis() throws Exception {
        try {
            connectBanco = new ConnectBanco(this);
            con = connectBanco.abrirConexao();

            servicoDAO = new ServicoDAO(this, empresa, con);

            lvOSServicoDadosOS = (ListView) findViewById(R.id.lvOSServicoDadosOS);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the connection only if it was opened.
        if (con != null) connectBanco.fecharConexao(con);
        super.onDestroy();
    }

    private void alimentarLista() throws Exception {
        try {
            // Services are read by the local id of the os received in the extras; os itself is not
            // reloaded here.
            osServicos = servicoDAO.obterOSServicos(os.getIdOsLocal());
            lvOSServicoDadosOS.setAdapter(new AdapterOSServico(this, osServicos));

            // A null or empty result still sets the adapter and then only shows a toast.
            if (osServicos == null || osServicos.size() == 0) {
                Toast.makeText(getApplicationContext(), "Nenhum Serviço encontrado.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
