/*
 * Lists the services of an order with one plain TextView per entry, whose HTML text comes from
 * OSServico.informacoesOSServico(). A new view is made on every getView call.
 */
package seldalia.xprocessmobileservico.listas;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.model.OSServico;

//Adapter para listar os Servicos da OS
public class AdapterOSServico extends BaseAdapter {

    private Context context;
    private ArrayList<OSServico> osServicos;

    public AdapterOSServico(Context context, ArrayList<OSServico> osServicos) {
        this.context = context;
        this.osServicos = osServicos;
    }

    @Override
    public int getCount() {
        return osServicos.size();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public Object getItem(int i) {
        return osServicos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Unlike the image adapters, the row id here is getIdOsServico rather than a local id.
        return osServicos.get(i).getIdOsServico();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TextView textView = new TextView(context);
        // The text is parsed as HTML, so tags in it style the view rather than showing.
        textView.setText(Html.fromHtml(osServicos.get(position).informacoesOSServico()));

        return textView;
    }
}
