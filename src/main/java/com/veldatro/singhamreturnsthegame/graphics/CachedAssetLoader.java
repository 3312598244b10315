package com.veldatro.singhamreturnsthegame.graphics;

import com.veldatro.singhamreturnsthegame.activities.MainActivity;

// COMPILE SKELETON: replaced by the real class (branch core)
public class CachedAssetLoader extends AssetLoader {
	public CachedAssetLoader(MainActivity a) { super(a); }
}
