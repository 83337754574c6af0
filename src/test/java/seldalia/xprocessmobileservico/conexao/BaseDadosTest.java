/*
 * Robolectric tests checking that BaseDados builds the same schema on a fresh install as it does
 * when upgrading an older database. The schema is compared as a map from each tb_ table to its set
 * of column names. Each upgrade test first records the fresh schema, which also creates the
 * database file. It then reshapes that file by hand to look like an older version and lowers its
 * user version. Reopening it through BaseDados then runs the upgrade steps.
 */
package seldalia.xprocessmobileservico.conexao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BaseDadosTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallCreatesEveryTable() {
        // The set is exact, so any table added to BaseDados must also be listed here.
        assertEquals(Set.of("tb_funcionario", "tb_empresa", "tb_os", "tb_os_servico", "tb_os_servico_imagem",
                "tb_equipamento", "tb_os_foto_entidade"), esquemaAtual().keySet());
    }

    @Test
    public void versionOneUpgradesStepByStepToTheCurrentSchema() {
        // Taken first: it records the target schema and creates the file that abrirArquivo opens
        // without a create flag.
        Map<String, Set<String>> atual = esquemaAtual();
        SQLiteDatabase db = abrirArquivo();
        db.execSQL("ALTER TABLE tb_os DROP COLUMN in_nova_os");
        db.execSQL("ALTER TABLE tb_os DROP COLUMN id_equipamento_local");
        db.execSQL("ALTER TABLE tb_os DROP COLUMN ds_os_externa");
        db.execSQL("ALTER TABLE tb_os_servico DROP COLUMN in_novo_servico");
        db.execSQL("DROP TABLE tb_os_servico_imagem");
        db.execSQL("DROP TABLE tb_equipamento");
        db.execSQL("DROP TABLE tb_os_foto_entidade");
        // The row exists before the version is lowered, so the upgrade has to fill in_nova_os for
        // old data; the value is checked below.
        db.execSQL("INSERT INTO tb_os (id_empresa_local, id_os, nr_os, nm_entidade, nr_cpf_cnpj) VALUES (1, 10, 100, 'Cliente', '1')");
        // Lowering user_version makes the next getWritableDatabase call run onUpgrade from 1 to
        // the current version.
        db.setVersion(1);
        db.close();

        SQLiteDatabase atualizado = new BaseDados(context).getWritableDatabase();
        assertEquals(atual, colunas(atualizado));
        // Rows that existed before step 2 do not count as new.
        Cursor cursor = atualizado.rawQuery("select in_nova_os from tb_os", null);
        cursor.moveToFirst();
        assertEquals("N", cursor.getString(0));
        cursor.close();
        atualizado.close();
    }

    @Test
    public void versionFourGetsTheSealColumnAddedInStepFive() {
        Map<String, Set<String>> atual = esquemaAtual();
        SQLiteDatabase db = abrirArquivo();
        // Removing only what was added after version 4 leaves the upgrade to re-add exactly those
        // columns and the table.
        db.execSQL("ALTER TABLE tb_os DROP COLUMN ds_os_externa");
        db.execSQL("ALTER TABLE tb_equipamento DROP COLUMN ds_lacre_garantia");
        db.execSQL("DROP TABLE tb_os_foto_entidade");
        db.setVersion(4);
        db.close();

        SQLiteDatabase atualizado = new BaseDados(context).getWritableDatabase();
        assertEquals(atual, colunas(atualizado));
        atualizado.close();
    }

    private Map<String, Set<String>> esquemaAtual() {
        SQLiteDatabase db = new BaseDados(context).getWritableDatabase();
        Map<String, Set<String>> esquema = colunas(db);
        db.close();
        return esquema;
    }

    private SQLiteDatabase abrirArquivo() {
        // The file name must match the one BaseDados opens.
        return SQLiteDatabase.openDatabase(context.getDatabasePath("SeldaLiaServicoDB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static Map<String, Set<String>> colunas(SQLiteDatabase db) {
        Map<String, Set<String>> esquema = new TreeMap<>();
        // In LIKE, '_' matches any single character, so the filter keeps tb-prefixed names and
        // leaves out SQLite's own tables.
        Cursor tabelas = db.rawQuery("select name from sqlite_master where type = 'table' and name like 'tb_%'", null);
        while (tabelas.moveToNext()) {
            Set<String> nomes = new TreeSet<>();
            Cursor info = db.rawQuery("pragma table_info(" + tabelas.getString(0) + ")", null);
            while (info.moveToNext()) {
                nomes.add(info.getString(1));
            }
            info.close();
            esquema.put(tabelas.getString(0), nomes);
        }
        tabelas.close();
        return esquema;
    }
}
