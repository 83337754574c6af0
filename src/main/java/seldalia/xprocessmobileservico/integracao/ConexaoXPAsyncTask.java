/*
 * Downloads a load file by HTTP POST on a background thread and saves it under files/integracao,
 * reporting progress through a ThreadProgressDialog. onPreExecute opens a new dialog or reuses the
 * one carried by Parametros. doInBackground posts the form pairs, retrying connection-type
 * failures for up to three attempts, and writes the body either as ISO-8859-1 text or by
 * decompressing it when the response is flagged as compressed. It then reads the saved file's
 * first line to detect an error reported by the server. The outcome is returned as a
 * RetornoConexao holding a message and the dialog, and onPostExecute closes the dialog.
 */
package seldalia.xprocessmobileservico.integracao;

import android.content.Context;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.util.ThreadProgressDialog;
import seldalia.xprocessmobileservico.util.Util;
import seldalia.xprocessmobileservico.util.VerificaConexao;

public class ConexaoXPAsyncTask extends AsyncTask<Void, Void, RetornoConexao>{

	private ThreadProgressDialog threadProgressDialog = null;
	private Context context = null;
	private String diretorioApp = "";
	
	private Parametros parametros;

	public ConexaoXPAsyncTask(Context context, Parametros parametros) {
		this.context = context;
		this.parametros = parametros;

		diretorioApp = this.context.getFilesDir().getPath() + "/integracao/";
	}
	
	@Override
	protected void onPreExecute() {
		// Reusing the dialog from Parametros lets consecutive tasks share one progress window,
		// whose message is simply replaced.
		if (this.parametros.getThreadProgressConexao() == null){
			threadProgressDialog = new ThreadProgressDialog(this.context, this.parametros.getMensagemThread() + "\n\nAguarde...");
			threadProgressDialog.abrirThread();
		}else{
			this.threadProgressDialog = this.parametros.getThreadProgressConexao();
			this.threadProgressDialog.alterarThread(this.parametros.getMensagemThread());
		}
	}

	@Override
	protected void onPostExecute(RetornoConexao re) {
		super.onPostExecute(re);
		try{
			cancel(true);
			
			// Closing the dialog and clearing the field happen inside a try whose exceptions are
			// ignored, so a dialog that is already gone does not crash the UI thread.
			threadProgressDialog.finalizarThread();	
			threadProgressDialog = null;			
		}catch (Exception e) {
			
		}
	}

	@Override
	protected RetornoConexao doInBackground(Void... arg0) {
		
		// A task cancelled before it starts returns null instead of a RetornoConexao.
		if (isCancelled())
			return null;
		
		RetornoConexao re = new RetornoConexao();
		// The dialog travels with the result so the caller can keep using or close it.
		re.setThreadProgressDialog(this.threadProgressDialog);
		
		// Inicializo os testes para sincronizacao
		String retorno = "Sincronizado com Sucesso.";
		
		try{
			// trans counts attempts, starting at 1 on the first pass through the loop.
			int trans = 0;
			boolean tentarNovamente = false;

			// Em falha de conexao, tenta ate 3 vezes
			do{
				// The flag is cleared on every pass, so the loop repeats only when the catch block
				// sets it again.
				tentarNovamente = false;
				
				trans++;
				try {
					
					//Verificar Conexao com Internet
					if (!new VerificaConexao(context).existeConexao())
						throw new Exception("Verifique se está conectado a Internet.");
					
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(this.parametros.getUrl());				
					
					// The pairs are read only after alimentarPairs has run, on every attempt.
					this.parametros.alimentarPairs();
					
					httpPost.setEntity(new UrlEncodedFormEntity(this.parametros.getPairs()));
	
					HttpResponse response = httpClient.execute(httpPost);
					
					// Produces "Preparando" followed by a space and the optional text, or just
					// "Preparando" when that text is blank.
					threadProgressDialog.alterarThread("Preparando" + (this.parametros.getMensagemThreadPreparandoArquivo().trim().length() > 0 ?  " " + this.parametros.getMensagemThreadPreparandoArquivo() : ""));
					re.setThreadProgressDialog(this.threadProgressDialog);
					
					BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "ISO-8859-1"));
	
					
					StringBuffer result = new StringBuffer("");
					String line = "";
					
					// Lines are rejoined with "\n", so CRLF endings become LF and the body always
					// ends with a newline.
					while ((line = rd.readLine()) != null) 
						result.append(line).append("\n");
					
					rd.close();																		

					File file = new File(diretorioApp + this.parametros.getNmArquivoCarga());
					
				 	File diretorio  = file.getParentFile();
					
			    	// Creates the integracao directory the first time a file is saved.
			    	if (!diretorio.exists())  
			    		diretorio.mkdirs();	
					
				    // "S" passes the whole body text to descompactarZipBase64. Otherwise the text
				    // is written back in ISO-8859-1, the same charset used to read it.
				    if ("S".equals(this.parametros.getInCompactado()))
				    	Util.descompactarZipBase64(result.toString(), file);
				    else{
				    	FileOutputStream out = new FileOutputStream(file);
						out.write(result.toString().getBytes("ISO-8859-1"));
						out.close();
				    }
					
				}catch(Exception e){
					// String.valueOf turns a null message into "null", so the substring tests
					// cannot throw. A matching failure on attempts 1 and 2 retries; on attempt 3
					// it becomes the connection error message.
					if (String.valueOf(e.getMessage()).indexOf("Connection") != -1 || String.valueOf(e.getMessage()).indexOf("Unable to resolve host") != -1 || String.valueOf(e.getMessage()).indexOf("EHOSTUNREACH") != -1){
						if (trans < 3){
							tentarNovamente = true;	
						}else{
							retorno = "ERRO: Não consegui conexão com o servidor.\nVerifique sua Internet.";
						}
					}else{
					  	// Any other failure ends the loop at once with its message prefixed by
					  	// "ERRO: ".
					  	retorno = "ERRO: " + e.getMessage();	
					}
				}
				
			}while(tentarNovamente);
			
			// retorno keeps its success text unless the catch block set an "ERRO" message.
			if (retorno.startsWith("ERRO")) 
				throw new Exception(retorno);			
					
		}catch (Exception e) {
			e.printStackTrace();
			re.setRetorno(e.getMessage());
			// Errors are reported through the result rather than thrown, because doInBackground
			// has no caller to catch them.
			return re;
		}
		
		BufferedReader in = null;
		String linha = "";
		
		try{
			// Errors opening or reading the saved file are swallowed here, leaving linha as "".
			try{
				in = new BufferedReader( new InputStreamReader(new FileInputStream(diretorioApp + this.parametros.getNmArquivoCarga()), "ISO-8859-1"));
				
				String lin = in.readLine();
				
				if (lin != null)
					linha = lin;
				
			}catch (Exception e) {
			}
			
			// readLine already removes the line break, so this keeps the whole first line. An
			// empty file gives "".
			String sqlError = linha.split("\n")[0];
			
			in.close();
			
			// A server-side failure arrives as file content starting with "ERRO", and it becomes
			// the returned message.
			if (sqlError.startsWith("ERRO")) 
				throw new Exception(sqlError);
			
			// On success, the message is "Sincronizado com Sucesso.".
			re.setRetorno(retorno);
			return re;
		}catch (Exception e) {
			e.printStackTrace();
			re.setRetorno(e.getMessage());
			return re;
		}
	}	
}
