/*
 * A TextView that can draw an outline around its glyphs. When the stroke is enabled, onDraw first
 * paints the text in stroke style with the stroke colour and width. It then restores fill style
 * and the original colours and draws again on top. EnableStroke turns the outline on, and
 * DiableStroke resets to no outline with white as the stored colour.
 */
package com.ixtefen.game.fant;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

public class StrokeTextView extends TextView  {

    private boolean stroke = false;
    private float strokeWidth = 0.0f;
    private int strokeColor;

    public StrokeTextView(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        stroke = false;
        strokeWidth = 0;
        strokeColor = Color.WHITE;
    }

    public void EnableStroke(boolean _stroke, float _width, int _color){
        stroke = _stroke;
        strokeWidth = _width;
        strokeColor = _color;
    }
    
    public void DiableStroke(){
        initView();
    }
    
    @Override
    protected void onDraw(Canvas canvas)  {

        if (stroke) {
            // Saves the whole ColorStateList rather than one colour, so every state's normal
            // colour comes back after the stroke pass.
            ColorStateList states = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);

            setTextColor(strokeColor);
            super.onDraw(canvas);

            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(states);
        }

        super.onDraw(canvas);
    }
}
