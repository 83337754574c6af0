/*
 * Creates and upgrades the app's local SQLite database through Android's SQLiteOpenHelper, and
 * keeps the DDL for each table and index in string fields. getInstancia hands out one cached
 * helper. The framework then calls onCreate when the database file is new, which runs the full
 * current schema, or onUpgrade when the stored version is below VERSAO_DB. onUpgrade replays
 * migration steps one version at a time, so an older file ends up with the same tables and columns
 * that onCreate builds. Tables are linked by their *_local integer keys, for example
 * tb_os_servico.id_os_local pointing at tb_os.
 */
package seldalia.xprocessmobileservico.conexao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Because it extends SQLiteOpenHelper, the database is opened lazily: onCreate or onUpgrade runs
 * on the first getReadableDatabase or getWritableDatabase call, not in the constructor.
 */
public class BaseDados extends SQLiteOpenHelper {

    /**
     * Set on the first getInstancia call and kept for the life of the process, so the helper holds
     * the Context passed on that first call.
     */
    private static BaseDados INSTANCIA_CONEXAO;

    /**
     * File name of the database. Changing it makes the helper open a different, empty file and run
     * onCreate there.
     */
    private static final String NOME_DB = "SeldaLiaServicoDB";
    /**
     * Version stored inside the database file. Raising it makes the framework call onUpgrade with
     * the stored and new numbers. Each raise therefore needs a matching case in onUpgrade and the
     * same change in the CREATE strings used by onCreate. A version with no case passes through
     * the switch and changes nothing.
     */
    private static final int VERSAO_DB = 7;

    ///Instruções SQL para Criação das Tabelas do SQLITE

    String sqlTabelaFuncionario = "CREATE TABLE IF NOT EXISTS tb_funcionario " +
            "(id_funcionario_local INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "nm_funcionario VARYING CHARACTER(80), " +
            "dt_ultimo_acesso DATATIME DEFAULT (datetime('now','localtime')) NOT NULL, " +
            "ds_login TEXT NOT NULL, " +
            "ds_senha TEXT NOT NULL " +
            ");";

    /**
     * Index strings run only after their table exists, both in onCreate and in the migration step
     * that adds them. IF NOT EXISTS lets an index that is already present be run again without
     * error.
     */
    private String sqlIndexFuncionarioLogin = "CREATE INDEX IF NOT EXISTS idx_tb_funcionario_login ON tb_funcionario " +
            "(ds_login);";

    /**
     * tb_empresa rows refer to tb_funcionario through id_funcionario_local. Most flag columns hold
     * one character with an 'S' or 'N' default (in_tipo_venda_funcionario defaults to 'V'), and
     * the datetime defaults take SQLite's local time at insert.
     */
    String sqlTabelaEmpresa = "CREATE TABLE IF NOT EXISTS tb_empresa " +
            "(id_empresa_local INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "id_sistema_protheus INTEGER NOT NULL, " +
            "id_empresa INTEGER, " +
            "nr_cnpj VARYING CHARACTER(18), " +
            "nm_empresa VARYING CHARACTER(80), " +
            "ds_sistema_protheus VARYING CHARACTER(80), " +
            "id_funcionario_local INTEGER NOT NULL, " +
            "id_funcionario INTEGER, " +
            "id_vendedor INTEGER, " +
            "ds_link TEXT, " +
            "dt_ultima_sincronizacao DATATIME DEFAULT (datetime('now','localtime')) NOT NULL, " +
            "dt_ultima_sincronizacao_dados DATATIME DEFAULT (datetime('now','localtime')) NOT NULL, " +
            "in_ativo CHARACTER(1) DEFAULT 'S' NOT NULL, " +
            "qtde_casas_decimais_qtde INTEGER DEFAULT 2, " +
            "in_tipo_venda_funcionario character(1) NOT NULL DEFAULT 'V', " +
            "in_exibe_estoque_produto  character(1) NOT NULL DEFAULT 'N', " +
            "vl_acrescimo_max_produto DOUBLE DEFAULT 0 NOT NULL, " +
            "cd_uf VARYING CHARACTER(2) DEFAULT '', " +
            "cd_ibge VARYING CHARACTER(7) DEFAULT '', " +
            "in_restricao_credito VARYING CHARACTER(1) DEFAULT 'N' NOT NULL, " +
            "in_permite_fazer_pedido_restricao VARYING CHARACTER(1) DEFAULT 'S' NOT NULL, " +
            "in_atualizacao_geral_obrigatoria VARYING CHARACTER(1) DEFAULT 'N' NOT NULL, " +
            "vl_desconto_max_funcionario DOUBLE DEFAULT 0 NOT NULL, " +
            "in_limite_mensal_desconto_vendedor VARYING CHARACTER(1) DEFAULT 'N' NOT NULL, " +
            "vl_limite_desconto_mensal REAL DEFAULT 0 NOT NULL, " +
            "id_mobile_entidade INTEGER DEFAULT 0 NOT NULL, " +
            "vl_minimo_venda_faturada REAL DEFAULT 0 NOT NULL, " +
            "qtde_casas_decimais_valor INTEGER DEFAULT 2, " +
            "in_transforma_pedido_automatico VARYING CHARACTER(1) DEFAULT 'N' NOT NULL, " +
            "in_funcionario_logado VARYING CHARACTER(1) DEFAULT 'N' NOT NULL" +
            ");";

