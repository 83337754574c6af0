/*
 * Holds one piece of equipment with its type, brand, serial and invoice data, and builds a
 * one-line summary of it. Fields start as "" or 0, and dadosEquipamento joins the description with
 * each optional part that has content, in a fixed order, separated by " - ". It is Serializable,
 * and all its fields are primitives or Strings.
 */
package seldalia.xprocessmobileservico.model;

import java.io.Serializable;

//Model referente a Equipamento
public class Equipamento implements Serializable {
    private int idEquipamentoLocal = 0;
    private int idEmpresaLocal = 0;
    /**
     * A flag String that starts empty; setters store any value as given.
     */
    private String inSincronizado = "";
    private int idEntidade = 0;
    private int idEquipamento = 0;
    private String dsEquipamento = "";
    private String nrSerie = "";
    private int idTipoEquipamento = 0;
    private String dsTipoEquipamento = "";
    private int idMarca = 0;
    private String dsMarca = "";
    private String dsImei = "";
    private String dsVersao = "";
    private String dsModelo = "";
    /**
     * Dates here are Strings, so the summary shows them exactly as stored.
     */
    private String dtVencimento = "";
    private String dsObservacao = "";
    private String inAtivo = "";
    /**
     * The invoice number is an int; at its start value of 0 it is left out of the summary, which
     * shows it only when above 0.
     */
    private int nrNotaFiscal = 0;
    private String dtEmissaoNotaFiscal = "";
    private String dsLacreGarantia = "";


    //GET and SET


    public int getIdEquipamentoLocal() {
        return idEquipamentoLocal;
    }

    public void setIdEquipamentoLocal(int idEquipamentoLocal) {
        this.idEquipamentoLocal = idEquipamentoLocal;
    }

    public int getIdEmpresaLocal() {
        return idEmpresaLocal;
    }

    public void setIdEmpresaLocal(int idEmpresaLocal) {
        this.idEmpresaLocal = idEmpresaLocal;
    }

    public String getInSincronizado() {
        return inSincronizado;
    }

    public void setInSincronizado(String inSincronizado) {
        this.inSincronizado = inSincronizado;
    }

    public int getIdEntidade() {
        return idEntidade;
    }

    public void setIdEntidade(int idEntidade) {
        this.idEntidade = idEntidade;
    }

    public int getIdEquipamento() {
        return idEquipamento;
    }

    public void setIdEquipamento(int idEquipamento) {
        this.idEquipamento = idEquipamento;
    }

    public String getDsEquipamento() {
        return dsEquipamento;
    }

    public void setDsEquipamento(String dsEquipamento) {
        this.dsEquipamento = dsEquipamento;
    }

    public String getNrSerie() {
        return nrSerie;
    }

    public void setNrSerie(String nrSerie) {
        this.nrSerie = nrSerie;
    }

    public int getIdTipoEquipamento() {
        return idTipoEquipamento;
    }

    public void setIdTipoEquipamento(int idTipoEquipamento) {
        this.idTipoEquipamento = idTipoEquipamento;
    }

    public String getDsTipoEquipamento() {
        return dsTipoEquipamento;
    }

    public void setDsTipoEquipamento(String dsTipoEquipamento) {
        this.dsTipoEquipamento = dsTipoEquipamento;
    }

    public int getIdMarca() {
        return idMarca;
    }

    public void setIdMarca(int idMarca) {
        this.idMarca = idMarca;
    }

    public String getDsMarca() {
        return dsMarca;
    }

    public void setDsMarca(String dsMarca) {
        this.dsMarca = dsMarca;
    }

    public String getDsImei() {
        return dsImei;
    }

    public void setDsImei(String dsImei) {
        this.dsImei = dsImei;
    }

    public String getDsVersao() {
        return dsVersao;
    }

    public void setDsVersao(String dsVersao) {
        this.dsVersao = dsVersao;
    }

    public String getDsModelo() {
        return dsModelo;
    }

    public void setDsModelo(String dsModelo) {
        this.dsModelo = dsModelo;
    }

    public String getDtVencimento() {
        return dtVencimento;
    }

    public void setDtVencimento(String dtVencimento) {
        this.dtVencimento = dtVencimento;
    }

    public String getDsObservacao() {
        return dsObservacao;
    }

    public void setDsObservacao(String dsObservacao) {
        this.dsObservacao = dsObservacao;
    }

    public String getInAtivo() {
        return inAtivo;
    }

    public void setInAtivo(String inAtivo) {
        this.inAtivo = inAtivo;
    }

    public int getNrNotaFiscal() {
        return nrNotaFiscal;
    }

    public void setNrNotaFiscal(int nrNotaFiscal) {
        this.nrNotaFiscal = nrNotaFiscal;
    }

    public String getDtEmissaoNotaFiscal() {
        return dtEmissaoNotaFiscal;
    }

    public void setDtEmissaoNotaFiscal(String dtEmissaoNotaFiscal) {
        this.dtEmissaoNotaFiscal = dtEmissaoNotaFiscal;
    }

    /**
     * Each optional String part is added only when its trimmed text is non-empty, but the
     * untrimmed value is what gets appended, and the type label is always added, even when empty.
     * Every String field must be non-null here, since trim() is called on each. Example:
     * description "Pump", serial " 12 ", type "A" and nothing else set gives "Pump - Série:  12  -
     * Tipo: A".
     */
    public String dadosEquipamento() {
        return getDsEquipamento()
        + (getNrSerie().trim().length() > 0 ? " - Série: " + getNrSerie() : "")
        + " - Tipo: " + getDsTipoEquipamento()
        + (getDsMarca().trim().length() > 0 ? " - Marca: " + getDsMarca() : "")
        + (getDsImei().trim().length() > 0 ? " - IMEI: " + getDsImei() : "")
        + (getDsVersao().trim().length() > 0 ? " - Versão: " + getDsVersao() : "")
        + (getDsModelo().trim().length() > 0 ? " - Modelo: " + getDsModelo() : "")
        + (getDsLacreGarantia().trim().length() > 0 ? " - Lacre de Garantia: " + getDsLacreGarantia() : "")
        + (getDtVencimento().trim().length() > 0 ? " - Vencimento: " + getDtVencimento() : "")
                + (getNrNotaFiscal() > 0  ? " - Nº Nota Fiscal: " + getNrNotaFiscal() : "")
                + (getDtEmissaoNotaFiscal().trim().length() > 0 ? " - Dt. Emissão Nota Fiscal: " + getDtEmissaoNotaFiscal() : "");
    }

    /**
     * Declared last among the accessors, but in the summary it comes after the model and before
     * the expiry date.
     */
    public String getDsLacreGarantia() {
        return dsLacreGarantia;
    }

    public void setDsLacreGarantia(String dsLacreGarantia) {
        this.dsLacreGarantia = dsLacreGarantia;
    }
}
