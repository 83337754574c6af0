/*
 * Holds one company's settings along with the current user's ids for it, as plain fields with
 * getters and setters and no logic. Each String starts as "" and each number as 0 or a stated
 * default, so a fresh instance returns no null until a setter stores one. It is Serializable, and
 * every field is a primitive or a String, so a whole instance can be written and read back with
 * Java serialization.
 */
package seldalia.xprocessmobileservico.model;

import java.io.Serializable;

//Model referente a Empresa
public class Empresa implements Serializable {
    /**
     * The local id and idEmpresa below are separate fields; nothing here ties them, so each must
     * be set on its own.
     */
    private int idEmpresaLocal = 0;
    private int idSistemaProtheus = 0;
    private int idEmpresa = 0;
    /**
     * The tax number is kept as a String, so leading zeros and any punctuation are kept as given.
     */
    private String nrCnpj = "";
    private String nmEmpresa = "";
    private String dsSistemaProtheus = "";
    /**
     * The employee's local and other ids are separate fields, like the company ids, and both start
     * at 0.
     */
    private int idFuncionarioLocal = 0;
    private int idFuncionario = 0;
    private int idVendedor = 0;
    private String dsLink = "";
    /**
     * Sync timestamps are Strings rather than dates, so their format is whatever the caller
     * stores, and "" is the start value.
     */
    private String dtUltimaSincronizacao = "";
    private String dtUltimaSincronizacaoDados = "";
    /**
     * The flag fields are single-letter Strings; this one starts empty, while the others below
     * start with a set letter.
     */
    private String inAtivo = "";
    /**
     * Starts as "V"; setters accept any String, so no check limits it to known letters.
     */
    private String inTipoVendaFuncionario = "V";
    /**
     * The quantity and value decimal place counts both default to 2; nothing checks the range, so
     * a negative or huge count is stored as given.
     */
    private int qtdeCasasDecimaisQtde = 2;
    private String inExibeEstoqueProduto = "N";
    /**
     * Limits and minimums are doubles starting at 0; as binary floats, values such as 0.1 are not
     * stored exactly, so compare them with a tolerance.
     */
    private double vlAcrescimoMaxProduto = 0;
    private String cdUF = "";
    private String cdIbge = "";
    /**
     * The credit-restriction flag starts as "N" and the permit flag below as "S", so a fresh
     * instance carries these two defaults until a setter changes them.
     */
    private String inRestricaoCredito = "N";
    private String inPermiteFazerPedidoRestricao = "S";
    /**
     * Starts as "N", the same as the other yes-or-no style flags here.
     */
    private String inAtualizacaoGeralObrigatoria = "N";
    private double vlDescontoMaxFuncionario = 0.0;
    private String inLimiteMensalDescontoVendedor = "N";
    private double vlLimiteDescontoMensal = 0.0;
    /**
     * Starts at 0 like the other ids, so 0 is what any reader sees before a setter runs.
     */
    private int idMobileEntidade = 0;
    private int qtdeCasasDecimaisValor = 2;
    private double vlMinimoVendaFaturada = 0.0;
    private String inTransformaPedidoAutomatico = "N";

    //GET and SET

    public int getIdEmpresaLocal() {
        return idEmpresaLocal;
    }

    /**
     * Setters store any value as given, including null, empty or negative ids; none of them checks
     * or converts its input.
     */
    public void setIdEmpresaLocal(int idEmpresaLocal) {
        this.idEmpresaLocal = idEmpresaLocal;
    }

    /**
     * Getters return the stored reference itself; Strings cannot be changed, so callers cannot
     * alter this object through them.
     */
    public int getIdSistemaProtheus() {
        return idSistemaProtheus;
    }

    public void setIdSistemaProtheus(int idSistemaProtheus) {
        this.idSistemaProtheus = idSistemaProtheus;
    }

