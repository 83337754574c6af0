/*
 * Holds one service order as kept on the device: its ids, client contact data, vehicle or
 * equipment, and status flags. informacoesOS turns these into an HTML summary for display. Every
 * string field starts as "" and inNovaOs starts as "S", so a freshly built object already reports
 * itself as a new order. informacoesOS reads all data through the getters, uses HtmlFormat for
 * styling and Equipamento for equipment text, and so shows whatever the setters last stored.
 * Serializing an OS also serializes the Equipamento it holds.
 */
package seldalia.xprocessmobileservico.model;

import java.io.Serializable;

import seldalia.xprocessmobileservico.util.HtmlFormat;

public class OS implements Serializable {
    /**
     * Local id, kept apart from the remote idOs; informacoesOS reads neither of them, nor nrOs,
     * idEmpresaLocal or inAtivo.
     */
    private int idOsLocal = 0;
    private int idEmpresaLocal = 0;
    private int idOs = 0;
    private int nrOs = 0;
    private String dsOsExterna = "";
    private String dsTipoOs = "";
    private String dsDescricaoOs = "";
    private String dsObservacao = "";
    private String nmEntidade = "";
    private String nmFantasia = "";
    private String nrCpfCnpj = "";
    private String dsTelefone = "";
    private String dsEndereco = "";
    private String dsVeiculo = "";
    /**
     * Defaults to "S" and is not tested anywhere in this class.
     */
    private String inAtivo = "S";
    /**
     * Compared with "S".equals, so any other value, null included, counts as not new; the "S"
     * default makes a new object print "NOVA OS".
     */
    private String inNovaOs = "S";
    /**
     * A value above zero opens the status block and prints the count, e.g. 3 gives " - 3 FOTO(S)
     * AGUARDANDO ENVIO"; zero or a negative value adds nothing.
     */
    private int qtdeImagemPendenciaEnvio = 0;
    /**
     * Read only to decide whether the equipment block is printed. The pending-series status line
     * reads equipamento.getIdEquipamentoLocal() instead, so the two ids can disagree.
     */
    private int idEquipamentoLocal = 0;
    /**
     * Starts as a non-null instance. informacoesOS always calls
     * getEquipamento().getIdEquipamentoLocal(), so passing null to setEquipamento makes that
     * method throw.
     */
    private Equipamento equipamento = new Equipamento();
    private boolean sincronizacaoPendente = false;
    private boolean existeNovoServico = false;

    public int getIdOsLocal() {
        return idOsLocal;
    }

    public void setIdOsLocal(int idOsLocal) {
        this.idOsLocal = idOsLocal;
    }

    public int getIdEmpresaLocal() {
        return idEmpresaLocal;
    }

    public void setIdEmpresaLocal(int idEmpresaLocal) {
        this.idEmpresaLocal = idEmpresaLocal;
    }

    public int getIdOs() {
        return idOs;
    }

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

    public String getDsDescricaoOs() {
        return dsDescricaoOs;
    }

