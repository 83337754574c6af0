/*
 * Keeps the local tb_empresa table in step with the company list for one funcionario.
 * alimentarEmpresas parses a tab-separated import file, existeEmpresa matches each row to a stored
 * record, the row is updated or inserted, and desativarEmpresas then deactivates rows the file did
 * not list. Reads go through obterEmpresa, which loads only active rows; obterEmpresas and
 * obterListaEmpresas build lists from it. Other methods run the first-access sync with the remote
 * service, register the device's access with its location and identifiers, and track which row is
 * flagged as logged in. Every query uses the SQLiteDatabase passed to the constructor, except in
 * registrarAcesso, which opens and closes its own connection.
 */
package seldalia.xprocessmobileservico.dao.empresa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.funcionario.FuncionarioDAO;
import seldalia.xprocessmobileservico.integracao.ConexaoXPAsyncTask;
import seldalia.xprocessmobileservico.integracao.RetornoConexao;
import seldalia.xprocessmobileservico.integracao.SincronizarDados;
import seldalia.xprocessmobileservico.integracao.URLConexao;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Funcionario;
import seldalia.xprocessmobileservico.model.Localizacao;
import seldalia.xprocessmobileservico.util.LocalizacaoDispositivo;
import seldalia.xprocessmobileservico.util.TelephonyInfo;
import seldalia.xprocessmobileservico.util.Util;
import seldalia.xprocessmobileservico.util.VerificaConexao;

public class EmpresaDAO {
    /**
     * Shared database handle used by every query except registrarAcesso; this class never opens or
     * closes it, so the caller owns its lifetime.
     */
    private SQLiteDatabase con;
    private Context context;
    /**
     * Owner of the rows: its id_funcionario_local scopes existeEmpresa, inserts, obterEmpresas and
     * desativarEmpresas.
     */
    private Funcionario funcionario;
    /**
     * Folder under the app's internal files dir. Import files are read from here, and
     * registrarAcesso deletes the load file from here. The trailing slash lets file names be
     * appended directly.
     */
    private String diretorioApp = "";

    /**
     * id_mobile_entidade values gathered by alimentarEmpresas and read by desativarEmpresas.
     * Nothing clears it, so repeated imports on one instance keep adding to it, duplicates
     * included.
     */
    private ArrayList<Integer> empresasAdd;
    /**
     * Created in sincronizarPrimeiroAcessoEmpresa just before its first use.
     */
    private VerificaConexao verificaConexao;

    public EmpresaDAO(Context context, Funcionario funcionario, SQLiteDatabase con) {
        this.funcionario = funcionario;
        this.empresasAdd = new ArrayList<>();
        this.context = context;
        this.con = con;
        this.diretorioApp = context.getFilesDir().getPath() + "/integracao/";
    }

