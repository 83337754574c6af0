/*
 * Imports a tab-separated load file from the app's files/integracao directory into the local
 * SQLite database for one company, optionally starting a device location capture first.
 * importarDados reads the file line by line and applies only lines whose first field is "1",
 * through importarEmpresaFuncionario. That method updates the tb_empresa row for the company's
 * local id and stamps its sync time. Once the whole file has been read, the file is deleted and
 * any deletion error is ignored. As an ILocation listener, onLocation turns the device fix into a
 * Localizacao and records an access through EmpresaDAO.
 */
package seldalia.xprocessmobileservico.integracao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import seldalia.xprocessmobileservico.conexao.Parametros;
import seldalia.xprocessmobileservico.dao.empresa.EmpresaDAO;
import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Localizacao;
import seldalia.xprocessmobileservico.util.ILocation;
import seldalia.xprocessmobileservico.util.LocalizacaoDispositivoLocationAPI;
import seldalia.xprocessmobileservico.util.Util;

public class Carga implements ILocation {

	private Empresa empresa;
	private String diretorioApp = "";
	private Context context;
	private SQLiteDatabase con = null;
	
	private HashMap<Integer, Integer> hmModalidadePagamento;

	public Carga(Context context, Empresa empresa, SQLiteDatabase con) {
		this.empresa = empresa;
		this.context = context;
		// The path ends with a slash, so a load-file name from Parametros is appended directly.
		this.diretorioApp = context.getFilesDir().getPath() + "/integracao/";
		this.con = con;
	}

	public String importarDados(Parametros parametros, boolean capturarLocalizacao) throws Exception {
		
		
		BufferedReader in = null;
		String linha = null;
		
		try {
			
			if (capturarLocalizacao){
				// Capturar a Localizacao
				new LocalizacaoDispositivoLocationAPI(this.context).obterLocalizacao();	
		
				// This instance receives this object as its listener, so its result arrives later
				// in onLocation.
				new LocalizacaoDispositivoLocationAPI(this.context, this).obterLocalizacao();				
			}
			// Verifica se o arquivo existe! Se existir capturar os dados.
			try{
				in = new BufferedReader( new InputStreamReader(new FileInputStream(diretorioApp + parametros.getNmArquivoCarga()), "ISO-8859-1"));
				// The first line is read inside the inner try, so a missing or unreadable file
				// surfaces as the message naming the file rather than the raw I/O error.
				linha = in.readLine();
			}catch (Exception e) {
				throw new Exception("Não encontrei o " + parametros.getNmArquivoCarga() + " para importar os dados. Tente novamente." +
						"\nCaso continue o erro, entre em contato com o administrador do aplicativo");
			}

			// Obtendo os dados importante do arquivo para validacao
			while (linha != null) {
				// A line such as "1\t..." has "1" as its first field and is imported. Lines of any
				// other type are read and skipped.
				String[] linhaArquivo = linha.split("\t");
				
				//Empresa e Funcionario
				if ("1".equals(linhaArquivo[0])){
					// The whole line is passed on and split again there.
					importarEmpresaFuncionario(linha);
				
				}				
				linha = in.readLine();
			}
			
			in.close();
			
			try{
				// Deletion happens only after every line has been applied. A failure to delete is
				// swallowed, so a completed import still reports success.
				Util.excluirArquivo(diretorioApp + parametros.getNmArquivoCarga());
			}catch (Exception e) {
			}
			
		} catch (Exception e) {
			// The reader is closed quietly before the original exception is rethrown.
			try { if (in != null) in.close(); } catch (Exception e2) {}
			throw e;
		}	
		
		return "Sincronizado com Sucesso.";
	}
	