    private String sqlIndexEmpresaAtivo = "CREATE INDEX IF NOT EXISTS idx_tb_empresa_ativo ON tb_empresa (in_ativo);";

    /**
     * Composite index on (id_sistema_protheus, id_funcionario_local). SQLite can use it for
     * filters on id_sistema_protheus alone or on both columns, but not on id_funcionario_local
     * alone.
     */
    private String sqlIndexEmpresaProtheusFuncionario = "CREATE INDEX IF NOT EXISTS idx_tb_empresa_protheus_funcionario " +
            "ON tb_empresa (id_sistema_protheus, id_funcionario_local);";

    /**
     * The current shape of tb_os. in_nova_os, id_equipamento_local and ds_os_externa are also
     * added to older files by steps 2, 4 and 7 of onUpgrade, so any change here needs a matching
     * migration step.
     */
    String sqlTabelaOS = "CREATE TABLE IF NOT EXISTS tb_os " +
            "(id_os_local INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "id_empresa_local INTEGER NOT NULL, " +
            "id_os INTEGER NOT NULL, " +
            "nr_os INTEGER NOT NULL, " +
            "nr_os_externa BIGINT, " +
            "ds_tipo_os VARYING CHARACTER(80), " +
            "ds_descricao_os TEXT," +
            "ds_observacao TEXT, " +
            "nm_entidade VARYING CHARACTER(80) NOT NULL," +
            "nm_fantasia VARYING CHARACTER(80), " +
            "nr_cpf_cnpj VARYING CHARACTER(18) NOT NULL," +
            "ds_telefone VARYING CHARACTER(80), " +
            "ds_endereco TEXT, " +
            "ds_veiculo TEXT, " +
            "ds_equipamento TEXT, " +
            "in_ativo character(1) NOT NULL DEFAULT 'S', " +
            "in_nova_os character(1) NOT NULL DEFAULT 'S', " +
            "id_equipamento_local INTEGER, " +
            "ds_os_externa TEXT " +
            ");";

    private String sqlIndexOSEmpresa = "CREATE INDEX IF NOT EXISTS idx_tb_os_id_empresa_local ON tb_os " +
            "(id_empresa_local);";

    private String sqlIndexOSNrOS = "CREATE INDEX IF NOT EXISTS idx_tb_os_nr_os ON tb_os " +
            "(nr_os);";

    private String sqlIndexOSNmEntidade = "CREATE INDEX IF NOT EXISTS idx_tb_os_nm_entidade ON tb_os " +
            "(nm_entidade);";

    private String sqlIndexOSNmFantasia = "CREATE INDEX IF NOT EXISTS idx_tb_os_nm_fantasia ON tb_os " +
            "(nm_fantasia);";

    private String sqlIndexOSNrCpfCnpj = "CREATE INDEX IF NOT EXISTS idx_tb_os_nr_cpf_cnpj ON tb_os " +
            "(nr_cpf_cnpj);";

    private String sqlIndexOSInAtivo = "CREATE INDEX IF NOT EXISTS idx_tb_os_in_ativo ON tb_os " +
            "(in_ativo);";

