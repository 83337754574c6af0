/*
 * Feeds a list of TipoOS objects to a spinner. Each row is a TextView inflated from spinner_layout
 * that shows the item's description parsed as HTML, so tags inside the description appear as
 * formatting. The adapter reads the list reference the caller passed in, not a copy of it.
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
import seldalia.xprocessmobileservico.model.TipoOS;

public class AdapterTipoOS extends BaseAdapter {

    private Context context;
    private ArrayList<TipoOS> tipoOSs;

    public AdapterTipoOS(Context context, ArrayList<TipoOS> tipoOSs) {
        this.context = context;
        this.tipoOSs = tipoOSs;
    }

    @Override
    public int getCount() {
        return tipoOSs.size();
    }

    @Override
    public Object getItem(int position) {
        return tipoOSs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can only be told apart by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TextView textView = (TextView) layoutInflater.inflate(R.layout.spinner_layout, null);
        textView.setText(Html.fromHtml(tipoOSs.get(position).getDsTipoOS()));

        return textView;
    }
}
