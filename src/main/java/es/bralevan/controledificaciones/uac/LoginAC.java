package es.bralevan.controledificaciones.uac;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.DropboxManager;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.CE_Error;
import es.bralevan.controledificaciones.model.CE_Session;
import es.bralevan.controledificaciones.model.WS;
import es.bralevan.controledificaciones.vcs.MainMenu;

import okhttp3.Response;

/**
 * Gestión del inicio de sesión en la aplicación
 */
public class LoginAC extends Activity {
    LinearLayout llPlaceholder, llBotones;
    EditText etEmail, etPassword; Button btnLogin; TextView btnRegister, btnDropbox, btnContinue, btnForgot;
    TextView tvMessages;
    ProgressBar workingIndicator;
    TextView tvDropboxMsg;
    /**
     * Set only when the screen opens with a session and Dropbox already linked. It stops
     * MODE_SUCCESS from closing the screen automatically.
     */
    boolean startModeAllOk = false;
    boolean dbAuthenticating = false;   // Flag indicando que estamos en autenticación dropbox
    /**
     * It also suppresses the "session started" message, since no login happened on this visit.
     */
    boolean startedInSuccess = false; // Iniciado con sesion ya iniciada
    Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.login);

        // Fixes para Android 15
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Unlike the other screens, the header spacer here covers only the status bar, not the
            // action bar.
            App.getInstance().fixSpacerHeight(this, R.id.headerSpacer, App.getInstance().getStatusBarHeightPX());
            App.getInstance().fixSpacerHeight(this, R.id.footerSpace, App.getInstance().getNavBarHeightPX(this));
        }

        super.onCreate(savedInstanceState);

        // Restored so that a Dropbox flow started before the activity was recreated is still
        // picked up in onResume.
        if(savedInstanceState!=null) {
            dbAuthenticating = savedInstanceState.getBoolean("dbAuthenticating");
        }

        etEmail = (EditText)findViewById(R.id.etEmail); etPassword = (EditText)findViewById(R.id.etPassword);
        tvMessages = (TextView)findViewById(R.id.tvMsg);
        llPlaceholder = (LinearLayout)findViewById(R.id.llPlaceholder);
        workingIndicator = (ProgressBar)findViewById(R.id.pbWorking);
        tvDropboxMsg = (TextView)findViewById(R.id.tvDropboxMsg);
        handler = new Handler();

        btnLogin = (Button)findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(etEmail.isFocused()) {
                    etEmail.clearFocus();
                } else if(etPassword.isFocused()) {
                    etPassword.clearFocus();
                }

                // Inicio realizar la conexión al servidor con login/contraseña
                onLogin();
            }
        });

        // Registro de usuarios
        btnRegister = (TextView)findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if(App.isTablet()) intent = new Intent(LoginAC.this, RegistroACDlg.class);
                else intent = new Intent(LoginAC.this, RegistroAC.class);
                startActivity(intent);
            }
        });

        // DROPBOX
        btnDropbox = (TextView)findViewById(R.id.btnDropbox);
        btnDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the flow starts, so that onResume on return knows a credential
                // belongs to this request.
                dbAuthenticating = true;
                DropboxManager.getManager().startAuthFlow(LoginAC.this);
            }
        });

        // Continuar si no hay asociación con DROPBOX
        btnContinue = (TextView)findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onContinue();
            }
        });

        llBotones = (LinearLayout)findViewById(R.id.llBottonButtons);

        // Aqui al arrancar la activity.
        // Miro si estoy logeado y el estado de la aplicación. Si no estoy logueado, espero a que se
        // Loguee el usuario, si estoy logueado, arranco con el estado correspondiente
        CE_Session session = App.getInstance().getSession();
        // With an existing session, the fields are prefilled and the screen goes straight to
        // success without calling the server.
        if(session!=null) {
            // Initial values
            etEmail.setText(session.getLogin().toLowerCase());
            etPassword.setText(session.getPassword());

            // Si esta enlazado con DropBox
            if(DropboxManager.getManager().isDropboxEnabled()) {
                startModeAllOk = true;
            }

            startedInSuccess = true;
            setMode(MODE.MODE_SUCCESS, null);
        }
        else {
            // at program start
            setMode(MODE.MODE_DATAENTRY, null);
        }

	}

    protected void onContinue() {
        // Solo entro en submenu si no he venido desde el propio submenu
        if(!getIntent().getBooleanExtra("fromMenu", false)) {
            startActivity(new Intent(this, MainMenu.class));
        }
        finish();
    }

    // Retorno de los intentos de crear sesiones en DropBox
    @Override
    protected void onResume() {
        super.onResume();

        // Check status of DropBox
        DbxCredential credential = Auth.getDbxCredential();
        // Both conditions are needed: the flag limits this to a flow started here, and a null
        // credential means no link was made. The flag is cleared at once so later resumes do not
        // save the credential again.
        if(dbAuthenticating && credential != null) {
            dbAuthenticating = false;
            DropboxManager dropboxManager = DropboxManager.getManager();

            // Generando cliente de usuario de DropBox
            dropboxManager.getDbUserClient(credential);

            // Si llega aqui es porque ha ido bien la autenticación.
            // Almacenamos los datos de credenciales de autenticación en android
            dropboxManager.saveCredential(credential);
            Log.d("CtlEdf", "Cuenta DropBox linkada correctamente");

            // Marcando que estoy linkado con exito con DropBox
            handler.postDelayed(new Runnable() {
                public void run() {
                    setMode(MODE.MODE_SUCCESS, null);
                }
            }, 500);
        }
    }


    /**
     * Entrar este contexto, puedo estar logueado o no.
     * En este punto, si estoy logueado, es que previamente se ha logueado el usuario
     * Si no lo estoy, se logueará correctamente o no
     */
    public void onLogin() {
        // The same button toggles the session. With a session it logs out, unlinking Dropbox
        // first. Without one it logs in.
        if(App.getInstance().getSession()!=null) {
            // DesEnlazando DropBox
            DropboxManager dropboxManager = DropboxManager.getManager();
            if(dropboxManager.isDropboxEnabled()) dropboxManager.DbxLogout();

            App.getInstance().setSession(null);
            startedInSuccess = false; // a login after this one is made on this visit
            setMode(MODE.MODE_DATAENTRY, null);
            etPassword.setText("");
        }
        else {
            // The fields stay disabled until a later mode change enables them.
            setMode(MODE.MODE_WORKING, null);

            App.getInstance().getWS().CE_login(etEmail.getText().toString(), etPassword.getText().toString(),
                    new WS.WSRunnableObj() {
                        @Override
                        public void onComplete(Object result, Response response) {
                            CE_Session session = (CE_Session)result;
                            onLoginFinished(session);
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage, Response response) {
                            // A failure becomes a session carrying a CE_Error, so onLoginFinished
                            // handles both paths alike. It is posted to the handler created on the
                            // UI thread in onCreate.
                            final CE_Session session = new CE_Session(new CE_Error(errorCode, errorMessage));
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onLoginFinished(session);
                                }
                            }, 100);
                        }
                    });
        }
    }

    /**
     * Procesa el resultado del login
     * @param session sesión obtenida, con error si ha fallado
     */
    public void onLoginFinished(CE_Session session) {
        // A null result means no usable session. It shows error -1, and unlike server errors there
        // is no timed return to data entry.
        if(session==null) {
            setMode(MODE.MODE_ERROR, new CE_Error(-1, "No se pued conectar, inténtelo mas tarde"));
        }
        else {
            if(session.getError()!=null) {
                setMode(MODE.MODE_ERROR, session.getError());
                // After 2.5 s the form returns to data entry, which re-enables the fields.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMode(MODE.MODE_DATAENTRY, null);
                    }
                }, 2500);
            }
            else {
                // Operacion logueada sin problemas de error del servicio
                App.getInstance().setSession( session );
                // The session is stored first, so the next press of the same button logs out
                // instead of logging in.
                App.getInstance().loginInOneSignal(session.getLogin());
                setMode(MODE.MODE_SUCCESS, null);
            }
        }
    }


    // Gestion de estados en el login
    public enum MODE { MODE_DATAENTRY, MODE_WORKING, MODE_ERROR, MODE_SUCCESS }
    MODE currentMode;
    /**
     * modeData is read only for MODE_ERROR, where it must be a non-null CE_Error. The other modes
     * are passed null.
     */
    public void setMode(MODE m, Object modeData) {
        if(m==MODE.MODE_DATAENTRY) {
            // Start mode - Show the login
            // Last user logged
            SharedPreferences settings = getSharedPreferences("ControlEdificaciones.main", MODE_PRIVATE);
            String lastLogin = settings.getString("login", null);
            if(lastLogin!=null) {
                etEmail.setText(lastLogin.toLowerCase());
            }
            btnLogin.setText("Iniciar sesión");
            etEmail.setEnabled(true); etPassword.setEnabled(true);

            Utils.animateAlpha(tvDropboxMsg, 0); Utils.animateAlpha(btnDropbox, 0);
            Utils.animateAlpha(tvMessages, 0);
            Utils.animateAlpha(btnRegister,1);
        }
        else if(m==MODE.MODE_ERROR) {
            CE_Error error = (CE_Error)modeData;
            tvMessages.setText(error.message);
            tvMessages.setBackgroundResource(R.drawable.redroundrect); tvMessages.setTextColor(getResources().getColor(android.R.color.white));
            Utils.animateAlpha(tvMessages, 1);
            Utils.animateAlpha(workingIndicator, 0);
        }
        else if(m==MODE.MODE_WORKING) {
            etEmail.setEnabled(false);
            etPassword.setEnabled(false);
            Utils.animateAlpha(tvMessages, 0);
            Utils.animateAlpha(workingIndicator, 1);
        }
        else if(m==MODE.MODE_SUCCESS) {
            etEmail.setEnabled(false); etPassword.setEnabled(false);

            if(!startedInSuccess) {
                tvMessages.setText("Sesión iniciada correctamente");
                tvMessages.setBackgroundResource(R.drawable.blueroundrect); tvMessages.setTextColor(getResources().getColor(android.R.color.white));
                Utils.animateAlpha(tvMessages, 1);
            }

            btnLogin.setText("Cerrar Sesión");

            // Show buttons with Opcion en función de estar conectado con DropBox o no
            DropboxManager dropboxManager = DropboxManager.getManager();
            if(dropboxManager.isDropboxEnabled()) {
                // Indicación de que se ha enlazado con DropBox
                tvDropboxMsg.setText("Enlazado con DropBox");
                Utils.animateAlpha(tvDropboxMsg, 1);
                Utils.animateAlpha(btnDropbox, 0);

                // Cierro el logueo si enlaza con DropBox sin problemas
                if(!startModeAllOk) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            onContinue();
                        }
                    }, 1500);
                }

                // Desactivo los mensajes de enlaza DropBox
                SharedPreferences settings = getSharedPreferences("ControlEdificaciones.main", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("notAlertDropboxUnlinked", false);
                editor.commit();
            }
            else {
                tvDropboxMsg.setText("Enlaza la app con DropBox para que fotos y grabaciones se incluyan en las copias de seguridad");
                Utils.animateAlpha(tvDropboxMsg, 1);
                Utils.animateAlpha(btnDropbox, 1);
            }
            Utils.animateAlpha(workingIndicator, 0);
            Utils.animateAlpha(btnRegister, 0);

            // Ocultando el mensaje de sesión iniciada correctamente pasado un tiempo
            handler.postDelayed(new Runnable() {
                public void run() {
                    Utils.animateAlpha(tvMessages, 0);
                }
            }, 2500);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate so that a pending Dropbox flow survives recreation.
        outState.putBoolean("dbAuthenticating", dbAuthenticating);
    }
}
