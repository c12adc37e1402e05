/*
 * Fragment that sets up and launches a report for one obra, loaded from the "idObra" argument.
 * Option switches and the header choice are read from and written back to shared preferences, the
 * chapter comes back from GISelCapitulo as a "popResult" argument read in onResume, the date range
 * is picked as a date followed by a time, and agents come from the child GOSelAgentesF through
 * agentesSelected. Pressing Generar asks for HTML or PDF, then a background thread downloads
 * missing Dropbox photos, builds the report and posts back to the UI thread, which opens a preview
 * fragment with the chosen agents' emails as recipients. onPause writes the agent selection into
 * the arguments so that onCreateView can restore it.
 */
package es.bralevan.controledificaciones.vcs.gi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.DropboxManager;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.WS;
import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.foto;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.DatePickerFragment;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;
import es.bralevan.controledificaciones.vcs.TimePickerFragment;
import es.bralevan.controledificaciones.vcs.go.GOSelAgentesF;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements CustomMenuHandler without offering a menu, and listens to the embedded agent selector
 * so that selectedAgentesIds tracks its choices.
 */
public class GIConfInformeF extends GSFragmentWithExtras implements CustomMenuHandler, GOSelAgentesF.SelAgentesListener {

    String titulo,subTitulo,logoData;
    obra obra;
    int headerType;
    TextView tvSelCapitulo,tvDesde,tvHasta;
    Switch swVacios,swNotasTexto,swNotasVoz,swFotos,swRecibidos;
    ProgressBar pbar;
    Button btnGenerar;
    long idObra;
    /**
     * Working copies of the report options, filled by readPreferences and updated from the
     * switches and the header buttons; these values, not the switch states, are what the
     * generators receive.
     */
    boolean conVacios,conNotasTexto,conNotasVoz,conFotos,conRecibidos,conCustomHeader;
    SegmentedGroup sgEncabezados;
    View vwBkg,the_view;
    /**
     * zipFileResult is the absolute path of the report's zip, recomputed on each generation and
     * handed to the preview; htmlResult holds the HTML report text so the UI-thread runnable can
     * read it.
     */
    String informe,htmlResult,zipFileName,zipFileResult;
    /**
     * Request code that onRequestPermissionsResult compares against before it starts generation.
     */
    private final int PERMISSON_REQUEST_WRITE_EXTERNAL_STORAGE = 200;
    /**
     * Database ids of the agents whose email addresses become the report recipients in
     * onInformeGenerado.
     */
    Set<Long> selectedAgentesIds;
    /**
     * Set by the format dialog: true for PDF, false for HTML, and reset to false on every Generar
     * press.
     */
    boolean usePDF;
    capitulo capSelected;
    /**
     * Check count read from obra.numChecks() each time Generar is pressed.
     */
    int nmCheks;

