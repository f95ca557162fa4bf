package com.nordatra.tetrico;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * La actividad de juego para el juego Tetrico.
 */
public class JuegoAct extends Activity {

    // La vista del juego.
    protected TetricoView game;
    // Modo Tetrico (no clásico).
    private boolean tetricoMode = false;

    // Repetir un nivel ya superado.
    private boolean repeating = false;
    // Nivel actual.
    private int level;
    private int maxLevel;
    // Indicar que la IU ha sido inicializado.
    private boolean ready = false;
    // Gestor de copias de seguridad.
    private BackupManager backupManager;
    /**
     * Stays false until the first onResume after onCreate, so that resume skips reloading the
     * state onCreate just loaded.
     */
    private boolean resumedOnce = false;

    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;

    private boolean rewardedAdLoaded = false;
    /**
     * While true, each failed rewarded load starts another one.
     */
    private boolean reloadOnFail = false;

    /**
     * 0 means no ad, 1 means an ad is being shown, and 2 means the activity paused while it
     * showed. onResume resumes the game only at 2, then resets this to 0.
     */
    private int adState = 0;

    // Receptores de los eventos de sistema.
    private BroadcastReceiver screenOffReceiver;
    private BroadcastReceiver batteryLowReceiver;

    /**
     * Devuelve el nombre del archivo de estado para el modo actual de juego.
     */
    private String getStateFileName() {
        // Picks the save file: arch3 while repeating in Tetrico, arch1 otherwise in Tetrico, and
        // arch2 outside Tetrico. Loading and saving must use the same choice.
        if (tetricoMode) {
            if (repeating) {
                return getResources().getString(R.string.arch3);
            } else {
                return getResources().getString(R.string.arch1);
            }
        }
        return getResources().getString(R.string.arch2);
    }

    private void onRewardEarned(RewardItem rewardItem) {
        game.buildAdCode(true);
    }

    private static void onMobileAdsInitialized(InitializationStatus initializationStatus) {
        // No se necesita hacer nada tras la inicialización.
    }

