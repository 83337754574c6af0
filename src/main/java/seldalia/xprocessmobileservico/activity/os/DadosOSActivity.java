/*
 * Tab content screen that shows the OS passed in the OS extra as HTML text built by
 * os.informacoesOS(true).
 */
package seldalia.xprocessmobileservico.activity.os;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.util.Util;

public class DadosOSActivity extends AppCompatActivity {

    private OS os;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dados_os);

        // -- Verificar se o parametro OS foi enviado
        if(getIntent().getExtras().containsKey("OS")){
            try {
                os = (OS) getIntent().getSerializableExtra("OS");
            }catch(Exception e){
                e.printStackTrace();
                Util.alerta(this, e.getMessage(), true);
            }
        }

        // Requires os to have been set from the extra; the model produces HTML markup, which
        // Html.fromHtml renders.
        TextView tvDadosOS = (TextView) findViewById(R.id.tvDadosOS);
        tvDadosOS.setText(Html.fromHtml(os.informacoesOS(true)));
    }
}
