/*
 * A compound view that wraps an EditText with a formatting menu, and every style it applies covers
 * the whole text rather than a selection. Tapping the config icon opens a QuickAction menu that is
 * built on the first tap. The ids of its items drive onItemClick, which toggles bold, italic,
 * underline and alignment spans directly, or opens TextSizeDialog or ColorPickerDialog. Those
 * dialogs call back into sizeChanged and colorChanged on this object. An HTML item switches the
 * field between styled text and raw markup, and the remaining setters forward to the inner
 * EditText.
 */
package net.syvivia;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovia.finderapps.R;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class RichTextEditor extends RelativeLayout 
							implements ColorPickerDialog.OnColorChangedListener,
							TextSizeDialog.OnSizeChangedListener
{
	private Context contexto;
	private Window window;
	private Dialog dialogoEditor= null;
    
	public EditText content;
	public ImageView configTexto;
	/**
	 * Null until the first tap on configTexto; after that the same menu is reused.
	 */
	QuickAction toolbarDialog;
    
	ActionItem accionNegritaItem;
	ActionItem accionItalicaItem;
	ActionItem accionSubrayadoItem;
	ActionItem accionTamanoItem;
	ActionItem accionColorItem;
	ActionItem accionIzquierdaItem;
	ActionItem accionCentroItem;
	ActionItem accionDerechaItem;
	ActionItem accionHtmlItem;
	
	/**
	 * These come back as actionId in onItemClick and are tested by separate ifs, so each must be
	 * distinct.
	 */
	private static final int ID_ACCION_NEGRITA=1;
	private static final int ID_ACCION_ITALICA=2;
	private static final int ID_ACCION_SUBRAYADO=3;
	private static final int ID_ACCION_TAMANO=4;
	private static final int ID_ACCION_COLOR=5;
	private static final int ID_ACCION_IZQUIERDA=6;
	private static final int ID_ACCION_CENTRO=7;
	private static final int ID_ACCION_DERECHA=8;
	private static final int ID_ACCION_HTML=9;
	
	/**
	 * True while content holds the raw markup made by Html.toHtml; flips on each HTML tap.
	 */
	boolean showHtml=false;

	int styleStart=-1;
	int cursorLoc=0;

	/**
	 * Both constructors must run init, because every setter below dereferences content or
	 * configTexto.
	 */
	public RichTextEditor(Context context, AttributeSet attrs) {

		super(context, attrs);
		init(context);	
	}
	
	public RichTextEditor(Context context) {
		super(context);

		init(context);
	}
	
	private void init(Context context) {
		this.contexto = context;
		
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// With attachToRoot true, the inflated views become children of this layout, which is why
		// findViewById on this finds them next.
		li.inflate(R.layout.richtexteditor, this, true);
		
		content = (EditText) findViewById(R.id.content);
		
		//Para evitar que se abra el teclado por defecto
		content.setFocusable(false);
		content.setClickable(true);
		
		configTexto = (ImageView) findViewById(R.id.config);
		
		//Creamos los items para la barra de configuración de texto (toolbar)
		accionNegritaItem = new ActionItem(ID_ACCION_NEGRITA," ",getResources().getDrawable(R.drawable.config_texto_negrita));
		accionItalicaItem = new ActionItem(ID_ACCION_ITALICA," ",getResources().getDrawable(R.drawable.config_texto_italica));
		accionSubrayadoItem = new ActionItem(ID_ACCION_SUBRAYADO," ",getResources().getDrawable(R.drawable.config_texto_subrayado));
		accionTamanoItem = new ActionItem(ID_ACCION_TAMANO," ",getResources().getDrawable(R.drawable.config_texto_tamano));
		accionColorItem = new ActionItem(ID_ACCION_COLOR," ",getResources().getDrawable(R.drawable.config_texto_color));
		accionIzquierdaItem = new ActionItem(ID_ACCION_IZQUIERDA," ",getResources().getDrawable(R.drawable.config_texto_izquierda));
		accionCentroItem = new ActionItem(ID_ACCION_CENTRO," ",getResources().getDrawable(R.drawable.config_texto_centro));
		accionDerechaItem = new ActionItem(ID_ACCION_DERECHA," ",getResources().getDrawable(R.drawable.config_texto_derecha));
		accionHtmlItem = new ActionItem(ID_ACCION_HTML," HTML ",null);
		
		addListenersMain();
	}

	public EditText getEditor() {
		
		return content;
	}
	
	private void addListenersMain() {
		configTexto.setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Items and the click listener are added only on this first build, so later
					// taps reuse them and never register the listener twice.
					if(toolbarDialog == null)
					{
						toolbarDialog = new QuickAction(RichTextEditor.this.getContext());
					
						toolbarDialog.addActionItem(accionNegritaItem);
						toolbarDialog.addActionItem(accionItalicaItem);
						toolbarDialog.addActionItem(accionSubrayadoItem);
						toolbarDialog.addActionItem(accionTamanoItem);
						toolbarDialog.addActionItem(accionColorItem);
						toolbarDialog.addActionItem(accionIzquierdaItem);
						toolbarDialog.addActionItem(accionCentroItem);
						toolbarDialog.addActionItem(accionDerechaItem);
						toolbarDialog.addActionItem(accionHtmlItem);
					
						addListenersToolbar();
					}
					
					// The animation style and the anchor are set again on every tap; the popup is
					// anchored to the icon.
					toolbarDialog.setAnimStyle(3);
					toolbarDialog.show(configTexto);
				}
			}
		);
	}
		
	/**
	 * Called once, right after the items are added, from the lazy build in addListenersMain.
	 */
	private void addListenersToolbar() {
    	toolbarDialog.setOnActionItemClickListener(
	        new QuickAction.OnActionItemClickListener() {			
				public void onItemClick(QuickAction source, int pos, int actionId) {
					source.getActionItem(pos);
					
					//Aplicar negrita a todo el texto
					if (actionId == ID_ACCION_NEGRITA) {
						
						// The range is always the whole text: for "hola", 0 to 4.
						int selectionStart = 0;
						styleStart = selectionStart;
				        int selectionEnd = content.getText().length();

                    	if(selectionStart > selectionEnd){
                    		int temp = selectionEnd;
                    		selectionEnd = selectionStart;
                    		selectionStart = temp;
                    	}
	                    	
					    // Solo si hay texto
	                    if(selectionEnd > selectionStart){

	                    	Spannable str = content.getText();
	                    	// getSpans returns every bold-capable span overlapping the range. If
	                    	// any is plain BOLD, all such spans are removed and none is added;
	                    	// otherwise one bold span covers everything. Example: with only "ho"
	                    	// of "hola" bold, a tap leaves "hola" plain, and a second tap bolds
	                    	// all four letters.
	                    	StyleSpan[] ss = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);

	                    	boolean delete = false;
	                    	for(int i = 0; i < ss.length; i++){
	                    		// Only an exact BOLD style matches; a BOLD_ITALIC span is neither
	                    		// removed nor counted.
	                    		if(ss[i].getStyle() == android.graphics.Typeface.BOLD){
	                    			str.removeSpan(ss[i]);
	                    			delete = true;
	                    		}
	                    	}
	                    	if(!delete)
	                    		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					    }
					}
					
					//Aplicar italica a todo el texto
					if (actionId == ID_ACCION_ITALICA) {
						
						int selectionStart = 0;
						styleStart = selectionStart;
				        int selectionEnd = content.getText().length();

                    	if(selectionStart > selectionEnd){
                    		int temp = selectionEnd;
                    		selectionEnd = selectionStart;
                    		selectionStart = temp;
                    	}
	                    	
					    // Solo si hay texto
	                    if(selectionEnd > selectionStart){

	                    	Spannable str = content.getText();
	                    	StyleSpan[] ss = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);

	                    	boolean delete = false;
	                    	for(int i = 0; i < ss.length; i++){
	                    		// Same toggle as bold, keyed on ITALIC.
	                    		if(ss[i].getStyle() == android.graphics.Typeface.ITALIC){
	                    			str.removeSpan(ss[i]);
	                    			delete = true;
	                    		}
	                    	}
	                    	if(!delete)
	                    		str.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					    }	
					}

					//Aplicar subrayado a todo el texto
					if (actionId == ID_ACCION_SUBRAYADO) {
						
						int selectionStart = 0;
						styleStart = selectionStart;
				        int selectionEnd = content.getText().length();

                    	if(selectionStart > selectionEnd){
                    		int temp = selectionEnd;
                    		selectionEnd = selectionStart;
                    		selectionStart = temp;
                    	}
	                    	
					    // Solo si hay texto
	                    if(selectionEnd > selectionStart){

	                    	Spannable str = content.getText();
	                    	UnderlineSpan[] ss = str.getSpans(selectionStart, selectionEnd, UnderlineSpan.class);

	                    	boolean delete = false;
	                    	// Every underline span counts, with no style check, so any underline
	                    	// anywhere turns the tap into a removal.
	                    	for(int i = 0; i < ss.length; i++){
	                    		str.removeSpan(ss[i]);
	                    		delete = true;
	                    	}
	                    	if(!delete)
	                    		str.setSpan(new UnderlineSpan(), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					    }	
					}
					
					// Cambiar tamaño del texto
					if (actionId == ID_ACCION_TAMANO) {
						
						// The chosen size comes back through sizeChanged on this editor.
						TextSizeDialog sizeDlg = new TextSizeDialog(getContext(), RichTextEditor.this);
						sizeDlg.show();
					}
					
					// Cambiar color del texto
					if (actionId == ID_ACCION_COLOR) {
						
						// The chosen colour comes back through colorChanged on this editor.
						ColorPickerDialog colorDlg = new ColorPickerDialog(getContext(),RichTextEditor.this, 0);
						colorDlg.show();
					}
					
					// Alinear el texto al centro
					if (actionId == ID_ACCION_CENTRO) {
						
						int selectionStart = 0;
						styleStart = selectionStart;
				        int selectionEnd = content.getText().length();

				        if(selectionEnd > selectionStart){
					        
					        Spannable str = content.getText();
					        // Every alignment span is removed, whatever its alignment, and delete
					        // is set only when one already had the requested alignment. From
					        // left-aligned, a centre tap swaps left for centre; a second centre
					        // tap removes it and leaves no alignment span.
					        ParagraphStyle[] ss = str.getSpans(selectionStart,selectionEnd,ParagraphStyle.class);
					        boolean delete = false;
					        
					        for(int i=0;i<ss.length;i++){													
						        if(ss[i] instanceof AlignmentSpan){
						    
						        	Layout.Alignment align = ((AlignmentSpan)ss[i]).getAlignment();
							      
						        	str.removeSpan(ss[i]);	
						        	// Solo si el alineamiento actual es diferente del que se quiere aplicar
						        	if(align == Layout.Alignment.ALIGN_CENTER){
						        		delete = true;
						        	}
						        }
					        }
				        	if(!delete)
						    	str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), selectionStart, selectionEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				        }
					}
					
					// Alinear el texto a la izquierda
					if (actionId == ID_ACCION_IZQUIERDA) {
						
						int selectionStart = 0;
						styleStart = selectionStart;
				        int selectionEnd = content.getText().length();

				        if(selectionEnd > selectionStart){
					        
					        Spannable str = content.getText();
					        // ALIGN_NORMAL is the start side of the paragraph, which is the left
					        // for left-to-right text.
					        ParagraphStyle[] ss = str.getSpans(selectionStart,selectionEnd,ParagraphStyle.class);
					        boolean delete = false;
					        
					        for(int i=0;i<ss.length;i++){													
						        if(ss[i] instanceof AlignmentSpan){
						    
						        	Layout.Alignment align = ((AlignmentSpan)ss[i]).getAlignment();
							      
						        	str.removeSpan(ss[i]);	
						        	// Solo si el alineamiento actual es diferente del que se quiere aplicar
						        	if(align == Layout.Alignment.ALIGN_NORMAL){
						        		delete = true;
						        	}
						        }
					        }
				        	if(!delete)
						    	str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), selectionStart, selectionEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				        }
					}

					// Alinear el texto a la derecha
					if (actionId == ID_ACCION_DERECHA) {
						
						int selectionStart = 0;
						styleStart = selectionStart;
				        int selectionEnd = content.getText().length();

				        if(selectionEnd > selectionStart){
					        
					        Spannable str = content.getText();
					        // ALIGN_OPPOSITE is the end side, which is the right for left-to-right
					        // text.
					        ParagraphStyle[] ss = str.getSpans(selectionStart,selectionEnd,ParagraphStyle.class);
					        boolean delete = false;
					        
					        for(int i=0;i<ss.length;i++){													
						        if(ss[i] instanceof AlignmentSpan){
						    
						        	Layout.Alignment align = ((AlignmentSpan)ss[i]).getAlignment();
							      
						        	str.removeSpan(ss[i]);	
						        	// Solo si el alineamiento actual es diferente del que se quiere aplicar
						        	if(align == Layout.Alignment.ALIGN_OPPOSITE){
						        		delete = true;
						        	}
						        }
					        }
				        	if(!delete)
						    	str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), selectionStart, selectionEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				        }
					}
					
					// Mostrar el texto en HTML
					if (actionId == ID_ACCION_HTML) {
						// Going to HTML, the styled text is turned into markup and stored as plain
						// characters, so bold text shows its tags. Going back, the markup is
						// parsed and kept as a spannable buffer, so the styling handlers can work
						// on it again.
						if(showHtml){
							content.setText(Html.fromHtml(content.getText().toString()), TextView.BufferType.SPANNABLE);
						}else{
							content.setText(Html.toHtml(content.getText()));
						}
						showHtml=!showHtml;
					}					
				}
       });
	}
	
	@Override
	public void colorChanged(int color) {        	
              
        // Replaces rather than toggles: every existing colour span is removed, and one new span
        // covers the whole text. Empty text is left as it is.
        int selectionStart = 0;
        int selectionEnd = content.getText().length();
        
        if(selectionStart != selectionEnd){
	        
        	if(selectionStart > selectionEnd){
	            int temp = selectionEnd;
	            selectionEnd = selectionStart;
	            selectionStart = temp;
	        }
	
	        Spannable str = content.getText();
	        ForegroundColorSpan[] ss = str.getSpans(selectionStart,selectionEnd,ForegroundColorSpan.class);
	        
	        for(int i = 0; i < ss.length; i++){
	            str.removeSpan(ss[i]);
	        }

	        str.setSpan(new ForegroundColorSpan(color),selectionStart,selectionEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	}
	
	@Override
	public void sizeChanged(int size) {     
		
	    // Same pattern as colorChanged. AbsoluteSizeSpan(int) takes pixels, so a pick of 20 from
	    // the size dialog means 20 pixels.
	    int selectionStart = 0;
	    int selectionEnd = content.getText().length();
	    
	    if(selectionStart != selectionEnd){

	    	if(selectionStart > selectionEnd){
		            int temp = selectionEnd;
		            selectionEnd = selectionStart;
		            selectionStart = temp;
		    }
	
		     Spannable str = content.getText();
		     AbsoluteSizeSpan[] ss = str.getSpans(selectionStart,selectionEnd,AbsoluteSizeSpan.class);
		        
		     for(int i = 0; i < ss.length; i++){
		        str.removeSpan(ss[i]);
		     }

	        str.setSpan(new AbsoluteSizeSpan(size),selectionStart, selectionEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	}

	public void setText(String text) {
		// Replaces the text and drops any spans; showHtml keeps its value.
		content.setText(text);
	}
	
	public String getText() {
		// Returns the characters only, without spans; while showHtml is true this is the markup.
		return content.getText().toString();
	}
	
	public void setTypeface(Typeface fuente) {
		content.setTypeface(fuente);
	}
	
	public void setTypeface(Typeface fuente, int style) {
		content.setTypeface(fuente,style);
	}
	
	public void setHint(int hint) {
		content.setHint(hint);
	}
	
	/**
	 * The background goes to the inner EditText, not to this layout. One set while this view is
	 * still being built (a layout's background attribute) comes before the EditText exists and
	 * stays on this layout.
	 */
	@Override
	public void setBackgroundDrawable(Drawable background) {
		if (content != null) content.setBackgroundDrawable(background);
		else super.setBackgroundDrawable(background);
	}
	
	public void setTextSize(float size) {
		// TextView treats this single-argument form as scaled pixels (sp).
		content.setTextSize(size);
	}
	
	public void setTextSize(int unit, float size) {
		content.setTextSize(unit,size);
	}

	public void setTextColor(int color) {
		content.setTextColor(color);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the inner field and the icon change. With the icon GONE, the formatting menu cannot
		// be opened while the editor is disabled.
		content.setEnabled(enabled);
		if(enabled)
			configTexto.setVisibility(View.VISIBLE);
		else
			configTexto.setVisibility(View.GONE);
	}
}
