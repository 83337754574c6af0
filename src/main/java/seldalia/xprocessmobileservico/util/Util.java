/*
 * Static helpers for an Android app that formats and parses numbers and money in the Brazilian
 * locale, converts dates between day-first and year-first text, checks CPF, CNPJ and e-mail
 * strings, and moves text through GZIP plus Base64. The rest wraps platform calls: alert dialogs,
 * notifications, bitmap scaling, image folders and camera or viewer intents that share files
 * through a FileProvider. The methods keep no state between calls apart from the shared locale
 * field. The validators first strip input with limpar, and the formatters expect digits only, so
 * callers usually clean a value before formatting it.
 */
package seldalia.xprocessmobileservico.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import seldalia.xprocessmobileservico.R;

public class Util {

	/**
	 * Shared by every number, money and parse method below, so reassigning it changes all of them
	 * at once.
	 */
	public static Locale locBrasil = new Locale("pt", "BR");
	
	/**
	 * The minimum and maximum fraction digits are both set, so the output always has exactly
	 * nroDecimais decimals, e.g. 1234.5 with 2 gives "1.234,50" in pt-BR grouping.
	 */
	public static String formatarNumero(double d, int nroDecimais) {
		NumberFormat nf = NumberFormat.getNumberInstance(locBrasil);
		nf.setMinimumFractionDigits(nroDecimais);
		nf.setMaximumFractionDigits(nroDecimais);
		return nf.format(d);
	}

	public static String formatarDinheiro(double d) {
		return formatarDinheiro(d, 2);
	}

	/**
	 * Same fixed-decimal rule as formatarNumero, but with the Brazilian currency symbol added by
	 * the currency instance.
	 */
	public static String formatarDinheiro(double d, int nroDecimais) {
		NumberFormat nf = NumberFormat.getCurrencyInstance(locBrasil);
		nf.setMinimumFractionDigits(nroDecimais);
		nf.setMaximumFractionDigits(nroDecimais);
		return nf.format(d);
	}

