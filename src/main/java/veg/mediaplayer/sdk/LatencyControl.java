/*
 * Keeps a player's playback rate on target by polling every 100 ms and calling setFFRate, where
 * 1000 is normal speed. In latency-control mode it averages the video frames queued before and
 * after the decoder, and it speeds up or slows down when that average crosses thresholds. In
 * external-clock mode it compares the render position with a timestamp supplied through
 * SetExternalClock. run loops until the player leaves the opening, opened, started and paused
 * states, while SetSyncMode and SetExternalClock change the volatile mode and timestamp as it
 * runs.
 */
package veg.mediaplayer.sdk;

import android.util.Log;

class LatencyControl implements Runnable{
	private final static String TAG = "LatecnyControl";
	private MediaPlayer mPlayer = null;
	private int mMeasurementInterval = 100;
	private int mSpeed = 1000;
	private int mSpeedNormal = 1000;
	private int mSpeedLast = 0;
	private int mSpeedOver = 1050;
	private int mSpeedOver1 = 1500;
	private int mSpeedDown = 950;
	private int mUpperMaxFrames1 = 100;
	private int mUpperMaxFrames = 60;
	private int mUpperNormalFrames = 50;
	private int mLowerMinFrames = 30;
	private int mLowerNormalFrames = 40;
	private int mVideoFrames = 0;
	/**
	 * Default row of the threshold tables: row 2 gives 40, 20, 10, 4 and 10 frames.
	 */
	private int CASE = 2;
	private int debug_log = 0;
	// Frame thresholds per control case, indexed by the case number
	private static int[] C_mUpperMaxFrames1 	= {100, 60, 40, 20};
	private static int[] C_mUpperMaxFrames 		= {60, 30, 20, 5};
	private static int[] C_mUpperNormalFrames 	= {50, 20, 10, 1};
	private static int[] C_mLowerMinFrames 		= {30, 10, 4, 0};
	private static int[] C_mLowerNormalFrames 	= {40, 30, 10, 1};

	public static int SYNC_MODE_LATENCY_CONTROL = 1;
	public static int SYNC_MODE_EXTERNAL_CLOCK = 2;
	// Set from other threads while run polls them on its own.
	private volatile int sync_mode = SYNC_MODE_LATENCY_CONTROL;
	private volatile long external_pts = 0;

	/**
	 * Takes its thresholds from row CASE of the tables, and the speeds keep their field defaults.
	 */
	LatencyControl(MediaPlayer mPlayer){
		this.mPlayer = mPlayer;
		InitControlCase(CASE);
	}

