/*
 * Shows the voice notes stored for one check as a list, records new notes from the footer row, and
 * plays existing ones. onCreateView loads the check and its control from the database and binds a
 * DAOAdapter filtered by the check's id. Taps on rows then drive one of two paths. The recording
 * path runs through the permission check, the record dialog, stopRecording and
 * registerRecordedAudio. The playback path runs through startPlaying, an optional Dropbox
 * download, doStartPlaying and stopPlaying. Recording state lives in the recording flag and the
 * note title, filename and timestamp fields; playback state lives in playingIndex, where -1 means
 * nothing is playing.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.DropboxManager;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.notavoz;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Lista de notas de voz de un check: grabación, reproducción y subida a Dropbox.
 */
public class GONotasVozF extends EditableLF {
    private static final int RECORD_DIALOG_ID = 1;
    /**
     * Non-null only between startRecording_permsOk and stopRecording; stopRecording releases it
     * and sets it back to null.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Created anew by each doStartPlaying and released either by stopPlaying or by the failure
     * branch of doStartPlaying.
     */
    private MediaPlayer mPlayer = null;

    long idControl;
    long idCheck;
    /**
     * Loaded once in onCreateView; its obra field names the Dropbox location used both to download
     * and to upload recordings.
     */
    check check;
    /**
     * The recorder writes through this stream's file descriptor, so it stays open for the whole
     * recording and is closed in stopRecording before the file length is read.
     */
    private FileOutputStream recordingFos;
    /**
     * The player reads through this stream's file descriptor; it is closed whenever playback stops
     * or fails to prepare.
     */
    private FileInputStream playingFis;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume recording.
     */
    final int PERMISSON_REQUEST_RECORD_AUDIO = 200;

