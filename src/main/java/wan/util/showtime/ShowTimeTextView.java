/*
 * Draws text with an optional outline: when stroke is enabled, onDraw first paints the text as a
 * stroked outline through a StaticLayout and then lets TextView draw the normal text over it.
 * Stroke on/off, width and colour come from the ShowTimeTextView XML attributes when the view is
 * inflated, or from the setters afterwards.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class ShowTimeTextView extends TextView {
	 
    private boolean strokeEnabled = false;
    private float strokeWidth = 0f;
    private int strokeColor;
    private TextPaint paint = new TextPaint();
    private StaticLayout layout;
 
    public ShowTimeTextView(Context context)
    {
        super(context);
    }
 
    public ShowTimeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs);
    }
 
    public ShowTimeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }
 
    private void readAttributes(Context context, AttributeSet attrs)
    {
        // When an attribute is absent the defaults are no stroke, width 0 and white; the array is
        // recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShowTimeTextView);
        strokeEnabled = a.getBoolean(R.styleable.ShowTimeTextView_textStroke, false);
        strokeWidth = a.getFloat(R.styleable.ShowTimeTextView_textStrokeWidth, 0f);
        strokeColor = a.getColor(R.styleable.ShowTimeTextView_textStrokeColor, Color.WHITE);
        a.recycle();
    }
 
    public boolean getTextStroke()
    {
       return strokeEnabled;
    }
 
    public float getTextStrokeWidth()
    {
        return strokeWidth;
    }
 
    public int getTextStrokeColor()
    {
        return strokeColor;
    }
 
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (strokeEnabled)  {
            
        	if(paint == null) {
        		paint = new TextPaint();
        	}

            // The outline paint copies the size, typeface and flags of the view's own paint so
            // outline and fill line up.
            paint.setTextSize(getTextSize());
            paint.setTypeface(getTypeface());
            paint.setFlags(getPaintFlags());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);

            int gravity = getGravity();
            Layout.Alignment a = null;
            // Only exact pairs of a vertical gravity with LEFT or RIGHT are matched; e.g. TOP|LEFT
            // gives ALIGN_NORMAL, while CENTER or START falls through to ALIGN_CENTER.
            if (gravity == (Gravity.TOP | Gravity.LEFT) || gravity == (Gravity.CENTER_VERTICAL | Gravity.LEFT)
                || gravity == (Gravity.BOTTOM | Gravity.LEFT)) {
                a = Layout.Alignment.ALIGN_NORMAL;
            } else if (gravity == (Gravity.TOP | Gravity.RIGHT) || gravity == (Gravity.CENTER_VERTICAL | Gravity.RIGHT)
                || gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                a = Layout.Alignment.ALIGN_OPPOSITE;
            } else {
                a = Layout.Alignment.ALIGN_CENTER;
            }

            // A new layout is built on every draw, wrapped to the current view width.
            layout = new StaticLayout(getText(), paint, getWidth(), a, 1.0f, 0, true);

            canvas.save();
            layout.draw(canvas);
            canvas.restore();
        }
        
        // Runs after the outline pass so the filled text sits on top of the stroke.
        super.onDraw(canvas);
    }
 
    /**
     * Setters only store values; the change shows at the next draw.
     */
    public void setTextStroke(boolean strokeEnabled)
    {
       this.strokeEnabled = strokeEnabled;
    }
 
    public void setTextStrokeColor(int strokeColor)
    {
       this.strokeColor = strokeColor;
    }
 
    /**
     * Takes an int and stores it as the float stroke width.
     */
    public void setTextStrokeWidth(int strokeWidth)
    {
       this.strokeWidth = strokeWidth;
    }
}
