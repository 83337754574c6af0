/*
 * Pairs idOsServicoImagemLocal with idOsServicoImagem in a plain mutable bean.
 */
package seldalia.xprocessmobileservico.integracao.os;

public class RetornoEnvioImagem {
    /**
     * There are no initializers, but int fields default to 0, so both ids read 0 until they are
     * set.
     */
    private int idOsServicoImagemLocal;
    private int idOsServicoImagem;

    public int getIdOsServicoImagemLocal() {
        return idOsServicoImagemLocal;
    }

    public void setIdOsServicoImagemLocal(int idOsServicoImagemLocal) {
        this.idOsServicoImagemLocal = idOsServicoImagemLocal;
    }

    public int getIdOsServicoImagem() {
        return idOsServicoImagem;
    }

    public void setIdOsServicoImagem(int idOsServicoImagem) {
        this.idOsServicoImagem = idOsServicoImagem;
    }
}