    //region Onda

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.list_bauerca, container, false);
        // Missing arguments default to 0; idCheck also forms the adapter filter "idCheck=<id>"
        // below.
        idCheck = getArguments().getLong("idCheck", 0L);
        idControl = getArguments().getLong("idControl", 0L);

        //Leer Control y Check en base de datos.
        GenericTableAdapter tadapter = dbm.getNewGenericTableAdapter("tbCheck", false);
        check =  (check) basedao.load(App.getInstance().getDbManager(), tadapter, idCheck);

        tadapter = dbm.getNewGenericTableAdapter("tbControl", false);
        control control = (control) basedao.load(App.getInstance().getDbManager(), tadapter, idControl);

        getActivity().getActionBar().setTitle(control.descripcion);
        headerText = "Notas de voz";
        // The adapter lists tbNotavoz rows whose idCheck matches this check, with the timestamp
        // and duracion columns passed as shown; the footer row built in getEditFooterView serves
        // as the recording control rather than a text entry.
        DAOAdapter adp = new DAOAdapter(
                getActivity(), dbm,
                dbm.getTableDef("tbNotavoz"),
                "idCheck=" + idCheck,
                "timestamp", "timestamp", "duracion",
                DAOAdapter.EDITABLE_WITH_NEW_OUTPLACE,
                "Nueva Grabación")
        {

            @Override
            public boolean onDeleteItem(int pos, Object item) {
                // The local audio file is removed before the database row, and the row is also
                // dropped from the in-memory items list; returning true reports the deletion as
                // done.
                basedao base = (basedao) item;
                notavoz nota = (notavoz) base;
                StorageManager.getManager().deleteFile(
                        StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_AUDIO), nota.filename);

                // Borrar el elemento.
                base.delete(GONotasVozF.this.dbm.getWritableDatabase());
                items.remove(base);
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Only rows backed by a note get the play icon; the tag 997 lets onListItemClick
                // find this ImageView with findViewWithTag when playback starts.
                if(position >= 0 && position < items.size()) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.accesory.setImageResource(R.mipmap.play);
                    holder.accesory.setTag(997);

                }
                return view;
            }

            @Override
            public View getEditFooterView() {
                ViewHolder holder;
                // Crea el EditFooterView para añadir un nuevo elemento.
                if (editFooterView == null) {
                    LayoutInflater inflater = (LayoutInflater) GONotasVozF.this.getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    editFooterView = inflater.inflate(R.layout.row_edit_line_outplace, GONotasVozF.this.listView, false);

                    holder = new ViewHolder();
                    holder.trash = (ImageView) editFooterView.findViewById(R.id.imgDelete);
                    holder.accesory = (ImageView) editFooterView.findViewById(R.id.imgAccesory);
                    holder.title = (TextView) editFooterView.findViewById(R.id.title);
                    holder.editLine = (EditText) editFooterView.findViewById(R.id.editLine);

                    // After these calls the trash icon is invisible and the accessory is visible,
                    // so the row shows the microphone icon instead of an add button.
                    holder.accesory.setVisibility(View.GONE);
                    holder.trash.setVisibility(View.VISIBLE);
                    holder.trash.setImageResource(android.R.drawable.ic_input_add);
                    holder.accesory.setImageResource(R.mipmap.ic_action_mic);
                    holder.trash.setVisibility(View.INVISIBLE);
                    holder.accesory.setVisibility(View.VISIBLE);

                    editFooterView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) editFooterView.getTag();
                }

                holder.title.setText(editPlaceholder);
                return editFooterView;
            }

            @Override
            public int getRowLayout(int position) {
                // Every row, whatever its position, uses the layout with a subtitle.
                return R.layout.row_with_subtitle;
            }

            @Override
            public boolean onNewItemAdded(CharSequence cs) {
                // Returning false means typed text never creates a note; in this class notes are
                // only added by registerRecordedAudio.
                return false;
            }
        };
        setAdapter(adp, view);
        //Empezar en modo edicion si la lista está vacía.
        if(adp.getCount() == 0) {
            adp.setEditing(true);
        }

        // Nothing is playing when the view is built.
        playingIndex = -1;
        getActivity().invalidateOptionsMenu();
        return view;
    }

    /**
     * startRecording_permsOk sets these and stopRecording and registerRecordedAudio read them;
     * recording becomes true only after the recorder has started.
     */
    boolean recording;
    Date noteTimeStamp;
    String noteTitle;
    String noteFilename;
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The list's first row is not a note, so positions are shifted down by one and a tap on it
        // gives -1 and is ignored; a position equal to the adapter count is the row after the last
        // note.
        position--;
        if(position < 0) return;

        if(position >= adp.getCount()) {
            // Fila de grabación: alterna entre grabar y parar.
            DAOAdapter.ViewHolder tvh = (DAOAdapter.ViewHolder) v.getTag();
            // Tapping the recording row starts a recording when idle and stops it when one is
            // running.
            if(recording) stopRecording();
            else startRecording();

        }
        else if(position < adp.getCount()) {
            //Comprobar si estamos reproduciendo.
            if(playingIndex >= 0) {
                stopPlaying();
            }
            else {
                // Prepara icono previo.
                playingIcon = (ImageView) v.findViewWithTag(997);
                // The icon switches to the playing image before playback begins; the player paths
                // switch it back on stop or failure.
                playingIcon.setImageResource(R.mipmap.playing);
                startPlaying(position);
            }
        }
    }

    protected boolean startRecording() {
        // Runtime permission checks apply only from Android 6.0 (API 23); older versions grant the
        // permission at install time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Context context = getActivity();
            int hasPerm = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);

            if (hasPerm == PackageManager.PERMISSION_DENIED) {
                // When denied, this call returns false, and recording starts later from
                // onRequestPermissionsResult if the user grants the permission.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSON_REQUEST_RECORD_AUDIO);
                /*Fin del flujo superior de ejecución. Es necesario seguir por onRequestPermissionsResult */
                return false;
            }
        }

        return startRecording_permsOk();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, since exactly one permission was requested; an empty
        // array, as when the request is cancelled, starts nothing.
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                requestCode == PERMISSON_REQUEST_RECORD_AUDIO) {
            startRecording_permsOk();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class does not handle go to onActionSelected, and the event is always
        // reported as consumed.
        if(!super.onOptionsItemSelected(item)) {
            onActionSelected(item.getItemId());
        }
        return true;
    }

    @Override
    public boolean onActionSelected(int id){
        if(!super.onActionSelected(id)) {
            switch (id) {
                case R.id.edit:
                    // The edit action toggles editing and allows rows to be dragged only while
                    // editing.
                    adp.setEditing(!adp.editing);
                    listView.setDragEnabled(adp.editing);
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the notes each time the screen resumes, so the list reflects the database on
        // return.
        adp.refreshItems();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Leaving the screen ends a playback or a recording still running.
        stopPlaying();
        if(recording) stopRecording();
        super.onDestroy();
    }


//endregion

    //region Reproductor de unota

    int playingIndex;
    /**
     * The ImageView of the tapped row, set in onListItemClick before startPlaying and reset to the
     * play image when playback ends or fails.
     */
    ImageView playingIcon;

    void startPlaying(final int pos) {
        DropboxManager dm = DropboxManager.getManager();
        notavoz nota = (notavoz) adp.getItem(pos);
        StorageManager sm = StorageManager.getManager();
        // A note that is missing locally is fetched from Dropbox under the check's obra; with
        // Dropbox off, the icon is reset and nothing plays.
        boolean locExists = sm.fileExists(
                StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_AUDIO), nota.filename);
        if(!locExists)
        {
            if(!dm.isDropboxEnabled()) {
                playingIcon.setImageResource(R.mipmap.play);
                return;
            }
            // Descargar de dropbox.
            dm.downloadDropboxFile2(check.obra, nota.filename, StorageManager.MediaType.MEDIA_AUDIO, new App.onDownloadCompletion() {
                @Override
                public void onComplete(String src, boolean success) {

                    if(success) {
                        doStartPlaying(src, pos);
                    }
                    else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(playingIcon != null) playingIcon.setImageResource(R.mipmap.play);
                            }
                        });
                    }
                }
            });
            return;
        }

        doStartPlaying(nota.filename, pos);
    }

    void doStartPlaying(String src, int pos) {
        StorageManager sm = StorageManager.getManager();
        // If the local file cannot be opened, nothing plays and playingIndex stays as it was.
        playingFis = sm.openFileForReading(
                StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_AUDIO), src);
        if(playingFis == null) {
            return;
        }

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(playingFis.getFD());
            // prepare() reads the file synchronously, so playingIndex is set only after
            // preparation succeeds; a failure here leaves it at -1, and stopPlaying then does
            // nothing.
            mPlayer.prepare();
            playingIndex = pos;
            // When the note plays to its end, the listener releases the player and restores the
            // icon through stopPlaying.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()  {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });

            mPlayer.start();
        } catch (IOException e) {
            Log.e("CtlEdf", "play failed", e);
            mPlayer.release();
            mPlayer = null;
            try { playingFis.close(); } catch (IOException ce) {}
            playingIcon.setImageResource(R.mipmap.play);
        }

    }

    void stopPlaying() {
        // The release work runs only while a note is playing; when idle, as in onDestroy, the call
        // only resets playingIndex.
        if(playingIndex >= 0) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            try { playingFis.close(); } catch (IOException e) {}
            playingIcon.setImageResource(R.mipmap.play);
        }

        playingIndex = -1;
    }

    //endregion

    //region Grabar Audio

    boolean startRecording_permsOk() {
        // The record dialog is shown first; dismissing it stops a running recording, which also
        // saves the note.
        Dialog dlg = new GORecordDlg(getActivity(), null);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(recording) {
                    stopRecording();
                }
            }
        });
        dlg.show();

        // Generar nombre de archivo.
        Date now = Calendar.getInstance().getTime();
        StorageManager sm = StorageManager.getManager();
        sm.createDirectoryIfNotExists(
                StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_AUDIO), true);
        noteTitle = Utils.getTimeAsString(now);
        noteFilename = noteTitle + ".m4a";
        noteFilename = noteFilename.replace(' ', '-');
        noteTimeStamp = now;

        try {
            recordingFos = sm.openFileForWritting(StorageManager.MediaType.MEDIA_AUDIO, noteFilename);
            // MediaRecorder needs the audio source before the output format, and the format before
            // the encoder and the output file; prepare must come after setOutputFile.
            mRecorder = new MediaRecorder();
            // Definir la entrada de audio
            mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            // Seleccionar el formato de salida (MPEG-4)
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Records mono AAC at 22050 Hz and 24000 bits per second in an MPEG-4 container,
            // matching the .m4a name.
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioSamplingRate(22050);
            mRecorder.setAudioEncodingBitRate(24000);
            // Seleccionar el algoritmo de compresión.
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(recordingFos.getFD());
            mRecorder.setAudioChannels(1);
        }
        catch(Exception e)
        {
            // Any setup failure, including failing to open the output file, is rethrown unchecked
            // and ends the call.
            Log.d("CtlEdf", "Error grabando", e);
            throw new RuntimeException(e);

        }
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mRecorder.start();
        // The flag is set only after start succeeds, so the toggle, the dismiss listener and
        // onDestroy only stop a recorder that is running.
        recording = true;
        return true;
    }

    boolean stopRecording() {
        // The file is closed before registerRecordedAudio runs, because that method reads the file
        // length from disk. A recorder stopped before it captured any audio throws, and then the
        // empty file is dropped and no note is kept.
        boolean captured = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            captured = false;
        }
        // Cleared before release, so the dismiss listener and onDestroy no longer try to stop this
        // recorder.
        recording = false;
        mRecorder.release();
        mRecorder = null;
        try {
            recordingFos.close();
        } catch (IOException e) {}
        recordingFos = null;
        if(!captured) {
            StorageManager.getManager().deleteFile(
                    StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_AUDIO), noteFilename);
            return false;
        }

        // Guardado en BD.
         registerRecordedAudio();
        return true;
    }

    void registerRecordedAudio() {

        // Guardar en base de datos.
        DbManager dbm = App.getInstance().getDbManager();
        // Builds a notavoz row for this check from the fields set when recording started, then
        // uploads it and refreshes the list.
        final notavoz nv = new notavoz(dbm.getTableDef("tbNotavoz"));

        Date now = Calendar.getInstance().getTime();

        nv.check = check;
        nv.title = noteTitle;
        nv.prid = App.getInstance().getValidFilename();
        nv.filename = noteFilename;
        StorageManager sm = StorageManager.getManager();
        File fil = sm.getFullFile(StorageManager.MediaType.MEDIA_AUDIO, noteFilename);
        // The size is read from the closed file on disk and cast to int.
        nv.size = (int) fil.length();
        nv.timestamp = Utils.getDateTimeAsHumanString(noteTimeStamp);
        // Whole seconds from noteTimeStamp to now, formatted as minutes and seconds: 125 s gives
        // "02:05", and minutes are not folded into hours, so 3700 s gives "61:40".
        long dur = (now.getTime() - noteTimeStamp.getTime()) / 1000L;
        nv.duracion = String.format("%02d:%02d", dur / 60L, dur % 60L);
        // The row is saved before the upload, so the note exists even if the upload fails or never
        // runs.
        nv.save(dbm.getWritableDatabase());

        //Subir a Dropbox.
        if(DropboxManager.getManager().isDropboxEnabled()) {
            String dstfull = sm.dropboxPathForRecording(check.obra, nv.filename);

            DropboxManager dbxm = DropboxManager.getManager();
            // A finished upload sets dbuploaded to 1 and saves the row again; a failed upload,
            // like a disabled Dropbox, flags the app for a later resync.
            dbxm.syncFile(fil.getAbsolutePath(), dstfull, new App.onCompletion() {

                @Override
                public void onComplete(Object data) {
                    nv.dbuploaded = 1;
                    nv.save(App.getInstance().getDbManager().getWritableDatabase());
                }

                @Override
                public void onFailure(int code, String msg) {
                    App.getInstance().markResyncNeeded(true);
                }
            });
        }
        else {
            App.getInstance().markResyncNeeded(true);
        }
        adp.refreshItems();
    }
    //endregion


}
