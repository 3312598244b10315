/*
 * Places one world drawable, tracks whether it holds its bitmap in the shared loader, and draws it
 * relative to a view point with depth parallax. The scene calls inScene, isPastScene and
 * distanceToScene with the slice width to decide what to draw, drop or bring in. It moves elements
 * with moveRight or setLocation and calls renderAtPosition each frame, which loads the bitmap on
 * first use. The loaded flag keeps this element's hold on the loader to a single count, so load
 * and unload can be called any number of times.
 */
package com.veldatro.singhamreturnsthegame.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.animated.ItemRenderable;
import com.veldatro.singhamreturnsthegame.parameters.Params;

/**
 * A drawable placed in the world: a building slice, a background layer, a pick-up, an obstacle or
 * a projectile. World units have y pointing up, and a screen is 1152 of them tall with the view
 * point 20% in from its left edge. An element at depth d moves 1/d as fast as the view, so far
 * layers scroll slowly. Its image is stored at 1/blur of its size and drawn blur times larger.
 */
public class BackgroundElement implements ItemRenderable {
    private AssetLoader loader;
    private int drawable;
    private float x, y, depth, width;
    private int blur;
    private boolean repeat, reverse, loaded, smoke_top;
    private long timestamp;

    /**
     * x is the centre and y the bottom of the image. width is its drawn width in screen units,
     * which the scene tests use.
     */
    public BackgroundElement(AssetLoader _loader,int _drawable,float _x,float _y,float _depth,int _blur,float _width,boolean _repeat,boolean _reverse){
        loader=_loader;
        drawable=_drawable;
        x=_x;
        y=_y;
        depth=_depth;
        blur=_blur;
        width=_width;
        repeat=_repeat;
        reverse=_reverse;
        loaded=false;
        smoke_top=false;
        timestamp=0;
    }
    /**
     * The drawn width of a slice whose image is width units wide at full size, less one sampled
     * pixel so neighbouring slices overlap rather than leave a seam. Width 162 at blur 1 and
     * inSampleSize 1 gives 161; width 24 at blur 12 gives 23 * 12 = 276.
     */
    public static float getSliceWidth(float width,int blur){
        // The width is turned into sampled pixels and truncated, one pixel comes off, and the
        // result is scaled back by inSampleSize and blur. At inSampleSize 2, width 162 and blur 1
        // give 80.1, truncated to 80, times 2 = 160.
        return (int)(width/MainActivity.bfo.inSampleSize+0.1f-1)*MainActivity.bfo.inSampleSize*blur*1.0f;
    }
    public float getSliceWidth(){
        return width;
    }
    public float getDepth(){
        return depth;
    }
    /**
     * Screen x of the centre, in screen units from the view point.
     */
    private float screenX(float viewx){
        // At depth 1 an element 300 units ahead of the view sits 300 units right of the view point
        // on screen; at depth 3 it sits 100 to the right.
        return (x-viewx)/depth;
    }
    /**
     * Screen width in screen units, from the canvas's proportions.
     */
    private float screenWidth(Canvas canvas){
        // A 1920 by 1080 canvas gives 1152 * 1920 / 1080 = 2048.
        return Params.BASE_HEIGHT*canvas.getWidth()/canvas.getHeight();
    }
    /**
     * True when any of the w wide element is across the screen.
     */
    public boolean inScene(Canvas canvas,float viewx,float w){
        // The screen spans -0.2 to 0.8 of its width around the view point, and the element counts
        // once its half-width reaches past either edge.
        return screenX(viewx)+w/2>-0.2f*screenWidth(canvas) && screenX(viewx)-w/2<0.8f*screenWidth(canvas);
    }
    /**
     * True when the element has gone off the left edge.
     */
    public boolean isPastScene(Canvas canvas,float viewx,float w){
        // Uses <= where inScene uses >, so on the left edge exactly one of the two holds.
        return screenX(viewx)+w/2<=-0.2f*screenWidth(canvas);
    }
    /**
     * How far the element's left side is beyond the right edge, in screen units.
     */
    public float distanceToScene(Canvas canvas,float viewx,float w){
        // Negative once the element has reached the screen; 0 means its left side sits on the
        // right edge.
        return screenX(viewx)-w/2-0.8f*screenWidth(canvas);
    }
    public boolean isRepeated(){
        return repeat;
    }
    public void moveRight(float dist){
        x+=dist;
    }
    public void setLocation(float _x,float _y){
        x=_x;
        y=_y;
    }
    public void load(){
        // Guarded so the element holds at most one count in the loader, since renderAtPosition
        // calls this every frame.
        if(!loaded){
            loader.load(drawable,1);
            loaded=true;
        }
    }
    public void unload(){
        if(loaded){
            loader.unload(drawable);
            loaded=false;
        }
    }
    @Override
    public float getPosition(){
        return x;
    }
    @Override
    public float getHeight(){
        // The world height of the element's base point, not the size of its image.
        return y;
    }
    @Override
    public void stampTime(long time){
        timestamp=time;
    }
    @Override
    public long getTimeStamp(){
        return timestamp;
    }
    /**
     * Loads the image if need be, and returns false while it is not decoded. The image is centred
     * across its point and stands on it, mirrored when reverse.
     */
    @Override
    public boolean renderAtPosition(Canvas canvas,Paint paint,float viewx,float viewy){
        load();
        Bitmap bmp=loader.get(drawable);
        if(bmp==null){
            return false;
        }
        canvas.save();
        // Offsets are divided by inSampleSize because the bitmaps are sampled pixels. viewy - y
        // puts higher world points further up, since canvas y grows downward.
        canvas.translate(screenX(viewx)/MainActivity.bfo.inSampleSize,(viewy-y)/depth/MainActivity.bfo.inSampleSize);
        // Scaling by blur brings the reduced image back to full size; a negative x scale mirrors
        // it about its centre.
        canvas.scale(reverse?-blur:blur,blur);
        // Offsets of half the width and the full height put the point at the bottom centre of the
        // image.
        canvas.drawBitmap(bmp,-bmp.getWidth()/2.0f,-bmp.getHeight(),paint);
        canvas.restore();
        return true;
    }
    @Override
    public void smokeTop(){
        smoke_top=true;
    }
    @Override
    public boolean isSmokeTop(){
        return smoke_top;
    }
}
