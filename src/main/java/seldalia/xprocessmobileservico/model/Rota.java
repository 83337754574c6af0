/*
 * Holds one route with its local and remote ids, company id, name, observation and active flag.
 * rota() joins the name and the observation into one display label.
 */
package seldalia.xprocessmobileservico.model;

public class Rota {
    private int idRotaLocal = 0;
    private int idEmpresaLocal = 0;
    private int idRota = 0;
    private String dsRota = "";
    private String dsObservacao = "";
    /**
     * Defaults to "S" and is not read anywhere in this class.
     */
    private String inAtivo = "S";

    public int getIdRotaLocal() {
        return idRotaLocal;
    }

    public void setIdRotaLocal(int idRotaLocal) {
        this.idRotaLocal = idRotaLocal;
    }

    public int getIdEmpresaLocal() {
        return idEmpresaLocal;
    }

    public void setIdEmpresaLocal(int idEmpresaLocal) {
        this.idEmpresaLocal = idEmpresaLocal;
    }

    public int getIdRota() {
        return idRota;
    }

    public void setIdRota(int idRota) {
        this.idRota = idRota;
    }

    public String getDsRota() {
        return dsRota;
    }

    public void setDsRota(String dsRota) {
        this.dsRota = dsRota;
    }

    public String getDsObservacao() {
        return dsObservacao;
    }

    public void setDsObservacao(String dsObservacao) {
        this.dsObservacao = dsObservacao;
    }

    public String getInAtivo() {
        return inAtivo;
    }

    public void setInAtivo(String inAtivo) {
        this.inAtivo = inAtivo;
    }

    /**
     * The observation is tested after trimming but appended untrimmed. "Norte" with "manhã" gives
     * "Norte (manhã)"; with a blank observation it gives just "Norte". Both fields must be
     * non-null.
     */
    public String rota(){
        return (getDsRota()+(getDsObservacao().trim().length()>0?" (" + getDsObservacao() + ")":""));
    }
}
