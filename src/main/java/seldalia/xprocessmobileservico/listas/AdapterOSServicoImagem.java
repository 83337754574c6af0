/*
 * Lists the images attached to an order's service, one row each: a thumbnail decoded from the
 * small-image path, with the description to its right. Each getView call builds a fresh row and
 * formats the text through HtmlFormat as bold italic. An image whose id is 0 gets a blue bold
 * waiting-to-send marker first, and an empty description is shown as "(Sem descrição)" through
 * Util.ifVazio. Row ids are the local ids.
 */
package seldalia.xprocessmobileservico.listas;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.model.OSServicoImagem;
import seldalia.xprocessmobileservico.util.HtmlFormat;
import seldalia.xprocessmobileservico.util.Util;

//Adapter para listar as Imagens da OSServico
public class AdapterOSServicoImagem extends BaseAdapter {

    private Context context;
    private ArrayList<OSServicoImagem> osServicoImagems;

    public AdapterOSServicoImagem(Context context, ArrayList<OSServicoImagem> osServicoImagems) {
        this.context = context;
        this.osServicoImagems = osServicoImagems;
    }

    @Override
    public int getCount() {
        return osServicoImagems.size();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public Object getItem(int i) {
        return osServicoImagems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The local id is used here, so images with id 0 still get a distinct row id when their
        // local ids differ.
        return osServicoImagems.get(i).getIdOsServicoImagemLocal();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        OSServicoImagem osServicoImagem = osServicoImagems.get(position);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        try {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // This params object goes to the image, then is changed to a 20 px left margin and
            // given to the text.
            layoutParams.setMargins(0, 20, 0, 20);

            ImageView imageView = new ImageView(context);
            // If the file at this path cannot be decoded, decodeFile returns null and the image is
            // left empty while the text still shows.
            imageView.setImageBitmap(BitmapFactory.decodeFile(osServicoImagem.getDsCaminhoImagemSmall()));
            imageView.setLayoutParams(layoutParams);
            linearLayout.addView(imageView);

            TextView textView = new TextView(context);
            String aguardandoEnvio = "";
            // An id of 0 marks an image not yet sent; only those get the marker.
            if (osServicoImagem.getIdOsServicoImagem() == 0) {
                aguardandoEnvio = HtmlFormat.negrito(HtmlFormat.cor("- AGUARDANDO ENVIO", "blue")) + "<br><br>";
            }
            // Util.ifVazio supplies "(Sem descrição)" when the description is empty, so the row is
            // never left without text.
            textView.setText(Html.fromHtml(aguardandoEnvio + HtmlFormat.negrito(HtmlFormat.italico(Util.ifVazio(osServicoImagem.getDsDescricaoImagem(), "(Sem descrição)")))));

            layoutParams.setMargins(20, 20, 0, 20);
            textView.setLayoutParams(layoutParams);
            linearLayout.addView(textView);
        } catch (Exception ignored) { }

        return linearLayout;
    }
}
