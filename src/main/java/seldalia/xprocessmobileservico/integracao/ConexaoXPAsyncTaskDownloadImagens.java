/*
 * Downloads the photos of local service orders from the company server in two stages and stores
 * them through ServicoDAO. onPreExecute fills the request parameters, opens the database and calls
 * inativarRegistrosOsFotoEntidade. A background thread then posts a LISTA_FOTO_ENTIDADE_OS
 * request, saves the reply to a file and imports it: photos held locally are reactivated, and
 * missing ones are queued in hmFotoEntidades. One FOTO_ENTIDADE request per queued photo follows,
 * and each reply is stored via importarFotoEntidadeDadosGson. Finally
 * removerOsFotoEntidadeInativos runs and fecharConexao closes the database and cancels the task;
 * the whole run holds a static lock.
 */
package seldalia.xprocessmobileservico.integracao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.dao.ConnectBanco;
import seldalia.xprocessmobileservico.dao.servico.ServicoDAO;
import seldalia.xprocessmobileservico.integracao.os.DadosOSFotoEntidade;
import seldalia.xprocessmobileservico.integracao.os.OSs;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.OS;
import seldalia.xprocessmobileservico.model.OSFotoEntidade;
import seldalia.xprocessmobileservico.util.Data;
import seldalia.xprocessmobileservico.util.Util;
import seldalia.xprocessmobileservico.util.VerificaConexao;

/**
 * The AsyncTask type parameters are all Void: no input, progress or result crosses threads, and
 * outcomes reach the user only as notifications.
 */
public class ConexaoXPAsyncTaskDownloadImagens extends AsyncTask <Void, Void, Void> {
	private Context context = null;
	private Parametros parametros = null;
	/**
	 * Opened in onPreExecute and shared by servicoDAO, carga and oSs; fecharConexao closes it
	 * after both download stages.
	 */
	private SQLiteDatabase con;
	private ConnectBanco connectBanco = null;
	private Empresa empresa = null;
    private ServicoDAO servicoDAO = null;
    private OSs oSs = null;
    private Carga carga = null;
    private String diretorioApp = "";
	private String versionName = "";
	private int versionCode = 1;
	/**
	 * Timestamp with spaces turned into underscores and colons and slashes removed, so it can sit
	 * inside the load file names of both stages.
	 */
	private String dataHora = "";
	private Gson gson = null;
	/**
	 * Static, so every instance of this task waits on the same monitor and whole download runs
	 * never overlap.
	 */
	private static final Object bloqueio = new Object();
	/**
	 * Maps server photo id to the local OS id it belongs to; filled by
	 * importarListaImagensDadosGson and walked by the per-photo loop, with a repeated photo id
	 * keeping only the last OS.
	 */
	private HashMap<Integer, Integer> hmFotoEntidades = null;

