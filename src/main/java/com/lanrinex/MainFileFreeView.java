/*
 * Plays a recorded file streamed from a device. onCreate shows a preparing dialog, starts two
 * watchdog threads and sizes an 8 kHz mono AudioTrack for the chosen channel; a second later
 * Fileview sends the file-transfer-start packet over MainProtocol's shared output stream. Fileview
 * then schedules the audio socket connection at 1.5 s and decoder setup at 2 s, and screen_mode
 * starts a render thread that decodes frames into one shared bitmap, shows them on the main thread
 * and counts them in mCurrentFrame. That counter paces audio at one queued chunk per four frames
 * and drives the seek bar. The static filefreeviewstop_flag2, set by BACK or at end of stream,
 * stops the render and audio loops.
 */
package com.lanrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbelor.w350.utils.Logger;
import com.talbelor.w350.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import uk.co.senab.photoview.PhotoViewAttacher;

public class MainFileFreeView  extends Activity implements View.OnClickListener {

	//FFmpeg
	static{
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swresample-1");
        System.loadLibrary("swscale-3");
        System.loadLibrary("tutorial02");
	}
    /**
     * Created anew by viewzoom after each orientation change to give the frame view pinch-zoom.
     */
    PhotoViewAttacher mAttacher;

	 /**
	  * Native decoder calls. screen_mode runs naInit, naGetVideoRes and naSetup in that order
	  * before the render thread calls renderFrame, and naStop ends decoding.
	  */
	 private static native int    naInit(String url, String ip, String port, int nDebugLevel);
	 
	 private static native int    naSetSurface(Surface jsurface);
	 private static native int    naPlay();

	 private static native void naStop();
	 private static native int[]  naGetVideoRes();
	 
	private static native int  renderFrame(Bitmap bitmap);
	private static native int  naIsFirstFrameReceived();
	private static native int naPrepare(String url, String ip, int nDebugLevel);
	private static native int naSetup(int nWidth, int nHeight);
	private static native int naFileAvi();


	/**
	 * Bound to the main thread in onCreate; the render thread posts each finished frame through
	 * it.
	 */
	private Handler mHandler = null;
	private SurfaceView mSurfaceView;
	private ProgressDialog mProgressDialog;
	public static String filename2;
	public static String filechannele;
	/**
	 * Static stop flag read by the render and audio render loops. It is 0 while playing and set to
	 * 1 by BACK or when renderFrame fails; onCreate resets it for each launch.
	 */
	public static int filefreeviewstop_flag2;
	
	 private static Context mContext;

	 BufferedWriter mWriter;
	 BufferedReader mReader;
	 StringTokenizer st;
	 Socket mSock = null;
	 String mRecvData = "";
	 byte[] readsize =new byte[1024] ;
	 byte[] readchannle =new byte[1024] ;
	 /**
	  * Static and bound to the main looper so the static onReceive can update views without an
	  * activity reference. arg1 is treated as a frame count, so 900 gives a seek bar max of 900
	  * and a duration text of 900/30 = 30 s at 30 fps. Non-positive values leave the max at 0,
	  * which keeps mRunSeekbarUpdate idle.
	  */
	 static final Handler setDurationHandler = new Handler(Looper.getMainLooper()) { 
		    public void handleMessage(Message msg) {
		    	int duration  = msg.arg1;
		    	
		    	if (duration > 0) {
		    		mSeekBar.setMax(duration);

		    		mTextViewDuration.setText(Utils.timeToText((duration/FRAMES_PER_SECOND)));
		    	}
		    	
		     }
	 };
	
	 /**
	  * width and height hold several sizes in turn: first the screen-fit size, then the bitmap
	  * size passed to naSetup. old_width and old_height keep the screen-fit size for layout
	  * margins.
	  */
	 int width, height, old_width, old_height;
	 int[] res, screenRes;
	 float widthScaledRatio, heightScaledRatio;
	 int data_size = 0;
	int db_ch = 0;
	 /**
	  * Static; built in onCreate and released and nulled by closeAudioTrack. The audio render loop
	  * exits once it is null.
	  */
	 static private AudioTrack myAudioTrack  ;
	 private BufferedOutputStream out_audio;
	 private InputStream in_audio;
	 Socket socket3 = null;
	 Socket socket_audio = null;
	 Thread thread;
	 int file_index;
	 String file_stae;
	 int file_ch;
	 ProgressBar asyncProgressBar;
	 boolean audio_flag=false;
	    /**
	     * FRAMES_PER_SECOND and minBufferSize are static and are rewritten in onCreate from
	     * file_ch before any thread reads them.
	     */
	    private static int FRAMES_PER_SECOND = 30;
	private static int minBufferSize = 2048;

	/**
	 * Frame intervals in microseconds. Divided by TIME_BASE they become milliseconds with integer
	 * truncation: 33300/1000 = 33 and 40000/1000 = 40.
	 */
	static private int INTERVAL_FOR_30FPS = 33300;
	static private int INTERVAL_FOR_25FPS = 40000;

	/**
	 * Milliseconds between frames for the render loop; it stays 40 until onCreate picks the
	 * channel.
	 */
	private long mInterval = INTERVAL_FOR_25FPS / 1000L;
	private long TIME_BASE = 1000;
    /**
     * Times in ms from System.currentTimeMillis. Because mOldTime starts at 0, the first frame
     * renders without waiting.
     */
    private long mOldTime = 0;
    private long mCurTime = 0;

