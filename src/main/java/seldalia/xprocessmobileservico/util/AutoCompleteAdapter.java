/*
 * Supplies auto-complete suggestions from a fixed list of strings, showing only the subset chosen
 * by the last filter run. The filter builds a new list in performFiltering, and publishResults
 * swaps it into listaAux, which getCount, getItem and getView all read. The full list lista is
 * never modified.
 */
package seldalia.xprocessmobileservico.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private ArrayList<String> lista;
    private ArrayList<String> listaAux;
    private Filter filter;
    private Context context;

    public AutoCompleteAdapter(Context context, ArrayList<String> lista) {
        super(context, 0, 0, lista);
        this.context = context;
        this.lista = lista;
        // Starts empty, so nothing is suggested until the first filter run publishes results.
        listaAux = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.listaAux.size();
    }

    @Override
    public String getItem(int i) {
        return this.listaAux.get(i);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final TextView textView = new TextView(context);
        textView.setText(this.listaAux.get(position));
        return textView;
    }

    @Override
    public Filter getFilter() {
        if (this.filter == null){
            this.filter = new ArrayFilter();
        }

        return this.filter;
    }

    private class ArrayFilter extends Filter{

        protected FilterResults performFiltering(CharSequence constraint){
            FilterResults results = new FilterResults();
            // A null constraint becomes the text "null" here, but the branch below catches that
            // case before the prefix is used.
            String prefix = constraint + "";
            prefix = Util.retirarAcentos(prefix).toLowerCase();

            // No typed text yields a copy of the full list, so later changes to lista do not alter
            // the published results.
            if (constraint == null || constraint.length() == 0) {
                @SuppressWarnings("unchecked")
                ArrayList<String> listaFiltrada = new ArrayList<>(lista);
                results.count = listaFiltrada.size();
                results.values = listaFiltrada;

            }else{
                ArrayList<String> listaFiltrada = new ArrayList<>(lista.size());

                for (int c = 0; c < lista.size(); c++) {
                    String texto = lista.get(c);
                    // Accents are removed from the items as from the typed text, and the match is a
                    // substring match, not a prefix match.
                    texto = Util.retirarAcentos(texto);
                    texto = texto.toLowerCase();

                    // Example: typing "PAU" gives the prefix "pau", which matches "São Paulo"
                    // because its lowered form contains "pau". The original, unlowered string is
                    // what gets added.
                    if (texto.indexOf(prefix) != -1) {
                        listaFiltrada.add(lista.get(c));
                    }
                }

                results.count = listaFiltrada.size();
                results.values = listaFiltrada;
            }

            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results){
            if (results.values != null) {
                @SuppressWarnings("unchecked")
                ArrayList<String> listaFiltrada = (ArrayList<String>) results.values;
                listaAux = listaFiltrada;
            } else {
                listaAux = new ArrayList<>();
            }

            // With zero matches, observers get an invalidation instead of a change notice.
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
