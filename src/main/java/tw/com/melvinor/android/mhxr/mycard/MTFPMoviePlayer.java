/*
 * Wraps one MediaPlayer for the native layer: a source is set from an asset or a file path, a
 * SurfaceTexture receives the frames, prepare loads the media, and play, pause, seek, stop and
 * setVolume control it. play, pause, prepare, seek and stop catch IllegalStateException and only
 * log it, so a call in the wrong player state does not reach the caller. Prepared, completion,
 * seek-complete, error and size-change callbacks become MTFPEvent objects passed to
 * MTFPJNI.notifyEvent. After cleanUp the player is null, so only cleanUp may be called again.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

public class MTFPMoviePlayer 
{
	private MediaPlayer player;
	
	public MTFPMoviePlayer()
	{
		// Listeners are set at construction, so events reach native code from the first prepare
		// on.
		player = new MediaPlayer();
		setupListeners();
	}
	
	public void cleanUp()
	{
		if(player != null)
		{
			// stop() logs the IllegalStateException of a player that was never prepared, so the
			// player is still released.
			stop();
			// reset comes before release, and nulling the field makes a second cleanUp a no-op.
			player.reset();
			player.release();
			player = null;
		}
	}
	
	public int getVideoHeight()
	{
		return player.getVideoHeight();
	}
	
	public int getVideoWidth()
	{
		return player.getVideoWidth();
	}
	
	public void pause()
	{
		try
		{
			player.pause();
		}
		catch(IllegalStateException e)
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}
	
	public void play()
	{
		try 
		{
			player.start();
		} 
		catch (IllegalStateException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}
	
	/**
	 * prepare is synchronous and returns only after loading, yet the prepared event is still sent
	 * through the listener. An IOException for an unreadable source is logged, and the player
	 * stays unprepared.
	 */
	public void prepare()
	{
		try 
		{
			player.prepare();
		} 
		catch (IllegalStateException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} 
		catch (IOException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());			
		}
	}
	
	/**
	 * Position in milliseconds; the seek-complete event reports when the seek is done, not the
	 * return of this call.
	 */
	public void seek(int msec)
	{
		try 
		{
			player.seekTo(msec);
		} 
		catch (IllegalStateException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}
	
	/**
	 * The descriptor is passed with its start offset and length because the asset is a region
	 * inside a larger file.
	 */
	public void setAssetPath(Context context, String assetPath)
	{
		DebugLog.logInfo("MTFPMoviePlayer", assetPath);
		AssetManager assets = context.getResources().getAssets();
		// The descriptor is closed however setDataSource ends.
		try (AssetFileDescriptor afd = assets.openFd(assetPath))
		{
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());			
		} 
		catch (IllegalArgumentException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} 
		catch (IllegalStateException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} 
		catch (IOException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}
		
	public void setExternalStoragePath(String path)
	{
		DebugLog.logInfo("MTFPMoviePlayer", path);
		try
		{
			player.setDataSource(path);
		}
		catch (IllegalArgumentException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} 
		catch (IllegalStateException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		} 
		catch (IOException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}
	
	/**
	 * Each call wraps the texture in a new Surface.
	 */
	public void setSurface(SurfaceTexture surfaceTexture)
	{
		DebugLog.logInfo("MTFPMoviePlayer", "MoviePlayer surface attached.");
		player.setSurface(new Surface(surfaceTexture));
	}
	
	public void setVolume(float volume)
	{
		player.setVolume(volume, volume);
	}
	
	public void stop()
	{
		try 
		{
			player.stop();
		} 
		catch (IllegalStateException e) 
		{
			DebugLog.logError("MTFPMoviePlayer", e.getMessage());
		}
	}
	
	private void setupListeners()
	{
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
			@Override
			public void onPrepared(MediaPlayer mp) 
			{
				// One parameter set to null: these events carry no data.
				MTFPEvent event = new MTFPEvent("MediaPlayerOnPrepared", 1);
				event.setParameter(0, null);
				MTFPJNI.notifyEvent(event);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				MTFPEvent event = new MTFPEvent("MediaPlayerOnCompletion", 1);
				event.setParameter(0, null);
				MTFPJNI.notifyEvent(event);
			}
		});
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() 
		{
			@Override
			public void onSeekComplete(MediaPlayer mp) 
			{
				MTFPEvent event = new MTFPEvent("MediaPlayerOnSeekCompleted", 1);
				event.setParameter(0, null);
				MTFPJNI.notifyEvent(event);
			}
		});
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener. The event carries the what and extra codes as two integer
		// parameters.
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() 
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) 
			{
				MTFPEvent event = new MTFPEvent("MediaPlayerOnError", 2);
				event.setParameter(0, event.new IntegerParameter(what));
				event.setParameter(1, event.new IntegerParameter(extra));
				MTFPJNI.notifyEvent(event);
				return true;
			}
		});
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() 
		{
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
			{
				// Width and height go only to the log; the event carries a single integer
				// parameter of 0.
				DebugLog.logInfo("MTFPMoviePlayer", "Video size changed("+width+","+height+")");
				MTFPEvent event = new MTFPEvent("MTFPMoviePlayerVideoSizeChanged",1);
				event.setParameter( 0, event.new IntegerParameter(0) );
				MTFPJNI.notifyEvent(event);
			}
		});
	}
}