	Bitmap backbit;
    private LinearLayout mBottomControlBox;
    private TextView mTextViewCurrentTime;
    private static TextView mTextViewDuration;
	/**
	 * Frames shown so far, incremented on the main thread after each display and guarded by
	 * syncObj together with mFrameCnt.
	 */
	private int mCurrentFrame;
	private int mDuration;
	private static SeekBar mSeekBar;
	/**
	 * PCM chunks of minBufferSize bytes. The receive thread appends to it and the audio render
	 * thread writes and removes the head, so the list is synchronized for use by both threads.
	 */
	private List<byte[]> mAudioQueue = Collections.synchronizedList(new LinkedList<byte[]>());
	private boolean mAudioStarted = false;
	/**
	 * Frame count that the next audio chunk waits for; it starts at 4 and rises by 4 each time a
	 * chunk is released.
	 */
	private int mFrameCnt = 4;
	/**
	 * Non-null only for non-J files, where initControls starts the seek bar update loop.
	 */
	Handler seekbarUpdateHandler = null;



	Boolean bOrientation = false;
	/**
	 * Navigation bar height in pixels, or 0 when the resource is absent; screen_mode adds it into
	 * the portrait image height.
	 */
	int deviceHeight = 0;
	int time_sec = 0; 
	int time_sec_check = 0; 

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_filefreeview);
		Logger.e("MainFileFreeView onCreate");
		mContext = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// permitAll lets the main thread do the socket work that follows: Fileview writes the
		// request, and onBtnConnect opens the audio socket, from Handler callbacks on this thread.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}

		mHandler = new Handler();
		
		// Clears stop flags left by an earlier playback so the loops in this instance run.
		filefreeviewstop_flag2 = 0;
		MainFreeView.freeviewstop_flag2 = 0;
		MainProtocol.OnStopFlag = false;
		FilListDialog();
		// progressDialogTimer dismisses the progress dialog after 6 s. Counter shows the failure
		// alert after about 19 s unless onFreeView or onDestroy clears videoStarted first.
		progressDialogTimer.start();
		
		Counter counter = new Counter();
		counter.start();
		 
		// getIdentifier returns 0 when the platform has no such dimension, and deviceHeight then
		// stays 0.
		Resources resources = this.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
		  deviceHeight = resources.getDimensionPixelSize(resourceId);
		  Logger.e("deviceHeight = "+deviceHeight);
		}
		// The file_stae extra must be present: initControls, Fileview and the render thread all
		// call equals on it, so null would throw.
		Intent intent = new Intent(getIntent());
		file_index = intent.getIntExtra("file_index", 0);
		file_stae = intent.getExtras().getString("file_stae");
		file_ch = intent.getIntExtra("file_ch", 0);
		Logger.e("file_index = " +file_index);
		Logger.e("file_stae = " +file_stae);
		Logger.e("file_ch = " +file_ch);

		// Channel 0 means 30 fps and any other value 25 fps. The buffer holds four frames of 8 kHz
		// 16-bit mono audio (16000 bytes/s): 2144 bytes is 134 ms, about 4 × 33.3 ms, and 2560
		// bytes is 160 ms, exactly 4 × 40 ms. This is why isAudioWrite releases one chunk per four
		// frames.
		if(file_ch==0){
			mInterval = INTERVAL_FOR_30FPS / TIME_BASE;
			FRAMES_PER_SECOND = 30;
			minBufferSize = 2144;
		}
		else{
			mInterval = INTERVAL_FOR_25FPS / TIME_BASE;
			FRAMES_PER_SECOND = 25;
			minBufferSize = 2560;
		}
		Logger.d("play interval = " + mInterval);

		// Streaming track whose buffer equals one received chunk. play() waits in the audio render
		// thread until the first frame has been shown.
		myAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minBufferSize, AudioTrack.MODE_STREAM);
		Logger.d("audio minbuffer size = " + minBufferSize);

		// Must come after file_stae is read, because initControls tests it.
		initControls();
		// Fileview runs one second later on the main thread and schedules the audio connection and
		// the decoder start, so all later steps are timed from here.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Fileview(file_index, file_stae, file_ch);
			}
		}, 1000);
	}


	public void onClick(View v) {
	}
	 /**
	  * Opens the audio socket to MainProtocol.SERVERIP and AUDIOPORT and starts the receive thread
	  * once; the NEW-state check stops a second call from restarting a started thread, which would
	  * throw. Any failure interrupts the audio render thread, while video still goes ahead.
	  */
	 public void onBtnConnect() {
		 
			try {
				socket_audio = new Socket(MainProtocol.SERVERIP,
						MainProtocol.AUDIOPORT);
				out_audio = new BufferedOutputStream(socket_audio.getOutputStream());
				  in_audio = socket_audio.getInputStream();

				Logger.e("#### thread state = " +mCheckRecv.getState());
				 if(mCheckRecv.getState() == Thread.State.NEW)
					 
		             mCheckRecv.start();  //Thread의 run()메소드 실행

				Logger.e("서버 접속");
						
			} catch (Exception e) {
				Logger.d("error = " + e);
				mAudioRender.interrupt();
			}
		}
		 /**
		  * Fills one minBufferSize chunk at a time from the audio socket and queues it. The inner
		  * loop reads until the chunk is full, so read is positive afterwards only if the last
		  * read completed the chunk. End of stream (-1) breaks out and drops any partial chunk. An
		  * exception, such as the socket being closed by the render thread or onDestroy, ends the
		  * thread.
		  */
		 private Thread mCheckRecv = new Thread() {
				public void run() {
					try {
						Logger.e("리드 시작");
						while(true) {
						int read = 0;
						int len = minBufferSize;
						// A new array for each chunk, because the queued reference is kept until
						// the render thread removes it.
						byte[] buffer = new byte[minBufferSize];

							while(len>0 && ((read = in_audio.read(
									buffer, minBufferSize - len, len)) > 0)) {
								len -= read;
                            }
							if (read > 0) { 

								mAudioQueue.add(buffer);
							} else {
								break;
							}
						}

					} catch (Exception e) {
						Logger.d("오디오 Receive error"); 
						mCheckRecv.interrupt();
					}



				}
			};

			 /**
			  * Runs until it is interrupted, the stop flag is set or the track is gone, then
			  * closes the track. It starts playback once the first frame has been shown, and each
			  * time isAudioWrite allows it, writes one queued chunk and sleeps 20 ms.
			  */
			 private Thread mAudioRender = new Thread() {
				 public void run() {
					byte buff[] = new byte[minBufferSize];
					byte[] audioBuffer;
					while (!Thread.interrupted() && filefreeviewstop_flag2==0 && myAudioTrack!=null) {
						if (!mAudioStarted && mCurrentFrame > 0) {
							Logger.d("audio start!!!");
							myAudioTrack.play();
							mAudioStarted = true;
						}

						if (isAudioWrite()) {
							audioBuffer = mAudioQueue.get(0);
							int size = myAudioTrack.write(audioBuffer, 0, audioBuffer.length);
							// Only a complete write removes the chunk; after a short write it
							// stays at the head and is written again at the next release.
							if (size == audioBuffer.length) {
								mAudioQueue.remove(0);
							
							}

							try {
								Thread.sleep(20);
							} catch(InterruptedException e) {
								Logger.d("e = " + e.toString());
							}
						}
						
					}
				
					closeAudioTrack();
				}
				
			};

	/**
	 * Called on the main thread after each displayed frame.
	 */
	public void currentFrameIns(){
		synchronized (syncObj) {  
			mCurrentFrame++;
		}
	}
	/**
	 * Lock shared by currentFrameIns and isAudioWrite for mCurrentFrame and mFrameCnt.
	 */
	private Object syncObj = new Object();
	/**
	 * Releases one chunk per four frames. With mFrameCnt at 4, frames 1 to 3 return false; frame 4
	 * returns true and raises the threshold to 8, and so on. Nothing is released while the track
	 * is not started or the queue is empty.
	 */
	public boolean isAudioWrite() {
		synchronized (syncObj) {  
			if (mAudioStarted && !mAudioQueue.isEmpty() && mCurrentFrame >= mFrameCnt) {
				mFrameCnt += 4;
				return true;
			}
		}

		return false;
	}

	/**
	 * Flushes, stops and releases the track and drops queued chunks. Nulling the static field ends
	 * the audio render loop and makes a second call skip the track.
	 */
	public void closeAudioTrack() {
		Logger.d("audio track close");

		if (myAudioTrack != null) {
			myAudioTrack.flush();
			myAudioTrack.stop();
			myAudioTrack.release();
			myAudioTrack = null;
		}

		if (!mAudioQueue.isEmpty()) { 
			mAudioQueue.clear();
		}		

	}
	/**
	 * Returns the display size in pixels as {width, height}, using getSize on API 13 and later and
	 * the older getters before that.
	 */
	private int[] getScreenRes() {
		int resolution[] = new int[2];

		Display display = getWindowManager().getDefaultDisplay();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);

			resolution[0] = size.x;
			resolution[1] = size.y;
		} else {
			resolution[0] = display.getWidth();
			resolution[1] = display.getHeight();
		}

		return resolution;
	}

	/**
	 * Starts the native decoder and the render thread from Fileview's delayed post on the main
	 * thread. naInit gets one retry after a one-second sleep that blocks the calling thread. If
	 * both attempts fail, the audio thread is interrupted, the failure alert is shown and
	 * videoStarted is cleared so the Counter stops without alerting.
	 */
	public void screen_mode() {

		//FFmpeg
		int ret = -1;
		
        Logger.e("파일 ffmpeg 시작");
		if(file_ch==1)
            ret = naInit("abc","abc", "b", 1);
		else
            ret = naInit("abc", "abc","b", 1);
        if (ret < 0) {
			SystemClock.sleep(1000);
            if(file_ch==1){
            	ret = naInit("abc","abc", "b", 1);
			}
            else{
            	ret = naInit("abc", "abc","b", 1);
			}
			Logger.d("재시도 ");

		}
		Logger.d("ret = "+ret);
		if (ret < 0) {
			Logger.e("test nainit failed!!");
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mAudioRender.interrupt();
			displayPlayFailedAlert(getResources().getString(R.string.file_playback_title),
					getResources().getString(R.string.file_playback_error));
			videoStarted = false;
			
			return;
		}

		// naGetVideoRes returns {width, height}.
		res = naGetVideoRes();

		screenRes = getScreenRes();
		// Scales each axis separately, so width and height come out at about the screen size. For
		// example, 1280x720 video on a 1080x1920 screen gives ratios 0.84375 and about 2.667, and
		// a size of about 1080x1920.
		widthScaledRatio = ((screenRes[0] * 1.0F) / res[0]);
		heightScaledRatio = ((screenRes[1] * 1.0F) / res[1]);

	        Logger.d("res  ="+res);
	        Logger.d("screenRes  ="+screenRes);

        width = (int)(res[0] * widthScaledRatio);
        height = (int)(res[1] * heightScaledRatio);

        old_width = width;
        old_height = height;  

        Logger.d("res[0] = "+res[0]+"  res[1] = "+res[1]);
        Logger.d("widthScaledRatio = "+widthScaledRatio+"  heightScaledRatio = "+heightScaledRatio);
        Logger.d("width = "+width+"  height = "+height);


		// The bitmap and the size given to naSetup are fixed at 720x640 whatever the video or
		// screen size. backbit is created below with this same size, so changing one means
		// changing the other.
		width = 720;
		height = 640;
		naSetup(width, height);

		// Skipped if BACK was pressed during the two seconds of setup, so no render thread starts
		// after a stop.
		if(filefreeviewstop_flag2 == 0){


		// The one bitmap that the render thread decodes into and the main thread displays.
		backbit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		tmpIv = (ImageView) findViewById(R.id.musicimage);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		tmpIv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tmpIv.getLayoutParams();
    	ViewGroup.LayoutParams params2 = tmpIv.getLayoutParams();
    	tmpIv.setBackgroundColor(Color.BLACK);
    	// With the example above and a 144-pixel navigation bar, topMargin is 1080/3 = 360 and the
    	// height is (1920 + 144)/2 = 1032.
    	params.topMargin = old_width/3;
    	params2.height = (old_height +deviceHeight)/2;

    	tmpIv.setLayoutParams(params2);
			onFreeView();
			bOrientation = true;
		}


	}

    /**
     * Frame view, assigned in screen_mode. It is null before then, so viewzoom and the render
     * loop's posts depend on screen_mode having run.
     */
    ImageView tmpIv;
	/**
	 * Reads res and screenRes, so a rotation before screen_mode has set them would throw. Each
	 * branch computes a screen-fit size and then overwrites it with fixed values; backbit is not
	 * resized. The visible change comes from viewzoom, which re-lays out the view 250 ms later.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		Logger.d("###onConfigurationChanged###");

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			Logger.d("###  ORIENTATION_LANDSCAPE  ###");

			widthScaledRatio = ((screenRes[0] * 1.0F) / res[0]);
			heightScaledRatio = ((screenRes[1] * 1.0F) / res[1]);
			height = (int)(res[0] * widthScaledRatio);
			width = (int)(res[1] * heightScaledRatio);

			Logger.d("res[0] = "+res[0]+"  res[1] = "+res[1]);
			Logger.d("widthScaledRatio = "+widthScaledRatio+"  heightScaledRatio = "+heightScaledRatio);
			Logger.d("width = "+width+"  height = "+height);
			Logger.d("screen width = "+screenRes[0]+" screen height = "+screenRes[1]);
			width = 1280;
			height = 720;


			bOrientation = true;
			viewzoom(0);

		}
		else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			Logger.d("###  ORIENTATION_PORTRAIT  ###");

			widthScaledRatio = ((screenRes[0] * 1.0F) / res[0]);
			heightScaledRatio = ((screenRes[1] * 1.0F) / res[1]);
			width = (int)(res[0] * widthScaledRatio);
			height = (int)(res[1] * heightScaledRatio);

			Logger.d("res[0] = "+res[0]+"  res[1] = "+res[1]);
			Logger.d("widthScaledRatio = "+widthScaledRatio+"  heightScaledRatio = "+heightScaledRatio);
			Logger.d("width = "+width+"  height = "+height);
			Logger.d("screen width = "+screenRes[0]+" screen height = "+screenRes[1]);
			width = 720;
			height = 640;


			bOrientation = true;
			viewzoom(1);
			Logger.d("###11111111111111111111###");

		}else{
			Logger.d("###  ORIENTATION + "+newConfig.orientation+"  ###");
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sends a 13-byte net-connect-state packet in the framing the send methods here share: a
	 * header byte, two command bytes, a length byte, zero bytes, the payload, MainProtocol.EXT,
	 * and then a checksum that is the XOR of every byte before it. Byte 7 is 1 here, and write
	 * errors are only printed.
	 */
	public void wificon()
	{
		byte[] buff = new byte[256];
		buff[0] = MainProtocol.HEAD_PHONE;

		buff[1] = (byte) MainProtocol.NAT_CMD_NET_CONNECT_STATE;
		buff[2] = (byte) MainProtocol.NAT_CMD_NET_CONNECT_STATE2;
		buff[3] = (byte)0x04;
		buff[4] = 0;
		buff[5] = 0;
		buff[6] = 0;
		buff[7] = 1;
		buff[8] = 0;
		buff[9] = 0;
		buff[10] = 0;
		buff[11] = MainProtocol.EXT;

		buff[12] = buff[0];

		// The checksum starts from byte 0 and XORs in bytes 1 through 11.
		for(int i = 1; i < 12; i++)
		{
			buff[12] = (byte) (buff[12] ^ buff[i]);
		}
		try {
			MainProtocol.m_out_stream.write(buff,0, 13);
			MainProtocol.m_out_stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Logger.e("wifi접속 데이터 보내기");
	}



	/**
	 * Stop-encoder packet of 10 bytes: bytes 4 to 7 are zero, EXT is at 8, and the XOR checksum of
	 * bytes 0 to 8 is at 9.
	 */
	public void freeviewstop()
	{
		byte[] buff = new byte[256];
		buff[0] = MainProtocol.HEAD_PHONE;

		buff[1] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_STOP_ENCODER;
		buff[2] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_STOP_ENCODER2;
		buff[3] = (byte)0x04;
		buff[4] = 0;
		buff[5] = 0;
		buff[6] = 0;
		buff[7] = 0;
		buff[8] = MainProtocol.EXT;
		buff[9] = buff[0];

		for(int i = 1; i < 9; i++)
		{
			buff[9] = (byte) (buff[9] ^ buff[i]);
		}
		try {
			MainProtocol.m_out_stream.write(buff,0, 10);
			MainProtocol.m_out_stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Logger.e("프리뷰 정지");
	}

	/**
	 * Asks the device to start sending the file and then starts the playback pipeline, on the main
	 * thread. A failed write posts the download-failure alert, but the audio and decoder steps are
	 * still scheduled.
	 */
	public void Fileview(int m_file_index,String file_stae,int m_file_ch )
	{
		Logger.e("Fileview m_file_index = " +m_file_index);
		Logger.e("Fileview file_stae = " +file_stae);
		Logger.e("Fileview m_file_ch = " +m_file_ch);

		byte[] buff = new byte[256];
		buff[0] = MainProtocol.HEAD_PHONE;

		buff[1] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_FILE_TRANS_START;
		buff[2] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_FILE_TRANS_START2;
		buff[3] = (byte)0x0C;    //Length  12
		buff[4] = 0;
		buff[5] = 0;
		buff[6] = 0;
		// offset is where the fields after the state byte begin. For I, E, P or J, byte 7 holds
		// the state and the rest starts at 8. Any other state gives byte 7 to the zero fields, so
		// every following byte moves down one and the packet is 20 bytes instead of 21.
		int offset = 8;
		if (file_stae.equals("I")) {
			buff[7] = 0;
		} else if (file_stae.equals("E")) {
			buff[7] = 1;
		} else if (file_stae.equals("P")) {
			buff[7] = 2;
		} else if (file_stae.equals("J")) {
			buff[7] = 3;
		} else 
			offset = 7;


		buff[offset++] = 0;
		buff[offset++] = 0;
		buff[offset++] = 0;

		// The file index is sent little-endian: index 258 (0x102) becomes 0x02, 0x01, 0x00, 0x00.
		buff[offset++] = (byte) (m_file_index & 0xFF);
		buff[offset++] = (byte) ((m_file_index >> 8) & 0xFF);
		buff[offset++] = (byte) ((m_file_index >> 16) & 0xFF);
		buff[offset++] = (byte) ((m_file_index >> 24) & 0xFF);


		// Only the low byte of the channel is sent.
		buff[offset++] = (byte) m_file_ch;
		buff[offset++] = 0;
		buff[offset++] = 0;
		buff[offset++] = 0;
		buff[offset++] = MainProtocol.EXT;
		// Checksum slot: byte 0 XORed with every byte up to and including the EXT byte just
		// written.
		buff[offset] = buff[0];
		for(int i = 1; i < offset; i++)
		{
			buff[offset] = (byte) (buff[offset] ^ buff[i]);
		}

		// Set before the write so it already holds the file-preview value when a reply can arrive;
		// onReceive switches it to ACTIVITY_ID_SETTING on the start response.
		MainProtocol.targetActivity = MainProtocol.ACTIVITY_ID_FILE_PREVIEW;
		try {
			MainProtocol.m_out_stream.write(buff,0, offset+1);
			MainProtocol.m_out_stream.flush();
			
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e("IOException 오류  = " + e);
	    	
	    	String[] array= new String[2];

	    	   array[0] = mContext.getResources().getString(R.string.file_playback_title);
	    	   array[1] = mContext.getResources().getString(R.string.file_file_title2);

	    	   // The alert goes through a main-looper handler instead of being shown from here.
	    	   Message msg = displayAlertFileDownFailHandler.obtainMessage();
	    	   msg.obj = array;

	    	   displayAlertFileDownFailHandler.sendMessage(msg);
		}

		Logger.e("파일프리뷰");

		// J plays with no audio and no seek bar, so the audio render thread is not started for it
		// and the track made in onCreate is released here.
		if(!file_stae.equals("J")){
			mAudioRender.start();
		} else {
			closeAudioTrack();
		}

		// Timed from this call: audio connects at 1.5 s and the decoder starts at 2 s. Audio
		// chunks can therefore be queued before the first frame, and they wait in mAudioQueue
		// until isAudioWrite releases them.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onBtnConnect();
			}
		}, 1500);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				screen_mode();  

			}
		}, 2000); 

	}
    private static byte[] intToByteArray(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(value);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.array();
    }
	/**
	 * Non-cancelable alert built on MainActivity.context. Confirming starts MainActivity, finishes
	 * this activity, closes the shared protocol socket and its streams, and then kills the
	 * process.
	 */
	public void displayFileDownAlert(String title, String message)
	{

		  String strAlertBtn = MainActivity.context.getResources().getString(R.string.action_confirm);

		   AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
			builder.setMessage(message)
			       .setCancelable(false)
			       .setPositiveButton(strAlertBtn, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
				        	  Intent intent = new Intent(mContext, MainActivity.class);
				        	  mContext.startActivity(intent);
				        	  ((MainFileFreeView)mContext).finish();
								if(MainProtocol.mSock != null) {
									try {
										MainProtocol.mSock.close();
										MainProtocol.m_out_stream.close();
										MainProtocol.m_in_stream.close();
										Logger.e("소켓 클로즈");

									} catch (IOException e) {
										e.printStackTrace();
										Logger.e("소켓 클로즈 = " + e);
									}

								}

							  android.os.Process.killProcess(android.os.Process.myPid());
				           }
			       });
			AlertDialog alert = builder.create();
		   alert.setTitle(title);
		   alert.setIcon(R.drawable.ic_launcher);
			alert.show();
	}

	/**
	 * Starts the render thread. It first interrupts the progress timer and clears videoStarted so
	 * the Counter exits without the failure alert. It then loops: render into backbit, pace to
	 * mInterval, post the display. When the stop flag is set, it closes the audio socket, which
	 * ends the receive thread, stops the decoder and, for non-J files, waits 1.5 s, stops the seek
	 * bar updates and finishes.
	 */
	protected void onFreeView() {
		Thread prTh = new Thread() {

			public void run() {
				progressDialogTimer.interrupt();
				videoStarted = false;
				while(true) {

					try {   
							if (filefreeviewstop_flag2 != 0) {
								Logger.e(" 파일 renderFrame 스레드 종료");
								
								if(socket_audio!=null)
                                socket_audio.close();
								
								naStop();   
								
								if(!file_stae.equals("J")){   

									Thread.sleep(1500);

									if(seekbarUpdateHandler != null)
										seekbarUpdateHandler.removeCallbacks(mRunSeekbarUpdate);

									finish();
								}

								return;
							}

							if(backbit!=null){


								// A negative return ends playback: the stop flag is set and the
								// frame count jumps to the seek bar max so the bar shows complete.
								// The next pass tears down.
								if (renderFrame(backbit) < 0) {
	                                Logger.d("renderFrame return -1");
	                                filefreeviewstop_flag2 = 1;
	                                
	                                if (mSeekBar != null) mCurrentFrame = mSeekBar.getMax();
								}

								// Pacing at 30 fps (mInterval 33): with the last frame at 1000 and
								// now 1010, it sleeps 23 and sets mOldTime to 1033, the scheduled
								// time rather than the wake time. If 33 ms or more have passed,
								// mOldTime becomes now and no time is made up.
								mCurTime = System.currentTimeMillis();

	                            if((mCurTime - mOldTime) < mInterval) {
	                            	int sleepTime = (int)(mInterval - (mCurTime - mOldTime));

	                            	if(sleepTime > 0)
	                            		Thread.sleep(sleepTime);

	                            	mOldTime = mCurTime + (mInterval - (mCurTime - mOldTime));
	                            } else {
	                            	mOldTime = mCurTime;
	                            }
	                                    
								   // Display and counting happen on the main thread, so
								   // mCurrentFrame, which paces audio and the seek bar, advances
								   // only when a frame is shown.
								   mHandler.post(new Runnable() {
										public void run() {


											if(backbit!=null){
												tmpIv.setImageBitmap(backbit);
												tmpIv.invalidate();
												currentFrameIns();
											}


										}
									});


							}

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after every pass, so the preparing dialog closes as soon as the loop is
					// running.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			}
		};
		prTh.start();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the 500 ms seek bar loop so it no longer runs for this activity.
		if(seekbarUpdateHandler != null)
			seekbarUpdateHandler.removeCallbacks(mRunSeekbarUpdate);
		// Left before the render thread started (BACK while preparing): the Counter ends here
		// instead of alerting a gone screen, and the audio socket ends its receive thread.
		videoStarted = false;
		try {
			if(socket_audio!=null)
				socket_audio.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Logger.d("onDestroy");
		Logger.e(" 파일 renderFrame 스레드 종료1");
		
		// With backbit null, the render loop stops calling renderFrame and posting frames.
		if(backbit!=null  ){
		Logger.e(" 파일 renderFrame 스레드 종료2");
			backbit = null;
			
			Logger.e(" 파일 renderFrame 스레드 종료3");
		}
		

			Logger.e(" 파일 renderFrame 스레드 종료4");
	
		Logger.e(" 파일 renderFrame 스레드 종료5");
		
		super.onDestroy();
	}
	
	public Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
	        int reqWidth, int reqHeight) {
	    return null;
	}


	/**
	 * Get-file-list request in the 13-byte framing, with every payload byte zero.
	 */
	public void FileList()
	{

		byte[] buff = new byte[256];
		buff[0] = MainProtocol.HEAD_PHONE;

		buff[1] = (byte) MainProtocol.NAT_CMD_GET_FILE_LIST;
		buff[2] = (byte) MainProtocol.NAT_CMD_GET_FILE_LIST2;
		buff[3] = (byte)0x04;	//Length
		buff[4] = 0;
		buff[5] = 0;
		buff[6] = 0;
		buff[7] = 0;
		buff[8] = 0;
		buff[9] = 0;
		buff[10] = 0;
		buff[11] = MainProtocol.EXT;

		buff[12] = buff[0];

		for(int i = 1; i < 12; i++)
		{
			buff[12] = (byte) (buff[12] ^ buff[i]);
		}
		try {
			MainProtocol.m_out_stream.write(buff,0, 13);
			MainProtocol.m_out_stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logger.e("파일 리스트");
	}


	/**
	 * The same stop-encoder command as freeviewstop but 9 bytes: no payload, EXT at 7 and the
	 * checksum of bytes 0 to 7 at 8.
	 */
	public void PreViewOff()
	{
		byte[] buff = new byte[256];
		buff[0] = MainProtocol.HEAD_PHONE;

		buff[1] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_STOP_ENCODER;
		buff[2] = (byte) MainProtocol.AW_IOTYPE_USER_IPCAM_STOP_ENCODER2;
		buff[3] = (byte)0x04;
		buff[4] = 0;
		buff[5] = 0;
		buff[6] = 0;
		buff[7] = MainProtocol.EXT;
		buff[8] = buff[0];

		for(int i = 1; i < 8; i++)
		{
			buff[8] = (byte) (buff[8] ^ buff[i]);
		}
		try {
			MainProtocol.m_out_stream.write(buff,0, 9);
			MainProtocol.m_out_stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Logger.e("프리뷰 정지");
	}

	/**
	 * Record on/off request, 13 bytes with a zero payload.
	 */
	public void RecordOnOff()
	{
		byte[] buff = new byte[256];
		buff[0] = MainProtocol.HEAD_PHONE;
		buff[1] = (byte) MainProtocol.NAT_CMD_RECORD_ON_OFF;
		buff[2] = (byte) MainProtocol.NAT_CMD_RECORD_ON_OFF2;
		buff[3] = (byte)0x04;
		buff[4] = 0;
		buff[5] = 0;
		buff[6] = 0;
		buff[7] = 0;
		buff[8] = 0;
		buff[9] = 0;
		buff[10] = 0;
		buff[11] = MainProtocol.EXT;
		buff[12] = buff[0];

		for(int i = 1; i < 12; i++)
		{
			buff[12] = (byte) (buff[12] ^ buff[i]);
		}
		try {
			MainProtocol.m_out_stream.write(buff,0, 13);
			MainProtocol.m_out_stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Logger.e("영상 온오프보내기");
	}
  

	/**
	 * BACK only raises the stop flag, and the render thread does the teardown. HOME kills the
	 * process outright. Every key still goes on to the default handling afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
  	{

	  switch(keyCode)
	  	{
	  	case KeyEvent.KEYCODE_MENU : 
			 
	  		break;
	  	case KeyEvent.KEYCODE_BACK : 
	  		 
	  		filefreeviewstop_flag2 = 1; 
	  		break;
	  		
	  	case KeyEvent.KEYCODE_HOME : 
			 
			android.os.Process.killProcess(android.os.Process.myPid());
	  		
	  		break;
	  		
	  	case KeyEvent.KEYCODE_POWER : 
			 
	  		break;	  		
	  	default :
			 
	  		break;
	  	}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Shows the indeterminate preparing dialog on the UI thread. mProgressDialog is dismissed by
	 * progressDialogTimer, the Counter, the render loop or the naInit failure path, whichever
	 * comes first.
	 */
	public void FilListDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				   String strMsg = getResources().getString(R.string.file_play_preparing);
					mProgressDialog = ProgressDialog.show(MainFileFreeView.this, "", strMsg, true);
		    }
	     });
	}

	/**
	 * Scales so the longer side is at most maxResolution, keeping the aspect ratio: 1920x1080 with
	 * a limit of 1280 gives rate 0.6667 and 1280x720. If the longer side already fits, the size is
	 * unchanged. Square images take the height branch.
	 */
	public Bitmap resizeBitmapImage(Bitmap source, int maxResolution)
	{
	    int width = source.getWidth();
	    int height = source.getHeight();
	    int newWidth = width;
	    int newHeight = height;
	    float rate = 0.0f;

	    if(width > height)
	    {
	        if(maxResolution < width)
	        {
	            rate = maxResolution / (float) width;
	            newHeight = (int) (height * rate);
	            newWidth = maxResolution;
	        }
	    }
	    else
	    {
	        if(maxResolution < height)
	        {
	            rate = maxResolution / (float) height;
	            newWidth = (int) (width * rate);
	            newHeight = maxResolution;
	        }
	    }

	    return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
	}


	

	 /**
	  * J files hide the seek bar and times. Other files reset the frame counters, block dragging
	  * and start the 500 ms update loop with max 0, so it does nothing until setDurationHandler
	  * sets the duration.
	  */
	 public void initControls() {

			mBottomControlBox = (LinearLayout)findViewById(R.id.file_preview_bottom_controlbox);
			mSeekBar = (SeekBar)findViewById(R.id.file_preview_seekbar);
			
			mTextViewCurrentTime = (TextView)findViewById(R.id.file_preview_current_time);
			mTextViewDuration = (TextView)findViewById(R.id.file_preview_duration);

			
			if (file_stae.equals("J"))  {
	            mBottomControlBox.setVisibility(View.GONE);
	        }
			else {
				 mCurrentFrame = 0;
		            mDuration = 0;

		            mSeekBar.setOnTouchListener(mTouchListener);
		            mSeekBar.setMax(0);
				    mSeekBar.setProgress(0);

					seekbarUpdateHandler = new Handler();
					seekbarUpdateHandler.post(mRunSeekbarUpdate);
			
		            mBottomControlBox.setVisibility(View.VISIBLE);
			}
		}

	 // Swallows touches so the seek bar can't be dragged
	 View.OnTouchListener mTouchListener = new View.OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {

             return true;
         }
     };
     /**
      * Every 500 ms, once a duration is known, shows the frame count and the time from integer
      * division: 450 frames at 30 fps shows 15 s. It reposts itself until onDestroy or the render
      * thread on stop removes it.
      */
     Runnable mRunSeekbarUpdate = new Runnable() {
        public void run() {
           if (mSeekBar.getMax() != 0) {
               mSeekBar.setProgress(mCurrentFrame);
               mTextViewCurrentTime.setText(Utils.timeToText(mCurrentFrame/FRAMES_PER_SECOND));
           }

          if(seekbarUpdateHandler != null)
            seekbarUpdateHandler.postDelayed(this, 500);
        }
    };
    /**
     * Non-cancelable alert whose button only finishes this activity; screen_mode shows it when
     * naInit fails.
     */
    public void displayPlayFailedAlert(String title, String message)
	{

    	String strAlertBtn = getResources().getString(R.string.action_confirm);
  	   
  	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	builder.setMessage(message)
  	       .setCancelable(false)
  	       .setPositiveButton(strAlertBtn, new DialogInterface.OnClickListener() {
  	           public void onClick(DialogInterface dialog, int id) {

  	        	   finish();
  	           }
  	       });
  	AlertDialog alert = builder.create();
  	alert.setTitle(title);
  	alert.setIcon(R.drawable.ic_launcher);
  	alert.show();
	}
	/**
	 * The same exit path as displayFileDownAlert but built on this activity: back to MainActivity,
	 * protocol socket and streams closed, process killed. playFailedHandler shows it.
	 */
	public void displayPlayFailedAlert2(String title, String message)
	{

		String strAlertBtn = getResources().getString(R.string.action_confirm);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(strAlertBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Intent intent = new Intent(mContext, MainActivity.class);
						mContext.startActivity(intent);
						((MainFileFreeView)mContext).finish();

						if(MainProtocol.mSock != null) {
							try {
								MainProtocol.mSock.close();
								MainProtocol.m_out_stream.close();
								MainProtocol.m_in_stream.close();
								Logger.e("소켓 클로즈");

							} catch (IOException e) {
								e.printStackTrace();
								Logger.e("소켓 클로즈 = " + e);
							}

						}
						android.os.Process.killProcess(android.os.Process.myPid());

					}
				});
		AlertDialog alert = builder.create();
		alert.setTitle(title);
		alert.setIcon(R.drawable.ic_launcher);
		alert.show();
	}
    /**
     * Static entry point for device replies, and only the file-transfer-start response is handled.
     * It parses the file size and duration, moves targetActivity to ACTIVITY_ID_SETTING and posts
     * the duration to the seek bar. A duration of 0 is posted but setDurationHandler ignores it.
     */
    public static void onReceive(int cmd, byte[] data) {
		Logger.d("#### onReceive cmd = " + cmd + " size = " + data.length + " ####");
		switch (cmd) {
            case MainProtocol.AW_IOTYPE_USER_IPCAM_FILE_TRANS_START_RESP:
            	MainProtocol.targetActivity = MainProtocol.ACTIVITY_ID_SETTING;
            	
            	MainProtocol.CNSResultFileStart  start = new MainProtocol.CNSResultFileStart(data);
            	Logger.d("#### file size = " + start.getFileSize() + " duration = "+start.getDuration()+" ####");
                               
                if (start.getDuration() >= 0) {

                	Message msg = setDurationHandler.obtainMessage();
					msg.arg1 = start.getDuration();
					 
					setDurationHandler.sendMessage(msg);
                }
                	
                break;                
                
        }
	}
	  
   private Handler showFrameHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {

        	if(backbit!=null){
			tmpIv.setImageBitmap(backbit);
			tmpIv.invalidate();	
	        mOldTime = System.currentTimeMillis();
	        mCurrentFrame++;

	        }
        } 
    };
	  
	  /**
	   * Shows displayFileDownAlert on the main thread. msg.obj must be a String[] holding the
	   * title and then the message, as Fileview sends it.
	   */
	  Handler displayAlertFileDownFailHandler  = new Handler(Looper.getMainLooper()) { 
		    public void handleMessage(Message msg) { 		    	
		    	String[] array = (String[])msg.obj;
		    	
		    	  displayFileDownAlert(array[0], array[1]);
		    	 
		     }
	 };	 
	  
	 /**
	  * Keeps the Counter running; the render thread start, a naInit failure or onDestroy clears
	  * it.
	  */
	 boolean videoStarted = true;
    /**
     * Counts seconds in time_sec_check. The loop runs while the count is at most 6, so it
     * dismisses at 6 s and ends after 7 s. When the render thread interrupts it, sleep throws and
     * the catch ends the thread early.
     */
    private Thread progressDialogTimer = new Thread(){

        public void run(){
           try {
               while(time_sec_check<=6){

                   Thread.sleep(1000);

                   Logger.e("time_sec_check ="+time_sec_check);
                   time_sec_check++;
                   if(time_sec_check == 6){
                       Logger.e("time_sec_check ="+time_sec_check);
                       if (mProgressDialog != null) {  
                           mProgressDialog.dismiss();                                                
                       }

               
                   }

               }
         }catch(Exception e){
            Logger.e("time_sec \u3137" + e);
        }
    }
    };

    private Thread playFailedTimer = new Thread(){

    	public void run(){
    		try {
    			while(time_sec<=21){

    			Thread.sleep(1000);

    				Logger.e("time_sec222 ="+time_sec);
                    time_sec++;
    				if(time_sec == 20){
    					Logger.e("time_sec222 ="+time_sec);
                        if (mProgressDialog != null) {  
                            mProgressDialog.dismiss();                                                
                        }
                        Message msg = playFailedHandler.obtainMessage();
						playFailedHandler.sendMessage(msg);
    				
    				}

    			}
    	  }catch(Exception e){
    		Logger.e("time_sec \u3137" + e);
    	}
    }
    };
	/**
	 * Main-thread handler that turns the Counter timeout into the failure alert, which returns to
	 * MainActivity and kills the process.
	 */
	final  Handler playFailedHandler = new Handler(Looper.getMainLooper()) {        
		   public void handleMessage(Message msg) {

			Resources res = getResources();
			String strTitle = res.getString(R.string.file_playback_title);
            String strMsg = res.getString(R.string.file_playback_error);
			displayPlayFailedAlert2(strTitle, strMsg);

		}
	};

	/**
	 * Counts once per second while videoStarted is true. On the 20th count, after 19 sleeps, it
	 * dismisses the dialog, posts the failure alert and stops. A cleared videoStarted is seen only
	 * at the next check, up to a second later.
	 */
	class Counter extends Thread
	{
		int count = 0;
		public void run()
		{
			while(videoStarted)
			{			

				count ++;
				Logger.e("count = " + count);
				if(count != 20)
				{
					SystemClock.sleep(1000);
				}
				else
				{
					if (mProgressDialog != null) {  
                        mProgressDialog.dismiss();    
						Log.e("HAN3", "여기니2?");
                    }
                    
					 Message msg = playFailedHandler.obtainMessage();
				playFailedHandler.sendMessage(msg);
					break;   
				}

			}
		}
	}
	
	/**
	 * Re-lays out the frame view 250 ms after a rotation. Case 0 (landscape) attaches zoom with
	 * FIT_XY scaling and sets the top margin to 0. Any other case (portrait) attaches a new
	 * attacher, restores the width-based top margin and sets the height to half of old_height,
	 * then calls cleanup on that attacher.
	 */
	public void viewzoom(final int case_id){
			if(case_id==0){
	    		new Handler().postDelayed(new Runnable() {
	    			public void run() {
	    			
	    			       mAttacher = new PhotoViewAttacher(tmpIv);
	                    mAttacher.setScaleType(ImageView.ScaleType.FIT_XY);
	                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tmpIv.getLayoutParams();
	                    tmpIv.setBackgroundColor(Color.BLACK);
	                    params.topMargin = 0;
	    			         

	    				}
	    			}, 250);
	    		}
	    		else
	    		{
	     		new Handler().postDelayed(new Runnable() {
	     			public void run() {		    				
	  
	                   mAttacher = new PhotoViewAttacher(tmpIv);
	                   mAttacher.setScaleType(ImageView.ScaleType.FIT_XY);
	                   
	                   
	                   tmpIv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	               	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tmpIv.getLayoutParams();
	               	ViewGroup.LayoutParams params2 = tmpIv.getLayoutParams();
	                
	               	widthScaledRatio = (screenRes[0] * 1.0F) / res[0];
	           		heightScaledRatio = (screenRes[1] * 1.0F) / res[1];
	           		
	           		width = (int)(res[0] * widthScaledRatio);
	           		height = (int)(res[1] * heightScaledRatio);
	           		tmpIv.setBackgroundColor(Color.BLACK);
					params.topMargin = old_width/3;
					params2.height = old_height /2;
			     	tmpIv.setLayoutParams(params2);	
				
			
				  	mAttacher.cleanup();

	   				
	   				}
	   			}, 250);
	    		}
	}

}
