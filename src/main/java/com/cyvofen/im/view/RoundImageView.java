/*
 * Draws the image's bitmap as a circle filling the smaller side of the view, with an optional ring
 * of two colours around it. The ring's thickness and colours come from the roundedimageview XML
 * attributes and default to 0. A view built in code keeps thickness 0 and so has no ring.
 */
package com.cyvofen.im.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvofen.im.R;

/**
 * An ImageView drawn as a circle, with an optional inner and outer border ring
 * (R.styleable.roundedimageview).
 */
public class RoundImageView extends ImageView {

    /**
     * The ring thickness is in pixels; 0 means no ring is drawn.
     */
    private int borderThickness;
    private int borderInsideColor;
    private int borderOutsideColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
        borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
        borderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
        borderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int size = Math.min(getWidth(), getHeight());
        // Non-bitmap drawables, no drawable, and a zero-size view fall back to ImageView's normal
        // drawing.
        if (!(drawable instanceof BitmapDrawable) || size == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix scale = new Matrix();
        // Each axis is scaled to size on its own, so a bitmap that isn't square is stretched, not
        // cropped. A 200x100 bitmap in a 100-pixel circle is scaled by 0.5 and 1.0.
        scale.setScale(size / (float) bitmap.getWidth(), size / (float) bitmap.getHeight());
        shader.setLocalMatrix(scale);
        float center = size / 2f;
        // The radius leaves room for two rings. With size 100 and thickness 4, the center is 50
        // and the radius 42. The inner stroke is centered at 44 and covers 42 to 46; the outer is
        // centered at 48 and covers 46 to 50, the edge.
        float radius = center - 2 * borderThickness;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
        canvas.drawCircle(center, center, radius, paint);
        // The shader is cleared so the rings are stroked in plain colours rather than the bitmap.
        paint.setShader(null);
        if (borderThickness > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderThickness);
            paint.setColor(borderInsideColor);
            canvas.drawCircle(center, center, radius + borderThickness / 2f, paint);
            paint.setColor(borderOutsideColor);
            canvas.drawCircle(center, center, radius + borderThickness * 1.5f, paint);
        }
    }
}