    public GIConfInformeF() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Selection state is reset on every view creation and rebuilt from the arguments below.
        capSelected = null;
        selectedAgentesIds = new HashSet<>();
        the_view = inflater.inflate(R.layout.form_conf_informe, container, false);
        Bundle args = getArguments();
        idObra = args.getLong("idObra",0);
        // The arguments carry agent ids as Integers, written either by the caller or by onPause;
        // they are widened here to the Long ids used everywhere else.
        if (args.containsKey("agentes")) {
            ArrayList<Integer> aids = args.getIntegerArrayList("agentes");
            selectedAgentesIds = new HashSet<>();
            for (int id : aids) {
                selectedAgentesIds.add((long) id);
            }
        }
        DbManager dbm = App.getInstance().getDbManager();
        // Every later step (photos, generation, backup, preview) reads this obra, so it must load
        // here before any listener can fire.
        obra = (obra) basedao.load(dbm, dbm.getNewGenericTableAdapter("tbObra", false), idObra);
        // Must run before the setChecked calls below, which copy the stored options into the
        // switches.
        readPreferences();
        swVacios = (Switch) the_view.findViewById(R.id.swItemsSinChecks);
        swNotasTexto = (Switch)the_view.findViewById(R.id.swNotasDeTexto);
        swNotasVoz = (Switch)the_view.findViewById(R.id.swNotasDeVoz);
        swFotos = (Switch)the_view.findViewById(R.id.swFotografias);
        swRecibidos = (Switch)the_view.findViewById(R.id.swRecibidos);
        pbar = (ProgressBar) the_view.findViewById(R.id.pbProgress);
        btnGenerar = (Button)the_view.findViewById(R.id.btnGenerarInforme);
        tvSelCapitulo = (TextView)the_view.findViewById(R.id.tvSelCapitulo);
        tvDesde = (TextView)the_view.findViewById(R.id.tvDesde);
        tvHasta = (TextView)the_view.findViewById(R.id.tvHasta);
        sgEncabezados = (SegmentedGroup)the_view.findViewById(R.id.sgEncabezados);
        vwBkg = the_view.findViewById(R.id.vwBkg);
        Bundle b = new Bundle();
        b.putLong("idObra", idObra);
        b.putBoolean("compact",true);
        if (args.containsKey("agentes")) {
            b.putIntegerArrayList("agentes",args.getIntegerArrayList("agentes"));
        }
        // The agent selector is a child fragment found by android.R.id.list, so the layout has to
        // contain it; it gets the obra id, compact mode and any preselected agents.
        GOSelAgentesF goSelAgentesF = (GOSelAgentesF)getChildFragmentManager().findFragmentById(android.R.id.list);
        goSelAgentesF.setArguments(b,null);
        goSelAgentesF.setSelAgentesListener(this);
        swVacios.setChecked(conVacios);
        swNotasTexto.setChecked(conNotasTexto);
        swNotasVoz.setChecked(conNotasVoz);
        swFotos.setChecked(conFotos);
        swRecibidos.setChecked(conRecibidos);
        // The segmented control shows the stored header choice: "personalizado" when a custom
        // header is on, otherwise "no".
        sgEncabezados.check(conCustomHeader ? R.id.personalizado : R.id.no);

