/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the action of each queued intent, and reports each outcome as a broadcast. The last
 * loaded or expanded playlist lives in a static field: LOAD replaces it, EXPAND reads it and
 * replaces it with the expanded copy, and SAVE writes it to a file. Every status change is stored
 * in private shared preferences, so the static helpers can report progress to other components
 * without a service instance. CANCEL is acted on in onStartCommand on the main thread, reaching a
 * running job through the volatile handler and builder fields.
 */
package com.mivorio.dev711926.app762197;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev711926.app762197.Playlist.PlaylistBuilder;
import com.mivorio.dev711926.app762197.Playlist.PlaylistFileHandler;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279504_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and callers; it stays null until a load or expand succeeds or
	 * setPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getPlaylist() { return currentPlaylist; }
	static void setPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * Reads the value that setStatus stores and returns UNKNOWN when nothing has been stored yet;
	 * valueOf throws if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) 
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;	
		SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager", Activity.MODE_PRIVATE);
		
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return ps;		
	}
	
	/**
	 * EXPANDING counts here and in isSaving as well, because an expand job may end by saving.
	 */
	static boolean isLoading(ContextWrapper ctx) 
	{
		PlaylistStatus ps = getStatus(ctx);
		
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) 
	{
		PlaylistStatus ps = getStatus(ctx);
		
		return (ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) 
	{
		PlaylistStatus ps = getStatus(ctx);
		
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile PlaylistFileHandler fileHandler;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so once it is set every later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	

	public Audio279504_PlaylistManager() 
	{
		super("Audio279504_PlaylistManager");
	}
	
	@Override
    public void onCreate() 
	{
        super.onCreate();
    }
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches a job that is
	 * already running instead of waiting behind it; super still queues the intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    if (intent != null)
	    {
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.action.CANCEL".equals(action)) 
		    {
				cancelled = true;
				if (fileHandler != null) { fileHandler.state = PlaylistFileHandler.LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
		    }	    
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Only a load is spared when status is SAVING, so a save in progress can finish; an expander
	 * that is running or pending is cancelled whatever the status.
	 */
	@Override
    public void onDestroy() 
    {		
		if (status != PlaylistStatus.SAVING)
		{
			// if it's not saving - cancel loading
			if (fileHandler != null && 
					(fileHandler.isRunning() || fileHandler.isPending()))
			{
				fileHandler.state = PlaylistFileHandler.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null &&
				(expander.isRunning() || 
						expander.isPending()))
		{
			// cancel expanding
			expander.cancel();
		}
		
		super.onDestroy();
    }	

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.action.LOAD".equals(action)) 
			{				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; passing 0 or a negative value turns off
				// the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else 
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Checked after loading returns, so a cancel that arrives mid-load gives
					// CANCELLED_LOADING even when a playlist was read, and the static playlist is
					// left unchanged.
					if (cancelled || 
							(fileHandler != null && fileHandler.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();							
							broadcastIntent.setAction("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcastIntent);
						}				
					}
					else
					{
						// The status extra says why nothing was loaded, as set by loadPlaylist:
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();							
						broadcastIntent.setAction("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(broadcastIntent);
					}
				}					
			}
			else if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);						
					
				// A snapshot of the shared playlist, so EXPAND needs an earlier successful LOAD or
				// a setPlaylist call.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
					
				String playlistId = null;
					
				if (playlistToExpand != null)
				{
					playlistId =  playlistToExpand.id;
					
					int filesResId = intent.getIntExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME");			
					// A null filename passes the empty-string test, and savePlaylist then rejects
					// it with ERROR_SAVING and an error broadcast.
					final boolean saveAfterExpanding = 
						(!"".equals(filename) &&
							intent.getBooleanExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{					
						Resources res = getResources();
						if (res != null)
						{
							// The builder is stored in the field before addTracks runs, so CANCEL
							// or onDestroy can cancel it while tracks are being added.
							expander = new PlaylistBuilder(
								playlistToExpand.id,
								playlistToExpand.title);
							
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
						
								// Copies the source playlist's metadata so the expanded playlist
								// keeps it alongside the new tracks.
								expander.annotation = playlistToExpand.annotation;
								expander.creator = playlistToExpand.creator;
								expander.image = playlistToExpand.image;
								expander.info = playlistToExpand.info;
								
								expandedPlaylist = expander.addTracks(
										files, 
										titles, 
										descriptions, 
										trackTypes).build();
							}							
						}
					}
									
					// The builder's own cancel flag is checked after build, because cancel
					// can be called from the main thread while addTracks is running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();							
							broadcastIntent.setAction("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(broadcastIntent);
						}				
				
						// Runs after the EXPANDED broadcast, so listeners see the expanded
						// playlist first and then either PLAYLIST_SAVED or an ERROR broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.action.SAVE".equals(action)) 
			{
				// Saves whatever playlist is currently shared; if there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
			
				final String filename = intent.getStringExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME");
			
				savePlaylist(currentPlaylist, filename); 			
			}
			else if ("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.action.CANCEL".equals(action)) 
			{
				//Cancel should be triggered by onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or failure and is fresh enough;
	 * otherwise it returns null with the reason left in status. For example, with maxAge 86400000
	 * and a timestamp 25 hours old, age is 90000000, which is over the limit, so status becomes
	 * STALE. A timestamp in the future gives a negative age, which is also STALE. A cancelled load
	 * leaves status at LOADING.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		
		// Replaces any earlier handler, so a cancel only reaches the current load.
		fileHandler = new PlaylistFileHandler();
		
		if (fileHandler != null)
		{
			try 
			{
				// Taken before the load, so the time the load itself takes is not counted in age.
				long now = System.currentTimeMillis();
			
				fileHandler.load(this, filename);
				
				if (!fileHandler.isCancelled() && !fileHandler.isFailed())
				{			
					long age = now - fileHandler.timestamp;
					
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = fileHandler.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (fileHandler.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
							
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
		    } 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
		    }			
	    }	
			
		return loadedPlaylist;		
	}
	
	/**
	 * Validates its own inputs and sends its own broadcasts, because both the SAVE action and
	 * save-after-expand call it. It replaces fileHandler with a handler that wraps the playlist;
	 * onDestroy leaves that handler alone while status is SAVING.
	 */
	private void savePlaylist(
			Playlist playlist, 
			String filename)
	{	
		if (playlist == null || 
				filename == null || 
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
		}
		
		fileHandler = new PlaylistFileHandler(playlist);
		
		if (fileHandler != null)
		{
			try 
			{
				fileHandler.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
					
				Intent broadcastIntent = new Intent();							
				broadcastIntent.setAction("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}			
		}		
	}	
	
	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus currentStatus)
	{
		status = currentStatus;
		
		SharedPreferences sp = 
			getSharedPreferences(
				"com.mivorio.dev711926.app762197.Audio279504.PlaylistManager", 
				Activity.MODE_PRIVATE);
		
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("STATUS", currentStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the current status, so each caller sets the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();							
		broadcastIntent.setAction("com.mivorio.dev711926.app762197.Audio279504.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.FILENAME", filename);			
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev711926.app762197.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcastIntent);			
	}
	
}
