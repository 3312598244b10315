/*
 * Fills the hooks of AssetLoader with an LruCache sized in bytes and adds a second, lower-priority
 * queue for preload. next serves waiting loads first and turns to warming ids only when none are
 * left. store files a decoded warming bitmap in the cache unless a load has claimed it, recall
 * takes a cached bitmap out for a new load, and keep puts unloaded ones back.
 */
package com.veldatro.singhamreturnsthegame.graphics;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

import java.util.LinkedList;

/**
 * The loader for API 12 and up. Bitmaps that nothing holds any more, and those warmed by preload,
 * stay in a cache of an eighth of the heap, so loading them again needs no decode.
 */
public class CachedAssetLoader extends AssetLoader {
    private LruCache<Integer,Bitmap> cache;
    // Ids to decode into the cache once nothing asked for with load is waiting.
    private LinkedList<Integer> warming;

    public CachedAssetLoader(MainActivity context){
        super(context);
        warming=new LinkedList<Integer>();
        cache=new LruCache<Integer,Bitmap>((int)(Runtime.getRuntime().maxMemory()/8)){
            @Override
            protected int sizeOf(Integer id,Bitmap bmp){
                // Entries are sized in bytes, so the limit of maxMemory / 8 is in bytes too.
                return bmp.getByteCount();
            }
        };
    }
    @Override
    public synchronized void preload(int id,int n){
        // Skips ids already held, already cached or already warming; id 0 is skipped as in load.
        if(id!=0 && get(id)==null && cache.get(id)==null && !warming.contains(id)){
            warming.add(id);
            notifyAll();
        }
    }
    @Override
    public synchronized void destroy(){
        warming.clear();
        cache.evictAll();
        super.destroy();
    }
    @Override
    protected int next(){
        int id=super.next();
        return id!=0 || warming.isEmpty()?id:warming.peek();
    }
    @Override
    protected void store(int id,Bitmap bmp){
        // An id can be both warming and waiting; then the load takes the bitmap.
        warming.remove(Integer.valueOf(id));
        super.store(id,bmp);
        if(get(id)==null && bmp!=null){
            cache.put(id,bmp);
        }
    }
    @Override
    protected Bitmap recall(int id){
        // Removed rather than read: while loaded the bitmap lives in the loader's map, and keep
        // puts it back in the cache on the last unload.
        return cache.remove(id);
    }
    @Override
    protected void keep(int id,Bitmap bmp){
        cache.put(id,bmp);
    }
}
