/*
 * Shows the legal notice PDF from the app assets, with a progress bar until it loads, and closes
 * when the accept button is tapped. onCreate binds the progress bar and the PDFView before it
 * calls display, which uses both fields. The load listener hides the bar once the document has
 * been read.
 */
package es.bralevan.controledificaciones.vcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import es.bralevan.controledificaciones.R;

public class LegalAC extends Activity
{
	PDFView pdfview;
	ProgressBar pbar;
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_legal);
		
		pbar=(ProgressBar)findViewById(R.id.progress);
		// PDF View
		pdfview=(PDFView)findViewById(R.id.pdfview);
		// Load the legal notice PDF from assets
		display ("AvisoLegal.pdf");
		// Botón aceptar
		findViewById(R.id.btnAceptar).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});		
	}

	void display(String assetFileName) {

        pbar.setVisibility(View.VISIBLE);
        // Vertical swipe scrolling, no double-tap zoom, opening at the first page, with
        // annotations not drawn and no password.
        pdfview.fromAsset(assetFileName).enableSwipe(true)
        .swipeHorizontal(false)
        .enableDoubletap(false)
        .defaultPage(0)
        .enableAnnotationRendering(false)
        .password(null)
        .onLoad(new OnLoadCompleteListener()
		        {
		          @Override
		          public void loadComplete(int nbPages)
		          {
		            // INVISIBLE hides the bar but keeps its space in the layout.
		            LegalAC.this.pbar.setVisibility(View.INVISIBLE);
		          }
		        }).load();
    }
}
