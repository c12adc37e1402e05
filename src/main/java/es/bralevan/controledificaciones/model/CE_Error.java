/*
 * Plain holder for an error code and the message that goes with it.
 */
package es.bralevan.controledificaciones.model;

public class CE_Error {
    public String message;
    public int code;
    public CE_Error(int code, String message) {
        this.message = message;
        this.code = code;
    }
}
