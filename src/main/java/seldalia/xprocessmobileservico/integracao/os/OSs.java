/*
 * Synchronizes service orders (OS) between the local SQLite database and the server for one
 * company. sincronicarOSs first pushes local work (service progress, service images, entity
 * photos, equipment changes) and then downloads a list of OS ids. It marks the company's OSs and
 * services inactive and maps server ids to local ids in hmOS. It then fetches OS details in blocks
 * of at most 50, upserts each OS with its services and photos, and finally deletes rows still
 * marked inactive. Every exchange runs through ConexaoXPAsyncTask and a response file under
 * diretorioApp, whose first line is checked for an "ERRO" prefix, parsed with Gson and then
 * deleted. The shared parametros object carries the current load type and file name from one call
 * to the next, so the order of calls decides how importarDadosGson reads its file.
 */
package seldalia.xprocessmobileservico.integracao.os;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.dao.servico.ServicoDAO;
import seldalia.xprocessmobileservico.integracao.Carga;
import seldalia.xprocessmobileservico.integracao.ConexaoXPAsyncTask;
import seldalia.xprocessmobileservico.integracao.ConexaoXPAsyncTaskDownloadImagens;
import seldalia.xprocessmobileservico.integracao.RetornoConexao;
import seldalia.xprocessmobileservico.integracao.URLConexao;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Equipamento;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.model.OSFotoEntidade;
import seldalia.xprocessmobileservico.model.OSServico;
import seldalia.xprocessmobileservico.model.OSServicoImagem;
import seldalia.xprocessmobileservico.util.ThreadProgressDialog;
import seldalia.xprocessmobileservico.util.Util;

/**
 * One instance works on a single connection and company; most queries scope OS rows to the company
 * through id_empresa_local.
 */
public class OSs {

	/**
	 * Also handed to Carga and ServicoDAO in the constructor, so the transactions begun on it in
	 * importarDadosGson enclose the DAO writes made through that same object.
	 */
	private SQLiteDatabase con;
	private Context context;
	/**
	 * Mutated by sincronicarOSs and sincronizarDadosOS; importarDadosGson reads tipoCarga and
	 * nmArquivoCarga from it to decide which file to open and which JSON shape to expect.
	 */
	private Parametros parametros;
	private Empresa empresa;
	/**
	 * Maps server id_os to local id_os_local; filled by alimentaHash during sincronicarOSs and set
	 * to null once the import ends, so imports outside that flow do no id lookup.
	 */
	private HashMap<Integer, Integer> hmOS;
	private Carga carga;
	private ServicoDAO servicoDAO;
	/**
	 * Folder from which every response file is read, the file names from Parametros being appended
	 * to it.
	 */
	private String diretorioApp = "";
	/**
	 * Stay at "" and 1 when the package lookup in the constructor fails.
	 */
	private String versionName = "";
	private int versionCode = 1;
	
	/**
	 * Builds the helpers with the same connection and resolves the app version sent with every
	 * request.
	 */
	public OSs(Context context, Empresa empresa, Parametros parametros, SQLiteDatabase con){

		this.context = context;
		this.empresa = empresa;
		this.parametros = parametros;
		this.carga = new Carga(context, empresa, con);
		this.servicoDAO = new ServicoDAO(context, empresa, con);
		this.con = con;
		this.diretorioApp = context.getFilesDir().getPath() + "/integracao/";
		// A failing package lookup is swallowed and the default version values remain.
		try {
			this.versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName; 
			this.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode; 
		} catch (Exception e) {}
		
	}
	
