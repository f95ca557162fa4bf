/*
 * Drives the main menu. onCreate sizes the logo and buttons from the screen width, loads a banner
 * ad and restores the sound setting, then uses the stored "fok" preference to show the Google
 * sign-in button, resume the last account or start sign-in. The play buttons open their screens
 * only once signedIn is true, either set here or taken from CloudSyncHelper when its sync has
 * finished. onActivityResult handles request 1 from sign-in and request 2 from the help screen.
 * adVisible decides whether onResume shows the ad again.
 */
package com.nordatra.tetrico;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class Tetrico
		extends Activity implements View.OnClickListener {
	private AdView adView;
	private boolean soundOn = false;
	private SharedPreferences prefs;
	private Context context;
	private boolean signedIn = false;
	private boolean adVisible = true;
	
	/**
	 * A null account shows the button, resets sync state to 0 and still sets signedIn, so the menu
	 * works without an account. With an account, the button hides and sync starts; when
	 * autenticacion is true, signedIn stays false until the sync helper reports it has finished.
	 */
	private void updateSignIn(GoogleSignInAccount acct, boolean autenticacion) {
		if (acct == null) {
			findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
			CloudSyncHelper.setSyncState(this, 0);
		} else {
			findViewById(R.id.sign_in_button).setVisibility(View.INVISIBLE);
			CloudSyncHelper.signInAndSync(context, acct);
			if (autenticacion) return;
		}
		signedIn = true;
	}
	
	private void startSignIn() {
		// Cleared first so the play buttons stay inactive until the result arrives as request code
		// 1.
		signedIn = false;
		// Inicialización y settings de la autentificación de Google
		try {
			GoogleSignInOptions gso =
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
							.requestIdToken(getString(R.string.default_web_client_id))
							.requestEmail().build();
			Intent signInIntent = GoogleSignIn.getClient(this, gso).getSignInIntent();
			adView.setVisibility(View.INVISIBLE);
			// onResume shows the ad only while adVisible is true, and the request 1 result path
			// never sets it back.
			adVisible = false;
			this.startActivityForResult(signInIntent, 1);
		} catch (Exception e) {
		}
	}

	private void updateSoundButton() {
        Button btn = findViewById(R.id.BtnSound);
        btn.setBackgroundResource(soundOn ? R.drawable.soundon : R.drawable.soundoff);
	}
	
	public void clickAyuda(View v) {
		Intent intent = new Intent(this, AyudaAct.class);
		// Tells the help screen whether the sign-in button is showing; its answer returns as
		// request 2.
		boolean signInShown = (findViewById(R.id.sign_in_button).getVisibility() == View.VISIBLE);
		intent.putExtra("sign_in", signInShown);
		adView.setVisibility(View.INVISIBLE);
		adVisible = true;
		startActivityForResult(intent, 2);
	}
	
	public void clickNormal(View v) {
		// signedIn can still be false after sign-in, so each tap rechecks the sync helper.
		if (!signedIn) signedIn = CloudSyncHelper.isSyncFinished();
		if (signedIn) {
			// With "fok" at 1, the tap starts no game: sync state becomes 2 and updateSignIn runs
			// with autenticacion true, which leaves signedIn false when an account is present.
			if (prefs.getInt("fok", 0) == 1) {
				CloudSyncHelper.setSyncState(this, 2);
				signedIn = false;
				updateSignIn(GoogleSignIn.getLastSignedInAccount(this), true);
			} else {
				Intent intent = new Intent(this, JuegoAct.class);
				intent.putExtra("tetrico", false);
				intent.putExtra("sound", soundOn);
				adView.setVisibility(View.INVISIBLE);
				adVisible = true;
				startActivity(intent);
			}
		}
	}
	
	public void clickSound(View v) {
		soundOn = !soundOn;
		// apply writes in the background; onCreate reads the same "sound" key on the next start.
		SharedPreferences.Editor prefsEditor = getSharedPreferences("Tetrico", MODE_PRIVATE).edit();
		prefsEditor.putBoolean("sound", soundOn);
		prefsEditor.apply();
		updateSoundButton();
	}
	
	public void clickTetrico(View v) {
		if (!signedIn) signedIn = CloudSyncHelper.isSyncFinished();
		if (signedIn) {
			// The "fok" check is the same as in clickNormal; only the target activity differs, and
			// no "tetrico" extra is sent.
			if (prefs.getInt("fok", 0) == 1) {
				CloudSyncHelper.setSyncState(this, 2);
				signedIn = false;
				updateSignIn(GoogleSignIn.getLastSignedInAccount(this), true);
			} else {
				Intent intent = new Intent(this, GridAct.class);
				intent.putExtra("sound", soundOn);
				adView.setVisibility(View.INVISIBLE);
				adVisible = true;
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1 :			// sign in
				// getResult throws ApiException when sign-in fails or is cancelled. acct then
				// stays null, so updateSignIn shows the button again and sets signedIn.
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				GoogleSignInAccount acct = null;
				try {
					acct = task.getResult(ApiException.class);
					CloudSyncHelper.setSyncState(this, 1);
				} catch (ApiException e) {
					// acceso a cuenta cancelado o falló → mensaje
					new AlertDialog.Builder(this)
							.setMessage(R.string.ayuda17)
							.setNeutralButton(android.R.string.ok, null)
							.show();
				}
				updateSignIn(acct, true);
				break;
			case 2 :			// ayudaAct
				if (resultCode == RESULT_OK) {
					// If "SIn" is true, a new sign-in starts. If it is false, the app signs out of
					// both the Google client and Firebase and resets sync state to 0.
					if (data.getBooleanExtra("SIn", false)) {
						startSignIn();
					} else {
						// Inicialización y settings de la salida de Google
						try {
							GoogleSignInOptions gso =
									new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
											.requestIdToken(getString(R.string.default_web_client_id))
											.requestEmail().build();
							GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
							mGoogleSignInClient.signOut();
							findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
							FirebaseAuth.getInstance().signOut();
							CloudSyncHelper.setSyncState(this, 0);
						} catch (Exception e) {
						}
					}
					adVisible = true;
				}
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sign_in_button) {
			startSignIn();
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tetrico);

		// Publicidad AdMob
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// asignación de botones SIGN
		SignInButton signInBtn = findViewById(R.id.sign_in_button);
		signInBtn.setSize(SignInButton.SIZE_STANDARD);
		findViewById(R.id.sign_in_button).setOnClickListener(this);
		
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		
		View logotipo = findViewById(R.id.tetricoT);
		ViewGroup.LayoutParams parms = logotipo.getLayoutParams();
		// Every size below comes from the screen width. At 1080 px, the logo is 270 wide and the
		// main button is 507 by 183, with 91 px text and a top margin of 183; the sign-in margin
		// is 61.
		parms.width = (int) (0.25 * screenWidth);
		
		Button btnTetrico = findViewById(R.id.BtnTetrico);
		parms = btnTetrico.getLayoutParams();
		parms.width = (int) (0.47 * screenWidth);
		int buttonSize = (int) (0.17 * screenWidth);
		parms.height = buttonSize;
		btnTetrico.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize / 2);
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) btnTetrico.getLayoutParams();
		margins.setMargins(0, buttonSize, 0, 0);
		margins = (ViewGroup.MarginLayoutParams) signInBtn.getLayoutParams();
		margins.setMargins(0, buttonSize / 3, 0, 0);
		
		// botones inferiores
		Button btnBoton = findViewById(R.id.BtnHelp);
		parms = btnBoton.getLayoutParams();
		// buttonSize now holds the side of the square bottom buttons. At 1080 px: side 129, margin
		// 21, help text 86 px.
		buttonSize = (int) (0.12 * screenWidth);
		parms.width = buttonSize;
		btnBoton.getLayoutParams().height = buttonSize;
		btnBoton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (screenWidth * 0.08));
		margins = (ViewGroup.MarginLayoutParams) btnBoton.getLayoutParams();
		int buttonMargin = (int) (screenWidth * 0.02);
		margins.setMargins(0, 0, buttonMargin, buttonMargin);
		
		btnBoton = findViewById(R.id.BtnSound);
		btnBoton.getLayoutParams().width = buttonSize;
		btnBoton.getLayoutParams().height = buttonSize;
		margins = (ViewGroup.MarginLayoutParams) btnBoton.getLayoutParams();
		margins.setMargins(buttonMargin, 0, 0, buttonMargin);
		
		btnBoton = findViewById(R.id.BtnNormal);
		btnBoton.getLayoutParams().width = buttonSize;
		btnBoton.getLayoutParams().height = buttonSize;
		margins = (ViewGroup.MarginLayoutParams) btnBoton.getLayoutParams();
		margins.setMargins(0, 0, 0, buttonMargin);

		margins = (ViewGroup.MarginLayoutParams) logotipo.getLayoutParams();
