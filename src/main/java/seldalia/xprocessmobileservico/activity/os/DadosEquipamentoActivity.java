/*
 * Shows the equipment of one service order (type, description, serial number and extra details)
 * and lets the user change the serial number by typing it or scanning a barcode, then saves it
 * through ServicoDAO. onCreate reads the EMPRESA and OS extras, then declararVariaveis opens a
 * SQLite connection and binds the views, then alimentarDados fills them from os.getEquipamento().
 * The save button writes the serial and reloads the equipment into os. The scan button starts a
 * zxing scan whose answer comes back in onActivityResult. The connection opened in
 * declararVariaveis is closed in finish or onDestroy.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.servico.ServicoDAO;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.util.HtmlFormat;
import seldalia.xprocessmobileservico.util.Util;

public class DadosEquipamentoActivity extends AppCompatActivity {

    /**
     * Opened in declararVariaveis and shared with ServicoDAO; it stays open while the screen lives
     * and is closed in finish or onDestroy.
     */
    private ConnectBanco connectBanco;
    private SQLiteDatabase con;
    private ServicoDAO servicoDAO;

    /**
     * Both come from the intent extras; os stays null if the OS extra is absent, and
     * alimentarDados and the save handler both read it.
     */
    private Empresa empresa;
    private OS os;

    private TextView tvTipoEquipamento, tvDescricaoEquipamento, tvDadosComplementares;
    private EditText etNrSerial;
    private ImageButton imCodBarras;
    private Button btGravar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dados_equipamento);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow this enables is handled in onOptionsItemSelected, which calls finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Precondition: the starting intent carries extras, with OS and with EMPRESA for the DAO.
        Bundle bundle = getIntent().getExtras();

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

        // Order matters: declararVariaveis binds the views that alimentarDados writes to. If
        // either throws, the error is shown as an alert and the rest of onCreate still runs.
        try{
            declararVariaveis();
            alimentarDados();
        }catch(Exception e){
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), true);
        }

        // These listeners use btGravar and imCodBarras, so they depend on declararVariaveis having
        // bound them.
        btGravar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                try{
                    // The DAO answers with a message string, which is shown to the user as a
                    // toast.
                    String resposta = servicoDAO.alterarNrSerieEquipamento(os.getEquipamento(), etNrSerial.getText().toString());
                    // Reloads the equipment by its local id so that os holds the serial as it is
                    // now stored, not the old value.
                    os.setEquipamento(servicoDAO.obterEquipamento(os.getIdEquipamentoLocal()));
                    Toast.makeText(DadosEquipamentoActivity.this, resposta, Toast.LENGTH_SHORT).show();
                }catch(Exception e){
                    e.printStackTrace();
                    Util.alerta(DadosEquipamentoActivity.this, e.getMessage(), false);
                }

            }
        });

        imCodBarras.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v){
                // IntentIntegrator launches a barcode scanner activity; its answer arrives in
                // onActivityResult below.
                IntentIntegrator seldalia_integrator = new IntentIntegrator(DadosEquipamentoActivity.this);
                seldalia_integrator.initiateScan();
            }
        });

    }

    private void declararVariaveis() throws Exception{
        try{
            connectBanco = new ConnectBanco(this);
            con          = connectBanco.abrirConexao();
            servicoDAO   = new ServicoDAO(this, empresa, con);

            tvTipoEquipamento         = (TextView) findViewById(R.id.tvTipoEquipamento);
            tvDescricaoEquipamento    = (TextView) findViewById(R.id.tvDescricaoEquipamento);
            tvDadosComplementares     = (TextView) findViewById(R.id.tvDadosComplementares);
            etNrSerial                = (EditText) findViewById(R.id.etNrSerial);
            imCodBarras               = (ImageButton) findViewById(R.id.imCodBarras);
            btGravar                  = (Button)findViewById(R.id.btGravar);
        }catch(Exception e){
            throw e;
        }
    }

    private void alimentarDados() throws Exception{
        String strTipoEquipamento = HtmlFormat.negrito("Tipo: ") + os.getEquipamento().getDsTipoEquipamento();
        tvTipoEquipamento.setText(Html.fromHtml(strTipoEquipamento));

        // The description is made bold, wrapped in two big tags for a larger size, and then
        // underlined.
        String strDescricaoEquipamento = HtmlFormat.sublinhado(HtmlFormat.informarTag(HtmlFormat.negrito(os.getEquipamento().getDsEquipamento()), "<big><big>", "</big></big>"));
        tvDescricaoEquipamento.setText(Html.fromHtml(strDescricaoEquipamento));

        etNrSerial.setText(os.getEquipamento().getNrSerie());

        // Built one field at a time, and each field is added only when it has a value.
        String strDadosComplementares = "";

        // The break is added only when text already exists, so the result never starts with a
        // break. For example, with an empty brand and a set IMEI and model, the text is the IMEI
        // line, a break, then the model line.
        strDadosComplementares += os.getEquipamento().getDsMarca().trim().length() > 0     ? (strDadosComplementares.trim().length() > 0 ? "<br>" : "") + HtmlFormat.negrito("Marca: ")          + os.getEquipamento().getDsMarca()     : "";
        strDadosComplementares += os.getEquipamento().getDsImei().trim().length() > 0      ? (strDadosComplementares.trim().length() > 0 ? "<br>" : "") + HtmlFormat.negrito("IMEI: ")           + os.getEquipamento().getDsImei()      : "";
        strDadosComplementares += os.getEquipamento().getDsVersao().trim().length() > 0    ? (strDadosComplementares.trim().length() > 0 ? "<br>" : "") + HtmlFormat.negrito("Versão: ")         + os.getEquipamento().getDsVersao()    : "";
        strDadosComplementares += os.getEquipamento().getDsModelo().trim().length() > 0    ? (strDadosComplementares.trim().length() > 0 ? "<br>" : "") + HtmlFormat.negrito("Modelo: ")         + os.getEquipamento().getDsModelo()    : "";
        strDadosComplementares += os.getEquipamento().getDtVencimento().trim().length() > 0? (strDadosComplementares.trim().length() > 0 ? "<br>" : "") + HtmlFormat.negrito("Vencimento: ")      + os.getEquipamento().getDtVencimento(): "";
        // The invoice number is numeric, so a value of 0 or below counts as absent and hides the
        // line.
        strDadosComplementares += os.getEquipamento().getNrNotaFiscal() > 0                ? (strDadosComplementares.trim().length() > 0 ? "<br>" : "") + HtmlFormat.negrito("Nº Nota Fiscal: ")  + os.getEquipamento().getNrNotaFiscal() : "";

        strDadosComplementares += os.getEquipamento().getDtEmissaoNotaFiscal().trim().length() > 0  ? (strDadosComplementares.trim().length() > 0 ? "<br>" : "") + HtmlFormat.negrito("Dt. Emissão Nota Fiscal: ") + os.getEquipamento().getDtEmissaoNotaFiscal() : "";

        tvDadosComplementares.setText(Html.fromHtml(strDadosComplementares));

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        try {
            // parseActivityResult gives null for request codes that are not the scanner's. A
            // cancelled scan can still give a non-null result with null contents, which keeps the
            // field as it is.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanningResult != null && scanningResult.getContents() != null) {
                String scanContent = scanningResult.getContents();
                etNrSerial.setText(scanContent);
            } else {
                // Covers both a request that is not the scanner's and a cancelled scan.
                Toast toast = Toast.makeText(getApplicationContext(), "Nenhum resultado encontrato", Toast.LENGTH_SHORT);
                toast.show();
            }
        }catch(Exception e){
            e.printStackTrace();
            Util.alerta(this, e.getMessage(), false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            // The toolbar up arrow closes the screen through finish, so the connection is
            // released.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void finish(){
        // The null check covers the case where declararVariaveis failed before the connection was
        // opened.
        overridePendingTransition(R.anim.chamada_tela_in, R.anim.chamada_tela_out);
        if (con != null) connectBanco.fecharConexao(con);
        super.finish();
    }

    // The system can destroy the screen without finish(), e.g. on rotation.
    @Override
    protected void onDestroy() {
        if (con != null) connectBanco.fecharConexao(con);
        super.onDestroy();
    }

}
