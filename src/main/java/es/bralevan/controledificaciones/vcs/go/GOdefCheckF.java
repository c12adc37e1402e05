/*
 * Edits one check of a control within a work, chapter and subchapter, keeping the form's date,
 * notes and alert flag in the shared fields `chk`, `chkDate` and `editing`. `onCreateView` loads
 * the related records from the argument ids. An id of -1 starts a new check in edit mode;
 * otherwise the stored check opens read-only. Edits are written only through `prepareExit`, which
 * runs on destroy, on back press and on the accept action, and saves only while `editing` is set.
 * The voice-note and photo screens save an unsaved check first so they get a real id. The report
 * action builds an HTML or PDF report of the check and opens a preview.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;
import es.bralevan.controledificaciones.vcs.gi.GIGeneradorHtml;
import es.bralevan.controledificaciones.vcs.gi.GIGeneradorPDF;
import es.bralevan.controledificaciones.vcs.gi.GIPDFPreviewF;
import es.bralevan.controledificaciones.vcs.gi.GIPreviewF;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GOdefCheckF extends GSFragmentWithExtras implements View.OnFocusChangeListener, View.OnClickListener, CustomMenuHandler   {

	Button btnFotos;
	Button btnNotasVoz;
	ToggleButton btnAlerta;
	EditText edFecha;
	EditText edNotas;
	View the_view;
	/**
	 * Fixed day/month/four-digit-year pattern used both to store `chk.fecha` and to show the date
	 * field.
	 */
	SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy" );
	Date chkDate;
	control ctl;
	obra obra;
	subcapitulo subcapitulo;
	capitulo capitulo;
	check chk;
	/**
	 * Drives whether the fields are enabled, which icon the edit action shows, and whether leaving
	 * the screen saves.
	 */
	boolean editing;
	/**
	 * Path of the zip written by the HTML report, handed to the preview together with the HTML.
	 */
	String zipFileResult;
	String htmlResult;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		// An unsaved check still has id -1; onDestroy saves it afterwards and writes its id into the
		// arguments, which a restore then reads.
		outState.putLong( "idCheck", this.chk.id );
		outState.putBoolean( "editing", this.editing );
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView( inflater, container, savedInstanceState);

		this.the_view=inflater.inflate( R.layout.ficha_check, container, false );

		Bundle extras = getArguments();

		// A value of -1 means the argument was not given.
		long idObra = extras.getLong("idObra", -1);
		long idCheck = extras.getLong("idCheck", -1);
		long idControl = extras.getLong("idControl", -1);
		long idCapitulo = extras.getLong("idCapitulo", -1);
		long idSubcapitulo = extras.getLong("idSubcapitulo", -1);

		// A saved id takes precedence over the arguments, so a check saved before recreation is
		// reloaded instead of duplicated. A saved -1 leaves the id the arguments got on save.
		if (savedInstanceState != null && savedInstanceState.getLong( "idCheck", -1 ) != -1) {
			idCheck = savedInstanceState.getLong( "idCheck" );
		}

		DbManager dbm = App.getInstance().getDbManager();

		this.capitulo = (capitulo) (basedao.load( dbm, dbm.getNewGenericTableAdapter( "tbCapitulo", false ), idCapitulo));
		this.subcapitulo = (subcapitulo) (basedao.load( dbm, dbm.getNewGenericTableAdapter( "tbSubcapitulo", false ), idSubcapitulo));
		this.ctl =(control) (basedao.load( dbm, dbm.getNewGenericTableAdapter( "tbControl", false ), idControl));
		this.obra = (obra) (basedao.load( dbm, dbm.getNewGenericTableAdapter( "tbObra", false ), idObra));



		// A new check starts in edit mode dated now, with `prid` set from the app's
		// `getValidFilename`.
		if ( idCheck == -1 )
		{
			editing = true;
			this.chkDate = Calendar.getInstance().getTime();

			chk = new check( dbm.getTableDef( "tbCheck" ) );
			chk.prid = App.getInstance().getValidFilename();

		}
		else
		{
			chk = (check) (basedao.load( dbm, dbm.getNewGenericTableAdapter( "tbCheck", false ), idCheck ));

			try
			{
				// If the stored date does not parse, the form falls back to the current time.
				chkDate = df.parse( chk.fecha );
			}
			catch ( ParseException e )
			{
				this.chkDate = Calendar.getInstance().getTime();

			}

			// A recreated form keeps the edit mode it had.
			editing = savedInstanceState != null && savedInstanceState.getBoolean( "editing" );
		}

		setupViews();

		setHasOptionsMenu( true );

		return the_view;

	}



	/**
	 * Runs on creation and again when editing is switched on: it re-reads the views, reapplies the
	 * enabled state from `editing`, and re-binds the listeners. Bit 1 of `chk.flags` drives the
	 * alert toggle. A count above zero is appended to the button text, so three photos give
	 * `"Fotografías :3"` and none gives plain `"Fotografías"`.
	 */
	public void setupViews()
	{
		TextView tv = (TextView) the_view.findViewById( R.id.tvTitle );

		tv.setText( ctl.descripcion );

		edFecha = (EditText) the_view.findViewById( R.id.edFecha );
		edNotas = (EditText) the_view.findViewById( R.id.edNotas);

		if (chk!=null)
		{
			edNotas.setText( chk.notas);
		}

		edFecha.setText( df.format( this.chkDate ) );

		edFecha.setEnabled( editing );
		edNotas.setEnabled( editing );

		// With no input type, no keyboard appears and the date can only be changed through the
		// picker opened on focus.
		edFecha.setInputType(InputType.TYPE_NULL);

		edFecha.setOnFocusChangeListener( this );

		btnAlerta = (ToggleButton) the_view.findViewById( R.id.btnAlerta );
		btnAlerta.setOnClickListener( this );
		btnAlerta.setEnabled( editing );
		btnAlerta.setChecked(( this.chk.flags & 1) !=0 );

		this.btnNotasVoz = (Button) the_view.findViewById( R.id.btnNotasVoz );
		btnNotasVoz.setOnClickListener( this );
		this.btnFotos = (Button) the_view.findViewById( R.id.btnFotos );
		btnFotos.setOnClickListener( this );

		int fotos = chk.fotos().size();
		int voces = chk.grabaciones().size();

		this.btnFotos.setText( "Fotografías"+( (fotos>0)?(" :"+fotos):"") );
		this.btnNotasVoz.setText( "Notas de voz" + ((voces>0)?(" :"+voces):"" ) );

	}



	/**
	 * Copies the form and the four related records into `chk` and writes it. `flags` becomes
	 * exactly 1 or 0, so only the alert bit survives. On success, the id is written back into the
	 * arguments, so a recreated fragment reloads this check. Returns the result of `save`.
	 */
	public boolean saveCheck()
	{
		chk.fecha = df.format( this.chkDate );
		chk.notas = ((EditText) the_view.findViewById( R.id.edNotas ) ).getText().toString();
		chk.flags =  btnAlerta.isChecked() ? 1  : 0;

		chk.control=ctl;
		chk.obra=obra;
		chk.capitulo=capitulo;
		chk.subcapitulo = subcapitulo;

		boolean r= chk.save( App.getInstance().getDbManager().getWritableDatabase() );

		if (r)
		{
			this.getArguments().putLong( "idCheck", chk.id);
		}

		return r;

	}


	@Override public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.edit_report, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (menu.findItem( R.id.edit )!=null )
		{
			if (editing) {
				menu.findItem( R.id.edit ).setIcon( R.mipmap.ic_action_accept );
			} else {
				menu.findItem( R.id.edit ).setIcon( android.R.drawable.ic_menu_edit );
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Any item the superclass does not handle goes to `onActionSelected`; the event is always
		// reported as consumed.
		boolean h=super.onOptionsItemSelected(item);

		if (!h) this.onActionSelected( item.getItemId() );

		return true;
	}


	@Override
	public void onDestroy()
	{
		// Pending edits are saved before the fragment is torn down.
		prepareExit();
		super.onDestroy();
	}


	@Override
	public void prepareForBackPressed()
	{
		prepareExit();
	}


	private final int DATE_DIALOG_ID = 1;

	@Override
	public void onFocusChange( View v, boolean hasFocus )
	{
		if ( ( v == edFecha ) && hasFocus )
		{

			// `Date.getYear` counts from 1900, so it is shifted back to a full year; `getMonth` is
			// already 0-based, as the picker expects.
			DatePickerDialog locDialog = new DatePickerDialog( this.getActivity(), datePickerListener,
					( this.chkDate.getYear() + 1900 ), this.chkDate.getMonth(), this.chkDate.getDate() );

			locDialog.show();
			// Moving focus away means the date field gains focus again on the next tap, since this
			// listener only reacts to gaining focus.
			this.edNotas.requestFocus();

		}
	}


	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when a date is set in the dialog, below method will be called.
		@Override
		public void onDateSet( DatePicker view, int selectedYear, int selectedMonth, int selectedDay )
		{
			try
			{
				// The picker's month is 0-based, hence +1; day 5 of picker month 2 parses from
				// `"5/3/<year>"`. If parsing fails, `chkDate` keeps its previous value.
				chkDate =df.parse( selectedDay + "/" +( selectedMonth + 1 ) + "/" + selectedYear) ;
			}
			catch ( ParseException e )
			{
				e.printStackTrace();
			}

			edFecha.setText( df.format( chkDate ) );
			view.init( selectedYear, selectedMonth, selectedDay, null );
		}
	};


	@Override
	public void onClick( View v )
	{

		if (v==btnAlerta)
		{
			// A `flags` value of 0 turns the alert on; any nonzero value clears bit 1 and turns it
			// off.
			if (chk.flags==0) {
				chk.flags|=1;
				btnAlerta.setChecked( true );
			} else {
				chk.flags&=~1;
				btnAlerta.setChecked( false );
			}
		}
		else if (v==btnNotasVoz)
		{	GONotasVozF lf = new GONotasVozF();

			Bundle args = new Bundle();
			// A check with id -1 has not been stored yet, so it is saved first to give the next
			// screen a real id.
			if (chk.id==-1) this.saveCheck();
			args.putLong("idCheck", chk.id );
			args.putLong("idControl", ctl.id);
			args.putLong("idCObra", obra.id);

			lf.setArguments( args );

			((FrameAC)this.getActivity()).performTransition( 1, lf, this, null );

		} else if (v==btnFotos)
		{
			GOfotosF lf = new GOfotosF();
			Bundle args = new Bundle();
			if (chk.id==-1) this.saveCheck();
			args.putLong("idCheck", chk.id);
			args.putLong("idControl",ctl.id );
			args.putLong("idObra",obra.id );
			lf.setArguments( args );

			((FrameAC)this.getActivity()).performTransition( 1, lf, this, null );

		}

	}




	/**
	 * `editing` is cleared before saving, so a second call, such as a back press followed by
	 * `onDestroy`, does not save again; the result is always true.
	 */
	public boolean prepareExit()
	{
		if (editing)
		{
			editing=false;
			saveCheck();
		}

		return true;
	}


	@Override
	public boolean onActionSelected( int res_id )
	{

		// While editing, the edit action saves and pops the fragment off tab 1. Otherwise, it
		// enables the fields and refreshes the menu, so the icon becomes the accept mark.
		if (res_id==R.id.edit)
		{
			if (editing)
			{
				prepareExit();
				((FrameAC)this.getActivity()).popFragmentOnTab( 1 );

			}
			else
			{
				editing=true;
				setupViews();
				this.getActivity().invalidateOptionsMenu();

			}
		}
		else if (res_id==R.id.report)
		{	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle( "Control de Edificaciones" )
					.setMessage( "¿En que formato prefiere el informe?" )
		           .setPositiveButton( "HTML", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
						   generaInformeHtml();
			           }
		           })
		           .setNegativeButton( "PDF", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
						   generaInformePDF();

			           }
		           }).setInverseBackgroundForced( true );

			AlertDialog alert =builder.show();
			// The message view can only be looked up once the dialog has been shown, so it is
			// centred after `show`.
			TextView messageText = (TextView)alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			alert.show();
		}

		return true;

	}

	/**
	 * Writes the zip named after the work into the `informes` directory and keeps the HTML the
	 * generator returns for this check. The preview is opened through `post`, so it runs on the
	 * view's thread after the current work finishes.
	 */
	void generaInformeHtml()
	{


		StorageManager sm = StorageManager.getManager();

		File informes= sm.createDirectoryIfNotExists( "informes", true );


		File zipFile=new File( informes, obra.nombre+".zip");
		this.zipFileResult = zipFile.getAbsolutePath();

		GIGeneradorHtml gi = new GIGeneradorHtml( the_view, null, zipFileResult, true, true, true, true, false, false );
		this.htmlResult = gi.generaInformeParaCheck( chk );


		this.the_view.post( new Runnable()
		{
			@Override
			public void run()
			{
				onInformeGenerado( null, htmlResult );
			}
		} );


	}

	void generaInformePDF()
	{

		StorageManager sm = StorageManager.getManager();

		File informes= sm.createDirectoryIfNotExists( "informes", true );

		// The PDF file is named after the work; the file object, not a returned value, carries the
		// result to the preview.
		File pdfFile=new File( informes, obra.nombre+".pdf");
		GIGeneradorPDF gi = new GIGeneradorPDF( the_view, null, pdfFile, null, true, true, true, true, false, false );

		gi.generaInformeParaCheck( chk );

		the_view.post( new Runnable()
		{
			@Override
			public void run()
			{
				onInformeGenerado( pdfFile.getAbsolutePath(), null );
			}
		} );

	}

	/**
	 * A non-null `uri` selects the PDF preview, using that same path as the zip. Otherwise, the
	 * HTML preview gets the HTML and the stored zip path. Both start with an empty recipient list.
	 */
	void onInformeGenerado( String uri, String html)
	{

		Fragment lf;
		Bundle args = new Bundle();

		if ( uri != null )
		{
			lf = new GIPDFPreviewF();
			args.putString( "uri", uri );
			args.putString( "zip", uri );

		}
		else
		{
			lf = new GIPreviewF();
			args.putString( "html", html );
			args.putString( "zip", this.zipFileResult );
		}

		args.putLong( "idObra", this.obra.id );
		args.putStringArrayList( "destinatarios", new ArrayList<String>() );

		lf.setArguments( args );

		((FrameAC)this.getActivity()).performTransition( 1, lf, this, null );

	}


	@Override
	public DummyMenu getMenu() {

		DummyMenu m = new DummyMenu();
		if (editing) {
			m.addItem( R.id.edit, R.mipmap.ic_action_accept );
		} else {
			m.addItem( R.id.edit, android.R.drawable.ic_menu_edit );
		}


		m.addItem( R.id.report, R.mipmap.ic_action_collections_view_as_list );

		return m;

	}


	@Override
	public void unWindFromFragment( Fragment f )
	{
	}


}
