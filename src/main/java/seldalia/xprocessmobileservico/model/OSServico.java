/*
 * Holds one service inside a service order: its description, the planned end, the start and end of
 * execution with the coordinates and accuracy captured at each, the technician's note and status
 * flags. informacoesOSServico renders these as an HTML block in the same line-by-line style as
 * OS.informacoesOS. The execution dates are plain strings, and whether they are blank decides the
 * started and finished states. New objects default to inSincronizado "S" and inNovoServico "S".
 */
package seldalia.xprocessmobileservico.model;

import java.io.Serializable;

import seldalia.xprocessmobileservico.util.HtmlFormat;
import seldalia.xprocessmobileservico.util.Util;

public class OSServico implements Serializable {
    private int idOsServicoLocal = 0;
    private int idOsLocal = 0;
    private int idOsServico = 0;
    private int idOsServicoControleProducao = 0;
    private String dsServico = "";
    private String dsObservacaoServico = "";
    /**
     * Printed exactly as stored, with no parsing or formatting.
     */
    private String dtPrevisaoTermino = "";
    private String dsEstimativa = "";
    private String dtInicioExecucao = "";
    private String dtFimExecucao = "";
    private String dsObservacaoTecnico = "";
    /**
     * The coordinates default to 0 and the accuracies to 0f; no method here reads them, so 0
     * cannot be told apart from a real reading at 0.
     */
    private double vlLatitudeInicioExecucao = 0;
    private double vlLongitudeInicioExecucao = 0;
    private float vlPrecisaoInicioExecucao = 0;
    private double vlLatitudeFimExecucao = 0;
    private double vlLongitudeFimExecucao = 0;
    private float vlPrecisaoFimExecucao = 0;
    private String inAtivo = "S";
    /**
     * Only "N" counts as not synchronized; the "S" default and any other value, null included,
     * show no pending line.
     */
    private String inSincronizado = "S";
    /**
     * Compared with "S".equals; the "S" default both opens the status block and adds "NOVO
     * SERVIÇO".
     */
    private String inNovoServico = "S";
    /**
     * A value above zero adds the count line and opens the status block; zero or a negative value
     * adds nothing.
     */
    private int qtdeImagemPendenciaEnvio = 0;

    public int getIdOsServicoLocal() {
        return idOsServicoLocal;
    }

    public void setIdOsServicoLocal(int idOsServicoLocal) {
        this.idOsServicoLocal = idOsServicoLocal;
    }

    public int getIdOsLocal() {
        return idOsLocal;
    }

    public void setIdOsLocal(int idOsLocal) {
        this.idOsLocal = idOsLocal;
    }

    public int getIdOsServico() {
        return idOsServico;
    }

    public void setIdOsServico(int idOsServico) {
        this.idOsServico = idOsServico;
    }

    public int getIdOsServicoControleProducao() {
        return idOsServicoControleProducao;
    }

    public void setIdOsServicoControleProducao(int idOsServicoControleProducao) {
        this.idOsServicoControleProducao = idOsServicoControleProducao;
    }

    public String getDsServico() {
        return dsServico;
    }

    public void setDsServico(String dsServico) {
        this.dsServico = dsServico;
    }

    public String getDsObservacaoServico() {
        return dsObservacaoServico;
    }

    public void setDsObservacaoServico(String dsObservacaoServico) {
        this.dsObservacaoServico = dsObservacaoServico;
    }

    public String getDtPrevisaoTermino() {
        return dtPrevisaoTermino;
    }

    public void setDtPrevisaoTermino(String dtPrevisaoTermino) {
        this.dtPrevisaoTermino = dtPrevisaoTermino;
    }

    public String getDsEstimativa() {
        return dsEstimativa;
    }

    public void setDsEstimativa(String dsEstimativa) {
        this.dsEstimativa = dsEstimativa;
    }

    public String getDtInicioExecucao() {
        return dtInicioExecucao;
    }

    public void setDtInicioExecucao(String dtInicioExecucao) {
        this.dtInicioExecucao = dtInicioExecucao;
    }

    public String getDtFimExecucao() {
        return dtFimExecucao;
    }

    public void setDtFimExecucao(String dtFimExecucao) {
        this.dtFimExecucao = dtFimExecucao;
    }

    public String getDsObservacaoTecnico() {
        return dsObservacaoTecnico;
    }

    public void setDsObservacaoTecnico(String dsObservacaoTecnico) {
        this.dsObservacaoTecnico = dsObservacaoTecnico;
    }

    public double getVlLatitudeInicioExecucao() {
        return vlLatitudeInicioExecucao;
    }

    public void setVlLatitudeInicioExecucao(double vlLatitudeInicioExecucao) {
        this.vlLatitudeInicioExecucao = vlLatitudeInicioExecucao;
    }

    public double getVlLongitudeInicioExecucao() {
        return vlLongitudeInicioExecucao;
    }

    public void setVlLongitudeInicioExecucao(double vlLongitudeInicioExecucao) {
        this.vlLongitudeInicioExecucao = vlLongitudeInicioExecucao;
    }

    public float getVlPrecisaoInicioExecucao() {
        return vlPrecisaoInicioExecucao;
    }

