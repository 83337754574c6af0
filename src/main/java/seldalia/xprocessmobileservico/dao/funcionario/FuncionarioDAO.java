/*
 * Reads and writes rows of tb_funcionario through an SQLiteDatabase supplied by the caller, which
 * this class never opens or closes. Both lookups return a fresh Funcionario even when no row
 * matches, so callers must inspect its fields rather than test for null. The save method either
 * updates an existing row and stamps its last access time, or inserts a row and then reads back
 * the newest id. Any exception is rethrown unchanged.
 */
package seldalia.xprocessmobileservico.dao.funcionario;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import seldalia.xprocessmobileservico.model.Funcionario;
import seldalia.xprocessmobileservico.util.Util;

public class FuncionarioDAO {
	
	private SQLiteDatabase con = null;
	
	public FuncionarioDAO(SQLiteDatabase con) {
		this.con = con;
	}

	public Funcionario obterFuncionario(String dsLogin, String dsSenha) throws Exception {
		Funcionario f = new Funcionario();
		Cursor c;
		
		try{		
			
			// dsSenha must not be null. When it trims to empty, only the login is bound and the
			// row is matched by login alone; for example, "  " gives a one-element array.
			String[] values = new String[(dsSenha.trim().length() > 0 ? 2 : 1)];
			values[0] = dsLogin;
			
			if (dsSenha.trim().length() > 0)
				values[1] = dsSenha;
			
			// The same blank-password test sizes the array and adds the second placeholder, so the
			// number of bound values always equals the number of ? marks.
			c = con.rawQuery("select id_funcionario_local, nm_funcionario from tb_funcionario where ds_login =? " + (dsSenha.trim().length() > 0 ? " and ds_senha = ?" : ""), values);
			// Only the first matching row is used. With no match, f keeps whatever the Funcionario
			// constructor set.
			if (c.moveToFirst()){
				int idFuncionarioLocal = c.getInt(0);
				String nm_funcionario = c.getString(1);
					
				f.setIdFuncionarioLocal(idFuncionarioLocal);
				f.setNmFuncionario(nm_funcionario);
				// Login and password are copied from the arguments, not read back from the row.
				f.setDsLogin(dsLogin);
				f.setDsSenha(dsSenha);
			}
			c.close();
		}catch (Exception e){
			throw e;
		}
		
		return f;
	}
	
	public Funcionario obterFuncionario(int idFuncionarioLocal) throws Exception {
		Funcionario f = new Funcionario();
		Cursor c;
		
		try{		
			
			// The id is bound as a string argument.
			c = con.rawQuery("select id_funcionario_local, nm_funcionario, ds_login, ds_senha, dt_ultimo_acesso from tb_funcionario where id_funcionario_local = ?", new String[] {String.valueOf(idFuncionarioLocal)});
			if (c.moveToFirst()){
				int idLocal = c.getInt(0);
				String nm_funcionario = c.getString(1);
				String dsLogin = c.getString(2);
				String dsSenha = c.getString(3);
				String dtUltimoAcesso = c.getString(4);
				
				f.setIdFuncionarioLocal(idLocal);
				f.setNmFuncionario(nm_funcionario);
				f.setDsLogin(dsLogin);
				f.setDsSenha(dsSenha);
				f.setDtUltimoAcesso(dtUltimoAcesso);
			}
			c.close();
		}catch (Exception e){
			throw e;
		}
		
		return f;
	}
	
	public Funcionario adicionarAlterarFuncionario(Funcionario f) throws Exception{
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put("nm_funcionario", Util.retirarAcentos(f.getNmFuncionario()));
			initialValues.put("ds_login", f.getDsLogin());
			initialValues.put("ds_senha", f.getDsSenha());
			
			// A positive local id selects update. Zero or a negative id means the record is new
			// and gets inserted.
			if (f.getIdFuncionarioLocal() > 0){
				con.update("tb_funcionario", initialValues, "id_funcionario_local = ?", new String[]{String.valueOf(f.getIdFuncionarioLocal())});				
			
				// The timestamp is written in a separate statement because ContentValues binds
				// literal values and cannot carry SQLite's datetime('now','localtime') expression.
				con.execSQL("UPDATE tb_funcionario SET dt_ultimo_acesso = (datetime('now','localtime')) WHERE id_funcionario_local = " + f.getIdFuncionarioLocal());
			}else{
				con.insert("tb_funcionario", null, initialValues);
			
				// Takes the highest id_funcionario_local in the table as the id of the row just
				// inserted and stores it on f, so the caller gets the id back.
				Cursor c = con.rawQuery("select id_funcionario_local from tb_funcionario order by id_funcionario_local desc limit 1", null);
				if (c.moveToFirst()){
					f.setIdFuncionarioLocal(c.getInt(0));
				}
				c.close();
			}
			
		}catch (Exception e) {
			throw e;
		}
		
		return f;
	}
	
}
