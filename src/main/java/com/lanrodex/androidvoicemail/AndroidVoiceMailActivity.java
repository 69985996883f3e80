/*
 * Base activity for voicemail screens. It shows an ad banner unless ads are switched off, handles
 * the menu actions (remove ads, setup, logout), and fetches, caches, plays or emails voicemail
 * audio. Each server call is a form POST carrying the cookie stored in VOICEMAIL_PREFS, run inside
 * an AsyncTask. The task shows a progress dialog before the call, dismisses it afterwards, and
 * then acts on the parsed status. The tasks work on the item field rather than on any method
 * argument, so that field must hold the message before a task is executed. The static displayAds
 * flag and menuBar decide when the ad views and the remove-ads item are removed.
 */
package com.lanrodex.androidvoicemail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class AndroidVoiceMailActivity extends AbstractAsyncActivity {

	/**
	 * Read by cacheVoiceMailItem, getAudioLink and every task's onPostExecute; the tasks never
	 * take an item argument, so this must be set before one runs.
	 */
	MessageItem item;
	/**
	 * Created in onCreate, disposed and cleared in onDestroy; only the remove-ads menu item uses
	 * it here.
	 */
	private PurchaseHelper purchaseHelper;
	/**
	 * Static, so it is shared by all instances for the life of the process; nothing in this class
	 * sets it back to true once removeAds clears it.
	 */
	public static boolean displayAds = true;
	/**
	 * Null until onCreateOptionsMenu runs; kept so removeAds can hide the remove-ads item later.
	 */
	private Menu menuBar;
	
	/**
	 * Clears the flag first so later loadAdBanner calls add nothing, then hides the menu item and
	 * empties the placeholder; each step tolerates a missing menu, item or layout.
	 */
	public void removeAds() {
		AndroidVoiceMailActivity.displayAds = false;
		if(menuBar != null) {
        	MenuItem removeAdsItem = menuBar.findItem(R.id.menu_remove_ads);
        	if(removeAdsItem != null) {
        		removeAdsItem.setVisible(false);
        	}
        }
		
		LinearLayout adPlaceHolder = (LinearLayout)findViewById(R.id.ad_placeholder);
		if(adPlaceHolder != null) {
			adPlaceHolder.removeAllViews();
		}
	}
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		purchaseHelper = new PurchaseHelper(this, this);
		// Runs after super.onCreate; if no view with the placeholder id exists yet, no banner is
		// added.
		loadAdBanner(this);
	}
	
	/**
	 * Adds a smart banner and requests an ad only when ads are enabled and the current layout has
	 * the placeholder; the context is used only to construct the AdView.
	 */
	public void loadAdBanner(Context context) {
		if(displayAds) {
			LinearLayout adPlaceHolder = (LinearLayout)findViewById(R.id.ad_placeholder);
			if(adPlaceHolder != null) {				
				String adUnit = getResources().getString(R.string.release_banner_ad_unit_id);
				
				AdView adView = new AdView(context);
				
				adView.setAdUnitId(adUnit);
				adView.setAdSize(AdSize.SMART_BANNER);
				
				adPlaceHolder.addView(adView);
				
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);			
			}	
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Stored before inflating so removeAds, called just below or from onResume, can find the
		// item.
		menuBar = menu;
		
	    com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
	    menuInflater.inflate(R.menu.activity_main, menu);
	    
	    // Covers displayAds being cleared before the menu existed: the item is hidden as soon as
	    // it is inflated.
	    if(!displayAds) {
	    	removeAds();
	    }
	    
	    return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-applies removal when the screen returns to the front; if menuBar is still null,
		// onCreateOptionsMenu will do it when the menu is built.
		if(!displayAds && menuBar != null) {
	    	removeAds();
	    }	
	}

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false; 

        switch (item.getItemId()) {

        case R.id.menu_remove_ads:
        	// Only starts the purchase; this method does not change displayAds.
        	purchaseHelper.PurchaseItem("com.appnrg.androidvoicemail.remove_ads");
        	handled = true;        	
            break;
            
        case R.id.menu_setup_instructions:
        	Intent i = new Intent(this, SetupActivity.class);
        	// Marks this launch with isFromMenu=true for SetupActivity.
        	i.putExtra("isFromMenu", true);
            startActivity(i);
            
            handled = true;
            break;
            
        case R.id.menu_logout:
        	// The cookie reset and the move to the login screen happen in the task's
        	// onPostExecute, not here.
        	new LogoutTask().execute();
        	handled = true;
        	break;
            
        default:
            // Ids not handled here go to the base class, which decides the return value.
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }
	
	
	/**
	 * Each call builds a new MediaPlayer that releases itself on completion; any exception,
	 * including a missing file, is only logged.
	 */
	public void play(File file) {
		try {
	            MediaPlayer mPlayer = new MediaPlayer();
	            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
	            });
	            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
	            FileInputStream fis = new FileInputStream(file);
	            mPlayer.setDataSource(fis.getFD());
	            mPlayer.prepare();
	            fis.close();
	        } catch (Exception e) {
	            Log.e(TAG, "prepare() failed" + e.getLocalizedMessage());
	        }
	}
	
	/**
	 * Copies src into dst in 1 KB chunks, creating or truncating dst; read returns -1 at end of
	 * stream, which ends the loop, and IOExceptions reach the caller.
	 */
	public void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	/**
	 * The path depends only on the filename, e.g. filename abc gives <cacheDir>/abc.wav, so two
	 * items with the same filename share one cache file.
	 */
	public File getCachedVoiceMail(MessageItem item) {
		
		return new File(getCacheDir() + File.separator + item.getFilename() + ".wav");
	}
	
	/**
	 * Plays from the cache when the file exists; otherwise GetAudioTask downloads and caches the
	 * item field's audio, then plays it.
	 */
	public void playVoiceMailMessage(MessageItem item) {
		
		File wav = getCachedVoiceMail(item);
		if(wav.exists()){
			AndroidVoiceMailActivity.this.play(wav);
		} else {						
			GetAudioTask task = new GetAudioTask();
			task.execute();
		}
	}
	
	/**
	 * Both branches end by emailing a link: with a cached file only the link is requested,
	 * otherwise the audio is cached first so the file check in onPostExecute can pass.
	 */
	public void sendVoiceMailInEmail(MessageItem item) {
		
		File wav = getCachedVoiceMail(item);
		if(wav.exists()){
			SendAudioLinkTask task = new SendAudioLinkTask();
			task.execute();
		} else {
			CacheAudioAndSendLinkTask task = new CacheAudioAndSendLinkTask();			
			task.execute();
		}
	}
	
	/**
	 * Opens a chooser for the mailto URI; callers here pass an empty recipient, so the user enters
	 * the address.
	 */
	public void sendEmail(String rcvr, String message){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setType("text/plain");
		
		i.putExtra(Intent.EXTRA_SUBJECT, "Android Voice Mail");
		i.putExtra(Intent.EXTRA_TEXT   , message);
		i.setData(Uri.parse("mailto:" + rcvr));
		startActivity(Intent.createChooser(i, "Send Email"));
	}
	
	/**
	 * Called on the tasks' background threads for the item field. A raw audio reply yields an
	 * empty RStatus and the bytes are written to the cache file, while any other reply is parsed
	 * as a JSON status. Returns null if the request or parsing throws before status is set.
	 */
	protected RStatus cacheVoiceMailItem() {

		RStatus status = null;
		try {
			
			// Create the params objects
            JSONObject json = new JSONObject();
            try {
                json.put("message_id", item.getId());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "JSON Error: " + e.getLocalizedMessage());             
            }
            
            Log.d(TAG, "JSON out: " + json.toString());
            // The byte[] variant reads the body raw whatever its content type, so both audio and
            // JSON can be handled below.
            ResponseEntity<byte[]> result = postAudioRequest("api_get_message_audio", json);
        	
        	// Need to detect if there was an error or not...
        	MediaType mediaType = result.getHeaders().getContentType();
        	// The content type tells success apart: octet-stream means audio bytes, and anything
        	// else is decoded as a UTF-8 JSON status carrying the error.
        	if(MediaType.APPLICATION_OCTET_STREAM.equals(mediaType)) {
        		status = new RStatus();
        		Log.d(TAG, "Bytes count: " + result.getBody().length);
        	} else {
	        	Gson gson = new Gson();
	            String r = new String(result.getBody(), "UTF-8");
				status = gson.fromJson(r, RStatus.class);
				Log.d(TAG, "Error: " + status.getError());
        	}
            
			// write the file, if no error
			if(status != null && status.getError() == null) {
				File f = getCachedVoiceMail(item);
				try {//here we need to cache the results
					FileOutputStream fos;
					fos = new FileOutputStream(f);
					fos.write(result.getBody());
					fos.close();
					Log.d(TAG, "Saved to file: " + f);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "Error saving file: " + f);
					// Removes a partial file so the exists() checks in the tasks do not treat it
					// as cached.
					f.delete();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return status;
	}
	
	/**
	 * Unlike the other requests, this uses the item passed in, not the field; it returns the
	 * parsed status, or null if the request or parsing throws.
	 */
	protected RStatus deleteVoiceMail(MessageItem item) {
		
		RStatus status = null;
		try {
			
			// Create the params objects
            JSONObject json = new JSONObject();
            try {
                json.put("message_id", item.getId());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "JSON Error: " + e.getLocalizedMessage());              
            }
            
            Log.d(TAG, "JSON out: " + json.toString());
            ResponseEntity<String> result = postRequest("api_delete_message_audio", json);
            
            Log.d(TAG, "JSON: " + result.getBody());  
            Gson gson = new Gson();
			status = gson.fromJson(result.getBody(), RStatus.class);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return status;
	}
	
	/**
	 * Requests a link for the item field's message and parses the JSON reply into an AudioLink;
	 * returns null if anything throws.
	 */
	protected AudioLink getAudioLink() {
		
		AudioLink status = null;
		try {
			
			// Create the params objects
            JSONObject json = new JSONObject();
            try {
                json.put("message_id", item.getId());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "JSON Error: " + e.getLocalizedMessage());              
            }
            
            Log.d(TAG, "JSON out: " + json.toString());
            ResponseEntity<String> result = postRequest("api_get_message_audio_link", json);
            
            Log.d(TAG, "JSON: " + result.getBody());  
            Gson gson = new Gson();
            status = gson.fromJson(result.getBody(), AudioLink.class);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return status;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Guards against a helper that was never created.
		if(purchaseHelper != null)
			purchaseHelper.dispose();
		purchaseHelper = null;
	}
	
	/**
	 * Caches audio in the background with no dialog and no handling of the result.
	 */
	class CacheAudioTask extends AsyncTask<Void, Void, RStatus> {
		
		protected RStatus doInBackground(Void... params) {
			return cacheVoiceMailItem();
		}	
	}
	
	class GetAudioTask extends AsyncTask<Void, Void, RStatus> {
		
		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}
		
		protected RStatus doInBackground(Void... params) {
			return cacheVoiceMailItem();
		}
		
		@Override
	    protected void onPostExecute(RStatus status) {
			dismissProgressDialog();
			
			if(status != null) {
				File f = getCachedVoiceMail(item);
				// Besides a server error, this catches an audio reply whose file write failed and
				// was deleted, which leaves the error null but no file, so a fallback message is
				// shown.
				if(status.getError() != null || !f.exists()) { // No file or error
					String error = null;
					if(status.getError() != null) {
						error = status.getError();
					} else {
						error = "A problem occurred. Please wait a few minutes and try again.";						
					}
					
					showErrorDialog(AndroidVoiceMailActivity.this, error);
				} else {
					play(f);
				}
			}
		}
	}
	
	/**
	 * Meant for audio that is already cached; the file check in onPostExecute still runs, so a
	 * cache file removed in the meantime shows an error.
	 */
	class SendAudioLinkTask extends AsyncTask<Void, Void, AudioLink> {
		
		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}
		
		protected AudioLink doInBackground(Void... params) {
			return getAudioLink();
		}
		
		@Override
	    protected void onPostExecute(AudioLink status) {
			dismissProgressDialog();
			
			if(status != null) {
				File f = getCachedVoiceMail(item);
				if(status.getError() != null || !f.exists()) { // No file or error
					String error = null;
					if(status.getError() != null) {
						error = status.getError();
					} else {
						error = "A problem occurred. Please wait a few minutes and try again.";						
					}
					
					showErrorDialog(AndroidVoiceMailActivity.this, error);
				} else {
					//Send email
					final String messageUrl = "Message link: " + status.getLink();
					// An empty recipient leaves the address for the user to fill in.
					sendEmail("", messageUrl);
				}
			}
		}
	}
	
	/**
	 * Chains both requests on one background thread and asks for the link only after caching
	 * succeeds. A cache error is wrapped in a new AudioLink so onPostExecute can show it, and a
	 * null cache result yields null, which shows nothing.
	 */
	class CacheAudioAndSendLinkTask extends AsyncTask<Void, Void, AudioLink> {
		
		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}
		
		protected AudioLink doInBackground(Void... params) {
			AudioLink result = null;
			RStatus cacheResult = cacheVoiceMailItem();
			if(cacheResult != null && cacheResult.getError() == null) {
				result = getAudioLink();
			} else if(cacheResult != null && cacheResult.getError() != null) {
				result = new AudioLink();
				result.setError(cacheResult.getError());
			}
			
			return result;
		}
		
		@Override
	    protected void onPostExecute(AudioLink status) {
			dismissProgressDialog();
			
			if(status != null) {
				File f = getCachedVoiceMail(item);
				if(status.getError() != null || !f.exists()) { // No file or error
					String error = null;
					if(status.getError() != null) {
						error = status.getError();
					} else {
						error = "A problem occurred. Please wait a few minutes and try again.";						
					}
					
					showErrorDialog(AndroidVoiceMailActivity.this, error);
				} else {
					//Send email
					final String messageUrl = "Message link: " + status.getLink();
					sendEmail("", messageUrl);
				}
			}
		}
	}
	
	public ResponseEntity<String> postRequest(String functionName, JSONObject json) {
		// Text variant: the reply body is read as a String for Gson parsing.
		return postRequest(functionName, json, String.class, false);
	}
	
	public ResponseEntity<byte[]> postAudioRequest(String functionName, JSONObject json) {
		// Adds the byte-array converter so the reply can be read as raw bytes.
		return postRequest(functionName, json, byte[].class, true);
	}
	
	/**
	 * Builds a form POST to the api_url resource with two fields, function and json, where a null
	 * json is sent as "[]". The stored cookie goes in the Cookie header, falling back to "no data"
	 * when none is saved. A new RestTemplate is built on each call, and exceptions from exchange
	 * reach the caller; every caller in this class catches them.
	 */
	private <T> ResponseEntity<T> postRequest(String functionName, JSONObject json, Class<T> clazz, boolean includeByteArrayConverter) {
		
		// The URL for making the POST request
		final String url = getString(R.string.api_url);

		// Set the form parameters
		MultiValueMap<String, String> request = new LinkedMultiValueMap<String, String>();		
		request.add("function", functionName);
		request.add("json", json != null ? json.toString() : "[]");		

		// Get the cookie value from prefs
		SharedPreferences mPrefs = getSharedPreferences("VOICEMAIL_PREFS", MODE_PRIVATE);
		String cookie = mPrefs.getString("cookie", "no data");
		
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.set("Cookie", cookie);
		
		// Populate the MultiValueMap being serialized and headers in an HttpEntity object to use for the request
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		
		if(includeByteArrayConverter) {
			restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
		}
		
		HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(request, requestHeaders);
		
		// Make the POST request to the url
		ResponseEntity<T> result = restTemplate.exchange(url, HttpMethod.POST, requestEntity, clazz);		
		
		return result;
	}
	
	/**
	 * Sends the logout call with no json (sent as "[]"); on success it clears the stored cookie
	 * and returns to the login screen.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, RStatus> {
		
		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}
		
		protected RStatus doInBackground(Void... params) {
			RStatus status = null;
			try {

				ResponseEntity<String> result = postRequest("api_logout_user", null);
				
				Log.d(TAG, "Check logging: " + result.getBody());          
	            Gson gson = new Gson();
				status = gson.fromJson(result.getBody(), RStatus.class);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			
			return status;
		}
		
		 @Override
	     protected void onPostExecute(RStatus status) {
	    	 dismissProgressDialog();
	    	 // A failed request shows no message and the user stays on this screen.
	    	 if(status == null) {
	    		 return;
	    	 }
	    	 if(status.getError() != null) { // then we have a problem
	    		 showErrorDialog(AndroidVoiceMailActivity.this, status.getError());
	    	 } else {
	    		// delete the cookie then return to login screen.
	    		SharedPreferences mPrefs = getSharedPreferences("VOICEMAIL_PREFS", MODE_PRIVATE);
		     	SharedPreferences.Editor ed = mPrefs.edit();
		     	// Stores an empty string rather than removing the key, so later requests send an
		     	// empty Cookie header instead of the "no data" fallback.
		     	ed.putString("cookie", "");
		     	ed.commit();

		        Intent i = new Intent(AndroidVoiceMailActivity.this, LoginActivity.class);
		        // If a LoginActivity is already in the task, CLEAR_TOP closes the activities above
		        // it, so Back does not lead into the logged-in screens.
		        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
	    	 }
	     }
	}
	
	/**
	 * Reply for the link request: the inherited error plus the link. Gson fills it in
	 * getAudioLink, and CacheAudioAndSendLinkTask builds one directly to carry a cache error.
	 */
	public class AudioLink extends RStatus {
		
		String link;

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}
		
	}	
}
