/*
 * Backs a spinner with a list of Empresa objects kept by reference, not copied. Each row is a new
 * spinner_layout TextView whose label is built from the company at that position.
 */
package seldalia.xprocessmobileservico.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.model.Empresa;

/**
 * Spinner adapter over the companies of the funcionario; getItem gives the Empresa itself.
 */
public class AdapterEmpresa extends BaseAdapter {

    private Context context;
    private ArrayList<Empresa> empresas;

    public AdapterEmpresa(Context context, ArrayList<Empresa> empresas) {
        this.context = context;
        this.empresas = empresas;
    }

    @Override
    public int getCount() {
        return empresas.size();
    }

    @Override
    public Object getItem(int position) {
        return empresas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must read the selection through getItem or the
        // position, never the id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored. Each call inflates a new TextView with no parent, so rows are
        // never recycled.
        LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TextView textView = (TextView) layoutInflater.inflate(R.layout.spinner_layout, null);
        Empresa empresa = empresas.get(position);
        // The company name is only known once the company has synced.
        if (empresa.getNmEmpresa() != null && empresa.getNmEmpresa().trim().length() > 0) {
            textView.setText(empresa.getDsSistemaProtheus() + " - " + empresa.getNmEmpresa());
        } else {
            textView.setText(empresa.getDsSistemaProtheus());
        }
        return textView;
    }
}
