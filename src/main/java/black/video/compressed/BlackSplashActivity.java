/*
 * Shows a splash layout for six seconds while an AdMob interstitial loads, then opens HomeAct,
 * finishes itself and shows the ad only if it has loaded by then. The keep-screen-on flag added in
 * onCreate is cleared again in onStop and onDestroy.
 */
package black.video.compressed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class BlackSplashActivity  extends Activity{
	private InterstitialAd iad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_splash_screen);
		
		//initialize the fullscreen interesitial ad
		iad =new  InterstitialAd(this);
		iad.setAdUnitId(getString(R.string.blackinterestial));
		AdRequest adRequest = new AdRequest.Builder().build();
		iad.loadAd(adRequest);
		
		
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The Handler is bound to the main looper, so the runnable runs on the UI thread 6000 ms
		// later; pressing back before then exits the process, so it never runs.
		new Handler().postDelayed(new Runnable() {

		
			@Override
			public void run() {

				Intent i = new Intent(BlackSplashActivity.this, HomeAct.class);
				startActivity(i);

				// close the splash activity
				finish();
				
				
				
				//show the interesital ad if it has loaded
				
					if(iad.isLoaded() ){
					iad.show();
				}
				

				
			}

			
		}, 6000);
		
	}
	
	@Override
	protected void onStop() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onStop();
	}
	@Override
	public void onBackPressed() {
		finish();
		System.exit(0);
	}
	@Override
	protected void onDestroy() {
		System.gc();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
}
