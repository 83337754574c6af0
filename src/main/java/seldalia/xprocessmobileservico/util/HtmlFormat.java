/*
 * Wraps text in simple HTML tags for bold, italic, underline or font colour, all through
 * informarTag, which joins the opening tag, the text and the closing tag. Neither the text nor the
 * colour is escaped, so any markup they contain passes into the result.
 */
package seldalia.xprocessmobileservico.util;

public class HtmlFormat {

    //Negrito
    public static String negrito(String texto){
        String fomatar = "<b>";
        String desformatar = "</b>";
        return informarTag(texto, fomatar, desformatar);
    }

    //Italico
    public static String italico(String texto){
        String formatar = "<i>";
        String desformatar = "</i>";
        return informarTag(texto, formatar, desformatar);
    }

    //Sublinhado
    public static String sublinhado(String texto){
        String formatar = "<u>";
        String desformatar = "</u>";
        return informarTag(texto, formatar, desformatar);
    }

    //TAGS
    public static String cor(String texto, String cor){
        // Example: cor("x", "#FF0000") yields <font color="#FF0000">x</font>.
        String formatar = "<font color=\"" + cor + "\">";
        String desformatar = "</font>";
        return informarTag(texto, formatar, desformatar);

    }

    public static String informarTag(String texto, String formatar, String desformatar){
        return formatar + texto + desformatar;
    }
}
