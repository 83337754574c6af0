/*
 * Reformats an EditText's contents on each change as a fixed-point value. Separators and currency
 * marks are stripped, the remaining digits are divided by ten to the number of decimals, and the
 * result is written back through Util's money or number formatter, depending on tipo.
 */
package seldalia.xprocessmobileservico.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MascaraValor implements TextWatcher {

    private boolean isUpdating = false;
    private String tipo;
    private double casasDecimaisDivisao;
    private int casasDecimais;

    final EditText campo;
    public MascaraValor(EditText pCompo, String pTipo, int pCasasDecimais){
        campo = pCompo;
        tipo = pTipo;
        // The divisor is 10 to the number of decimals, e.g. 100 for two; zero or fewer decimals
        // give 0, which skips parsing and formatting below.
        casasDecimaisDivisao = (pCasasDecimais > 0 ? Math.pow(10, pCasasDecimais) : 0);
        casasDecimais = pCasasDecimais;
    }

    @Override
    public void onTextChanged(CharSequence sequencia, int start, int before, int count) {

        // o setText abaixo dispara esta chamada de novo; ela e ignorada
        if (isUpdating) {
            // Clearing the flag here means the next user edit is formatted again.
            isUpdating = false;
            return;
        }

        isUpdating = true;

        String s = sequencia.toString();
        String temGrafico;

        if ("REAL".equals(tipo)) {
            // For REAL, marks are stripped only when both a currency sign and a separator are
            // present.
            temGrafico = ((s.indexOf("R$") > -1 || s.indexOf("$") > -1) && (s.indexOf(".") > -1 || s.indexOf(",") > -1) ? "S" : "N");
        } else {
            temGrafico = ((s.indexOf(".") > -1 || s.indexOf(",") > -1) ? "S" : "N");
        }

        if ("S".equals(temGrafico)) {
            s = s.replaceAll("[R$]", "").replaceAll("[,]", "").replaceAll("[.]", "").replaceAll("[%]", "");
        }

        try {
            if (casasDecimaisDivisao > 0) {
                // The digits count the smallest unit: "R$ 12,345" with two decimals strips to "
                // 12345", parses as 12345 and divided by 100 gives 123.45.
                double dValor = Double.parseDouble(s) / casasDecimaisDivisao;
                if ("REAL".equals(tipo)) {
                    s = Util.formatarDinheiro(dValor, casasDecimais);
                } else {
                    s = Util.formatarNumero(dValor, casasDecimais);
                }
            }
            // Input that does not parse is left as typed, and isUpdating is cleared so the next
            // edit is formatted.
            campo.setText(("NUMERO".equals(tipo)? s.replaceAll("[R$]", "") : s));
            // Moves the cursor to the end so typing continues after the last digit.
            campo.setSelection(campo.getText().length());
        } catch (NumberFormatException e) {
            isUpdating = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
