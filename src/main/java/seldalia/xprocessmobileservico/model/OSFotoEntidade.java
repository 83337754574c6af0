/*
 * Plain holder that ties one entity photo (id and description) to a local service order through
 * idOsLocal, along with a full-size path, a small-image path and a resize indicator. Unlike OS and
 * OSServico, it does not implement Serializable.
 */
package seldalia.xprocessmobileservico.model;

public class OSFotoEntidade {
    private int idOsFotoEntidadeLocal = 0;
    private int idOsLocal = 0;
    private int idFotoEntidade = 0;
    private String dsFotoEntidade = "";
    private String dsCaminhoImagem = "";
    private String dsCaminhoImagemSmall = "";
    /**
     * Starts as "", while the matching field in OSServicoImagem starts as "N"; code that compares
     * against "N" treats the two defaults differently.
     */
    private String inRedimensionado = "";

    public int getIdOsFotoEntidadeLocal() {
        return idOsFotoEntidadeLocal;
    }

    public void setIdOsFotoEntidadeLocal(int idOsFotoEntidadeLocal) {
        this.idOsFotoEntidadeLocal = idOsFotoEntidadeLocal;
    }

    public int getIdOsLocal() {
        return idOsLocal;
    }

    public void setIdOsLocal(int idOsLocal) {
        this.idOsLocal = idOsLocal;
    }

    public int getIdFotoEntidade() {
        return idFotoEntidade;
    }

    public void setIdFotoEntidade(int idFotoEntidade) {
        this.idFotoEntidade = idFotoEntidade;
    }

    public String getDsFotoEntidade() {
        return dsFotoEntidade;
    }

    public void setDsFotoEntidade(String dsFotoEntidade) {
        this.dsFotoEntidade = dsFotoEntidade;
    }

    public String getDsCaminhoImagem() {
        return dsCaminhoImagem;
    }

    public void setDsCaminhoImagem(String dsCaminhoImagem) {
        this.dsCaminhoImagem = dsCaminhoImagem;
    }

    public String getDsCaminhoImagemSmall() {
        return dsCaminhoImagemSmall;
    }

    public void setDsCaminhoImagemSmall(String dsCaminhoImagemSmall) {
        this.dsCaminhoImagemSmall = dsCaminhoImagemSmall;
    }

    public String getInRedimensionado() {
        return inRedimensionado;
    }

    public void setInRedimensionado(String inRedimensionado) {
        this.inRedimensionado = inRedimensionado;
    }
}
