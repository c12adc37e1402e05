/*
 * Resolves and manages app files under one base directory: the app's external files directory, or
 * its internal files directory when the external one is unavailable. The base is fixed when the
 * single shared instance is first built. getFullFile turns a prefix and a name into a File under
 * that base, and the exists, open and fullLocalPath helpers build on it. MediaType maps each media
 * kind to a local subfolder and a remote folder name, which the dropboxPathFor methods place under
 * a slug of the work's name.
 */
package es.bralevan.controledificaciones;

import android.os.Environment;
import android.util.Log;

import es.bralevan.controledificaciones.model.dao.obra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class StorageManager {
	private static StorageManager the_manager = null;
	private File dirBase;
	
	/**
	 * Builds the instance on the first call, so App.getInstance() must already return a live
	 * application before any storage call.
	 */
	public static StorageManager getManager() {
		if(the_manager == null)
			the_manager = new StorageManager();
		
		return the_manager;
	}
	
	private StorageManager() {
		dirBase = App.getInstance().getApplicationContext()
				.getExternalFilesDir(null);
		if(dirBase == null)
			dirBase = App.getInstance().getApplicationContext().getFilesDir();
		if(dirBase.exists() == false) dirBase.mkdir();
	}
	
	/**
	 * With fromBase false the folder goes under the shared external storage root instead of the
	 * app base. The mkdirs result is ignored, so the returned File may not exist.
	 */
	public File createDirectoryIfNotExists(String desired_location, boolean fromBase)
	{
		File newDir;
		if(fromBase)
			newDir = new File(dirBase, desired_location);
		else //From external storage
			newDir = new File(Environment.getExternalStorageDirectory(), desired_location);
		
		if(newDir.exists() == false)
			newDir.mkdirs();
		return newDir;
	}
	
	/**
	 * The path is used as given: absolute, or relative to the process working directory rather
	 * than the app base.
	 */
	public File createDirectoryIfNotExists(String desired_location)
	{
		File newDir = new File(desired_location);
		
		if(newDir.exists() == false)
			newDir.mkdirs();
		return newDir;
	}
	
	public File getFullFile(MediaType type, String fileUrl)
	{
		String localPrefix = MediaType.localPrefix(type);
		return getFullFile(localPrefix, fileUrl);
	}
	
	/**
	 * With no prefix, a name starting with "/" is taken as absolute and any other name hangs off
	 * the base. With a prefix the name goes under base/prefix, so "fotos" and "a.jpg" give
	 * base/fotos/a.jpg.
	 */
	public File getFullFile(String prefix, String fileUrl)
	{
		File file;
		File localDir;
		if(prefix == null) {
			if(fileUrl.startsWith("/"))
				file = new File(fileUrl);
			else
				file = new File(dirBase, fileUrl);
			return file;
		}
		localDir = new File(dirBase, prefix);
	
		file = new File(localDir, fileUrl);
		
		return file;
	}
	
	public boolean fileExists(String prefix, String fileUrl){
		return getFullFile(prefix, fileUrl).exists();
	}
	

	/**
	 * A null prefix lets an absolute path pass through getFullFile unchanged; the backup helpers
	 * in Utils write this way.
	 */
	public FileOutputStream openFileForWritting(String localFilePath){
		return openFileForWritting((String)null, localFilePath);
	}
	
	public FileOutputStream openFileForWritting(MediaType type, String localFilePath){
		String localPrefix = MediaType.localPrefix(type);
		return openFileForWritting(localPrefix, localFilePath);
	}
	/**
	 * Returns null instead of throwing when the file can't be created, so callers must check for
	 * null and close the stream they receive.
	 */
	public FileOutputStream openFileForWritting(String localDirectory, String localFilePath){
		FileOutputStream stream;
		
		try {
			stream = new FileOutputStream(getFullFile(localDirectory, localFilePath));
		} catch (FileNotFoundException e) {
			Log.d("CtlEdf", "S; Error creando fichero para escritura", e);
			stream = null;
		}
		
		return stream;
	}
	/**
	 * Unlike getFullFile, a null prefix opens localFilePath directly, so a relative path resolves
	 * against the working directory, not the base. A missing file gives null.
	 */
	public FileInputStream openFileForReading(String localDirectoryPrefix, String localFilePath) {
		File f = null;
		FileInputStream ret = null;
		try {
			if(localDirectoryPrefix != null)
				f = getFullFile(localDirectoryPrefix, localFilePath);
			if(f!= null)
				ret = new FileInputStream(f);
			else { //Ruta absoluta
				ret = new FileInputStream(localFilePath);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			ret = null;
		}
		return ret;
	}
	
	public boolean deleteFile(String prefix, String filename) {
		File dir = new File(dirBase, prefix);
		File file = new File(dir, filename);
		return file.delete();
	}
	
	/**
	 * Only direct entries are deleted, and File.delete fails on a non-empty subfolder, so any
	 * subfolder makes the result false. After the first failure the short-circuit skips further
	 * deletes. A missing folder returns false because list() gives null.
	 */
	public boolean deleteDirectory(String prefix) {
		File dir = new File(dirBase, prefix);
		String[] children = dir.list();
		if(children == null)
			return false;
		boolean error = false;
		for (int i = 0; i < children.length; i++)
		{
			File child = new File(dir, children[i]);
			if((!error) && child.delete())
				error = false;
			else error = true;
		}
		// El directorio debe estar vacío para poder ser borrado
		if(!error && dir.delete())
			return true;
		return false;
	}
	
	/**
	 * "a/b/c.jpg" gives "c.jpg", and "a/b/" gives "b" because split drops trailing empty pieces.
	 * "/" alone splits to an empty array and throws ArrayIndexOutOfBoundsException.
	 */
	public static String getLastNameComponent(String fullPath) {
		String [] components = fullPath.split("/");
		return components[components.length-1];
	}

	/**
	 * When the lowest bit of model.flags is set the file goes into a media subfolder: "Casa Norte"
	 * and "a.jpg" give "casa-norte/fotos/a.jpg", otherwise "casa-norte/a.jpg". The next three
	 * methods apply the same rule.
	 */
	public String dropboxPathForPhoto(obra model, String filename)
	{
		String res;
		if((model.flags & 1) != 0) {
			res = String.format("%s/%s/%s", Utils.toSlug(model.nombre), MediaType.dropboxPrefix(MediaType.MEDIA_FOTO), filename);
		}
		else res = String.format("%s/%s", Utils.toSlug(model.nombre), filename);
		return res;
	}

	public String dropboxPathForRecording(obra model, String filename)
	{
		String res;
		if((model.flags & 1) != 0) {
			res = String.format("%s/%s/%s", Utils.toSlug(model.nombre), MediaType.dropboxPrefix(MediaType.MEDIA_AUDIO), filename);
		}
		else res = String.format("%s/%s", Utils.toSlug(model.nombre), filename);
		return res;
	}

	public String dropboxPathForRecibido(obra model, String filename)
	{
		String res;
		if((model.flags & 1) != 0) {
			res = String.format("%s/%s/%s", Utils.toSlug(model.nombre), MediaType.dropboxPrefix(MediaType.MEDIA_RECIBIDO), filename);
		}
		else res = String.format("%s/%s", Utils.toSlug(model.nombre), filename);
		return res;
	}

	public String dropboxPathForDocumento(obra model, String filename)
	{
		String res;
		if((model.flags & 1) != 0) {
			res = String.format("%s/%s/%s", Utils.toSlug(model.nombre), MediaType.dropboxPrefix(MediaType.MEDIA_DOCUMENTO), filename);
		}
		else res = String.format("%s/%s", Utils.toSlug(model.nombre), filename);
		return res;
	}
	/**
	 * The model is not used; the path depends only on the type's local folder and the file name,
	 * as in the next three methods.
	 */
	public String fullLocalPathForPhoto(obra model, String file) {
		String prefix = MediaType.localPrefix(MediaType.MEDIA_FOTO);
		return getFullFile(prefix, file).toString();
	}
	public String fullLocalPathForRecording(obra o, String file) {
		String prefix = MediaType.localPrefix(MediaType.MEDIA_AUDIO);
		return getFullFile(prefix, file).toString();
	}
	public String fullLocalPathForDocumento(obra o, String file) {
		String prefix = MediaType.localPrefix(MediaType.MEDIA_DOCUMENTO);
		return getFullFile(prefix, file).toString();
	}
	public String fullLocalPathForRecibido(obra o, String file) {
		String prefix = MediaType.localPrefix(MediaType.MEDIA_RECIBIDO);
		return getFullFile(prefix, file).toString();
	}

	/**
	 * DOCUMENTO and RECIBIDO share the local folder "documentos" but get different remote folders.
	 * A null type makes either switch throw NullPointerException, and no current constant reaches
	 * the "" fallback.
	 */
	public enum MediaType {
		MEDIA_AUDIO, MEDIA_FOTO, MEDIA_DOCUMENTO, MEDIA_RECIBIDO;
		
		public static String localPrefix(MediaType type) {
			switch(type) {
			case MEDIA_AUDIO: return "audio";
			case MEDIA_FOTO: return "fotos";
			case MEDIA_DOCUMENTO: return "documentos";
			case MEDIA_RECIBIDO: return "documentos";
			}
			return "";
		}
		
		public static String dropboxPrefix(MediaType type) {
			switch(type) {
			case MEDIA_AUDIO: return "audio";
			case MEDIA_FOTO: return "fotos";
			case MEDIA_DOCUMENTO: return "registro";
			case MEDIA_RECIBIDO: return "control_recepcion";
			}
			return "";
		}
		
	}
}