    public int getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(int idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public String getNrCnpj() {
        return nrCnpj;
    }

    public void setNrCnpj(String nrCnpj) {
        this.nrCnpj = nrCnpj;
    }

    public String getNmEmpresa() {
        return nmEmpresa;
    }

    public void setNmEmpresa(String nmEmpresa) {
        this.nmEmpresa = nmEmpresa;
    }

    public String getDsSistemaProtheus() {
        return dsSistemaProtheus;
    }

    public void setDsSistemaProtheus(String dsSistemaProtheus) {
        this.dsSistemaProtheus = dsSistemaProtheus;
    }

    public int getIdFuncionarioLocal() {
        return idFuncionarioLocal;
    }

    public void setIdFuncionarioLocal(int idFuncionarioLocal) {
        this.idFuncionarioLocal = idFuncionarioLocal;
    }

    public int getIdFuncionario() {
        return idFuncionario;
    }

    public void setIdFuncionario(int idFuncionario) {
        this.idFuncionario = idFuncionario;
    }

    public int getIdVendedor() {
        return idVendedor;
    }

    public void setIdVendedor(int idVendedor) {
        this.idVendedor = idVendedor;
    }

    public String getDsLink() {
        return dsLink;
    }

    public void setDsLink(String dsLink) {
        this.dsLink = dsLink;
    }

    public String getDtUltimaSincronizacao() {
        return dtUltimaSincronizacao;
    }

    public void setDtUltimaSincronizacao(String dtUltimaSincronizacao) {
        this.dtUltimaSincronizacao = dtUltimaSincronizacao;
    }

    public String getInAtivo() {
        return inAtivo;
    }

    public void setInAtivo(String inAtivo) {
        this.inAtivo = inAtivo;
    }

    public String getDtUltimaSincronizacaoDados() {
        return dtUltimaSincronizacaoDados;
    }

    public void setDtUltimaSincronizacaoDados(String dtUltimaSincronizacaoDados) {
        this.dtUltimaSincronizacaoDados = dtUltimaSincronizacaoDados;
    }

    public String getInTipoVendaFuncionario() {
        return inTipoVendaFuncionario;
    }

    public void setInTipoVendaFuncionario(String inTipoVendaFuncionario) {
        this.inTipoVendaFuncionario = inTipoVendaFuncionario;
    }

    public int getQtdeCasasDecimaisQtde() {
        return qtdeCasasDecimaisQtde;
    }

    public void setQtdeCasasDecimaisQtde(int qtdeCasasDecimaisQtde) {
        this.qtdeCasasDecimaisQtde = qtdeCasasDecimaisQtde;
    }

    public String getInExibeEstoqueProduto() {
        return inExibeEstoqueProduto;
    }

    public void setInExibeEstoqueProduto(String inExibeEstoqueProduto) {
        this.inExibeEstoqueProduto = inExibeEstoqueProduto;
    }

    public double getVlAcrescimoMaxProduto() {
        return vlAcrescimoMaxProduto;
    }

    public void setVlAcrescimoMaxProduto(double vlAcrescimoMaxProduto) {
        this.vlAcrescimoMaxProduto = vlAcrescimoMaxProduto;
    }

    public String getCdUF() {
        return cdUF;
    }

    public void setCdUF(String cdUF) {
        this.cdUF = cdUF;
    }

    public String getCdIbge() {
        return cdIbge;
    }

    public void setCdIbge(String cdIbge) {
        this.cdIbge = cdIbge;
    }

    public String getInRestricaoCredito() {
        return inRestricaoCredito;
    }

    public void setInRestricaoCredito(String inRestricaoCredito) {
        this.inRestricaoCredito = inRestricaoCredito;
    }

    public String getInPermiteFazerPedidoRestricao() {
        return inPermiteFazerPedidoRestricao;
    }

    public void setInPermiteFazerPedidoRestricao(String inPermiteFazerPedidoRestricao) {
        this.inPermiteFazerPedidoRestricao = inPermiteFazerPedidoRestricao;
    }

    public String getInAtualizacaoGeralObrigatoria() {
        return inAtualizacaoGeralObrigatoria;
    }

    public void setInAtualizacaoGeralObrigatoria(String inAtualizacaoGeralObrigatoria) {
        this.inAtualizacaoGeralObrigatoria = inAtualizacaoGeralObrigatoria;
    }

    public double getVlDescontoMaxFuncionario() {
        return vlDescontoMaxFuncionario;
    }

    public void setVlDescontoMaxFuncionario(double vlDescontoMaxFuncionario) {
        this.vlDescontoMaxFuncionario = vlDescontoMaxFuncionario;
    }

    public String getInLimiteMensalDescontoVendedor() {
        return inLimiteMensalDescontoVendedor;
    }

    public void setInLimiteMensalDescontoVendedor(String inLimiteMensalDescontoVendedor) {
        this.inLimiteMensalDescontoVendedor = inLimiteMensalDescontoVendedor;
    }

    public double getVlLimiteDescontoMensal() {
        return vlLimiteDescontoMensal;
    }

    public void setVlLimiteDescontoMensal(double vlLimiteDescontoMensal) {
        this.vlLimiteDescontoMensal = vlLimiteDescontoMensal;
    }

    public int getIdMobileEntidade() {
        return idMobileEntidade;
    }

    public void setIdMobileEntidade(int idMobileEntidade) {
        this.idMobileEntidade = idMobileEntidade;
    }

    public int getQtdeCasasDecimaisValor() {
        return qtdeCasasDecimaisValor;
    }

    public void setQtdeCasasDecimaisValor(int qtdeCasasDecimaisValor) {
        this.qtdeCasasDecimaisValor = qtdeCasasDecimaisValor;
    }

    public double getVlMinimoVendaFaturada() {
        return vlMinimoVendaFaturada;
    }

    public void setVlMinimoVendaFaturada(double vlMinimoVendaFaturada) {
        this.vlMinimoVendaFaturada = vlMinimoVendaFaturada;
    }

    public String getInTransformaPedidoAutomatico() {
        return inTransformaPedidoAutomatico;
    }

    public void setInTransformaPedidoAutomatico(String inTransformaPedidoAutomatico) {
        this.inTransformaPedidoAutomatico = inTransformaPedidoAutomatico;
    }

}