    /**
     * Imports a tab-separated ISO-8859-1 file from the integracao folder. The first line is a
     * header and is skipped. Each row needs four columns: idSistemaProtheus, description, link and
     * idMobileEntidade. Returns true only when at least one row was read. Even an empty file still
     * runs adicionarAlterarEmpresa, so desativarEmpresas then deactivates every company of this
     * funcionario except those with id -1.
     */
    public boolean alimentarEmpresas(String nmArquivo) throws Exception{
        BufferedReader buffer = null;

        try{

            String linha;
            // A failure either opening the file or reading its first line is reported as a missing
            // file, and the original exception is not attached.
            try {
                buffer = new BufferedReader(
                                new InputStreamReader(new FileInputStream(diretorioApp + nmArquivo), "ISO-8859-1")
                        );
                linha = buffer.readLine();
            } catch (Exception e) {
                buffer = null;
                throw new Exception("Não encontrei o " + nmArquivo + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
            }

            ArrayList<Empresa> empresas = new ArrayList<Empresa>();
            boolean registrou = false;
            int linhaAtual = 0;

            while(linha != null){
                // linhaAtual only leaves zero here, so only the very first line is taken as the
                // header; any later blank line is skipped as well.
                if(linhaAtual == 0 || linha.trim().length() == 0){ // ignora primeira linha e linhas em branco
                    linhaAtual++;
                    linha = buffer.readLine();
                    continue;
                }
                // split drops trailing empty strings, so a row such as "12\tLoja\tx\t" gives three
                // entries and row[3] throws ArrayIndexOutOfBoundsException. A non-numeric id
                // throws NumberFormatException. Either error aborts the whole import.
                String[] row = linha.split("\t");

                Empresa empresa = new Empresa();

                empresa.setIdSistemaProtheus(Integer.parseInt(row[0]));
                empresa.setDsSistemaProtheus(row[1]);
                empresa.setDsLink(row[2]);
                empresa.setIdMobileEntidade(Integer.parseInt(row[3]));

                empresas.add(empresa);
                empresasAdd.add(empresa.getIdMobileEntidade());



                linha = buffer.readLine();
            }

            buffer.close();
            if(empresas.size() > 0) registrou = true;
            // The database is touched only after the whole file has parsed, so a bad row leaves
            // the table as it was.
            adicionarAlterarEmpresa(empresas);
            return registrou;


        }catch(Exception ex){
            if(buffer != null) buffer.close();
            throw ex;
        }
    }

    /**
     * Upserts each parsed row: a positive id from existeEmpresa means update, otherwise insert.
     * The writes run as separate statements, so an exception partway leaves the earlier rows
     * written and skips desativarEmpresas.
     */
    private void adicionarAlterarEmpresa(ArrayList<Empresa> empresas) throws Exception{
        try{
            for(int i = 0; i < empresas.size(); i++){
                Empresa empresa = empresas.get(i);
                empresa.setIdEmpresaLocal(existeEmpresa(empresa.getIdSistemaProtheus(), empresa.getIdMobileEntidade()));

                if(empresa.getIdEmpresaLocal() > 0){
                    atualizarEmpresaProtheus(empresa);
                } else {
                    adicionarEmpresaProtheus(empresa);
                }

            }
            desativarEmpresas();
        }catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Returns the local id of the first matching row for this funcionario, or 0 when none matches.
     * A row matches on id_mobile_entidade, or on id_sistema_protheus when its stored
     * id_mobile_entidade is 0. Example: incoming protheus 3 and entidade 7 match either a row with
     * entidade 7 or a row with protheus 3 and entidade 0. in_ativo is not filtered, so inactive
     * rows match and are reused instead of inserted again.
     */
    private int existeEmpresa(int idSistemaProtheus, int idMobileEntidade) throws Exception {
        Cursor cursor = null;
        try{
            String sql = "SELECT id_empresa_local " +
                    " FROM tb_empresa " +
                    " WHERE (id_mobile_entidade = ? or (id_sistema_protheus = ? and id_mobile_entidade = 0)) and id_funcionario_local = ?";

            String[] parametros = new String[]{String.valueOf(idMobileEntidade), String.valueOf(idSistemaProtheus), String.valueOf(funcionario.getIdFuncionarioLocal())};
            cursor = this.con.rawQuery(sql, parametros);

            int idEmpresa = 0;

            if (cursor.moveToFirst()){
                idEmpresa = cursor.getInt(0);
            }

            return idEmpresa;

        }catch (Exception ex) {
            throw ex;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a new row. Columns not put here, such as in_ativo and the sync dates, are left to
     * the table definition.
     */
    private void adicionarEmpresaProtheus(Empresa empresa) throws Exception{
        try{
            ContentValues novoRegistro = new ContentValues();

            novoRegistro.put("id_sistema_protheus", empresa.getIdSistemaProtheus());
            novoRegistro.put("ds_sistema_protheus", empresa.getDsSistemaProtheus());
            novoRegistro.put("ds_link", empresa.getDsLink());
            novoRegistro.put("id_funcionario_local", funcionario.getIdFuncionarioLocal());
            novoRegistro.put("id_mobile_entidade", empresa.getIdMobileEntidade());

            this.con.insert("tb_empresa", null, novoRegistro);

        }catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Refreshes the description and link and sets in_ativo back to 'S'. id_mobile_entidade is
     * written only when the loaded value is 0 and the incoming one is positive, which links a row
     * first matched by protheus id. obterEmpresa returns only active rows, so for a row being
     * reactivated the check reads a freshly constructed Empresa, not the stored value.
     */
    public void atualizarEmpresaProtheus(Empresa empresa) throws Exception{
        try {
            ContentValues registroAtualizado = new ContentValues();

            registroAtualizado.put("ds_sistema_protheus", empresa.getDsSistemaProtheus());
            registroAtualizado.put("ds_link", empresa.getDsLink());

            registroAtualizado.put("in_ativo", "S");

            Empresa emp = this.obterEmpresa(empresa.getIdEmpresaLocal());

            if(emp.getIdMobileEntidade() == 0 &&
                    empresa.getIdMobileEntidade() > 0){
                registroAtualizado.put("id_mobile_entidade", empresa.getIdMobileEntidade());
            }

            this.con.update("tb_empresa", registroAtualizado, "id_empresa_local = ?", new String[]{String.valueOf(empresa.getIdEmpresaLocal())});
            // This is a separate statement because ContentValues binds literal values and cannot
            // carry the SQLite expression datetime('now','localtime').
            this.con.execSQL("update tb_empresa set dt_ultima_sincronizacao = datetime('now','localtime') where id_empresa_local = ?", new String[]{String.valueOf(empresa.getIdEmpresaLocal())});

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Runs obterEmpresas through ListaEmpresasAsyncTask and blocks on get() until the task
     * finishes. The calling thread waits for the query. A query error is rethrown here.
     */
    public ArrayList<Empresa> obterListaEmpresas(boolean somenteComIdEmpresa) throws Exception {
        try {

            ArrayList<Empresa> empresas;


            ListaEmpresasAsyncTask task = new ListaEmpresasAsyncTask(context, funcionario, somenteComIdEmpresa, con);
            task.execute();
            empresas = task.get();
            // doInBackground stores a failure in erro and returns an empty list, so this check is
            // what turns that case back into an exception.
            if (task.erro != null) throw task.erro;


            return empresas;

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Lists this funcionario's active rows, ordered by ds_sistema_protheus, then nm_empresa, then
     * local id. With somenteComIdEmpresa, only rows that already hold a positive id_empresa are
     * kept. Each row costs one more query through obterEmpresa.
     */
    public ArrayList<Empresa> obterEmpresas(boolean somenteComIdEmpresa) throws Exception {
        Cursor cursor = null;
        ArrayList<Empresa> empresas = new ArrayList<Empresa>();

        try{
            String sql = "select id_empresa_local from tb_empresa where in_ativo = 'S' and id_funcionario_local = ? " +
                    (somenteComIdEmpresa ? " and id_empresa is not null and id_empresa > 0 " : "") +
                    " order by ds_sistema_protheus, nm_empresa, id_empresa_local";
            String[] parametros = new String[]{String.valueOf(funcionario.getIdFuncionarioLocal())};

            cursor = this.con.rawQuery(sql, parametros);

            if(cursor.moveToFirst()){
                do{
                    empresas.add(obterEmpresa(cursor.getInt(0)));
                }while(cursor.moveToNext());
            }

        }catch(Exception ex){
            throw ex;
        }finally{
            if(cursor != null) cursor.close();
        }

        return empresas;
    }

    /**
     * Loads one active row by local id. The column order in the select must match the cursor
     * indexes below. If no active row matches, the object from new Empresa() is returned with no
     * setters applied, never null.
     */
    public Empresa obterEmpresa(int idEmpresaLocal) throws Exception{
        Cursor cursor = null;
        Empresa empresa = new Empresa();
        try {
            String sql = "select id_empresa_local, id_sistema_protheus, id_empresa, nr_cnpj, nm_empresa, ds_sistema_protheus, id_funcionario_local, id_funcionario, id_vendedor, ds_link, " +
                    "dt_ultima_sincronizacao, dt_ultima_sincronizacao_dados, qtde_casas_decimais_qtde, in_tipo_venda_funcionario, in_exibe_estoque_produto, vl_acrescimo_max_produto, " +
                    "cd_uf, cd_ibge, in_restricao_credito, in_permite_fazer_pedido_restricao, vl_desconto_max_funcionario, in_limite_mensal_desconto_vendedor, vl_limite_desconto_mensal, " +
                    "id_mobile_entidade, vl_minimo_venda_faturada, qtde_casas_decimais_valor, in_transforma_pedido_automatico " +
                    "from tb_empresa where in_ativo = 'S' and id_empresa_local = ? ";

            String[] parametros = new String[]{String.valueOf(idEmpresaLocal)};

            cursor = this.con.rawQuery(sql, parametros);

            if(cursor.moveToFirst()){

                empresa.setIdEmpresaLocal(cursor.getInt(0));
                empresa.setIdSistemaProtheus(cursor.getInt(1));
                empresa.setIdEmpresa(cursor.getInt(2));
                empresa.setNrCnpj(cursor.getString(3));
                empresa.setNmEmpresa(cursor.getString(4));
                empresa.setDsSistemaProtheus(cursor.getString(5));
                empresa.setIdFuncionarioLocal(cursor.getInt(6));
                empresa.setIdFuncionario(cursor.getInt(7));
                empresa.setIdVendedor(cursor.getInt(8));
                empresa.setDsLink(cursor.getString(9));
                empresa.setDtUltimaSincronizacao(Util.YMDHToDMYH(cursor.getString(10)));
                empresa.setDtUltimaSincronizacaoDados(Util.YMDHToDMYH(cursor.getString(11)));
                empresa.setQtdeCasasDecimaisQtde(cursor.getInt(12));
                empresa.setInTipoVendaFuncionario(cursor.getString(13));
                empresa.setInExibeEstoqueProduto(cursor.getString(14));
                // in_ativo is not selected because the WHERE clause already requires 'S'.
                empresa.setInAtivo("S");
                empresa.setVlAcrescimoMaxProduto(cursor.getDouble(15));
                empresa.setCdUF(cursor.getString(16));
                empresa.setCdIbge(cursor.getString(17));
                empresa.setInRestricaoCredito(cursor.getString(18));
                empresa.setInPermiteFazerPedidoRestricao(cursor.getString(19));
                empresa.setVlDescontoMaxFuncionario(cursor.getDouble(20));
                empresa.setInLimiteMensalDescontoVendedor(cursor.getString(21));
                empresa.setVlLimiteDescontoMensal(cursor.getDouble(22));
                empresa.setIdMobileEntidade(cursor.getInt(23));
                empresa.setVlMinimoVendaFaturada(cursor.getDouble(24));
                empresa.setQtdeCasasDecimaisValor(cursor.getInt(25));
                empresa.setInTransformaPedidoAutomatico(cursor.getString(26));
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            if(cursor != null) cursor.close();
        }

        return empresa;
    }

    /**
     * Marks inactive every row whose id_mobile_entidade is not in the imported list. The "-1" seed
     * keeps the IN list valid when the list is empty; for example, ids 5 and 9 give "not in
     * (-1,5,9)". This update applies only to this funcionario's rows.
     */
    public void desativarEmpresas() throws Exception{
        try{

            String ids = "-1";

            for(int i = 0; i < empresasAdd.size(); i++){
                ids += "," + String.valueOf(empresasAdd.get(i));
            }

            // The id list is made of concatenated integers, and only the funcionario id is bound.
            // A row whose id_mobile_entidade is NULL does not satisfy NOT IN, so it keeps its
            // current in_ativo.
            con.execSQL("update tb_empresa set in_ativo = 'N' where id_mobile_entidade not in (" + ids + ") and id_funcionario_local = ?",
                    new Object[]{funcionario.getIdFuncionarioLocal()});

        }catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Returns the argument unchanged when it has no positive local id. Otherwise the row is
     * reloaded from the table, and the reloaded copy, possibly refreshed again after syncing, is
     * returned.
     */
    public Empresa sincronizarPrimeiroAcessoEmpresa(Empresa empresa) throws Exception{
        try {
            if (empresa.getIdEmpresaLocal() > 0) {
                empresa = obterEmpresa(empresa.getIdEmpresaLocal());
            } else {
                return empresa;
            }

            verificaConexao = new VerificaConexao(context);

            // Throws only when there is no connection and idEmpresa is 0. Without a connection but
            // with a nonzero idEmpresa, syncing is skipped and the reloaded row is returned.
            if (verificaConexao.existeConexao()
                    || empresa.getIdEmpresa() != 0) {

                if (verificaConexao.existeConexao()) {

                    // A known remote id syncs only EMPRESA_FUNCIONARIO using the stored ids and
                    // then reloads the row. A full sync follows only when that reloaded empresa
                    // reports 'S' from getInAtualizacaoGeralObrigatoria, and the flag is cleared
                    // afterwards.
                    if (empresa.getIdEmpresa() > 0) {
                        Parametros params = new Parametros();

                        params.setIdEmpresa(empresa.getIdEmpresa());
                        params.setIdVendedor(empresa.getIdVendedor());
                        params.setIdfuncionario(empresa.getIdFuncionario());

                        SincronizarDados sincDados = new SincronizarDados(params, context, empresa, con);
                        sincDados.sincronizar("EMPRESA_FUNCIONARIO");

                        empresa = obterEmpresa(empresa.getIdEmpresaLocal());

                        if ("S".equals(empresa.getInAtualizacaoGeralObrigatoria())) {
                            sincDados.sincronizar();

                            alteraSincronizacaoGeralObrigatoria(empresa.getIdEmpresaLocal());
                            empresa = obterEmpresa(empresa.getIdEmpresaLocal());
                        }
                    } else {
                        // With no positive idEmpresa, a full sync runs with the funcionario's
                        // login and password, and then the required-full-sync flag is cleared.
                        Parametros params = new Parametros();

                        params.setDsLogin(funcionario.getDsLogin());
                        params.setDsSenha(funcionario.getDsSenha());

                        SincronizarDados sincDados = new SincronizarDados(params, context, empresa, con);
                        sincDados.sincronizar();

                        empresa = obterEmpresa(empresa.getIdEmpresaLocal());

                        alteraSincronizacaoGeralObrigatoria(empresa.getIdEmpresaLocal());
                    }
                }
            } else {
                throw new Exception("Verifique se está conectado a Internet.");
            }

        }catch(Exception ex){
            throw ex;
        }

        return empresa;
    }

    /**
     * Sends the access record to the remote service and blocks on the task's get(). It opens its
     * own connection through ConnectBanco, which shadows the con field, and closes it in finally.
     * Success returns an empty string; a reply starting with ERRO is thrown as an exception.
     */
    public String registrarAcesso(Empresa empresa, Localizacao localizacao) throws Exception{
        ConnectBanco cb = null;
        SQLiteDatabase con = null;
        Parametros params = null;
        try{
            cb = new ConnectBanco(this.context);
            con = cb.abrirConexao();

            FuncionarioDAO funcionarioDAO = new FuncionarioDAO(con);
            // The funcionario is loaded from the empresa's own id_funcionario_local, not taken
            // from this DAO's funcionario field.
            Funcionario funcionario = funcionarioDAO.obterFuncionario(empresa.getIdFuncionarioLocal());

            LocalizacaoDispositivo localizacaoDisp = new LocalizacaoDispositivo(this.context);

            // A null location, or one whose latitude, longitude and precision are all 0, is
            // replaced by a fresh reading from the device.
            if(localizacao == null || localizacao.getLatitude() == 0 && localizacao.getLongitude() == 0 && localizacao.getPrecisao() == 0){
                localizacao = localizacaoDisp.obterLocalizacao();
            }

            localizacaoDisp.fecharLocalizacao();

            params = new Parametros();

            params.setMensagemThread("Registrando Acesso");
            params.setIdSistemaProtheus(empresa.getIdSistemaProtheus());
            // Spaces are replaced with underscores after the name passes through
            // Util.retirarAcentos.
            params.setNmFuncionario(Util.retirarAcentos(funcionario.getNmFuncionario()).replaceAll(" ", "_"));
            params.setDsLogin(funcionario.getDsLogin());
            params.setLatitude(localizacao.getLatitude());
            params.setLongitude(localizacao.getLongitude());
            params.setPrecisao(localizacao.getPrecisao());
            params.setDsVersaoApp(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            params.setNrVersaoCodeApp(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            params.setDsVersaoAndroid(Build.VERSION.RELEASE);
            params.setDsModeloAparelho(Build.BRAND + "-" + Build.MODEL);
            params.setIdMobileEntidade(empresa.getIdMobileEntidade());

            TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The identifier gets the prefix C_ when getDeviceId returns a value, otherwise T_
            // with ANDROID_ID. Under C_, SIM1's IMEI is used. If that is null, SIM2's IMEI is used
            // when the device is dual-SIM and has one, otherwise ANDROID_ID.
            if(mngr.getDeviceId() != null) {
                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);

                params.setImei("C_" + telephonyInfo.getImeiSIM1());


                if(telephonyInfo.getImeiSIM1() == null) {
                    if (telephonyInfo.isDualSIM() && telephonyInfo.getImeiSIM2() != null) {
                        params.setImei("C_" + telephonyInfo.getImeiSIM2());
                    } else {
                        params.setImei("C_" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                }
            } else {
                params.setImei("T_" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }

            // Built last because montarURLConexao receives the fully filled params.
            params.setUrl(URLConexao.montarURLConexao("REGISTRAR_ACESSO", params));

            ConexaoXPAsyncTask conexaoXP = new ConexaoXPAsyncTask(this.context, params);
            conexaoXP.execute();

            RetornoConexao retorno = conexaoXP.get();

            // A blank reply, or any reply not starting with ERRO, counts as success. The load file
            // named by params is then deleted, and any error from the deletion is ignored.
            if(retorno.getRetorno().toString().trim().length() > 0 && retorno.getRetorno().toString().startsWith("ERRO")){
                throw new Exception(retorno.getRetorno().toString());
            } else {
                try{
                    Util.excluirArquivo(diretorioApp + params.getNmArquivoCarga());
                }catch (Exception e) {}
            }

        }catch(Exception e){
            throw e;
        } finally{
            if(con != null) cb.fecharConexao(con);
        }

        return "";
    }

    /**
     * Clears in_atualizacao_geral_obrigatoria on one row; sincronizarPrimeiroAcessoEmpresa calls
     * it after each full sync.
     */
    public void alteraSincronizacaoGeralObrigatoria(int idEmpresaLocal) throws Exception{
        try{
            this.con.execSQL("update tb_empresa set in_atualizacao_geral_obrigatoria = 'N' where id_empresa_local = " + idEmpresaLocal);

        }catch(Exception e){
            throw e;
        }
    }

    /**
     * Clears in_funcionario_logado on every row in the table, not only this funcionario's. It then
     * sets the flag on idEmpresaLocal only when the value passed is 'S'; any other value,
     * including null, leaves no row flagged.
     */
    public void alterarInFuncionarioLogado(int idEmpresaLocal, String inFuncionarioLogado) throws Exception{
        try {

            this.con.execSQL("update tb_empresa set in_funcionario_logado = 'N'");

            if ("S".equals(inFuncionarioLogado)) {
                ContentValues registroAtualizado = new ContentValues();
                registroAtualizado.put("in_funcionario_logado", "S");

                this.con.update("tb_empresa", registroAtualizado, "id_empresa_local = ?",
                        new String[]{String.valueOf(idEmpresaLocal)});
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Takes the first row flagged in_funcionario_logado = 'S' and loads it through obterEmpresa,
     * so a flagged inactive row yields an unpopulated Empresa. With no flagged row, the new
     * Empresa() is returned as is.
     */
    public Empresa obterEmpresaLogada() throws Exception{
        Empresa empresa = new Empresa();
        try {
            String sql = "select id_empresa_local from tb_empresa where in_funcionario_logado = 'S'";

            Cursor cursor = this.con.rawQuery(sql, null);

            if (cursor.moveToFirst()){
                empresa = obterEmpresa(cursor.getInt(0));
            }

            cursor.close();
        } catch (Exception e) {
            throw e;
        }

        return empresa;
    }

}
