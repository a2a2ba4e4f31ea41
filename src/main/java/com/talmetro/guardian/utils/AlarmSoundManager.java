/*
 * Caches one MediaPlayer per device UID for the warning sound, scoped to the signed-in user. The
 * constructor and getSoundPath check the current user: a missing user or a new one releases and
 * clears every cached player, and a new user also gets a per-user sound cache folder.
 * getMediaPlayer returns the cached player or builds one through updateSound, which picks a
 * bundled or recorded sound from the item's sound type. Players rewind to the start when playback
 * completes.
 */
package com.talmetro.guardian.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.talmetro.guardian.R;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroWebServer;

import java.io.File;
import java.util.HashMap;

public class AlarmSoundManager  {
	@SuppressWarnings("unused")
	private static final String TAG = "AlarmSoundManager";
	
	public static final String SOUND_CACHE_FOLDER_ROOT = "soundCache/";
	public static final String SOUND_SUB_FILE_NAME = ".aac";
	private String mSoundCacheFolder;

	protected static AlarmSoundManager mSingleton = null;
    private Context mContext;
    HashMap<String, MediaPlayer> mSoundPlayerHashMap;
    private String mUserUUID = null;
    private TalmetroWebServer mTalmetroWebServer;

    
    
    public AlarmSoundManager(Context context){
    	mContext = context;
    	mSoundPlayerHashMap = new HashMap<String, MediaPlayer>();
		mTalmetroWebServer = TalmetroWebServer.getInstance();
    	checkUserUUID();
    }
    
	/**
	 * Lazy, unsynchronized singleton; the context from the first call is kept and later contexts
	 * are ignored.
	 */
	public static AlarmSoundManager getInstance(Context context) {
		if (mSingleton == null) {
			mSingleton = new AlarmSoundManager(context);
		}
		return mSingleton;
	}

	/**
	 * Rewinds to the start when playback ends, so the next start() replays the whole sound.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener(){

		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.seekTo(0);
		}

	};

	// Listening to user change
	private boolean checkUserUUID(){
		// With no user signed in, every cached player is released and false is returned, so
		// getSoundPath yields null.
		boolean result = true;
		String userUUID = mTalmetroWebServer.getUID();
		if(userUUID == null){
			result = false;
			for(MediaPlayer player : mSoundPlayerHashMap.values()) player.release();
			mSoundPlayerHashMap.clear();
		}else{
			// A user change releases the previous user's players and points the cache folder at
			// the new user's subfolder, creating it if needed.
			if(mUserUUID == null || !mUserUUID.equals(userUUID)){
				for(MediaPlayer player : mSoundPlayerHashMap.values()) player.release();
				mSoundPlayerHashMap.clear();
				mUserUUID = userUUID;
				if(userUUID != null){
					mSoundCacheFolder = mContext.getFilesDir() + "/" + SOUND_CACHE_FOLDER_ROOT + userUUID + "/";
					File file = new File(mSoundCacheFolder);
					file.mkdirs();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null when no user is signed in. For example, user "u1" and device "d1" give
	 * "soundCache/u1/d1.aac" in the app's files folder.
	 */
	public String getSoundPath(String deviceUUID){
        String soundPath = null;
        if(checkUserUUID()){
        	soundPath = mSoundCacheFolder + deviceUUID + SOUND_SUB_FILE_NAME; 
        }
        return soundPath;
	}
	
	public MediaPlayer updateSound(TalmetroGuardianWebInfo dataItem) {
		MediaPlayer soundPlayer = null;
		// Sound types 1, 2 and 3 pick bundled sounds; type 0 falls back on the device type (2 or
		// 1); any other value leaves the player null. MediaPlayer.create also returns null when it
		// cannot prepare the sound.
		if(dataItem.getWarningSoundType() == 1){
    		soundPlayer = MediaPlayer.create(mContext, R.raw.guardian);
    	}else if(dataItem.getWarningSoundType() == 2){
    		soundPlayer = MediaPlayer.create(mContext, R.raw.puppy);
    	}else if(dataItem.getWarningSoundType() == 3){
    		soundPlayer = MediaPlayer.create(mContext, R.raw.babycrying);
    	}else if(dataItem.getWarningSoundType() == 999999999){
    		// user-recorded sound cached on disk
    		File soundFile = new File(getSoundPath(dataItem.getUID()));
    		// A recorded sound is used only when its cached file is present; otherwise no player
    		// is made.
    		if(soundFile.exists()){
    			Uri soundUri = Uri.fromFile(soundFile);
    			soundPlayer = MediaPlayer.create(mContext, soundUri);
    		}
    	}else if(dataItem.getWarningSoundType() == 0){
    		if(dataItem.getType() == 2){
    			soundPlayer = MediaPlayer.create(mContext, R.raw.puppy);
    		}else if(dataItem.getType() == 1){
    			soundPlayer = MediaPlayer.create(mContext, R.raw.guardian);
    		}
    	}
		// Only players that were created are cached, so a failed lookup is retried on the next
		// getMediaPlayer call.
		if(soundPlayer != null){
	   		soundPlayer.setOnCompletionListener(mOnCompletionListener);	
	   		// put replaces any player already stored for this device UID.
	   		mSoundPlayerHashMap.put(dataItem.getUID(), soundPlayer);
		}
   		return soundPlayer;
	}

    /**
     * Returns the cached player for the item's UID, or builds and caches one through updateSound
     * on a miss.
     */
    public MediaPlayer getMediaPlayer(TalmetroGuardianWebInfo dataItem){
    	MediaPlayer mediaPlayer = null;
    	mediaPlayer = mSoundPlayerHashMap.get(dataItem.getUID());
    	if(mediaPlayer == null){
    		mediaPlayer = updateSound(dataItem);
    	}
    	return mediaPlayer;
    }
}
