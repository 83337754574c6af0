/*
 * Holds one address-type record: two int ids, a description and an active flag stored as a String
 * rather than a boolean. Every field starts at 0 or an empty string, so an instance that was never
 * filled reads back as zero ids and blank text.
 */
package seldalia.xprocessmobileservico.model;

public class TipoEndereco {

    private int idEmpresaLocal = 0;
    private int idTipoEndereco = 0;
    private String dsTipoEndereco = "";
    private String inAtivo = "";

    public int getIdEmpresaLocal() {
        return idEmpresaLocal;
    }

    public void setIdEmpresaLocal(int idEmpresaLocal) {
        this.idEmpresaLocal = idEmpresaLocal;
    }

    public int getIdTipoEndereco() {
        return idTipoEndereco;
    }

    public void setIdTipoEndereco(int idTipoEndereco) {
        this.idTipoEndereco = idTipoEndereco;
    }

    public String getDsTipoEndereco() {
        return dsTipoEndereco;
    }

    public void setDsTipoEndereco(String dsTipoEndereco) {
        this.dsTipoEndereco = dsTipoEndereco;
    }

    public String getInAtivo() {
        return inAtivo;
    }

    public void setInAtivo(String inAtivo) {
        this.inAtivo = inAtivo;
    }
}
