/*
 * Runnable holding one int for subclasses; its own run does nothing.
 */
package es.bralevan.controledificaciones;

public class RunnableWithParam implements Runnable
{
    protected int value;

    public RunnableWithParam(int v)
    {
        this.value = v;
    }

    @Override
    public void run()
    {

    }
}
