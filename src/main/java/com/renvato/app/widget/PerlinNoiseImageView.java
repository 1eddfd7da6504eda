/*
 * Makes an ImageView's drawable flicker by setting its alpha from one-dimensional Perlin noise of
 * the elapsed time on each draw, then redrawing every 16 ms. A shuffled permutation and random
 * gradients, static and shared by all instances, are built on the first noise call. noise1 smooths
 * between the gradients at neighbouring lattice points, and perlinNoise1D sums three octaves of
 * it. The result picks a point between the fromAlpha and toAlpha values read from XML.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renvato.R;

public class PerlinNoiseImageView extends ImageView {

    private static int sTableSize = 256;
    private static int sNoiseOffset = 4096;
    private static int sTableMask = sTableSize - 1;
    private static int[] sPermutation;
    private static double[] sGradient1;

    private static boolean sStart = true;
    private static final float DEFAULT_FROM_ALPHA = 0.65f;
    private static final float DEFAULT_TO_ALPHA = 0.5f;

    private float mFromAlpha;
    private float mToAlpha;

    static {
        // Holds 2 × 256 + 2 = 514 entries: init fills indexes 0 to 255 and copies the first 258
        // into the upper part.
        sPermutation = new int[sTableSize + sTableSize + 2];
        sGradient1 = new double[sTableSize + sTableSize + 2];
    }




    public PerlinNoiseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFromAlpha = DEFAULT_FROM_ALPHA;
        mToAlpha = DEFAULT_TO_ALPHA;

        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.PerlinNoiseImageView);

        // The defaults apply when the XML sets no value for the attribute.
        mFromAlpha = arr.getFloat(R.styleable.PerlinNoiseImageView_fromAlpha, DEFAULT_FROM_ALPHA);
        mToAlpha = arr.getFloat(R.styleable.PerlinNoiseImageView_toAlpha, DEFAULT_TO_ALPHA);
        arr.recycle();
    }

    /**
     * Sums octaves: each one's input is multiplied by the fractal constant and its result divided
     * by a growing power of the roughness. With 1.4 and 1.30, the three octaves weigh 1, 1/1.4 and
     * 1/1.96 at inputs x, 1.3x and 1.69x.
     */
    private double perlinNoise1D(double p_dValue, double p_dRoughness,double p_dFractalConstant, int p_nL2Iterations) {
        double dValue = 0.0;
        double dAmp = 1.0;
        double dRoughN = p_dValue;
        for (int i = 0; i < p_nL2Iterations; i++) {
            double dNoise = noise1(dRoughN);
            dValue += dNoise / dAmp;
            dAmp *= p_dRoughness;
            dRoughN *= p_dFractalConstant;
        }
        return dValue;
    }

    private double noise1(double p_dArg) {
        if (sStart) {
            sStart = false;
            init();
        }

        // Adding 4096 keeps small negative inputs positive before truncation. The integer part,
        // masked to 0..255, picks the lattice cell, and the fractional part is the position within
        // it.
        double t = p_dArg + sNoiseOffset;
        int bx0 = ((int) t) & sTableMask;
        int bx1 = (bx0 + 1) & sTableMask;
        double rx0 = t - (int) t;
        double rx1 = rx0 - 1;

        // Smoothstep 3t² − 2t³, which makes the blend flat at both ends of the cell.
        double sx = curve(rx0);

        double u = rx0 * sGradient1[sPermutation[bx0]];
        double v = rx1 * sGradient1[sPermutation[bx1]];

        return lerp(sx, u, v);
    }


    private double lerp(double t, double a, double b) {
        return (b - a) * t + a;
    }

    private double curve(double t) {
        return t * t * (3 - 2 * t);
    }

    private void init() {
        int i, j, k;
        for (i = 0; i < sTableSize; i++) {
            sPermutation[i] = i;
            // Gradients are uniform in [-1, 1).
            sGradient1[i] = (Math.random() * (sTableSize + sTableSize) - sTableSize)/sTableSize;
        }
        i = sTableSize;
        // Shuffles by swapping each entry, from 255 down to 1, with one at a random index in
        // 0..255.
        while (--i > 0) {
            k = sPermutation[i];
            j = (int) (Math.random() * sTableSize);
            sPermutation[i] = sPermutation[j];
            sPermutation[j] = k;
        }

        for (i = 0; i < sTableSize + 2; i++) {
            sPermutation[sTableSize + i] = sPermutation[i];
            sGradient1[sTableSize + i] = sGradient1[i];
        }
    }

    private static final int UPDATE_INTERVAL = 16;
    private float getPerlinNoiseAlpha(){
        // The int cast applies to the elapsed milliseconds before the division, so the input
        // advances one unit per 300 ms. Example: noise 0 gives factor 0.25 and alpha 0.65 + (0.5 −
        // 0.65) × 0.25 = 0.6125, drawn as 156 of 255.
        double noise = perlinNoise1D((int) SystemClock.elapsedRealtime()/300f, 1.4, 1.30, 3);
        return (float)lerp(Math.pow(noise + 0.5, 2), mFromAlpha, mToAlpha);
    }


    @Override
    public void onDraw(Canvas canvas){
        if(getDrawable() != null) {
            // The alpha is set before super draws the drawable. Scheduling the next invalidate
            // here keeps the view redrawing for as long as it has a drawable.
            getDrawable().setAlpha(Math.round(getPerlinNoiseAlpha() * 255f));
            postInvalidateDelayed(UPDATE_INTERVAL);
        }

        super.onDraw(canvas);
    }

    public void resolveRtlPropertiesIfNeeded_2() {}
}
