/*
 * Shows a full-screen landscape player for the file path given in the "filename" extra, using
 * MyVideoView with a MediaController, and closes on Back. onCreate sets MainProtocol.OnStopFlag to
 * false so that the tab screen's onStop does not tear down the connection while this screen is
 * open. Helper methods copy a raw resource or a stream into an app-private file, and format a
 * media file's duration as hours, minutes and seconds.
 */
package com.lanrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;

import com.talbelor.w350.utils.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class MainFileDownView2 extends Activity
{
    private MediaCodec mDecoder;    
    
    MediaFormat format;   
    MediaCodec codec;
    ByteBuffer[] codecInputBuffers;
    ByteBuffer[] codecOutputBuffers;
    MediaCodec.BufferInfo info;

    AudioTrack mAudioTrack;
    Boolean sawInputEOS = false;
    Boolean sawOutputEOS = false;
    private static int TIMEOUT_US = -1;

    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
              
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        setContentView(R.layout.activity_filedownmyview);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Must run here, because the launching activity's onStop runs only after this onCreate and
        // reads the flag.
        MainProtocol.OnStopFlag = false;
        
        Intent intent = getIntent();
        String mediaUri = intent.getStringExtra("filename");

        // Any failure while finding the view or starting playback is only logged, and the screen
        // stays open.
        try {
        	MyVideoView videoView = (MyVideoView) findViewById(R.id.videoView1);
        	videoView.requestFocus();
        	MediaController mediacontroller = new MediaController(this);

        	videoView.setMediaController(mediacontroller);			
        	videoView.setVideoPath(mediaUri);
        	
        	videoView.start();
        	
        	
        } catch (Exception e)   {
            Logger.e("e = "+e.toString());
        }
        
    }
	
    private void raw2file(Context context,int id,String filename) throws Exception{
        InputStream in = context.getResources().openRawResource(id);
        
        in2file(context,in,filename);
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns 0 or -1. On success both streams
     * are closed and set to null, so the finally block does not close them again. On failure the
     * finally block closes whichever remain and the exception is rethrown.
     */
    private void in2file(Context context,InputStream in,String filename) throws Exception {
        byte[] buffer = new byte[1024];
        int size;
        OutputStream fo = null;
        try{
        	fo = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
            while((size=in.read(buffer))>0){
                fo.write(buffer,0,size);
            }
        	fo.close();
        	fo = null;
            in.close();
            in = null;
        }
        catch(Exception e){
            throw e;
        }
        finally{
            try{
                if(in!=null)
                   in.close();
                if(fo!=null) 
                    fo.close();                
            }
            catch(Exception e){}
        }
    }
    
    /**
     * Back finishes this screen, and the event is still passed to super.onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {    	 	
    	case KeyEvent.KEYCODE_BACK:
    		finish();
        	break;
    	
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Reads the duration in milliseconds; parseLong throws if the metadata is missing. For
     * example, 3725000 ms gives 3725 s, hours 1, min (3725-3600)/60 = 2 and sec 3725-3720 = 5,
     * returning "1시 2분 5초 ". The track values are only logged.
     */
    private String getPlayTime(String url){
    	MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    	mediaMetadataRetriever.setDataSource(url);
    	
    	String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    	String trackNumber = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
    	String numTracks = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
    	
    	Logger.e("trackNumber = "+trackNumber);
    	Logger.e("numTracks = "+numTracks);
    	
    	long duration = Long.parseLong(time);
        long minuteSeconds = 0;
        long seconds = 0;
        long hours = 0;
        
        long hourSeconds = 0;
        long min = 0;
        long sec = 0;
        
        seconds = (duration / 1000);
        hours = seconds/3600;
        hourSeconds = hours*3600;
        min = (seconds-hourSeconds)/60;
        minuteSeconds = min*60;
        sec = (seconds-(hourSeconds+minuteSeconds));
        
        return hours+"시 "+min+"분 "+sec+"초 ";
    }	
}
