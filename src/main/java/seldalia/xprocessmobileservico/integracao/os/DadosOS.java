/*
 * Holds one OS record as a mutable bean: numeric ids, descriptive strings, an Equipamento, and two
 * lists of child records (DadosOSServico and DadosOSFotoEntidade). No method validates or converts
 * anything. Each getter returns the stored field and each setter replaces it. Every field starts
 * non-null, so a new instance can be read without null checks until a setter is given null.
 */
package seldalia.xprocessmobileservico.integracao.os;

import java.util.ArrayList;

import seldalia.xprocessmobileservico.model.Equipamento;

public class DadosOS {

    /**
     * Both numeric ids default to 0, and nothing rejects 0 or negative values, so 0 is the only
     * sign that an id was never set.
     */
    private int idOs = 0;
    private int nrOs = 0;
    private String dsOsExterna = "";
    private String dsTipoOs = "";
    private String dsMotivo = "";
    private String dsObservacao = "";

    /**
     * These entity fields are free text with no format check; nrCpfCnpj is a String, so leading
     * zeros and punctuation are kept exactly as given.
     */
    private String nmEntidade = "";
    private String nmFantasia = "";
    private String nrCpfCnpj = "";
    private String telefone = "";
    private String endereco = "";
    private String veiculo = "";

    /**
     * The list getters return this same ArrayList rather than a copy, so adding to the result
     * changes this object. A list setter likewise stores the caller's reference, so later edits to
     * that list show up here.
     */
    private ArrayList<DadosOSServico> dadosOSServicos = new ArrayList<>();
    private Equipamento equipamento = new Equipamento();
    private ArrayList<DadosOSFotoEntidade> dadosOSFotoEntidades = new ArrayList<>();

    public int getIdOs() {
        return idOs;
    }

    /**
     * Only this object's idOs changes; DadosOSFotoEntidade elements keep their own idOs and are
     * not updated here.
     */
    public void setIdOs(int idOs) {
        this.idOs = idOs;
    }

    public int getNrOs() {
        return nrOs;
    }

    public void setNrOs(int nrOs) {
        this.nrOs = nrOs;
    }

    public String getDsTipoOs() {
        return dsTipoOs;
    }

    public void setDsTipoOs(String dsTipoOs) {
        this.dsTipoOs = dsTipoOs;
    }

    public String getDsMotivo() {
        return dsMotivo;
    }

    public void setDsMotivo(String dsMotivo) {
        this.dsMotivo = dsMotivo;
    }

    public String getDsObservacao() {
        return dsObservacao;
    }

    public void setDsObservacao(String dsObservacao) {
        this.dsObservacao = dsObservacao;
    }

    public String getNmEntidade() {
        return nmEntidade;
    }

    public void setNmEntidade(String nmEntidade) {
        this.nmEntidade = nmEntidade;
    }

    public String getNmFantasia() {
        return nmFantasia;
    }

    public void setNmFantasia(String nmFantasia) {
        this.nmFantasia = nmFantasia;
    }

    public String getNrCpfCnpj() {
        return nrCpfCnpj;
    }

    public void setNrCpfCnpj(String nrCpfCnpj) {
        this.nrCpfCnpj = nrCpfCnpj;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getVeiculo() {
        return veiculo;
    }

    public void setVeiculo(String veiculo) {
        this.veiculo = veiculo;
    }

    public ArrayList<DadosOSServico> getDadosOSServicos() {
        return dadosOSServicos;
    }

    public void setDadosOSServicos(ArrayList<DadosOSServico> dadosOSServicos) {
        this.dadosOSServicos = dadosOSServicos;
    }

    public Equipamento getEquipamento() {
        return equipamento;
    }

    public void setEquipamento(Equipamento equipamento) {
        this.equipamento = equipamento;
    }

    public ArrayList<DadosOSFotoEntidade> getDadosOSFotoEntidades() {
        return dadosOSFotoEntidades;
    }

    public void setDadosOSFotoEntidades(ArrayList<DadosOSFotoEntidade> dadosOSFotoEntidades) {
        this.dadosOSFotoEntidades = dadosOSFotoEntidades;
    }

    public String getDsOsExterna() {
        return dsOsExterna;
    }

    public void setDsOsExterna(String dsOsExterna) {
        this.dsOsExterna = dsOsExterna;
    }
}