//		Spacing at the top to adjust better in any device
		int margenLogo = screenHeight - (int) (screenWidth * 0.39) - (int) (0.17 * screenWidth) - (int) (0.17 * screenWidth)
				- buttonSize - buttonMargin - (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				50, getResources().getDisplayMetrics()));
		// Example at 1080x1920, with 50 dp as 150 px: 1920-421-183-183-129-21-150 = 833, and
		// 833/2.30 gives a 362 px margin. A screen too short for the stack gives a negative
		// margin.
		margenLogo = (int) (margenLogo / 2.30);
		margins.setMargins(0, margenLogo, 0, 0);

		context = this;
		prefs = getSharedPreferences("Tetrico", MODE_PRIVATE);
		soundOn = prefs.getBoolean("sound", false);
		updateSoundButton();
		
		// A missing key reads as 9, so the first run resets sync state and opens sign-in at once.
		int fok = prefs.getInt("fok", 9);
		switch (fok) {
			case 0 :
				findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
				break;
			case 1 :
			case 2 :
				// Returning here skips setting signedIn, so the play buttons wait for the sync
				// helper unless no account is found, in which case updateSignIn sets it.
				updateSignIn(GoogleSignIn.getLastSignedInAccount(this), true);
				return;
			case 3 :
				if (GoogleSignIn.getLastSignedInAccount(this) == null) {
					findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
					CloudSyncHelper.setSyncState(this, 0);
				}
				break;
			case 4 :
				// With autenticacion false, updateSignIn sets signedIn even when an account is
				// found and sync starts.
				updateSignIn(GoogleSignIn.getLastSignedInAccount(this), false);
				return;
			case 9 :
				CloudSyncHelper.setSyncState(this, 0);
				startSignIn();
				return;
			default :
				// Any other stored value leaves signedIn false.
				return;
		}
		// Reached only from cases 0 and 3.
		signedIn = true;
	}

	@Override
	protected void onResume() {
		// The button handlers and an OK help result set adVisible, while startSignIn clears it.
		if (adVisible) {
			adView.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

}
