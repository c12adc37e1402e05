package es.bralevan.controledificaciones.vcs.go;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.bralevan.controledificaciones.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the time elapsed since the dialog was created. The button (or the back key, or a touch
 * outside) stops the clock, closes the dialog and runs the callback.
 */
public class GORecordDlg extends Dialog implements View.OnClickListener{

    long starttime = 0;
    Runnable onDismiss;
    Timer timer;
    TextView tvElapsed;

    /**
     * The Timer ticks on its own thread and only posts a message. This handler updates the text
     * view on the thread that built the dialog.
     */
    final Handler hTimer = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            long ms = System.currentTimeMillis() - starttime;
            // Example: 125000 ms gives 2 min 5 s, shown as "02:05". Minutes are not wrapped, so
            // one hour shows "60:00".
            long secs = (ms/1000);
            long mins = secs / 60;
            secs = secs % 60;
            String msg = String.format("%02d:%02d", mins, secs);
            tvElapsed.setText(msg);
            return true;
        }
    });


    public GORecordDlg(Context context, Runnable onDismiss)
    {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.onDismiss = onDismiss;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        starttime = System.currentTimeMillis();
        setContentView(R.layout.recording_dialog);
        final Button btn = (Button)findViewById(R.id.btnRecord);
        btn.setOnClickListener(this);
        tvElapsed = (TextView)findViewById(R.id.tvDuracion);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                hTimer.sendEmptyMessage(0);
            }

        }, 1000, 1000);
    }

    @Override
    public void onClick(View view) {
        // The timer is cancelled before dismissing so no tick runs after the dialog closes.
        timer.cancel();
        timer.purge();
        dismiss();
        if (onDismiss != null)
            onDismiss.run();

    }

    @Override
    public void cancel() {
        // The back key and a touch outside close the dialog as the button does.
        super.cancel();
        onClick(null);
    }
}
