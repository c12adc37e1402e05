/*
 * Declares an abstract Activity subclass that adds no members of its own.
 */
package es.bralevan.controledificaciones.vcs;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
}
