/*
 * Holds a single TipoOS description string, empty until a setter fills it.
 */
package seldalia.xprocessmobileservico.model;

public class TipoOS {

    private String dsTipoOS = "";

    public String getDsTipoOS() {
        return dsTipoOS;
    }

    public void setDsTipoOS(String dsTipoOS) {
        this.dsTipoOS = dsTipoOS;
    }
}