	/**
	 * Copies the company, salesperson and employee ids into parametros and fixes the folder that
	 * receives the load files.
	 */
	public ConexaoXPAsyncTaskDownloadImagens(Context context, Empresa empresa){
        this.context = context;
        this.empresa = empresa;
        this.parametros = new Parametros();
        this.parametros.setIdEmpresa(this.empresa.getIdEmpresa());
        this.parametros.setIdVendedor(this.empresa.getIdVendedor());
        this.parametros.setIdfuncionario(this.empresa.getIdFuncionario());
        diretorioApp = this.context.getFilesDir().getPath() + "/integracao/";
		gson = new Gson();
		hmFotoEntidades = new HashMap<Integer, Integer>();
        // If the package lookup fails, versionName stays "" and versionCode stays 1.
        try {
            versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
            versionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
    }

	@Override
	protected void onPreExecute() {
		//preenchendo os parametros
		try{
			dataHora = Data.dataAtual(Data.DATADMYHMS).replace(" ","_").replace(":","").replace("/","");
            parametros.setDsVersaoApp(versionName);
            parametros.setNrVersaoCodeApp(versionCode);
            parametros.setTipoCarga("LISTA_FOTO_ENTIDADE_OS");
            parametros.setNmArquivoCarga("/SELDALIA_CARGA_LISTA_FOTO_ENTIDADE_OS_" + dataHora +".txt");
            parametros.setDsLink(this.empresa.getDsLink());
            // For CARGA the URL depends only on the link, so this one URL serves both the list
            // request and every photo request.
            parametros.setUrl(URLConexao.montarURLConexao("CARGA", this.parametros));
            connectBanco = new ConnectBanco(context);
            con = connectBanco.abrirConexao();
            servicoDAO = new ServicoDAO(context, empresa, con);
            carga = new Carga(context, empresa, con);
            oSs = new OSs(context, empresa, parametros, con);
        	// Runs before the list is imported; entries matched later are switched back on with
        	// ativaOSFotoEntidade, and removerOsFotoEntidadeInativos at the end of the run deals
        	// with the rest.
        	oSs.inativarRegistrosOsFotoEntidade();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Null or empty messages are skipped; id 0 carries list-stage errors and id 1 per-photo
     * progress, which fecharConexao removes.
     */
    private void exibirMensagem(String msg, int id){
        if(msg != null && !msg.isEmpty()){
            Util.notificacaoSimples(context, "Importação de Imagem", msg, id);
        }
    }

	@Override
	protected Void doInBackground(Void... params) {
		// The work runs on a separately started thread, so this method returns null at once and
		// onPostExecute would not wait for the download.
		new Thread(){
			public void run(){
				synchronized (bloqueio) {
					// Checked after the lock is obtained, so a task cancelled while waiting for an
					// earlier run does nothing inside the lock.
					if (isCancelled())
						return;
					try{
						String resultado = "";
						BufferedReader r = null;
						int contarErro = 0;
						boolean erro = true;
						File file = null;
						// Retry loop: each pass counts an attempt, and erro is set again only for
						// network-style failures while fewer than three attempts have been made.
						while(erro){
							erro = false;
							contarErro++;
							try{
								//vamos ver se tem conexao
								VerificaConexao verificaConexao = new VerificaConexao(context);
								// Without a connection an exception is thrown whose message
								// matches none of the network texts below, so it is reported at
								// once with no retry.
								if(verificaConexao.existeConexao()){
									//vamos solicitar os dados ao servidor
									HttpClient client = new DefaultHttpClient();
									HttpPost post = new HttpPost(parametros.getUrl());
									//alimentar parametros Pairs
									parametros.alimentarPairs();
									//adiciona parametros
									post.setEntity(new UrlEncodedFormEntity(parametros.getPairs()));
									HttpResponse resposta =  client.execute(post);
									r = new BufferedReader(new InputStreamReader(resposta.getEntity().getContent()));
									StringBuffer sb = new StringBuffer("");
									String linha = "";
									// readLine strips the line breaks, so the whole reply ends up
									// on one line; the import methods read only that first line.
									while ((linha = r.readLine()) != null) {
										sb.append(linha);
									}
									r.close();
									file = new File(diretorioApp + parametros.getNmArquivoCarga());
		
									// Creates the integracao folder on first use; the load file
									// name begins with a slash, so the parent is that folder.
									new File(file.getParent()).mkdirs();
		
									// When the server reports compressed content, the body is a
									// Base64 zip that Util unpacks into the file; otherwise the
									// text is written as is.
									if("S".equals(parametros.getInCompactado())){
										Util.descompactarZipBase64(sb.toString(), file);
									}else{
										FileOutputStream fos = new FileOutputStream(file);
										fos.write(sb.toString().getBytes());
										fos.close();
									}
								}else{
									throw new Exception("Sem conexão");
								}
							}catch(Exception e){
								// Closes the reader left open when reading the response failed
								// midway.
								try{ if(r != null) r.close(); }catch(Exception ex){}
								// Example: a failure containing "Connection" on attempts 1 and 2
								// sets erro and loops; on attempt 3 contarErro is 3, so the loop
								// stops with the internet message.
								if(String.valueOf(e.getMessage()).indexOf("Connection")!=-1 || String.valueOf(e.getMessage()).indexOf("Unable to resolve host")!=-1
										|| String.valueOf(e.getMessage()).indexOf("EHOSTUNREACH")!=-1){
									if(contarErro<3){
										erro = true;
									}else{
										erro = false;
										resultado = "ERRO: Não consegui conexão com o servidor.\nVerifique sua Internet.";
									}
								}else{
									erro = false;
									resultado = "ERRO: " + e.getMessage();
								}
							}
							// Reached once retries end, whether or not the request worked; if no
							// file was written, opening it throws, the outer catch skips the
							// import and the photo stage runs with an empty map.
							if(!erro){
								if(resultado.startsWith("ERRO")){
                                    exibirMensagem(resultado, 0);
								}
								// The file's first line can hold an error text from the server,
								// which is shown before the JSON import is attempted.
								String msgRetorno = "";
								//lendo a primeira linha e discernindo se ocorreu algum erro ou nao
								r = new BufferedReader(new FileReader(diretorioApp + parametros.getNmArquivoCarga()));
								try{
									msgRetorno = r.readLine();
									if(msgRetorno==null){
									    msgRetorno = "";
                                    }
								}catch(Exception e){}
								msgRetorno = msgRetorno.split("\n")[0];
								r.close();
								if(msgRetorno.startsWith("ERRO")){
                                    exibirMensagem(msgRetorno, 0);
								}
								// Fills hmFotoEntidades, which decides which photos the loop below
								// requests.
								importarListaImagensDadosGson();
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}

					//deletar o arquivo para nao ficar lixo
					Util.excluirArquivo(diretorioApp + parametros.getNmArquivoCarga());

					// Only the load type and file name change; the URL built in onPreExecute is
					// reused.
					parametros.setTipoCarga("FOTO_ENTIDADE");
					for(Integer idFotoEntidade : hmFotoEntidades.keySet()){
						try{
							// Example: photo id 42 gives "/SELDALIA_CARGA_FOTO_ENTIDADE42_" plus
							// dataHora plus ".txt", one file per photo so replies do not mix.
							parametros.setNmArquivoCarga("/SELDALIA_CARGA_FOTO_ENTIDADE" + idFotoEntidade + "_" + dataHora +".txt");
							// Looks up the local OS recorded for this photo, whose number labels
							// the notifications and whose local id owns the stored photo.
							OS os = servicoDAO.obterOS(hmFotoEntidades.get(idFotoEntidade));
							String resultado = "";
							BufferedReader r = null;
							File file = null;
							int nrOs = 0;
							try{
								nrOs = os.getNrOs();
								//vamos ver se tem conexao
								VerificaConexao verificaConexao = new VerificaConexao(context);
								// Unlike the list stage, there is no retry here: a failed photo is
								// reported and the loop goes on, and without a connection the
								// photo is skipped.
								if(verificaConexao.existeConexao()){
									//vamos solicitar a foto ao servidor
									HttpClient client = new DefaultHttpClient();
									HttpPost post = new HttpPost(parametros.getUrl());
                                    exibirMensagem("Baixando Foto da Entidade da OS " + nrOs, 1);
                                    // Set before the pairs are rebuilt so the request names the
                                    // photo being fetched.
                                    parametros.setIdFotoEntidade(idFotoEntidade);
									//alimentar parametros Pairs
									parametros.alimentarPairs();
									//adiciona parametros
									post.setEntity(new UrlEncodedFormEntity(parametros.getPairs()));
									HttpResponse resposta =  client.execute(post);
									r = new BufferedReader(new InputStreamReader(resposta.getEntity().getContent()));
									StringBuffer sb = new StringBuffer("");
									String linha = "";
									while ((linha = r.readLine()) != null) {
										sb.append(linha);
									}
									r.close();
                                    exibirMensagem("Processando Foto da Entidade da OS " + nrOs, 1);
                                    file = new File(diretorioApp + parametros.getNmArquivoCarga());

									new File(file.getParent()).mkdirs();

									if("S".equals(parametros.getInCompactado())){
										Util.descompactarZipBase64(sb.toString(), file);
									}else{
										FileOutputStream fos = new FileOutputStream(file);
										fos.write(sb.toString().getBytes());
										fos.close();
									}
								}else{
									//sem conexao, passa para a proxima foto
									continue;
								}
							}catch(Exception e){
								try{ if(r != null) r.close(); }catch(Exception ex){}
								// Only "Connection" and "Unable to resolve host" select the
								// internet message here; any other failure shows its own message.
								if(String.valueOf(e.getMessage()).indexOf("Connection")!=-1 || String.valueOf(e.getMessage()).indexOf("Unable to resolve host")!=-1){
									resultado = "ERRO: Não consegui conexão com o servidor.\nVerifique sua Internet.";
								}else{
									resultado = "ERRO: " + e.getMessage();
								}
							}
							if(resultado.startsWith("ERRO")){
                                exibirMensagem(resultado + " " + nrOs, 1);
							}
							// As in the list stage, the first line is checked for an error text
							// before importing.
							String msgRetorno = "";
							//lendo a primeira linha e discernindo se ocorreu algum erro ou nao
							r = new BufferedReader(new FileReader(diretorioApp + parametros.getNmArquivoCarga()));
							try{
								msgRetorno = r.readLine();
								if(msgRetorno==null){
                                    msgRetorno = "";
                                }
							}catch(Exception e){}
							msgRetorno = msgRetorno.split("\n")[0];
							r.close();
							if(msgRetorno.startsWith("ERRO")){
                                exibirMensagem(msgRetorno + " " + nrOs, 1);
                            }
							// Any exception from the import skips the "importada" notice and lands
							// in the catch below.
							importarFotoEntidadeDadosGson(os.getIdOsLocal());
                            exibirMensagem("Foto da Entidade da OS " + nrOs + " importada", 1);
						}catch(Exception e){
							e.printStackTrace();
						}finally{
							// The finally deletes each photo's file even when the photo was
							// skipped or failed.
							Util.excluirArquivo(diretorioApp + parametros.getNmArquivoCarga());
						}
					}

					try {
						// Runs after both stages, once every photo still listed by the server has
						// been reactivated or stored.
						oSs.removerOsFotoEntidadeInativos();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try{
						// Closes the database, clears notification 1 and cancels the task; errors
						// are ignored so the lock is still released.
						fecharConexao();
					}catch(Exception e){
					}
				}
				//deletar o arquivo para nao ficar lixo
				Util.excluirArquivo(diretorioApp + parametros.getNmArquivoCarga());

				// Runs outside the lock; the deletion above it targets the file name left in
				// parametros, which after the loop is the last photo's file.
				interrupt();
			}
		}.start();
		return null;
	}//fim doInBackground

	/**
	 * Reads the first line of the list file as ISO-8859-1 text and parses it as a JSON array; if
	 * the file cannot be read, the error is printed and the method returns with nothing queued.
	 */
	private void importarListaImagensDadosGson()throws Exception{
		String tmp;
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + parametros.getNmArquivoCarga()), "ISO-8859-1"));
			tmp = reader.readLine();
			reader.close();
		}catch(Exception e){
			try{
				throw new Exception("Não encontrei o " + parametros.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
			}catch(Exception e2){
				e2.printStackTrace();
				return;
			}
		}
		try{
			Type dadosOSFotoEntidadesGson = new TypeToken<ArrayList<DadosOSFotoEntidade>>(){}.getType();
			ArrayList<DadosOSFotoEntidade> dadosOSFotoEntidades = gson.fromJson(tmp, dadosOSFotoEntidadesGson);
			if(dadosOSFotoEntidades!=null && dadosOSFotoEntidades.size()>0){
				int idOsLocal = 0;
				int idOsFotoEntidadeLocal = 0;
				for(DadosOSFotoEntidade dadosOSFotoEntidade : dadosOSFotoEntidades){
					try{
						// Resolves the server OS id to its local id; a value of 0 or less means
						// the OS is not stored here and the entry is ignored.
						idOsLocal = carga.exiteRegistro(dadosOSFotoEntidade.getIdOs(), "os", "id_os");
						idOsFotoEntidadeLocal = 0;
						if(idOsLocal > 0){
							idOsFotoEntidadeLocal = obterIdOsFotoEntidadeLocal(idOsLocal, dadosOSFotoEntidade.getIdFotoEntidade());
						}
						// A local photo row with an existing image is reactivated; otherwise, when
						// the OS is known, the photo is queued for download.
						if(idOsFotoEntidadeLocal > 0){
							servicoDAO.ativaOSFotoEntidade(idOsFotoEntidadeLocal);
						}else if(idOsLocal > 0){
							hmFotoEntidades.put(dadosOSFotoEntidade.getIdFotoEntidade(), idOsLocal);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads one photo's reply as a single JSON object and stores it with its image for the given
	 * local OS; unlike the list import, failures are rethrown to the photo loop.
	 */
	private void importarFotoEntidadeDadosGson(int idOsLocal)throws Exception{
		String tmp;
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(diretorioApp + parametros.getNmArquivoCarga()), "ISO-8859-1"));
			tmp = reader.readLine();
			reader.close();
		}catch(Exception e){
			try{
				throw new Exception("Não encontrei o " + parametros.getNmArquivoCarga() + " para importar os dados. Tente novamente.\nCaso continue o erro, entre em contato com o administrador do aplicativo");
			}catch(Exception e2){
				e2.printStackTrace();
				return;
			}
		}
		try{
			// The reply holds one object, not the array read by importarListaImagensDadosGson.
			Type dadosOSFotoEntidadeGson = new TypeToken<DadosOSFotoEntidade>(){}.getType();
			DadosOSFotoEntidade dadosOSFotoEntidade = gson.fromJson(tmp, dadosOSFotoEntidadeGson);
				try{
					OSFotoEntidade osFotoEntidade = new OSFotoEntidade();
					osFotoEntidade.setIdFotoEntidade(dadosOSFotoEntidade.getIdFotoEntidade());
					osFotoEntidade.setIdOsLocal(idOsLocal);
					osFotoEntidade.setDsFotoEntidade(dadosOSFotoEntidade.getDsFotoEntidade());
					//adicionando a imagem
					servicoDAO.adicionarOSFotoEntidade(osFotoEntidade, dadosOSFotoEntidade.getImagem());
				}catch(Exception e){
					e.printStackTrace();
					// Rethrown so the caller skips the success notice for this photo.
					throw e;
				}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the local photo id only when a row matches both ids and existeFotoEntidade accepts
	 * its stored image path; otherwise 0, which queues the photo again.
	 */
	private int obterIdOsFotoEntidadeLocal(int idOsLocal, int idFotoEntidade)throws Exception{
		int idOsFotoEntidadeLocal = 0;
		Cursor cursor = null;
		try {
			String sql =
					"select id_os_foto_entidade_local, ds_caminho_imagem " +
							"from tb_os_foto_entidade " +
							"where id_os_local = ? " +
							"and id_foto_entidade = ?";
			cursor = con.rawQuery(sql, new String[]{String.valueOf(idOsLocal), String.valueOf(idFotoEntidade)});
			// Only the first matching row is considered.
			if (cursor.moveToFirst()) {
				OSFotoEntidade osFotoEntidade = new OSFotoEntidade();
				osFotoEntidade.setDsCaminhoImagem(cursor.getString(1));
				if (servicoDAO.existeFotoEntidade(osFotoEntidade)) {
					idOsFotoEntidadeLocal = cursor.getInt(0);
				}
			}
			cursor.close();
		}catch(Exception e){
			// On failure the cursor is closed here, then the error is rethrown to the caller,
			// whose catch skips only that entry.
			if(cursor != null) cursor.close();
			throw e;
		}
		return idOsFotoEntidadeLocal;
	}

	/**
	 * Each step has its own try so a failure in one does not stop the others.
	 */
	private void fecharConexao(){
		try{
			connectBanco.fecharConexao(con);
		}catch(Exception e){}
        try {
            Util.removerMotificacaoSimples(context, 1);
        } catch (Exception e) {
        }
        try{
			// Marks this task cancelled so isCancelled reports true once the run has finished.
			this.cancel(true);
		}catch(Exception e){}
	}
}
