/*
 * Fragment base with a prepareForBackPressed hook that subclasses can override.
 */
package es.bralevan.controledificaciones.vcs;

import android.app.Fragment;

public class GSFragmentWithExtras extends Fragment 
{
  public void prepareForBackPressed()
  {
    // Por defecto nada
  }
}
