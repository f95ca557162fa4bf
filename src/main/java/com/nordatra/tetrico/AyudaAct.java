/*
 * Shows the help screen, and the boolean "sign_in" extra of the starting intent decides which
 * controls appear: the sign-in text and button, or the BtnAyuda button. Pressing sign-in, or
 * confirming the sign-out dialog, finishes with RESULT_OK and "SIn" set to true or false, so the
 * caller learns which session state was chosen.
 */
package com.nordatra.tetrico;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.SignInButton;

public class AyudaAct extends Activity implements View.OnClickListener {

    /**
     * Mostrar la ayuda del juego.
     *
     * @param savedInstanceState El estado guardado.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);

        // Iniciar sesión en el juego de Google Play.
        SignInButton signInButtona = findViewById(R.id.sign_in_buttona);
        signInButtona.setSize(SignInButton.SIZE_STANDARD);
        findViewById(R.id.sign_in_buttona).setOnClickListener(this);
        // Mostrar u ocultar botones si se puede cerrar o abrir una cuenta.
        boolean showSignIn = getIntent().getBooleanExtra("sign_in", false);
        // A missing extra reads as false, so by default the sign-in views are hidden and BtnAyuda
        // shows; INVISIBLE still keeps their layout space.
        if (showSignIn) {
            findViewById(R.id.ayuda17t).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_in_buttona).setVisibility(View.VISIBLE);
            findViewById(R.id.BtnAyuda).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.ayuda17t).setVisibility(View.INVISIBLE);
            findViewById(R.id.sign_in_buttona).setVisibility(View.INVISIBLE);
            findViewById(R.id.BtnAyuda).setVisibility(View.VISIBLE);
        }
    }

    public void clickSignOut(@SuppressWarnings("UnusedParameters") View view) {
        // Only the positive button sets a result; the negative one just closes the dialog and the
        // activity stays open.
        new AlertDialog.Builder(this)
                .setMessage(R.string.ayuda19)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Indicar que no hay sesión y terminar.
                    setResult(Activity.RESULT_OK, getIntent().putExtra("SIn", false));
                    finish();
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        // Indicar que se debe abrir una cuenta y terminar.
        if (v.getId() == R.id.sign_in_buttona) {
            // putExtra changes and returns the activity's own intent, so the result also carries
            // its original "sign_in" extra.
            setResult(Activity.RESULT_OK, getIntent().putExtra("SIn", true));
            finish();
        }
    }
}