    /**
     * Each row belongs to one tb_os row through id_os_local. The execution start and end each have
     * their own latitude, longitude and precision columns, and all of them are nullable until
     * recorded.
     */
    String sqlTabelaOSServico = "CREATE TABLE IF NOT EXISTS tb_os_servico " +
            "(id_os_servico_local INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "id_os_local INTEGER NOT NULL, " +
            "id_os_servico INTEGER NOT NULL, " +
            "id_os_servico_controle_producao INTEGER, " +
            "ds_servico VARYING CHARACTER(80) NOT NULL, " +
            "ds_observacao_servico TEXT, " +
            "dt_previsao_termino DATATIME NOT NULL, " +
            "ds_estimativa VARYING CHARACTER(20) NOT NULL, " +
            "dt_inicio_execucao DATATIME, " +
            "dt_fim_execucao DATATIME, " +
            "ds_observacao_tecnico TEXT, " +
            "vl_latitude_inicio_execucao DOUBLE, " +
            "vl_longitude_inicio_execucao DOUBLE," +
            "vl_precisao_inicio_execucao FLOAT, " +
            "vl_latitude_fim_execucao DOUBLE, " +
            "vl_longitude_fim_execucao DOUBLE," +
            "vl_precisao_fim_execucao FLOAT, " +
            "in_ativo character(1) NOT NULL DEFAULT 'S', " +
            "in_sincronizado character(1) NOT NULL DEFAULT 'S', " +
            "in_novo_servico character(1) NOT NULL DEFAULT 'S' " +
            ");";

    private String sqlIndexOSServicoIdOsLocal = "CREATE INDEX IF NOT EXISTS idx_tb_os_servico_id_os_local ON tb_os_servico " +
            "(id_os_local);";

    private String sqlIndexOSServicoIdOsServico = "CREATE INDEX IF NOT EXISTS idx_tb_os_servico_id_os_servico ON tb_os_servico " +
            "(id_os_servico);";

    private String sqlIndexOSServicoInAtivo = "CREATE INDEX IF NOT EXISTS idx_tb_os_servico_in_ativo ON tb_os_servico " +
            "(in_ativo);";

    private String sqlIndexOSServicoInSincronizado = "CREATE INDEX IF NOT EXISTS idx_tb_os_servico_in_sincronizado ON tb_os_servico " +
            "(in_sincronizado);";

    /**
     * Older files get this table in step 3 of onUpgrade. Rows link to tb_os_servico by
     * id_os_servico_local, and id_os_servico_imagem may be null.
     */
    String sqlTabelaOSServicoImagem = "CREATE TABLE IF NOT EXISTS tb_os_servico_imagem " +
            "(id_os_servico_imagem_local INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "id_os_servico_local INTEGER NOT NULL, " +
            "id_os_servico_imagem INTEGER, " +
            "ds_caminho_imagem TEXT, " +
            "ds_caminho_imagem_small TEXT, " +
            "ds_descricao_imagem TEXT, " +
            "in_ativo character(1) NOT NULL DEFAULT 'S', " +
            "in_imagem_servico character(1) NOT NULL DEFAULT 'N', " +
            "in_redimensionado character(1) NOT NULL DEFAULT 'N', " +
            "in_nova_imagem character(1) NOT NULL DEFAULT 'S' " +
            ");";

    private String sqlIndexOSServicoImagemIdOsServico = "CREATE INDEX IF NOT EXISTS idx_tb_os_servico_imagem_id_os_servico ON tb_os_servico_imagem " +
            "(id_os_servico_local);";

    private String sqlIndexOSServicoImagemInAtivo = "CREATE INDEX IF NOT EXISTS idx_tb_os_servico_imagem_in_ativo ON tb_os_servico_imagem " +
            "(in_ativo);";

    private String sqlIndexOSServicoImagemInSincronizado = "CREATE INDEX IF NOT EXISTS idx_tb_os_servico_imagem_in_sincronizado ON tb_os_servico " +
            "(in_sincronizado);";

