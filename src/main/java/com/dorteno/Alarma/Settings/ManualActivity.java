/*
 * Displays the localized user manual, an HTML file from the app assets, inside a WebView. onCreate
 * picks the language, builds the asset URL from the prefix and suffix constants and loads it. The
 * inner client then intercepts link clicks: mailto links go to an email app through a send intent,
 * and every other link loads in the same WebView.
 */
package com.dorteno.Alarma.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorteno.Alarma.R;
import com.dorteno.Alarma.Utils.Constants;

import java.util.Locale;

public class ManualActivity extends Activity {
	
	//-------------------------------------------------//
	// Intance variables
	//-------------------------------------------------//
		
	private WebView manualWebView;

	//-------------------------------------------------//
	// Activity Lifecycle methods
	//-------------------------------------------------//
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.manual);
        
        manualWebView = (WebView) findViewById(R.id.manualWebView);
        
        manualWebView.getSettings().setJavaScriptEnabled(true);
        
        String language = "en";
        if(Locale.getDefault().getLanguage().toLowerCase().equals("es"))
        	language = "es";
        
        manualWebView.loadUrl(Constants.MANUAL_URL_PREFIX.concat(language).concat(Constants.MANUAL_URL_SUFIX));
        manualWebView.getSettings().setDefaultTextEncodingName("utf-8");
        
        manualWebView.setWebViewClient(new MyWebViewClient());
           
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	//-------------------------------------------------//
	// Inner Class
	//-------------------------------------------------//
		
	private class MyWebViewClient extends WebViewClient
	{
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
    		if (url.startsWith("mailto:")) 
			{
    			// Splitting on the colon puts the address in element 1; the email subject comes
    			// from the app's string resources.
    			String[] emailAddress = url.split(":");
    			Intent emailIntent = new Intent(Intent.ACTION_SEND); 
    			emailIntent.setType("text/plain"); 
    			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress[1]}); 
    			emailIntent.putExtra(Intent.EXTRA_SUBJECT,ManualActivity.this.getApplicationContext().getString(R.string.emailSubject)); 
    			startActivity(emailIntent);  
    			
			}
    		else
			{
    			view.loadUrl(url);
			}
            // Returning true in both branches tells the WebView that the app has handled the URL
            // itself.
            return true;
        }
	}
}
