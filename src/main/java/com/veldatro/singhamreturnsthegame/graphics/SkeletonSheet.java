/*
 * Builds a jointed figure from one sheet bitmap. The constructor reads the plist once into
 * per-part source and destination rectangles and per-animation lists of key frames, and Animation
 * draws the parts at a frame by blending two keys. The sheet is held through the activity's asset
 * loader, so load must come before drawing and each load needs one unload; renderAtFrame draws
 * nothing until the bitmap is decoded. Plist sizes and placements are in full-size pixels and are
 * divided by inSampleSize wherever they meet the canvas.
 */
package com.veldatro.singhamreturnsthegame.graphics;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;
import com.veldatro.singhamreturnsthegame.models.GameModel;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A figure cut from one spritesheet. Its plist gives each part's rectangle in the sheet, and for
 * each animation the parts' placements (centre and rotation) at key frames between 0 and 1.
 */
public class SkeletonSheet {
    private MainActivity activity;
    private int spritesheet, offx, offy;
    private float scale;
    private boolean loaded;
    private List<String> parts;
    private Rect[] src;
    private RectF[] dst;
    private HashMap<String, Animation> animations;
    /**
     * Parts are drawn in the order given, and only the animations named are read from the plist.
     * A plist that fails to parse leaves what was read so far, so the scene loader never stops here.
     */
    public SkeletonSheet(MainActivity context, String name, int sheet, int plist, String[] anims, String[] part_names, int _offx, int _offy, float _scale){
        activity=context;
        spritesheet=sheet;
        offx=_offx;
        offy=_offy;
        scale=_scale;
        loaded=false;
        // A part's index in this list is its index in src, dst and every key array.
        parts=Arrays.asList(part_names);
        src=new Rect[part_names.length];
        dst=new RectF[part_names.length];
        animations=new HashMap<String, Animation>();
        for(String a:anims){
            animations.put(a, new Animation());
        }
        int ss=MainActivity.bfo.inSampleSize;
        XmlResourceParser xml=activity.getResources().getXml(plist);
        try {
            Animation anim=null;
            float[][] key=null;
            // Only start tags are read, and elements are matched by tag name wherever they nest.
            for(int ev=xml.getEventType();ev!=XmlPullParser.END_DOCUMENT;ev=xml.next()){
                if(ev!=XmlPullParser.START_TAG){
                    continue;
                }
                if(xml.getName().equals("part")){
                    int i=parts.indexOf(xml.getAttributeValue(null,"name"));
                    int x=(int)value(xml,"x"), y=(int)value(xml,"y"), w=(int)value(xml,"w"), h=(int)value(xml,"h");
                    // The sheet is decoded at 1/inSampleSize, so its rectangles shrink the same way.
                    src[i]=new Rect(x/ss, y/ss, (x+w)/ss, (y+h)/ss);
                    // dst is centred on 0, 0, so each part is drawn around its placement point. A
                    // 64 by 32 part at inSampleSize 2 gets -16, -8, 16, 8.
                    dst[i]=new RectF(-w/2.0f/ss, -h/2.0f/ss, w/2.0f/ss, h/2.0f/ss);
                }else if(xml.getName().equals("animation")){
                    // A name not asked for sets anim to null, so its keys and places are ignored
                    // until the next animation tag.
                    anim=animations.get(xml.getAttributeValue(null,"name"));
                }else if(xml.getName().equals("key") && anim!=null){
                    // A key starts from the placements of the key before it.
                    key=anim.keys.isEmpty()?new float[part_names.length][]:anim.keys.get(anim.keys.size()-1).clone();
                    anim.frames.add(value(xml,"frame"));
                    anim.keys.add(key);
                }else if(xml.getName().equals("place") && anim!=null){
                    // Each placement holds x, y and r for one part, in full-size pixels and in
                    // degrees for canvas.rotate.
                    key[parts.indexOf(xml.getAttributeValue(null,"part"))]=new float[]{value(xml,"x"), value(xml,"y"), value(xml,"r")};
                }
            }
        }catch(Exception e){
            // The exception is only logged at debug level, and the parser is still closed below.
            Log.d("dtw","plist of "+name+": "+e);
        }
        xml.close();
    }
    private static float value(XmlResourceParser xml, String attribute){
        return Float.parseFloat(xml.getAttributeValue(null, attribute));
    }
    public void load(){
        // Every call adds a hold in the loader, so each needs its own unload.
        activity.getAssetLoader().load(spritesheet,1);
        loaded=true;
    }
    public void preload(){
        // Only warms the sheet: it adds no hold and sets no flag, and with the plain AssetLoader
        // it does nothing.
        activity.getAssetLoader().preload(spritesheet,1);
    }
    public void unload(){
        activity.getAssetLoader().unload(spritesheet);
        loaded=false;
    }
    public boolean isLoaded(){
        return loaded;
    }
    public Animation getAnimation(String name){
        return animations.get(name);
    }
    public class Animation {
        private ArrayList<Float> frames=new ArrayList<Float>();
        private ArrayList<float[][]> keys=new ArrayList<float[][]>();
        /**
         * Draws the figure with its feet at the canvas origin. Between two keys each part moves
         * linearly; a part shows from the first key that places it. Frames outside 0 to 1 are
         * clamped.
         */
        public void renderAtFrame(Canvas canvas, Paint paint, float frame){
            Bitmap sheet=activity.getAssetLoader().get(spritesheet);
            if(sheet==null || keys.isEmpty()){
                return;
            }
            frame=Math.max(0,Math.min(1,frame));
            int k=0;
            // Finds the last key at or before frame; with frames 0, 0.5 and 1 and frame 0.7, k is
            // 1 and n is 2.
            while(k<frames.size()-1 && frames.get(k+1)<=frame){
                k++;
            }
            int n=Math.min(k+1,frames.size()-1);
            // In that case blend = (0.7 - 0.5) / (1 - 0.5) = 0.4. At or past the last key n equals
            // k and blend is 0.
            float blend=n==k?0:(frame-frames.get(k))/(frames.get(n)-frames.get(k));
            float ss=MainActivity.bfo.inSampleSize;
            canvas.save();
            // Scaling comes before the offset, so offx and offy are scaled as well.
            canvas.scale(scale,scale);
            canvas.translate(offx/ss,offy/ss);
            for(int i=0;i<src.length;i++){
                float[] a=keys.get(k)[i];
                // A part with no placement in key k, or with no rectangle in the plist, is
                // skipped.
                if(a==null || src[i]==null){
                    continue;
                }
                // b is set wherever a is, since every later key starts as a copy of the one before
                // it.
                float[] b=keys.get(n)[i];
                canvas.save();
                // Translating before rotating makes each part turn about its own centre at its
                // placement.
                canvas.translate((a[0]+(b[0]-a[0])*blend)/ss,(a[1]+(b[1]-a[1])*blend)/ss);
                canvas.rotate(a[2]+(b[2]-a[2])*blend);
                canvas.drawBitmap(sheet,src[i],dst[i],paint);
                canvas.restore();
            }
            canvas.restore();
        }
        /**
         * The shadow goes under the figure's feet, and for the hero down on the ground below it.
         */
        public void renderWithShadow(Canvas canvas, Paint paint, float frame, Bitmap shadow, GameModel game, boolean hero){
            if(shadow!=null){
                // The drop is the hero's height above ground in sampled pixels, moving the shadow
                // down from the feet at the origin; for others it stays at the feet.
                float drop=hero?game.getHeightAboveGround()/MainActivity.bfo.inSampleSize:0;
                canvas.drawBitmap(shadow,-shadow.getWidth()/2.0f,drop-shadow.getHeight()/2.0f,paint);
            }
            renderAtFrame(canvas,paint,frame);
        }
    }
}
