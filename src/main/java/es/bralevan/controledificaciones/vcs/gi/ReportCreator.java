/*
 * Declares three report builders, each returning a String: one for an obra over a date range, one
 * for a single capitulo of an obra over a date range, and one for a single check.
 */
package es.bralevan.controledificaciones.vcs.gi;

import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.obra;

import java.util.Date;

public interface ReportCreator
{
    String generaInformeParaObra    (obra o,Date fechaInicio,Date fechaFin);
    String generaInformeParaCapitulo(obra o,capitulo c,Date fechaInicio,Date fechaFin);
    String generaInformeParaCheck   (check chk);
}