	/**
	 * Entry point of the full sync: uploads come first, so local changes are sent before any local
	 * row is inactivated or overwritten by the download.
	 */
	public void sincronicarOSs() throws Exception{
		
		// Configures the shared parametros for the id-list download; the URL is built last because
		// montarURLConexao receives the whole object, already filled in.
		parametros.setDsVersaoApp(versionName);
		parametros.setNrVersaoCodeApp(versionCode);
		parametros.setTipoCarga("LISTA_OS");
		parametros.setMensagemThread("Baixando Lista OSs");
		parametros.setMensagemThreadPreparandoArquivo("Lista de OSs");
		parametros.setNmArquivoCarga("/SELDALIA_CARGA_LISTA_OS.txt");
		parametros.setDsLink(empresa.getDsLink());
		parametros.setUrl(URLConexao.montarURLConexao("CARGA", parametros));
		// A fresh map for this run; alimentaHash fills it only after the uploads and the list
		// download succeed.
		hmOS = new HashMap<Integer, Integer>();
		try {
			this.diretorioApp = context.getFilesDir().getPath() + "/integracao/";
			
			// Argument 0 selects all pending services of the company; a non-empty return holds the
			// server's rejection messages and stops the sync before anything is downloaded.
			String retornoEnvio = enviarOSsGson(0); 
				
			if(retornoEnvio.trim().length() > 0){
				throw new Exception(retornoEnvio);		 
			}
			
			// These uploads throw on failure rather than returning messages, so any error also
			// ends the sync here.
			enviarImagensPendentes(0);
			
			enviarFotoEntidadePendentes(0);
			
			enviarAlteracaoEquipamento(0);
			
				
			// get() waits for the background task, so the checks below only run after the download
			// has finished.
			AsyncTask<Void, Void, RetornoConexao> retorno = 
					new ConexaoXPAsyncTask(context, parametros).execute();
			
			// A result starting with "ERRO" is a connection-level failure; "ERRO: bad base-64" is
			// replaced by a generic retry message, any other text is shown as is.
			if(retorno.get().getRetorno().toString().trim().length() > 0 && retorno.get().getRetorno().toString().startsWith("ERRO")){
				
				if("ERRO: bad base-64".equals(retorno.get().getRetorno().toString())){
					throw new Exception("Erro ao sincronizar os dados. Tente novamente.");
				}else{
					throw new Exception(retorno.get().getRetorno().toString());
				}
			}else{

				// Only the first line is read, because the server answer is a single JSON line;
				// failing to open or read the file becomes a message naming it.
				BufferedReader br;
				String linha = "";
				try{
					br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + parametros.getNmArquivoCarga()), "ISO-8859-1"));
	
					linha = br.readLine();
					
	
				}catch(Exception e){
						throw new Exception("Não encontrei o " + parametros.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
				}
				String[] linhas = linha.split("\n");
				
				linha = linhas[0];
				
				br.close();
				
				// The server can also write an error text into the file itself instead of JSON.
				if(linha.startsWith("ERRO")){
					
					throw new Exception(linha);
					
				}else{
					
					// Order matters: OSs and their services are marked 'N' first, then the id map
					// is loaded, then the import runs, and only rows still marked 'N' afterwards
					// are deleted.
					carga.inativarRegistros("os");
					inativarRegistrosOsServico();
					alimentaHash("os");	
					
					// The progress dialog created by the list download is passed on and reused for
					// every block download.
					importarDadosGson(retorno.get().getThreadProgressDialog(), "");
					
					hmOS = null;
				
					// Services are removed before their OSs.
					removerOSServicoInativos();
					removerOSInativos();
					
				}
			}
			
		}catch (Exception e) {
			throw e;
		}
		
		// Launched without get(), so image downloading continues in the background after this
		// method returns; its failures are only printed.
		try {
			new ConexaoXPAsyncTaskDownloadImagens(context, empresa).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks every active service of the company's OSs as inactive; the company id is concatenated
	 * into the SQL as a number.
	 */
	public void inativarRegistrosOsServico() throws Exception{
		
		try{
			
			con.execSQL("update tb_os_servico set in_ativo = 'N' WHERE " + 
					"in_ativo = 'S' and id_os_local" + 
					" in (select id_os_local from tb_os where " + 
					"id_empresa_local =  " + empresa.getIdEmpresaLocal() + ") ");
			
		}catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds column and table names from tabela, e.g. "os" gives select id_os, id_os_local from
	 * tb_os; only "os" stores pairs, and hmOS must already exist, as sincronicarOSs ensures.
	 */
	public void alimentaHash(String tabela) throws Exception{
		
		try{
			Cursor cRegistros = con.rawQuery("select id_" + tabela + ", id_" + tabela + "_local from tb_" + tabela +
					" where id_empresa_local = ?", new String[]{String.valueOf(empresa.getIdEmpresaLocal())});
			
			if(cRegistros.moveToFirst()){
				
				do{
					
					if("os".equals(tabela)){
						hmOS.put(cRegistros.getInt(0), cRegistros.getInt(1));
					}
					
					
				}while(cRegistros.moveToNext());
			}
			
			cRegistros.close();
			
		}catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * Finds the local service row by local OS id, server service id and production control id,
	 * returning its id_os_servico_local or 0 when none matches; that value is set on the OSServico
	 * before adicionarAlterarOSServico.
	 */
	private int exiteRegistroOsServico(int idOsLocal, int idOsServico, int idOsServicoControleProducao) throws Exception{
	
		int idOsServicoLocal = 0;
		
		try {
			
			Cursor cOsServico = 
					con.rawQuery("SELECT id_os_servico_local" +
							" FROM tb_os_servico" + 
							" WHERE id_os_local = ? and " +
							"id_os_servico = ? and " +
							"id_os_servico_controle_producao = ?", 
							new String[]{String.valueOf(idOsLocal), String.valueOf(idOsServico), String.valueOf(idOsServicoControleProducao)});

			if(cOsServico.moveToFirst()){
				idOsServicoLocal = cOsServico.getInt(0);
			}
			
			cOsServico.close();
		
		}catch (Exception e) {
			throw e;
		}
		
		return idOsServicoLocal;
		
	}
	
	/**
	 * Deletes, through ServicoDAO.removerOS, each company OS still marked inactive after the
	 * import.
	 */
	public void removerOSInativos() throws Exception{
		
		try{
			
			ServicoDAO servicoDAO = new ServicoDAO(context, empresa, con);
			
			Cursor cOs = con.rawQuery("select id_os_local from tb_os where " + 
					"in_ativo = 'N' and id_empresa_local = ?", new String[]{String.valueOf(empresa.getIdEmpresaLocal())}); 
			
			if(cOs.moveToFirst()){
				
				do{
					
					servicoDAO.removerOS(cOs.getInt(0));
					
				}while(cOs.moveToNext());
				
				
			}
			
			cOs.close();
			
		}catch (Exception e) {
			throw e;
		}
		
		
		
	}
	
	/**
	 * Same as removerOSInativos for services, limited to services whose OS belongs to the company.
	 */
	public void removerOSServicoInativos() throws Exception{
		
		try{
			
			ServicoDAO servicoDAO = new ServicoDAO(context, empresa, con);
			
			Cursor cOsServico = con.rawQuery("select id_os_servico_local from tb_os_servico where " + 
					"in_ativo = 'N' and id_os_local" + 
					" in (select id_os_local from tb_os" + 
							" where id_empresa_local = ?)", new String[]{String.valueOf(empresa.getIdEmpresaLocal())}); 
			
			if(cOsServico.moveToFirst()){
				
				do{
					
					servicoDAO.removerOSServico(cOsServico.getInt(0));
					
				}while(cOsServico.moveToNext());
				
				
			}
			
			cOsServico.close();
			
		}catch (Exception e) {
			throw e;
		}
		
		
		
	}
	
	/**
	 * Parses the single JSON line of the current response file in one of two modes chosen by
	 * parametros.getTipoCarga(): "LISTA_OS" holds server OS ids, "OS" holds full OS records; any
	 * other type parses nothing but still deletes the file.
	 */
	public void importarDadosGson(ThreadProgressDialog threadProgressDialog, String complemento) throws Exception{

		BufferedReader br = null;
		String linha = "";
		String msgErros = "";
		// Captured before parsing because the nested sincronizarDadosOS calls switch parametros to
		// the OS file; the deletion at the end thus removes this call's own file.
		String nmArquivoCarga = parametros.getNmArquivoCarga();
		
		try{
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(diretorioApp + parametros.getNmArquivoCarga()), "ISO-8859-1"));

			linha = br.readLine();

		}catch(Exception e){
			throw new Exception("Não encontrei o " + parametros.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
		}
		
		try {

			Gson gson = new Gson();
			if ("LISTA_OS".equals(parametros.getTipoCarga())) {
				
				// Gson returns null for a null or empty line, and the null check below then skips
				// the import.
				Type dadosOSGson = new TypeToken<ArrayList<Integer>>(){}.getType();
				ArrayList<Integer> lista = gson.fromJson(linha, dadosOSGson);
				
				if(lista != null){
					
					if(lista.size() > 0){
					
						//Separa as OS de 50 em 50
						if(lista.size() > 50){
							
							// Worked example with 120 ids: qtdBlocos = 2 and qtdFinalBlocos = 3. A
							// block is sent when i = 49 (indices 0..49, so 50 ids) and when i =
							// 99 (50 ids). The 20 ids left over go out after the loop as "Bloco 3
							// de 3". With 100 ids there is no leftover and qtdFinalBlocos = 2.
							int qtdBlocos = (lista.size() / 50);
							// Counts full blocks as they are sent, so each label shows the block's
							// position.
							int blocoAtual = 1;
							int qtdFinalBlocos = qtdBlocos + (lista.size() % 50 > 0 ? 1 : 0);
							
							ArrayList<Integer> listaTemp = new ArrayList<Integer>();
							
							//Esse laço repete somente se tiver mais que 50 OSs pra sicronizar
							for(int i = 0; i < lista.size(); i++){
								
							    listaTemp.add(lista.get(i));
							    
							    // A block is sent on every 50th id (i = 49, 99, ...), so each
							    // block holds exactly 50 ids.
							    if((i + 1) % 50 == 0){
							    	
							    	//Vai cada bloco de 50
									sincronizarDadosOS(
											gson.toJson(listaTemp), 
											"(Bloco " + blocoAtual + " de " + qtdFinalBlocos + ")",
											threadProgressDialog);
									
									listaTemp = new ArrayList<Integer>();
	 
									blocoAtual++;
									
									
							    }
							    
							}
							
							//Após repetir esse laço pode sobrar itens que não fecharam um bloco de 50
							if(listaTemp.size() > 0){
								
								// Leftover ids always form the last block, so its label uses
								// qtdFinalBlocos for both numbers.
								sincronizarDadosOS(
										gson.toJson(listaTemp), 
										"(Bloco " + qtdFinalBlocos + " de " + qtdFinalBlocos + ")",
										threadProgressDialog);
								
							}
							
						}else{
							
							//Vai todas de uma vez
							sincronizarDadosOS(gson.toJson(lista), "", threadProgressDialog);
							
						}
						
					}
					
				}

			} else if ("OS".equals(parametros.getTipoCarga())) {

				// Each DadosOS carries the OS, its services and its entity photos.
				Type dadosOSGson = new TypeToken<ArrayList<DadosOS>>(){}.getType();
				ArrayList<DadosOS> lista = gson.fromJson(linha, dadosOSGson);
				
				if(lista != null){
					
					if(lista.size() > 0){
						
						threadProgressDialog.alterarThread("Iniciando sincronização das OSs " + complemento);
						
						for(int i = 0; i < lista.size(); i++){

							// One transaction per OS: the OS, its services and photos commit
							// together, while a failure rolls back only that OS and the loop
							// continues with the next one.
							con.beginTransaction();
							
							try{
								
								OS os = new OS();
								DadosOS dadosOS = lista.get(i);
								threadProgressDialog.alterarThread("Sincronizando OS Nº " + dadosOS.getNrOs() + " \n" + 
										(i+1) + " de " + lista.size() + " " + complemento);		

								os.setIdOs(dadosOS.getIdOs());
								os.setNrOs(dadosOS.getNrOs());
								os.setDsOsExterna(dadosOS.getDsOsExterna());
								os.setDsTipoOs(dadosOS.getDsTipoOs());
								// The server's motive field is stored as the OS description.
								os.setDsDescricaoOs(dadosOS.getDsMotivo());
								os.setDsObservacao(dadosOS.getDsObservacao());
								os.setNmEntidade(dadosOS.getNmEntidade());
								os.setNmFantasia(dadosOS.getNmFantasia());
								os.setNrCpfCnpj(dadosOS.getNrCpfCnpj());
								os.setDsTelefone(dadosOS.getTelefone());
								os.setDsEndereco(dadosOS.getEndereco());
								os.setDsVeiculo(dadosOS.getVeiculo());
								os.setEquipamento(dadosOS.getEquipamento());
								
								// When the server id is already known locally, its local id is set
								// on the OS before the save, tying the record to the existing row.
								if(hmOS != null){
									
									if(hmOS.size() > 0){
										if(hmOS.containsKey(os.getIdOs())){
											os.setIdOsLocal(hmOS.get(os.getIdOs()));						
										}	
									}
														
								}
								
								// The returned OS supplies the local id that services and photos
								// are linked to below.
								os = servicoDAO.adicionarAlterarOS(os);		
								
								//Importando Serviços da OS
								
								if(dadosOS.getDadosOSServicos() != null){
									
									if(dadosOS.getDadosOSServicos().size() > 0){
										
										ArrayList<DadosOSServico> listaDadosOSServico = dadosOS.getDadosOSServicos();
										
										for(int servico = 0; servico < listaDadosOSServico.size(); servico++){
										
											DadosOSServico dadosOSServico = listaDadosOSServico.get(servico);
											OSServico osServico = new OSServico();
											
											osServico.setIdOsServico(dadosOSServico.getIdOsServico());
											osServico.setDsServico(dadosOSServico.getDsServico());
											osServico.setDsObservacaoServico(dadosOSServico.getDsObservacaoServico());
											osServico.setDsEstimativa(dadosOSServico.getEstimativa());
											osServico.setIdOsServicoControleProducao(dadosOSServico.getIdOsServicoControleProducao());
											osServico.setDtInicioExecucao(dadosOSServico.getDtExecucao());
											osServico.setDtFimExecucao(dadosOSServico.getDtTermino());
											osServico.setDtPrevisaoTermino(dadosOSServico.getDtPrevisaoTermino());
											osServico.setDsObservacaoTecnico(dadosOSServico.getDsObservacaoTecnico());
											
											// Must be set before the lookup below, which uses the
											// local OS id as one of its three keys.
											osServico.setIdOsLocal(os.getIdOsLocal());
											
											// A service found by the lookup keeps its local id;
											// otherwise the DAO receives 0 as the local id.
											osServico.setIdOsServicoLocal(this.exiteRegistroOsServico(os.getIdOsLocal(), osServico.getIdOsServico(), osServico.getIdOsServicoControleProducao()));
											servicoDAO.adicionarAlterarOSServico(osServico);
											
										}
										
									}
									
								}	
								
								//Importando Foto(s) da Entidade
								
								if((dadosOS.getDadosOSFotoEntidades() != null) && (!dadosOS.getDadosOSFotoEntidades().isEmpty())){
									
									// Photos arrive with their image payload, passed separately to
									// adicionarOSFotoEntidade.
									ArrayList<DadosOSFotoEntidade> listaDadosOSFotoEntidade = dadosOS.getDadosOSFotoEntidades();
									
									for(DadosOSFotoEntidade dadosOSFotoEntidade : listaDadosOSFotoEntidade){
										
										// The counter shown is the OS counter, not a photo
										// counter.
										threadProgressDialog.alterarThread("Sincronizando Foto(s) da entidade da OS\n" 
												+ (i + 1) + " de " + lista.size() + " " + complemento);
										
										OSFotoEntidade osFotoEntidade = new OSFotoEntidade();
										
										osFotoEntidade.setIdFotoEntidade(dadosOSFotoEntidade.getIdFotoEntidade());
										osFotoEntidade.setIdOsLocal(os.getIdOsLocal());
										osFotoEntidade.setDsFotoEntidade(dadosOSFotoEntidade.getDsFotoEntidade());
										
										servicoDAO.adicionarOSFotoEntidade(
												osFotoEntidade, 
												dadosOSFotoEntidade.getImagem());
										
									}
									
								}
								
								// Without this call endTransaction in the finally block rolls back
								// the OS's changes.
								con.setTransactionSuccessful();
								
								
							}catch (Exception e) {
								
								e.printStackTrace();
								// Collects failed OS numbers, e.g. failures on OS 12 and 15 give
								// "Não consegui importar a(s) OS(s): 12, 15".
								msgErros += (msgErros.trim().length() > 0 ? ", " : "Não consegui importar a(s) OS(s): ") + lista.get(i).getNrOs();
								
							}finally{
								
								con.endTransaction();
								
							}

						}
						
					}

				}
				
			}	

			if(br != null){
				br.close();
			}
			
			
			
		} catch (Exception e) {
			// On a parse or database error the reader is closed and the exception rethrown, which
			// skips the deletion below, so the response file stays on disk.
			try{ if(br != null) br.close(); }catch(Exception e2){}
			throw e;
		}
		
		try {
			
			// A failed deletion is ignored; the file is no longer needed.
			Util.excluirArquivo(diretorioApp + nmArquivoCarga);
			
		}catch (Exception e) {
			//não faz nada, apenas não conseguiu excluir, mas já está sem uso			
		}
		
		// Per-OS failures are reported only after every OS has been tried and the file deleted.
		if(msgErros.trim().length() > 0){
			msgErros = msgErros + "\nTente novamente. Caso o problema persista, entre em contato com o administrador.";
			throw new Exception(msgErros);
		}
		
	}
	
	/**
	 * Downloads full data for the ids in filtroOS, a JSON array such as "[3,7,9]", then imports
	 * them; it leaves parametros in the "OS" state with the OS file name.
	 */
	private void sincronizarDadosOS(String filtroOS, String complemento, ThreadProgressDialog threadProgressDialog) throws Exception{
		
		try {
		
			parametros.setDsVersaoApp(versionName);
			parametros.setNrVersaoCodeApp(versionCode);
			parametros.setTipoCarga("OS");
			parametros.setIdOSs(filtroOS);
			parametros.setMensagemThread("Baixando OSs " + complemento);
			parametros.setMensagemThreadPreparandoArquivo("OSs " + complemento);
			parametros.setNmArquivoCarga("/SELDALIA_CARGA_OS.txt");
			parametros.setDsLink(empresa.getDsLink());
			parametros.setUrl(URLConexao.montarURLConexao("CARGA", parametros));		
			// Hands the existing dialog to the connection task so the progress UI is reused.
			parametros.setThreadProgressConexao(threadProgressDialog);
			
			try{
				
				AsyncTask<Void, Void, RetornoConexao> retorno = 
						new ConexaoXPAsyncTask(context, parametros).execute();

				if(retorno.get().getRetorno().toString().trim().length() > 0 && retorno.get().getRetorno().toString().startsWith("ERRO")){

					if("ERRO: bad base-64".equals(retorno.get().getRetorno().toString())){
						throw new Exception("Erro ao sincronizar os dados. Tente novamente.");
					}else{
						throw new Exception(retorno.get().getRetorno().toString());
					}
				}else{

					BufferedReader br;
					String linha = "";
					
					try{
						/* Leitura do arquivo criado para atualização dos dados*/
						br = new BufferedReader(new FileReader(diretorioApp + parametros.getNmArquivoCarga()));
						linha = br.readLine();

					}catch(Exception e){

						throw new Exception("Não encontrei o " + parametros.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
					}

					// A missing or empty first line means nothing to import; the reader is closed
					// and the file is left in place.
					if ((linha!= null) && (linha.length() > 0)){

						String[] linhas = linha.split("\n");
						linha = linhas[0];
						br.close();
						if(linha.startsWith("ERRO")){
							throw new Exception(linha);
						}else{
							// Reopens the OS file through parametros, which now holds the "OS"
							// type, so the records are parsed rather than a list of ids.
							importarDadosGson(retorno.get().getThreadProgressDialog(), complemento);
						}
						
					}else{
						br.close();
					}

				}
			}catch(Exception e){
				throw e;
			}
			
		}catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * Sends unsynchronized services to the server; idOSLocal > 0 limits the upload to that OS and
	 * names it in the progress text, 0 covers the whole company.
	 */
	public String enviarOSsGson(int idOSLocal) throws Exception{
		
		try{
			
			int nrOS = 0;
			
			if(idOSLocal > 0){
				nrOS = servicoDAO.obterOS(idOSLocal).getNrOs();
			}
			
			// The array size must match the placeholders: one for the company, plus one when the
			// OS filter is appended.
			String[] params = null;

			if(idOSLocal > 0){
				params = new String[2];
			}else{
				params = new String[1];
			}

			params[0] = String.valueOf(empresa.getIdEmpresaLocal());

			String filtro = "";

			if(idOSLocal > 0){
				params[1] =  String.valueOf(idOSLocal);
				filtro = " and o.id_os_local = ? ";
			}

			ArrayList<DadosOSServico> listaDadosOSServico = new ArrayList<DadosOSServico>();
			
			// Picks services with in_sincronizado = 'N', ordered by OS number and service id.
			Cursor cOSServico = 
					con.rawQuery("select os.id_os_servico_local" + 
							" from tb_os_servico os" +
							" inner join tb_os o on (o.id_os_local = os.id_os_local)" + 
							" where o.id_empresa_local = ? and os.in_sincronizado = 'N' " + filtro +
							"order by o.nr_os, os.id_os_servico",  
							params);
			
			if(cOSServico.moveToFirst()){
				
				do{
					
					// Each row is reloaded through the DAO so every field sent comes from a full
					// OSServico.
					OSServico osServico = servicoDAO.obterOSServico(cOSServico.getInt(0));
					
					DadosOSServico dadosOSServico = new DadosOSServico();
					// The employee id comes from the company record, not from the service.
					dadosOSServico.setIdFuncionario(empresa.getIdFuncionario());
					dadosOSServico.setIdOsServico(osServico.getIdOsServico());
					dadosOSServico.setIdOsServicoControleProducao(osServico.getIdOsServicoControleProducao());
					dadosOSServico.setDtPrevisaoTermino(osServico.getDtPrevisaoTermino());
					dadosOSServico.setDsObservacaoTecnico(osServico.getDsObservacaoTecnico());
					dadosOSServico.setDtExecucao(osServico.getDtInicioExecucao());
					dadosOSServico.setVlLatitudeInicioExecucao(osServico.getVlLatitudeInicioExecucao());
					dadosOSServico.setVlLongitudeInicioExecucao(osServico.getVlLongitudeInicioExecucao());
					dadosOSServico.setVlPrecisaoInicioExecucao(osServico.getVlPrecisaoInicioExecucao());
					dadosOSServico.setDtTermino(osServico.getDtFimExecucao());
					dadosOSServico.setVlLatitudeFimExecucao(osServico.getVlLatitudeFimExecucao());
					dadosOSServico.setVlLongitudeFimExecucao(osServico.getVlLongitudeFimExecucao());
					dadosOSServico.setVlPrecisaoFimExecucao(osServico.getVlPrecisaoFimExecucao());					
					// The local id goes with each item so the server's reply can name the row to
					// mark as synced.
					dadosOSServico.setIdOsServicoLocal(osServico.getIdOsServicoLocal());
					
					listaDadosOSServico.add(dadosOSServico);
						
				}while(cOSServico.moveToNext());
				
			}
			
			cOSServico.close();
			
			String retornoEnvio = "";
			
			if(listaDadosOSServico.size() > 0){
				
				// The JSON is compressed and Base64 encoded by Util, and setInCompactado("S")
				// flags that on the request.
				String json = Util.compactarZipBase64(new Gson().toJson(listaDadosOSServico));
				
				// A separate Parametros leaves the shared object untouched by uploads.
				Parametros p = new Parametros();
				p.setDsLink(empresa.getDsLink());
				p.setArquivo(json);
				p.setNmArquivoCarga("/SINCRONIZACAO_OS_SERVICOS.txt");
				
				if(nrOS > 0){
					p.setMensagemThread("Enviando alterações do(s) Serviço(s) da OS Nº " + nrOS);	
				}else{
					p.setMensagemThread("Enviando alterações do(s) Serviço(s)");
				}
				
				p.setInCompactado("S");
				p.setDsVersaoApp(versionName);
				p.setNrVersaoCodeApp(versionCode);
				
				// Built after the other fields, as montarURLConexao reads them from p.
				p.setUrl(URLConexao.montarURLConexao("ENVIAR_OS_SERVICO", p));
								
				AsyncTask<Void, Void, RetornoConexao> retornoConexao = 
						new ConexaoXPAsyncTask(context, p).execute();
				
				if(retornoConexao.get().getRetorno().toString().trim().length() > 0 && retornoConexao.get().getRetorno().toString().startsWith("ERRO")){
					
					if("ERRO: bad base-64".equals(retornoConexao.get().getRetorno().toString())){
						throw new Exception("Erro ao sincronizar os dados. Tente novamente.");
					}else{
						throw new Exception(retornoConexao.get().getRetorno().toString());
					}
					
				}else{

					BufferedReader br;
					String linha = "";
					try{
						/* Leitura do arquivo criado para atualização dos dados*/
						br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + p.getNmArquivoCarga()), "ISO-8859-1"));
						linha = br.readLine();
		
					}catch(Exception e){
							throw new Exception("Não encontrei o " + p.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
					}
					String[] linhas = linha.split("\n");
					
					linha = linhas[0];
					
					br.close();
					
					// An "ERRO" first line aborts; otherwise the reply is parsed per service.
					if(linha.startsWith("ERRO")){
						
						throw new Exception(linha);
										
					}else{

						retornoEnvio = importarRetornoOSServicoGson(p);
						
					}	
					
				}
				
			}
			
			// Empty when nothing was pending or every service was accepted.
			return retornoEnvio;
			
		}catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Reads a JSON array of RetornoEnvio; an "OK" item marks its service synced and stores the
	 * production control id assigned by the server, any other item adds its message, e.g. two
	 * rejections give "msgA\nmsgB".
	 */
	private String importarRetornoOSServicoGson(Parametros ps) throws Exception{

		BufferedReader br;
		String linha;
		String erro = "";
		
		try{
			/* Leitura do arquivo criado para atualização dos dados*/
			br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + ps.getNmArquivoCarga()), "ISO-8859-1"));
			linha = br.readLine();
		}catch(Exception e){
			throw new Exception("Não encontrei o " + ps.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
		}

		if(linha != null){

			try {

				Gson gson = new Gson();
				Type retornoEnvioGson = new TypeToken<ArrayList<RetornoEnvio>>(){}.getType();
				ArrayList<RetornoEnvio> lista = gson.fromJson(linha, retornoEnvioGson);
				
				if(lista != null){
					if(lista.size() > 0){
						
						for(int i = 0; i < lista.size(); i++){
						
							RetornoEnvio retornoEnvio = lista.get(i);

							if("OK".equals(retornoEnvio.getDsStatus())){
								
								ContentValues values = new ContentValues();
								values.put("in_sincronizado", "S");
								values.put("id_os_servico_controle_producao", retornoEnvio.getIdOsServicoControleProducao());
								
								con.update("tb_os_servico", values, "id_os_servico_local = ?", 
										new String[]{String.valueOf(retornoEnvio.getIdOsServicoLocal())});
								
							}else{
								
								erro += (erro.trim().length() > 0 ? "\n" : "") + retornoEnvio.getDsMensagem();
								
							}
							
						}
						
					}
					
				}

			} catch (Exception e) {
				throw e;
			}

		}
		
		// The file is closed and deleted even when the line was null.
		if(br != null){
			br.close();
		}
		
		try {
			
			Util.excluirArquivo(diretorioApp + ps.getNmArquivoCarga());
			
		}catch (Exception e) {
			//não faz nada, apenas não conseguiu excluir, mas já está sem uso			
		}		
		
		return erro;
	}
	
	/**
	 * Reads the whole file into memory in 1024-byte chunks, printing each chunk size; a missing
	 * file throws from the FileInputStream constructor before the try, so there is no stream to
	 * close then.
	 */
	public byte[] getByte(String caminho) throws Exception {
	      
		File file = new File(caminho);
		    
		FileInputStream fin = new FileInputStream(file);
		    
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    
		byte[] buf = new byte[1024];
		    
		try {
			
			for (int readNum; (readNum = fin.read(buf)) != -1;) {
			  bos.write(buf, 0, readNum);
			  System.out.println("read " + readNum + " bytes,");
			}
			      
		} catch (Exception ex) {
			throw ex;
		} finally {
			try { fin.close(); } catch (Exception e) {}
		}
	
		return bos.toByteArray();
			    
    }
	
	/**
	 * Uploads service images that have no server id yet, one request per image, and stores the
	 * returned id; idOsLocal > 0 limits it to one OS.
	 */
	public void enviarImagensPendentes(int idOsLocal) throws Exception{
		
		try{
			
			ServicoDAO servicoDAO = new ServicoDAO(context, empresa, con);
			
			ArrayList<DadosOSServicoImagem> lista = new ArrayList<DadosOSServicoImagem>();
			
			String[] params = null;
			
			if(idOsLocal > 0){
				params = new String[2];
			}else{
				params = new String[1];
			}

			params[0] = String.valueOf(empresa.getIdEmpresaLocal());

			if(idOsLocal > 0){
				params[1] =  String.valueOf(idOsLocal);
			}			
			
			// Only images whose service already has a production control id are selected, so
			// images of services not yet accepted by the server wait for a later run.
			Cursor cImagens = 
					con.rawQuery("select id_os_servico_imagem_local from tb_os_servico_imagem tosi" + 
							" inner join tb_os_servico tos on (tos.id_os_servico_local = tosi.id_os_servico_local)" +
							" inner join tb_os o on (o.id_os_local = tos.id_os_local)" +
							" where o.id_empresa_local = ? and tos.id_os_servico_controle_producao is not null and id_os_servico_imagem is null " + 
							 (idOsLocal > 0 ? " and o.id_os_local = ? " : ""), params);
			
			if(cImagens.moveToFirst()){
				
				do{

					OSServicoImagem imagem = servicoDAO.obterOSServicoImagem(cImagens.getInt(0));
					OSServico osServico = servicoDAO.obterOSServico(imagem.getIdOsServicoLocal());
					
					// Rows whose image file is missing are skipped and stay pending.
					if(servicoDAO.existeImagem(imagem)){
						DadosOSServicoImagem dadosOSServicoImagem = new DadosOSServicoImagem();
						
						byte[] byteFoto = getByte(imagem.getDsCaminhoImagem());

						dadosOSServicoImagem.setIdOsServicoImagemMobile(imagem.getIdOsServicoImagemLocal());
						dadosOSServicoImagem.setDsDescricaoImagem(imagem.getDsDescricaoImagem());
						dadosOSServicoImagem.setIdOsServico(osServico.getIdOsServico());
						dadosOSServicoImagem.setIdFuncionario(empresa.getIdFuncionario());
						dadosOSServicoImagem.setIdOsServicoControleProducao(osServico.getIdOsServicoControleProducao());
						
						// The path must contain "IMG" followed later by a dot, or substring throws
						// and the upload stops; e.g. ".../IMG_01.jpg" gives name "IMG_01" and
						// extension "jpg".
						int inicioNomeImagem = imagem.getDsCaminhoImagem().indexOf("IMG");
						int inicioExtensao = imagem.getDsCaminhoImagem().indexOf(".", inicioNomeImagem);
						
						dadosOSServicoImagem.setDsNomeImagem(imagem.getDsCaminhoImagem().substring(inicioNomeImagem, inicioExtensao));
						dadosOSServicoImagem.setDsExtensaoImagem(imagem.getDsCaminhoImagem().substring(inicioExtensao + 1));

						// Android's Base64.DEFAULT wraps the output into lines.
						dadosOSServicoImagem.setImagem(Base64.encodeToString(byteFoto, Base64.DEFAULT)); 
						
						lista.add(dadosOSServicoImagem);						
						
					}
					
				}while(cImagens.moveToNext());
				
			}
			
			cImagens.close();
			
			if(lista.size() > 0){
				
				Gson gson = new Gson();
				// One Parametros is reused; every field that differs per image is overwritten
				// inside the loop.
				Parametros p = new Parametros();
				p.setDsLink(empresa.getDsLink());
				p.setInCompactado("S");
				p.setDsVersaoApp(versionName);
				p.setNrVersaoCodeApp(versionCode);
				
				// A failed image throws and stops the rest, while images already answered keep
				// their stored server ids.
				for(int i = 0; i < lista.size(); i++){

					DadosOSServicoImagem imagem = lista.get(i);
					String json = Util.compactarZipBase64(gson.toJson(imagem));
					p.setArquivo(json);
					p.setNmArquivoCarga("/SINCRONIZACAO_OS_SERVICOS.txt");
					p.setTipoCarga("IMAGEM");
					p.setMensagemThread("Enviando imagem " + imagem.getDsNomeImagem());
					p.setUrl(URLConexao.montarURLConexao("ENVIAR_OS_SERVICO", p));
					
					AsyncTask<Void, Void, RetornoConexao> retorno = 
							new ConexaoXPAsyncTask(context, p).execute();
					
					if(retorno.get().getRetorno().toString().trim().length() > 0 && retorno.get().getRetorno().toString().startsWith("ERRO")){
						
						if("ERRO: bad base-64".equals(retorno.get().getRetorno().toString())){
							throw new Exception("Erro ao sincronizar os dados. Tente novamente.");
						}else{
							throw new Exception(retorno.get().getRetorno().toString());
						}
						
					}else{

						BufferedReader br;
						String linha = "";
						try{
							/* Leitura do arquivo criado para atualização dos dados*/
							br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + p.getNmArquivoCarga()), "ISO-8859-1"));
							linha = br.readLine();
			
						}catch(Exception e){
								throw new Exception("Não encontrei o " + p.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
						}
						
						String[] linhas = linha.split("\n");
						
						linha = linhas[0];
						
						br.close();
						
						if(linha.startsWith("ERRO")){
							
							throw new Exception(linha);
							
						}else{
							
							// Its return value is always empty and is not used.
							importarRetornoOSServicoImagemGson(p);
							
						}
						
					}
					
				}
				
			}
			
			
		}catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * Reads one RetornoEnvioImagem; a positive id is written to the image row, which takes it out
	 * of the pending query, and any other value leaves the image pending for the next run.
	 */
	private String importarRetornoOSServicoImagemGson(Parametros ps) throws Exception{
		
		BufferedReader br;
		String linha;
		
		try{
			/* Leitura do arquivo criado para atualização dos dados*/
			br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + ps.getNmArquivoCarga()), "ISO-8859-1"));
			linha = br.readLine();
		}catch(Exception e){
			throw new Exception("Não encontrei o " + ps.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
		}
		
		if(linha != null){
			
			try {
				
				Gson gson = new Gson();
				Type retornoEnvioImagemGson = new TypeToken<RetornoEnvioImagem>(){}.getType();
				RetornoEnvioImagem retornoEnvioImagem = gson.fromJson(linha, retornoEnvioImagemGson);

				if(retornoEnvioImagem.getIdOsServicoImagem() > 0){
					
					ContentValues values = new ContentValues();
					values.put("id_os_servico_imagem", retornoEnvioImagem.getIdOsServicoImagem());
					
					con.update("tb_os_servico_imagem", values, "id_os_servico_imagem_local = ?", 
							new String[]{String.valueOf(retornoEnvioImagem.getIdOsServicoImagemLocal())});
					
				}	
				
			} catch (Exception e) {
				throw e;
			}
			
		}
		
		if(br != null){
			br.close();
		}
		
		try {
			
			Util.excluirArquivo(diretorioApp + ps.getNmArquivoCarga());
			
		}catch (Exception e) {
			//não faz nada, apenas não conseguiu excluir, mas já está sem uso			
		}
		
		return "";
		
	}
	
	/**
	 * Sends each unsynchronized equipment linked to the company's OSs in its own request; the join
	 * yields one row per linked OS, so an equipment used by two OSs is sent twice.
	 */
	public void enviarAlteracaoEquipamento(int idOsLocal) throws Exception{
		
		try{
			
			ServicoDAO servicoDAO = new ServicoDAO(context, empresa, con);
			
			ArrayList<Equipamento> lista = new ArrayList<Equipamento>();
			
			String[] params = null;

			if(idOsLocal > 0){
				params = new String[2];
			}else{
				params = new String[1];
			}
			
			params[0] = String.valueOf(empresa.getIdEmpresaLocal());

			if(idOsLocal > 0){
				params[1] =  String.valueOf(idOsLocal);
			}			
			
			Cursor cEquipamento = 
					con.rawQuery("select e.id_equipamento_local" + 
							" from tb_equipamento e" +
							" inner join tb_os o on (o.id_equipamento_local = e.id_equipamento_local)" +
							" where o.id_empresa_local = ? and e.in_sincronizado = 'N' " + 
							 (idOsLocal > 0 ? " and o.id_os_local = ? " : ""), params);
			
			if(cEquipamento.moveToFirst()){
				
				do{
					
					lista.add(servicoDAO.obterEquipamento(cEquipamento.getInt(0)));					
					
				}while(cEquipamento.moveToNext());
				
			}
			
			cEquipamento.close();
			
			if(lista.size() > 0){
				
				Gson gson = new Gson();
				Parametros p = new Parametros();
				p.setDsLink(empresa.getDsLink());
				p.setInCompactado("S");
				// Unlike the other uploads, the employee id goes on the request parameters.
				p.setIdfuncionario(empresa.getIdFuncionario());
				p.setDsVersaoApp(versionName);
				p.setNrVersaoCodeApp(versionCode);
				
				for(int i = 0; i < lista.size(); i++){
					
					Equipamento equipamento = lista.get(i);
					String json = Util.compactarZipBase64(gson.toJson(equipamento));
					p.setArquivo(json);
					p.setNmArquivoCarga("/SINCRONIZACAO_EQUIPAMENTO_OS.txt");
					p.setMensagemThread("Enviando Alteração do equipamento " + equipamento.getDsEquipamento());
					p.setUrl(URLConexao.montarURLConexao("ENVIAR_EQUIPAMENTO", p));
					
					AsyncTask<Void, Void, RetornoConexao> retornoConexao = 
							new ConexaoXPAsyncTask(context, p).execute();
					
					if(retornoConexao.get().getRetorno().toString().trim().length() > 0 && retornoConexao.get().getRetorno().toString().startsWith("ERRO")){
						
						if("ERRO: bad base-64".equals(retornoConexao.get().getRetorno().toString())){
							throw new Exception("Erro ao sincronizar os dados. Tente novamente.");
						}else{
							throw new Exception(retornoConexao.get().getRetorno().toString());
						}
						
					}else{

						BufferedReader br;
						String linha = "";
						
						try{
							br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + p.getNmArquivoCarga()), "ISO-8859-1"));
							linha = br.readLine();
			
						}catch(Exception e){
								throw new Exception("Não encontrei o " + p.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
						}
						
						String[] linhas = linha.split("\n");
						linha = linhas[0];
						br.close();
						
						if(linha.startsWith("ERRO")){
							
							throw new Exception(linha);
							
						}else{
							
							// The description is passed only for the warning shown if the server
							// refuses the change.
							importarRetornoEnvioEquipamentoGson(p, equipamento.getDsEquipamento());
							
						}
						
					}
					
				}
				
			}
			
			
		}catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * The server answers with one integer: a positive value is taken as the local equipment id to
	 * mark synced, anything else shows a short warning and leaves the row pending.
	 */
	private String importarRetornoEnvioEquipamentoGson(Parametros ps, String dsEquipamento) throws Exception{
		
		BufferedReader br;
		String linha;
		
		try{
			/* Leitura do arquivo criado para atualização dos dados*/
			br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + ps.getNmArquivoCarga()), "ISO-8859-1"));
			linha = br.readLine();
		}catch(Exception e){
			throw new Exception("Não encontrei o " + ps.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
		}
		
		if(linha != null){
			
			try {
				
				Gson gson = new Gson();
				Type retornoEnvioGson = new TypeToken<Integer>(){}.getType();
				int retorno = (Integer) gson.fromJson(linha, retornoEnvioGson);

				if(retorno > 0){
					
					ContentValues values = new ContentValues();
					values.put("in_sincronizado", "S");
					
					con.update("tb_equipamento", values, "id_equipamento_local = ?", 
							new String[]{String.valueOf(retorno)});
					
				}else{
					Toast.makeText(context, "Não consegui enviar a alteração do Equipamento " + dsEquipamento, Toast.LENGTH_SHORT).show();
				}
				
			} catch (Exception e) {
				throw e;
			}
			
		}
		
		if(br != null){
			br.close();
		}
		
		try {
			Util.excluirArquivo(diretorioApp + ps.getNmArquivoCarga());
		}catch (Exception e) {
			//não faz nada, apenas não conseguiu excluir, mas já está sem uso			
		}
		
		return "";
		
	}

	/**
	 * Same inactivation pattern as for services, applied to entity photos of this company's OSs.
	 * Photos not sent yet (id_foto_entidade 0) are not on the server's list, so they stay active.
	 */
	public void inativarRegistrosOsFotoEntidade() throws Exception{
		
		try{
			
			con.execSQL("update tb_os_foto_entidade set in_ativo = 'N' WHERE " + 
					"in_ativo = 'S' and id_foto_entidade <> 0 and id_os_local" + 
					" in (select id_os_local from tb_os where " + 
					"id_empresa_local =  " + empresa.getIdEmpresaLocal() + ") ");
			
		}catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * Deletes the full and small image files of every photo marked inactive, then its row; the
	 * query has no company condition, so it covers inactive photos of all companies.
	 */
	public void removerOsFotoEntidadeInativos(){
	
		try{
			
			Cursor cOsFotoEntidade =
					con.rawQuery("select id_os_foto_entidade_local, " +
							"ds_caminho_imagem, " + 
							"ds_caminho_imagem_small" + 
							" from tb_os_foto_entidade where " + 
							"in_ativo = 'N'", null);
			
			if(cOsFotoEntidade.moveToFirst()){
				
				do{
					
					Util.excluirArquivo(cOsFotoEntidade.getString(1));
					Util.excluirArquivo(cOsFotoEntidade.getString(2));
					
					con.delete("tb_os_foto_entidade", "id_os_foto_entidade_local" + 
							" = ?", new String[]{cOsFotoEntidade.getString(0)});
					
				}while(cOsFotoEntidade.moveToNext());
				
				
			}
			
			cOsFotoEntidade.close();
			
			
		}catch (Exception e) {
			throw e;
		}
			
	}
	
	/**
	 * Uploads entity photos not yet on the server, recognized by id_foto_entidade = 0, one request
	 * per photo; idOsLocal > 0 limits it to one OS.
	 */
	public void enviarFotoEntidadePendentes(int idOsLocal) throws Exception{
		
		try{

			ServicoDAO servicoDAO = new ServicoDAO(context, empresa, con);
			
			ArrayList<DadosOSFotoEntidade> lista = new ArrayList<DadosOSFotoEntidade>();
			
			String[] params = null;
			
			if(idOsLocal > 0){
				params = new String[2];
			}else{
				params = new String[1];
			}

			params[0] = String.valueOf(empresa.getIdEmpresaLocal());

			if(idOsLocal > 0){
				params[1] =  String.valueOf(idOsLocal);
			}			
			
			Cursor cImagens = 
					con.rawQuery("select id_os_foto_entidade_local from tb_os_foto_entidade ofe" + 
							" inner join tb_os o on (o.id_os_local = ofe.id_os_local)" +
							" where o.id_empresa_local = ? and ofe.id_foto_entidade = 0 " + 
							 (idOsLocal > 0 ? " and o.id_os_local = ? " : ""), params);
			
			if(cImagens.moveToFirst()){
				
				do{

					OSFotoEntidade osFotoEntidade = servicoDAO.obterOSFotoEntidade(cImagens.getInt(0));
					// The OS is read to send its server id_os with the photo.
					OS os = servicoDAO.obterOS(osFotoEntidade.getIdOsLocal());
					
					// Photos whose file is missing are skipped and stay pending.
					if(servicoDAO.existeFotoEntidade(osFotoEntidade)){
						DadosOSFotoEntidade dadosOSFotoEntidade = new DadosOSFotoEntidade();
						
						byte[] byteFoto = getByte(osFotoEntidade.getDsCaminhoImagem());

						dadosOSFotoEntidade.setIdOsFotoEntidadeMobile(osFotoEntidade.getIdOsFotoEntidadeLocal());
						dadosOSFotoEntidade.setDsFotoEntidade(osFotoEntidade.getDsFotoEntidade());
						dadosOSFotoEntidade.setIdOs(os.getIdOs());
						dadosOSFotoEntidade.setIdFuncionarioRegistroMobile(empresa.getIdFuncionario());

						// Same name and extension split as for service images, e.g. "IMG_7.png"
						// gives "IMG_7" and "png".
						int inicioNomeImagem = osFotoEntidade.getDsCaminhoImagem().indexOf("IMG");
						int inicioExtensao = osFotoEntidade.getDsCaminhoImagem().indexOf(".", inicioNomeImagem);
						
						dadosOSFotoEntidade.setDsNomeImagem(osFotoEntidade.getDsCaminhoImagem().substring(inicioNomeImagem, inicioExtensao));
						dadosOSFotoEntidade.setDsExtensaoImagem(osFotoEntidade.getDsCaminhoImagem().substring(inicioExtensao + 1));

						dadosOSFotoEntidade.setImagem(Base64.encodeToString(byteFoto, Base64.DEFAULT)); 
						
						lista.add(dadosOSFotoEntidade);						
						
					}
					
				}while(cImagens.moveToNext());
										
			}
			
			cImagens.close();
			
			if(lista.size() > 0){
				
				Gson gson = new Gson();
				Parametros p = new Parametros();
				p.setDsLink(empresa.getDsLink());
				p.setInCompactado("S");
				p.setDsVersaoApp(versionName);
				p.setNrVersaoCodeApp(versionCode);
				
				for(DadosOSFotoEntidade dadosOSFotoEntidade : lista){

					String json = Util.compactarZipBase64(gson.toJson(dadosOSFotoEntidade));
					p.setArquivo(json);
					// Photos use their own response file and the "IMAGEM_ENTIDADE" type, though
					// the URL key is the same as for services.
					p.setNmArquivoCarga("/SINCRONIZACAO_OS.txt");
					p.setTipoCarga("IMAGEM_ENTIDADE");
					p.setMensagemThread("Enviando imagem " + dadosOSFotoEntidade.getDsNomeImagem());
					p.setUrl(URLConexao.montarURLConexao("ENVIAR_OS_SERVICO", p));
					
					AsyncTask<Void, Void, RetornoConexao> retorno = 
							new ConexaoXPAsyncTask(context, p).execute();
					
					if(retorno.get().getRetorno().toString().trim().length() > 0 && retorno.get().getRetorno().toString().startsWith("ERRO")){
						
						if("ERRO: bad base-64".equals(retorno.get().getRetorno().toString())){
							throw new Exception("Erro ao sincronizar os dados. Tente novamente.");
						}else{
							throw new Exception(retorno.get().getRetorno().toString());
						}
						
					}else{

						BufferedReader br;
						String linha = "";
						try{
							/* Leitura do arquivo criado para atualização dos dados*/
							br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + p.getNmArquivoCarga()), "ISO-8859-1"));
							linha = br.readLine();
			
						}catch(Exception e){
								throw new Exception("Não encontrei o " + p.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
						}
						
						String[] linhas = linha.split("\n");
						
						linha = linhas[0];
						
						br.close();
						
						if(linha.startsWith("ERRO")){
							
							throw new Exception(linha);
							
						}else{
							
							importarRetornoOSFotoEntidadeGson(p);
							
						}
						
					}
					
				}
				
			}
			
		}catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * A positive id_foto_entidade in the reply is stored on the photo, which takes it out of the
	 * pending query and makes inativarRegistrosOsFotoEntidade include it; any other value leaves
	 * it pending.
	 */
	private String importarRetornoOSFotoEntidadeGson(Parametros ps) throws Exception{
		
		BufferedReader br;
		String linha;
		
		try{
			/* Leitura do arquivo criado para atualização dos dados*/
			br = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + ps.getNmArquivoCarga()), "ISO-8859-1"));
			linha = br.readLine();
		}catch(Exception e){
			throw new Exception("Não encontrei o " + ps.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
		}
		
		if(linha != null){
			
			try {
				
				Gson gson = new Gson();
				Type retornoOSFotoEntidadeGson = new TypeToken<RetornoEnvioOSFotoEntidade>(){}.getType();
				RetornoEnvioOSFotoEntidade retornoEnvioOSFotoEntidade = gson.fromJson(linha, retornoOSFotoEntidadeGson);

				if(retornoEnvioOSFotoEntidade.getIdFotoEntidade() > 0){
					
					ContentValues values = new ContentValues();
					values.put("id_foto_entidade", retornoEnvioOSFotoEntidade.getIdFotoEntidade());
					
					con.update("tb_os_foto_entidade", values, "id_os_foto_entidade_local = ?", 
							new String[]{String.valueOf(retornoEnvioOSFotoEntidade.getIdOsFotoEntidadeLocal())});
					
				}	
				
			} catch (Exception e) {
				throw e;
			}
			
		}
		
		if(br != null){
			br.close();
		}
		
		try {
			
			Util.excluirArquivo(diretorioApp + ps.getNmArquivoCarga());
			
		}catch (Exception e) {
			//não faz nada, apenas não conseguiu excluir, mas já está sem uso			
		}
		
		return "";
		
	}	
	
}
