/*
 * Backs a spinner with a list of Servico objects kept by reference. Each row is a new
 * spinner_layout TextView showing the service description parsed as HTML.
 */
package seldalia.xprocessmobileservico.spinner;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.model.Servico;

/**
 * Spinner adapter over the services of the OS list filter; descriptions are HTML.
 */
public class AdapterServico extends BaseAdapter {

    private Context context;
    private ArrayList<Servico> servicos;

    public AdapterServico(Context context, ArrayList<Servico> servicos) {
        this.context = context;
        this.servicos = servicos;
    }

    @Override
    public int getCount() {
        return servicos.size();
    }

    @Override
    public Object getItem(int position) {
        return servicos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0, so the selected Servico must come from getItem or the position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; a fresh TextView is inflated for every row.
        LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TextView textView = (TextView) layoutInflater.inflate(R.layout.spinner_layout, null);
        // Html.fromHtml renders markup such as <b> as styling instead of showing the tags as text.
        textView.setText(Html.fromHtml(servicos.get(position).getDsServico()));
        return textView;
    }
}
