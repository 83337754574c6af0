/*
 * Builds the server endpoint for each connection type from the company link in Parametros.
 */
package seldalia.xprocessmobileservico.integracao;

import java.io.UnsupportedEncodingException;

import seldalia.xprocessmobileservico.conexao.Parametros;

public class URLConexao {
	public static String montarURLConexao(String tipoConexao, Parametros parametros)throws UnsupportedEncodingException{
		String urlRetorno = "";
		//pegando o link normal e colocando o caminho da url para conexao
		String url = parametros.getDsLink();
		if(url.indexOf("http://")==-1){
			url = "http://servidor.example:8080" + url;
		}
		if("CARGA".equals(tipoConexao)){
			urlRetorno = url + "/carga_mobile.jsp";
		}else if("LOGIN".equals(tipoConexao) || "REGISTRAR_ACESSO".equals(tipoConexao)){
			// Login and access registration use a fixed absolute address and ignore the company
			// link.
			urlRetorno = "http://servidor.example:8080/sistema/acesso_usuario_mobile.jsp";
		}else if("ENVIAR_CLIENTE".equals(tipoConexao)){
			urlRetorno = url + "/receber_cliente_mobile.jsp";
		}else if("ENVIAR_ENDERECO".equals(tipoConexao)){
			urlRetorno = url + "/receber_cliente_endereco_mobile.jsp";
		}else if("ENVIAR_OS_SERVICO".equals(tipoConexao)){
			urlRetorno = url + "/receber_os_servico_mobile.jsp";
		}else if("ENVIAR_EQUIPAMENTO".equals(tipoConexao)){
			urlRetorno = url + "/receber_equipamento_mobile.jsp";
		}
		// An unknown type returns an empty string.
		return urlRetorno;
	}
}
