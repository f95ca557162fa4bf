package com.nordatra.tetrico;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Una actividad para permitir la selección del nivel de juego.
 */
public class GridAct extends Activity {
    // Sonido habilitado.
    private boolean soundOn = false;
    // Nivel seleccionado.
    private int selectedLevel = 0;
    // Número de níveles Tetrico válidos y nivel repetido.
    private int maxTetricoLevel = 0;
    private int repeatLevel = 0;
    private int levelCount = 0;
    // La cuadrícula guardada de Tetrico y la del nivel repetido.
    private int[][] tetricoGrid = new int[10][23];
    /**
     * Both grids are 10 columns by 23 rows, the size loadGrid fills from a save string.
     */
    private int[][] repeatGrid = new int[10][23];

    /**
     * Establecer pantalla completa y obtener el estado del sonido.
     *
     * @param savedInstanceState El estado guardado.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        soundOn = getIntent().getBooleanExtra("sound", false);
    }

    /**
     * Establecer el número de niveles, y cargar los datos de nivel. Permite
     * al usuario seleccionar un nivel.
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
        // Conseguir el número de niveles definidos
        LevelData levelData = new LevelData(this);
        // selectedLevel starts at 0 and becomes -1 after the decrement below. A click stores pos +
        // 1, which comes back here as pos. It is reset to 0 once used, so a later resume without a
        // click selects the default again.
        levelCount = levelData.getLevelCount();
        // Pasar del número de nivel a la posición de la celda (-1 si no hay ninguno).
        selectedLevel--;
        // Cargar los estados guardados de Tetrico y del nivel repetido.
        loadGrid(true);
        // Must run before the adapter and selection below, which read maxTetricoLevel and
        // repeatLevel.
        loadGrid(false);
        // Obtener los datos guardados de los niveles.
        Resources res = getResources();
        // Level data holds two characters per level; the grid shows the first one.
        StringBuilder lvData = new StringBuilder(
                CloudSyncHelper.readFileWithBackup(this, res.getString(R.string.arch0)));
        setContentView(R.layout.activity_grid);

        int[] items = new int[levelCount];
        //Obtener su estado
        for (int i = 0; i < levelCount; i++) {
            // El estado de nivel es almacenado como números o letras
            // en el archivo de selección
            String stateChar = "90"; // default
            try {
                // Padding only changes this in-memory copy, so a level missing from the file shows
                // as 9.
                if (lvData.length() < i * 2 + 1) {
                    lvData.append(stateChar);
                }
                stateChar = lvData.substring(i * 2, i * 2 + 1);
                // "S" and "0" both map to 99, and any unparsable character maps to 9.
                if (stateChar.equals("S") || stateChar.equals("0")) {
                    items[i] = 99;
                } else {
                    items[i] = Integer.parseInt(stateChar);
                }
            } catch (Exception ex) {
                items[i] = 9;
            }
        }
        GridView gridView = findViewById(R.id.grid);
        gridView.setAdapter(new GridAdapter(this, items, maxTetricoLevel,
                repeatLevel, tetricoGrid, repeatGrid));
        // Without a clicked level, select the highest reached Tetrico level, or the repeated one
        // once Tetrico has reached levelCount.
        if (selectedLevel < 0) {
            if (maxTetricoLevel == levelCount) {
                selectedLevel = repeatLevel;
            } else {
                selectedLevel = maxTetricoLevel;
            }
        }
        // Seleccionar el nivel que se ha superado antes.
        int levelRow = selectedLevel;
        selectedLevel = 0;
        // Fold the level into a cell index: 12 gives 2, 7 gives 2, 3 stays 3.
        if (levelRow > 9) {
            levelRow -= 10;
        } else if (levelRow > 4) {
            levelRow -= 5;
        }
        gridView.setSelection(levelRow);

        // Empezar el juego cuando el usuario pulse en una celda
        gridView.setOnItemClickListener(this::onLevelClicked);
        super.onResume();
    }

    /**
     * Empezar el juego con el nivel especificado cuando el usuario lo pulsa.
     *
     * @param parent La vista de la cuadrícula.
     * @param v      La celda.
     * @param pos    La posición de la celda.
     * @param id     El identificador de la fila.
     */
    private void onLevelClicked(AdapterView parent, View v, int pos, long id) {
        // Clicks on cells past the highest reached Tetrico level do nothing. pos is 0-based, and
        // the level sent on is pos + 1.
        if (pos <= maxTetricoLevel) {
            selectedLevel = pos + 1;
            startGame();
        }
    }

