package com.cyrovia.finderapps;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Diálogo plano para ese de carga tipo "Espere un momento..."
 * Se empieza a auto-destruir pasado el tiempo especificado.
 * 
 */
public class DialogoEspera extends ProgressDialog {
	/** destrucción tras 15 segundos */
	private final static int DURACION_ESTANDAR = 15 *1000 /*ms*/; 
	/**
	 * 120 s, that is, two minutes.
	 */
	public final static int DURACION_LARGA = 120 * 1000 /*ms*/;
	
	/** Destruir el diálogo tras estos milisegundos pasados.*/
	private int duracion;
	
    /**
     * Crear el diálogo con un time-out de 15 segundos.
     * @param context
     */
    public DialogoEspera( Context context ) {
    	this( context, DURACION_ESTANDAR );
    }
	
    /**
     * 
     * @param context
     * @param duracion milisegundos hasta cerrar el diálogo
     */
    public DialogoEspera( Context context, int duracion ) {
    	super(context);
    	
    	// The dialog cannot be cancelled, so only the timer or the caller closes it.
    	setCancelable( false );
    	setTitle("");
    	setMessage("");
    	setProgressStyle( ProgressDialog.STYLE_SPINNER );
    	this.duracion = duracion;
    }
    
    /**
     * Mostrarse y destruirse pasado el tiempo.
     */
    @Override
    public void show(){
    	super.show();
    	
    	// Each show() starts a new Timer whose task runs on the Timer's own thread, not the UI
    	// thread. The task is never cancelled, so dismiss is still called later even if the dialog
    	// was already closed; the Timer is cancelled after it, which ends its thread.
    	final Timer temporizador = new Timer();
    	temporizador.schedule( 
    			new TimerTask(){
    				@Override
    				public void run() {
    					dismiss();
    					temporizador.cancel();
    				}
    			},
    			duracion);
    	// ProgressDialog sets up its own content while it is being shown, so a view set before
    	// show() would be replaced.
    	setContentView( R.layout.loader );	//debe ir al final
    }
}
