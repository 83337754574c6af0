/*
 * Holds the settings for one request to the server, most with non-empty defaults, through plain
 * getters and setters. alimentarPairs then copies a fixed set of these fields, as text, into a new
 * list of name/value pairs that getPairs returns. So every setter that matters must run before
 * alimentarPairs, and later changes show up in the list only after it is called again. Some
 * fields, such as url, dsLink, idVendedor, the two thread messages and threadProgressConexao, are
 * never written into the pairs and are reached only through their accessors.
 */
package seldalia.xprocessmobileservico.conexao;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import seldalia.xprocessmobileservico.util.ThreadProgressDialog;
import seldalia.xprocessmobileservico.util.Util;

public class Parametros {
    /**
     * Int ids default to 0, so any id that is never set is still sent by alimentarPairs, as the
     * text "0".
     */
    private int idEmpresa = 0;
    private int idVendedor = 0;
    private int idfuncionario = 0;
    /**
     * Defaults to "S" and is sent under the key "compactado".
     */
    private String inCompactado = "S";
    private String url = "";
    private String dsLogin = "";
    private String dsSenha = "";
    private String imei = "";
    private String dsModeloAparelho = "";
    private String dsVersaoAndroid = "";
    private String dsVersaoApp = "";
    /**
     * Defaults to 1 and is sent as the text "1" under nr_versao_code_app unless set first.
     */
    private int nrVersaoCodeApp = 1;
    /**
     * Defaults to "SERVICO" and is sent as ds_tipo_acesso.
     */
    private String dsTipoAcesso = "SERVICO";
    private String mensagemThread = "";
    private String mensagemThreadPreparandoArquivo = "";
    private String tipoCarga = "";
    private String dsLink = "";
    /**
     * Sent under one of two keys, "equipamento" or "osServico", chosen by nmArquivoCarga in
     * alimentarPairs.
     */
    private String arquivo = "";
    /**
     * Defaults to "2" and is sent as ds_versao_tipo_acesso.
     */
    private String dsVersaoTipoAcesso = "2";

    private int idSistemaProtheus = 0;
    private int idMobileEntidade = 0;
    private String nmFuncionario = "";
    /**
     * Coordinates and precision go through String.valueOf(double), so the default 0.0 is sent as
     * "0.0", not "0".
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double precisao = 0.0;
    private int idEntidade = 0;
    /**
     * Passed through as it is, with no conversion, so it defaults to an empty value under idOSs.
     */
    private String idOSs = "";

    private int idOs = 0;
    private int idFotoEntidade = 0;

    /**
     * Starts as an empty list, so getPairs returns no pairs until alimentarPairs or setPairs has
     * run; setPairs stores whatever list it is given.
     */
    private List<NameValuePair> pairs = new ArrayList<>();

    /**
     * Kept as a String, unlike the int ids, and defaults to "0".
     */
    private String nrPedidosMobile = "0";
    /**
     * This default differs from the equipment file name tested in alimentarPairs, so with it the
     * arquivo value goes out as "osServico".
     */
    private String nmArquivoCarga = "/SELDALIA_CARGA.txt";

    /**
     * Stays null until set; nothing in this class reads it.
     */
    private ThreadProgressDialog threadProgressConexao = null;

