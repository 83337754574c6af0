/*
 * A mutable result record: two ids that share their names with fields of DadosOSServico, plus a
 * status and a message held as free text.
 */
package seldalia.xprocessmobileservico.integracao.os;

public class RetornoEnvio {
    private int idOsServicoLocal = 0;
    private int idOsServicoControleProducao = 0;
    /**
     * dsStatus is an unconstrained String that starts empty, so callers must compare its text
     * themselves; no fixed set of values is enforced here.
     */
    private String dsStatus = "";
    private String dsMensagem = "";


    public int getIdOsServicoLocal() {
        return idOsServicoLocal;
    }

    public void setIdOsServicoLocal(int idOsServicoLocal) {
        this.idOsServicoLocal = idOsServicoLocal;
    }

    public int getIdOsServicoControleProducao() {
        return idOsServicoControleProducao;
    }

    public void setIdOsServicoControleProducao(int idOsServicoControleProducao) {
        this.idOsServicoControleProducao = idOsServicoControleProducao;
    }

    public String getDsStatus() {
        return dsStatus;
    }

    public void setDsStatus(String dsStatus) {
        this.dsStatus = dsStatus;
    }

    public String getDsMensagem() {
        return dsMensagem;
    }

    public void setDsMensagem(String dsMensagem) {
        this.dsMensagem = dsMensagem;
    }

}