    public void setDsDescricaoOs(String dsDescricaoOs) {
        this.dsDescricaoOs = dsDescricaoOs;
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

    public String getDsEndereco() {
        return dsEndereco;
    }

    public void setDsEndereco(String dsEndereco) {
        this.dsEndereco = dsEndereco;
    }

    public String getDsVeiculo() {
        return dsVeiculo;
    }

    public void setDsVeiculo(String dsVeiculo) {
        this.dsVeiculo = dsVeiculo;
    }

    public String getInAtivo() {
        return inAtivo;
    }

    public void setInAtivo(String inAtivo) {
        this.inAtivo = inAtivo;
    }

    public String getDsTelefone() {
        return dsTelefone;
    }

    public void setDsTelefone(String dsTelefone) {
        this.dsTelefone = dsTelefone;
    }

    /**
     * Builds the HTML by concatenation, putting "<br>" before each line, and ends with one more
     * "<br>". Every string field must be non-null, because each one is trimmed or appended.
     * completo=true prints the full description and the observation; false shortens long
     * descriptions and leaves the observation out.
     */
    public String informacoesOS(boolean completo){
        // The external number is printed only when it is not blank; otherwise info starts as ""
        // and the client line comes first.
        String info = (!getDsOsExterna().trim().isEmpty()?"<br>"+HtmlFormat.negrito("Nº OS Externa: ")+getDsOsExterna():"");
        // The client line is always added, even with an empty nrCpfCnpj, which then shows as "
        // ()".
        info = info + "<br>" + HtmlFormat.negrito("Cliente: ") + getNmEntidade() + HtmlFormat.italico(" (" + getNrCpfCnpj() + ")");
        if (getNmFantasia().trim().length()>0)
            info = info + "<br>" + HtmlFormat.italico("(" + getNmFantasia() + ")");
        if (getDsTelefone().trim().length()>0)
            info = info + "<br>" + HtmlFormat.negrito("Telefone: ") + getDsTelefone();
        if (getDsEndereco().trim().length()>0)
            info = info + "<br>" + "<br>" + HtmlFormat.negrito("Endereço: ") + getDsEndereco().replace("\n","<br>");
        // The vehicle takes precedence: the equipment block appears only when dsVeiculo is blank
        // and idEquipamentoLocal > 0; with both set, only "Veiculo" is printed.
        if (getDsVeiculo().trim().length()>0)
            info = info + "<br>" + "<br>" + HtmlFormat.negrito("Veiculo: ") + getDsVeiculo().replace("\n","<br>");
        else if (getIdEquipamentoLocal()>0)
            info = info + "<br>" + "<br>" + HtmlFormat.negrito("Equipamento: ") + equipamento.dadosEquipamento().replace("\n","<br>");

        info = info + "<br>" + "<br>" + HtmlFormat.negrito("Tipo OS: ") + getDsTipoOs();

        // The observation appears only in full mode, and only when it has non-blank text.
        if (completo) {
            info = info + "<br>" + HtmlFormat.negrito("Descrição: ") + getDsDescricaoOs().replace("\n","<br>");

            if (getDsObservacao().trim().length() > 0)
                info = info + "<br>" + "<br>" + HtmlFormat.negrito("Observação: ") + getDsObservacao().replace("\n","<br>");
        }
        else {
            // The 150 limit is checked on the trimmed description. The cut is taken from the
            // untrimmed text before newlines become <br>. Example: a 200-character single-line
            // description keeps characters 0 to 148 (149 characters) and then gets "..." appended.
            if (getDsDescricaoOs().trim().length() > 150)
                info = info + "<br>" + HtmlFormat.negrito("Descrição: ") + getDsDescricaoOs().substring(0,149).replace("\n","<br>")+"...";
            else
                info = info + "<br>" + HtmlFormat.negrito("Descrição: ") + getDsDescricaoOs().replace("\n","<br>");
        }

        // The header is added when at least one of the status lines below will follow; this
        // condition must stay in step with them whenever a status line is added or removed.
        if (isSincronizacaoPendente() || "S".equals(getInNovaOs()) || isExisteNovoServico() || getQtdeImagemPendenciaEnvio()>0 || (getEquipamento().getIdEquipamentoLocal()>0 && "N".equals(getEquipamento().getInSincronizado())))
            info = info + HtmlFormat.negrito("<br><br>SITUAÇÃO DA OS:");
        if (isSincronizacaoPendente())
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - AGUARDANDO SINCRONIZAÇÃO"),"blue");
        if (getQtdeImagemPendenciaEnvio()>0)
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - "+getQtdeImagemPendenciaEnvio()+" FOTO(S) AGUARDANDO ENVIO"),"blue");
        if (getEquipamento().getIdEquipamentoLocal()>0 && "N".equals(getEquipamento().getInSincronizado()))
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - AGUARDANDO SINCRONIZAÇÃO DA SÉRIE DO EQUIPAMENTO"),"blue");
        // NOVA OS and EXISTE NOVO SERVIÇO exclude each other: with inNovaOs "S" and
        // existeNovoServico true, only NOVA OS is printed.
        if ("S".equals(getInNovaOs()))
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - NOVA OS"),"#009900");
        else if (isExisteNovoServico())
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - EXISTE NOVO SERVIÇO"),"#009900");

        return info+"<br>";
    }

    public String getNrCpfCnpj() {
        return nrCpfCnpj;
    }

    public void setNrCpfCnpj(String nrCpfCnpj) {
        this.nrCpfCnpj = nrCpfCnpj;
    }

    public boolean isSincronizacaoPendente() {
        return sincronizacaoPendente;
    }

    public void setSincronizacaoPendente(boolean sincronizacaoPendente) {
        this.sincronizacaoPendente = sincronizacaoPendente;
    }

    public String getInNovaOs() {
        return inNovaOs;
    }

    public void setInNovaOs(String inNovaOs) {
        this.inNovaOs = inNovaOs;
    }

    public boolean isExisteNovoServico() {
        return existeNovoServico;
    }

    public void setExisteNovoServico(boolean existeNovoServico) {
        this.existeNovoServico = existeNovoServico;
    }

    public int getQtdeImagemPendenciaEnvio() {
        return qtdeImagemPendenciaEnvio;
    }

    public void setQtdeImagemPendenciaEnvio(int qtdeImagemPendenciaEnvio) {
        this.qtdeImagemPendenciaEnvio = qtdeImagemPendenciaEnvio;
    }

    public Equipamento getEquipamento() {
        return equipamento;
    }

    public void setEquipamento(Equipamento equipamento) {
        this.equipamento = equipamento;
    }

    public int getIdEquipamentoLocal() {
        return idEquipamentoLocal;
    }

    public void setIdEquipamentoLocal(int idEquipamentoLocal) {
        this.idEquipamentoLocal = idEquipamentoLocal;
    }

    public String getDsOsExterna() {
        return dsOsExterna;
    }

    public void setDsOsExterna(String dsOsExterna) {
        this.dsOsExterna = dsOsExterna;
    }
}