    /**
     * Step 4 of onUpgrade creates the table from this same string, which already contains
     * ds_lacre_garantia. Step 5 relies on that to decide whether the column must be added.
     */
    String sqlTabelaEquipamento = "CREATE TABLE IF NOT EXISTS tb_equipamento " +
            "(id_equipamento_local INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "id_empresa_local INTEGER NOT NULL, " +
            "id_equipamento INTEGER NOT NULL, " +
            "ds_equipamento VARYING CHARACTER(80) NOT NULL, " +
            "ds_tipo_equipamento VARYING CHARACTER(200), " +
            "nr_serie VARYING CHARACTER(200), " +
            "dt_vencimento DATE, " +
            "ds_observacao TEXT, " +
            "ds_marca VARYING CHARACTER(200), " +
            "ds_imei VARYING CHARACTER(200), " +
            "ds_versao VARYING CHARACTER(200), " +
            "ds_modelo VARYING CHARACTER(200), " +
            "nr_nota_fiscal INTEGER, " +
            "dt_emissao_nota_fiscal DATE, " +
            "in_ativo character(1) NOT NULL DEFAULT 'S', " +
            "in_sincronizado character(1) NOT NULL DEFAULT 'S', " +
            "ds_lacre_garantia VARYING CHARACTER(200) " +
            ");";

    private String sqlIndexEquipamentoInSincronizado = "CREATE INDEX IF NOT EXISTS idx_tb_equipamento_in_sincronizado ON tb_equipamento " +
            "(in_sincronizado);";

    /**
     * Older files get this table in step 6. id_foto_entidade defaults to 0 rather than null.
     */
    String sqlTabelaOsFotoEntidade = "CREATE TABLE IF NOT EXISTS tb_os_foto_entidade " +
            "(id_os_foto_entidade_local INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "id_os_local INTEGER NOT NULL, " +
            "id_foto_entidade INTEGER NOT NULL DEFAULT 0, " +
            "ds_foto_entidade VARYING CHARACTER(200), " +
            "ds_caminho_imagem TEXT, " +
            "ds_caminho_imagem_small TEXT, " +
            "in_redimensionado character(1) NOT NULL DEFAULT 'N', " +
            "in_ativo character(1) NOT NULL DEFAULT 'S' " +
            ");";

    private String sqlIndexOsFotoEntidadeIdOsLocal = "CREATE INDEX IF NOT EXISTS idx_tb_os_foto_entidade_id_os_local ON tb_os_foto_entidade " +
            "(id_os_local);";

    private String sqlIndexOsFotoEntidadeIFotoEntidade = "CREATE INDEX IF NOT EXISTS idx_tb_os_foto_entidade_id_foto_entidade ON tb_os_foto_entidade " +
            "(id_foto_entidade);";

    /**
     * The null factory argument selects SQLite's default cursor factory. The constructor is
     * public, but getInstancia is the path that returns the shared helper.
     */
    public BaseDados(Context contexto) {
        super(contexto, NOME_DB, null, VERSAO_DB);
    }

    /**
     * Synchronized on the class, so two threads calling at the same time cannot both see null and
     * build two helpers. After the first call, the context argument has no effect.
     */
    public synchronized static BaseDados getInstancia(Context context) {
        if (INSTANCIA_CONEXAO == null) {
            INSTANCIA_CONEXAO = new BaseDados(context);
        }
        return INSTANCIA_CONEXAO;
    }