        // One listener for all five switches: it re-reads every switch, not only the tapped one,
        // and saves the lot, so the fields and preferences always match the screen.
        View.OnClickListener checkChanged = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conVacios = swVacios.isChecked();
                conFotos = swFotos.isChecked();
                conNotasVoz = swNotasVoz.isChecked();
                conNotasTexto = swNotasTexto.isChecked();
                conRecibidos = swRecibidos.isChecked();
                savePreferences();
            }
        };

        swRecibidos.setOnClickListener(checkChanged);

        swFotos.setOnClickListener(checkChanged);

        swVacios.setOnClickListener(checkChanged);

        swNotasTexto.setOnClickListener(checkChanged);

        swNotasVoz.setOnClickListener(checkChanged);

        btnGenerar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay and the hidden button keep a second generation from starting while
                // this one runs; reenableControlesGenerar undoes these changes.
                vwBkg.setVisibility(View.VISIBLE);
                btnGenerar.setVisibility(View.INVISIBLE);
                pbar.setVisibility(View.VISIBLE);
                pbar.setMax(100);
                pbar.setProgress(0);
                nmCheks = obra.numChecks();
                // Reset so that a PDF choice from an earlier run does not carry over when HTML is
                // picked.
                usePDF = false;
                AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                // Positive button means HTML and negative means PDF; both go through
                // checkPermissionsAndGeneraInforme, so the format is fixed before the background
                // work reads usePDF.
                builder.setTitle("Control de Edificaciones").setMessage("¿En que formato prefiere el informe?").setPositiveButton("HTML", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkPermissionsAndGeneraInforme();
                    }
                }).setNegativeButton("PDF", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        usePDF = true;
                        checkPermissionsAndGeneraInforme();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Back or an outside tap chooses no format: the controls come back.
                        reenableControlesGenerar();
                    }
                });
                builder.setInverseBackgroundForced(true);
                AlertDialog dialog=builder.show();
                // builder.show() has already displayed the dialog, which makes its message view
                // available here to center the text.
                TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
                dialog.show();
            }
        });

        // In restricted mode the switches are locked but still show the stored values, and those
        // values are still sent to the generators.
        if (App.getInstance().inRestrictedMode()) {
            swVacios.setEnabled(false);
            swNotasTexto.setEnabled(false);
            swNotasVoz.setEnabled(false);
            swFotos.setEnabled(false);
            swRecibidos.setEnabled(false);
            Utils.showFullVersionAlert(getActivity(),"Necesita la versión completa de la aplicación para poder modificar las opciones de los informes");
        }

        tvSelCapitulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capSelected = null;
                Bundle res = getArguments();
                if (res!=null) {
                    res.remove("popResult");
                }
                Fragment fselCapitulo = new GISelCapitulo();
                Bundle b = new Bundle();
                b.putString("title", "Informes");
                b.putInt("tab", 2);
                fselCapitulo.setArguments(b);
                ((FrameAC)getActivity()).performTransition(2,fselCapitulo,GIConfInformeF.this, null);
            }
        });


        // The start of the range is chosen as a date, then a time defaulting to 00:00, with
        // seconds zeroed; only the formatted text is kept, and generaInforme parses it back with
        // Utils.dateFromHumanString.
        tvDesde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.setMinDate(null);
                datePicker.setPickedListener(new DatePickerFragment.DatePickedListener() {
                    @Override
                    public void datePicked(final Date picked) {
                        final TimePickerFragment tpf = new TimePickerFragment();
                        tpf.setPickedListener(new TimePickerFragment.TimePickedListener() {
                            @Override
                            public void timePicked(int hh, int mm) {
                                Date d = new Date(picked.getTime());
                                d.setHours(hh);
                                d.setMinutes(mm);
                                d.setSeconds(0);
                                tvDesde.setText(Utils.getDateTimeAsHumanString(d));
                            }
                        });
                        tpf.setHh(0);
                        tpf.setMm(0);
                        // The time picker opens 200 ms after the date is picked rather than inside
                        // the date callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((FrameAC)getActivity()).showDialogFragment(tpf);
                            }
                        },200);
                    }
                });
                ((FrameAC)getActivity()).showDialogFragment(datePicker);
            }
        });

        // Acts only on ACTION_DOWN and returns false for other events, so the buttons still handle
        // the rest of the gesture themselves.
        View.OnTouchListener headerTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Choosing the custom header also opens GIConfigEncabezado; the segment is
                        // checked by hand and the group's change listener is removed before the
                        // screen changes.
                        if (v.getId()==R.id.personalizado) {
                            conCustomHeader = true;
                            sgEncabezados.check(R.id.personalizado);
                            GIConfigEncabezado config = new GIConfigEncabezado();
                            sgEncabezados.setOnCheckedChangeListener(null);
                            ((FrameAC)getActivity()).performTransition(2,config,GIConfInformeF.this,null);
                        } else {
                            sgEncabezados.check(R.id.no);
                            conCustomHeader = false;
                        }
                        // Both branches persist the new header choice right away, before any
                        // screen change completes.
                        savePreferences();
                        break;
                    default:
                        consumed = false;
                        break;
                }
                return consumed;
            }
        };

        Button personnalizar = (Button)the_view.findViewById(R.id.personalizado);
        personnalizar.setOnTouchListener(headerTouch);

        Button nadaButton = (Button)the_view.findViewById(R.id.no);
        nadaButton.setOnTouchListener(headerTouch);

        // Same date-then-time flow as tvDesde, filling the end of the range; the picked date's day
        // is kept and only hours, minutes and seconds are replaced.
        tvHasta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.setPickedListener(new DatePickerFragment.DatePickedListener() {
                    @Override
                    public void datePicked(final Date picked) {
                        final TimePickerFragment tpf = new TimePickerFragment();
                        tpf.setMm(0);
                        tpf.setHh(0);
                        tpf.setPickedListener(new TimePickerFragment.TimePickedListener() {
                            @Override
                            public void timePicked(int hh, int mm) {
                                Date d = new Date(picked.getTime());
                                d.setHours(hh);
                                d.setMinutes(mm);
                                d.setSeconds(0);
                                tvHasta.setText(Utils.getDateTimeAsHumanString(d));
                            }
                        });
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((FrameAC)getActivity()).showDialogFragment(tpf);
                            }
                        },200);
                    }
                });
                datePicker.setMinDate(null);
                ((FrameAC)getActivity()).showDialogFragment(datePicker);
            }
        });

        // The menu is invalidated and this fragment adds no items of its own, matching getMenu
        // returning null.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(false);
        return the_view;
    }


    /**
     * Defaults when nothing is stored: blank items off, and text notes, voice notes, photos,
     * received items and the custom header all on.
     */
    void readPreferences() {
        SharedPreferences sp = App.getInstance().getSharedPreferences("ControlEdificaciones.main", Context.MODE_PRIVATE);
        titulo = sp.getString("report_header_title", null);
        subTitulo = sp.getString("report_header_subtitle", null);
        headerType = sp.getInt("report_header_type", 0);
        conVacios = sp.getBoolean("con_vacios", false);
        conNotasTexto = sp.getBoolean("con_notas_texto", true);
        conNotasVoz = sp.getBoolean("con_notas_voz", true);
        conFotos = sp.getBoolean("con_fotos", true);
        conRecibidos = sp.getBoolean("con_recibidos", true);
        conCustomHeader = sp.getBoolean("con_custom_header", true);

        // Cleared on every read; nothing is loaded from preferences for it.
        logoData = null;
    }

    /**
     * Writes only the six option flags under the same preferences file readPreferences uses; the
     * header title, subtitle and type are left untouched here.
     */
    void savePreferences() {
        App
                .getInstance()
                .getSharedPreferences("ControlEdificaciones.main",Context.MODE_PRIVATE)
                .edit()
                .putBoolean("con_vacios", conVacios)
                .putBoolean("con_notas_texto", conNotasTexto)
                .putBoolean("con_notas_voz", conNotasVoz)
                .putBoolean("con_fotos", conFotos)
                .putBoolean("con_recibidos", conRecibidos)
                .putBoolean("con_custom_header", conCustomHeader)
                .apply();
    }

    @Override
    public void unWindFromFragment(Fragment f) {

    }

    @Override
    public DummyMenu getMenu() {


        // No menu is supplied for this screen.
        return null;
    }

    @Override
    public boolean onActionSelected(int id) {
        // No action ids are handled, so every one is reported as not consumed.
        return false;
    }

    @Override
    public void agentesSelected(Set<Long> idsAgentes) {
        // Keeps the selector's set as given, replacing whatever was restored from the arguments.
        selectedAgentesIds = idsAgentes;
    }

    /**
     * Starts generation straight away; no permission request is made on this path.
     */
    protected void checkPermissionsAndGeneraInforme() {
        generaInformeInBackground();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Generation goes ahead only when the code matches and the first result is a grant; any
        // other outcome restores the Generar controls.
        if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (requestCode == PERMISSON_REQUEST_WRITE_EXTERNAL_STORAGE)) {
            generaInformeInBackground();
        } else {
            reenableControlesGenerar();
        }
    }

    /**
     * All generation runs off the UI thread: this thread runs downloadMissingMedia, which calls
     * generaInforme either directly or from its waiting thread.
     */
    protected void generaInformeInBackground() {
        Thread backgroundRun = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadMissingMedia(pbar, new Runnable() {
                    @Override
                    public void run() {
                        generaInforme();
                    }
                });
            }
        });
        backgroundRun.start();
    }

    @Override
    public void onPause() {
        // Stores the current agent selection as an Integer list in the arguments so that a
        // recreated view can preselect the same agents; each id is loaded as an agente and its own
        // id is narrowed to int.
        Bundle b = getArguments();
        DbManager dbManager = App.getInstance().getDbManager();
        ArrayList<Integer> sels = new ArrayList<>();
        for (long id : selectedAgentesIds) {
            agente a = (agente)basedao.load(dbManager,dbManager.getNewGenericTableAdapter("tbAgente",false),id);
            sels.add((int)a.id);
        }
        b.putIntegerArrayList("agentes",sels);
        setArguments(b);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after returning from GISelCapitulo: a "popResult" string is parsed as the chapter
        // key and loaded from tbCapitulo, and its absence means all chapters.
        Bundle res = getArguments();
        if (res!=null) {
            String capResult = res.getString("popResult");
            Log.d("CtlEdf","GI res = " + capResult);
            if (capResult!=null) {
                long key = Long.parseLong(capResult);
                DbManager dbManager = App.getInstance().getDbManager();
                capitulo cap = (capitulo) basedao.load(dbManager, dbManager.getNewGenericTableAdapter("tbCapitulo", false), key);
                capSelected = cap;
                tvSelCapitulo.setText(cap.titulo);
            } else {
                capSelected = null;
                tvSelCapitulo.setText("Todos");
            }
        }
    }

    /**
     * Count of pending photo downloads, shared between the download callbacks and the waiting
     * thread.
     */
    int missingImages = 0;

    /**
     * Photos are downloaded only when Dropbox is enabled, and only those whose file is not in the
     * local photo folder; afterGen runs exactly once, on every path.
     */
    void downloadMissingMedia(final ProgressBar pbar, final Runnable afterGen) {
        if (DropboxManager.getManager().isDropboxEnabled()) {
            StorageManager sm = StorageManager.getManager();
            ArrayList<foto> missingFotos = new ArrayList<>();

            ArrayList<foto> allFotos = obra.allFotos();
            for (foto f : allFotos) {
                if (!sm.fileExists(StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_FOTO),f.filename)) {
                    missingFotos.add(f);
                }
            }
            if (missingFotos.size()>0) {
                missingImages = missingFotos.size();
                // Each missing photo adds 5 progress units on top of the 100 used by generation:
                // with 4 missing photos the maximum is 120, and each finished download advances
                // the bar by 5.
                pbar.setMax(100+5*missingImages);
                for (foto f : missingFotos) {
                    DropboxManager.getManager().downloadDropboxFile2(obra, f.filename, StorageManager.MediaType.MEDIA_FOTO, new App.onDownloadCompletion() {
                        @Override
                        public void onComplete(String path, boolean res) {
                            // The counter drops whether or not the download succeeded, so failed
                            // downloads still let generation start.
                            missingImages--;
                            pbar.setProgress(pbar.getProgress()+5);
                        }
                    });
                }
                // Wait for the downloads to finish, giving up after 60 seconds
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 100 ms until every callback has fired or more than 60 whole
                        // seconds have passed; an interrupt is swallowed and the loop goes on.
                        // afterGen then runs regardless, so photos still missing at that point are
                        // simply absent locally when the report is built.
                        final long now_secs = (new Date()).getTime()/1000;
                        while (missingImages>0) {
                            try {
                                Thread.sleep(100);
                                long now2 = (new Date()).getTime()/1000;
                                long diff = now2-now_secs;
                                if (diff>60) {
                                    break;
                                }
                            } catch (InterruptedException e) {}
                        }
                        afterGen.run();
                    }
                });
                t.start();
            } else {
                // With nothing missing, or with Dropbox disabled, generation starts at once on the
                // calling background thread.
                afterGen.run();
            }
        } else {
            afterGen.run();
        }
    }

    /**
     * Runs on a background thread and reads the range labels; a label that does not parse gives
     * whatever Utils.dateFromHumanString returns for it, and that value goes to the generator as
     * the bound.
     */
    void generaInforme() {
        StorageManager sm = StorageManager.getManager();
        File informesDir = sm.createDirectoryIfNotExists("informes",true);
        Date desde = Utils.dateFromHumanString(tvDesde.getText().toString());
        Date hasta = Utils.dateFromHumanString(tvHasta.getText().toString());
        ReportCreatorBase generador;
        // Both formats share the zip path informes/<obra name>.zip; PDF also writes informes/<obra
        // name>.pdf, so a new report for the same obra reuses the same names.
        zipFileResult = new File(informesDir,obra.nombre+".zip").getAbsolutePath();
        if (usePDF) {
            File informeFile = new File(informesDir,obra.nombre+".pdf");
            generador = new GIGeneradorPDF(the_view, pbar,informeFile,zipFileResult,conVacios,conNotasTexto,conNotasVoz,conFotos,conRecibidos,conCustomHeader);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(sm.openFileForWritting(zipFileResult)));
            // This stream is not the generator's: it is closed before the generator writes the zip.
            try {zos.close();} catch (IOException e) {}
            // capSelected null asks the generator for every chapter; desde and hasta bound the
            // items included.
            generador.generaInformeParaCapitulo(obra,capSelected,desde,hasta);
            final String informeFileName = informeFile.getAbsolutePath();
            // Results return to the UI thread through the view: PDF passes the file path with no
            // HTML, while HTML passes the report text with no path, and onInformeGenerado picks
            // the preview from which one is set.
            the_view.post(new Runnable() {
                @Override
                public void run() {
                    vwBkg.setVisibility(View.GONE);
                    onInformeGenerado(informeFileName,null);
                }
            });
        } else {
            generador = new GIGeneradorHtml(the_view, pbar,zipFileResult,conVacios,conNotasTexto,conNotasVoz,conFotos,conRecibidos,conCustomHeader);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(sm.openFileForWritting(zipFileResult)));
            // This stream is not the generator's: it is closed before the generator writes the zip.
            try {zos.close();} catch (IOException e) {}
            htmlResult = generador.generaInformeParaCapitulo(obra,capSelected,desde,hasta);
            the_view.post(new Runnable() {
                @Override
                public void run() {
                    vwBkg.setVisibility(View.GONE);
                    onInformeGenerado(null,htmlResult);
                }
            });
        }
    }

    /**
     * Reverses the changes made when Generar was pressed; setting the progress to 100 leaves a
     * full bar for the next run to reset.
     */
    void reenableControlesGenerar() {
        vwBkg.setVisibility(View.GONE);
        btnGenerar.setVisibility(View.VISIBLE);
        pbar.setVisibility(View.INVISIBLE);
        pbar.setProgress(100);
    }

    void onInformeGenerado(String fileName, String htmlResult) {
        // informe keeps the HTML text, or null after a PDF report.
        informe = htmlResult;
        WS ws = App.getInstance().getWS();
        // A backup is sent only for an obra that has both a uuid and an update date, and once its
        // file is written. The response is only logged, and failures are ignored.
        if ((obra.uuid!=null)&&(obra.update_date!=null)) {
            String backup = Utils.createBackupObra(obra);
            if (backup != null) ws.CE_backup_obra(obra, backup, new WS.WSRunnable() {
                @Override
                public void onComplete(JSONObject response, Response resp) {
                    Log.d("CtlEdf", "Backup realizado: " + response);
                }

                @Override
                public void onFailure(int code, String msg, Response rsResponse) {

                }
            });
        }
        // Controls come back before the preview opens, so returning to this screen shows Generar
        // ready again.
        reenableControlesGenerar();
        Fragment informeFragment;
        Bundle b = new Bundle();
        ArrayList<String> mailList = new ArrayList<>();
        // A file name means PDF and opens GIPDFPreviewF with the file uri; otherwise GIPreviewF
        // receives the HTML text. Both receive the zip path and the obra id.
        if (fileName!=null) {
            informeFragment = new GIPDFPreviewF();
            b.putString("uri",fileName);
            b.putLong("idObra",obra.id);
            b.putString("zip",zipFileResult);
        } else {
            informeFragment = new GIPreviewF();
            b.putString("html",htmlResult);
            b.putString("zip",zipFileResult);
        }
        b.putLong("idObra",obra.id);
        DbManager dbManager = App.getInstance().getDbManager();
        // Each selected agent is loaded to read its email, so the recipient list follows the
        // selection order of the set and holds one entry per agent, even when two agents share an
        // address.
        for (long id : selectedAgentesIds) {
            agente a = (agente)basedao.load(dbManager,dbManager.getNewGenericTableAdapter("tbAgente",false),id);
            mailList.add(a.email);
        }
        b.putStringArrayList("destinatarios",mailList);
        informeFragment.setArguments(b);
        ((FrameAC)getActivity()).performTransition(2,informeFragment,this,null);
    }
}
