/*
 * Shows a dialog with five letters drawn at growing sizes and reports a text size chosen by touch.
 * TextSizeView draws the samples and maps the x coordinate of a touch-down to a size. onCreate
 * wraps the caller's listener so the size is forwarded and then the dialog is dismissed. Unlike
 * the colour dialog, every touch-down reports a size, so a tap anywhere in the view closes it.
 */
package net.syvivia;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class TextSizeDialog extends    
                     Dialog {


    public interface OnSizeChangedListener {
        void sizeChanged(int size);
    }

    /**
     * Called without a null check on every touch-down in the view, so it must be non-null by then.
     */
    private OnSizeChangedListener mListener;

    public TextSizeDialog(Context context,
                             OnSizeChangedListener listener) {
        super(context);

        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller gets the size before the dialog closes.
        OnSizeChangedListener l = new OnSizeChangedListener() {
            public void sizeChanged(int size) {
                mListener.sizeChanged(size);
                dismiss();
            }
        };

        setContentView(new TextSizeView(getContext(), l));
        setTitle(" ");
    }


    private static class TextSizeView extends View {

        private Paint mPaint;
        private OnSizeChangedListener mListener;


        TextSizeView(Context c, OnSizeChangedListener l) {
            super(c);
            mListener = l;
            
         // Create a new paint object and specify a color in ARGB
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setColor(Color.WHITE);
        }


        @Override
        protected void onDraw(Canvas canvas) {


            
            // Each sample is an "A" on baseline y=30, with left edges 10, 40, 70, 100 and 130. The
            // size drawn in each column matches the size onTouchEvent reports there.
            mPaint.setTextSize(16);
            canvas.drawText("A", 10, 30, mPaint);
            
            mPaint.setTextSize(20);
            canvas.drawText("A", 40, 30, mPaint);
            
            mPaint.setTextSize(24);
            canvas.drawText("A", 70, 30, mPaint);
            
            mPaint.setTextSize(28);
            canvas.drawText("A", 100, 30, mPaint);
            
            mPaint.setTextSize(34);
            canvas.drawText("A", 130, 30, mPaint);

        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // 160 wide so that the last band, 130 up to 160, fits; 40 tall leaves room below the
            // baseline at 30.
            setMeasuredDimension(160, 40);
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_DOWN)
            {
                // 18 is the fallback for x below 10 or at 160 and beyond. It is not one of the
                // drawn sizes, yet it is still reported.
                int size=18;
                
                // Bands are half-open, so a boundary belongs to the letter on its right: x=40
                // gives 20, while x=39.9 gives 16.
                if(event.getX()>=10 && event.getX()<40)
                	size=16;
                else if(event.getX()>=40 && event.getX()<70)
                	size=20;
                else if(event.getX()>=70 && event.getX()<100)
                	size=24;
                else if(event.getX()>=100 && event.getX()<130)
                	size=28;
                else if(event.getX()>=130 && event.getX()<160)
                	size=34;
                
                mListener.sizeChanged(size);
            }

            return true;
        }
    }
}
