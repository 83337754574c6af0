/*
 * Runs EmpresaDAO.obterEmpresas on a background thread for obterListaEmpresas, with a
 * ThreadProgressDialog shown in onPreExecute and closed in onPostExecute. A failure is stored in
 * erro and an empty list is returned, so the caller has to check erro after get().
 */
package seldalia.xprocessmobileservico.dao.empresa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.model.Empresa;
import seldalia.xprocessmobileservico.model.Funcionario;
import seldalia.xprocessmobileservico.util.ThreadProgressDialog;

public class ListaEmpresasAsyncTask extends AsyncTask<Void, Void, ArrayList<Empresa>>{

    private ThreadProgressDialog threadProgressDialog = null;
    private Context context = null;
    private Funcionario funcionario;
    private boolean importadas;
    private SQLiteDatabase con;
    /**
     * Package-private so EmpresaDAO can read it after get(); it stays null when the query
     * succeeds.
     */
    Exception erro = null;

    public ListaEmpresasAsyncTask(Context context, Funcionario funcionario, boolean importadas, SQLiteDatabase con){
        this.context = context;
        this.funcionario = funcionario;
        this.importadas = importadas;
        this.con = con;
    }

    @Override
    protected void onPreExecute() {
        threadProgressDialog = new ThreadProgressDialog(this.context, "Buscando unidades(s)");
        threadProgressDialog.abrirThread();
    }

    @Override
    protected void onPostExecute(ArrayList<Empresa> empresas) {
        super.onPostExecute(empresas);
        threadProgressDialog.finalizarThread();
    }

    @Override
    protected ArrayList<Empresa> doInBackground(Void... voids) {
        // A new DAO is built on the caller's SQLiteDatabase, so the query runs on that same handle
        // from the background thread.
        EmpresaDAO empresaDAO = new EmpresaDAO(this.context, this.funcionario, con);
        try{
            return empresaDAO.obterEmpresas(importadas);
        } catch(Exception ex) {
            ex.printStackTrace();
            erro = ex;
            return new ArrayList<Empresa>();
        }
    }

}