    /**
     * Runs only when the database file does not exist yet, inside a transaction that
     * SQLiteOpenHelper opens. If any statement throws, nothing is kept and the next open tries
     * again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is created before its indexes, because CREATE INDEX fails on a table that
        // does not exist. tb_equipamento and the tb_os_foto_entidade indexes come further down,
        // but still after their own tables.
        db.execSQL(sqlTabelaFuncionario);
        db.execSQL(sqlTabelaEmpresa);
        db.execSQL(sqlTabelaOS);
        db.execSQL(sqlTabelaOSServico);
        db.execSQL(sqlTabelaOSServicoImagem);
        db.execSQL(sqlTabelaOsFotoEntidade);
        db.execSQL(sqlIndexFuncionarioLogin);
        db.execSQL(sqlIndexEmpresaAtivo);
        db.execSQL(sqlIndexEmpresaProtheusFuncionario);
        db.execSQL(sqlIndexOSEmpresa);
        db.execSQL(sqlIndexOSNrOS);
        db.execSQL(sqlIndexOSNmEntidade);
        db.execSQL(sqlIndexOSNmFantasia);
        db.execSQL(sqlIndexOSNrCpfCnpj);
        db.execSQL(sqlIndexOSInAtivo);
        db.execSQL(sqlIndexOSServicoIdOsLocal);
        db.execSQL(sqlIndexOSServicoIdOsServico);
        db.execSQL(sqlIndexOSServicoInAtivo);
        db.execSQL(sqlIndexOSServicoInSincronizado);
        db.execSQL(sqlIndexOSServicoImagemIdOsServico);
        db.execSQL(sqlIndexOSServicoImagemInSincronizado);
        db.execSQL(sqlIndexOSServicoImagemInAtivo);
        db.execSQL(sqlTabelaEquipamento);
        db.execSQL(sqlIndexEquipamentoInSincronizado);
        db.execSQL(sqlIndexOsFotoEntidadeIdOsLocal);
        db.execSQL(sqlIndexOsFotoEntidadeIFotoEntidade);
    }

    /**
     * Receives the stored version as anterior and VERSAO_DB as novo. It runs in a framework
     * transaction like onCreate, so a throwing step rolls back the whole upgrade and the stored
     * version stays unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int anterior, int novo) {
        if (anterior < novo) {
            // Steps run one version at a time from the installed version plus one up to the new
            // one, so a device several versions behind gets every intermediate step in order. Each
            // case ends in break, and the loop goes on to the next version.
            int versaoOriginal = anterior;
            // Example: stored 4, new 7: the loop visits 5, 6 and 7. Stored 1 visits 2 through 7.
            // versaoOriginal keeps the starting number because anterior is reused as the loop
            // counter.
            for (anterior++; anterior <= novo; anterior++) {
                switch (anterior) {
                    case 2: {
                        // The ALTER fills every existing row with the default 'S', then the update
                        // turns those pre-upgrade rows to 'N'. Rows inserted afterwards still get
                        // 'S' from the default. The same pair of statements follows for
                        // tb_os_servico.
                        db.execSQL("ALTER TABLE tb_os ADD COLUMN in_nova_os VARYING CHARACTER(1) DEFAULT 'S' NOT NULL;");
                        db.execSQL("update tb_os set in_nova_os = 'N';");
                        db.execSQL("ALTER TABLE tb_os_servico ADD COLUMN in_novo_servico VARYING CHARACTER(1) DEFAULT 'S' NOT NULL;");
                        db.execSQL("update tb_os_servico set in_novo_servico = 'N';");
                    }
                    break;
                    case 3: {
                        // All four statements use IF NOT EXISTS, so they are harmless on a file
                        // that already has these objects.
                        db.execSQL(sqlIndexOSServicoInSincronizado);
                        db.execSQL(sqlTabelaOSServicoImagem);
                        db.execSQL(sqlIndexOSServicoImagemIdOsServico);
                        db.execSQL(sqlIndexOSServicoImagemInSincronizado);
                    }
                    break;
                    case 4: {
                        db.execSQL(sqlTabelaEquipamento);
                        db.execSQL(sqlIndexEquipamentoInSincronizado);
                        db.execSQL(sqlIndexOSServicoImagemInAtivo);
                        // Files built by onCreate already have this column in sqlTabelaOS. Only
                        // upgraded files get it here.
                        db.execSQL("ALTER TABLE tb_os ADD COLUMN id_equipamento_local INTEGER;");
                    }
                    break;
                    case 5: {
                        // A tabela criada no passo 4 já contém a coluna
                        if (versaoOriginal >= 4) {
                            // Example: stored 4 or higher, so tb_equipamento was not created in
                            // this run and the column is added here. Stored 3 means step 4 just
                            // built the table from sqlTabelaEquipamento, which has the column, and
                            // SQLite's ADD COLUMN fails on a duplicate name.
                            db.execSQL("ALTER TABLE tb_equipamento ADD COLUMN ds_lacre_garantia VARYING CHARACTER(200);");
                        }
                    }
                    break;
                    case 6: {
                        // Creates tb_os_foto_entidade and both of its indexes for files below
                        // version 6.
                        db.execSQL(sqlTabelaOsFotoEntidade);
                        db.execSQL(sqlIndexOsFotoEntidadeIdOsLocal);
                        db.execSQL(sqlIndexOsFotoEntidadeIFotoEntidade);
                    }
                    break;
                    case 7: {
                        // Last step for VERSAO_DB 7. A higher version needs its own case after
                        // this one.
                        db.execSQL("ALTER TABLE tb_os ADD COLUMN ds_os_externa TEXT;");
                    }
                    break;
                }
            }
        }
    }
}