	/**
	 * Encodes as ISO-8859-1, so characters above code point 255 cannot be represented;
	 * descompactarZipBase64 decodes with the same charset, so the two round-trip. Closing gos
	 * before reading baos is required to flush the GZIP trailer.
	 */
	public static String compactarZipBase64(String conteudo) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(baos);
		gos.write(conteudo.getBytes("ISO-8859-1"));
		gos.close();
		String ret = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		baos.close();
		return ret;
	}

	/**
	 * Reverses compactarZipBase64 byte by byte; input that is not valid Base64 or GZIP makes the
	 * decode or the GZIPInputStream constructor throw.
	 */
	public static String descompactarZipBase64(String conteudo) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(conteudo.getBytes("ISO-8859-1"),
				Base64.DEFAULT));
		GZIPInputStream gis = new GZIPInputStream(bais);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int i = gis.read();
		while (i != -1) {
			out.write(i);
			i = gis.read();
		}
		gis.close();
		String string = new String(out.toByteArray(), "ISO-8859-1");
		bais.close();
		out.close();

		return string;
	}
	
	/**
	 * Writes the decompressed bytes straight to destino instead of building a string, so no
	 * charset conversion is applied to the payload.
	 */
	public static void descompactarZipBase64(String conteudo, File destino) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(conteudo.getBytes("UTF-8"),
				Base64.DEFAULT));
		GZIPInputStream gis = new GZIPInputStream(bais);

		OutputStream out = new FileOutputStream(destino);

		try {
			int i = gis.read();
			while (i != -1) {
				out.write(i);
				i = gis.read();
			}
		} catch (Exception e) {
			// A payload cut short leaves no partial file behind.
			out.close();
			// The stream is closed before delete so the file handle is released; finally closes it
			// a second time, which the platform allows.
			destino.delete();
			throw e;
		} finally {
			gis.close();
			bais.close();
			out.close();
		}
	}

	/**
	 * Each digest byte is masked to 0..255 and offset by 0x100 so it always prints as three hex
	 * digits, and dropping the first keeps a zero-padded pair: 0x0A gives "10a", then "0a". The
	 * result is 32 lowercase hex characters.
	 */
	public static String md5(String text) throws Exception {
		byte[] contents = text.getBytes("ISO-8859-1");
		MessageDigest algorithm = MessageDigest.getInstance("MD5");
		algorithm.reset();
		algorithm.update(contents);
		byte[] messageDigest = algorithm.digest();
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < messageDigest.length; i++)
			hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
		return hexString.toString();
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps, so OK is the only way out. With
	 * close set, context is cast to Activity and finished on OK, so the caller must pass an
	 * Activity.
	 */
	public static void alerta(final Context context, String message, boolean close) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);

        builder.setCancelable(false);

        if(close) {
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity) context).finish();
                }
            });
        } else {
            builder.setNeutralButton("OK", null);
        }

        builder.show();
    }

	/**
	 * Dots are dropped and commas become dots only to test validity with Double.parseDouble; the
	 * returned value is parsed from the untouched string by the pt-BR formatter. E.g. "1.234,56"
	 * is tested as "1234.56" and returned as 1234.56.
	 */
	public static Number toNumber(String valor) throws NumberFormatException {
		StringBuffer sb = new StringBuffer();

		// Remove pontos:
		int i = 0;
		for (i = 0; i < valor.length(); i++) {
			if (valor.charAt(i) != '.') {
				// Troca virgulas por pontos:
				if (valor.charAt(i) == ',')
					sb.append('.');
				else
					sb.append(valor.charAt(i));
			}
        }

		// Lanca a Exception se nao conseguir
		Double.parseDouble(sb.toString());

		// Inicializa um NumberFormat com Locale brasileiro para leitura do -
		// objeto number:
		NumberFormat nf = NumberFormat.getNumberInstance(locBrasil);

		// Retorna o valor numerico do parse:
		return nf.parse(valor, new ParsePosition(0));
	}

	/**
	 * Parallel to CARACTERES_SEM_ACENTOS: the character at each index is replaced by the one at
	 * the same index there, and the last three marks map to spaces.
	 */
	private static final String CARACTERES_ACENTUADOS = "áÁéÉíÍóÓúÚàÀèÈìÌòÒùÙâÂêÊîÎôÔûÛäÄëËïÏöÖüÜãÃõÕçÇñÑªº°¨´'";

	private static final String CARACTERES_SEM_ACENTOS = "aAeEiIoOuUaAeEiIoOuUaAeEiIoOuUaAeEiIoOuUaAoOcCnNaoo   ";

	public static String retirarAcentos(String palavra) {
		return trocarCaracteres(palavra, CARACTERES_ACENTUADOS, CARACTERES_SEM_ACENTOS);
	}

	/**
	 * Replacement is positional: a character found at index pos in caracteres becomes
	 * substitutos.charAt(pos), so substitutos must be at least as long as caracteres.
	 */
	public static String trocarCaracteres(String str, String caracteres, String substitutos) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			int pos = caracteres.indexOf(c);
			if (pos != -1) {
				ret.append(substitutos.charAt(pos));
			} else {
				ret.append(c);
			}
		}
		return ret.toString();
	}

	/**
	 * Works on fixed positions of "dd/MM/yyyy" and needs at least 10 characters; the separators
	 * are not checked.
	 */
	public static String DMYToYMD(String date) {
		return date.substring(6, 10) + '-' + date.substring(3, 5) + '-' + date.substring(0, 2);
	}

	/**
	 * Expects "dd/MM/yyyy HH:mm:ss", copying the 8-character time from index 11 unchanged.
	 */
	public static String DMYHToYMDH(String date) {
		return date.substring(6, 10) + '-' + date.substring(3, 5) + '-' + date.substring(0, 2) + ' '
				+ date.substring(11, 19);
	}

	/**
	 * Inverse of DMYToYMD, reading fixed positions of "yyyy-MM-dd".
	 */
	public static String YMDToDMY(String data) {
		return data.substring(8, 10) + '/' + data.substring(5, 7) + '/' + data.substring(0, 4);
	}

	public static String YMDHToDMYH(String data) {
		return data.substring(8, 10) + '/' + data.substring(5, 7) + '/' + data.substring(0, 4) + ' '
				+ data.substring(11, 19);
	}

	public static String ifNull(String texto) {
		return ifNull(texto, "");
	}

	public static String ifNull(String texto, String repl) {
		return (texto == null ? repl : texto);
	}

    /**
     * Unlike ifNull, a string of only whitespace also counts as empty and is replaced.
     */
    public static String ifVazio(String texto, String repl) {
        return (texto == null || texto.trim().length() <= 0 ? repl : texto);
    }

	/**
	 * Retorna o valor apos ser arredondado em <b>casas</b> decimais
	 * 
	 * @param valor
	 *            Valor a ser arredondado
	 * @param casas
	 *            Numero de casas decimais em que o valor sera arredondado
	 * @return valor arredondado
	 */
	public static double arredondarValor(double valor, int casas) {
		// Numero de casas decimais
		String base = "1";

		// Only more than two places builds a larger power of ten; 0, 1 or 2 places all use 100.
		// E.g. 3 places gives base 1000, so 1.23456 becomes round(1234.56) = 1235, then 1.235.
		if (casas > 2) {
			for (int i = 0; i < casas; i++) {
				base += "0";
			}
		} else {
			base = "100";
		}

		double baseDouble = Double.parseDouble(base);

		// Valor multiplicado
		valor = Math.round(valor * baseDouble);

		return valor / baseDouble;
	}

	/**
	 * Month number 1 to 12 to its Portuguese name; any other value returns an empty string.
	 */
	public static String obterMes(int mes) {
		String ret = "";

		switch(mes) {
			case 1:
				ret = "Janeiro";
				break;
			case 2:
				ret = "Fevereiro";
				break;
			case 3:
				ret = "Março";
				break;
			case 4:
				ret = "Abril";
				break;
			case 5:
				ret = "Maio";
				break;
			case 6:
				ret = "Junho";
				break;
			case 7:
				ret = "Julho";
				break;
			case 8:
				ret = "Agosto";
				break;
			case 9:
				ret = "Setembro";
				break;
			case 10:
				ret = "Outubro";
				break;
			case 11:
				ret = "Novembro";
				break;
			case 12:
				ret = "Dezembro";
				break;
		}

		return ret;
	}

	/**
	 * Non-digits are removed first, so a masked CPF is accepted; anything not leaving 11 digits is
	 * rejected.
	 */
	public static boolean isCPFValido(String strCpf) {
		strCpf = limpar(strCpf, "0123456789");
		
        int d1, d2;
        int digito1, digito2, resto;
        int digitoCPF;
        String nDigResult;

        d1 = d2 = 0;
        digito1 = digito2 = resto = 0;

        if(strCpf.length() != 11) {
            return false;
        }

        // Runs over the first nine digits only, with weights 10 down to 2 for d1 and 11 down to 3
        // for d2. E.g. eleven ones give d1 = 54, rest 10, first check digit 1.
        for(int nCount = 1; nCount < strCpf.length() -1; nCount++){
            digitoCPF = Integer.valueOf(strCpf.substring(nCount-1, nCount)).intValue();

            //multiplique a ultima casa por 2 ate a segunda
            //multiplique a ultima casa por 3 ate a primeira
            d1 = d1 + ( 11 - nCount ) * digitoCPF;

            //para o segundo digito repita o procedimento incluindo o primeiro digito
            d2 = d2 + ( 12 - nCount ) * digitoCPF;
        }

        //Primeiro resto da divisao por 11.
        resto = (d1 % 11);

        //Se o resto for um dos numeros abaixo o primeiro digito sera zero
        //caso contrario o digito sera 11 - o resto da divisao
        if (resto < 2){
            digito1 = 0;
        } else {
            digito1 = 11 - resto;
        }

        // The first check digit joins the second sum with weight 2; for eleven ones d2 becomes 63
        // + 2 = 65, rest 10, second digit 1, so "11" matches.
        d2 += 2 * digito1;

        //Segundo resto da divisao por 11.
        resto = (d2 % 11);

        if(resto < 2){
            digito2 = 0;
        } else {
            digito2 = 11 - resto;
        }

        //Digito verificador do CPF;
        String nDigVerific = strCpf.substring (strCpf.length()-2, strCpf.length());

        //Concatenar o primeiro resto com o segundo;
        nDigResult = String.valueOf(digito1) + String.valueOf(digito2);

        return (nDigVerific.equals(nDigResult));
    }
	
	/**
	 * Rebuilds the 14 digits from the first 12 plus two computed check digits and compares the
	 * whole string with the cleaned input.
	 */
	public static boolean isCNPJValido(String cnpj) {
		cnpj = limpar(cnpj, "0123456789");
		
		int sm, i;

		if(cnpj.length() != 14) {
			return false;
		}

		String parcial = cnpj.substring(0, 12);
		char[] chr_cnpj = cnpj.toCharArray();

		// Primeira parte da verificacao
		for(i = 0, sm = 0; i < 4; i++) {
			// Subtracting 48 turns the ASCII digit into its value; after limpar every character is
			// a digit, so this test always passes.
			if((chr_cnpj[i] - 48 >= 0) && (chr_cnpj[i] - 48 <= 9)) {
				sm = sm + ((chr_cnpj[i] - 48) * (6 - (i + 1)));
			}
		}
		
		for(i = 0; i < 8; i++) {
			if((chr_cnpj[i + 4] - 48 >= 0) && (chr_cnpj[i + 4] - 48 <= 9)) {
				sm = sm + ((chr_cnpj[i + 4] - 48) * (10 - (i + 1)));
			}
		}
		
		// First check digit: weights 5 to 2 over the first four digits, then 9 to 2 over the next
		// eight; a result of 10 or 11 becomes "0".
		int dgt_verif = 11 - (sm % 11);
        
		parcial += ((dgt_verif == 10) || (dgt_verif == 11)) ? "0" : Integer.toString(dgt_verif);

		// Segunda parte da verificacao
		for(i = 0, sm = 0; i < 5; i++) {
			if((chr_cnpj[i] - 48 >= 0) && (chr_cnpj[i] - 48 <= 9)) {
				sm = sm + ((chr_cnpj[i] - 48) * (7 - (i + 1)));
			}
		}
		
		for(i = 0; i < 8; i++) {
			if((chr_cnpj[i + 5] - 48 >= 0) && (chr_cnpj[i + 5] - 48 <= 9)) {
				sm = sm + ((chr_cnpj[i + 5] - 48) * (10 - (i + 1)));
			}
		}
		
		dgt_verif = 11 - (sm % 11);
		parcial += ((dgt_verif == 10) || (dgt_verif == 11)) ? "0" : Integer.toString(dgt_verif);

		return (parcial.equals(cnpj));
	}
	
	/**
	 * Keeps only the characters of texto that occur in base, in their original order; an empty
	 * texto returns "".
	 */
	public static String limpar(String texto, String base) {
		String retorno = "";
		
		for(int i = 0; i < texto.length(); i++) {
			if(base.indexOf(texto.substring(i, i + 1)) != -1) {
				retorno += texto.substring(i, i + 1);
			}
		}
		
		return retorno;
	}
	
	/**
	 * Masks as "xx.xxx.xxx/xxxx-xx" only when given exactly 14 characters; any other length is
	 * returned unchanged.
	 */
	public static String formatarCNPJ(String cnpj) {
    	String formatado = cnpj;
    	
    	if(cnpj.length() == 14) {
    		formatado = cnpj.substring(0, 2) + "." + cnpj.substring(2, 5) + "." + cnpj.substring(5, 8) + "/" + 
    				cnpj.substring(8, 12) + "-" + cnpj.substring(12, 14);
    	}
    	
    	return formatado;
    }
	
	/**
	 * Masks as "xxx.xxx.xxx-xx" only for exactly 11 characters, otherwise returns the input as is.
	 */
	public static String formatarCPF(String cpf) {
    	String formatado = cpf;
    	
    	if(cpf.length() == 11) {
    		formatado = cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + 
    				cpf.substring(9, 11);
    	}
    	
    	return formatado;
    }
	
	public static boolean isEmailValido(String email) {
		boolean isEmailVilido = false;

		// Null or blank input returns false without running the pattern.
		if((email != null) && (email.trim().length() != 0)) {
			// matches() requires the whole string to fit: a local part, an @, a domain, and a
			// final label of at least two letters or digits.
			String expression = "\\b(^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@([A-Za-z0-9-])+(\\.[A-Za-z0-9-]+)*((\\.[A-Za-z0-9]{2,})|(\\.[A-Za-z0-9]{2,}\\.[A-Za-z0-9]{2,}))$)\\b";
			CharSequence inputStr = email;

			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);

			Matcher matcher = pattern.matcher(inputStr);

			if(matcher.matches()) {
				isEmailVilido = true;
			}
		}
		return isEmailVilido;
	}
	
	/**
	 * Any failure, including a missing file, is ignored and nothing tells the caller whether
	 * deletion happened.
	 */
	public static void excluirArquivo(String caminho) {
		try {
			File file = new File(caminho);
			file.delete();
		} catch(Exception e) {}
	}
	
	/**
	 * Always moves strictly past numero: 10 with multiple 3 gives 12, and 9 also gives 12. A
	 * multiple of zero or less returns 0.
	 */
	public static double proximoMultiplo(double numero, double multiplo) {
		double ret = 0;
		
		if(multiplo > 0) {
			long mult = (long)(numero / multiplo);
			ret = (mult + 1) * multiplo;
		}
		
		return ret;
	}
	
	/**
	 * Longer input is cut to its first total characters, e.g. "123456" with 4 gives "1234".
	 * Shorter input gets total zeros in front, then the excess is deleted from the left: "42" with
	 * 5 becomes "0000042", then "00042".
	 */
	public static String completarZeros(String numero, int total) {
		String ret = "";
		
		if(numero.length() >= total) {
			ret = numero.substring(0, total);
		} else {
			StringBuffer sb = new StringBuffer(numero);
			for(int i = 0; i < total; i++) {
				sb.insert(0, '0');
			}
			sb.delete(0, sb.length() - total);
			ret = sb.toString();
		}
		
		return ret;
	}
	
	public static Bitmap resizeImage(Context context, Bitmap imagem, float dp_x, float dp_y) {
		int img_width = imagem.getWidth();
		int img_height = imagem.getHeight();
	    
	    float scale = context.getResources().getDisplayMetrics().density;
	    
	    Matrix matrix = new Matrix();
	    
	    // The scale factors map the bitmap to exactly dp_x by dp_y pixels, e.g. 200x100 to 100x100
	    // uses 0.5 and 1.0.
	    matrix.postScale(dp_x / img_width, dp_y / img_height);
	    
	    return Bitmap.createBitmap(imagem, 0, 0, img_width, img_height, matrix, true);
	}
	
	public static void verificarNoMediaArquivosImagens(String path) {
		try {
			String file01 = path +"/XPImagens/.nomedia";
			String file02 = path +"/XPImagensSmall/.nomedia";
			String file03 = path +"/XPImagens/entidade/.nomedia";
			String file04 = path +"/XPImagensSmall/entidade/.nomedia";
			
			File file[] = new File[4];
			file[0] = new File(file01);
			file[1] = new File(file02);
			file[2] = new File(file03);
			file[3] = new File(file04);
			
			for(File f : file) {
				// mkdirs creates each full path, including the final .nomedia entry, as a
				// directory; errors are swallowed.
				if(!f.exists()) f.mkdirs();
			}
		} catch(Exception ex) {}
	}
	
	/**
	 * Reusing an id replaces the earlier notification with that id; setAutoCancel removes it when
	 * tapped, and the group key is the id itself.
	 */
	public static void notificacaoSimples(Context context, String title, String text, int id) {
		NotificationCompat.Builder mBuilder = 
				new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.x_branco)
					.setContentTitle(title)
					.setContentText(text)
			        .setAutoCancel(true)
			        .setGroup(String.valueOf(id))
                    .setGroupSummary(false);
		
		NotificationManager mNotificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(id, mBuilder.build());
	}
	
	/**
	 * Cancels by the same id passed to notificacaoSimples.
	 */
	public static void removerMotificacaoSimples(Context context, int id) {
		NotificationManager mNotificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(id);
	}
	
	public static void abrirCameraFoto(Context context, String caminho) {
		File fileImagem = new File(caminho);
		// Creates the parent folders first so the camera app has somewhere to save the photo.
		fileImagem.getParentFile().mkdirs();
		
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// FileProvider.getUriForFile throws if the authority or the file's folder is not
		// configured for the app's provider.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "xpservicos.provider", 
				fileImagem));
		context.startActivity(cameraIntent);
	}
	
	public static void exibirImagem(Context context, String caminho) {
		File fileImagem = new File(caminho);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "xpservicos.provider", 
				fileImagem));
		// The read grant lets the receiving viewer open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}
}
