/*
 * Pairs idOsFotoEntidadeLocal with idFotoEntidade, the latter named like the field in
 * DadosOSFotoEntidade.
 */
package seldalia.xprocessmobileservico.integracao.os;

public class RetornoEnvioOSFotoEntidade {

    /**
     * Both ids start at 0, and the setters accept any int.
     */
    private int idOsFotoEntidadeLocal = 0;
    private int idFotoEntidade = 0;

    public int getIdOsFotoEntidadeLocal() {
        return idOsFotoEntidadeLocal;
    }

    public void setIdOsFotoEntidadeLocal(int idOsFotoEntidadeLocal) {
        this.idOsFotoEntidadeLocal = idOsFotoEntidadeLocal;
    }

    public int getIdFotoEntidade() {
        return idFotoEntidade;
    }

    public void setIdFotoEntidade(int idFotoEntidade) {
        this.idFotoEntidade = idFotoEntidade;
    }
}
