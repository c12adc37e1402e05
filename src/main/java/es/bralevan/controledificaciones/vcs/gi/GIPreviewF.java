/*
 * Shows an HTML report in a WebView and lets the user email its zip package. onCreateView reads
 * the arguments, loads the obra row and extracts the zip into the "tmpdir" storage directory.
 * onViewCreated then configures the WebView with a client that serves the page from the html
 * argument and answers resource requests from device storage or from the extracted files. Because
 * that interceptor reads html and tmpdir, the extraction in onCreateView has to finish before
 * onViewCreated loads the page. onDestroyView deletes the extracted directory, and the email
 * action sends the zip as an attachment to the recipients.
 */
package es.bralevan.controledificaciones.vcs.gi;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GIPreviewF extends GSFragmentWithExtras implements CustomMenuHandler
{
    /**
     * Full report markup, returned for every .html request whatever URL was asked for.
     */
    String html;
    View the_view;
    /**
     * zip is the report package path; fname is its file name without extension and becomes the
     * page name in the URL that gets loaded.
     */
    String zip,fname;
    obra obra;
    long idObra;
    ArrayList<String> destinatarios;
    /**
     * Directory returned by decompressZipFile, or null when extraction failed.
     */
    File tmpdir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        html=getArguments().getString("html");
        zip=getArguments().getString("zip");
        // Strips the folder and the extension, so /x/informe_12.zip gives informe_12. The name
        // must contain a dot, because lastIndexOf would return -1 and substring would throw.
        fname=new File(zip).getName();
        fname=fname.substring(0,fname.lastIndexOf('.'));
        idObra=getArguments().getLong("idObra");
        destinatarios=getArguments().getStringArrayList("destinatarios");

        DbManager m = App.getInstance().getDbManager();
        obra = (obra)basedao.load(m, m.getNewGenericTableAdapter("tbObra", false), idObra);

        the_view=inflater.inflate(R.layout.web_preview, container, false);
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        // Extraction runs synchronously before the view is returned, so tmpdir is already set when
        // onViewCreated installs the interceptor.
        tmpdir=decompressZipFile(zip,"tmpdir");

        return the_view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes the directory extracted in onCreateView, using the same fixed name that was
        // passed to decompressZipFile.
        cleanupTmpdir("tmpdir");
    }

    /**
     * Copies each zip entry into the storage subdirectory subDir through a 1 KiB buffer and
     * returns that directory. It returns null if any read or write throws IOException, and files
     * written before the failure stay on disk. No parent folders are created, so an entry inside a
     * folder that does not yet exist raises IOException and ends the extraction with null.
     */
    public File decompressZipFile(String zipFile,String subDir)
    {
        int size;
        byte[] buffer = new byte[1024];

        File d = StorageManager.getManager().createDirectoryIfNotExists(subDir,true);

        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try
        {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze = zis.getNextEntry();

            while (ze != null)
            {
                Log.d("ZIP",ze.getName());
                File destFile = new File(d,ze.getName());
                // entries that would land outside the target dir are skipped
                if (d == null || destFile.getCanonicalPath().startsWith(d.getCanonicalPath() + File.separator))
                {
                    fout = new FileOutputStream(destFile);
                    // Reads the current entry until read returns -1 at its end; getNextEntry then
                    // moves on to the next entry.
                    while ((size = zis.read(buffer)) > 0)
                        fout.write(buffer, 0, size);
                    fout.close();
                }
                ze = zis.getNextEntry();
            }

            zis.closeEntry();
            zis.close();

        }
        catch(IOException ex)
        {
            try {if (fout != null) fout.close();} catch (IOException e) {}
            try {if (zis != null) zis.close();} catch (IOException e) {}
            // A null return tells the caller the extraction did not complete.
            d=null;
        }
        return d;
    }

    // This method will remove temp dir
    public void cleanupTmpdir(String tmpdirName)
    {
        // Delegates to StorageManager with the directory name, the same one decompressZipFile
        // received.
        StorageManager.getManager().deleteDirectory(tmpdirName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A wide viewport with overview mode first fits the page to the screen width, and the zoom
        // controls let the user enlarge it; JavaScript is enabled for the loaded page.
        WebView w = the_view.findViewById(R.id.webView);
        w.getSettings().setBuiltInZoomControls(true);
        w.getSettings().setSupportZoom(true);
        w.getSettings().setUseWideViewPort(true);
        w.getSettings().setLoadWithOverviewMode(true);
        w.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        w.getSettings().setJavaScriptEnabled(true);

        // The following provides the responses to fetch assets within the html content dirs ...
        w.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Returning true cancels every navigation, so link clicks never take the WebView
                // away from the report.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                Uri uri=request.getUrl();
                // Resources are matched by the last path segment only, so the host and any folders
                // in the request URL are ignored.
                String fn=uri.getLastPathSegment();
                // Every name ending in .html, including the page loaded below, is answered with
                // the html argument. getBytes uses the platform default charset, which is UTF-8 on
                // Android.
                if (fn.endsWith(".html"))
                {
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(html.getBytes()));
                }

                // else we load a resource from the expanded zip ...
                File possibleExtraction=new File(tmpdir,fn);
                File possibleFile=null;

                try
                {
                    // Names of three characters or fewer are not looked up and fall through to a
                    // null response.
                    if (fn.length() > 3)
                    {
                        // Builds a two-level path from the first two characters, so ab12.jpg
                        // becomes a/b/ab12.jpg.
                        String resourceName = fn.substring(0, 1) + "/" + fn.substring(1, 2) + "/" + fn;
                        String mime = null;
                        String enc = null;

                        // first search in the device ...
                        if (fn.equals("logo.jpg"))
                        {
                            // logo.jpg is read from the logos directory, other .jpg files from
                            // fotos/ and .pdf files from documentos/ under the two-level path. Any
                            // other type leaves possibleFile and mime null.
                            possibleFile=StorageManager.getManager().getFullFile("logos", "logo.jpg");
                            mime="image/jpeg";
                        }
                        else if (resourceName.endsWith(".jpg"))
                        {
                            possibleFile=StorageManager.getManager().getFullFile((String) null, "fotos/" + resourceName);
                            mime="image/jpeg";
                        }
                        else if (resourceName.endsWith(".pdf"))
                        {
                            possibleFile=StorageManager.getManager().getFullFile((String) null, "documentos/" + resourceName);
                            mime="application/pdf";
                        }

                        // Files on the device take precedence over the copies extracted from the
                        // zip. When neither exists, returning null lets the WebView fetch the URL
                        // itself.
                        if(possibleFile!=null && possibleFile.exists())
                        {
                            return new WebResourceResponse(mime, enc, new FileInputStream(possibleFile));
                        }
                        // Types not listed above are served from the extracted copy with a null
                        // MIME type.
                        if(possibleExtraction.exists())
                        {
                            return new WebResourceResponse(mime, enc, new FileInputStream(possibleExtraction));
                        }
                    }
                }
                catch(FileNotFoundException x)
                {
                    // A file that disappears between exists() and being opened is logged and
                    // treated as missing.
                    Log.d("GIPRV","Not found "+x);
                }
                return null;
            }
        });

        // The interceptor answers this .html request from the html field, so the page content
        // never comes from this host; fname only makes the page name match the zip's base name.
        w.loadUrl("https://dummy.net/"+fname+".html");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.email,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items the superclass does not consume go to onActionSelected, and every item is reported
        // as handled.
        if (!super.onOptionsItemSelected(item))
            onActionSelected(item.getItemId());
        return true;
    }

    public DummyMenu getMenu()
    {
        DummyMenu tmp=new DummyMenu();
        tmp.addItem(R.id.email,    R.mipmap.ic_action_email);
        return tmp;
    }

    /**
     * Same email flow as in the PDF preview: only R.id.email does anything, and the method always
     * returns false.
     */
    public boolean onActionSelected(int itemId)
    {
        // respond to menu item selection
        if (itemId == R.id.email)
        {
            StorageManager.getManager();

            // Vamos a enviar el fichero por email ...
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setType("plain/text");

            // destinatarios must be non-null; the presized array is filled by toArray and becomes
            // the To: list.
            String[] destStrs = new String[destinatarios.size()];
            sendIntent.putExtra(Intent.EXTRA_EMAIL, destinatarios.toArray(destStrs) );

            sendIntent.putExtra(
                                Intent.EXTRA_SUBJECT,
                                "Control de edificaciones - Informe de control de \""+obra.nombre + "\"");

            sendIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                "Se adjunta a continuación el informe de control de la obra:\n\n"
                                                                       +obra.nombre     + "\n"
                                                                       +obra.direccion  + "\n"
                                                                       +obra.info       + "\n");
            // getUriForFile throws IllegalArgumentException when the zip lies outside the paths
            // configured for this authority. The read grant below lets the chosen app open the
            // URI.
            Uri zipuri=FileProvider.getUriForFile(getActivity(), "es.bralevan.controledificaciones", new File(zip));

            sendIntent.putExtra(Intent.EXTRA_STREAM, zipuri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "Compartir mediante ..."));
        }
        return false;
    }

    public void unWindFromFragment(Fragment f)
    {
    }
}
