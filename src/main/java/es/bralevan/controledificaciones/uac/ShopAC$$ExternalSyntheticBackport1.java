/*
 * Declares an empty final class with no fields or methods.
 */
package es.bralevan.controledificaciones.uac;

public final class ShopAC$$ExternalSyntheticBackport1
{
}
