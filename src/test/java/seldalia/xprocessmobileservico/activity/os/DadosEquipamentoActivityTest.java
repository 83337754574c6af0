/*
 * Robolectric tests of the equipment screen reached from OS 5001 in joao's OS list. They cover
 * saving a changed serial and marking it for the sync, refusing a blank serial, leaving an
 * unchanged serial unmarked, showing the equipment button only on an OS with equipment, and
 * filling the serial from the barcode scanner's result. Navigation goes through RoteiroOS: the
 * list, then the OS, then the button that starts the screen. Checks read the toast and the local
 * database.
 */
package seldalia.xprocessmobileservico.activity.os;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import seldalia.xprocessmobileservico.Cenario;
import seldalia.xprocessmobileservico.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static seldalia.xprocessmobileservico.Cenario.consultar;

@RunWith(RobolectricTestRunner.class)
public class DadosEquipamentoActivityTest {

    /** The equipment of OS 5001 as the send (OSs.enviarAlteracaoEquipamento) picks it up: only while marked 'N'. */
    private static final String EQUIPAMENTO_A_ENVIAR = "select e.nr_serie from tb_equipamento e"
            + " inner join tb_os o on (o.id_equipamento_local = e.id_equipamento_local)"
            + " where o.nr_os = 5001 and e.in_sincronizado = 'N'";

    /**
     * The OS list that each test opens its OS from, built again for every test.
     */
    private OSActivity lista;

    @Before
    public void preparar() throws Exception {
        Cenario.preparar();
        // abrirListaOS returns the activity controller, and get() takes the OSActivity from it.
        lista = RoteiroOS.abrirListaOS("joao", "joao123").get();
    }

    @After
    public void encerrar() throws Exception {
        Cenario.encerrarDialogosDeProgresso();
    }

    /** OS 5001 (equipment 301) opened from the list, then its equipment button. */
    private DadosEquipamentoActivity abrirEquipamento() {
        OSServicoActivity servicos = RoteiroOS.abrirOS(lista, 5001);
        servicos.findViewById(R.id.fabDadosEquipamento).performClick();
        // RoteiroOS.abrir builds the screen that the button started from servicos.
        return RoteiroOS.abrir(servicos, DadosEquipamentoActivity.class);
    }

    private static EditText serie(DadosEquipamentoActivity tela) {
        // The serial field is looked up each time, since tests read it and type into it more than
        // once.
        return tela.findViewById(R.id.etNrSerial);
    }

    @Test
    public void gravarSavesChangedSerialAndMarksEquipmentForSync() {
        DadosEquipamentoActivity tela = abrirEquipamento();
        // The screen opens showing the stored description and serial of the OS's equipment.
        assertEquals("Câmara Fria 3x4 m", ((TextView) tela.findViewById(R.id.tvDescricaoEquipamento)).getText().toString());
        assertEquals("CF-2019-00457", serie(tela).getText().toString());

        serie(tela).setText("CF-2019-00999");
        tela.findViewById(R.id.btGravar).performClick();

        assertEquals("Série alterada com sucesso", ShadowToast.getTextOfLatestToast());
        // The query only returns a serial while the equipment is marked 'N', so the new value
        // proves both the save and the mark for the send.
        assertEquals("CF-2019-00999", consultar(EQUIPAMENTO_A_ENVIAR));
    }

    @Test
    public void gravarRefusesBlankSerialAndDoesNotMarkAnUnchangedOne() {
        DadosEquipamentoActivity tela = abrirEquipamento();

        // A serial of only spaces counts as blank and is refused.
        serie(tela).setText("   ");
        tela.findViewById(R.id.btGravar).performClick();
        assertEquals("Informe a Série do Equipamento", ShadowToast.getTextOfLatestToast());

        // Typing back the stored serial still shows the success toast.
        serie(tela).setText("CF-2019-00457");
        tela.findViewById(R.id.btGravar).performClick();
        assertEquals("Série alterada com sucesso", ShadowToast.getTextOfLatestToast());

        // The serial stays the same one as before.
        assertEquals("CF-2019-00457", consultar("select nr_serie from tb_equipamento where id_equipamento = 301"));
        // consultar returns null when there is no row, so a null shows the equipment was not
        // marked for the send.
        assertEquals(null, consultar(EQUIPAMENTO_A_ENVIAR));
    }

    @Test
    public void equipmentButtonShowsOnlyOnOsWithEquipment() {
        // OS 5001 has equipment, so the button shows.
        assertEquals(View.VISIBLE, RoteiroOS.abrirOS(lista, 5001).findViewById(R.id.fabDadosEquipamento).getVisibility());
        // OS 5002 has none, so the button is gone, not just hidden.
        assertEquals(View.GONE, RoteiroOS.abrirOS(lista, 5002).findViewById(R.id.fabDadosEquipamento).getVisibility());
    }

    @Test
    public void barcodeButtonStartsScannerAndItsResultFillsSerial() throws Exception {
        // The device has the Barcode Scanner app the zxing integration looks for.
        ShadowPackageManager aparelho = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName leitor = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // The scanner activity and its SCAN filter with the default category are added, so the
        // scan intent resolves on the shadow device.
        aparelho.addActivityIfNotPresent(leitor);
        IntentFilter filtro = new IntentFilter("com.google.zxing.client.android.SCAN");
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        aparelho.addIntentFilterForActivity(leitor, filtro);
        DadosEquipamentoActivity tela = abrirEquipamento();

        tela.findViewById(R.id.imCodBarras).performClick();

        // The barcode button starts the scan for a result, and the shadow records that request.
        ShadowActivity.IntentForResult leitura = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", leitura.intent.getAction());
        // The scanner's reply is delivered as RESULT_OK with the barcode under SCAN_RESULT.
        shadowOf(tela).receiveResult(leitura.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "7891000100103").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // The returned barcode replaces the serial in the field.
        assertEquals("7891000100103", serie(tela).getText().toString());
    }
}
