/*
 * Holds a single service description string, which starts out empty until set.
 */
package seldalia.xprocessmobileservico.model;

public class Servico {

    private String dsServico = "";

    public String getDsServico() {
        return dsServico;
    }

    public void setDsServico(String dsServico) {
        this.dsServico = dsServico;
    }
}
