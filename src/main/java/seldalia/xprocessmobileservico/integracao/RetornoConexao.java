/*
 * Holds what a connection task returns: the server's reply text and the progress dialog it used.
 */
package seldalia.xprocessmobileservico.integracao;

import seldalia.xprocessmobileservico.util.ThreadProgressDialog;

public class RetornoConexao {
	/**
	 * Starts empty rather than null, so callers can trim it without a null check.
	 */
	private String retorno = "";
	private ThreadProgressDialog threadProgressDialog = null;
	
	public String getRetorno() {
		return retorno;
	}

	public void setRetorno(String retorno) {
		this.retorno = retorno;
	}

	public ThreadProgressDialog getThreadProgressDialog() {
		return threadProgressDialog;
	}

	public void setThreadProgressDialog(ThreadProgressDialog threadProgressDialog) {
		this.threadProgressDialog = threadProgressDialog;
	}

	
}
