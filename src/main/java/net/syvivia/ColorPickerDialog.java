/*
 * Shows a dialog with five colour swatches in a row and reports the one the user taps.
 * ColorPickerView draws black, white, red, green and blue squares and maps the x coordinate of a
 * touch-down to one of them. onCreate wraps the caller's listener so that a pick is first
 * forwarded and then the dialog is dismissed. Touches that land between or beyond the squares pick
 * nothing and leave the dialog open.
 */
package net.syvivia;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends    
                     Dialog {


    /**
     * Receives the chosen colour as an ARGB int, one of the android.graphics.Color constants drawn
     * by the view.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Called without a null check when a swatch is picked, so it must be non-null by then.
     */
    private OnColorChangedListener mListener;

    public ColorPickerDialog(Context context,
                             OnColorChangedListener listener,
                             int initialColor) {
        super(context);

        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller sees the colour before the dialog closes, and any successful pick closes it.
        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(int color) {
                mListener.colorChanged(color);
                dismiss();
            }
        };

        // The view is given the wrapper rather than mListener, which is what ties dismissal to
        // every pick.
        setContentView(new ColorPickerView(getContext(), l, 0));
        setTitle(" ");
    }


    private static class ColorPickerView extends View {

        private Paint mPaint;
        private OnColorChangedListener mListener;


        ColorPickerView(Context c, OnColorChangedListener l, int color) {
            super(c);
            mListener = l;
            
         // Create a new paint object with fill style
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.FILL);
            
        }


        @Override
        protected void onDraw(Canvas canvas) {

            // Negro
            mPaint.setColor(Color.BLACK);
            // Each swatch is 25 by 25 with a 5-unit gap, so the left edges step by 30: 5, 35, 65,
            // 95, 125.
            canvas.drawRect(5,0,30,25,mPaint);
            
            //Blanco
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(35,0,60,25,mPaint);

            //Rojo
            mPaint.setColor(Color.RED);
            canvas.drawRect(65,0,90,25,mPaint);
            
            //Verde
            mPaint.setColor(Color.GREEN);
            canvas.drawRect(95,0,120,25,mPaint);
            
            //Azul
            mPaint.setColor(Color.BLUE);
            canvas.drawRect(125,0,150,25,mPaint);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Fixed at 155 by 30 whatever the parent offers: the last swatch ends at 150, and 5
            // units are left below the squares.
            setMeasuredDimension(155, 30);
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_DOWN)
            {
                // 0 marks "nothing picked". It cannot clash with a real choice because Color.BLACK
                // is opaque, 0xFF000000, not 0.
                int color=0;
                
                // Bands are inclusive at both ends. An x inside a gap, such as 32, keeps color at
                // 0: nothing is picked and the dialog stays open.
                if(event.getX()>=5 && event.getX()<=30)
                	color=Color.BLACK;
                else if(event.getX()>=35 && event.getX()<=60)
                	color=Color.WHITE;
                else if(event.getX()>=65 && event.getX()<=90)
                	color=Color.RED;
                else if(event.getX()>=95 && event.getX()<=120)
                	color=Color.GREEN;
                else if(event.getX()>=125 && event.getX()<=150)
                	color=Color.BLUE;
                
                if(color!=0)
                	mListener.colorChanged(color);
            }

            // Every event is claimed, including ignored ones, so the rest of each gesture keeps
            // coming to this view.
            return true;
        }
    }
}
