/*
 * Drives data synchronization with the server over a shared SQLite connection. sincronizar() first
 * loads EMPRESA_FUNCIONARIO through sincronizar(tipoCarga), then syncs service orders through OSs,
 * then records the synchronization date via Carga. sincronizar(tipoCarga) fills parametros, runs
 * ConexaoXPAsyncTask and blocks until it ends, turns an "ERRO" reply into an exception and imports
 * the downloaded file with Carga.
 */
package seldalia.xprocessmobileservico.integracao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.dao.empresa.EmpresaDAO;
import seldalia.xprocessmobileservico.integracao.os.OSs;
import seldalia.xprocessmobileservico.model.Empresa;

public class SincronizarDados {
	private Parametros parametros = null;
	private Context context = null;
	private Empresa empresa = null;
	private Carga carga = null;
	private String versionName = "";
	private int versionCode = 1;
	private SQLiteDatabase con;

	/**
	 * Takes an already open connection and shares it with Carga and later OSs; version defaults
	 * are kept if the package lookup fails.
	 */
	public SincronizarDados(Parametros parametros, Context context, Empresa empresa, SQLiteDatabase conn){
		this.parametros = parametros;
		this.context = context;
		this.empresa = empresa;
		this.con = conn;
		this.carga = new Carga(this.context, this.empresa, con);
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
	}

	public String sincronizar() throws Exception{
		try{
			//sincronizando os Dados da empresa
			String retorno = sincronizar("EMPRESA_FUNCIONARIO");

			//preenchendo todos os parametros
			this.parametros.setDsVersaoApp(versionName);

			//sincronizar as OSs
			OSs oSs = new OSs(this.context, this.empresa, this.parametros, this.con);
			// Runs only after the company load has succeeded, since any exception from it leaves
			// this method first.
			oSs.sincronicarOSs();

			//atualizar a data de sincronizacao dos dados
			carga.atualizarDataSincronizacaoDados();
			// Returns the text from the company load; the order sync produces no text here.
			return retorno;
		}catch(Exception e){
			throw e;
		}
	}

	public String sincronizar(String tipoCarga) throws Exception{
		//preenchendo todos os parametros
		this.parametros.setDsVersaoApp(versionName);
		this.parametros.setNrVersaoCodeApp(versionCode);
		// Example: "EMPRESA_FUNCIONARIO" gives "/SELDALIA_CARGA_EMPRESA_FUNCIONARIO.txt"; the name
		// has no timestamp, so each run reuses it.
		this.parametros.setNmArquivoCarga("/SELDALIA_CARGA_" + tipoCarga + ".txt");
		String mensajem = "";
		if("EMPRESA_FUNCIONARIO".equals(tipoCarga)){
			mensajem = "Sincronizando os Dados da Empresa";
		}
		this.parametros.setTipoCarga(tipoCarga);
		this.parametros.setMensagemThread(mensajem);
		this.parametros.setDsLink(this.empresa.getDsLink());
		this.parametros.setUrl(URLConexao.montarURLConexao("CARGA", this.parametros));

		try{
			//executando a conexao
			ConexaoXPAsyncTask conexaoXPAsyncTask = new ConexaoXPAsyncTask(this.context, this.parametros);
			// get() blocks the calling thread until the task finishes.
			RetornoConexao retornoConexao = conexaoXPAsyncTask.execute().get();
			if(retornoConexao.getRetorno().trim().length() > 0){
				//se ouver qualquer menssagem de erro a retornar
				if(retornoConexao.getRetorno().startsWith("ERRO")){
					String erro = retornoConexao.getRetorno();
					// This one server error is replaced by a generic retry message; other errors
					// keep their text.
					if("ERRO: bad base-64".equals(erro)){
						throw new Exception("Erro ao sincronizar os dados. Tente novamente.");
					}else{
						throw new Exception(retornoConexao.getRetorno());
					}
				}
			}
			//se o tipo de carga for forma pagemento inativar registros
			if("FORMA_PAGAMENTO".equals(parametros.getTipoCarga())){
				// Payment methods are inactivated before the import.
				carga.inativarRegistros("modalidade_pagamento");
			}
			//importar os dados do arquivo
			String retorno = carga.importarDados(this.parametros, "EMPRESA_FUNCIONARIO".equals(tipoCarga));
			if("FORMA_PAGAMENTO".equals(parametros.getTipoCarga())){

			}
			// After the company load, a company whose server id is still 0 is reloaded from the
			// database by its local id so later steps see the imported data.
			if("EMPRESA_FUNCIONARIO".equals(tipoCarga) && this.empresa.getIdEmpresa()==0){
				EmpresaDAO empresaDAO = new EmpresaDAO(this.context, null, this.con);
				this.empresa = empresaDAO.obterEmpresa(this.empresa.getIdEmpresaLocal());
			}
			// Hands the task's progress dialog back through parametros to the caller.
			parametros.setThreadProgressConexao(retornoConexao.getThreadProgressDialog());
			return retorno;
		}catch(Exception e){
			throw e;
		}
	}

}
