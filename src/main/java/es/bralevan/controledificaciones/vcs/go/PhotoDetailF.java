/*
 * Shows one photo from a file path and lets the user share it by email, with the selected building
 * work's details in the message. onCreate reads the "uri" and "idObra" arguments and loads the
 * obra record. Each onResume decodes the photo off the UI thread through LoadPhotoTask, and also
 * checks the arguments for a "popResult" list of agent ids. The email menu action opens a dialog.
 * "Si" moves to the agent selection screen, "No" shares at once with no recipients, and the agent
 * ids found later in onResume lead to doShare with those agents' emails as recipients.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import uk.co.senab.photoview.PhotoView;
import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;

import java.io.File;
import java.util.ArrayList;

public class PhotoDetailF extends GSFragmentWithExtras implements CustomMenuHandler {
	
	PhotoView pv;
	ProgressBar pbar;
	/**
	 * Path of the photo file. LoadPhotoTask decodes it and doShare attaches it.
	 */
	Uri uri;
	/**
	 * Loaded once in onCreate. It gives doShare the subject and body text, and gives the agent
	 * selection screen its idObra.
	 */
	obra the_obra;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		DbManager dbm = App.getInstance().getDbManager();

		super.onCreate(savedInstanceState);
		Bundle	b = this.getArguments();
		// The arguments must be present here, since getArguments() is dereferenced without a null
		// check.
		uri = Uri.parse( b.getString("uri") );
		
		long	idObra = b.getLong( "idObra" );
		// Loads the obra row from tbObra by its id. A missing "idObra" key makes getLong return 0.
		the_obra = (obra)basedao
			.load(
					App.getInstance().getDbManager(),
					dbm.getNewGenericTableAdapter( "tbObra", false ), 
					idObra 
				);
		// Needed so that onCreateOptionsMenu is called for this fragment; the invalidate call then
		// makes the activity rebuild its menu.
		setHasOptionsMenu(true);
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v;
		v = inflater.inflate(R.layout.ficha_photo_detail, container,false);

		pv = (PhotoView)v.findViewById(R.id.photo_view);
		pbar = (ProgressBar)v.findViewById(R.id.progress);

		return v;
	}
	
	@Override 
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A new task starts on every resume, so the photo is decoded again each time the fragment
		// comes back to the foreground.
		pbar.setVisibility(View.VISIBLE);
		new LoadPhotoTask(pv, pbar).execute(uri);
		Bundle	b = this.getArguments();
		if (b!=null)
		{
			DbManager dbm = App.getInstance().getDbManager();
			String lAgentes;
			// Parametro para gestionar la vuelta del movimiento a la ventana de seleccion de agentes.
			lAgentes = b.getString("popResult");
			// For example, "3,7" loads agents 3 and 7. Empty tokens such as the one from ",7" are
			// skipped. A token that is not a number makes Long.parseLong throw.
			if (lAgentes != null)
			{
				Log.d("PD", "Agentes Seleccionados: " + lAgentes);
		        String[] tokens;
		        ArrayList<agente> la = new ArrayList<agente>();
			    tokens = lAgentes.split(",");
			    for (String value : tokens)
			    {
			    	if (value.length()>0)
			    	{
			    		la.add((agente)basedao
				    			.load(
				    					App.getInstance().getDbManager(),
				    					dbm.getNewGenericTableAdapter( "tbAgente", false ), 
				    					Long.parseLong(value) 
				    				)
				    			);

			    	}
			    }
				doShare(la);
				// Removing the key keeps a later resume from opening the share chooser again with
				// the same agents.
				b.remove("popResult");
			}
		}

	}
	
	public void doShare(ArrayList<agente> la)  
	{
		StorageManager.getManager();

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("image/jpeg");

        String subject = "Control de edificaciones - Informe de control de \"" + the_obra.nombre + "\"";
        String p="Se adjunta a continuación el informe de la obra:\n\n"
        		+the_obra.nombre+"\n"
        		+the_obra.direccion+"\n"
        		+the_obra.info+"\n";
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, p);
        
        // la is null when the user picked "No" in the dialog, and then the intent carries no
        // recipients.
        if (la!=null)
        {
	        ArrayList<String> lm = new ArrayList<String>();
	        for (agente a : la)
	        {
	        	lm.add(a.email);
	        }
	        emailIntent.putExtra(Intent.EXTRA_EMAIL, lm.toArray(new String[0]));
        }
        
        // The authority string has to match the one declared for the FileProvider, and the file is
        // built from the uri's string form.
        Uri fileUri = FileProvider.getUriForFile(getActivity(),
        		"es.bralevan.controledificaciones",
                new File(uri.toString()));

        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
    	// Lets the app the user picks read the content URI of the attached photo.
    	emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(emailIntent, "Compartir mediante ..."));
	}
	
	public void askIfWantToAddAgents()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Control de Edificaciones")
	    	    .setMessage("Va a compartir un documento, ¿desea añadir algún agente como destinatario?")
	    	    .setPositiveButton("Si", new DialogInterface.OnClickListener() 
	    	    {
	    	        public void onClick(DialogInterface dialog, int which) 
	    	        { 
	                    // "Si": switches to agent selection for this obra. onResume later reads
	                    // any comma-separated ids left under "popResult".
	                    Fragment fr = new GOSelAgentesF();
	
	                    Bundle b = new Bundle();
	                    b.putLong( "idObra", the_obra.id );
	                    fr.setArguments(b);
	                    
	                    ((FrameAC)getActivity())
		                    .performTransition( 
		                    		1, 
		                    		fr, 
		                    		PhotoDetailF.this,
		                    		null
		                    	);
	    	        }
	    	     })
	    	    .setNeutralButton("No", new DialogInterface.OnClickListener() 
	    	    {
	    	        public void onClick(DialogInterface dialog, int which) 
	    	        { 
	    	        	// "No": shares right away without addressing anyone.
	    	        	doShare(null); 
	    	        }
	    	     })
	    	     .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
	    	     {
	    	         public void onClick(DialogInterface dialog, int which) 
	    	         {
	    	         }
	    	      })
	    	     .setInverseBackgroundForced(true);
		
		AlertDialog myQuittingDialogBox = builder.show();
		//keep this in mind: you should do that AFTER dialog.show()

		TextView textView = (TextView) myQuittingDialogBox.findViewById(android.R.id.message);
		// Centres the dialog's message text.
		textView.setGravity(Gravity.CENTER);
		
		myQuittingDialogBox.show();		
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu( menu, inflater);
		inflater.inflate( R.menu.email, menu );
	}
	
	public boolean onActionSelected(int aIdItem)
	{
		boolean res = false;
		// res is never changed, so this returns false in every case.
		if (aIdItem == R.id.email)
		{
			askIfWantToAddAgents();
		}
		
		return res;
	}

	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  	    // The menu action runs only when the superclass did not handle the item. The method
  	    // reports the item as handled in all cases.
  	    if ( !super.onOptionsItemSelected( item ) )
  	    	onActionSelected( item.getItemId() ); 
  	    return true;
  	}

	public DummyMenu getMenu() {
		// Describes the single email action and its icon for the custom menu handling.
		DummyMenu m = new DummyMenu();
        m.addItem( R.id.email, 	R.mipmap.ic_action_email);
        return m;
	}

	public void unWindFromFragment(Fragment f) {
		// Not used
	}
	
	/**
	 * Decodes the photo on a worker thread, then shows it and hides the progress bar on the UI
	 * thread.
	 */
	class LoadPhotoTask extends AsyncTask<Uri, ProgressBar, Boolean> {
	    private PhotoView container = null;
	    ProgressBar pbar;
	    Bitmap bm;
	    public LoadPhotoTask(PhotoView container, ProgressBar pbar) {
			bm = null;
	        this.container = container;
	        this.pbar = pbar;
	    }
	 
	    @Override
	    protected Boolean doInBackground(Uri... p) {
	        BitmapFactory.Options bfo = new BitmapFactory.Options();
	        // decodeFile returns null if the file cannot be decoded, yet the result is still true.
	        bm = android.graphics.BitmapFactory.decodeFile(p[0].getPath(), bfo);
	        return true;
	    }
	 
	    @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        // Runs on the UI thread, so touching the views here is allowed.
	        if(container != null)
	            container.setImageBitmap(bm);
	        if (pbar != null)
	        {
	        	pbar.setVisibility(View.INVISIBLE);
	        }
	        // Drops the view references so a finished task no longer holds on to the fragment's
	        // views.
	        pbar = null;
	        container = null;
	    }
	}
}