    /**
     * Cargar el estado guardado de Tetrico o del nivel repetido.
     *
     * @param isTetrico TRUE si se comprueba el estado de Tetrico, FALSE el del nivel repetido.
     */
    private void loadGrid(boolean isTetrico) {
        int levelNumber = 1; // valor para el estado
        String saveState;
        int[][] grid;
        Resources res = getResources();
        //Obtener el archivo de save.
        if (isTetrico) {
            saveState = CloudSyncHelper.readFileWithBackup(this, res.getString(R.string.arch1));
            grid = tetricoGrid;
        } else {
            saveState = CloudSyncHelper.readFileWithBackup(this, res.getString(R.string.arch3));
            grid = repeatGrid;
        }
        try {
            // Only a save string starting with "00" can raise the level. Any other string, or a
            // parse error, gives level 1.
            if (saveState.startsWith("00")) {
                // Comprobar el número de nivel para ver si se encuentra entre
                // los niveles válidos
                String levelDigits = Character.toString((char) (saveState.charAt(34) - 3))
                        + Character.toString((char) (saveState.charAt(38) - 7));
                // Five characters taken from 34, 38, 40, 32 and 36, each shifted by its own
                // offset, must equal the five digits at 42 to 46. Otherwise the level is reset to
                // 1.
                levelDigits = levelDigits + Character.toString((char) (saveState.charAt(40) + 3));
                levelDigits = levelDigits + Character.toString((char) (saveState.charAt(32) - 10));
                levelDigits = levelDigits + Character.toString((char) (saveState.charAt(36) + 10));
                if (Integer.parseInt(levelDigits) != Integer.parseInt(saveState.substring(42, 47))) {
                    levelDigits = "00001"; // establecer de nuevo el número a 1.
                }
                levelNumber = Integer.parseInt(levelDigits);
            } else {
                levelNumber = 1;
            }
        } catch (Exception ex) {
            levelNumber = 1;
        }
        try {
            // Obtener el cuerpo de juego de la cadena de estado
            String gameBits = saveState.substring(82);
            // From index 82, each cell is two digits, column by column, so 10 × 23 cells need 460
            // characters. Then the piece's four cells take columns from 56 to 63 and rows from 64
            // to 71, two digits each, and all get the single digit at 73.
            for (int i = 0; i < 10; i++)
                for (int j = 0; j < 23; j++) {
                    grid[i][j] = Integer.parseInt(gameBits.substring(0, 2));
                    gameBits = gameBits.substring(2);
                }
            // Marcar las cuatro casillas de la pieza guardada.
            grid[Integer.parseInt(saveState.substring(56, 58))]
                    [Integer.parseInt(saveState.substring(64, 66))] =
                    Integer.parseInt(saveState.substring(73, 74));
            grid[Integer.parseInt(saveState.substring(58, 60))]
                    [Integer.parseInt(saveState.substring(66, 68))] =
                    Integer.parseInt(saveState.substring(73, 74));
            grid[Integer.parseInt(saveState.substring(60, 62))]
                    [Integer.parseInt(saveState.substring(68, 70))] =
                    Integer.parseInt(saveState.substring(73, 74));
            grid[Integer.parseInt(saveState.substring(62, 64))]
                    [Integer.parseInt(saveState.substring(70, 72))] =
                    Integer.parseInt(saveState.substring(73, 74));
            // Marcar la cuadrícula como cargada.
            grid[0][0] = 1;
        } catch (Exception e) {
            // Cell [0][0] doubles as the loaded flag and overwrites that cell. On any failure it
            // is 0, and cells parsed before the failure keep their values.
            grid[0][0] = 0;
        }
        if (isTetrico) {
            // A save at level N allows cells 0 to N - 1, so level 1 allows only the first cell.
            maxTetricoLevel = levelNumber - 1;
        } else {
            repeatLevel = levelNumber - 1;
        }
    }

    /**
     * Pasar a la actividad de juego para el nivel seleccionado.
     */
    private void startGame() {
        // Always starts Tetrico mode, with nivel 1-based.
        Intent intent = new Intent(this, JuegoAct.class);
        intent.putExtra("tetrico", true);
        intent.putExtra("nivel", selectedLevel);
        intent.putExtra("sound", soundOn);
        intent.putExtra("max", levelCount);
        startActivity(intent);
    }
}
