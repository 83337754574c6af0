/*
 * Holds one image record that refers to a service line through idOsServico and
 * idOsServicoControleProducao, with the picture in a String and its name, extension and
 * description alongside. As in the other beans here, setters store values unchecked and getters
 * return them as stored.
 */
package seldalia.xprocessmobileservico.integracao.os;

public class DadosOSServicoImagem {

    /**
     * imagem has no initializer, so it is null until setImagem is called, while every other String
     * here starts empty. Code that reads it first must handle null.
     */
    private String imagem;
    private int idFuncionario = 0;
    private int idOsServicoImagemMobile = 0;
    private int idOsServico = 0;
    private int idOsServicoControleProducao = 0;
    private String dsNomeImagem = "";
    /**
     * The extension defaults to jpg without a dot, the same default as in DadosOSFotoEntidade.
     */
    private String dsExtensaoImagem = "jpg";
    private String dsDescricaoImagem = "";

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public int getIdOsServicoImagemMobile() {
        return idOsServicoImagemMobile;
    }

    public void setIdOsServicoImagemMobile(int idOsServicoImagemMobile) {
        this.idOsServicoImagemMobile = idOsServicoImagemMobile;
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

    public String getDsNomeImagem() {
        return dsNomeImagem;
    }

    public void setDsNomeImagem(String dsNomeImagem) {
        this.dsNomeImagem = dsNomeImagem;
    }

    public String getDsExtensaoImagem() {
        return dsExtensaoImagem;
    }

    public void setDsExtensaoImagem(String dsExtensaoImagem) {
        this.dsExtensaoImagem = dsExtensaoImagem;
    }

    public String getDsDescricaoImagem() {
        return dsDescricaoImagem;
    }

    public void setDsDescricaoImagem(String dsDescricaoImagem) {
        this.dsDescricaoImagem = dsDescricaoImagem;
    }

    public int getIdFuncionario() {
        return idFuncionario;
    }

    public void setIdFuncionario(int idFuncionario) {
        this.idFuncionario = idFuncionario;
    }
}