	/**
	 * control_case indexes four-entry tables, so it must be 0 to 3, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	LatencyControl(MediaPlayer mPlayer,int control_case){
		this.mPlayer = mPlayer;
		InitControlCase(control_case);
	}

	LatencyControl(MediaPlayer mPlayer, int arg_speed_over, int arg_speed_over1,int arg_speed_down,int arg_upper_max_frames1, int arg_upper_max_frames, int arg_upper_normal_frames, int arg_lower_min_frames, int arg_lower_normal_frames){
		if (DebugGuard.LOG) {
			Log.e(TAG, "LControl mSpeedOver:" + arg_speed_over + " mSpeedOver1:"+arg_speed_over1+" mSpeedDown:"+arg_speed_down+" mUpperMaxFrames1:"+arg_upper_max_frames1+" mUpperMaxFrames:" + arg_upper_max_frames + " mUpperNormalFrames:" + arg_upper_normal_frames + " mLowerMinFrames:" + arg_lower_min_frames + " mLowerNormalFrames:" + arg_lower_normal_frames);
		}
		this.mPlayer = mPlayer;
		mSpeed = mSpeedNormal;
		mSpeedOver = arg_speed_over;
		mSpeedOver1 = arg_speed_over1;
		mSpeedDown = arg_speed_down;
		mUpperMaxFrames1 = arg_upper_max_frames1;
		mUpperMaxFrames = arg_upper_max_frames;
		mUpperNormalFrames = arg_upper_normal_frames;
		mLowerMinFrames = arg_lower_min_frames;
		mLowerNormalFrames = arg_lower_normal_frames;
	}

	private void InitControlCase(int control_case)
	{
		mUpperMaxFrames1 = C_mUpperMaxFrames1[control_case];
		mUpperMaxFrames = C_mUpperMaxFrames[control_case];
		mUpperNormalFrames = C_mUpperNormalFrames[control_case];
		mLowerMinFrames = C_mLowerMinFrames[control_case];
		mLowerNormalFrames = C_mLowerNormalFrames[control_case];
	}
	private void ControlByNumberVideoFrames(final MediaPlayer.BuffersState buffers){		
		if (buffers != null){
			if (mUpperMaxFrames > 0 && mUpperNormalFrames > 0) {
				// Frames in both queues are summed and blended with the previous value as (old +
				// new) / 2 in integer maths, so old 16 and new 30 give 23. A zero average is
				// reseeded by the next sample.
				int v_frames = buffers.getBufferFramesSourceAndVideoDecoder()+buffers.getBufferFramesBetweenVideoDecoderAndVideoRenderer();
				if (mVideoFrames == 0){
					mVideoFrames = v_frames;
				}else{
					mVideoFrames = (mVideoFrames + v_frames) /2;
				}						
				if (debug_log != 0){
                    Log.d(TAG, "LControl Current v_frames: " + v_frames + " m:" + mVideoFrames);
				}
				if(mVideoFrames != 0){
					// Branches are tried in order, and each move needs a specific current speed,
					// which gives hysteresis. With row 2, an average of 23 at speed 1000 moves to
					// 1050, and the speed returns to 1000 only once the average falls to 10. The
					// first branch applies from any speed other than 1500.
					if(mVideoFrames >= mUpperMaxFrames1 && mSpeedOver1 != mSpeed){
						mSpeed = mSpeedOver1;
						if (DebugGuard.LOG) {
                            Log.d(TAG, "LControl Threshold reached, setting playback c_speed to " + mSpeed + " v:" + v_frames + ":" + mVideoFrames);
						}
					}
					else if(mVideoFrames >= mUpperMaxFrames && mSpeedNormal == mSpeed){
						mSpeed = mSpeedOver;
						if (DebugGuard.LOG) {
                            Log.d(TAG, "LControl Threshold reached, setting playback c_speed to " + mSpeed + " v:" + v_frames + ":" + mVideoFrames);
						}
					} else if (mVideoFrames <= mUpperNormalFrames && (mSpeedOver == mSpeed || mSpeedOver1 == mSpeed)){
						mSpeed = mSpeedNormal;
						if (DebugGuard.LOG) {
                            Log.d(TAG, "LControl Threshold reached setting playback c_speed " + mSpeed + " v:" + v_frames + ":" + mVideoFrames);
						}
					} else if (mVideoFrames<=mLowerMinFrames && mSpeedNormal == mSpeed){
						mSpeed = mSpeedDown;
						if (DebugGuard.LOG) {
                            Log.d(TAG, "LControl Threshold reached setting playback c_speed " + mSpeed + " v:" + v_frames + ":" + mVideoFrames);
						}
					} else if (mVideoFrames >= mLowerNormalFrames && mSpeedDown == mSpeed){
						mSpeed = mSpeedNormal;
						if (DebugGuard.LOG) {
                            Log.d(TAG, "LControl Threshold reached setting playback c_speed " + mSpeed + " v:" + v_frames + ":" + mVideoFrames);
						}
					}else{
						// No threshold was crossed, so the rate stays as it is and setFFRate is
						// not called.
						return;
					}
					mPlayer.setFFRate(mSpeed);
				}			
			}
		}
	}

	private void ControlByExternalClock(long local_pts, long external_pts){
		// When the difference exceeds 500, the speed is pushed toward the clock: local 10800 and
		// external 10000 give a diff of 800, so the player slows to 950. Between 100 and 500 the
		// current speed is kept, and under 100 it returns to 1000.
		long diff = local_pts - external_pts;
		long adiff = Math.abs(diff);
		if (adiff>500){
			if (local_pts > external_pts){
				mSpeed = mSpeedDown;
			}else {
				mSpeed = mSpeedOver;
			}
			if (DebugGuard.LOG) {
                Log.d(TAG, "LControl Threshold reached, setting playback c_speed to " + mSpeed + " " + local_pts + "-" + external_pts + "=" + diff);
			}
			// mSpeedLast skips calling setFFRate again when the speed has not changed between
			// polls.
			if (mSpeedLast != mSpeed) {
				mPlayer.setFFRate(mSpeed);
				mSpeedLast = mSpeed;
			}
		}else if (adiff < 100){
			mSpeed = mSpeedNormal;
			if (DebugGuard.LOG) {
                Log.d(TAG, "LControl Threshold reached, normal speed " + mSpeed + " " + local_pts + "-" + external_pts + "=" + diff);
			}
			if (mSpeedLast != mSpeed) {
				mPlayer.setFFRate(mSpeed);
				mSpeedLast = mSpeed;
			}
		}
	}
	
	public void run() {
		if (debug_log != 0){
			Log.d(TAG, "LControl Start State:"+mPlayer.getState());
		}
		while (mPlayer.getState() == MediaPlayer.PlayerState.Opened
				|| mPlayer.getState() == MediaPlayer.PlayerState.Opening
				|| mPlayer.getState() == MediaPlayer.PlayerState.Started
				|| mPlayer.getState() == MediaPlayer.PlayerState.Paused) {	
			if (sync_mode == SYNC_MODE_LATENCY_CONTROL){
				MediaPlayer.BuffersState buffers = mPlayer.getInternalBuffersState();
				if (debug_log != 0){
					Log.d(TAG,"LControl Frames:"+
						buffers.getBufferFramesSourceAndVideoDecoder()+"/"+
						buffers.getBufferFramesBetweenVideoDecoderAndVideoRenderer()+
							"  V_L:"+buffers.getBufferVideoLatency()+
							"  A_L:"+buffers.getBufferAudioLatency());
				}

				ControlByNumberVideoFrames(buffers);
			}else if(sync_mode == SYNC_MODE_EXTERNAL_CLOCK){
				long local_pts = mPlayer.getRenderPosition();
				if (debug_log != 0){
					Log.d(TAG,"LControl FPTS:local_pts:"+local_pts+"  external_pts:"+external_pts);
				}
				// A zero on either side means there is no position or clock yet, so no correction
				// is made.
				if (local_pts != 0 && external_pts != 0)
					ControlByExternalClock(local_pts,external_pts);
			}
			// An interrupt is only printed, and the loop goes on until the player state changes.
			try {
				Thread.sleep(mMeasurementInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (DebugGuard.LOG) {
            Log.d(TAG, "LControl finished. Player state: " + mPlayer.getState());
		}
	}
	/**
	 * May be called from another thread, and the next poll in external-clock mode uses the value.
	 */
	public void SetExternalClock(long pts){
		external_pts = pts;
	}

	public void SetSyncMode(int sync_mode)
	{
		this.sync_mode = sync_mode;
	}
}
