/*
 * Holds the options and progress handling shared by report creators: the flags that choose which
 * content goes in the report, the zip file name, and a progress bar. The bar is updated through
 * the owner view's message queue, so calls from any thread take effect on the UI thread. It also
 * copies single stored files into an open ZipOutputStream as separate entries.
 */
package es.bralevan.controledificaciones.vcs.gi;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import es.bralevan.controledificaciones.RunnableWithParam;
import es.bralevan.controledificaciones.StorageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ReportCreatorBase implements ReportCreator
{
    String zipFileName;
    View owner_view;
    ProgressBar pbar;
    /**
     * These flags are boxed, so each may be null exactly as passed to the constructor.
     */
    Boolean conVacios,conNotasTexto,conNotasVoz,conFotos,conRecibidos,conCustomHeader;
    /**
     * Offset added to every progress step, so an offset of 40 and a step of 15 show 55.
     */
    int initialProgress=0;

    public ReportCreatorBase(   View o,
                                ProgressBar pBar,
                                String zip,
                                Boolean vacios,
                                Boolean notasTexto,
                                Boolean notasVoz,
                                Boolean fotos,
                                Boolean recibidos,
                                Boolean customHeader
                            )
    {
        this.conVacios=vacios;
        this.conNotasTexto=notasTexto;
        this.conNotasVoz=notasVoz;
        this.conFotos=fotos;
        this.conRecibidos=recibidos;
        this.conCustomHeader=customHeader;
        this.owner_view=o;
        this.pbar=pBar;
        this.zipFileName=zip;
    }

    void asyncSendProgeress(View o,final int step)
    {
        // View.post runs the update on the UI thread, so this may be called from a worker thread;
        // the step reaches run through the RunnableWithParam constructor.
        o.post(new RunnableWithParam(step)
        {
            @Override
            public void run()
            {
                pbar.setProgress(initialProgress+value);
            }
        });
    }

    void zipFile(ZipOutputStream zip,String fname)
    {
        // A null stream means the file was not opened, and no entry is added and nothing is
        // reported.
        FileInputStream fileInputStream=StorageManager.getManager().openFileForReading(null,fname);
        if(fileInputStream!=null)
        {
            // The entry takes only the last name component. Two files with the same final name in
            // different folders would give a duplicate entry, which ZipOutputStream rejects with a
            // ZipException that is logged below.
            ZipEntry zipEntry=new ZipEntry(StorageManager.getLastNameComponent(fname));
            try
            {
                zip.putNextEntry(zipEntry);
            }
            catch (IOException e)
            {
                Log.d("CtlEdf","Error escribiendo zipentry de "+fname,e);
                // The input is closed here because this early return skips the finally block
                // further down.
                try{fileInputStream.close();}catch(IOException ce){}
                return;
            }
            // 1 MiB copy buffer.
            byte[] buffer=new byte[1024*1024];
            int length;
            try
            {
                while((length=fileInputStream.read(buffer))>0)
                {
                    zip.write(buffer,0,length);
                }
                zip.closeEntry();
            }
            catch(IOException e)
            {
                Log.d("CtlEdf","Error leyendo "+fname+" o escribiendo al zip",e);
                // The finally block still closes the input file when this return is taken.
                return;
            }
            finally
            {
                try{fileInputStream.close();}catch(IOException e){}
            }
        }
    }
}
