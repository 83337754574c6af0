/*
 * Plain holder for one image attached to a service. It stores the full and small image paths, a
 * description and four "S"/"N" style indicators. The defaults mark a new object as active, new,
 * not a service image and not resized. It does not implement Serializable.
 */
package seldalia.xprocessmobileservico.model;

public class OSServicoImagem {
    /**
     * Three ids are kept: this image's local id, idOsServicoLocal for the service it belongs to,
     * and the remote idOsServicoImagem, which defaults to 0.
     */
    private int idOsServicoImagemLocal = 0;
    private int idOsServicoLocal = 0;
    private int idOsServicoImagem = 0;
    private String dsCaminhoImagem = "";
    private String dsCaminhoImagemSmall = "";
    private String dsDescricaoImagem = "";
    private String inAtivo = "S";
    /**
     * Starts as "S", so an image is treated as new until the flag is changed.
     */
    private String inNovaImagem = "S";
    /**
     * Starts as "N"; the flag is stored and returned as given, with no check on its value.
     */
    private String inImagemServico = "N";
    /**
     * Starts as "N" here, unlike the "" default of the matching field in OSFotoEntidade.
     */
    private String inRedimensionado = "N";

    public int getIdOsServicoImagemLocal() {
        return idOsServicoImagemLocal;
    }

    public void setIdOsServicoImagemLocal(int idOsServicoImagemLocal) {
        this.idOsServicoImagemLocal = idOsServicoImagemLocal;
    }

    public int getIdOsServicoLocal() {
        return idOsServicoLocal;
    }

    public void setIdOsServicoLocal(int idOsServicoLocal) {
        this.idOsServicoLocal = idOsServicoLocal;
    }

    public int getIdOsServicoImagem() {
        return idOsServicoImagem;
    }

    public void setIdOsServicoImagem(int idOsServicoImagem) {
        this.idOsServicoImagem = idOsServicoImagem;
    }

    public String getDsCaminhoImagem() {
        return dsCaminhoImagem;
    }

    public void setDsCaminhoImagem(String dsCaminhoImagem) {
        this.dsCaminhoImagem = dsCaminhoImagem;
    }

    public String getDsDescricaoImagem() {
        return dsDescricaoImagem;
    }

    public void setDsDescricaoImagem(String dsDescricaoImagem) {
        this.dsDescricaoImagem = dsDescricaoImagem;
    }

    public String getInAtivo() {
        return inAtivo;
    }

    public void setInAtivo(String inAtivo) {
        this.inAtivo = inAtivo;
    }

    public String getInNovaImagem() {
        return inNovaImagem;
    }

    public void setInNovaImagem(String inNovaImagem) {
        this.inNovaImagem = inNovaImagem;
    }

    public String getDsCaminhoImagemSmall() {
        return dsCaminhoImagemSmall;
    }

    public void setDsCaminhoImagemSmall(String dsCaminhoImagemSmall) {
        this.dsCaminhoImagemSmall = dsCaminhoImagemSmall;
    }

    public String getInImagemServico() {
        return inImagemServico;
    }

    public void setInImagemServico(String inImagemServico) {
        this.inImagemServico = inImagemServico;
    }

    public String getInRedimensionado() {
        return inRedimensionado;
    }

    public void setInRedimensionado(String inRedimensionado) {
        this.inRedimensionado = inRedimensionado;
    }
}
