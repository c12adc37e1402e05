/*
 * Holds a signed-in user's session (login, Authorization token, expiry and the mutualista flag)
 * or, in its place, an error. It saves the session to, restores it from and clears it in the app's
 * private shared preferences file "ControlEdificaciones.main". isValid decides whether a stored
 * token can still be used, so a session restored by fromUserDefaults is usable only while more
 * than a day remains before its expiry. A restored session carries an empty password.
 */
package es.bralevan.controledificaciones.model;

import android.content.Context;
import android.content.SharedPreferences;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.Utils;

import java.util.Date;

public class CE_Session {
    String login, password;
    String token;
    Date expDate;
    Boolean mutualista;
    CE_Error error;

    public Boolean getMutualista() {
        return mutualista;
    }

    public CE_Session(String login, String password, String token, Date expDate, Boolean mutualista) {
        this.login = login;
        this.password = password;
        this.mutualista = mutualista;
        this.expDate = expDate;
        this.token = token;
    }

    /**
     * Error-only session: every other field stays null, so isValid returns false for it.
     */
    public CE_Session(CE_Error error) {
        this.error = error;
    }

    public CE_Error getError() {
        return error;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public boolean esMutualista() {
        return mutualista;
    }

    public boolean isValid() {
        // The token is what the requests send; the password is not kept on the device
        if (token == null || token.length()==0 || expDate == null) return false;
        // Seconds left until expiry, negative once it has passed. Example: expiry 36 hours ahead
        // gives 129600, which is above 86400, so the session is valid; 20 hours ahead gives 72000
        // and it is not.
        long segundos = (expDate.getTime() - (new Date()).getTime()) / 1000;
        // Valid only if more than one day remains before expiry
        if (segundos<=86400)
            return false;
        return true;
    }

    /**
     * commit writes synchronously. When expDate is null no expiry key is written, and any expiry
     * stored earlier is kept.
     */
    public void toUserDefaults() {
        SharedPreferences.Editor prefs = App.getInstance().getApplicationContext().
                getSharedPreferences("ControlEdificaciones.main", Context.MODE_PRIVATE).edit();
        prefs.putString("login", this.login.toLowerCase());
        // The password stays off the device
        prefs.remove("password");
        prefs.putString("token", this.token);
        if (expDate != null)
            prefs.putString("expiry", Utils.getDateTimeAsISOString(expDate));
        prefs.putBoolean("mutualista", this.mutualista);
        prefs.commit();
    }

    public static CE_Session fromUserDefaults() {
        SharedPreferences prefs =
                App.getInstance().getApplicationContext().
                        getSharedPreferences("ControlEdificaciones.main", Context.MODE_PRIVATE);
        String login = prefs.getString("login", null);
        String token = prefs.getString("token", null);
        String expiry = prefs.getString("expiry", null);
        // Without a stored login and token there is no session to restore. A missing expiry only
        // leaves expDate null, which isValid then rejects.
        if (login == null || token == null) return null;
        Date expDate = null;
        if (expiry != null)
            expDate = Utils.getDateFromISOString(expiry);
        prefs.edit().remove("password").commit(); // kept there by earlier versions
        // A missing flag reads as false.
        Boolean mutualista = prefs.getBoolean("mutualista", false);
        CE_Session session = new CE_Session(login, "", token, expDate, mutualista);
        return session;
    }

    public static void removeFromUserDefaults() {
        SharedPreferences.Editor prefs = App.getInstance().getApplicationContext().
                getSharedPreferences("ControlEdificaciones.main", Context.MODE_PRIVATE).edit();
        prefs.remove("login");
        prefs.remove("password");
        prefs.remove("token");
        prefs.remove("expiry");
        prefs.remove("mutualista");
        prefs.commit();
    }

}