    private void loadRewardedAd() {
        // Cleared first, so isRewardedAdLoaded reports false until onAdLoaded arrives.
        rewardedAdLoaded = false;
        RewardedAd.load(this, getResources().getString(R.string.video_ad_unit_id),
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        rewardedAd = null;
                        // Retries at once, for as long as the flag stays set.
                        if (reloadOnFail) {
                            loadRewardedAd();
                        }
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        rewardedAdLoaded = true;
                        // Both dismissing and showing start a new load, so another ad can be ready
                        // for the next call.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                rewardedAd = null;
                                loadRewardedAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                loadRewardedAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Sin acción.
                            }
                        });
                    }
                });
    }

    private void loadInterstitialAd() {
        InterstitialAd.load(this, getResources().getString(R.string.interstitial_ad_unit_id),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                interstitialAd = null;
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Sin acción.
                            }
                        });
                    }
                });
    }

    /**
     * Incrementar o disminuir el contador guardado del nivel indicado.
     *
     * @param increase     Si incrementar o disminuir esta entrada de nivel.
     * @param levelToAdjust El nivel por cambiar.
     */
    public void adjustLevelEntry(boolean increase, int levelToAdjust) {
        // Level data is two characters per 1-based level, so level 3 uses indices 4 and 5. This
        // method changes the counter digit at level * 2 - 1, index 5 for level 3.
        level = levelToAdjust;
        String levelData = CloudSyncHelper.readFileWithBackup(this, getResources().getString(R.string.arch0));

        // Leer datos de niveles guardados.
        StringBuilder lvlData = new StringBuilder(levelData);
        // Each "90" pad gives a missing level a counter of 0.
        while (lvlData.length() < level * 2 - 1) {
            // Rellenar con números por niveles indefinidos.
            lvlData.append("90");
        }
        int lvlIndex = level * 2 - 1;
        int value = 0;
        try {
            value = Integer.parseInt(lvlData.substring(lvlIndex, lvlIndex + 1));
        } catch (Exception ex) {
            // Mantener 0 si no se puede leer.
        }
        // The counter stays within 0 to 9. At a limit it is written back unchanged, and an
        // unreadable digit starts at 0.
        if (increase && value < 9) {
            // Incrementar hasta 9.
            value++;
        } else if (!increase && value > 0) {
            // Disminuir hasta 0.
            value--;
        }

        // Ahora reescribir el estado de nivel
        String newState = lvlData.substring(0, level * 2 - 1) + value +
                lvlData.substring(level * 2);
        CloudSyncHelper.writeFile(this, getResources().getString(R.string.arch0), newState);
    }

    /**
     * Establecer los datos de estado para el nivel proporcionado.
     *
     * @param lvl    El número de nivel para establecer los datos.
     * @param reset  Si marcar el nivel como resuelto.
     */
    public int applyLevelResult(int lvl, boolean reset) {
        // Establecer el nivel pasado como atributo.
        level = lvl;
        // Cargar datos de nivel.
        String levelData =
                CloudSyncHelper.readFileWithBackup(this, getResources().getString(R.string.arch0));
        // The first character of a pair is the bonus, or "S" once solved. The second is the
        // counter that adjustLevelEntry changes.
        StringBuilder lvlData = new StringBuilder(levelData);
        while (lvlData.length() < level * 2 - 1) {
            // Rellenar con números por niveles indefinidos.
            lvlData.append("90");
        }
        // Encontrar el estado actual del nivel.
        int lvlIndex = level * 2 - 1;
        int counter = -1; // valor para el estado
        int bonus = 9;
        int oldBonus;

        try {
            counter = Integer.parseInt(lvlData.substring(lvlIndex, lvlIndex + 1));

            // Ahora determinar el nuevo estado de los 2 dígitos.
            lvlIndex = level * 2 - 2;
            String bonusChar = lvlData.substring(lvlIndex, lvlIndex + 1);

            // "S" counts as bonus 9. When repeating, a counter above 7 is capped at 7.
            if (bonusChar.equals("S")) {
                oldBonus = 9;
            } else if (repeating && counter > 7) {
                counter = 7;
                oldBonus = Integer.parseInt(bonusChar);
            } else {
                oldBonus = Integer.parseInt(bonusChar);
            }

        } catch (Exception ex) {
            // Unreadable data falls back to counter 1 and bonus 2.
            counter = 1;
            oldBonus = 2;
        } //defaults

        // A stored bonus of 0 counts as 2.
        if (oldBonus == 0) {
            oldBonus = 2;
        }
        // The new bonus is the smaller of the two values: counter 3 with bonus 5 writes "30".
        if (counter < oldBonus) {
            bonus = counter;
        } else {
            bonus = oldBonus;
        }
        String newState;
        // Both branches reset the counter digit to 0. reset writes "S" instead of the bonus.
        if (reset) {
            newState = lvlData.substring(0, level * 2 - 2) + "S" +
                    0 + lvlData.substring(level * 2);
        } else {
            newState = lvlData.substring(0, level * 2 - 2) + bonus +
                    0 + lvlData.substring(level * 2);
        }
        CloudSyncHelper.writeFile(this, getResources().getString(R.string.arch0), newState);

        // Counter 1 returns 3, counters 0, 2 and 3 return 2, 4 to 7 return 1, and 8 or 9 return 0.
        if (counter == 1) {
            return 3;
        }
        if (counter < 4) {
            return 2;
        }
        if (counter < 8) {
            return 1;
        }
        return 0;
    }


    /**
     * Muestra el anuncio intersticial si está cargado o lo carga.
     */
    public void showInterstitial() {
        // With no loaded ad nothing shows now. The load only prepares one for a later call.
        if (interstitialAd != null) {
            // Set before show, so onPause can tell that the pause came from the ad.
            adState = 1;
            interstitialAd.show(this);
        } else {
            loadInterstitialAd();
        }
    }

    /**
     * Devuelve el número de niveles Tetrico resueltos.
     */
    public int countSolved() {
        String levelData =
                CloudSyncHelper.readFileWithBackup(this, getResources().getString(R.string.arch0));

        // Contar los niveles resueltos por el jugador.
        int levelCount = 0;
        // Counts every "S" in the file, at whatever position it appears.
        for (int i = 0; i < levelData.length(); i++) {
            // Check this level for being solved.
            if (levelData.charAt(i) == 'S') {
                levelCount++;
            }
        }
        return levelCount;
    }

    /**
     * Repetir el nivel actual del juego.
     */
    public void retryCurrentLevel() {
        // Adds one to the level's counter. onPause subtracts it again when getNuevoNada is true
        // while repeating.
        repeating = true;
        level = game.getNivel();
        adjustLevelEntry(true, level);
    }

    public void showRewardedAd() {
        if (rewardedAd != null) {
            adState = 1;
            rewardedAd.show(this, this::onRewardEarned);
        }
    }

    public boolean isRewardedAdLoaded() {
        return rewardedAdLoaded;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setReloadOnFail(boolean reloadOnFail) {
        // Starts a load in case an earlier one failed while retries were off.
        if (reloadOnFail && !rewardedAdLoaded) {
            loadRewardedAd();
        }
        this.reloadOnFail = reloadOnFail;
    }

    /**
     * Inicializa los anuncios y carga el estado del juego.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // Inicializar los anuncios móviles.
        MobileAds.initialize(this, JuegoAct::onMobileAdsInitialized);

        game = new TetricoView(this);
        Intent myIntent = getIntent();
        tetricoMode = myIntent.getBooleanExtra("tetrico", false);
        boolean useSound = myIntent.getBooleanExtra("sound", false);
        game.setTetrico(tetricoMode);
        // This first load gives the saved level that decides repeating. The second load then reads
        // the file getStateFileName picks once repeating is known.
        game.loadState
                (CloudSyncHelper.readFileWithBackup(this, getStateFileName()),
                        false);
        game.setSound(useSound);
        String videoState =
                CloudSyncHelper.readFileWithBackup(this, getResources().getString(R.string.arch4));
        game.setVideo(videoState);
        if (tetricoMode) {
            level = myIntent.getIntExtra("nivel", game.getNivel());
            maxLevel = myIntent.getIntExtra("max", 0);
            // A chosen level below the saved one counts as a repeat.
            repeating = (level < game.getNivel());
            if (repeating) {
                // Exibir modo indicado como repetir.
                game.setRepetir(level);
            } else {
                game.setRepetir(0);
            }
            game.loadState(
                    CloudSyncHelper.readFileWithBackup(this, getStateFileName()),
                    false);
            // Si se eligió otro nivel, ajustar su entrada y cambiar de nivel.
            if (level != game.getNivel()) {
                // This increment is paired with the decrement in onPause.
                adjustLevelEntry(true, level);
                game.setNivel(level);
            } else if (game.getNuevoNada() && repeating) {
                adjustLevelEntry(true, level);
            }
        }

        // onPause and onResume touch the save files only after this is set.
        ready = true; //preparar
        setContentView(game);
        resumedOnce = false;
        backupManager = new BackupManager(this);

        loadInterstitialAd();
        loadRewardedAd();

        screenOffReceiver = new SystemEventReceiver();
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered in onDestroy. The battery receiver instead follows
        // onResume and onPause.
        registerReceiver(screenOffReceiver, screenOffFilter);
    }

    @Override
    protected void onDestroy() {
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Atrás: muestra un anuncio si procede y lo pasa al juego.
     * Menú: pausa el juego.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back during an animation also shows an interstitial. The game may then consume
                // the key.
                if (game.isAnimating()) {
                    showInterstitial();
                }
                if (game.advanceLevel()) {
                    return true; // consumido
                }
                return super.onKeyUp(keyCode, msg);
            case KeyEvent.KEYCODE_MENU:
                game.pauseIfPlaying();
                return true; // consumido
        }
        return super.onKeyUp(keyCode, msg);
    }

    /**
     * Detiene el juego y guarda su estado.
     */
    @Override
    protected void onPause() {
        // Wait until the game thread has stopped, so the state saved below does not change while
        // it is written.
        game.stopGameThread(); // Salir del juego
        while (game.getNoSalir()) { // espera hasta que responda
            Thread.yield();
        }
        if (ready) {
            // A repeat that produced nothing undoes the counter increment instead of saving.
            if (game.getNuevoNada() && repeating) {
                adjustLevelEntry(false, level);
            } else {
                game.finishLineClear();
                CloudSyncHelper.writeFile(this, getStateFileName(), game.buildSaveString(false));
                // Marks that this pause came from showing an ad.
                if (adState == 1) {
                    adState = 2; // pausado desde un anuncio
                }
            }
            backupManager.dataChanged(); // avisar al servicio de copias de seguridad
        }
        // The backup string differs only by mode, following the same three cases as
        // getStateFileName.
        if (game.getModif()) {
            CloudSyncHelper.resumeSync(this);
            // Guardar estados de archivo.
            String toSave = "00100";
            if (tetricoMode) {
                toSave = "11000";
                if (repeating) {
                    toSave = "10010";
                }
            }
            CloudSyncHelper.backupFiles(this, toSave);
        }
        // Unregistered here because onResume registers a new receiver each time.
        if (batteryLowReceiver != null) {
            unregisterReceiver(batteryLowReceiver);
            batteryLowReceiver = null;
        }
        super.onPause();
    }

    /**
     * Reanuda el juego.
     */
    @Override
    protected void onResume() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (ready) {
            // Later resumes reload the state that onPause wrote.
            if (resumedOnce) {
                game.loadState(CloudSyncHelper.readFileWithBackup(this, getStateFileName()), true); // Recargar el estado
                // Si se pausó por un anuncio, reanudar el juego.
                if (adState == 2) {
                    game.resumeGame();
                }
            }
            resumedOnce = true;
        }
        adState = 0;
        batteryLowReceiver = new SystemEventReceiver();
        IntentFilter batteryLowFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        registerReceiver(batteryLowReceiver, batteryLowFilter);
        super.onResume();
    }

    // Receptor de los eventos de sistema.
    public class SystemEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off finishes the activity; onPause still runs first and saves.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                JuegoAct.this.finish();
            }
            if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                JuegoAct.this.game.pauseIfPlaying();
            }
        }
    }
}
