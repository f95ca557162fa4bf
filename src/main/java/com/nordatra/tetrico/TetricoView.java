/*
 * Runs a falling-block puzzle game on a SurfaceView, with a level-goal mode (tetricoMode) and a
 * normal scoring mode. The public updateState advances a GameState machine and draw paints a
 * frame, while onTouchEvent turns gestures and menu taps into moves. These three, plus
 * performClick, are synchronized on the view, so they share the board, the pieces and the timers
 * without interleaving. moveShape writes each candidate position into nextShape and copies it to
 * currentShape only when it fits the 10×23 board array. Fixed pieces and the side panel are
 * repainted into the background bitmap only when their dirty flags are set; each frame then copies
 * that bitmap to a scaled screen bitmap and draws the moving parts on top. Progress, best score
 * and diamonds go through fixed-position strings (buildSaveString and buildAdCode out, loadState
 * and setVideo in), each checked against a plain copy stored alongside.
 */
package com.nordatra.tetrico;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class TetricoView extends SurfaceView implements SurfaceHolder.Callback {

    // ------------------------------------------------------------------
    // Estados del juego
    private enum GameState {
        /**
         * JUGANDO and BAJANDO move the piece down, on the level timer or every 10 ms. A blocked
         * step goes to FONDO, which locks the piece and either enters LINEAS or spawns the next
         * piece. LINEAS returns to play through finishLineClear, or goes to NIVEL when the goals
         * are met. PERDIDO also leads to NIVEL, whose sweep ends in SALIR. NUEVO shows a level's
         * goals before play, PAUSA stops the fall, and NADA means no game is loaded, which makes
         * surfaceCreated start one.
         */
        JUGANDO,
        FONDO,
        BAJANDO,
        LINEAS,
        PERDIDO,
        PAUSA,
        /**
         * End-of-game menu, reached from NIVEL when the sweep completes, and set directly by
         * resumeGame.
         */
        SALIR,
        NADA,
        NIVEL,
        NUEVO
    }

    /**
     * Static so that SoundTask, a static nested class, can reach the pool without a view
     * reference.
     */
    private static SoundPool soundPool;         // Gestor de sonidos

    private final Context context;
    private RenderThread gameThread;            // Hilo del juego
    private final Random random = new Random(); // Para generar piezas al azar

    // Selección manual de la siguiente pieza
    private boolean editEnabled;
    /**
     * pieceBitmaps index (type * 4 + rotation) picked by tapping the next-piece panel in NUEVO; -1
     * means no pick yet, and updateEditable sets it back to -1 when it reads the flag.
     */
    private int editIndex = -1;
    /**
     * Index the next tap continues from; only onTouchEvent assigns it, so it keeps its value from
     * one level to the next.
     */
    private int editBase = -1;

    // Pinceles de texto
    private final Paint textPaint = new Paint();
    private final Paint grayPaint = new Paint();        // para letras desactivadas
    private final Paint greenPaint = new Paint();
    private final Paint largePaint = new Paint();
    private final Paint leftPaint = new Paint();        // Justificación izquierda
    private final Paint largeGrayPaint = new Paint();
    private final Paint largeGreenPaint = new Paint();
    private final Paint mediumPaint = new Paint();
    private final Paint overlayPaint = new Paint();     // para sombrear botones

    private float viewWidth, viewHeight;        // Dimensiones del fondo, el resto de objetos se pintan respecto a ellas
    private float scaleX, scaleY;               // Ratios de escala de la pantalla real al lienzo
    private int offsetX, offsetY;               // Desplazamiento de la zona de juego sobre el fondo
    private int panelX, panelY;                 // Coordenadas donde se pinta la siguiente pieza
    private int textX;                          // Centro de los textos en el menú
    private int textCenterX;                    // Centro horizontal en el juego
    private Bitmap backgroundBitmap;            // Fondo
    private Bitmap pauseBitmap;                 // Copia del fondo para la pausa
    private Bitmap boardBitmap;                 // Trozo del fondo para el tablero
    private Bitmap sidePanelBitmap;             // Trozo del fondo para el panel lateral
    private Bitmap screenBitmap;                // Copia escalada que se muestra en pantalla
    private Bitmap emptyBoardBitmap;            // Tablero lleno de casillas para el barrido del menú
    private Bitmap animBitmap;                  // Trozo del emptyBoardBitmap durante el barrido
    private Bitmap pieceBitmap;                 // Siguiente pieza en el panel lateral
    private Bitmap cellBitmap;                  // Casilla vacía del menú
    private Bitmap starBitmap;                  // Estrella normal
    private Bitmap goldStarBitmap;              // Estrella dorada
    private Bitmap diamondBitmap;               // Icono de los diamantes
    private Canvas backCanvas;                  // Canvas sobre el fondo
    private Canvas gameCanvas;                  // Canvas sobre la copia de pantalla

    private float touchStartX, touchStartY;     // Posición donde fue presionado inicialmente
    private int activePointerId;                // Identificador del dedo activo (multitouch)
    private int dragThreshold;                  // Distancia para mover el bloque una casilla
    private int flingThreshold;                 // Distancia de swipe para bajar el bloque hasta abajo
    private int tapThreshold;                   // Distancia máxima para una pulsación rápida
    private boolean touchActive;                // Pulsación sobre un botón
    private boolean dragged;                    // Durante el toque ya se ha movido, no se rota

    private final Shape currentShape = new Shape();   // Pieza actual
    private final Shape nextShape = new Shape();      // Posición candidata de la pieza
    /**
     * Indices 0 to 6 hold the piece colours cut from one strip, 7 the box cell and 8 the metal
     * cell. A board value is used directly as an index here, so draw expects every stored value to
     * be -1 or 0 to 8.
     */
    private final Bitmap[] cellBitmaps = new Bitmap[9];
    /**
     * Entries 0 to 27 are 80-pixel frames indexed by type * 4 + rotation. Entry 27 first holds the
     * whole strip and is overwritten by its own last frame. Entry 28 is an empty crop of the
     * background, shown when there is no next piece.
     */
    private final Bitmap[] pieceBitmaps = new Bitmap[29];
    /**
     * Indexed [column][row]: 10 columns by 23 rows, with row 0 at the top. Rows 0 to 2 are never
     * drawn. -1 means empty, 0 to 6 are locked piece colours, 7 is a box and 8 is metal.
     */
    private final int[][] board = new int[10][23];    // Tablero con las piezas acumuladas
    /**
     * Rows FONDO found complete, sorted ascending. 25, which lies beyond the last row (22), marks
     * an unused slot. A piece covers at most four rows, hence four slots.
     */
    private final int[] clearRows = new int[]{0, 0, 0, 0}; // Filas que se deben limpiar
    private GameState state = GameState.NADA;
    /**
     * Rotation (0 to 3) and type (0 to 6) of the piece shown in the side panel; spawnShape copies
     * them to currentShape and then rolls new ones.
     */
    private int rotation;                       // Giro de la siguiente pieza
    private int pieceType;                      // Tipo de la siguiente pieza
    private int level = 1;
    /**
     * Points for a hard drop, fixed when the swipe ends: 3 while the pivot row is above row 10,
     * otherwise 2.
     */
    private int dropBonus;                      // Bono al bajar la pieza rápidamente
    private int lineCount;                      // Número de líneas completadas
    private int score;
    private int bestScore;
    /**
     * Set to 470 ms per row by startLevel and lowered on line milestones to a floor of 10 ms. Half
     * of it is the LINEAS pause and twice it is the goal flash.
     */
    private long dropIntervalNanos;             // Tiempo hasta que baje la pieza una fila
    private long lastTickNanos;                 // Tiempo de la última actualización
    /**
     * Set when the piece lands (soft or hard-drop sound) and played once by the following FONDO
     * step.
     */
    private int pendingSoundId;                 // Sonido al tocar fondo

    private boolean soundEnabled;
    private boolean tetricoMode;                // =T modo Tetrico, =F modo normal
    /**
     * Non-zero while a level is being replayed. A win then neither advances the level nor writes
     * the arch1 save, and loadState ignores saved boards from other levels.
     */
    private int repeatLevel = 0;                // =0 no se repite, si no nivel a repetir

    /**
     * Goals still to do for each clear size, read from LevelData or a save. LINEAS lowers them,
     * and the level is won only when all four and boxCount are exactly 0.
     */
    private int countOne, countTwo, countThree, countFour;   // Líneas sencillas, dobles, triples y cuádruples pendientes
    private int boxCount;                       // Cajas pendientes
    /**
     * Draw the matching goal in green; set in LINEAS and cleared by updateState once twice
     * dropIntervalNanos has passed since flashStartNanos.
     */
    private boolean flashOne, flashTwo, flashThree, flashFour;
    private long flashStartNanos;
    /**
     * Three characters of 0 or 1 for the line, box and metal goals. "000" hides the goal texts,
     * and startLevel uses "111" once every level is done.
     */
    private String flagString = "000";          // Objetivos del nivel: líneas, cajas y metal
    private boolean gameOver;
    /**
     * 0 when no sweep runs. Otherwise it is the height in canvas units of the sweep strip, which
     * grows from 5 to 700, the full board height, during NIVEL.
     */
    private int animStep = 0;                   // Altura del barrido
    /**
     * Minimum time between sweep steps: 100 000 ns normally, or 1 ns after a tap, which also adds
     * 20 extra units per step.
     */
    private long animDelayNanos;                // Velocidad del barrido
    /**
     * Start time of the LINEAS pause, or -1 when no emptied rows are waiting for their shift;
     * finishLineClear does nothing while it is not positive.
     */
    private long clearStartNanos = -1L;
    /**
     * Returned by JuegoAct.applyLevelResult on a win; getStarBitmap draws the stars numbered above
     * it in gold.
     */
    private int starThreshold;
    private boolean gameComplete;               // Todos los niveles del modo Tetrico completados
    /**
     * Set when the level equals levelData.getLevelCount() or JuegoAct.getMaxLevel(). While set,
     * advanceLevel acts on any tap in SALIR and skipping a level is refused.
     */
    private boolean atMaxLevel = false;         // Se juega el nivel más alto desbloqueado
    private boolean noSalir = true;
    /**
     * Level whose layout the final animation shows; it counts down from level - 1 to 1 and then
     * wraps.
     */
    private int previewLevel = 0;
    /**
     * Reported by isRedrawNeeded; set by any change and cleared at the end of draw.
     */
    private boolean needsRedraw = true;
    /**
     * Completion animation steps, counting from 100 down to 0: above 50 the board shrinks, below
     * 50 the end message grows.
     */
    private int finishCountdown = 100;          // Cuenta atrás de la animación final
    private int videoCredits = 0;               // Diamantes
    /**
     * Unix time in seconds of the last rewarded video; the video button stays shaded until more
     * than 900 s have passed.
     */
    private long videoTimeSec = 0L;             // Hora del último vídeo
    private boolean skipMenu = false;           // Muestra la confirmación para saltar nivel
    /**
     * 1 means no video is loaded, 2 the video wait is not over, 3 too few diamonds to skip, and 4
     * skipping refused at the highest level. Each text is drawn until 2.1 s after lastTickNanos
     * and then cleared.
     */
    private int messageCode = 0;                // Mensaje a mostrar en el menú
    /**
     * Value from JuegoAct.countSolved once all levels are done; 1 selects the fin2s text, larger
     * values fin3s, and 0 the fin1 to fin4 texts.
     */
    private int finishCount = 0;
    /**
     * boardDirty and panelDirty make draw repaint those areas into backgroundBitmap and then clear
     * the flag; pieceDirty makes draw paint the next-piece frame.
     */
    private boolean boardDirty = false, panelDirty = false, pieceDirty = false;
    private boolean pauseButtonDown = false;
    /**
     * Asks draw to restart the fall timer after the frame is shown, so the next fall step is timed
     * from the frame that showed the last move.
     */
    private boolean resetTimerPending = false;
    /**
     * Set when play starts from NUEVO; after a sweep, NIVEL calls for an interstitial only if more
     * than 10 s have passed since then.
     */
    private long menuOpenedNanos = 0L;          // Inicio del nivel
    /**
     * Set on a new best score or a won level; read and cleared by getModif.
     */
    private boolean recordChanged = false;

    private final int soundFondoId;
    private final int soundFilaId;
    private final int soundFuerteId;
    private final int soundMetalId;

    /**
     * Sets up only what does not need the surface: the sound pool, the sound ids and the text
     * paints. Bitmaps, scale factors and the game thread wait for surfaceCreated, when the size is
     * known; addCallback is what makes those callbacks run.
     */
    public TetricoView(Context context) {
        super(context);
        this.context = context;

        // Sonido: la vista anterior ya no usa su gestor, que se libera antes de crear el nuevo
        if (soundPool != null) {
            soundPool.release();
        }
        // SoundPool.Builder and AudioAttributes need API 21, so older devices use the stream-type
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createSoundPool();
        } else {
            createLegacySoundPool();
        }
        // Each id refers to the pool created just above; updateState and draw pass these ids to
        // SoundTask.
        soundFondoId = soundPool.load(context, R.raw.fondo, 1);
        soundFilaId = soundPool.load(context, R.raw.fila, 1);
        soundFuerteId = soundPool.load(context, R.raw.fuerte, 1);
        soundMetalId = soundPool.load(context, R.raw.metal, 1);

        // Pinceles de texto
        configurePaint(textPaint, 25, Color.WHITE);
        configurePaint(grayPaint, 25, Color.DKGRAY);
        configurePaint(greenPaint, 25, Color.GREEN);
        configurePaint(largePaint, 35, Color.WHITE);
        configurePaint(largeGrayPaint, 35, Color.DKGRAY);
        configurePaint(largeGreenPaint, 35, Color.GREEN);
        configurePaint(mediumPaint, 30, Color.WHITE);
        configurePaint(leftPaint, 35, Color.WHITE);
        leftPaint.setTextAlign(Paint.Align.LEFT);
        // Alpha 230 of 255 shades the disabled buttons and the pause screen; the final animation
        // lowers it to 100 and then restores it.
        overlayPaint.setAlpha(230);

        getHolder().addCallback(this);
        setFocusable(true);
    }

    // Lee si el nivel permite elegir la siguiente pieza
    private void updateEditable() {
        // Reads one digit per level from the arch0 file, at index level * 2 - 1: level 3 reads the
        // character at index 5. A value above 7 allows choosing the next piece; a file too short
        // for the level turns the choice off.
        String file = CloudSyncHelper.readFileWithBackup(context, getResources().getString(R.string.arch0));
        if (file.length() < level * 2 - 1) {
            editEnabled = false;
        } else {
            final int moves = Integer.parseInt(file.substring(level * 2 - 1, level * 2));
            editEnabled = moves > 7;
            editIndex = -1;
        }
    }

    /**
     * Sizes are in canvas units because gameCanvas is scaled to the screen: 35 on a 480-wide
     * canvas shown on a 1080-pixel screen is about 79 pixels. Centre alignment makes each x passed
     * to drawText the middle of the text.
     */
    private void configurePaint(Paint paint, int baseTextSizePx, int color) {
        paint.setColor(color);
        paint.setTextSize(baseTextSizePx);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void createSoundPool() {
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Five streams let the landing, line and metal sounds overlap.
        soundPool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(audioAttrib).build();
    }

    private void createLegacySoundPool() {
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    // Comprueba que la siguiente pieza quepa en su posición de salida; si no, elige otra
    private void chooseNextPiece() {
        // Builds the spawn cells in a scratch Shape with the same placement rules and offsets as
        // spawnShape and moveShape, leaving currentShape alone. If any cell is already filled, it
        // rolls a new type and rotation and tries again, so the panel shows a piece that can enter
        // the level's prefilled board.
        Shape shape = new Shape();
        boolean blocked = true;
        while (blocked) {
            blocked = false;
            shape.rotation = rotation;
            shape.kind = pieceType;
            // Pivot column. For example, type 0 at rotation 0 gets column 5, so its cells at
            // offsets -2 to +1 cover columns 3 to 6; type 3 gets column 4 and fills columns 4 and
            // 5.
            if (((pieceType == 0 || pieceType == 4 || pieceType == 6) && (rotation == 0 || rotation == 2))
                    || ((pieceType == 1 || pieceType == 2 || pieceType == 5) && rotation == 1)) {
                shape.cols[0] = 5;
            } else {
                shape.cols[0] = 4;
            }
            // Pivot row: 3 for layouts with no cell below the pivot, 2 for those with one cell
            // below. In every case the lowest cell lands in row 3, the first visible row.
            if (((pieceType < 3 || pieceType == 5) && rotation == 0) || (pieceType == 0 && rotation == 2)
                    || (pieceType == 6 && (rotation == 1 || rotation == 3))) {
                shape.rows[0] = 3;
            } else {
                shape.rows[0] = 2;
            }
            int col = shape.cols[0];
            int row = shape.rows[0];
            int rot = rotation;
            // Same offsets as the table in moveShape; a change to one table has to be made in the
            // other, or panel checks and real spawns will disagree.
            switch (pieceType) {
                case 0 -> {
                    if (rot == 0 || rot == 2) {
                        shape.cols[1] = col - 2; shape.rows[1] = row;
                        shape.cols[2] = col - 1; shape.rows[2] = row;
                        shape.cols[3] = col + 1; shape.rows[3] = row;
                    } else if (rot == 1 || rot == 3) {
                        shape.cols[1] = col; shape.rows[1] = row - 2;
                        shape.cols[2] = col; shape.rows[2] = row - 1;
                        shape.cols[3] = col; shape.rows[3] = row + 1;
                    }
                }
                case 1 -> {
                    if (rot == 0) {
                        shape.cols[1] = col - 1; shape.rows[1] = row - 1;
                        shape.cols[2] = col - 1; shape.rows[2] = row;
                        shape.cols[3] = col + 1; shape.rows[3] = row;
                    } else if (rot == 1) {
                        shape.cols[1] = col; shape.rows[1] = row - 1;
                        shape.cols[2] = col - 1; shape.rows[2] = row + 1;
                        shape.cols[3] = col; shape.rows[3] = row + 1;
                    } else if (rot == 2) {
                        shape.cols[1] = col - 1; shape.rows[1] = row;
                        shape.cols[2] = col + 1; shape.rows[2] = row;
                        shape.cols[3] = col + 1; shape.rows[3] = row + 1;
                    } else if (rot == 3) {
                        shape.cols[1] = col; shape.rows[1] = row - 1;
                        shape.cols[2] = col + 1; shape.rows[2] = row - 1;
                        shape.cols[3] = col; shape.rows[3] = row + 1;
                    }
                }
                case 2 -> {
                    if (rot == 0) {
                        shape.cols[1] = col + 1; shape.rows[1] = row - 1;
                        shape.cols[2] = col - 1; shape.rows[2] = row;
                        shape.cols[3] = col + 1; shape.rows[3] = row;
                    } else if (rot == 1) {
                        shape.cols[1] = col - 1; shape.rows[1] = row - 1;
                        shape.cols[2] = col; shape.rows[2] = row - 1;
                        shape.cols[3] = col; shape.rows[3] = row + 1;
                    } else if (rot == 2) {
                        shape.cols[1] = col - 1; shape.rows[1] = row;
                        shape.cols[2] = col + 1; shape.rows[2] = row;
                        shape.cols[3] = col - 1; shape.rows[3] = row + 1;
                    } else if (rot == 3) {
                        shape.cols[1] = col; shape.rows[1] = row - 1;
                        shape.cols[2] = col; shape.rows[2] = row + 1;
                        shape.cols[3] = col + 1; shape.rows[3] = row + 1;
                    }
                }
                case 3 -> {
                    shape.cols[1] = col + 1; shape.rows[1] = row;
                    shape.cols[2] = col; shape.rows[2] = row + 1;
                    shape.cols[3] = col + 1; shape.rows[3] = row + 1;
                }
                case 4 -> {
                    if (rot == 0 || rot == 2) {
                        shape.cols[1] = col - 1; shape.rows[1] = row - 1;
                        shape.cols[2] = col - 1; shape.rows[2] = row;
                        shape.cols[3] = col; shape.rows[3] = row + 1;
                    } else if (rot == 1 || rot == 3) {
                        shape.cols[1] = col + 1; shape.rows[1] = row;
                        shape.cols[2] = col - 1; shape.rows[2] = row + 1;
                        shape.cols[3] = col; shape.rows[3] = row + 1;
                    }
                }
                case 5 -> {
                    if (rot == 0) {
                        shape.cols[1] = col; shape.rows[1] = row - 1;
                        shape.cols[2] = col - 1; shape.rows[2] = row;
                        shape.cols[3] = col + 1; shape.rows[3] = row;
                    } else if (rot == 1) {
                        shape.cols[1] = col; shape.rows[1] = row - 1;
                        shape.cols[2] = col - 1; shape.rows[2] = row;
                        shape.cols[3] = col; shape.rows[3] = row + 1;
                    } else if (rot == 2) {
                        shape.cols[1] = col - 1; shape.rows[1] = row;
                        shape.cols[2] = col + 1; shape.rows[2] = row;
                        shape.cols[3] = col; shape.rows[3] = row + 1;
                    } else if (rot == 3) {
                        shape.cols[1] = col; shape.rows[1] = row - 1;
                        shape.cols[2] = col + 1; shape.rows[2] = row;
                        shape.cols[3] = col; shape.rows[3] = row + 1;
                    }
                }
                case 6 -> {
                    if (rot == 0 || rot == 2) {
                        shape.cols[1] = col; shape.rows[1] = row - 1;
                        shape.cols[2] = col - 1; shape.rows[2] = row;
                        shape.cols[3] = col - 1; shape.rows[3] = row + 1;
                    } else if (rot == 1 || rot == 3) {
                        shape.cols[1] = col - 1; shape.rows[1] = row - 1;
                        shape.cols[2] = col; shape.rows[2] = row - 1;
                        shape.cols[3] = col + 1; shape.rows[3] = row;
                    }
                }
                default -> {
                }
            }
            // A filled cell rerolls the panel piece and its frame, and the while loop then places
            // and tests the new choice.
            for (int i = 0; i < 4; i++) {
                if (board[shape.cols[i]][shape.rows[i]] >= 0) {
                    rotation = random.nextInt(4);
                    pieceType = random.nextInt(7);
                    pieceBitmap = pieceBitmaps[pieceType * 4 + rotation];
                    blocked = true;
                    break;
                }
            }
        }
    }

    // Prepara un nivel nuevo
    private void startLevel() {
        // Resets the level before any piece moves: speed back to 470 ms, sweep, skip menu and
        // messages off, and every board cell set to -1 before a layout is written.
        dropIntervalNanos = 470_000_000L;
        animStep = 0;
        skipMenu = false;
        messageCode = 0;
        pauseButtonDown = false;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 23; j++) {
                board[i][j] = -1;
            }
        }
        if (tetricoMode) {
            // Level 0 is treated as level 1.
            if (level == 0) {
                level = 1;
            }
            LevelData levelData = new LevelData(getContext());
            levelData.loadLevel(level);
            updateEditable();
            // A level beyond getLevelCount means every level is done. The "111" flags keep the
            // goal branch of draw active for the final animation, and pieceBitmaps[28] empties the
            // next-piece slot.
            if (level > levelData.getLevelCount()) {
                flagString = "111";
                gameComplete = true;
                pieceBitmap = pieceBitmaps[28];
                pieceDirty = true;
                finishCount = ((JuegoAct) getContext()).countSolved();
            } else {
                if (level == levelData.getLevelCount()) {
                    atMaxLevel = true;
                }
                // The goal counters come straight from the level data; boxCount reaches 0 only
                // through box cells cleared in LINEAS.
                countOne = levelData.getOneLineCount();
                countTwo = levelData.getTwoLineCount();
                countThree = levelData.getThreeLineCount();
                countFour = levelData.getFourLineCount();
                boxCount = levelData.getBoxCount();

                // Cada casilla ocupa 4 caracteres: columna, fila (2) y tipo
                for (String layout = levelData.getCells(); layout.length() > 0; layout = layout.substring(4)) {
                    // For example, "0218" puts value 8 (metal) at column 0, row 21: one digit for
                    // the column, two for the row, one for the cell value.
                    String cell = layout.substring(3, 4);
                    board[Integer.parseInt(layout.substring(0, 1))][Integer.parseInt(layout.substring(1, 3))] = Integer.parseInt(cell);
                }
                // For example, line goals plus metal but no boxes give "101", which draw turns
                // into the hacerL and hacerM texts.
                if (countOne <= 0 && countTwo <= 0 && countThree <= 0 && countFour <= 0) {
                    flagString = "0";
                } else {
                    flagString = "1";
                }
                flagString = flagString + (boxCount > 0 ? "1" : "0");
                flagString = flagString + (levelData.getMetalCount() > 0 ? "1" : "0");
                // In tetrico mode the panel piece is checked against the prefilled board here, and
                // play starts when NUEVO is tapped.
                chooseNextPiece();
            }
            ((JuegoAct) getContext()).setReloadOnFail(false);
        } else {
            // Normal mode starts at level 1 with an empty board and spawns at once; spawnShape
            // sets JUGANDO and rolls the next piece.
            level = 1;
            rotation = random.nextInt(4);
            pieceType = random.nextInt(7);
            spawnShape();
            lastTickNanos = System.nanoTime();
        }
        // Lines and score reset in both modes; bestScore is kept.
        boardDirty = true;
        lineCount = 0;
        score = 0;
        panelDirty = true;
    }

    private void resetCurrentShape() {
        // Parks a square (type 3) with its pivot at column 0, row 0, so its cells lie in rows 0
        // and 1, which draw never shows. moveShape(0) copies the position even over filled cells,
        // so parking cannot be refused.
        currentShape.kind = 3;
        currentShape.rotation = 0;
        currentShape.cols[0] = 0;
        currentShape.rows[0] = 0;
        moveShape(0);
    }

    private Bitmap getStarBitmap(int kind) {
        // For example, with starThreshold 1, star 1 is plain and stars 2 and 3 are gold.
        if (kind > starThreshold) {
            return goldStarBitmap;
        }
        return starBitmap;
    }

    /**
     * Posted with runOnUiThread from finishLineClear. Won and lost both pass true to
     * setReloadOnFail, while startLevel passes false.
     */
    private void notifyLevelWon() {
        ((JuegoAct) getContext()).setReloadOnFail(true);
    }

    /**
     * Posted to the UI thread from onVideoAdAccepted.
     */
    private void requestRewardedAd() {
        ((JuegoAct) getContext()).showRewardedAd();
    }

    /**
     * Positive-button listener of the video dialog built in onTouchEvent; both arguments are
     * ignored.
     */
    private void onVideoAdAccepted(DialogInterface dialogInterface, int which) {
        ((JuegoAct) getContext()).runOnUiThread(this::requestRewardedAd);
    }

    private void notifyLevelLost() {
        ((JuegoAct) getContext()).setReloadOnFail(true);
    }

    /**
     * Posted from NIVEL after a sweep, only when the level lasted more than 10 s.
     */
    private void notifyAnimationFinished() {
        ((JuegoAct) getContext()).showInterstitial();
    }

    // Calcula la posición candidata de la pieza; 0 igual, 1 izquierda, 2 derecha, 3 girar, 4 bajar
    private boolean moveShape(int direction) {
        // The direction sets the candidate pivot and rotation: 4 moves the pivot one row down, and
        // 3 turns rotation 3 back to 0. The other three cells then follow from the pivot through
        // the offsets for currentShape.kind.
        if (direction == 0) {
            nextShape.cols[0] = currentShape.cols[0];
            nextShape.rows[0] = currentShape.rows[0];
            nextShape.rotation = currentShape.rotation;
        } else if (direction == 1) {
            nextShape.cols[0] = currentShape.cols[0] - 1;
            nextShape.rows[0] = currentShape.rows[0];
            nextShape.rotation = currentShape.rotation;
        } else if (direction == 2) {
            nextShape.cols[0] = currentShape.cols[0] + 1;
            nextShape.rows[0] = currentShape.rows[0];
            nextShape.rotation = currentShape.rotation;
        } else if (direction == 3) {
            nextShape.cols[0] = currentShape.cols[0];
            nextShape.rows[0] = currentShape.rows[0];
            nextShape.rotation = currentShape.rotation + 1;
            if (nextShape.rotation > 3) {
                nextShape.rotation = 0;
            }
        } else if (direction == 4) {
            nextShape.cols[0] = currentShape.cols[0];
            nextShape.rows[0] = currentShape.rows[0] + 1;
            nextShape.rotation = currentShape.rotation;
        }

        int col = nextShape.cols[0];
        int row = nextShape.rows[0];
        int rot = nextShape.rotation;
        // For example, kind 5 at rotation 0 with pivot (4,3) gives the cells (4,3), (4,2), (3,3)
        // and (5,3). An unknown kind leaves cells 1 to 3 as they were.
        switch (currentShape.kind) {
            case 0 -> {
                if (rot == 0 || rot == 2) {
                    nextShape.cols[1] = col - 2; nextShape.rows[1] = row;
                    nextShape.cols[2] = col - 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col + 1; nextShape.rows[3] = row;
                } else if (rot == 1 || rot == 3) {
                    nextShape.cols[1] = col; nextShape.rows[1] = row - 2;
                    nextShape.cols[2] = col; nextShape.rows[2] = row - 1;
                    nextShape.cols[3] = col; nextShape.rows[3] = row + 1;
                }
            }
            case 1 -> {
                if (rot == 0) {
                    nextShape.cols[1] = col - 1; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col - 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col + 1; nextShape.rows[3] = row;
                } else if (rot == 1) {
                    nextShape.cols[1] = col; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col - 1; nextShape.rows[2] = row + 1;
                    nextShape.cols[3] = col; nextShape.rows[3] = row + 1;
                } else if (rot == 2) {
                    nextShape.cols[1] = col - 1; nextShape.rows[1] = row;
                    nextShape.cols[2] = col + 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col + 1; nextShape.rows[3] = row + 1;
                } else if (rot == 3) {
                    nextShape.cols[1] = col; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col + 1; nextShape.rows[2] = row - 1;
                    nextShape.cols[3] = col; nextShape.rows[3] = row + 1;
                }
            }
            case 2 -> {
                if (rot == 0) {
                    nextShape.cols[1] = col + 1; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col - 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col + 1; nextShape.rows[3] = row;
                } else if (rot == 1) {
                    nextShape.cols[1] = col - 1; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col; nextShape.rows[2] = row - 1;
                    nextShape.cols[3] = col; nextShape.rows[3] = row + 1;
                } else if (rot == 2) {
                    nextShape.cols[1] = col - 1; nextShape.rows[1] = row;
                    nextShape.cols[2] = col + 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col - 1; nextShape.rows[3] = row + 1;
                } else if (rot == 3) {
                    nextShape.cols[1] = col; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col; nextShape.rows[2] = row + 1;
                    nextShape.cols[3] = col + 1; nextShape.rows[3] = row + 1;
                }
            }
            case 3 -> {
                nextShape.cols[1] = col + 1; nextShape.rows[1] = row;
                nextShape.cols[2] = col; nextShape.rows[2] = row + 1;
                nextShape.cols[3] = col + 1; nextShape.rows[3] = row + 1;
            }
            case 4 -> {
                if (rot == 0 || rot == 2) {
                    nextShape.cols[1] = col - 1; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col - 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col; nextShape.rows[3] = row + 1;
                } else if (rot == 1 || rot == 3) {
                    nextShape.cols[1] = col + 1; nextShape.rows[1] = row;
                    nextShape.cols[2] = col - 1; nextShape.rows[2] = row + 1;
                    nextShape.cols[3] = col; nextShape.rows[3] = row + 1;
                }
            }
            case 5 -> {
                if (rot == 0) {
                    nextShape.cols[1] = col; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col - 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col + 1; nextShape.rows[3] = row;
                } else if (rot == 1) {
                    nextShape.cols[1] = col; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col - 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col; nextShape.rows[3] = row + 1;
                } else if (rot == 2) {
                    nextShape.cols[1] = col - 1; nextShape.rows[1] = row;
                    nextShape.cols[2] = col + 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col; nextShape.rows[3] = row + 1;
                } else if (rot == 3) {
                    nextShape.cols[1] = col; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col + 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col; nextShape.rows[3] = row + 1;
                }
            }
            case 6 -> {
                if (rot == 0 || rot == 2) {
                    nextShape.cols[1] = col; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col - 1; nextShape.rows[2] = row;
                    nextShape.cols[3] = col - 1; nextShape.rows[3] = row + 1;
                } else if (rot == 1 || rot == 3) {
                    nextShape.cols[1] = col - 1; nextShape.rows[1] = row - 1;
                    nextShape.cols[2] = col; nextShape.rows[2] = row - 1;
                    nextShape.cols[3] = col + 1; nextShape.rows[3] = row;
                }
            }
            default -> {
            }
        }

        // Límites del tablero y casillas ocupadas
        boolean allowed = true;
        // Side walls and the floor are tested before the board is read, which keeps the array
        // index in range; a cell on a filled square makes the candidate fail.
        for (int i = 0; i < 4; i++) {
            int x = nextShape.cols[i];
            int y = nextShape.rows[i];
            if (x < 0 || x > 9 || y > 22) {
                allowed = false;
                break;
            }
            if (board[x][y] >= 0) {
                allowed = false;
            }
        }

        // Pasa la posición candidata a la actual
        if (allowed || direction == 0) {
            System.arraycopy(nextShape.cols, 0, currentShape.cols, 0, 4);
            System.arraycopy(nextShape.rows, 0, currentShape.rows, 0, 4);
            currentShape.rotation = nextShape.rotation;
        }
        return allowed;
    }

    // Saca la siguiente pieza al tablero
    private void spawnShape() {
        // Places the panel piece with the same column and row rules as chooseNextPiece, so its
        // lowest cell starts in row 3.
        currentShape.rotation = rotation;
        currentShape.kind = pieceType;

        if (((pieceType == 0 || pieceType == 4 || pieceType == 6) && (rotation == 0 || rotation == 2))
                || ((pieceType == 1 || pieceType == 2 || pieceType == 5) && rotation == 1)) {
            currentShape.cols[0] = 5;
        } else {
            currentShape.cols[0] = 4;
        }

        if (((pieceType < 3 || pieceType == 5) && rotation == 0) || (pieceType == 0 && rotation == 2)
                || (pieceType == 6 && (rotation == 1 || rotation == 3))) {
            currentShape.rows[0] = 3;
        } else {
            currentShape.rows[0] = 2;
        }

        // moveShape(0) fills in the cells and reports whether they are free. If they are, the next
        // panel piece is rolled and play starts; if not, the piece is parked out of sight and the
        // game ends through PERDIDO.
        if (moveShape(0)) {
            rotation = random.nextInt(4);
            pieceType = random.nextInt(7);
            pieceBitmap = pieceBitmaps[pieceType * 4 + rotation];
            pieceDirty = true;
            state = GameState.JUGANDO;
        } else {
            resetCurrentShape();
            state = GameState.PERDIDO;
        }
    }

    // Restaura una partida guardada
    public void loadState(String stateData, boolean restorePlay) {
        // Parses a string written by buildSaveString at fixed positions. The prefix must match the
        // mode ("00" for tetrico, "01" for normal), otherwise the state becomes NADA. Each
        // protected value is rebuilt from shifted characters and compared with the plain copy that
        // follows it; a mismatch resets the value. Any parse error also ends in NADA.
        try {
            // Parking the piece first leaves nothing stale on screen when the save holds no board.
            resetCurrentShape();
            if ((stateData.startsWith("00") && tetricoMode) || (stateData.startsWith("01") && !tetricoMode)) {
                lastTickNanos = System.nanoTime();

                if (tetricoMode) {
                    // Tetrico header: two-digit counters at indices 2 to 9 and a three-digit box
                    // count at 10 to 12; indices 13 to 30 are filler.
                    countOne = Integer.parseInt(stateData.substring(2, 4));
                    countTwo = Integer.parseInt(stateData.substring(4, 6));
                    countThree = Integer.parseInt(stateData.substring(6, 8));
                    countFour = Integer.parseInt(stateData.substring(8, 10));
                    boxCount = Integer.parseInt(stateData.substring(10, 13));
                } else {
                    // Normal header: the best-score digits sit at odd indices 3 to 19, last digit
                    // first, each shifted up by 49. Reading from 19 down to 3 rebuilds the number
                    // from its first digit, and indices 22 to 30 hold the plain copy.
                    String stringRecordTemp = Character.toString((char) (stateData.charAt(19) - 49)) + Character.toString((char) (stateData.charAt(17) - 49));
                    stringRecordTemp += Character.toString((char) (stateData.charAt(15) - 49));
                    stringRecordTemp += Character.toString((char) (stateData.charAt(13) - 49));
                    stringRecordTemp += Character.toString((char) (stateData.charAt(11) - 49));
                    stringRecordTemp += Character.toString((char) (stateData.charAt(9) - 49));
                    stringRecordTemp += Character.toString((char) (stateData.charAt(7) - 49));
                    stringRecordTemp += Character.toString((char) (stateData.charAt(5) - 49));
                    stringRecordTemp += Character.toString((char) (stateData.charAt(3) - 49));
                    bestScore = Integer.parseInt(stringRecordTemp);

                    // Comprueba la copia del récord
                    if (bestScore != Integer.parseInt(stateData.substring(22, 31))) {
                        bestScore = 0;
                    }
                }

                // Número de nivel
                // Reverses the five level shifts. The order of the reads rebuilds digits 0 to 4 in
                // turn: 34−3, 38−7, 40+3, 32−10 and 36+10.
                String stringLevelTemp = Character.toString((char) (stateData.charAt(34) - 3)) + Character.toString((char) (stateData.charAt(38) - 7));
                stringLevelTemp += Character.toString((char) (stateData.charAt(40) + 3));
                stringLevelTemp += Character.toString((char) (stateData.charAt(32) - 10));
                stringLevelTemp += Character.toString((char) (stateData.charAt(36) + 10));
                level = Integer.parseInt(stringLevelTemp);

                // Comprueba la copia del nivel
                if (level != Integer.parseInt(stateData.substring(42, 47))) {
                    level = 1;
                }

                // Only ever sets the flag; a lower level leaves any earlier value in place.
                if (level == ((JuegoAct) getContext()).getMaxLevel()) {
                    atMaxLevel = true;
                }

                // The game data is read only when no level is being replayed or the save belongs
                // to the replayed level; otherwise NADA makes surfaceCreated build a fresh level.
                if (level == repeatLevel || repeatLevel == 0) {
                    // Nine digits from index 47, matching %09d in buildSaveString; 470 000 000
                    // fits in an int before widening to long.
                    dropIntervalNanos = Integer.parseInt(stateData.substring(47, 56));

                    // Falling piece: four two-digit columns from index 56, four two-digit rows
                    // from 64, rotation at 72 and kind at 73.
                    currentShape.cols[0] = Integer.parseInt(stateData.substring(56, 58));
                    currentShape.cols[1] = Integer.parseInt(stateData.substring(58, 60));
                    currentShape.cols[2] = Integer.parseInt(stateData.substring(60, 62));
                    currentShape.cols[3] = Integer.parseInt(stateData.substring(62, 64));
                    currentShape.rows[0] = Integer.parseInt(stateData.substring(64, 66));
                    currentShape.rows[1] = Integer.parseInt(stateData.substring(66, 68));
                    currentShape.rows[2] = Integer.parseInt(stateData.substring(68, 70));
                    currentShape.rows[3] = Integer.parseInt(stateData.substring(70, 72));
                    currentShape.rotation = Integer.parseInt(stateData.substring(72, 73));
                    currentShape.kind = Integer.parseInt(stateData.substring(73, 74));

                    clearRows[0] = Integer.parseInt(stateData.substring(74, 76));
                    clearRows[1] = Integer.parseInt(stateData.substring(76, 78));
                    clearRows[2] = Integer.parseInt(stateData.substring(78, 80));
                    clearRows[3] = Integer.parseInt(stateData.substring(80, 82));

                    // The board follows as 230 cells of two characters each, column by column. -1
                    // is written as "-1", so empty cells keep the same width and parse back
                    // directly.
                    stateData = stateData.substring(82);
                    for (int i = 0; i < 10; i++) {
                        for (int j = 0; j < 23; j++) {
                            board[i][j] = Integer.parseInt(stateData.substring(0, 2));
                            stateData = stateData.substring(2);
                        }
                    }
                    boardDirty = true;

                    // Siguiente pieza y estado del juego
                    rotation = Integer.parseInt(stateData.substring(0, 1));
                    pieceType = Integer.parseInt(stateData.substring(1, 2));
                    lineCount = Integer.parseInt(stateData.substring(2, 7));
                    // Tetrico saves still carry nine score digits; they are skipped, and score
                    // stays 0.
                    score = tetricoMode ? 0 : Integer.parseInt(stateData.substring(7, 16));
                    state = GameState.PAUSA;

                    // Restaura el estado previo si se pide o si no era de juego activo
                    int stateCode = Integer.parseInt(stateData.substring(16, 17));
                    // Only a goal-screen save (code 5) brings back goal flags; every other state
                    // keeps "000", so no goal text is drawn.
                    flagString = "000";
                    // The state defaults to PAUSA. Codes 1 to 3 (active play) are restored only
                    // when restorePlay is true. Codes 4 and 5 are always restored, because LINEAS
                    // has rows waiting and NUEVO shows the goal screen.
                    if (restorePlay || stateCode > 3) {
                        switch (stateCode) {
                            case 1 -> state = GameState.JUGANDO;
                            case 2 -> state = GameState.FONDO;
                            case 3 -> state = GameState.BAJANDO;
                            case 4 -> state = GameState.LINEAS;
                            case 5 -> {
                                state = GameState.NUEVO;
                                flagString = stateData.substring(17, 20);
                            }
                            default -> {
                            }
                        }
                    }
                } else {
                    state = GameState.NADA;
                }
            } else {
                state = GameState.NADA;
            }
        } catch (Exception e) {
            state = GameState.NADA;
        }
        panelDirty = true;
    }

    public void stopGameThread() {
        // Swallows the failure when no thread exists yet or surfaceDestroyed has already cleared
        // it.
        try {
            gameThread.setRunning(false);
        } catch (Exception e) {
        }
    }

    public void pauseIfPlaying() {
        // Only normal falling pauses; hard drops, locking and line clears carry on.
        if (state == GameState.JUGANDO) state = GameState.PAUSA;
    }

    // Actualiza los estados del juego
    public synchronized void updateState() {
        // Runs one step of the state machine per call, sets needsRedraw when something changed,
        // and returns early while a timer is still running. Goal highlights are dropped first,
        // after twice the drop interval (940 ms at the start speed), with panelDirty so the panel
        // is repainted without green.
        if ((flashOne || flashTwo || flashThree || flashFour) && System.nanoTime() - flashStartNanos > dropIntervalNanos * 2L) {
            panelDirty = true;
            flashOne = false;
            flashTwo = false;
            flashThree = false;
            flashFour = false;
        }

        switch (state) {
            case JUGANDO -> {
                // Normal fall: one row per dropIntervalNanos. When moveShape(4) fails the piece
                // has landed, which scores 1 point and selects the soft landing sound.
                if (System.nanoTime() - lastTickNanos > dropIntervalNanos) {
                    if (!moveShape(4)) {
                        panelDirty = true;
                        score++;
                        pendingSoundId = soundFondoId;
                        state = GameState.FONDO;
                    }
                    needsRedraw = true;
                } else return;
            }

            // Bloque bajando deprisa
            case BAJANDO -> {
                // A hard drop steps every 10 ms whatever the level; landing adds dropBonus instead
                // of 1 and selects the louder sound.
                if (System.nanoTime() - lastTickNanos > 10_000_000L) {
                    if (!moveShape(4)) {
                        panelDirty = true;
                        score += dropBonus;
                        pendingSoundId = soundFuerteId;
                        state = GameState.FONDO;
                    }
                    needsRedraw = true;
                } else return;
            }

            case FONDO -> {
                // play runs on an AsyncTask background thread, not on the caller's.
                if (soundEnabled) new SoundTask().execute(pendingSoundId);

                // 25 marks empty slots, and it sorts after any real row index (0 to 22).
                Arrays.fill(clearRows, 25);

                // Copia la pieza sobre el tablero
                for (int i = 0; i < 4; i++) {
                    board[currentShape.cols[i]][currentShape.rows[i]] = currentShape.kind;
                }
                boardDirty = true;

                // Busca las filas completas; las que tienen metal no se limpian
                for (int filter = 0; filter < 4; filter++) {
                    int count = 0;
                    boolean hasMetal = false;
                    for (int i = 0; i < 10; i++) {
                        // Only the rows the landed piece touches can have become full, so only
                        // those are checked; the same row can come up more than once.
                        int value = board[i][currentShape.rows[filter]];
                        if (value >= 0) {
                            if (value == 8) hasMetal = true;
                            count++;
                        }
                    }
                    if (count == 10) {
                        for (int k = 0; k < 4; k++) {
                            // A row already recorded stops the scan, so duplicates take one slot.
                            // Otherwise the row takes the first free slot, unless it contains
                            // metal: then the metal sound plays and the row stays.
                            if (clearRows[k] == currentShape.rows[filter]) break;
                            if (clearRows[k] == 25) {
                                if (hasMetal) {
                                    if (soundEnabled) new SoundTask().execute(soundMetalId);
                                    break;
                                }
                                clearRows[k] = currentShape.rows[filter];
                                break;
                            }
                        }
                    }
                }

                // Ascending order matters in finishLineClear. For example, with rows 18 and 20
                // full, the shift for 18 moves rows 0 to 17 down to 1 to 18, so row 20 is still
                // the emptied one, and the second shift then closes it.
                Arrays.sort(clearRows);

                // If any real row was found, the piece is parked (its cells now live in the board)
                // and LINEAS follows; otherwise the next piece spawns at once.
                if (clearRows[0] < 25) {
                    resetCurrentShape();
                    state = GameState.LINEAS;
                } else spawnShape();
                needsRedraw = true;
            }

            // Borra filas y suma puntos
            case LINEAS -> {
                // LINEAS works in two passes. The first empties the rows, scores them and starts
                // clearStartNanos. Later calls wait half the drop interval (235 ms at the start
                // speed), then finishLineClear drops the rows above.
                if (clearStartNanos > 0) {
                    if (System.nanoTime() - clearStartNanos > dropIntervalNanos / 2) {
                        finishLineClear();
                    }
                    needsRedraw = true;
                    return;
                }

                // completed counts the emptied rows, for scoring and for matching goals.
                int completed = 0;
                try {
                    for (int i = 0; i < 4; i++) {
                        if (clearRows[i] < 25) {
                            if (soundEnabled) {
                                new SoundTask().execute(soundFilaId);
                            }
                            lineCount++;
                            completed++;
                            panelDirty = true;

                            // Sube la velocidad cada 10 líneas (22 en modo Tetrico)
                            if ((lineCount % 10 == 0 && !tetricoMode) ||
                                    (lineCount % 22 == 0 && tetricoMode)) {
                                // Only normal mode raises the level number; tetrico mode keeps the
                                // level and just speeds up.
                                if (!tetricoMode) {
                                    level++;
                                }
                                // From 470 ms the interval drops 40 ms at a time to 70 ms (ten
                                // steps), then to 50, then 10 ms at a time to the 10 ms floor,
                                // after which it stays put.
                                if (dropIntervalNanos > 70_000_000L) {
                                    dropIntervalNanos -= 40_000_000L;
                                } else if (dropIntervalNanos > 50_000_000L) {
                                    dropIntervalNanos -= 20_000_000L;
                                } else if (dropIntervalNanos > 10_000_000L) {
                                    dropIntervalNanos -= 10_000_000L;
                                }
                            }
                            for (int c = 0; c < 10; c++) {
                                // Value 7 is a box, so each box in a cleared row counts toward the
                                // box goal; boxes in other rows stay.
                                if (board[c][clearRows[i]] == 7) {
                                    boxCount--;
                                }
                                board[c][clearRows[i]] = -1;
                            }
                            boardDirty = true;
                        }
                    }

                    if (tetricoMode) {
                        // Descuenta los objetivos de líneas
                        flashStartNanos = System.nanoTime();
                        // Larger clears can pay off smaller goals. For example, a four-row clear
                        // with no four- or three-row goals left and countTwo at 1 uses that goal
                        // and takes 2 from countOne; with countTwo at 2 it uses two two-row goals
                        // instead.
                        switch (completed) {
                            case 1 -> {
                                if (countOne > 0) {
                                    flashOne = true;
                                }
                                countOne--;
                            }
                            case 2 -> {
                                if (countTwo > 0) {
                                    flashTwo = true;
                                    countTwo--;
                                } else {
                                    if (countOne > 0) {
                                        flashOne = true;
                                    }
                                    countOne -= 2;
                                }
                            }
                            case 3 -> {
                                if (countThree > 0) {
                                    flashThree = true;
                                    countThree--;
                                } else if (countTwo > 0) {
                                    flashTwo = true;
                                    countTwo--;
                                    if (countOne > 0) {
                                        flashOne = true;
                                    }
                                    countOne--;
                                } else {
                                    if (countOne > 0) {
                                        flashOne = true;
                                    }
                                    countOne -= 3;
                                }
                            }
                            case 4 -> {
                                if (countFour > 0) {
                                    flashFour = true;
                                    countFour--;
                                } else if (countThree > 0) {
                                    flashThree = true;
                                    countThree--;
                                    if (countOne > 0) {
                                        flashOne = true;
                                    }
                                    countOne--;
                                } else if (countTwo > 1) {
                                    flashTwo = true;
                                    countTwo -= 2;
                                } else if (countTwo == 1) {
                                    flashTwo = true;
                                    countTwo--;
                                    if (countOne > 0) {
                                        flashOne = true;
                                    }
                                    countOne -= 2;
                                } else {
                                    if (countOne > 0) {
                                        flashOne = true;
                                    }
                                    countOne -= 4;
                                }
                            }
                            default -> {
                            }
                        }
                        // Only countOne needs the clamp: the other counters are lowered only while
                        // positive, but countOne can go below 0 when a clear exceeds what is left
                        // of it.
                        if (countOne < 0) countOne = 0;
                    } else {
                        // Normal-mode points rise faster than the row count: 50, 150, 400 and 900
                        // for one to four rows.
                        switch (completed) {
                            case 1 -> score += 50;
                            case 2 -> score += 150;
                            case 3 -> score += 400;
                            case 4 -> score += 900;
                            default -> {
                            }
                        }

                        // Bono si las cinco filas inferiores quedan vacías
                        int cont = 0;
                        for (int i = 0; i < 10; i++) {
                            for (int j = 18; j < 23; j++) {
                                if (board[i][j] < 0) cont++;
                                else {
                                    // Setting j and i to their last values ends both loops at the
                                    // first filled cell, so cont reaches 50 only when rows 18 to
                                    // 22 (5 rows by 10 columns) are all empty.
                                    j = 22;
                                    i = 9;
                                }
                            }
                        }
                        if (cont == 50) score += 1000;
                    }
                } catch (Exception ignored) {
                    // An exception while clearing still repaints the panel and goes on to start
                    // the pause below.
                    panelDirty = true;
                }
                // Once the timer is set, later calls take the waiting branch at the top of this
                // case.
                clearStartNanos = System.nanoTime();
                needsRedraw = true;
                return;
            }

            // Barrido de fin de nivel
            case NIVEL -> {
                // The sweep runs only after PERDIDO or a win has set animStep to 5. Each step adds
                // 5 units, or 25 after a tap, so a full 700-unit sweep takes 139 normal steps. The
                // strip is cut from the bottom of emptyBoardBitmap and drawn from the top of the
                // board.
                if (animStep > 0) {
                    if (animStep < 700) {
                        if (System.nanoTime() - lastTickNanos > animDelayNanos) {
                            animStep += 5;
                            if (animDelayNanos == 1L) {
                                animStep += 20;
                                if (animStep > 700) animStep = 700;
                            }
                            animBitmap = Bitmap.createBitmap(emptyBoardBitmap, 0, 700 - animStep, 350, animStep);
                            lastTickNanos = System.nanoTime();
                        }
                        needsRedraw = true;
                        return;
                    }
                    // At 700 the menu takes over. touchActive is cleared so SALIR acts only on a
                    // fresh ACTION_DOWN.
                    touchActive = false;
                    state = GameState.SALIR;
                    animStep = 0;
                    if (System.nanoTime() - menuOpenedNanos > 10_000_000_000L) {
                        ((JuegoAct) getContext()).runOnUiThread(this::notifyAnimationFinished);
                    }
                    needsRedraw = true;
                }
                return;
            }

            case PERDIDO -> {
                // In tetrico mode, and only when no level is being replayed, a loss is reported
                // once to JuegoAct.adjustLevelEntry. The sweep then starts with gameOver set, so
                // SALIR offers the retry button.
                if (animStep == 0) {
                    if (repeatLevel == 0 && tetricoMode) {
                        ((JuegoAct) getContext()).adjustLevelEntry(true, level);
                    }
                    gameOver = true;
                    animStep = 5;
                    ((JuegoAct) getContext()).runOnUiThread(this::notifyLevelLost);
                    animDelayNanos = 100_000L;
                    animBitmap = Bitmap.createBitmap(emptyBoardBitmap, 0, 700 - animStep, 350, animStep);
                }
                state = GameState.NIVEL;
                needsRedraw = true;
                return;
            }

            default -> {
                needsRedraw = true;
                return;
            }
        }
        // Reached only from JUGANDO, BAJANDO and FONDO, which do not return; draw restarts the
        // fall timer after the frame that shows the change.
        resetTimerPending = true;
    }

    public boolean isAnimating() {
        // True from the moment a sweep is started until NIVEL hands over to SALIR.
        return animStep > 0;
    }

    public boolean isRedrawNeeded() {
        return needsRedraw;
    }

    /**
     * Moves a won tetrico run on to the next level when atMaxLevel is set and the game is in SALIR
     * or a sweep is under way. The new level opens in NUEVO and is saved through arch1; since the
     * state is then NUEVO, buildSaveString(false) writes the level number unchanged. Returns false
     * in every other case, so onTouchEvent goes on to test the menu buttons.
     */
    public boolean advanceLevel() {
        if (!gameOver && tetricoMode && repeatLevel == 0 && atMaxLevel && (state == GameState.SALIR || animStep > 0)) {
            level++;
            startLevel();
            state = GameState.NUEVO;
            ((JuegoAct) getContext()).setLevel(level);
            CloudSyncHelper.writeFile(context, getResources().getString(R.string.arch1), buildSaveString(false));
            atMaxLevel = false;
            return true;
        }
        return false;
    }

    // Guarda los diamantes y la hora del último vídeo mezclados con caracteres al azar
    public void buildAdCode(boolean earn) {
        // Earning adds one diamond and stamps the current time; spending, when a level is skipped,
        // costs three.
        if (earn) {
            videoCredits++;
            videoTimeSec = System.currentTimeMillis() / 1000L;
        } else {
            videoCredits -= 3;
        }
        // Thirteen time digits and five credit digits, zero-padded, are the values setVideo
        // checks.
        String timeDigits = String.format(Locale.ENGLISH, "%013d", videoTimeSec);
        String creditDigits = String.format(Locale.ENGLISH, "%05d", videoCredits);

        // Layout: "00", then indices 2 to 33 mix the time and credit digits, each shifted up by
        // 49, with filler characters from 32 to 125. Plain copies of the credits (34 to 38) and
        // the time (39 to 51) follow, and setVideo reads the same positions.
        StringBuilder code = new StringBuilder("00");
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(12) + 49));
        code.append((char) (creditDigits.charAt(3) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(11) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(10) + 49));
        code.append((char) (creditDigits.charAt(2) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(9) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(8) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (creditDigits.charAt(0) + 49));
        code.append((char) (timeDigits.charAt(7) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(6) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(5) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(4) + 49));
        code.append((char) (creditDigits.charAt(4) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(3) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(2) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (creditDigits.charAt(1) + 49));
        code.append((char) (timeDigits.charAt(1) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append((char) (timeDigits.charAt(0) + 49));
        code.append((char) (random.nextInt(94) + 32));
        code.append(creditDigits);
        code.append(timeDigits);

        // Written under the arch4 name, followed by CloudSyncHelper.backupFiles.
        CloudSyncHelper.writeFile(context, getResources().getString(R.string.arch4), code.toString());
        CloudSyncHelper.backupFiles(context, "00001");
    }

    /**
     * Shows the SALIR menu and restarts the render thread when it is stopped or missing; isRunning
     * on a missing thread throws, which counts as stopped.
     */
    public void resumeGame() {
        state = GameState.SALIR;

        // Arranca el hilo si no está en marcha
        boolean threadStopped = true;
        try {
            threadStopped = !gameThread.isRunning();
        } catch (Exception e) {
        }
        if (threadStopped) {
            gameThread = new RenderThread(getHolder(), this);
            gameThread.setRunning(true);
            gameThread.start();
        }

        // For a tetrico run that is neither lost nor replayed, level drops by the same one step
        // that buildSaveString(false) adds when saving from SALIR or NIVEL; atMaxLevel is then
        // recomputed.
        if (tetricoMode & !gameOver & repeatLevel == 0) {
            level--;
            atMaxLevel = level == ((JuegoAct) getContext()).getMaxLevel();
            panelDirty = true;
        }
        needsRedraw = true;
    }

    // Borra las filas completas y baja las demás
    public void finishLineClear() {
        if (clearStartNanos > 0) {
            for (int i = 0; i < 4; i++) {
                if (clearRows[i] < 25) {
                    for (int j = 0; j < 10; j++) {
                        // Copying indices 0 to r-1 onto 1 to r in every column lowers everything
                        // above row r by one and overwrites the emptied row; row 0 is then cleared
                        // as the new top. The rows are handled in the ascending order FONDO sorted
                        // them into.
                        System.arraycopy(board[j], 0, board[j], 1, clearRows[i]);
                    }
                    for (int k = 0; k < 10; k++) {
                        board[k][0] = -1;
                    }
                    boardDirty = true;
                }
            }
            clearStartNanos = -1L;

            // Nivel superado cuando no quedan objetivos
            if (tetricoMode && countOne == 0 && countTwo == 0 && countThree == 0 && countFour == 0 && boxCount == 0) {
                // animStep 0 keeps a win from being handled twice while a sweep is already
                // running.
                if (animStep == 0) {
                    if (repeatLevel == 0) {
                        ((JuegoAct) getContext()).adjustLevelEntry(true, level);
                    }
                    // applyLevelResult supplies the star threshold. With repeatLevel 0 the state
                    // becomes SALIR, so buildSaveString(true) saves the next level number and then
                    // lowers level back: winning level 5 writes 00006 and level stays 5.
                    starThreshold = ((JuegoAct) getContext()).applyLevelResult(level, false);
                    gameOver = false;
                    if (repeatLevel == 0) {
                        state = GameState.SALIR;
                        ((JuegoAct) getContext()).setLevel(level);
                        CloudSyncHelper.writeFile(context, getResources().getString(R.string.arch1), buildSaveString(true));
                    }
                    // Same start as the PERDIDO sweep but with gameOver false, so the menu shows
                    // stars and the next-level button; NIVEL then replaces the SALIR set above.
                    animStep = 5;
                    ((JuegoAct) getContext()).runOnUiThread(this::notifyLevelWon);
                    animDelayNanos = 100_000L;
                    animBitmap = Bitmap.createBitmap(emptyBoardBitmap, 0, 700 - animStep, 350, animStep);
                    recordChanged = true;
                }
                state = GameState.NIVEL;
            } else {
                // With goals still open, or in normal mode, play continues with the next piece and
                // a fresh timer.
                spawnShape();
                resetTimerPending = true;
            }
        }
    }

    // Codifica el estado del juego para guardarlo
    public String buildSaveString(boolean saveGame) {
        // Builds the string loadState parses: a 31-character mode header, then the level as eleven
        // shifted and filler characters plus a five-digit copy. A game still running adds speed,
        // falling piece, pending rows, board, next piece, lines, score and a state code. saveGame
        // true lowers level back after a win; false leaves it raised.
        StringBuilder stringGameTemp;
        if (tetricoMode) {
            // Tetrico header: five counters in 11 digits plus 18 random letters, filling it to the
            // same 31 characters as the normal header.
            stringGameTemp = new StringBuilder("00");
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", countOne));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", countTwo));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", countThree));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", countFour));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%03d", boxCount));
            for (int k = 0; k < 18; k++) {
                stringGameTemp.append((char) (random.nextInt(26) + 97));
            }
        } else {
            stringGameTemp = new StringBuilder("01");
            // A finished normal game with a higher score updates bestScore here as a side effect
            // and sets recordChanged.
            if (score > bestScore && (state == GameState.PERDIDO || state == GameState.SALIR)) {
                recordChanged = true;
                bestScore = score;
            }
            String stringRecordTemp = String.format(Locale.ENGLISH, "%09d", bestScore);
            // Random letters take indices 2 to 20 (even) and 21; the best-score digits, shifted up
            // by 49, take the odd indices 3 to 19, last digit first.
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (stringRecordTemp.charAt(8) + 49));
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (stringRecordTemp.charAt(7) + 49));
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (stringRecordTemp.charAt(6) + 49));
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (stringRecordTemp.charAt(5) + 49));
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (stringRecordTemp.charAt(4) + 49));
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (stringRecordTemp.charAt(3) + 49));
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (stringRecordTemp.charAt(2) + 49));
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (stringRecordTemp.charAt(1) + 49));
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (stringRecordTemp.charAt(0) + 49));
            stringGameTemp.append((char) (random.nextInt(26) + 97));
            stringGameTemp.append((char) (random.nextInt(26) + 97));

            // Copia del récord
            stringGameTemp.append(String.format(Locale.ENGLISH, "%09d", bestScore));
        }

        // A won tetrico level saves the next level number: level is raised here and lowered again
        // only when saveGame is true.
        if (tetricoMode && !gameOver && repeatLevel == 0 && (state == GameState.SALIR || state == GameState.NIVEL)) {
            level++;
        }

        // Nivel codificado y su copia
        String stringLevelTemp = String.format(Locale.ENGLISH, "%05d", level);
        // Level digits go to indices 32, 34, 36, 38 and 40 in digit order 3, 0, 4, 1, 2, with
        // shifts +10, +3, -10, +7 and -3. Filler from 32 to 125 sits between them, and the plain
        // copy follows at index 42.
        stringGameTemp.append((char) (random.nextInt(94) + 32));
        stringGameTemp.append((char) (stringLevelTemp.charAt(3) + 10));
        stringGameTemp.append((char) (random.nextInt(94) + 32));
        stringGameTemp.append((char) (stringLevelTemp.charAt(0) + 3));
        stringGameTemp.append((char) (random.nextInt(94) + 32));
        stringGameTemp.append((char) (stringLevelTemp.charAt(4) - 10));
        stringGameTemp.append((char) (random.nextInt(94) + 32));
        stringGameTemp.append((char) (stringLevelTemp.charAt(1) + 7));
        stringGameTemp.append((char) (random.nextInt(94) + 32));
        stringGameTemp.append((char) (stringLevelTemp.charAt(2) - 3));
        stringGameTemp.append((char) (random.nextInt(94) + 32));
        stringGameTemp.append(String.format(Locale.ENGLISH, "%05d", level));
        if (saveGame) level--;

        // Copia de la partida en curso
        if (state != GameState.PERDIDO && state != GameState.SALIR && state != GameState.NIVEL && !gameComplete) {
            // Game data is added only while a game is running. A save from an ended level stops
            // after the level copy, so loadState's read at index 47 throws and ends in NADA.
            stringGameTemp.append(String.format(Locale.ENGLISH, "%09d", dropIntervalNanos));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", currentShape.cols[0]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", currentShape.cols[1]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", currentShape.cols[2]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", currentShape.cols[3]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", currentShape.rows[0]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", currentShape.rows[1]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", currentShape.rows[2]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", currentShape.rows[3]));
            stringGameTemp.append(currentShape.rotation);
            stringGameTemp.append(currentShape.kind);
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", clearRows[0]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", clearRows[1]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", clearRows[2]));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", clearRows[3]));

            // Column by column, 23 rows each: the order loadState reads back.
            for (int c = 0; c < 10; c++) {
                for (int r = 0; r < 23; r++) {
                    stringGameTemp.append(String.format(Locale.ENGLISH, "%02d", board[c][r]));
                }
            }

            // Siguiente pieza, líneas y puntos
            stringGameTemp.append(rotation);
            stringGameTemp.append(pieceType);
            stringGameTemp.append(String.format(Locale.ENGLISH, "%05d", lineCount));
            stringGameTemp.append(String.format(Locale.ENGLISH, "%09d", score));

            // The codes mirror loadState's switch; PAUSA and the remaining states write 0, which
            // loadState restores as PAUSA.
            int gameState;
            switch (state) {
                case JUGANDO -> gameState = 1;
                case BAJANDO -> gameState = 3;
                case FONDO -> gameState = 2;
                case LINEAS -> gameState = 4;
                case NUEVO -> gameState = 5;
                default -> gameState = 0;
            }
            stringGameTemp.append(String.format(Locale.ENGLISH, "%01d", gameState));
            if (gameState == 5) {
                stringGameTemp.append(flagString);
            }
        }
        return stringGameTemp.toString();
    }

    /**
     * Paints in three layers. The fixed board and side panel are repainted into backgroundBitmap
     * only when dirty, the whole background is copied into screenBitmap every frame, and the
     * piece, menus and goal texts are drawn over that copy. Coordinates are canvas units, since
     * gameCanvas is scaled, and screenBitmap finally goes to the surface canvas at full size.
     */
    @Override
    public synchronized void draw(Canvas canvas) {
        super.draw(canvas);
        int save = canvas.save();

        // Tablero con las piezas fijas
        if (boardDirty) {
            // Board cells are 35 units square, and row 3 is drawn at the top: column 4, row 10
            // lands at offsetX + 140, offsetY + 245. The plain board crop is drawn first so that
            // emptied cells disappear.
            backCanvas.drawBitmap(boardBitmap, offsetX, offsetY, null);
            for (int i = 0; i < 10; i++) {
                for (int j = 3; j < 23; j++) {
                    int cell = board[i][j];
                    if (cell >= 0) {
                        backCanvas.drawBitmap(cellBitmaps[cell], i * 35 + offsetX, (j - 3) * 35 + offsetY, null);
                    }
                }
            }
            boardDirty = false;
        }

        // Panel lateral
        if (panelDirty) {
            // Panel text colour shows goal progress: green while flashing, grey once a counter is
            // 0, white otherwise.
            backCanvas.drawBitmap(sidePanelBitmap, offsetX + 350, offsetY + 100, null);
            if (tetricoMode) {
                backCanvas.drawText(getResources().getString(R.string.lin1), panelX + 40, panelY + 320,
                        flashOne ? greenPaint : countOne == 0 ? grayPaint : textPaint);
                backCanvas.drawText(Integer.toString(countOne), panelX + 40, panelY + 370,
                        flashOne ? largeGreenPaint : countOne == 0 ? largeGrayPaint : largePaint);
                backCanvas.drawText(getResources().getString(R.string.lin2), panelX + 40, panelY + 420,
                        flashTwo ? greenPaint : countTwo == 0 ? grayPaint : textPaint);
                backCanvas.drawText(Integer.toString(countTwo), panelX + 40, panelY + 470,
                        flashTwo ? largeGreenPaint : countTwo == 0 ? largeGrayPaint : largePaint);
                backCanvas.drawText(getResources().getString(R.string.lin3), panelX + 40, panelY + 520,
                        flashThree ? greenPaint : countThree == 0 ? grayPaint : textPaint);
                backCanvas.drawText(Integer.toString(countThree), panelX + 40, panelY + 570,
                        flashThree ? largeGreenPaint : countThree == 0 ? largeGrayPaint : largePaint);
                backCanvas.drawText(getResources().getString(R.string.lin4), panelX + 40, panelY + 620,
                        flashFour ? greenPaint : countFour == 0 ? grayPaint : textPaint);
                backCanvas.drawText(Integer.toString(countFour), panelX + 40, panelY + 670,
                        flashFour ? largeGreenPaint : countFour == 0 ? largeGrayPaint : largePaint);
                backCanvas.drawText(getResources().getString(R.string.nivel), panelX + 40, panelY + 170, largePaint);
            } else {
                backCanvas.drawText(getResources().getString(R.string.nivel), panelX + 40, panelY + 170, largePaint);
                backCanvas.drawText(Integer.toString(level), panelX + 40, panelY + 220, largePaint);
                backCanvas.drawText(getResources().getString(R.string.puntos), panelX + 40, panelY + 320, mediumPaint);
                backCanvas.drawText(Integer.toString(score), panelX + 40, panelY + 370, mediumPaint);
                backCanvas.drawText(getResources().getString(R.string.record), panelX + 40, panelY + 535, mediumPaint);
                backCanvas.drawText(getResources().getString(R.string.record1), panelX + 40, panelY + 570, mediumPaint);
                backCanvas.drawText(Integer.toString(bestScore), panelX + 40, panelY + 620, mediumPaint);
            }
            // The level number goes into the panel only while no goal text is up; in NUEVO the
            // goal branch below draws it on the screen copy instead.
            if (flagString.equals("000")) {
                backCanvas.drawText(Integer.toString(level), panelX + 40, panelY + 220, largePaint);
            }
            panelDirty = false;
        }
        if (pieceDirty) {
            backCanvas.drawBitmap(pieceBitmap, panelX, panelY, null);
        }

        // Copying the whole background into screenBitmap every frame wipes out the previous
        // frame's piece and menus.
        gameCanvas.drawBitmap(backgroundBitmap, 0.0F, 0.0F, null);

        // Pieza actual (las tres primeras filas quedan ocultas)
        for (int i = 0; i < 4; i++) {
            int row = currentShape.rows[i];
            // Cells in the hidden rows 0 to 2 are skipped, so a just-spawned piece is partly out
            // of view and a parked one is fully hidden.
            if (row > 2) {
                gameCanvas.drawBitmap(cellBitmaps[currentShape.kind], currentShape.cols[i] * 35 + offsetX,
                        (row - 3) * 35 + offsetY, null);
            }
        }

        switch (state) {
            case SALIR -> {
                // While the pause corner is held in SALIR, the filled board and menu are not
                // drawn, so the finished board shows through.
                if (!pauseButtonDown) {
                    gameCanvas.drawBitmap(emptyBoardBitmap, offsetX, offsetY, null);
                }
                if (skipMenu) {
                    // Confirmación para saltar el nivel
                    for (int i = 1; i < 9; i++) {
                        for (int j = 6; j < 9; j++) {
                            gameCanvas.drawBitmap(cellBitmap, i * 35 + offsetX, j * 35 + offsetY, null);
                        }
                    }
                    for (int i = 1; i < 4; i++) {
                        for (int j = 10; j < 12; j++) {
                            gameCanvas.drawBitmap(cellBitmap, i * 35 + offsetX, offsetY + j * 35, null);
                            gameCanvas.drawBitmap(cellBitmap, (i + 5) * 35 + offsetX, j * 35 + offsetY, null);
                        }
                    }
                    gameCanvas.drawText(getResources().getString(R.string.saltars), textX, offsetY + 245 + 6, largePaint);
                    // The confirmation text size depends on the language and goes back to 30 right
                    // after, since mediumPaint is shared.
                    switch (Locale.getDefault().getLanguage()) {
                        case "hi" -> mediumPaint.setTextSize(30.0F);
                        case "ja" -> mediumPaint.setTextSize(25.0F);
                        default -> mediumPaint.setTextSize(35.0F);
                    }
                    gameCanvas.drawText(getResources().getString(R.string.saltarn), textX, offsetY + 280 + 14, mediumPaint);
                    mediumPaint.setTextSize(30.0F);
                    // The inline diamond icon is left out for these languages; its x comes from
                    // the measured width of the text.
                    if (!Locale.getDefault().getLanguage().equals("hi")
                            && !Locale.getDefault().getLanguage().equals("ja")
                            && !Locale.getDefault().getLanguage().equals("ko")
                            && !Locale.getDefault().getLanguage().equals("zh")) {
                        gameCanvas.drawBitmap(diamondBitmap,
                                textX + largePaint.measureText(getResources().getString(R.string.saltarn)) / 2.0F - 62.0F,
                                offsetY + 280 - 13, null);
                    }
                    gameCanvas.drawText(getResources().getString(R.string.si), textX - 70 - 17.0F, offsetY + 385 + 10, largePaint);
                    gameCanvas.drawText(getResources().getString(R.string.no), textX + 70 + 17.0F, offsetY + 385 + 10, largePaint);
                } else if (!pauseButtonDown) {
                    // Estrellas del nivel superado
                    if (!gameOver && tetricoMode) {
                        for (int i = 2; i < 8; i++) {
                            for (int j = 1; j < 3; j++) {
                                gameCanvas.drawBitmap(cellBitmap, i * 35 + offsetX, j * 35 + offsetY, null);
                            }
                        }
                        gameCanvas.drawBitmap(getStarBitmap(1), offsetX + 80, offsetY + 45, null);
                        gameCanvas.drawBitmap(getStarBitmap(2), offsetX + 150, offsetY + 45, null);
                        gameCanvas.drawBitmap(getStarBitmap(3), offsetX + 220, offsetY + 45, null);
                    }
                    // Buttons go down from row 7 in steps of three rows, matching the hit zones in
                    // onTouchEvent. lastRow sets how many grey backgrounds are drawn: 2 in normal
                    // mode, 3 when replaying, 4 otherwise.
                    if (gameOver || !tetricoMode || repeatLevel > 0 || !atMaxLevel) {
                        int lastRow = !tetricoMode ? 9 : repeatLevel == 0 ? 15 : 12;
                        for (int i = 1; i < 9; i++) {
                            for (int j = 6; j <= lastRow; j += 3) {
                                gameCanvas.drawBitmap(cellBitmap, offsetX + i * 35, j * 35 + offsetY, null);
                                gameCanvas.drawBitmap(cellBitmap, i * 35 + offsetX, (j + 1) * 35 + offsetY, null);
                            }
                        }
                        int row;
                        if (tetricoMode && !gameOver && repeatLevel == 0) {
                            gameCanvas.drawText(getResources().getString(R.string.siguiente), textX, 245 + offsetY + 10, largePaint);
                            row = 10;
                        } else {
                            row = 7;
                        }
                        if (!tetricoMode || !gameOver) {
                            gameCanvas.drawText(getResources().getString(R.string.volver), textX, row * 35 + offsetY + 10, largePaint);
                            row += 3;
                        }
                        if (tetricoMode && gameOver) {
                            gameCanvas.drawText(getResources().getString(R.string.reintentar), textX, row * 35 + offsetY + 10, largePaint);
                            row += 3;
                        }
                        if (tetricoMode && gameOver && repeatLevel == 0) {
                            gameCanvas.drawText(getResources().getString(R.string.saltar), textX, row * 35 + offsetY + 10, largePaint);
                            // Skip is greyed out with fewer than 3 diamonds or at the highest
                            // level; onTouchEvent uses the same rule to open the confirmation or
                            // show message 3 or 4.
                            if (videoCredits < 3 || atMaxLevel) {
                                for (int i = 1; i < 9; i++) {
                                    for (int j = row - 1; j < row + 1; j++) {
                                        gameCanvas.drawBitmap(cellBitmap, i * 35 + offsetX, j * 35 + offsetY, overlayPaint);
                                    }
                                }
                                if (messageCode == 3) {
                                    gameCanvas.drawText(getResources().getString(R.string.mensaje_3), textCenterX, panelY + 740, mediumPaint);
                                    // The message stays until 2.1 s have passed since the tap that
                                    // set lastTickNanos.
                                    if (System.nanoTime() - lastTickNanos > 2_100_000_000L) {
                                        messageCode = 0;
                                    }
                                }
                                if (messageCode == 4) {
                                    gameCanvas.drawText(getResources().getString(R.string.mensaje_last), textCenterX, panelY + 740, mediumPaint);
                                    if (System.nanoTime() - lastTickNanos > 2_100_000_000L) {
                                        messageCode = 0;
                                    }
                                }
                            }
                            row += 3;
                        }
                        if (tetricoMode) {
                            gameCanvas.drawText(getResources().getString(R.string.diamante), textX, offsetY + row * 35 + 10, largePaint);
                            if (!Locale.getDefault().getLanguage().equals("hi")
                                    && !Locale.getDefault().getLanguage().equals("ja")
                                    && !Locale.getDefault().getLanguage().equals("ko")
                                    && !Locale.getDefault().getLanguage().equals("zh")) {
                                gameCanvas.drawBitmap(diamondBitmap,
                                        textX + largePaint.measureText(getResources().getString(R.string.diamante)) / 2.0F - 35.0F,
                                        row * 35 + offsetY - 17, null);
                            }

                            // Sombrea el botón si no hay vídeo o no han pasado 15 minutos
                            if (!((JuegoAct) getContext()).isRewardedAdLoaded() || System.currentTimeMillis() / 1000L - videoTimeSec <= 900L) {
                                for (int i = 1; i < 9; i++) {
                                    for (int j = row - 1; j < row + 1; j++) {
                                        gameCanvas.drawBitmap(cellBitmap, i * 35 + offsetX, j * 35 + offsetY, overlayPaint);
                                    }
                                }
                            }
                            if (messageCode == 2) {
                                gameCanvas.drawText(getResources().getString(R.string.mensaje_wait), textCenterX, panelY + 740, mediumPaint);
                                if (System.nanoTime() - lastTickNanos > 2_100_000_000L) {
                                    messageCode = 0;
                                }
                            }
                            if (messageCode == 1) {
                                gameCanvas.drawText(getResources().getString(R.string.mensaje_fail), textCenterX, panelY + 740, mediumPaint);
                                if (System.nanoTime() - lastTickNanos > 2_100_000_000L) {
                                    messageCode = 0;
                                }
                            }
                            row += 3;
                        }
                        gameCanvas.drawText(getResources().getString(R.string.salir), textX, row * 35 + offsetY + 10, largePaint);
                    }
                }
                // The diamond count is drawn left-aligned under the board, with the icon placed
                // after the number's measured width.
                if (tetricoMode && !gameComplete) {
                    gameCanvas.drawText(Integer.toString(videoCredits), offsetX, offsetY + 820, leftPaint);
                    gameCanvas.drawBitmap(diamondBitmap, offsetX + largePaint.measureText(Integer.toString(videoCredits)) + 10.0F,
                            offsetY + 820 - 27, null);
                }
            }
            case PAUSA -> {
                // The pause screen is the background copy made in surfaceCreated before anything
                // was painted on it, drawn at alpha 230, so board and piece are mostly hidden.
                gameCanvas.drawBitmap(pauseBitmap, 0.0F, 0.0F, overlayPaint);
                mediumPaint.setTextSize(50.0F);
                gameCanvas.drawText(getResources().getString(R.string.pausa), textX, panelY + 348, mediumPaint);
                mediumPaint.setTextSize(30.0F);
            }
            case NIVEL -> {
                if (animStep > 0) {
                    gameCanvas.drawBitmap(animBitmap, offsetX, offsetY, null);
                }
            }
            default -> {
            }
        }

        // Goal and completion drawing runs only in tetrico mode while flagString is not "000",
        // which covers NUEVO and the time after every level is done.
        if (tetricoMode) {
            if (!flagString.equals("000")) {
                if (gameComplete) {
                    // Animación final al completar todos los niveles
                    Bitmap finishBitmap = Bitmap.createBitmap(350, 700, emptyBoardBitmap.getConfig());
                    Canvas finishCanvas = new Canvas(finishBitmap);
                    int width;
                    int height;
                    // Countdown 100 to 51 shrinks a board with stars from 353 by 703 to 10 by 17;
                    // at 50 it is 3 by 3. From 49 to 0 the message card grows from 7 by 14 to 350
                    // by 700, centred on the board throughout.
                    if (finishCountdown < 50) {
                        String text;
                        float textY;
                        if (finishCount > 0) {
                            if (Locale.getDefault().getLanguage().equals("ru")) {
                                mediumPaint.setTextSize(25.0F);
                            }
                            finishCanvas.drawText(getResources().getString(R.string.fin1s), 175.0F, panelY - offsetY + 220, mediumPaint);
                            if (finishCount == 1) {
                                text = finishCount + getResources().getString(R.string.fin2s);
                            } else {
                                text = finishCount + getResources().getString(R.string.fin3s);
                            }
                            textY = panelY - offsetY + 320;
                        } else {
                            finishCanvas.drawText(getResources().getString(R.string.fin1), 175.0F, panelY - offsetY + 220, mediumPaint);
                            finishCanvas.drawText(getResources().getString(R.string.fin2), 175.0F, panelY - offsetY + 320, mediumPaint);
                            finishCanvas.drawText(getResources().getString(R.string.fin3), 175.0F, panelY - offsetY + 350, mediumPaint);
                            if (Locale.getDefault().getLanguage().equals("fr")) {
                                mediumPaint.setTextSize(25.0F);
                            }
                            text = getResources().getString(R.string.fin4);
                            textY = panelY - offsetY + 410;
                        }
                        finishCanvas.drawText(text, 175.0F, textY, mediumPaint);
                        mediumPaint.setTextSize(30.0F);
                        width = (50 - finishCountdown) * 7;
                        height = (50 - finishCountdown) * 14;
                    } else {
                        finishCanvas.drawBitmap(emptyBoardBitmap, 0.0F, 0.0F, null);
                        for (int i = 2; i < 8; i++) {
                            for (int j = 1; j < 3; j++) {
                                finishCanvas.drawBitmap(cellBitmap, i * 35, j * 35, null);
                            }
                        }
                        finishCanvas.drawBitmap(getStarBitmap(1), 80.0F, 45.0F, null);
                        finishCanvas.drawBitmap(getStarBitmap(2), 150.0F, 45.0F, null);
                        finishCanvas.drawBitmap(getStarBitmap(3), 220.0F, 45.0F, null);
                        height = (finishCountdown - 50) * 14 + 3;
                        width = (finishCountdown - 50) * 7 + 3;
                    }
                    if (finishCountdown > 0) {
                        // A step needs 2.5 ms since the previous one; the first step also plays
                        // the line and metal sounds together.
                        if (System.nanoTime() - lastTickNanos > 2_500_000L) {
                            if (soundEnabled && finishCountdown == 100) {
                                new SoundTask().execute(soundFilaId);
                                new SoundTask().execute(soundMetalId);
                            }
                            finishCountdown--;
                            lastTickNanos = System.nanoTime();
                        }
                        // During the animation the panel shows level - 1, the last level played,
                        // since level is already past the level count.
                        gameCanvas.drawText(Integer.toString(level - 1), panelX + 40, panelY + 220, largePaint);
                    } else {
                        // Recorre los niveles hacia atrás mostrando su tablero
                        if (System.nanoTime() - lastTickNanos > 470_000_000L) {
                            previewLevel--;
                            lastTickNanos = System.nanoTime();
                        }
                        // Wraps back to level - 1 once the count passes 1, so the preview cycles
                        // through every level's layout, one every 470 ms.
                        if (previewLevel >= level || previewLevel <= 0) {
                            previewLevel = level - 1;
                        }
                        gameCanvas.drawText(Integer.toString(previewLevel), panelX + 40, panelY + 220, largePaint);
                        // Layout cells are drawn at alpha 100, and the paint goes back to 230 for
                        // the menu shading.
                        overlayPaint.setAlpha(100);
                        LevelData levelData = new LevelData(getContext());
                        levelData.loadLevel(previewLevel);
                        for (String layout = levelData.getCells(); layout.length() > 0; layout = layout.substring(4)) {
                            String cell = layout.substring(3, 4);
                            gameCanvas.drawBitmap(cellBitmaps[Integer.parseInt(cell)], Integer.parseInt(layout.substring(0, 1)) * 35 + offsetX,
                                    (Integer.parseInt(layout.substring(1, 3)) - 3) * 35 + offsetY, overlayPaint);
                        }
                        overlayPaint.setAlpha(230);
                    }
                    // Scaling the 350 by 700 card to width by height and placing it at the centre
                    // minus half its size keeps it centred on board point (175, 350).
                    gameCanvas.drawBitmap(Bitmap.createScaledBitmap(finishBitmap, width, height, false),
                            offsetX + 175 - width / 2.0F, offsetY + 350 - height / 2.0F, null);
                } else {
                    // Objetivos del nivel
                    gameCanvas.drawText(Integer.toString(level), panelX + 40, panelY + 220, largePaint);
                    // Spacing depends on how many goals are set: one line at panelY + 765, two
                    // from 740 with 50 between them, three from 720 with 40 between them.
                    int goals = 0;
                    for (int i = 0; i < 3; i++) {
                        if (flagString.startsWith("1", i)) {
                            goals++;
                        }
                    }
                    int textY;
                    int step = 40;
                    if (goals == 1) {
                        textY = panelY + 765;
                        step = 0;
                    } else if (goals == 2) {
                        textY = panelY + 740;
                        step = 50;
                    } else {
                        textY = panelY + 720;
                    }
                    if (flagString.startsWith("1")) {
                        gameCanvas.drawText(getResources().getString(R.string.hacerL), textCenterX, textY, mediumPaint);
                        textY += step;
                    }
                    if (flagString.startsWith("1", 1)) {
                        gameCanvas.drawText(getResources().getString(R.string.hacerB), textCenterX, textY, mediumPaint);
                        textY += step;
                    }
                    if (flagString.startsWith("1", 2)) {
                        gameCanvas.drawText(getResources().getString(R.string.hacerM), textCenterX, textY, mediumPaint);
                    }
                }
            }
        } else {
            // Normal mode shows its label under the board in every frame.
            gameCanvas.drawText(getResources().getString(R.string.normal), textCenterX, panelY + 765, largePaint);
        }

        // Drawing screenBitmap last puts the whole composed frame on the surface in a single call.
        canvas.drawBitmap(screenBitmap, 0.0F, 0.0F, null);
        needsRedraw = false;
        canvas.restoreToCount(save);
        // The fall timer restarts here, after the frame, when updateState or finishLineClear asked
        // for it.
        if (resetTimerPending) {
            resetTimerPending = false;
            lastTickNanos = System.nanoTime();
        }
    }

    /**
     * Reports a record change once: the first call after a change returns true and clears the
     * flag.
     */
    public boolean getModif() {
        if (recordChanged) {
            recordChanged = false;
            return true;
        }
        return false;
    }

    public int getNivel() {
        return level;
    }

    public boolean getNoSalir() {
        return noSalir;
    }

    public boolean getNuevoNada() {
        return state == GameState.NUEVO || state == GameState.NADA;
    }

    /**
     * Runs on the UI thread but is synchronized with updateState and draw. Button tests use
     * positions mapped to canvas units with scaleX and scaleY, while drag distances during play
     * are measured in raw pixels against the thresholds set in surfaceCreated. Any exception, for
     * example from a missing thread, is swallowed and the event goes to the superclass.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX() * scaleX;
        final float y = event.getY() * scaleY;

        try {
            // Touches within 10 units of the sides or 30 units of the top and bottom are ignored,
            // and so is every touch while the thread is not running.
            if (gameThread.isRunning() && x > 10.0F && x < viewWidth - 10.0F && y > 30.0F && y < viewHeight - 30.0F) {
                // First hit row of the SALIR menu. Each button spans two 35-unit rows starting
                // here, and the next button starts three rows lower.
                int menuRow = 6;
                switch (state) {
                    case JUGANDO -> {
                        // ACTION_MASK strips the pointer index, so a second finger going down or
                        // up is recognised.
                        int action = event.getAction() & MotionEvent.ACTION_MASK;
                        switch (action) {
                            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                                // The newest finger becomes the tracked one; its positions stay in
                                // raw pixels for the drag thresholds.
                                int actionIndex = event.getActionIndex();
                                activePointerId = event.getPointerId(actionIndex);
                                touchStartX = event.getX(actionIndex);
                                touchStartY = event.getY(actionIndex);
                                dragged = false;

                                // Botón de pausa
                                if (touchStartX * scaleX > panelX - 20 && touchStartY * scaleY < panelY + 110) {
                                    state = GameState.PAUSA;
                                    needsRedraw = true;
                                }
                                performClick();
                                return true;
                            }

                            case MotionEvent.ACTION_MOVE -> {
                                int moveIndex = event.findPointerIndex(activePointerId);
                                // drag is start minus current, so a move to the right is negative
                                // and maps to direction 2.
                                float drag = touchStartX - event.getX(moveIndex);
                                float dragY = Math.abs(touchStartY - event.getY(moveIndex));
                                if (Math.abs(drag) > dragThreshold || dragY > dragThreshold) {
                                    dragged = true;
                                    if (Math.abs(drag) > dragY) {
                                        // Desplazamiento horizontal: mueve el bloque
                                        touchStartX = event.getX(moveIndex);
                                        touchStartY = event.getY(moveIndex);
                                        // On a 1080-pixel-wide screen dragThreshold is 72, so a
                                        // 160-pixel drag moves two columns; the loop stops at the
                                        // first blocked step. Resetting the start point makes the
                                        // next move count from here.
                                        int steps = (int) Math.abs(drag) / dragThreshold;
                                        int direction = drag < 0.0F ? 2 : 1;
                                        for (int i = 0; i < steps && moveShape(direction); i++) {
                                            needsRedraw = true;
                                        }
                                    }
                                }
                                performClick();
                                return true;
                            }

                            case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                                int pointerIndex = event.findPointerIndex(activePointerId);
                                // Only the lift of the tracked finger is handled; other lifts fall
                                // through to the superclass.
                                if (event.getActionIndex() == pointerIndex) {
                                    float swipe = touchStartX - event.getX(pointerIndex);
                                    float touchdragY = touchStartY - event.getY(pointerIndex);
                                    int direction = swipe < 0.0F ? 2 : 1;
                                    if (dragged) {
                                        // touchdragY is negative when the finger moved down. On a
                                        // 1080-wide screen flingThreshold is -135, so a downward
                                        // swipe of more than 135 pixels that is more vertical than
                                        // horizontal starts a hard drop.
                                        if (touchdragY < flingThreshold && Math.abs(touchdragY) > Math.abs(swipe)) {
                                            // Swipe hacia abajo: baja el bloque deprisa
                                            state = GameState.BAJANDO;
                                            // The bonus depends on where the pivot is when the
                                            // drop starts; lastTickNanos 0 makes the first BAJANDO
                                            // step happen at once.
                                            dropBonus = currentShape.rows[0] < 10 ? 3 : 2;
                                            lastTickNanos = 0L;
                                        } else if (Math.abs(swipe) > dragThreshold) {
                                            int steps = (int) Math.abs(swipe) / dragThreshold;
                                            for (int i = 0; i < steps && moveShape(direction); i++) {
                                                needsRedraw = true;
                                            }
                                        }
                                        dragged = false;
                                    } else if (Math.abs(swipe) <= tapThreshold && Math.abs(touchdragY) <= tapThreshold) {
                                        // Pulsación rápida: rota el bloque
                                        if (moveShape(3)) {
                                            needsRedraw = true;
                                        }
                                    } else if (Math.abs(swipe) > dragThreshold) {
                                        int steps = (int) Math.abs(swipe) / dragThreshold;
                                        for (int i = 0; i < steps && moveShape(direction); i++) {
                                            needsRedraw = true;
                                        }
                                    }
                                    performClick();
                                    return true;
                                }
                            }
                            default -> {
                            }
                        }
                    }

                    // While the piece drops, locks or rows clear, only a new touch's start point
                    // is recorded, in raw pixels; moves and lifts are not acted on.
                    case BAJANDO, FONDO, LINEAS -> {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchStartX = event.getX();
                            touchStartY = event.getY();
                            dragged = false;
                            performClick();
                            return true;
                        }
                    }

                    case SALIR -> {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // In SALIR the start point is stored in canvas units, unlike during
                            // play, because every hit test below compares it with canvas
                            // coordinates.
                            if (!gameComplete && !skipMenu && event.getX() * scaleX > panelX - 20 && event.getY() * scaleY < panelY + 110) {
                                pauseButtonDown = true;
                                needsRedraw = true;
                                touchActive = false;
                            } else {
                                touchStartX = event.getX() * scaleX;
                                touchStartY = event.getY() * scaleY;
                                pauseButtonDown = false;
                                touchActive = true;
                            }
                            performClick();
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (pauseButtonDown) {
                                pauseButtonDown = false;
                                needsRedraw = true;
                                performClick();
                                return true;
                            }
                            if (touchActive) {
                                float upX = event.getX() * scaleX;
                                // advanceLevel is tried first; the menu buttons are tested only
                                // when it declines.
                                if (!advanceLevel()) {
                                    // Both press and lift must fall between columns 35 and 315, so
                                    // sliding off a button cancels it.
                                    if (upX > offsetX + 35 && upX < offsetX + 315 && touchStartX > offsetX + 35 && touchStartX < offsetX + 315) {
                                        float upY = event.getY() * scaleY;
                                        if (skipMenu) {
                                            // Yes and No share the rows 350 to 420; Yes covers
                                            // columns 35 to 140 and No 210 to 315.
                                            if (upY > offsetY + 350 && upY < offsetY + 420 && touchStartY > offsetY + 350 && touchStartY < offsetY + 420) {
                                                // Sí: salta el nivel gastando diamantes
                                                if (upX > offsetX + 35 && upX < offsetX + 140 && touchStartX > offsetX + 35 && touchStartX < offsetX + 140) {
                                                    ((JuegoAct) getContext()).adjustLevelEntry(true, level);
                                                    ((JuegoAct) getContext()).applyLevelResult(level, true);
                                                    gameOver = false;
                                                    ((JuegoAct) getContext()).setLevel(level);
                                                    CloudSyncHelper.writeFile(context, getResources().getString(R.string.arch1), buildSaveString(true));
                                                    level++;
                                                    startLevel();
                                                    state = GameState.NUEVO;
                                                    ((JuegoAct) getContext()).setLevel(level);
                                                    CloudSyncHelper.writeFile(context, getResources().getString(R.string.arch1), buildSaveString(false));
                                                    skipMenu = false;
                                                    buildAdCode(false);
                                                }
                                                // No
                                                if (upX > offsetX + 210 && upX < offsetX + 315 && touchStartX > offsetX + 210 && touchStartX < offsetX + 315) {
                                                    skipMenu = false;
                                                }
                                            }
                                        } else {
                                            // Siguiente nivel
                                            if (!gameOver && tetricoMode && repeatLevel == 0) {
                                                // The next-level zone spans 210 to 280. When that
                                                // button is shown, every later button sits three
                                                // rows lower, hence menuRow 9.
                                                if (upY > offsetY + 210 && upY < offsetY + 280 && touchStartY > offsetY + 210 && touchStartY < offsetY + 280) {
                                                    level++;
                                                    startLevel();
                                                    state = GameState.NUEVO;
                                                    ((JuegoAct) getContext()).setLevel(level);
                                                    CloudSyncHelper.writeFile(context, getResources().getString(R.string.arch1), buildSaveString(false));
                                                }
                                                menuRow = 9;
                                            }

                                            // Volver o reintentar
                                            if (upY > menuRow * 35 + offsetY && upY < (menuRow + 2) * 35 + offsetY
                                                    && touchStartY > menuRow * 35 + offsetY && touchStartY < (menuRow + 2) * 35 + offsetY) {
                                                if (!tetricoMode && score > bestScore) {
                                                    recordChanged = true;
                                                    bestScore = score;
                                                    panelDirty = true;
                                                }
                                                if (repeatLevel > 0) {
                                                    ((JuegoAct) getContext()).adjustLevelEntry(true, level);
                                                }
                                                if (gameOver) {
                                                    startLevel();
                                                    state = tetricoMode ? GameState.NUEVO : GameState.JUGANDO;
                                                } else if (repeatLevel > 0) {
                                                    startLevel();
                                                    state = GameState.NUEVO;
                                                    CloudSyncHelper.writeFile(context, getResources().getString(R.string.arch3), buildSaveString(false));
                                                } else {
                                                    ((JuegoAct) getContext()).setLevel(level);
                                                    CloudSyncHelper.writeFile(context, getResources().getString(R.string.arch1), buildSaveString(true));
                                                    repeatLevel = level;
                                                    ((JuegoAct) getContext()).retryCurrentLevel();
                                                    startLevel();
                                                    state = GameState.NUEVO;
                                                }
                                            }
                                            if (tetricoMode) {
                                                // Saltar nivel
                                                if (gameOver && repeatLevel == 0) {
                                                    menuRow += 3;
                                                    if (upY > menuRow * 35 + offsetY && upY < (menuRow + 2) * 35 + offsetY
                                                            && touchStartY > menuRow * 35 + offsetY && touchStartY < (menuRow + 2) * 35 + offsetY) {
                                                        // Opens the confirmation only with at least 3
                                                        // diamonds below the highest level; otherwise picks
                                                        // the message to show.
                                                        if (videoCredits > 2 && !atMaxLevel) {
                                                            skipMenu = true;
                                                        } else {
                                                            lastTickNanos = System.nanoTime();
                                                            messageCode = videoCredits < 3 ? 3 : 4;
                                                        }
                                                    }
                                                }

                                                // Ver vídeo para ganar un diamante
                                                menuRow += 3;
                                                if (upY > menuRow * 35 + offsetY && upY < (menuRow + 2) * 35 + offsetY
                                                        && touchStartY > menuRow * 35 + offsetY && touchStartY < (menuRow + 2) * 35 + offsetY) {
                                                    // The dialog appears only when an ad is loaded and
                                                    // more than 900 s have passed since the last one;
                                                    // messageCode 1 or 2 tells which condition failed.
                                                    if (((JuegoAct) getContext()).isRewardedAdLoaded()
                                                            && System.currentTimeMillis() / 1000L - videoTimeSec > 900L) {
                                                        new AlertDialog.Builder(context)
                                                                .setMessage(getResources().getString(R.string.videoad))
                                                                .setPositiveButton(android.R.string.yes, this::onVideoAdAccepted)
                                                                .setNegativeButton(android.R.string.no, null)
                                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                                .show();
                                                    } else {
                                                        lastTickNanos = System.nanoTime();
                                                        if (System.currentTimeMillis() / 1000L - videoTimeSec > 900L) {
                                                            messageCode = 1;
                                                        } else {
                                                            messageCode = 2;
                                                        }
                                                    }
                                                }
                                            }

                                            // Salir
                                            if (upY > (menuRow + 3) * 35 + offsetY && upY < (menuRow + 5) * 35 + offsetY
                                                    && touchStartY > (menuRow + 3) * 35 + offsetY && touchStartY < (menuRow + 5) * 35 + offsetY) {
                                                if (!tetricoMode && score > bestScore) {
                                                    recordChanged = true;
                                                    bestScore = score;
                                                    panelDirty = true;
                                                }
                                                gameThread.setRunning(false);
                                                ((JuegoAct) getContext()).finish();
                                            }
                                        }
                                    }
                                }
                                needsRedraw = true;
                                touchActive = false;
                            }
                            performClick();
                            return true;
                        }
                    }

                    case PAUSA -> {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Only taps away from the top and bottom sixteenths of the view, in
                            // raw pixels, resume play. The fall timer restarts on every lift, so
                            // time spent paused does not count.
                            if (event.getY() > getHeight() / 16.0F && event.getY() < getHeight() - getHeight() / 16.0F) {
                                touchActive = true;
                            }
                            performClick();
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (touchActive) {
                                touchActive = false;
                                state = GameState.JUGANDO;
                                needsRedraw = true;
                            }
                            lastTickNanos = System.nanoTime();
                            performClick();
                            return true;
                        }
                    }

                    case NUEVO -> {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (event.getX() * scaleX > panelX - 20 && event.getY() * scaleY < panelY + 110) {
                                // Cambia la siguiente pieza saltando las posiciones repetidas
                                if (editEnabled) {
                                    // Cycles through pieceBitmaps indices and skips the repeats: 2
                                    // and 3 (type 0), 13 to 15 (type 3), 18 and 19 (type 4), and
                                    // 26 and 27 (type 6), where the offset tables give the same
                                    // cells as an earlier rotation. Starting from type 0, rotation
                                    // 0, taps show 1, 4 to 12, 16, 17, 20 to 25, then 0.
                                    if (editBase < 0) {
                                        editBase = pieceType * 4 + rotation + 1;
                                    }
                                    if (editIndex < 0) {
                                        editIndex = editBase;
                                    } else {
                                        editIndex++;
                                    }
                                    if (editIndex == 3 || editIndex == 19) {
                                        editIndex++;
                                    } else if (editIndex == 2 || editIndex == 18) {
                                        editIndex += 2;
                                    } else if (editIndex > 12 && editIndex < 16) {
                                        editIndex = 16;
                                    } else if (editIndex > 25) {
                                        editIndex = 0;
                                    }
                                    editBase = editIndex;
                                    rotation = editIndex % 4;
                                    pieceType = editIndex / 4;
                                    pieceBitmap = pieceBitmaps[editIndex];
                                    pieceDirty = true;
                                    needsRedraw = true;
                                }
                            } else if (event.getY() > getHeight() / 16.0F && event.getY() < getHeight() - getHeight() / 16.0F) {
                                // Outside the panel, a press in the middle of the view starts play
                                // when the finger lifts.
                                touchActive = true;
                            }
                            performClick();
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (touchActive) {
                                touchActive = false;
                                needsRedraw = true;
                                // After the last level, the lift closes the activity. Otherwise
                                // the goals disappear, the first piece spawns and menuOpenedNanos
                                // marks the start of the level.
                                if (gameComplete) {
                                    gameThread.setRunning(false);
                                    ((JuegoAct) getContext()).finish();
                                } else {
                                    flagString = "000";
                                    panelDirty = true;
                                    spawnShape();
                                    menuOpenedNanos = System.nanoTime();
                                    lastTickNanos = System.nanoTime();
                                    resetTimerPending = true;
                                }
                            }
                            performClick();
                            return true;
                        }
                    }

                    case NIVEL -> {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchActive = true;
                            performClick();
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Acelera el barrido
                            if (touchActive) {
                                animDelayNanos = 1L;
                            }
                            touchActive = false;
                            performClick();
                            return true;
                        }
                    }

                    default -> {
                    }
                }
            }
        } catch (Exception e) {
        }
        // Anything not consumed above, such as touches near the edges, gets the default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Called from every consumed touch so the superclass reports the click to its listeners and
     * accessibility; returns true in every case.
     */
    @Override
    public synchronized boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Sets a level from outside: parks the piece, then startLevel rebuilds the board and goals.
     */
    public void setNivel(int newLevel) {
        level = newLevel;
        resetCurrentShape();
        startLevel();
    }

    public void setNoSalir(boolean nosalir) {
        noSalir = nosalir;
    }

    public void setRepetir(int newLevel) {
        repeatLevel = newLevel;
    }

    public void setSound(boolean sound) {
        soundEnabled = sound;
    }

    public void setTetrico(boolean tetricoMode) {
        this.tetricoMode = tetricoMode;
    }

    // Lee los diamantes y la hora del último vídeo
    public void setVideo(String videoData) {
        try {
            if (videoData.startsWith("00")) {
                // Time digits 0 to 12 come from the scattered positions 32 down to 3, each shifted
                // back by 49, the reverse of buildAdCode.
                String stringCodeTemp = Character.toString((char) (videoData.charAt(32) - 49)) + Character.toString((char) (videoData.charAt(30) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(27) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(25) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(22) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(20) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(18) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(16) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(13) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(11) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(8) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(6) - 49));
                stringCodeTemp += Character.toString((char) (videoData.charAt(3) - 49));
                videoTimeSec = Long.parseLong(stringCodeTemp);

                // Comprueba la copia del tiempo
                if (videoTimeSec != Long.parseLong(videoData.substring(39, 52))) {
                    // A time that fails its check becomes the current time, which keeps the video
                    // button closed for the next 900 s.
                    videoTimeSec = System.currentTimeMillis() / 1000L;
                }

                // Comprueba la copia de los créditos
                // Credit digits come from 15, 29, 9, 4 and 23 in that order. A mismatch with the
                // copy at 34 to 38 resets the diamonds to 0.
                String stringEarnTemp = Character.toString((char) (videoData.charAt(15) - 49)) + Character.toString((char) (videoData.charAt(29) - 49));
                stringEarnTemp += Character.toString((char) (videoData.charAt(9) - 49));
                stringEarnTemp += Character.toString((char) (videoData.charAt(4) - 49));
                stringEarnTemp += Character.toString((char) (videoData.charAt(23) - 49));
                // The rebuilt credits must equal the five-digit copy.
                videoCredits = Integer.parseInt(stringEarnTemp);
                if (videoCredits != Integer.parseInt(videoData.substring(34, 39))) {
                    videoCredits = 0;
                }
            }
        } catch (Exception e) {
            // Unreadable data leaves no diamonds and a video time of 0, so a video is offered at
            // once.
            videoCredits = 0;
            videoTimeSec = 0L;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int availableWidth, int availableHeight) {
    }

    /**
     * Builds everything that needs the surface size: bitmaps cut from strips, the canvas size
     * chosen by aspect ratio, scale factors, touch thresholds and both canvases. It then starts a
     * level if none is loaded and launches the render thread. It runs again each time the surface
     * is recreated and rebuilds all of it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Extrae las posiciones de las piezas del bitmap
        pieceBitmaps[27] = BitmapFactory.decodeResource(getResources(), R.drawable.prox);
        for (int i = 0; i < 28; i++) {
            pieceBitmaps[i] = Bitmap.createBitmap(pieceBitmaps[27], i * 80, 0, 80, 80);
        }

        // Casillas de color
        cellBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fijlostz);
        // The strip's first 35-pixel square is the plain cell drawn behind menu buttons; the next
        // seven become piece colours 0 to 6.
        for (int i = 1; i < 8; i++) {
            cellBitmaps[i - 1] = Bitmap.createBitmap(cellBitmap, i * 35, 0, 35, 35);
        }
        cellBitmap = Bitmap.createBitmap(cellBitmap, 0, 0, 35, 35);
        cellBitmaps[7] = BitmapFactory.decodeResource(getResources(), R.drawable.box);
        cellBitmaps[8] = BitmapFactory.decodeResource(getResources(), R.drawable.metal);

        // Tablero lleno para la transición del menú
        emptyBoardBitmap = Bitmap.createBitmap(350, 700, cellBitmaps[5].getConfig());
        Canvas emptyCanvas = new Canvas(emptyBoardBitmap);
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 20; j++) {
                emptyCanvas.drawBitmap(cellBitmaps[5], i * 35, j * 35, null);
            }
        }

        starBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star);
        goldStarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.starg);
        diamondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.diamante);

        // Elige el recorte del fondo según la proporción de la pantalla
        final int realHeight = getHeight();
        final int realWidth = getWidth();
        // Height over width picks one of three canvas sizes cut from the same background. Above
        // 1.9 (2400 tall by 1080 wide gives 2.22) it is 480 by 960; between 1.1 and 1.66 (1920 by
        // 1200 gives 1.6) it is 520 by 854; anything else, such as 1920 by 1080 at 1.78, gets 480
        // by 854.
        double ratio = (float) realHeight / realWidth;
        if (ratio > 1.9) {
            viewWidth = 480.0F;
            viewHeight = 960.0F;
            backgroundBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fondo), 20, 0, 480, 960);
            textX = 186;
            offsetX = 11;
            offsetY = 117;
            panelX = 380;
            panelY = 136;
        } else if (ratio < 1.66 && ratio > 1.1) {
            viewWidth = 520.0F;
            viewHeight = 854.0F;
            backgroundBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fondo), 0, 106, 520, 854);
            textX = 206;
            offsetX = 31;
            offsetY = 11;
            panelX = 400;
            panelY = 30;
        } else {
            viewWidth = 480.0F;
            viewHeight = 854.0F;
            backgroundBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fondo), 20, 106, 480, 854);
            textX = 186;
            offsetX = 11;
            offsetY = 11;
            panelX = 380;
            panelY = 30;
        }

        // pauseBitmap copies the background before anything is painted onto it. boardBitmap and
        // sidePanelBitmap are plain crops used to wipe those areas on repaint, and
        // pieceBitmaps[28] is the empty next-piece slot.
        pauseBitmap = Bitmap.createBitmap(backgroundBitmap);
        boardBitmap = Bitmap.createBitmap(backgroundBitmap, offsetX, offsetY, 350, 700);
        sidePanelBitmap = Bitmap.createBitmap(backgroundBitmap, offsetX + 350, offsetY + 100, 119, 600);
        pieceBitmaps[28] = Bitmap.createBitmap(backgroundBitmap, panelX, panelY, 80, 80); // Hueco vacío de la siguiente pieza
        // backCanvas draws into backgroundBitmap itself, so locked pieces and panel text stay from
        // frame to frame.
        backCanvas = new Canvas(backgroundBitmap);

        // Scale maps screen pixels to canvas units: 480 / 1080 is about 0.44. The touch thresholds
        // stay in screen pixels, a fifteenth, an eighth (negative, for downward swipes) and a
        // twenty-seventh of the width: 72, -135 and 40 on a 1080-pixel screen.
        scaleX = viewWidth / realWidth;
        scaleY = viewHeight / realHeight;
        dragThreshold = realWidth / 15;
        flingThreshold = -realWidth / 8;
        tapThreshold = realWidth / 27;
        textCenterX = (int) viewWidth / 2;

        // screenBitmap is the frame at full resolution; scaling gameCanvas lets every draw call
        // use canvas units.
        screenBitmap = Bitmap.createScaledBitmap(backgroundBitmap, realWidth, realHeight, false);
        gameCanvas = new Canvas(screenBitmap);
        gameCanvas.scale(realWidth / viewWidth, realHeight / viewHeight);

        // With no game loaded, a level is started: tetrico mode rolls a next piece checked against
        // the layout and waits in NUEVO, while normal mode plays at once. A restored game only
        // needs its panel piece and edit flag rebuilt.
        if (state == GameState.NADA) {
            startLevel();
            if (tetricoMode) {
                rotation = random.nextInt(4);
                pieceType = random.nextInt(7);
                pieceBitmap = pieceBitmaps[pieceType * 4 + rotation];
                pieceDirty = true;
                chooseNextPiece();
                state = GameState.NUEVO;
            } else {
                state = GameState.JUGANDO;
            }
        } else {
            pieceBitmap = pieceBitmaps[pieceType * 4 + rotation];
            pieceDirty = true;
            updateEditable();
        }

        // A new thread is created every time, because surfaceDestroyed joins the old one and drops
        // it, and a Java thread cannot be started twice.
        gameThread = new RenderThread(getHolder(), this);
        gameThread.setRunning(true);
        gameThread.start();
        needsRedraw = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the thread and waits for it before the surface goes away; an interrupted join is
        // retried up to 1000 times.
        boolean retry = true;
        int counter = 0;
        while (retry && counter < 1000) {
            counter++;
            try {
                gameThread.setRunning(false);
                gameThread.join();
                retry = false;
                gameThread = null;
            } catch (InterruptedException ex) {
            }
        }
    }

    // Pieza: posición de sus cuatro casillas
    private static class Shape {
        /**
         * For pieces, rotation runs from 0 to 3 and kind from 0 to 6; index 0 of cols and rows is
         * the pivot from which the other three cells are derived.
         */
        int rotation;
        int kind;
        final int[] cols = new int[4];
        final int[] rows = new int[4];
    }

    /**
     * Plays a sound on a background thread. soundPool is static, and each new view releases it and
     * replaces it in its constructor.
     */
    private static class SoundTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... ids) {
            // Arguments: full volume on both channels, priority 1, no loop, normal rate.
            TetricoView.soundPool.play(ids[0], 1.0F, 1.0F, 1, 0, 1.0F);
            return null;
        }
    }
}
