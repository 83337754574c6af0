/*
 * Converts dates between day/month/year and year-month-day strings, Calendar, java.util.Date,
 * java.sql.Date and Timestamp. Each call builds a new SimpleDateFormat, so parsing and formatting
 * use the device's default time zone. Parse failures reach callers as a plain Exception carrying
 * the ParseException text. The substring helpers assume fixed-width input.
 */
package seldalia.xprocessmobileservico.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Data {

    public static String calendarToString(Calendar dataRetorno) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(dataRetorno.getTime());
    }

    public static String calendarToStringDataHora(Calendar dataRetorno) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return sdf.format(dataRetorno.getTime());
    }

    public static String dateToString(Date dataRetorno) {
        String dataString = null;

        if (dataRetorno != null) {
            Calendar dataCalendar = Calendar.getInstance();
            dataCalendar.setTime(dataRetorno);
            dataString = calendarToString(dataCalendar);
        }

        return dataString;
    }

    public static Date stringToDate(String data) throws Exception {
        return stringToDate(data, "dd/MM/yyyy");
    }

    public static Date stringToDate(String data, String formato) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat(formato);

        // A ParseException is rewrapped as a plain Exception whose message is the original's
        // toString, so callers lose the type but keep the text. Any other exception is rethrown as
        // is.
        try {
            return df.parse(data);
        } catch (ParseException e) {
            throw new Exception(e.toString());
        }catch (Exception e) {
            throw e;
        }
    }

    public static Calendar stringToCalendar(String data) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Date date;

        try {
            date = format.parse(data);
        } catch (ParseException e) {
            throw new Exception(e.toString());
        } catch (Exception e) {
            throw e;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar;
    }

    public static Calendar stringToCalendarDataHora(String data) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date;

        try {
            date = format.parse(data);
        } catch (ParseException e) {
            throw new Exception(e.toString());
        } catch (Exception e) {
            throw e;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar;
    }

    //Data Atual
    public static final int DATAYMD = 0;
    public static final int DATAYMDHMS = 1;
    public static final int DATADMY = 2;
    public static final int DATADMYHMS = 3;
    public static final int DATADMYHMSS = 4;
    public static final int DATADMMY = 5;

    /**
     * Formats the current moment in the pattern chosen by i, one of the six constants above. Any
     * other value falls back to dd/MM/yyyy HH:mm:ss, the same as DATADMYHMS.
     */
    public static String dataAtual(int i) {
        Date data = new Date();
        SimpleDateFormat sdf;

        switch (i) {
            case DATAYMD: {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                break;
            }
            case DATAYMDHMS: {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                break;
            }
            case DATADMY: {
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                break;
            }
            case DATADMYHMS: {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                break;
            }
            case DATADMYHMSS: {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSSS");
                break;
            }
           case DATADMMY: {
                // Only this pattern passes a locale, so the full month name comes from
                // Util.locBrasil rather than from the device locale.
                sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Util.locBrasil);
                break;
            }
            default: {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                break;
            }
        }

        return sdf.format(data);
    }

    //Fim datat atual

    public static java.sql.Date UtilToSQL(java.util.Date date) {
        return new java.sql.Date(date.getTime());
    }

    //yyyy-MM-dd para dd/MM/yyyy
    public static String YMDToDMY(String data) {
        // Reads fixed positions: year at 0-3, month at 5-6 and day at 8-9. The input must
        // therefore be at least ten characters in yyyy-MM-dd order, or substring throws.
        return data.substring(8, 10) + "/" + data.substring(5, 7) + "/" + data.substring(0, 4);
    }

    //dd/MM/yyyy para yyyy-MM-dd
    public static String DMYToYMD(String data) {
        // The reverse of YMDToDMY: day at 0-1, month at 3-4 and year at 6-9.
        return data.substring(6, 10) + "-" + data.substring(3, 5) + "-" + data.substring(0, 2);
    }

    public static String timestampToString(Timestamp data) {
        String dataStr = data.toString();
        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff. Characters 10 to 18 are the
        // space and the time, so the fraction of a second is dropped.
        return dataStr.substring(8, 10) + "/" + dataStr.substring(5, 7) + "/" + dataStr.substring(0, 4) + dataStr.substring(10, 19) ;
    }

    public static boolean difetencaSeg(Timestamp diaHoraInicio, Timestamp diaHoraFim, int tempoEmSegundos) {
        // Converts milliseconds to seconds
        long i = diaHoraInicio.getTime()/1000;
        long f = diaHoraFim.getTime()/1000;

        // Both times are truncated to whole seconds and the test is strict. Example: start 1000 ms
        // and end 11999 ms give 1 s and 11 s, a difference of 10, so a limit of 10 returns false.
        if ((f - i) > tempoEmSegundos){
            return true;
        } else {
            return false;
        }
    }
}