	public void importarEmpresaFuncionario(String linha) throws Exception {
		try {
			
			// At least 22 tab-separated fields are required, and fields 12 and 13 are never read.
			// Fields 2, 3, 6 and 20 must parse as int, and 9, 16, 18 and 19 as double with a
			// period, so "10.5" parses but "10,5" throws NumberFormatException.
			String[] linhaArquivo = linha.split("\t");

			ContentValues initialValues = new ContentValues();
			
			initialValues.put("id_funcionario", linhaArquivo[1]);
			initialValues.put("id_vendedor", Integer.parseInt(linhaArquivo[2]));
			initialValues.put("id_empresa", Integer.parseInt(linhaArquivo[3]));
			initialValues.put("nr_cnpj", linhaArquivo[4]);
			initialValues.put("nm_empresa", linhaArquivo[5]);
			initialValues.put("qtde_casas_decimais_qtde", Integer.parseInt(linhaArquivo[6]));
			initialValues.put("in_exibe_estoque_produto", linhaArquivo[7]);
			initialValues.put("in_tipo_venda_funcionario", linhaArquivo[8]);
			initialValues.put("vl_acrescimo_max_produto", Double.parseDouble(linhaArquivo[9]));
			initialValues.put("cd_uf", linhaArquivo[10]);
			initialValues.put("cd_ibge", linhaArquivo[11]);
			initialValues.put("in_restricao_credito", linhaArquivo[14]);
			initialValues.put("in_permite_fazer_pedido_restricao", linhaArquivo[15]);
			initialValues.put("vl_desconto_max_funcionario", Double.parseDouble(linhaArquivo[16]));
			initialValues.put("in_limite_mensal_desconto_vendedor", linhaArquivo[17]);
			initialValues.put("vl_limite_desconto_mensal", Double.parseDouble(linhaArquivo[18]));
			initialValues.put("vl_minimo_venda_faturada", Double.parseDouble(linhaArquivo[19]));
			initialValues.put("qtde_casas_decimais_valor", Integer.parseInt(linhaArquivo[20]));
			initialValues.put("in_transforma_pedido_automatico", linhaArquivo[21]);

			// Only the row whose id_empresa_local matches this company is changed. If no such row
			// exists, nothing is inserted.
			con.update("tb_empresa", initialValues, "id_empresa_local = ?", new String[]{String.valueOf(this.empresa.getIdEmpresaLocal())});
			
			// The sync time comes from SQLite's local clock in a second statement, because
			// ContentValues cannot hold a SQL expression.
			con.execSQL("update tb_empresa set dt_ultima_sincronizacao = (datetime('now','localtime'))  WHERE id_empresa_local = " + this.empresa.getIdEmpresaLocal());
						
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds the query from the name fragments. For example, table t, key k and id 5 give "SELECT
	 * id_t_local FROM tb_t WHERE id_empresa_local = N and k = 5". Returns that local id, or 0 when
	 * no row matches.
	 */
	public int exiteRegistro(int id, String table, String key)throws Exception {
		
		String sql = "SELECT id_" + table + "_local FROM tb_" + table + " WHERE id_empresa_local = " + this.empresa.getIdEmpresaLocal() 
		+ " and " + key +" = " + id;

		Cursor c = null;
		int idLocal = 0;
		
		try {
			c = con.rawQuery(sql, null);
			
			if (c.moveToFirst())
				idLocal = c.getInt(0);
			
		} catch (Exception e) {
			throw e;
		}finally{
			// Runs in finally, so the cursor is closed on both success and failure.
			if (c != null)
				c.close();
		}
		
		return idLocal;
	}
	
	public void atualizarDataSincronizacaoDados() throws Exception{
		try{
			con.execSQL("update tb_empresa set dt_ultima_sincronizacao_dados = (datetime('now','localtime')) where id_empresa_local = " + empresa.getIdEmpresaLocal());
		}catch (Exception e) {
			throw e;
		}		
	}
	
	public void inativarRegistros(String table) throws Exception{
		try{
			// Only this company's rows that are currently 'S' are switched to 'N'. Rows of other
			// companies are untouched.
			con.execSQL("update tb_" + table + " set in_ativo = 'N' WHERE in_ativo = 'S' and id_empresa_local = " + this.empresa.getIdEmpresaLocal());
		}catch (Exception e) {
			throw e;
		}		
	}

	@Override
	public void onLocation(Location loc) {
		try{
			// Fix times are formatted day first with a 24-hour clock, for example 05/03/2020
			// 14:07:09.
			SimpleDateFormat formatData = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			Localizacao localizacao = new Localizacao();
			
			// With a null fix, the Localizacao keeps its default values and gpsAtivo is not set,
			// but the access is still registered.
			if (loc != null){
				localizacao.setLatitude(loc.getLatitude());
				localizacao.setLongitude(loc.getLongitude());
				localizacao.setPrecisao(loc.getAccuracy());
				localizacao.setData(formatData.format(loc.getTime()));
				localizacao.setProvider(loc.getProvider());
				localizacao.setGpsAtivo(true);
			}
			
			new EmpresaDAO(this.context, null, con).registrarAcesso(this.empresa, localizacao);
		}catch (Exception e) {
			// As a callback, this method cannot throw a checked exception to a caller, so errors
			// are only printed.
			e.printStackTrace();
		}
	}
}