    public void setVlPrecisaoInicioExecucao(float vlPrecisaoInicioExecucao) {
        this.vlPrecisaoInicioExecucao = vlPrecisaoInicioExecucao;
    }

    public double getVlLatitudeFimExecucao() {
        return vlLatitudeFimExecucao;
    }

    public void setVlLatitudeFimExecucao(double vlLatitudeFimExecucao) {
        this.vlLatitudeFimExecucao = vlLatitudeFimExecucao;
    }

    public double getVlLongitudeFimExecucao() {
        return vlLongitudeFimExecucao;
    }

    public void setVlLongitudeFimExecucao(double vlLongitudeFimExecucao) {
        this.vlLongitudeFimExecucao = vlLongitudeFimExecucao;
    }

    public float getVlPrecisaoFimExecucao() {
        return vlPrecisaoFimExecucao;
    }

    public void setVlPrecisaoFimExecucao(float vlPrecisaoFimExecucao) {
        this.vlPrecisaoFimExecucao = vlPrecisaoFimExecucao;
    }

    public String getInAtivo() {
        return inAtivo;
    }

    public void setInAtivo(String inAtivo) {
        this.inAtivo = inAtivo;
    }

    public String getInSincronizado() {
        return inSincronizado;
    }

    public void setInSincronizado(String inSincronizado) {
        this.inSincronizado = inSincronizado;
    }

    /**
     * All string fields must be non-null, because each is trimmed or appended. The text always
     * ends with "<br>", and the blank state of the start and end dates drives both the labels and
     * the status lines.
     */
    public String informacoesOSServico(){
        String info = "<br>" + HtmlFormat.negrito("Serviço: ") + getDsServico();
        info = info + "<br>" + HtmlFormat.negrito("Previsão de Término: ") + getDtPrevisaoTermino();
        if (getDsObservacaoServico().trim().length() > 0) {
            info = info + "<br>" + HtmlFormat.negrito("Obs. Serviço: ") + getDsObservacaoServico().replace("\n","<br>");
        }
        // An empty line separates the service details from the execution dates.
        info = info + "<br>";
        // A blank start date prints "Não Iniciado" with the colour "red"; a set date is printed
        // with "" as the colour. The end date below follows the same pattern.
        info = info + "<br>" + HtmlFormat.negrito("Início Execução: ") + HtmlFormat.cor((getDtInicioExecucao().trim().length()>0?getDtInicioExecucao():"Não Iniciado"),(getDtInicioExecucao().trim().length()==0?"red":""));
        info = info + "<br>" + HtmlFormat.negrito("Fim Execução: ") + HtmlFormat.cor((getDtFimExecucao().trim().length()>0?getDtFimExecucao():"Não Finalizado"),(getDtFimExecucao().trim().length()==0?"red":""));
        // The technician's note appears only once the end date is set, and "-" is passed to
        // Util.ifVazio along with the note.
        if (getDtFimExecucao().trim().length()>0) {
            info = info + "<br>" + HtmlFormat.negrito("Obs. Técnico: ") + Util.ifVazio(getDsObservacaoTecnico(),"-").replace("\n","<br>");
        }
        // The header appears whenever either date is blank, so an unfinished service always shows
        // the status block even when no other flag is set.
        if ("N".equals(getInSincronizado()) || "S".equals(getInNovoServico()) || getDtInicioExecucao().trim().length()==0 || getDtFimExecucao().trim().length()==0 || getQtdeImagemPendenciaEnvio()>0)
            info = info + HtmlFormat.negrito("<br><br>SITUAÇÃO DO SERVIÇO:");
        // Case by case: both dates blank gives "NÃO INICIADO"; start set and end blank gives "NÃO
        // FINALIZADO"; start blank and end set prints neither line, although the header still
        // appears because the start is blank.
        if (getDtInicioExecucao().trim().length()==0 && getDtFimExecucao().trim().length()==0)
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - SERVIÇO NÃO INICIADO"),"red");
        else if (getDtFimExecucao().trim().length()==0)
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - SERVIÇO NÃO FINALIZADO"),"red");
        if ("N".equals(getInSincronizado()))
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - AGUARDANDO SINCRONIZAÇÃO"),"blue");
        if (getQtdeImagemPendenciaEnvio()>0)
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - "+getQtdeImagemPendenciaEnvio()+" FOTO(S) AGUARDANDO ENVIO"),"blue");
        // Independent of the execution state, so a new service that has not started shows both
        // "NÃO INICIADO" and "NOVO SERVIÇO".
        if ("S".equals(getInNovoServico()))
            info = info + HtmlFormat.cor(HtmlFormat.negrito("<br> - NOVO SERVIÇO"),"#009900");

        return info+"<br>";
    }

    public String getInNovoServico() {
        return inNovoServico;
    }

    public void setInNovoServico(String inNovoServico) {
        this.inNovoServico = inNovoServico;
    }

    public int getQtdeImagemPendenciaEnvio() {
        return qtdeImagemPendenciaEnvio;
    }

    public void setQtdeImagemPendenciaEnvio(int qtdeImagemPendenciaEnvio) {
        this.qtdeImagemPendenciaEnvio = qtdeImagemPendenciaEnvio;
    }
}
