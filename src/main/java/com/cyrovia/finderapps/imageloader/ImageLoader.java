/*
 * Loads images for list rows off the UI thread and keeps the results in a memory cache.
 * DisplayImage takes a dot-separated key of the form origin.type.id. It shows a fixed drawable for
 * two resource types, serves cached bitmaps directly and otherwise queues a PhotosLoader on a
 * five-thread pool. The loader reads the resource from LocalProviderRecurso, calls
 * GlobalProviderRecurso.descargaRecurso when there is no usable image and the device is online,
 * and posts a BitmapDisplayer to the view's activity. The imageViews map holds the latest key
 * requested for each view, and each stage checks it so a recycled view never shows an older
 * request's bitmap.
 */
package com.cyrovia.finderapps.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.cyrovia.finderapps.FragmentControlActivity;
import com.cyrovia.finderapps.GlobalProviderRecurso;
import com.cyrovia.finderapps.LocalProviderRecurso;
import com.cyrovia.finderapps.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    
    MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys let discarded views drop out of the map; it is synchronized because pool threads
     * read it while the UI thread writes it.
     */
    private Map<ImageView, String> imageViews =  Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    
    private ArrayList<String> listaUrlServidor = new ArrayList<String>();
    
    ExecutorService executorService; 
    private Context contexto;
  
    /**
     * Passed unchanged to LocalProviderRecurso.getRecursoImagen.
     */
    private float REQUIRED_SIZE;
    
    public ImageLoader(Context context, float requiered_size){
        executorService=Executors.newFixedThreadPool(5);
        REQUIRED_SIZE = requiered_size;
        
        //Asignamos el contexto
        contexto = context;
    }
    
    public void DisplayImage(String url, ImageView imageView)
    {
    	    	
        // Registering the key first makes imageViewReused discard any load still running for this
        // view's earlier key.
        imageViews.put(imageView, url);
        
        // Only keys whose first token is "recurso" are checked for the two placeholder types taken
        // from tipo_recurso entries 1 and 2.
        StringTokenizer token = new StringTokenizer(url, ".");
        String origen = token.nextToken();
        
        if(origen.equalsIgnoreCase("recurso"))
        {
        	String tipoRecurso = token.nextToken();
        	//Si es un recurso de tipo pdf
        	if(tipoRecurso.equalsIgnoreCase(contexto.getResources().getStringArray(R.array.tipo_recurso)[1]))
        	{
        		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		imageView.setImageResource(R.drawable.pdf);
        		return;
        	}
        	//Si es un recurso de tipo url
        	else if(tipoRecurso.equalsIgnoreCase(contexto.getResources().getStringArray(R.array.tipo_recurso)[2]))
        	{
        		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		imageView.setImageResource(R.drawable.url);
        		return;
        	}
        }
               
        
        // On a miss a background load is queued, and the view keeps whatever image it had until
        // BitmapDisplayer replaces it.
        Bitmap bitmap = memoryCache.get(url);
        if(bitmap != null)
        {
        	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(bitmap);
        }
        else
        {
            queuePhoto(url, imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        
    }
        
    private void queuePhoto(String url, ImageView imageView)
    {
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        executorService.submit(new PhotosLoader(p));
    }
    
    /**
     * Runs on a pool thread. It returns null for any origin other than "recurso", or when there is
     * still no image after descargaRecurso; offline, it returns the conexion_no_disponible bitmap
     * instead. The type token is skipped, so only the id decides what is loaded, and a non-numeric
     * id throws NumberFormatException.
     */
    private Bitmap getBitmap(String url) {
              
    	
    	Bitmap resultado = null;
        StringTokenizer token = new StringTokenizer(url, ".");
        String origen = token.nextToken();
        token.nextToken();
        String id  = token.nextToken();
        
        int idrecurso;
        
        //Si la imagen es local
        if(origen.equalsIgnoreCase("recurso"))
        {
        	idrecurso = Integer.valueOf(id);
        	//Si el recurso local tiene contenido
        	if (LocalProviderRecurso.tieneContenido(contexto, idrecurso))
        	{
        		//Obtenemos el contenido
        		resultado = LocalProviderRecurso.getRecursoImagen(false, 0, contexto, idrecurso, REQUIRED_SIZE, 0);
        		//Si el contenido es distinto de null
        		if(resultado != null)
        			return resultado;
        		else
        		{
        			//Si no hay conexión
            		if(!FragmentControlActivity.isOnline(contexto)){
            			return ((BitmapDrawable) contexto.getResources().getDrawable(R.drawable.conexion_no_disponible)).getBitmap();

                    
            		}
            		//Actualizamos el contenido
            		GlobalProviderRecurso.descargaRecurso(contexto, idrecurso);
            		//Recargamos el contenido
            		resultado = LocalProviderRecurso.getRecursoImagen(false, 0, contexto, idrecurso, REQUIRED_SIZE, 0);
            		//Si es distinto de null
            		if(resultado != null)
            			return resultado;
        		}
            	
            }
        	else
        	{	
        		//Si no hay conexión
        		if(!FragmentControlActivity.isOnline(contexto))
        			return ((BitmapDrawable) contexto.getResources().getDrawable(R.drawable.conexion_no_disponible)).getBitmap();

                //Actualizamos el contenido
        		GlobalProviderRecurso.descargaRecurso(contexto, idrecurso);
        		//Recargamos el contenido
        		resultado = LocalProviderRecurso.getRecursoImagen(false, 0, contexto, idrecurso, REQUIRED_SIZE, 0);
        		//Si es distinto de null
        		if(resultado != null)
        			return resultado;
        	}
        }
       
        return null;
            
    }

    //Task for the queue
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public PhotoToLoad(String u, ImageView i){
            url=u; 
            imageView=i;
        }
    }
    
    /**
     * Checks reuse before the slow load to skip the work, and again after it because the view may
     * have been rebound meanwhile. The result is cached even when it is null. The view's context
     * must be an Activity, because display is posted with runOnUiThread.
     */
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
            if(imageViewReused(photoToLoad))
                return;
            Bitmap bmp=getBitmap(photoToLoad.url);
            memoryCache.put(photoToLoad.url, bmp);
            if(imageViewReused(photoToLoad))
                return;
            BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
            Activity a=(Activity)photoToLoad.imageView.getContext();
            a.runOnUiThread(bd);
        }
    }
    
    /**
     * True when the view was removed or its latest key differs: a row bound to key A and then
     * rebound to key B makes a finished load of A return true.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad){
        String tag=imageViews.get(photoToLoad.imageView);
        return tag==null || !tag.equals(photoToLoad.url);
        
    }
    
    /**
     * The last reuse check runs on the UI thread just before the bitmap is set, and a null bitmap
     * leaves the view unchanged.
     */
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        public void run()
        {
             

            if(imageViewReused(photoToLoad))
            	return;

            //Si el bitmap es distinto de null
			if(bitmap != null)
			{
				photoToLoad.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				photoToLoad.imageView.setImageBitmap(bitmap);
				photoToLoad.imageView.setVisibility(View.VISIBLE);
			}
        }
    }


    /**
     * Stores null for the url and forgets the view, so imageViewReused drops any pending load for
     * that view.
     */
    public void removeFromCache(ImageView image, String url){
        memoryCache.put(url, null);
        imageViews.remove(image);
    }

    
    public void clearCache() {
        memoryCache.clear();
    }

   
    
}
