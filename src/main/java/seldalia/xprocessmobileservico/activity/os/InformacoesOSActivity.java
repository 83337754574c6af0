/*
 * Container screen, titled with the OS number, that shows two tabs, each one an embedded activity:
 * DadosOSActivity and OSServicoDadosOSActivity. Both tabs receive the same EMPRESA and OS extras.
 * onCreate reads the extras, opens a SQLite connection and binds the TabHost in declararVariaveis,
 * then sets up the tabs through a LocalActivityManager. onResume, onPause and onDestroy pass the
 * lifecycle on to that manager so the embedded activities follow the container. The connection is
 * closed in finish or onDestroy.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TabHost;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.servico.ServicoDAO;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.util.Util;

public class InformacoesOSActivity extends AppCompatActivity {

    private ConnectBanco connectBanco;
    private SQLiteDatabase con;
    private ServicoDAO servicoDAO;

    private Empresa empresa;
    private OS os;

    private TabHost tabHostInformacoesOS;
    /**
     * Owns the activities running inside the tabs; it must receive every lifecycle call of this
     * screen.
     */
    private LocalActivityManager mLocalActivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacoes_os);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = getIntent().getExtras();

        // Precondition: the intent carries extras; os must be set before the title line below,
        // which reads its number.
        if(bundle.containsKey("EMPRESA")){
            try {
                empresa = (Empresa) getIntent().getSerializableExtra("EMPRESA");
            }catch(Exception e){
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }

        if(bundle.containsKey("OS")){
            try {
                os = (OS) getIntent().getSerializableExtra("OS");
            }catch(Exception e){
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }

        toolbar.setTitle("Informações da OS " + os.getNrOs());
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // declararVariaveis binds tabHostInformacoesOS, which the tab setup below needs.
        try {
            declararVariaveis();
        }catch(Exception e){
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), true);
        }


        // A TabHost that uses intents as tab content needs a LocalActivityManager. dispatchCreate
        // must be called before setup so the embedded activities can be created. It is handed the
        // container's resume, pause and destroy too.
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);

        tabHostInformacoesOS.setup(mLocalActivityManager);

        // The tag identifies the tab inside the host, and the indicator is the label the user
        // sees; both use the same text here.
        TabHost.TabSpec tabSpec = tabHostInformacoesOS.newTabSpec("Dados da OS");
        tabSpec.setIndicator("Dados da OS");
        // The tab content is a whole activity started through this intent and run inside the
        // container.
        Intent intent = new Intent(getApplicationContext(), DadosOSActivity.class);
        intent.putExtra("EMPRESA", empresa);
        intent.putExtra("OS", os);
        tabSpec.setContent(intent);
        tabHostInformacoesOS.addTab(tabSpec);

        // Second tab, for the order's services, set up in the same way with the same extras.
        tabSpec = tabHostInformacoesOS.newTabSpec("Serviços");
        tabSpec.setIndicator("Serviços");
        intent = new Intent(getApplicationContext(), OSServicoDadosOSActivity.class);
        intent.putExtra("EMPRESA", empresa);
        intent.putExtra("OS", os);
        tabSpec.setContent(intent);
        tabHostInformacoesOS.addTab(tabSpec);

    }

    private void declararVariaveis() throws Exception{
        try{
            connectBanco = new ConnectBanco(this);
            con          = connectBanco.abrirConexao();
            servicoDAO   = new ServicoDAO(this, empresa, con);

            tabHostInformacoesOS     = (TabHost)    findViewById(R.id.tabHostInformacoesOS);
        }catch(Exception e){
            throw e;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the embedded tab activities together with the container.
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onPause() {
        // isFinishing tells the manager whether the embedded activities are being closed for good
        // or only paused.
        mLocalActivityManager.dispatchPause(isFinishing());
        super.onPause();
    }

    @Override
    public void finish(){
        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);
        if (con != null) connectBanco.fecharConexao(con);
        super.finish();
    }

    // The system can destroy the screen without finish(), e.g. on rotation.
    @Override
    protected void onDestroy() {
        // Destroys the embedded activities before the container goes away.
        mLocalActivityManager.dispatchDestroy(isFinishing());
        if (con != null) connectBanco.fecharConexao(con);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the up arrow, so it uses finish with its transition and closes the
        // connection.
        finish();
    }

}
