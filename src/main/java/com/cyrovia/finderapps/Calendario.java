package com.cyrovia.finderapps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utilidades para trabajar con fechas.
 * 
 */
public class Calendario {
    /**
     * A la espera de tener los de android lo definimos aqui.
     */
    public static long SEMANA = 7L * 86400L * 1000L;
    /**
     * The L suffixes keep the product in long arithmetic: 30 days is 2,592,000,000 ms, which is
     * more than Integer.MAX_VALUE (2,147,483,647) and would overflow as an int.
     */
    public static long MES = 30L * 86400L * 1000L; // suponemos un mes de 30
    // dias
    public static long TRIMESTRE = 3L * MES;
    public static long SEMESTRE = 6L * MES;
    /**
     * A year here is 12 months of 30 days, so 360 days (31,104,000,000 ms), not a calendar year.
     */
    public static long ANNO = 12L * MES;

    private Calendar calendario;

    /**
     * Hoy (día actual).
     */
    public Calendario() {
        calendario = Calendar.getInstance();
    }

    /**
     * Instanciar con la fecha que se le especifica.
     * 
     * @param fecha
     */
    public Calendario(Date fecha) {
        calendario = Calendar.getInstance();
        calendario.setTime(fecha);
    }

    /**
     * 
     * @return la fecha representada por este calendario.
     */
    public Calendar getCalendario() {
        return calendario;
    }

    /**
     * Definir la fecha-hora especificada.
     */
    public void setCalendario(int AA, int MM, int DD, int hh, int mm, int ss) {
        // MM uses Calendar's 0-based months. Milliseconds are not set and keep their previous
        // value.
        calendario.set(AA, MM, DD, hh, mm, ss);
    }

    /**
     * Añadir los tiempos a la fecha-hora actual. Habitualmente serán uno solo
     * (delta).
     * 
     * @param y
     *            años
     * @param M
     *            meses
     * @param d
     *            días
     * @param h
     *            horas
     * @param m
     *            minutos
     * @param s
     *            segundos
     */
    public void add(int y, int M, int d, int h, int m, int s) {
        // The fields are added one at a time in this order, and each month step clamps to the
        // month's length. In a non-leap year, January 31 plus one month gives February 28, and one
        // more day then gives March 1.
        calendario.add(Calendar.YEAR, y);
        calendario.add(Calendar.MONTH, M);
        calendario.add(Calendar.DAY_OF_YEAR, d);
        calendario.add(Calendar.HOUR, h);
        calendario.add(Calendar.MINUTE, m);
        calendario.add(Calendar.SECOND, s);
    }

    /**
     * 
     * @return La fecha actual (ahora mismo).
     */
    public Date fechaActual() {
        // This replaces the instance's calendar with the current time, so any date set earlier is
        // lost.
        calendario = Calendar.getInstance();
        return calendario.getTime();
    }

    public static long fechaActualLong() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static String getFecha(String fechaLong) {
        String fecha = "";
        if (fechaLong == null) {
            return fecha;
        }
        fechaLong = fechaLong.replace(" ", "");
        if (fechaLong == null || fechaLong.equalsIgnoreCase("")) {
            return fecha;
        }
        // Text that is not a number throws NumberFormatException here. It is not caught.
        long f = Long.valueOf(fechaLong);
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(f);
        // Months are 0-based, hence the +1. There is no zero padding, so day 5 of March comes out
        // as "5/3/" followed by the year.
        fecha = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1)
                + "/" + c.get(Calendar.YEAR);
        return fecha;
    }

    public static long getFechaLong(String fecha) {
        long fechaLong = 0;
        if (fecha == null) {
            return fechaLong;
        }
        if (fecha.replace(" ", "").equalsIgnoreCase("")) {
            return fechaLong;
        }

        SimpleDateFormat formatFecha = new SimpleDateFormat("dd/MM/yyyy");
        // Null or blank input returns 0, and text that does not parse returns -1, so callers can
        // tell the two apart.
        fechaLong = -1;
        try {
            Date fechaDate = formatFecha.parse(fecha);
            fechaLong = fechaDate.getTime();
        } catch (ParseException e) {
        }
        return fechaLong;
    }

    public static String getDia(String fecha) {
        String dia = "";
        if (fecha == null) {
            return dia;
        }
        if (fecha.replace(" ", "").equalsIgnoreCase("")) {
            return dia;
        }

        // The input is expected as "yyyy-MM-dd HH:mm" and the output is "dd-MM-yyyy". Input that
        // does not parse gives an empty string.
        SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat formatDia = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date fechaDate = formatFecha.parse(fecha);
            dia = formatDia.format(fechaDate);
        } catch (ParseException e) {
        }
        return dia;
    }

    public static String getHora(String fecha) {
        String hora = "";
        if (fecha == null) {
            return hora;
        }
        if (fecha.replace(" ", "").equalsIgnoreCase("")) {
            return hora;
        }

        SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat formatHora = new SimpleDateFormat("HH:mm");
        try {
            Date fechaDate = formatFecha.parse(fecha);
            hora = formatHora.format(fechaDate);
        } catch (ParseException e) {
        }
        return hora;
    }

    /**
     * 
     * @return La fecha del objeto calendario en un string
     */
    public String getFechaString() {
        SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd");
        Date fecha = calendario.getTime();
        return tf.format(fecha);
    }

    /**
     * 
     * @param fechaString
     *            Fecha que se quiere obtener como objeto calendario
     * @return objeto calendario con la fecha del parametro
     */
    public static Calendario getFechaFromString(String fechaString) {
        // Returns null when the text does not parse as "yyyy-MM-dd".
        Calendario calendario = null;
        SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = tf.parse(fechaString);
            calendario = new Calendario(date);
        } catch (ParseException e) {
        }
        return calendario;
    }
}
