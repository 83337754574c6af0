/*
 * Describes one service line of an OS record together with its execution data: ids, free-text
 * descriptions, date strings, a funcionario id, and start and end GPS readings. Getters return the
 * stored values and setters overwrite them without validation or conversion, so every rule about
 * format or range is left to the caller.
 */
package seldalia.xprocessmobileservico.integracao.os;

public class DadosOSServico {

    /**
     * Each id starts at 0, and no setter rejects 0 or a negative value, so 0 is the only sign that
     * an id was never set.
     */
    private int idOsServico = 0;
    private String dsServico = "";
    private String dsObservacaoServico = "";
    /**
     * estimativa is a String, so any number or unit inside it is never parsed or checked here.
     */
    private String estimativa = "";

    private int idOsServicoControleProducao = 0;
    /**
     * All three date fields are plain Strings that default to empty. No format is imposed, and no
     * order between dtExecucao and dtTermino is checked, so comparing them as text only works if
     * the caller keeps a sortable format.
     */
    private String dtExecucao = "";
    private String dtTermino = "";
    private String dtPrevisaoTermino = "";
    private String dsObservacaoTecnico = "";
    /**
     * idFuncionario is stored per service line, apart from the same-named field on
     * DadosOSServicoImagem.
     */
    private int idFuncionario = 0;

    /**
     * Start and end positions default to 0.0 until set. Latitude and longitude are double while
     * each precision value is a float, so a caller passing a double precision must cast it to
     * float.
     */
    private double vlLatitudeInicioExecucao = 0.0;
    private double vlLongitudeInicioExecucao = 0.0;
    private float vlPrecisaoInicioExecucao = 0.0F;
    private double vlLatitudeFimExecucao = 0.0;
    private double vlLongitudeFimExecucao = 0.0;
    private float vlPrecisaoFimExecucao = 0.0F;
    /**
     * idOsServicoLocal and idOsServicoControleProducao have the same names as the two id fields of
     * RetornoEnvio.
     */
    private int idOsServicoLocal = 0;

    public int getIdOsServico() {
        return idOsServico;
    }

    public void setIdOsServico(int idOsServico) {
        this.idOsServico = idOsServico;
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

    public String getEstimativa() {
        return estimativa;
    }

    public void setEstimativa(String estimativa) {
        this.estimativa = estimativa;
    }

    public int getIdOsServicoControleProducao() {
        return idOsServicoControleProducao;
    }

    public void setIdOsServicoControleProducao(int idOsServicoControleProducao) {
        this.idOsServicoControleProducao = idOsServicoControleProducao;
    }

    public String getDtExecucao() {
        return dtExecucao;
    }

    public void setDtExecucao(String dtExecucao) {
        this.dtExecucao = dtExecucao;
    }

    public String getDtTermino() {
        return dtTermino;
    }

    public void setDtTermino(String dtTermino) {
        this.dtTermino = dtTermino;
    }

    public String getDtPrevisaoTermino() {
        return dtPrevisaoTermino;
    }

    public void setDtPrevisaoTermino(String dtPrevisaoTermino) {
        this.dtPrevisaoTermino = dtPrevisaoTermino;
    }

    public String getDsObservacaoTecnico() {
        return dsObservacaoTecnico;
    }

    public void setDsObservacaoTecnico(String dsObservacaoTecnico) {
        this.dsObservacaoTecnico = dsObservacaoTecnico;
    }

    public int getIdFuncionario() {
        return idFuncionario;
    }

    public void setIdFuncionario(int idFuncionario) {
        this.idFuncionario = idFuncionario;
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

    public int getIdOsServicoLocal() {
        return idOsServicoLocal;
    }

    public void setIdOsServicoLocal(int idOsServicoLocal) {
        this.idOsServicoLocal = idOsServicoLocal;
    }
}
