/*
 * Feeds a list widget with one row per service order from the list given at construction. Each row
 * is a vertical layout with two parts: a bold, rounded title holding the order number padded by
 * Util.completarZeros to width 7, and below it an HTML body built by OS.informacoesOS(false).
 * Count, items and ids all read the same list on each call, so changes to it show once the widget
 * refreshes.
 */
package seldalia.xprocessmobileservico.listas;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.R;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.util.Util;

//Adapter para listar as Ordens de Serviço
public class AdapterOS extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied; count, items and rows all read this one list.
     */
    private ArrayList<OS> oss;

    public AdapterOS(Context context, ArrayList<OS> oss) {
        this.context = context;
        this.oss = oss;
    }

    @Override
    public int getCount() {
        return oss.size();
    }

    @Override
    public Object getItem(int i) {
        return oss.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the local id, so two entries sharing a local id report the same id.
        return oss.get(i).getIdOsLocal();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 20 px top margin separates each title from the row above; setMargins takes pixels.
        layoutParams.setMargins(0, 20, 0, 0);

        TextView textView = new TextView(context);
        textView.setText("OS Nº " + Util.completarZeros(String.valueOf(oss.get(position).getNrOs()), 7));
        textView.setBackgroundResource(R.drawable.rounded_titulo_os);
        textView.setTextSize(20);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(layoutParams);
        linearLayout.addView(textView);

        textView = new TextView(context);
        // The text is parsed as HTML, so tags in the returned string style the view rather than
        // showing as text.
        textView.setText(Html.fromHtml(oss.get(position).informacoesOS(false)));

        linearLayout.addView(textView);

        return linearLayout;
    }
}
