/*
 * Opens SQLite databases through a new BaseDados built on the stored Context and closes them. The
 * caller owns each database it gets and passes it back to fecharConexao.
 */
package seldalia.xprocessmobileservico.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import seldalia.xprocessmobileservico.conexao.BaseDados;

public class ConnectBanco {

    /*
        Variável contextual
     */
    private Context context;

    /*
        Construtor
     */
    public ConnectBanco(Context context) {
        this.context = context;
    }

    /*
        Método responsável por abrir uma conexão
     */
    public SQLiteDatabase abrirConexao(){
        return new BaseDados(context).getWritableDatabase();
    }

    /*
        Método para fechar conexão
     */
    public void fecharConexao(SQLiteDatabase conn){
        // A null or already-closed database is skipped, so a second call is harmless.
        if(conn != null && conn.isOpen()) conn.close();
    }
}
