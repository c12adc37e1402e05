/*
 * Self-registration form for name, surname, DNI, email and a repeated password. onClick checks the
 * fields with validateForm and either shows the first failure in a red banner for 2.5 s or sends
 * the data to the web service. When the server answers with error 0, a blue banner appears and the
 * account confirmation screen opens 2.5 s later, as a dialog on tablets, carrying the entered
 * email. onActivityResult then finishes this activity, so the user returns to the screen that
 * started registration.
 */
package es.bralevan.controledificaciones.uac;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cymelin.misc.JXP;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.WS;

import okhttp3.Response;

import org.json.JSONObject;

public class RegistroAC extends Activity implements View.OnClickListener {
    EditText etNombre, etApellidos, etDNI, etEmail, etPassword, etPassword2;
    TextView tvMsg;
    Button btAceptar;
    /**
     * Main-thread Handler shared by the delayed banner hiding and the delayed launch of the
     * confirmation screen.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the spacer fixes below, which look up views of this layout by id.
        setContentView(R.layout.registro);

        // Fixes para Android 15
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Under Android 15 edge-to-edge drawing, the top spacer covers the action bar plus the
            // status bar and the bottom spacer the navigation bar.
            App.getInstance().fixSpacerHeight(this, R.id.headerSpacer, App.getInstance().getActionBarSizePX(this) + App.getInstance().getStatusBarHeightPX());
            App.getInstance().fixSpacerHeight(this, R.id.footerSpace, App.getInstance().getNavBarHeightPX(this));
        }

        super.onCreate(savedInstanceState);

        etNombre = (EditText)findViewById(R.id.etNombre);
        etApellidos = (EditText)findViewById(R.id.etApellidos);
        etDNI = (EditText)findViewById(R.id.etDNI);
        etEmail = (EditText)findViewById(R.id.etEmail);
        etPassword = (EditText)findViewById(R.id.etPassword);
        etPassword2 = (EditText)findViewById(R.id.etPassword2);
        tvMsg = (TextView)findViewById(R.id.tvMsg);
        btAceptar = (Button)findViewById(R.id.btAceptar);

        handler = new Handler();

        setTitle("Registro de usuario");

        btAceptar.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        getCurrentFocus().clearFocus();

        // A null result means every checked field passed; any other value is the message of the
        // first failed check.
        String invalid = validateForm();
        if(invalid == null) {
            // Argument order is email, password, DNI, name, surname. DNI and surname are sent even
            // when empty, since validateForm does not check them.
            App.getInstance().getWS().CE_Register(etEmail.getText().toString(),
                    etPassword.getText().toString(), etDNI.getText().toString(), etNombre.getText().toString(), etApellidos.getText().toString(),
                    new WS.WSRunnable() {
                        @Override
                        public void onComplete(JSONObject jResponse, Response response) {
                            // Only a parsed response whose "error" field is 0 counts as success. A
                            // null response or any nonzero code shows the red banner.
                            if (jResponse != null && JXP.i(jResponse, "error").intValue() == 0) {
                                tvMsg.setBackgroundResource(R.drawable.blueroundrect);
                                tvMsg.setTextColor(getResources().getColor(android.R.color.white));
                                tvMsg.setText("Registro solicitado correctamente");
                                Utils.animateAlpha(tvMsg, 1);

                                // Abriendo la confirmación de la cuenta
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        Intent intent;
                                        if(App.isTablet()) intent = new Intent(RegistroAC.this, AccountConfirmationDlg.class);
                                        else intent = new Intent(RegistroAC.this, AccountConfirmationAC.class);
                                        // The confirmation screen reads this "email" extra to fill
                                        // in its own field, so the user need not type it again.
                                        intent.putExtra("email", etEmail.getText().toString());
                                        // Launched for a result so that this form learns when the
                                        // confirmation screen closes; the request code 0 is never
                                        // checked.
                                        startActivityForResult(intent, 0);
                                    }
                                }, 2500);
                            } else {
                                tvMsg.setBackgroundResource(R.drawable.redroundrect);
                                tvMsg.setTextColor(getResources().getColor(android.R.color.white));

                                // The server's "message" text is preferred. Without a response or
                                // a message, a generic connection error is shown.
                                if (jResponse != null && JXP.s(jResponse, "message") != null) {
                                    tvMsg.setText(JXP.s(jResponse, "message"));
                                } else {
                                    tvMsg.setText("Error de conexión");
                                }

                                Utils.animateAlpha(tvMsg, 1);

                                // Ocultando el mensaje pasado un tiempo
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        Utils.animateAlpha(tvMsg, 0);
                                    }
                                }, 2500);
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage, Response response) {
                        }
                    });
        }
        else {
            // Local validation failed, so nothing is sent. The message shows in red and fades
            // after 2.5 s, and the fields keep their content.
            tvMsg.setText(invalid);
            tvMsg.setBackgroundResource(R.drawable.redroundrect); tvMsg.setTextColor(getResources().getColor(android.R.color.white));
            Utils.animateAlpha(tvMsg, 1);
            // Ocultando el mensaje pasado un tiempo
            handler.postDelayed(new Runnable() {
                public void run() {
                    Utils.animateAlpha(tvMsg, 0);
                }
            }, 2500);
        }
    }

    /**
     * Valida algunos campos concretos antes del envío
     * @return NULL si todo correcto o mensaje de error
     */
    String validateForm() {
        // Checks run in order and stop at the first failure: an empty name reports the name
        // message even if the email is also invalid.
        if(etNombre.getText().length() == 0) return "Debe especificar su nombre";
        if(etEmail.getText().length() == 0 ||
                !etEmail.getText().toString().matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")) return "Debe especificar una dirección de email válida";
        if(etPassword.getText().length() == 0) return "Debe especificar una contraseña";
        // When both password fields are empty, the previous check has already returned. This one
        // reports an empty repeat or a mismatch such as "abc" against "abd".
        if(etPassword2.getText().length() == 0 ||
                !etPassword.getText().toString().equals(etPassword2.getText().toString())) return "Las contraseñas no coinciden";
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once the confirmation screen closes, whether after confirming or backing out,
        // registration closes too and control returns to whatever opened it.
        finish();
    }
}
