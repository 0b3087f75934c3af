/*
 * Plays a video file in a VideoView that shrinks itself to the video's aspect ratio, and reports
 * errors and completion to native code. setResource gives the path to the view and reads the real
 * frame size from the file's metadata. onMeasure then fits and centres the view inside its
 * laid-out box by moving its left and top margins. onPrepared keeps a weak handle to the
 * MediaPlayer so that setVolume can reach it.
 */
package com.velronor.widget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

public class LVMediaView extends LVView {
	/**
	 * Size last chosen by the fitting branch of onMeasure, in pixels; it stays 0 until that branch
	 * runs.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	
	//获取实际的视频宽高
	private int videoRealW = 0;
	private int videoRealH = 0;
	
	/**
	 * Player from the latest onPrepared; null until the first preparation, so setVolume fails
	 * before then.
	 */
	private WeakReference<MediaPlayer> m_wrmp;

    /**
     * Last volume accepted by setVolume, 1.0 by default, and pushed to each newly prepared player.
     */
    private float m_fVolume = 1.0f;
	public LVMediaView(Context context) {
		super(context);

        m_resource = null;

        m_bErrorCallback = false;

		VideoView v = new VideoView(context.getApplicationContext()){

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int []c_position = getPosition();

                int w = getWidth();
                int h = getHeight();

                // Fitting needs the real width from setResource and a nonzero laid-out width that
                // differs from the last fitted one; getWidth and getHeight come from the previous
                // layout pass.
                if(videoRealW != 0 && w != 0 && (w != mVideoWidth || w <= 0)) {
                    float videoRatio = (float) videoRealW / videoRealH;
                    float viewRatio = (float) w / h;

                    // Ratios within 0.3 of each other keep the full size and let scale-to-fit
                    // stretch the frame. Example: a 1920x1080 video (1.78) in a 1000x1000 view
                    // (1.0) differs by 0.78, so it is fitted.
                    if (Math.abs(videoRatio - viewRatio) < 0.3f) {
                        setMeasuredDimension(w, h);
                    } else {
                        // A video narrower than the view takes the full height, otherwise the full
                        // width; the example gets width 1000 and height 1000 / 1.78 = 562.
                        if (videoRatio < viewRatio) {
                            mVideoHeight = h;
                            mVideoWidth = (int) (mVideoHeight * videoRatio);
                        } else {
                            mVideoWidth = w;
                            mVideoHeight = (int) (mVideoWidth / videoRatio);
                        }

                        // Adds half the leftover space to the current left and top margins: 0
                        // across and (1000 - 562) / 2 = 219 down in the example.
                        setPosition((w - mVideoWidth) / 2 + c_position[0], (h - mVideoHeight) / 2 + c_position[1]);

                        setMeasuredDimension(mVideoWidth, mVideoHeight);
                    }
                }
                else{
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        };

		genWeakReference(v);

		v.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			    }
				
				// Storing the player is what lets setVolume work; the stored volume is pushed at
				// once, so a re-prepared player keeps the last level.
				m_wrmp = new WeakReference<MediaPlayer>(mp);
				setVolume(m_fVolume);
			}
		});

		v.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				VideoView vw = (VideoView) wr.get();
				if (vw == null)
					return true;
				
				vw.stopPlayback();

				int errorType = 1;
				int errorCode = 1;
				
				if(m_bErrorCallback){
					// An unknown error brings its detail (IO, malformed, ...) in extra. Only
					// server-died reports errorType 2. Any value not listed reports type 1, code 1.
					switch (what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? extra : what) {
					// Example: what MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO switches on
					// extra and reports type 1, code 5.
					case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
						errorCode = 6;//unsupported
						break;
					case MediaPlayer.MEDIA_ERROR_MALFORMED:
						errorCode = 2;//malformed
						break;
					case MediaPlayer.MEDIA_ERROR_IO:
						errorCode = 5;//IO
						break;
					case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
						errorCode = 4;//TIMED_OUT
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						errorType = 2;
						errorCode = 1;
						break;
					case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
						errorCode = 3;//NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
						break;
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						errorType = 1;
						errorCode = 1;
						break;
					// Integer.MIN_VALUE is the low-level system error value MediaPlayer can pass,
					// reported as code 7.
					case Integer.MIN_VALUE:
						errorCode = 7;
						break;
					default:
						errorType = 1;
						errorCode = 1;
						break;
					}
					
					l_onErrorCallback(LVMediaView.this, errorType, errorCode);
				}

				// Returning true marks the error handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
	}

	private String m_resource;
	
	/**
	 * Set by setOnErrorCallBack and never cleared; until then errors stop playback but are not
	 * reported.
	 */
	private boolean m_bErrorCallback;

	public int duration() {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return 0;

		return vw.getDuration();
	}

	public int getCurrentTime() {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return 0;

		return vw.getCurrentPosition();
	}
	
	public String getResource(){
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return "";

		return m_resource;
	}
	
	public float getVolume(){
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return 0;

		return m_fVolume;
	}

	public boolean mediaPause() {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return false;

		vw.pause();

		return true;
	}

	public boolean mediaResume() {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return false;

		vw.resume();

		return true;
	}

	public boolean mediaStart() {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return false;

		vw.start();

		return true;
	}

	public boolean mediaStop() {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return false;

		vw.stopPlayback();

		return true;
	}

	public boolean seekto(int msec) {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return false;

		vw.seekTo(msec);

		return true;
	}

	public void setOnCompleteCallback() {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return;

		vw.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				l_onCompleteCallback(LVMediaView.this);
			}
		});
	}

	public void setOnErrorCallBack() {
		m_bErrorCallback = true;
	}

	/**
	 * The path and m_resource are set before the metadata read, so a false return from a metadata
	 * failure still leaves the new path on the view.
	 */
	public boolean setResource(String resource) {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return false;

		MediaMetadataRetriever mmr = null;
		try {
			m_resource = resource;
			vw.setVideoPath(resource);
			
			mmr = new MediaMetadataRetriever();
			mmr.setDataSource(resource);
			
			String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			
			// parseInt throws on a missing (null) or non-numeric value; the catch then returns
			// false and the earlier real size stays.
			videoRealH = Integer.parseInt(height);
			videoRealW = Integer.parseInt(width);
			
			return true;
		} catch (Exception e) {
		} finally {
			try {
				if (mmr != null)
					mmr.release();
			} catch (Exception e) {
			}
		}

		return false;

	}

	/**
	 * Succeeds only with a live view, a prepared player and a volume from 0 to 1 inclusive; on any
	 * failure m_fVolume is unchanged, so 1.5 returns false and keeps the old level.
	 */
	public boolean setVolume(float volume) {
		final VideoView vw = (VideoView) wr.get();
		if (vw == null)
			return false;

		MediaPlayer mp = null;
		if (m_wrmp != null) {
			mp = (MediaPlayer) m_wrmp.get();
		}

		if (mp == null)
			return false;

		if (volume < 0 || volume > 1)
			return false;

		m_fVolume = volume;
		
		mp.setVolume(m_fVolume, m_fVolume);

		return true;
	}

	private native void l_onErrorCallback(LVMediaView player, int errorType,
			int errorCode);

	private native void l_onCompleteCallback(LVMediaView player);

}
