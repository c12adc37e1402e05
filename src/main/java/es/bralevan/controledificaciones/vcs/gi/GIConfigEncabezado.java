/*
 * Edits the report header settings (title, subtitle, one of three layouts and a logo image) that
 * are kept in the shared preferences file "ControlEdificaciones.main". onCreateView loads the
 * stored values through readPreferences, fills the fields and highlights the stored layout
 * thumbnail. Importing a logo takes two activity results: the picked image is copied to
 * logos/logo_raw.jpg, then UCrop crops it into logos/logo.jpg, and that path becomes logoData.
 * Nothing is written back until the accept button, which saves all four values and calls
 * popFragmentOnTab(2) on the host FrameAC.
 */
package es.bralevan.controledificaciones.vcs.gi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.yalantis.ucrop.UCrop;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;
import es.bralevan.controledificaciones.vcs.FrameAC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GIConfigEncabezado extends GSFragmentWithExtras {

	View the_view;
	EditText etTitulo, etSubtitulo;
	ImageView ivCabeceraCentrada, ivCabeceraIzquierda, ivCabeceraDoble, ivLogo;
	/**
	 * File path of the logo, null when none is stored; new crops change it only in memory until
	 * onAceptar saves it.
	 */
	String logoData;
	String titulo, subTitulo;
	/**
	 * Values 0, 1 and 2 match ivFormato_0, ivFormato_1 and ivFormato_2; any other stored value
	 * leaves no thumbnail highlighted.
	 */
	int headerType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		the_view = inflater.inflate(R.layout.form_conf_cabecera_informes, container, false);
		// Must run before the fields are filled, since setText and the highlight below read the
		// values it loads.
		readPreferences();

		etTitulo = (EditText)the_view.findViewById(R.id.etTitulo);
		etSubtitulo = (EditText)the_view.findViewById(R.id.etSubtitle);

		ivCabeceraCentrada = (ImageView)the_view.findViewById(R.id.ivFormato_0);
		ivCabeceraIzquierda = (ImageView)the_view.findViewById(R.id.ivFormato_1);
		ivCabeceraDoble = (ImageView)the_view.findViewById(R.id.ivFormato_2);
		ivLogo = (ImageView)the_view.findViewById(R.id.ivLogo);

		etTitulo.setText(titulo);
		etSubtitulo.setText(subTitulo);

		the_view.findViewById(R.id.btnAceptar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAceptar();
			}
		});

		the_view.findViewById(R.id.btnImportar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onImportar();
			}
		});

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only the two thumbnails that were not tapped are cleared, and the tapped one is
				// then greyed, so exactly one stays highlighted.
				if (v.getId() == R.id.ivFormato_0)
				{
					ivCabeceraIzquierda.setBackground(null);
					ivCabeceraDoble.setBackground(null);
					headerType = 0;
				}
				else
				if (v.getId() == R.id.ivFormato_1)
				{
					ivCabeceraCentrada.setBackground(null);
					ivCabeceraDoble.setBackground(null);
					headerType = 1;
				}
				else
				if (v.getId() == R.id.ivFormato_2)
				{
					ivCabeceraCentrada.setBackground(null);
					ivCabeceraIzquierda.setBackground(null);
					headerType = 2;
				}

				v.setBackgroundResource(R.color.colorGrisClaro);
			}
		};

		ivCabeceraCentrada.setOnClickListener(listener);
		ivCabeceraIzquierda.setOnClickListener(listener);
		ivCabeceraDoble.setOnClickListener(listener);

		// decodeFile returns null for a file that is gone or unreadable, so the logo view is then
		// left empty rather than failing.
		if (logoData != null)
		{
			Bitmap logo = BitmapFactory.decodeFile(logoData, new BitmapFactory.Options());
			ivLogo.setImageBitmap(logo);
		}

		ImageView selectedView = null;
		switch (headerType)
		{
			case 0: selectedView = (ImageView) the_view.findViewById(R.id.ivFormato_0); break;
			case 1: selectedView = (ImageView) the_view.findViewById(R.id.ivFormato_1); break;
			case 2: selectedView = (ImageView) the_view.findViewById(R.id.ivFormato_2); break;
		}

		if (selectedView != null)
			selectedView.setBackgroundResource(R.color.colorGrisClaro);

		return the_view;
	}

	void readPreferences()
	{
		App app = App.getInstance();
		SharedPreferences prefs = app.getSharedPreferences("ControlEdificaciones.main", App.MODE_PRIVATE);
		titulo = prefs.getString("report_header_title", "");
		subTitulo = prefs.getString("report_header_subtitle", "");
		logoData = prefs.getString("logo_data", null);
		headerType = prefs.getInt("report_header_type", 0);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	String validateForm() {
		return null;
	}

	boolean onAceptar()
	{

		App app = App.getInstance();
		SharedPreferences prefs = app.getSharedPreferences("ControlEdificaciones.main", App.MODE_PRIVATE);

		// Takes the typed text at this moment, so edits are only kept when accepted; apply writes
		// to disk in the background.
		prefs.edit()
			.putString("report_header_title", etTitulo.getText().toString())
			.putString("report_header_subtitle", etSubtitulo.getText().toString())
			.putString("logo_data", logoData)
			.putInt("report_header_type", headerType)
			.apply();

		((FrameAC) getActivity()).popFragmentOnTab(2);
		return false;
	}

	/**
	 * Compared with UCrop.REQUEST_CROP in onActivityResult to tell the picker's result from the
	 * cropper's.
	 */
	final int REQUEST_PICK_PHOTO = 101;

	void onImportar()
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/jpeg");
		startActivityForResult(Intent.createChooser(intent, "Seleccione una imagen"), REQUEST_PICK_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled picker or crop, returns with
		// nothing changed.
		switch (resultCode)
		{
			case Activity.RESULT_OK: break;
			default: return;
		}

		if (requestCode == UCrop.REQUEST_CROP) {
			final Uri resultUri = UCrop.getOutput(data);

			// The crop output is logos/logo.jpg, so each new crop overwrites the previous logo
			// file at the same path.
			logoData = resultUri.getPath();
			
			Bitmap logo = BitmapFactory.decodeFile(logoData, new BitmapFactory.Options());
			ivLogo.setImageBitmap(logo);
		}
		// copies the picked image and opens the cropper on it
		if (requestCode == REQUEST_PICK_PHOTO) {
			StorageManager sm = StorageManager.getManager();
			// The directory must exist before FileOutputStream can create logo_raw.jpg inside it.
			sm.createDirectoryIfNotExists("logos", true);

			Uri imageUri = data.getData();

			File fileFrom = sm.getFullFile("logos", "logo_raw.jpg");
			try (InputStream inputStream = getActivity().getContentResolver().openInputStream(imageUri);
				 FileOutputStream fileOutputStream = new FileOutputStream(fileFrom))
			{

				int read = 0;
				final int bufferSize = 4 * 1024;
				byte[] buffers = new byte[bufferSize];

				// read returns -1 at end of stream; copying 4 KB at a time keeps memory flat for
				// large photos.
				while ((read = inputStream.read(buffers)) > 0) {
					fileOutputStream.write(buffers, 0, read);
				}
			}
			catch (IOException ex)
			{
				// The cropper is not started on a missing or partly copied file.
				Utils.showErrorPopup(getActivity(), "No se ha podido copiar la imagen seleccionada");
				return;
			}

			File fileTo = sm.getFullFile("logos", "logo.jpg");

			// Layout 0 gives a 7:7 square of at most 700x700; layouts 1 and 2 give a 7:1 strip of
			// at most 700x100.
			UCrop.of(Uri.fromFile(fileFrom), Uri.fromFile(fileTo))
					.withAspectRatio(7f, headerType == 0 ? 7f : 1f)
					.withMaxResultSize(700, headerType == 0 ? 700 : 100)
					.start(getActivity(), this);
		}
	}
}