    /*
        Getters e Setters
     */
    public int getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(int idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public int getIdVendedor() {
        return idVendedor;
    }

    public void setIdVendedor(int idVendedor) {
        this.idVendedor = idVendedor;
    }

    public int getIdfuncionario() {
        return idfuncionario;
    }

    public void setIdfuncionario(int idfuncionario) {
        this.idfuncionario = idfuncionario;
    }

    public String getInCompactado() {
        return inCompactado;
    }

    public void setInCompactado(String inCompactado) {
        this.inCompactado = inCompactado;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDsLogin() {
        return dsLogin;
    }

    public void setDsLogin(String dsLogin) {
        this.dsLogin = dsLogin;
    }

    public String getDsSenha() {
        return dsSenha;
    }

    public void setDsSenha(String dsSenha) {
        this.dsSenha = dsSenha;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDsVersaoApp() {
        return dsVersaoApp;
    }

    public void setDsVersaoApp(String dsVersaoApp) {
        this.dsVersaoApp = dsVersaoApp;
    }

    public String getDsVersaoAndroid() {
        return dsVersaoAndroid;
    }

    public void setDsVersaoAndroid(String dsVersaoAndroid) {
        this.dsVersaoAndroid = dsVersaoAndroid;
    }

    public String getDsModeloAparelho() {
        return dsModeloAparelho;
    }

    public void setDsModeloAparelho(String dsModeloAparelho) {
        this.dsModeloAparelho = dsModeloAparelho;
    }

    public String getMensagemThread() {
        return mensagemThread;
    }

    public void setMensagemThread(String mensagemThread) {
        this.mensagemThread = mensagemThread;
    }

    public String getTipoCarga() {
        return tipoCarga;
    }

    public void setTipoCarga(String tipoCarga) {
        this.tipoCarga = tipoCarga;
    }

    public String getDsLink() {
        return dsLink;
    }

    public void setDsLink(String dsLink) {
        this.dsLink = dsLink;
    }

    public String getArquivo() {
        return arquivo;
    }

    public void setArquivo(String arquivo) {
        this.arquivo = arquivo;
    }

    public int getIdSistemaProtheus() {
        return idSistemaProtheus;
    }

    public void setIdSistemaProtheus(int idSistemaProtheus) {
        this.idSistemaProtheus = idSistemaProtheus;
    }

    public String getNmFuncionario() {
        return nmFuncionario;
    }

    public void setNmFuncionario(String nmFuncionario) {
        this.nmFuncionario = nmFuncionario;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getPrecisao() {
        return precisao;
    }

    public void setPrecisao(double precisao) {
        this.precisao = precisao;
    }

    public String getNmArquivoCarga() {
        return nmArquivoCarga;
    }

    public void setNmArquivoCarga(String nmArquivoCarga) {
        this.nmArquivoCarga = nmArquivoCarga;
    }

    public String getNrPedidosMobile() {
        return nrPedidosMobile;
    }

    public void setNrPedidosMobile(String nrPedidosMobile) {
        this.nrPedidosMobile = nrPedidosMobile;
    }

    public int getIdMobileEntidade() {
        return idMobileEntidade;
    }

    public void setIdMobileEntidade(int idMobileEntidade) {
        this.idMobileEntidade = idMobileEntidade;
    }

    public int getIdEntidade() {
        return idEntidade;
    }

    public void setIdEntidade(int idEntidade) {
        this.idEntidade = idEntidade;
    }

    public String getDsTipoAcesso() {
        return dsTipoAcesso;
    }

    public void setDsTipoAcesso(String dsTipoAcesso) {
        this.dsTipoAcesso = dsTipoAcesso;
    }

    public List<NameValuePair> getPairs() {
        return pairs;
    }

    public void setPairs(List<NameValuePair> pairs) {
        this.pairs = pairs;
    }

    /**
     * Builds the request pairs from the current field values: ints and doubles through
     * String.valueOf, Strings as they are. The key names and their order are fixed here.
     */
    public void alimentarPairs() {
        try{


            // A new list is filled rather than the old one cleared, so a list a caller got earlier
            // from getPairs is not changed by this call.
            List<NameValuePair> mPairs = new ArrayList<>();

            mPairs.add(new BasicNameValuePair("compactado", this.getInCompactado()));

            mPairs.add(new BasicNameValuePair("id_empresa", String.valueOf(this.getIdEmpresa())));
            mPairs.add(new BasicNameValuePair("id_funcionario", String.valueOf(this.getIdfuncionario())));
            // dsLogin is sent twice, here as "login" and again below as "login_funcionario".
            mPairs.add(new BasicNameValuePair("login", this.getDsLogin()));
            mPairs.add(new BasicNameValuePair("senha", this.getDsSenha()));
            mPairs.add(new BasicNameValuePair("imei", this.getImei()));
            mPairs.add(new BasicNameValuePair("ds_modelo_aparelho", this.getDsModeloAparelho()));
            mPairs.add(new BasicNameValuePair("ds_versao_android", this.getDsVersaoAndroid()));
            mPairs.add(new BasicNameValuePair("tipo_carga", this.getTipoCarga()));
            mPairs.add(new BasicNameValuePair("ds_versao_app", this.getDsVersaoApp()));
            mPairs.add(new BasicNameValuePair("nr_versao_code_app", String.valueOf(this.getNrVersaoCodeApp())));
            mPairs.add(new BasicNameValuePair("nrPedidosMobile", this.getNrPedidosMobile()));
            mPairs.add(new BasicNameValuePair("idEntidade", String.valueOf(this.getIdEntidade())));
            mPairs.add(new BasicNameValuePair("ds_tipo_acesso", this.getDsTipoAcesso()));

            // An exact, case-sensitive match on the file name. With the constant on the left, a
            // null nmArquivoCarga takes the else branch and throws no NullPointerException. For
            // example, "/SINCRONIZACAO_EQUIPAMENTO_OS.txt" sends arquivo as "equipamento", while
            // "/SELDALIA_CARGA.txt" sends it as "osServico".
            if("/SINCRONIZACAO_EQUIPAMENTO_OS.txt".equals(this.getNmArquivoCarga()))
                mPairs.add(new BasicNameValuePair("equipamento", this.getArquivo()));
            else
                mPairs.add(new BasicNameValuePair("osServico", this.getArquivo()));

            mPairs.add(new BasicNameValuePair("id_sistema_protheus", String.valueOf(this.getIdSistemaProtheus())));
            mPairs.add(new BasicNameValuePair("id_mobile_entidade", String.valueOf(this.getIdMobileEntidade())));
            mPairs.add(new BasicNameValuePair("login_funcionario", this.getDsLogin()));
            // The employee name passes through Util.retirarAcentos before it is sent.
            mPairs.add(new BasicNameValuePair("nm_funcionario_acesso", Util.retirarAcentos(this.getNmFuncionario())));
            mPairs.add(new BasicNameValuePair("vl_acesso_latitude", String.valueOf(this.getLatitude())));
            mPairs.add(new BasicNameValuePair("vl_acesso_longitude",  String.valueOf(this.getLongitude())));
            mPairs.add(new BasicNameValuePair("vl_acesso_precisao",  String.valueOf(this.getPrecisao())));
            mPairs.add(new BasicNameValuePair("idOs", String.valueOf(this.getIdOs())));
            mPairs.add(new BasicNameValuePair("idFotoEntidade", String.valueOf(this.getIdFotoEntidade())));
            mPairs.add(new BasicNameValuePair("idOSs", this.getIdOSs()));
            mPairs.add(new BasicNameValuePair("ds_versao_tipo_acesso", this.getDsVersaoTipoAcesso()));

            // The list is stored only after every add has succeeded. If anything above throws,
            // pairs keeps its previous list.
            this.setPairs(mPairs);
        }catch (Exception e) {
            // The exception is only printed and not rethrown, so the caller cannot tell a failed
            // build from a successful one.
            e.printStackTrace();
        }
    }

    public int getNrVersaoCodeApp() {
        return nrVersaoCodeApp;
    }

    public void setNrVersaoCodeApp(int nrVersaoCodeApp) {
        this.nrVersaoCodeApp = nrVersaoCodeApp;
    }

    public String getMensagemThreadPreparandoArquivo() {
        return mensagemThreadPreparandoArquivo;
    }

    public void setMensagemThreadPreparandoArquivo(String mensagemThreadPreparandoArquivo) {
        this.mensagemThreadPreparandoArquivo = mensagemThreadPreparandoArquivo;
    }

    public String getDsVersaoTipoAcesso() {
        return dsVersaoTipoAcesso;
    }

    public void setDsVersaoTipoAcesso(String dsVersaoTipoAcesso) {
        this.dsVersaoTipoAcesso = dsVersaoTipoAcesso;
    }

    public String getIdOSs() {
        return idOSs;
    }

    public void setIdOSs(String idOSs) {
        this.idOSs = idOSs;
    }

    public int getIdOs() {
        return idOs;
    }

    public void setIdOs(int idOs) {
        this.idOs = idOs;
    }

    /*
        Getters e Setters
     */
    public ThreadProgressDialog getThreadProgressConexao() {
        return threadProgressConexao;
    }

    public void setThreadProgressConexao(ThreadProgressDialog threadProgressConexao) {
        this.threadProgressConexao = threadProgressConexao;
    }

    public int getIdFotoEntidade() {
        return idFotoEntidade;
    }

    public void setIdFotoEntidade(int idFotoEntidade) {
        this.idFotoEntidade = idFotoEntidade;
    }
}
