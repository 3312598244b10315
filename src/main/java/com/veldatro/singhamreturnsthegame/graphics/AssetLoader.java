/*
 * Keeps reference-counted bitmaps for drawable ids and decodes missing ones on a background thread
 * that sleeps on the loader's monitor until load adds work. load and unload run on the caller's
 * thread and touch the maps only under the lock. run takes the head of the waiting queue, decodes
 * it outside the lock and hands the result to store. recall and keep are hooks through which a
 * subclass can hand back or hold bitmaps across an unload and a later load; here they hold
 * nothing.
 */
package com.veldatro.singhamreturnsthegame.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Decodes drawables on its own thread. Every load of an id is counted and every unload takes one
 * off, so elements sharing a drawable keep it until the last one lets go. get returns null until
 * the bitmap is decoded.
 */
public class AssetLoader implements Runnable {
    protected MainActivity activity;
    private HashMap<Integer,Integer> counts;
    private HashMap<Integer,Bitmap> bitmaps;
    // Ids asked for and not decoded yet, in the order they were asked for.
    private LinkedList<Integer> waiting;
    private boolean paused;

    public AssetLoader(MainActivity context){
        activity=context;
        counts=new HashMap<Integer,Integer>();
        bitmaps=new HashMap<Integer,Bitmap>();
        waiting=new LinkedList<Integer>();
    }
    /**
     * Id 0 is what getIdentifier gives for a missing name, so it is skipped.
     */
    public synchronized void load(int id,int n){
        if(id==0){
            return;
        }
        Integer count=counts.get(id);
        // n holds are added at once, so load(id, 2) needs two unloads before the id is freed.
        counts.put(id,count==null?n:count+n);
        // An id already decoded or already queued is not queued again, so repeated loads only
        // raise the count.
        if(!bitmaps.containsKey(id) && !waiting.contains(id)){
            Bitmap bmp=recall(id);
            if(bmp!=null){
                bitmaps.put(id,bmp);
            }else{
                waiting.add(id);
                // Wakes run if it is waiting for work.
                notifyAll();
            }
        }
    }
    /**
     * Warms an id for a later load without holding it. Without a cache there is nowhere to keep
     * such a bitmap, so this loader does nothing.
     */
    public void preload(int id,int n){
    }
    /**
     * A count never goes below 0, so an unload too many does nothing.
     */
    public synchronized void unload(int id){
        Integer count=counts.get(id);
        if(count==null){
            return;
        }
        if(count>1){
            counts.put(id,count-1);
            return;
        }
        counts.remove(id);
        // Taking the id off the queue makes store drop a decode that is already under way.
        waiting.remove(Integer.valueOf(id));
        Bitmap bmp=bitmaps.remove(id);
        if(bmp!=null){
            // Passed to keep rather than dropped, so a subclass can hold it for a later recall.
            keep(id,bmp);
        }
    }
    public synchronized Bitmap get(int id){
        return bitmaps.get(id);
    }
    /**
     * True when every id asked for with load has been decoded.
     */
    public synchronized boolean isCurrent(){
        return waiting.isEmpty();
    }
    /**
     * Ends the thread that runs this loader. The activity runs it on a new thread when it comes
     * back, and the ids asked for meanwhile are decoded then.
     */
    public synchronized void pause(){
        paused=true;
        notifyAll();
    }
    public synchronized void destroy(){
        // The maps are emptied before pausing, so get returns null for every id afterwards.
        counts.clear();
        bitmaps.clear();
        waiting.clear();
        pause();
    }
    @Override
    public void run(){
        synchronized(this){
            // Cleared on each start, so a loader paused before can be run again on a fresh thread.
            paused=false;
        }
        while(true){
            int id;
            synchronized(this){
                // Waits while there is nothing to decode; pause and load both call notifyAll to
                // end the wait.
                while(!paused && next()==0){
                    try{
                        wait();
                    }catch(InterruptedException e){
                        return;
                    }
                }
                if(paused){
                    return;
                }
                // The id stays in the queue until store removes it, so isCurrent stays false while
                // it decodes.
                id=next();
            }
            // Decoded with the activity's options, so one bitmap pixel is inSampleSize design
            // units. The lock is not held meanwhile, so loads and draws go on.
            Bitmap bmp=BitmapFactory.decodeResource(activity.getResources(),id,MainActivity.bfo);
            synchronized(this){
                store(id,bmp);
            }
        }
    }
    /**
     * The next id to decode, or 0 when there is none.
     */
    protected int next(){
        return waiting.isEmpty()?0:waiting.peek();
    }
    /**
     * Called with the lock held once an id is decoded. An id unloaded while it was decoding is no
     * longer waiting and its bitmap is dropped.
     */
    protected void store(int id,Bitmap bmp){
        // A decode that gave null is stored as null, so get keeps returning null for that id while
        // isCurrent can turn true.
        if(waiting.remove(Integer.valueOf(id))){
            bitmaps.put(id,bmp);
        }
    }
    /**
     * A bitmap kept from before for an id being loaded again, or null.
     */
    protected Bitmap recall(int id){
        return null;
    }
    /**
     * Takes the bitmap of an id that nothing holds any more.
     */
    protected void keep(int id,Bitmap bmp){
    }
}
