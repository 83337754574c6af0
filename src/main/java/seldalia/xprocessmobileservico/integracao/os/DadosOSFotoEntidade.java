/*
 * Carries one photo entry for an OS record, with the image held as a String alongside its name,
 * extension and descriptive text. It is a plain mutable bean: getters return the stored values and
 * setters overwrite them with no checks.
 */
package seldalia.xprocessmobileservico.integracao.os;

public class DadosOSFotoEntidade {

    /**
     * This idOs is separate from DadosOS.idOs, and nothing here keeps the two equal.
     */
    private int idOs = 0;
    private int idFotoEntidade = 0;
    private String dsFotoEntidade = "";
    /**
     * imagem starts as an empty String rather than null, unlike the field of the same name in
     * DadosOSServicoImagem.
     */
    private String imagem = "";
    private String dsNomeImagem = "";
    /**
     * The extension defaults to jpg with no leading dot, and only a setter call changes it to
     * another type.
     */
    private String dsExtensaoImagem = "jpg";
    private int idOsFotoEntidadeMobile = 0;
    private int idFuncionarioRegistroMobile = 0;

    public int getIdOs() {
        return idOs;
    }

    public void setIdOs(int idOs) {
        this.idOs = idOs;
    }

    public int getIdFotoEntidade() {
        return idFotoEntidade;
    }

    public void setIdFotoEntidade(int idFotoEntidade) {
        this.idFotoEntidade = idFotoEntidade;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public String getDsFotoEntidade() {
        return dsFotoEntidade;
    }

    public void setDsFotoEntidade(String dsFotoEntidade) {
        this.dsFotoEntidade = dsFotoEntidade;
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

    public int getIdOsFotoEntidadeMobile() {
        return idOsFotoEntidadeMobile;
    }

    public void setIdOsFotoEntidadeMobile(int idOsFotoEntidadeMobile) {
        this.idOsFotoEntidadeMobile = idOsFotoEntidadeMobile;
    }

    public int getIdFuncionarioRegistroMobile() {
        return idFuncionarioRegistroMobile;
    }

    public void setIdFuncionarioRegistroMobile(int idFuncionarioRegistroMobile) {
        this.idFuncionarioRegistroMobile = idFuncionarioRegistroMobile;
    }
}
