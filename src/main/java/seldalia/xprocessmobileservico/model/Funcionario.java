/*
 * Holds a staff member's local id, name, last-access text, login and password text as plain fields
 * with getters and setters. Unlike the other models it is not Serializable, and every String
 * starts as "", so getters return no null until a setter stores one.
 */
package seldalia.xprocessmobileservico.model;

//Model referente a Funcionario
public class Funcionario {
    private int idFuncionarioLocal = 0;
    private String nmFuncionario = "";
    /**
     * Last access is a String, so its format is whatever the caller stores.
     */
    private String dtUltimoAcesso = "";
    private String dsLogin = "";
    private String dsSenha = "";

    //GET and SET

    public int getIdFuncionarioLocal() {
        return idFuncionarioLocal;
    }

    public void setIdFuncionarioLocal(int idFuncionarioLocal) {
        this.idFuncionarioLocal = idFuncionarioLocal;
    }

    public String getNmFuncionario() {
        return nmFuncionario;
    }

    public void setNmFuncionario(String nmFuncionario) {
        this.nmFuncionario = nmFuncionario;
    }

    public String getDtUltimoAcesso() {
        return dtUltimoAcesso;
    }

    public void setDtUltimoAcesso(String dtUltimoAcesso) {
        this.dtUltimoAcesso = dtUltimoAcesso;
    }

    public String getDsLogin() {
        return dsLogin;
    }

    public void setDsLogin(String dsLogin) {
        this.dsLogin = dsLogin;
    }

    public String getDsSenha() {
        return dsSenha;
    }

    public void setDsSenha(String dsSenha) {
        // Stored exactly as passed, with no change or check.
        this.dsSenha = dsSenha;
    }
}
