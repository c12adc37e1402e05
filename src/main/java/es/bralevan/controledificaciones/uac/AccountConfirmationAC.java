/*
 * Screen where a newly registered user submits the confirmation code for their email address.
 * onCreate sets the layout and pads the header and footer spacers on Android 15. It then fills the
 * email field from the "email" extra set by the activity that launched it. onClick sends the email
 * and code to the web service, and the callback shows a blue success or red error banner in tvMsg.
 * On success the activity finishes 2.5 s later; on error the banner fades out after the same
 * delay. Both delayed actions run through the same Handler.
 */
package es.bralevan.controledificaciones.uac;

import android.app.Activity;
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

public class AccountConfirmationAC extends Activity implements View.OnClickListener {
    EditText etCode, etEmail;
    Button btAceptar;
    TextView tvMsg;
    /**
     * Created in onCreate without arguments, so it binds to the main thread and its delayed
     * runnables can touch views.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        handler = new Handler();
        // The layout goes in before the spacer adjustments below, which refer to views of this
        // layout by id.
        setContentView(R.layout.confirmaregistro);

        // Fixes para Android 15
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Android 15 draws apps edge to edge. The top spacer therefore takes the action bar
            // plus the status bar height, and the bottom one the navigation bar height, so content
            // stays clear of the system bars.
            App.getInstance().fixSpacerHeight(this, R.id.headerSpacer, App.getInstance().getActionBarSizePX(this) + App.getInstance().getStatusBarHeightPX());
            App.getInstance().fixSpacerHeight(this, R.id.footerSpace, App.getInstance().getNavBarHeightPX(this));
        }

        super.onCreate(savedInstanceState);

        etCode = (EditText) findViewById(R.id.etCode);
        etEmail = (EditText) findViewById(R.id.etEmail);
        btAceptar = (Button) findViewById(R.id.btAceptar);
        tvMsg = (TextView)findViewById(R.id.tvMsg);

        setTitle("Confirme su cuenta");

        // Data from registration
        etEmail.setText(getIntent().getExtras().get("email").toString());

        btAceptar.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        getCurrentFocus().clearFocus();

        // The email is sent as it reads in the field, which the user may have edited after it was
        // filled in. The code gets no local check.
        App.getInstance().getWS().CE_Confirm_register(etEmail.getText().toString(),
                etCode.getText().toString(),
                new WS.WSRunnable() {
                    @Override
                    public void onComplete(JSONObject jResponse, Response response) {
                        // Success needs a parsed response whose "error" field is 0. A null
                        // response or any other value takes the red branch.
                        if (jResponse != null && JXP.i(jResponse, "error").intValue() == 0) {
                            tvMsg.setBackgroundResource(R.drawable.blueroundrect);
                            tvMsg.setTextColor(getResources().getColor(android.R.color.white));
                            tvMsg.setText("Registro confirmado. Por favor, inicie sesión con su email y contraseña");
                            Utils.animateAlpha(tvMsg, 1);

                            // Cerrando el diálogo de confirmación
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // RESULT_CANCELED is the same code sent when the user backs
                                    // out. RegistroAC finishes on any result and never checks it.
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }, 2500);
                        } else {
                            tvMsg.setBackgroundResource(R.drawable.redroundrect);
                            tvMsg.setTextColor(getResources().getColor(android.R.color.white));

                            // The server's "message" is shown when present. A null response or a
                            // missing message falls back to a generic connection error.
                            if (jResponse != null && JXP.s(jResponse, "message") != null) {
                                tvMsg.setText(JXP.s(jResponse, "message"));
                            } else {
                                tvMsg.setText("Error de conexión");
                            }

                            Utils.animateAlpha(tvMsg, 1);

                            // Ocultando el mensaje pasado un tiempo
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // Only the banner is hidden; the fields keep their text, so
                                    // the user can correct the code and press the button again.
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

    /**
     * Validate particular fields prior sending to the server
     * @return NULL if all is Ok or error message if not
     */
    String validateForm() {
        if ((etEmail.getText().length() == 0 ||
                !etEmail.getText().toString().matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$"))) {
            return "Debe especificar una dirección de email válida";
        }
        return null;
    }
}
