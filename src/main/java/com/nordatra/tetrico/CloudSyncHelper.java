/*
 * Keeps a game's progress files on the device in step with one Firestore document per Google
 * account, and keeps .bak copies of those files. resumeSync or signInAndSync starts a Firestore
 * read. onUserDataLoaded hands the document to mergeRemoteData, which decodes the remote record
 * and reads the local level count, best score and directory through readFileWithBackup. It merges
 * the two sides, rewrites local files with writeFile and uploads the merged record when the local
 * side holds data the remote lacks or beats. Progress is kept in the "fok" preference through
 * setSyncState and in the static syncFinished flag, which callers poll through isSyncFinished.
 */
package com.nordatra.tetrico;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Every member is static, so the class is used without an instance, and the flag and lock below
 * are shared by all callers in the process.
 */
abstract class CloudSyncHelper extends Activity {

    /**
     * Set to false when a Firestore read is issued and to true when its handling ends or fails; it
     * turns true before any upload started by mergeRemoteData has finished.
     */
    static boolean syncFinished = false;

    /**
     * A zero-length array used only as a monitor. writeFile and the first read in
     * readFileWithBackup hold it; the .bak read in readFileWithBackup and the tempf write in
     * backupFiles do not.
     */
    static final Object[] lockHead = new Object[0]; //prohíbe acceso paralelo de lectura/escritura en archivo local

    public static void resumeSync(Context context) { //si no se había completado el sincronizado anterior, lo vuelvo a intentar
        // The stored state defaults to 0 when absent; only values 1 to 4 lead to another attempt,
        // so 0 or 5 and above do nothing.
        final int syncState = context.getSharedPreferences("Tetrico", Context.MODE_PRIVATE).getInt("fok", 0);

        if (syncState > 0 && syncState < 5) {

            // A state of 3 is recorded as 4 before retrying, so if the retry never reaches the
            // completion callback the stored value is 4.
            if (syncState == 3) {
                CloudSyncHelper.setSyncState(context, 4);
            }

            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(context); //si hay usuario autenticado en Google, sincronizo los archivos locales con el registro en Firebase
            // Without a cached Google account nothing is read, and the state set above stays as it
            // is.
            if (acct != null) {
                CloudSyncHelper.signInAndSync(context, acct);
            }
        }
    }

    /**
     * Runs on an AsyncTask so the file work stays off the caller's thread, and returns before
     * copying ends. Example: "10100" copies the first and third files only; a string shorter than
     * five characters leaves the missing positions uncopied, since startsWith past the end returns
     * false.
     */
    public static void backupFiles(Context context, String copyfiles) { //copiar archivos como backup, copyfiles string de '0' o '1' por archivo que especifica si el archivo se copia o no
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String filesDirPath = context.getFilesDir().getAbsolutePath() + "/";
                String readfilename = "";
                boolean backupfile;
                int backupverify;
                // The five names come from string resources in a fixed order, so position i of
                // copyfiles maps to the i-th resource.
                for (int indicefile = 0; indicefile < 5; indicefile++) {
                    switch (indicefile) {
                        case 0: readfilename = context.getResources().getString(R.string.arch0); break;
                        case 1: readfilename = context.getResources().getString(R.string.arch1); break;
                        case 2: readfilename = context.getResources().getString(R.string.arch2); break;
                        case 3: readfilename = context.getResources().getString(R.string.arch3); break;
                        case 4: readfilename = context.getResources().getString(R.string.arch4); break;
                    }
                    if (copyfiles.startsWith("1", indicefile)) {
                        backupverify = 2; //dos intentos de verificación, o se aborta el proceso, y no genera el archivo backup
                        backupfile = true;
                    } else {
                        backupverify = 0;
                        backupfile = false;
                    }

                    // Each file gets at most two attempts; only a missing or too-short file or a
                    // thrown exception uses one up, while a finished copy or a negative
                    // two-character prefix ends the loop at once.
                    while (backupfile && backupverify > 0) {
                        try {
                            // Files of two bytes or fewer count as not ready and cost an attempt
                            // without being read.
                            if (new File(filesDirPath + readfilename).length() > 2) {
                                // This may return the .bak content when the main file fails
                                // validation, and it holds only the first line, so the new backup
                                // is a single line.
                                String filecontent = readFileWithBackup(context, readfilename);
                                // An empty or non-numeric prefix throws here and costs an attempt,
                                // so the directory file is copied only if its first two characters
                                // parse as a number.
                                if (Integer.parseInt(filecontent.substring(0, 2)) >= 0) { //si se pudo leer el archivo, se procede a renombrar, si no se abandona el proceso
                                    // Writing to tempf first and renaming afterwards means a write
                                    // that throws leaves the previous .bak untouched rather than
                                    // half written.
                                    FileOutputStream tempfileout = context.openFileOutput("tempf", Context.MODE_PRIVATE);
                                    try (OutputStreamWriter dataout = new OutputStreamWriter(tempfileout)) {
                                        dataout.write(filecontent);
                                        dataout.flush(); //vacía el búfer del writer antes de sincronizar
                                        tempfileout.getFD().sync(); //sincroniza fisicamente los datos antes de cerrar
                                    }
                                    // The .bak name is derived exactly as readFileWithBackup
                                    // derives it, so the two must stay in step.
                                    new File(filesDirPath + "tempf").renameTo(new File(filesDirPath + readfilename.replace(".txt", ".bak"))); //crea archivo backup a partir del archivo leído
                                    backupverify = 0; //se generó el archivo, debo pasar al proximo archivo
                                } else {
                                    backupverify = 0; //archivo corrompido, no se generó, debo pasar al proximo archivo
                                }
                            } else {
                                backupverify--; //intentos negativos de generar archivo
                            }
                        } catch (Exception e) {
                            backupverify--; //intentos negativos de generar archivo
                        }
                    }
                }
                return null;
            }

        }.execute();
    }


    /**
     * Overwrites the whole file under lockHead, so the locked read in readFileWithBackup never
     * sees it half replaced by this method. Up to two attempts; after two failures it returns
     * without reporting, so callers cannot tell whether the write happened.
     */
    public static void writeFile(Context context, String filename, String filecontent) { //para escribir en archivo local
        boolean noerror;
        int writeverify = 2; //hasta dos intentos de escritura

        while (writeverify > 0) {
            try {
                synchronized (lockHead) {
                    try (OutputStreamWriter dataout = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                        dataout.write(filecontent);
                    }
                }
                noerror = true;
            } catch (Exception ex) {
                noerror = false;
                writeverify--;
            }
            // A success sets writeverify to 0 to leave the loop; a failure keeps looping while
            // attempts remain.
            if (noerror) {
                writeverify = 0;
            }
        }
    }


    /**
     * Stores the value under "fok" in the Tetrico preferences; apply updates memory at once and
     * writes to disk later. In this class 3 marks a merge with nothing to upload or a finished
     * upload, and 4 an upload started, failed or not startable.
     */
    public static void setSyncState(Context context, int fok) { //fok, indica resultado del proceso de sincronizado

        SharedPreferences.Editor editor = context.getSharedPreferences("Tetrico", Context.MODE_PRIVATE).edit();
        editor.putInt("fok", fok);
        editor.apply();
    }


    /**
     * Returns the first line of the file, or of its .bak twin, or "" when neither passes. Apart
     * from the directory file, a line passes only if its first two characters parse to a
     * non-negative number and it has at least 47 characters, the length mergeRemoteData writes for
     * the level and score files.
     */
    public static String readFileWithBackup(Context context, String filename) { //lee la primera línea del archivo local; si no se pudo leer o no es válida, se intenta leer el de backup
        String filecontent = "";
        boolean readable;
        int readverify = 2; //two attempts to read the file

        // An exception (missing file, line shorter than two characters, non-numeric prefix) costs
        // one of two attempts; a line that parses but fails the checks ends the loop at once with
        // "" and moves on to the backup.
        while (readverify > 0) {
            try {
                synchronized (lockHead) {
                    BufferedReader bufreader = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));
                    filecontent = bufreader.readLine();
                    bufreader.close();
                    if (filecontent == null || filecontent.isEmpty()) { //evita null
                        filecontent = "";
                    }

                    if (filename.equals(context.getResources().getString(R.string.arch0))) { //el archivo de directorio no se valida
                        readable = true;
                    } else {
                        // Example: a line starting "-1" parses to -1 and is rejected; "01"
                        // followed by 45 more characters passes.
                        readable = (Integer.parseInt(filecontent.substring(0, 2)) >= 0 && filecontent.length() >= 47);
                    }
                    if (!readable) {
                        filecontent = "";
                    }
                }
                readverify = 0;
            } catch (Exception e) {
                filecontent = "";
                readverify--; //intentos negativos de lectura
            }
        }
        // An empty directory file also lands here, since an empty line and a rejected one both
        // leave "".
        if (filecontent.equals("")) { //no pudo leerse el archivo, intento leer el backup
            readverify = 2; //two attempts to read the backup file

            while (readverify > 0) {
                try {
                    // This read is not inside lockHead, unlike the one above.
                    BufferedReader bufreader = new BufferedReader(new InputStreamReader(context.openFileInput(filename.replace(".txt", ".bak"))));
                    filecontent = bufreader.readLine();
                    bufreader.close();
                    if (filecontent == null || filecontent.isEmpty()) { //evita null
                        filecontent = "";
                    }
                    boolean readdirfile;
                    if (filename.equals(context.getResources().getString(R.string.arch0))) {
                        readdirfile = true;
                    } else {
                        readdirfile = (Integer.parseInt(filecontent.substring(0, 2)) >= 0 && filecontent.length() >= 47);
                    }
                    if (!readdirfile) {
                        filecontent = "";
                    }
                    // Returns on the first attempt that opens and reads the backup, valid or not;
                    // only a thrown exception leads to the second attempt.
                    return filecontent;
                } catch (Exception e) {
                    readverify--; //intentos negativos de lectura
                    filecontent = "";
                }
            }
            // Both backup attempts threw, so the result is "".
            return filecontent;
        } else {
            return filecontent;
        }
    }

    /**
     * Signs in to Firebase with the account's ID token and reads the document usuarios/<account
     * id>. The sign-in task is not waited on; the read is issued right after it. If the account id
     * is null nothing is read and syncFinished keeps its value; an exception before the read marks
     * the sync finished with the stored state unchanged.
     */
    public static void signInAndSync(Context context, GoogleSignInAccount acct) {

        try {
            FirebaseAuth mAuth = FirebaseAuth.getInstance(); //autentico en Firebase con la cuenta de Google
            mAuth.signInWithCredential(GoogleAuthProvider.getCredential(acct.getIdToken(), null)); //inicio sesión

            final String currentUserName = acct.getId(); //identificador del usuario en la web
            if (currentUserName != null) {
                syncFinished = false;

                // The listener runs on the main thread and hands the result to onUserDataLoaded,
                // which later sets syncFinished.
                FirebaseFirestore.getInstance().collection("usuarios").document(currentUserName).get().addOnCompleteListener(task -> onUserDataLoaded(context, currentUserName, task)); //método onComplete cuando finalice la transacción
            }
        } catch (Exception ex) {
            syncFinished = true;
        }
    }

    /**
     * Merges the remote record with the local files and returns the new sync state: 4 when an
     * upload was started or could not be started, 3 when both sides already agree. Steps run in a
     * fixed order: decode remote, read local count, score and directory, resolve count, score and
     * per-level digits, rewrite the directory if needed, then upload. documentData is reused so
     * other fields are written back unchanged.
     */
    private static int mergeRemoteData(Context context, String record, String currentUserName, Map<String, Object> documentData) {
        StringBuilder auxStringBuilder = new StringBuilder();
        Random numaleatori = new Random();

        String remoteLevels;
        int bestScore;
        int levelCount;
        String text;
        String directory;
        String localLevels;
        // Any one entry set to 1 triggers the upload at the end.
        int[] uploadFlags = {0, 0, 0}; //indica si hay que subir a la web registros, cantidad o mejor puntaje
        boolean actualizardirectorio = false;

        auxStringBuilder.setLength(0);
        // Each character becomes its code as two decimal digits, e.g. "A" (65) gives "65"; the
        // upload below reverses this by pairing digits into characters.
        for (int m = 0; m < record.length(); m++) { //obtengo string con caracteres convertidos a número
            auxStringBuilder.append(String.format(Locale.ENGLISH, "%02d", (int) record.charAt(m)));
        }
        record = auxStringBuilder.toString();


        // Fewer than 28 digits means fewer than the 14 characters holding score, count and their
        // reversed copy, so defaults are used: score 0, one level, remote digits "9".
        if (record.length() < 28) { //el usuario anteriormente no se había sincronizado, es una dirección de webdata vacía
            bestScore = 0;
            levelCount = 1;
            remoteLevels = "9";
        } else {
            // Digits 0–8 are the best score, 9–13 the level count and 14–27 the same 14 digits
            // reversed; reversing them back gives a copy to check each value against. Example:
            // score 1500 and 3 levels give "00000150000003" followed by "30000005100000".
            bestScore = Integer.parseInt(record.substring(0, 9));
            levelCount = Integer.parseInt(record.substring(9, 14));
            auxStringBuilder.setLength(0);
            auxStringBuilder.append(record.substring(14, 28));
            auxStringBuilder.reverse();
            auxStringBuilder.setLength(9);
            // A score that disagrees with its copy is reset to 0, and a count that disagrees
            // (checked next) to 1.
            if (bestScore != Integer.parseInt(auxStringBuilder.toString())) {
                bestScore = 0;
            }
            auxStringBuilder.setLength(0);
            auxStringBuilder.append(record.substring(14, 28));
            auxStringBuilder.reverse();
            auxStringBuilder.setLength(14);
            auxStringBuilder.delete(0, 9);
            if (levelCount != Integer.parseInt(auxStringBuilder.toString())) {
                levelCount = 1;
            }
            // Everything from digit 28 on is one digit per level.
            remoteLevels = record.substring(28);
        }
        auxStringBuilder.setLength(0);
        // Keeps only the first levelCount digits, dropping the padding digit the upload adds; a
        // shorter string stays shorter, since each missing index throws and is skipped. Example:
        // levelCount 3 and "1200" give "120".
        for (int remoteIndex = 0; remoteIndex < levelCount; remoteIndex++) {
            try {
                auxStringBuilder.append(remoteLevels.charAt(remoteIndex));
            } catch (Exception e) {
            }
        }
        remoteLevels = auxStringBuilder.toString();


        // Defaults to 1 when the file is missing, short or inconsistent.
        int localLevelCount = 1;
        text = readFileWithBackup(context, context.getResources().getString(R.string.arch1));
        try {
            if (text.length() > 46) {  // evita index out of string exception
                // The five count digits sit at positions 34, 38, 40, 32 and 36, each shifted by a
                // fixed offset that undoes the layout written below when the remote count is
                // larger; positions 42–46 hold a plain copy, and a mismatch falls back to 1.
                localLevelCount = Integer.parseInt(Character.toString((char) (text.charAt(34) - 3)) + Character.toString((char) (text.charAt(38) - 7)) + Character.toString((char) (text.charAt(40) + 3)) + Character.toString((char) (text.charAt(32) - 10)) + Character.toString((char) (text.charAt(36) + 10)));

                if (localLevelCount != Integer.parseInt(text.substring(42, 47))) {
                    localLevelCount = 1;
                }
            }
        } catch (Exception ex) {
            localLevelCount = 1;
        }

        // Read the same way as the count: nine digits at odd positions 19 down to 3, each 49 above
        // its digit character, checked against the plain copy at 22–30, with 0 as the fallback.
        int localBestScore = 0;
        text = readFileWithBackup(context, context.getResources().getString(R.string.arch2));
        try {
            if (text.length() > 46) {  // evita index out of string exception
                localBestScore = Integer.parseInt(Character.toString((char) (text.charAt(19) - 49)) + Character.toString((char) (text.charAt(17) - 49)) + Character.toString((char) (text.charAt(15) - 49)) + Character.toString((char) (text.charAt(13) - 49)) + Character.toString((char) (text.charAt(11) - 49)) + Character.toString((char) (text.charAt(9) - 49)) + Character.toString((char) (text.charAt(7) - 49)) + Character.toString((char) (text.charAt(5) - 49)) + Character.toString((char) (text.charAt(3) - 49)));

                if (localBestScore != Integer.parseInt(text.substring(22, 31))) {
                    localBestScore = 0;
                }
            }
        } catch (Exception ex) {
            localBestScore = 0;
        }


        auxStringBuilder.setLength(0);
        // The directory file is read without validation and may be empty.
        text = readFileWithBackup(context, context.getResources().getString(R.string.arch0));

        // The content is appended once, then "90" pairs until the string has at least 2 *
        // (localLevelCount - 1) characters. Example: "1020" with 4 local levels needs 6
        // characters, giving "102090".
        do { //completo el directorio local con registros vacíos hasta la cantidad local
            auxStringBuilder.append(text);
            text = "90";
        } while (auxStringBuilder.length() < 2 * (localLevelCount - 1));

        directory = auxStringBuilder.toString();

        auxStringBuilder.setLength(0);
        for (int registroindice = 0; registroindice < localLevelCount; registroindice++) {
            try {
                // The first character of each pair is the record state, with "S" taken as "0". A
                // missing pair is skipped, so localLevels can be shorter than the count.
                if (directory.startsWith("S", 2 * registroindice)) {
                    auxStringBuilder.append("0");
                } else {
                    auxStringBuilder.append(directory.charAt(2 * registroindice));
                }
            } catch (Exception e) {
            }
        }
        localLevels = auxStringBuilder.toString();

        // The larger count wins: a larger local count is kept and flagged for upload, a larger
        // remote one is written to the level-count file.
        if (levelCount != localLevelCount) {
            if (levelCount < localLevelCount) {
                levelCount = localLevelCount;
                uploadFlags[1] = 1;
            } else { //guardo en el archivo local la cantidad de la web
                // Builds the 47-character layout the reader above expects: positions 0–12 zeros so
                // the prefix parses to 0, 13–30 random lowercase letters, then at 31–41 random
                // printable characters alternating with the shifted count digits, and 42–46 the
                // plain count.
                auxStringBuilder.setLength(0);
                auxStringBuilder.append("00");
                auxStringBuilder.append("00");
                auxStringBuilder.append("00");
                auxStringBuilder.append("00");
                auxStringBuilder.append("00");
                auxStringBuilder.append("000");
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                // Example: levelCount 12 gives "00012"; position 32 gets '1'+10, 34 '0'+3, 36
                // '2'-10, 38 '0'+7 and 40 '0'-3.
                text = String.format(Locale.ENGLISH, "%05d", levelCount);
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(3) + 10));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(0) + 3));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(4) - 10));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(1) + 7));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(2) - 3));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append(String.format(Locale.ENGLISH, "%05d", levelCount));
                writeFile(context, context.getResources().getString(R.string.arch1), auxStringBuilder.toString());
            }
        }

        // The higher score wins: a higher remote score is written to the score file, a higher
        // local one is kept for upload.
        if (bestScore != localBestScore) {
            if (bestScore > localBestScore) { //guardo en el archivo local el mejor puntaje de la web
                auxStringBuilder.setLength(0);
                // The "01" prefix lets readFileWithBackup parse a non-negative number; each score
                // digit is stored 49 above its character, so '0' to '9' become 'a' to 'j', at
                // positions 3, 5, ..., 19 from the last digit to the first, with random lowercase
                // letters between them.
                auxStringBuilder.append("01");
                text = String.format(Locale.ENGLISH, "%09d", bestScore);
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (text.charAt(8) + 49));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (text.charAt(7) + 49));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (text.charAt(6) + 49));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (text.charAt(5) + 49));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (text.charAt(4) + 49));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (text.charAt(3) + 49));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (text.charAt(2) + 49));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (text.charAt(1) + 49));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (text.charAt(0) + 49));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));
                auxStringBuilder.append((char) (numaleatori.nextInt(26) + 97));

                // Positions 22–30 hold the plain score the reader compares against.
                auxStringBuilder.append(String.format(Locale.ENGLISH, "%09d", bestScore));
                // The tail reuses the count-file layout with "00000", bringing the line to the 47
                // characters readFileWithBackup requires.
                text = "00000";
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(3) + 10));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(0) + 3));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(4) - 10));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(1) + 7));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append((char) (text.charAt(2) - 3));
                auxStringBuilder.append((char) (numaleatori.nextInt(94) + 32));
                auxStringBuilder.append(text);
                writeFile(context, context.getResources().getString(R.string.arch2), auxStringBuilder.toString());
            } else {
                bestScore = localBestScore;
                uploadFlags[2] = 1;
            }
        }

        //mezclar registros
        if (remoteLevels.length() != localLevels.length()) {
            if (remoteLevels.length() < localLevels.length()) {
                // Local has more levels, so the remote record must receive them.
                remoteLevels += localLevels.substring(remoteLevels.length());
                uploadFlags[0] = 1;
            } else {
                // Remote has more levels; "90" pairs are added to the directory so the rewrite
                // below finds a second character for each new level.
                localLevels += remoteLevels.substring(localLevels.length());
                auxStringBuilder.setLength(0);
                auxStringBuilder.append(directory);
                for (int padIndex = 0; padIndex < remoteLevels.length(); padIndex++) {
                    auxStringBuilder.append("90");
                }
                directory = auxStringBuilder.toString();
                actualizardirectorio = true;
            }
        }
        auxStringBuilder.setLength(0);
        // Equal digits are kept. Otherwise the lower nonzero digit wins and 0 counts as unset,
        // yielding to the other side: remote 3 vs local 5 keeps 3 and rewrites the directory;
        // remote 0 vs local 5 keeps 5 and uploads; remote 7 vs local 2 keeps 2 and uploads.
        for (int registroindice = 0; registroindice < remoteLevels.length(); registroindice++) {
            if (remoteLevels.substring(registroindice, registroindice + 1).equals(localLevels.substring(registroindice, registroindice + 1))) {
                auxStringBuilder.append(remoteLevels.charAt(registroindice));
            } else {
                // Both strings hold digits only here, since S was read as 0 and the remote side
                // comes from decimal pairs.
                int remoteDigit = Integer.parseInt(remoteLevels.substring(registroindice, registroindice + 1));
                int localDigit = Integer.parseInt(localLevels.substring(registroindice, registroindice + 1));
                if (remoteDigit < localDigit) {
                    if (remoteDigit != 0) {
                        auxStringBuilder.append(remoteLevels.charAt(registroindice));
                        actualizardirectorio = true;
                    } else {
                        auxStringBuilder.append(localLevels.charAt(registroindice));
                        uploadFlags[0] = 1;
                    }
                } else {
                    if (localDigit == 0) {
                        auxStringBuilder.append(remoteLevels.charAt(registroindice));
                        actualizardirectorio = true;
                    } else {
                        auxStringBuilder.append(localLevels.charAt(registroindice));
                        uploadFlags[0] = 1;
                    }
                }
            }
        }
        localLevels = auxStringBuilder.toString();
        // Rewrites the directory as one pair per level: a nonzero digit followed by the second
        // character of that level's old pair, or "0" if the old directory is too short, and "S9"
        // for a 0 digit. Example: levels "30" with directory "3590" give "35", since a 0 on the
        // last level writes nothing.
        if (actualizardirectorio) {
            auxStringBuilder.setLength(0);
            for (int registroindice = 0; registroindice < localLevels.length(); registroindice++) {
                if (localLevels.startsWith("S", registroindice)) {

                } else if (localLevels.startsWith("0", registroindice)) {
                } else {
                    auxStringBuilder.append(localLevels.charAt(registroindice));
                    try {
                        auxStringBuilder.append(directory.charAt(2 * registroindice + 1));
                    } catch (Exception e) {
                        auxStringBuilder.append("0");
                    }
                    // Skips the S9 step that follows.
                    continue;
                }
                if (registroindice != localLevels.length() - 1) {
                    auxStringBuilder.append("S9");
                }
            }

            writeFile(context, context.getResources().getString(R.string.arch0), auxStringBuilder.toString());
        }

        // Any upload flag rebuilds the record in the decoded layout: 9-digit score, 5-digit count,
        // the same 14 digits reversed, then one digit per level with S written as 0.
        if (uploadFlags[0] == 1 || uploadFlags[1] == 1 || uploadFlags[2] == 1) {

            auxStringBuilder.setLength(0);
            auxStringBuilder.append(String.format(Locale.ENGLISH, "%09d", bestScore)); //convierte a cadena de 9+5 caracteres, con 0 a la izquierda si falta
            auxStringBuilder.append(String.format(Locale.ENGLISH, "%05d", levelCount));
            record = auxStringBuilder.toString();

            for (int indicecaracter = 14; indicecaracter > 0; indicecaracter--) {
                auxStringBuilder.append(record.charAt(indicecaracter - 1));
            }
            auxStringBuilder.append(localLevels.replace("S", "0"));
            // A trailing 0 makes the digit count even when the level count is odd; when it is even
            // the pairing loop drops it, and decoding trims it anyway through the levelCount
            // limit.
            auxStringBuilder.append("0");
            record = auxStringBuilder.toString();

            auxStringBuilder.setLength(0);
            // Example: "65" becomes 'A'.
            for (int indicepar = 0; indicepar < record.length() - 1; indicepar += 2) { //cada par de dígitos se convierte en un caracter
                auxStringBuilder.append((char) Integer.parseInt(record.substring(indicepar, indicepar + 2)));
            }
            try {
                // The map is the downloaded document or an empty map when none existed, so only
                // field "a" changes in what is written back.
                documentData.put("a", auxStringBuilder.toString());
                FirebaseFirestore.getInstance().collection("usuarios")
                        .document(currentUserName)
                        .set(documentData)
                        .addOnSuccessListener(v -> onUploadSuccess(context, v))
                        .addOnFailureListener(e -> onUploadFailure(context, e));
            } catch (Exception ex) {
                // A failure to start the upload is recorded as 4 here; a failure after starting is
                // recorded by onUploadFailure.
                CloudSyncHelper.setSyncState(context, 4);
            }
            // 4 is returned at once; onUserDataLoaded stores it, and the upload listener later
            // overwrites it with 3 or 4.
            return 4;
        } else {
            // Nothing to upload: the state is stored here and again by onUserDataLoaded from the
            // return value.
            CloudSyncHelper.setSyncState(context, 3);
            return 3;
        }
    }
    /**
     * Reports the static flag, which is false before any sync and while a Firestore read is
     * pending.
     */
    public static boolean isSyncFinished() {
        return syncFinished;
    }

    /**
     * Completion callback of the Firestore read. A missing document or missing field "a" leaves
     * webData "", which mergeRemoteData treats as an account never synced. A failed task or any
     * exception only marks the sync finished and leaves the stored state as it was.
     */
    private static void onUserDataLoaded(Context context, String currentUserName, Task<DocumentSnapshot> task) {

        try {
            if (task.isSuccessful()) {

                int fileOk;
                String webData = "";
                Map<String, Object> documentData = new HashMap<>();

                DocumentSnapshot snapshot = task.getResult();

                if (snapshot != null && snapshot.exists()) { //¿existen datos en la web para este usuario? si no existen, webData queda vacía
                    documentData = snapshot.getData();

                    if (documentData != null) { //si hay datos, los traigo
                        try {
                            // A missing "a" makes get return null and toString throw; the catch
                            // keeps webData empty.
                            webData = documentData.get("a").toString();
                        } catch (Exception ex) {
                        }
                    }
                }
                fileOk = mergeRemoteData(context, webData, currentUserName, documentData);
                // syncFinished turns true before the state is stored and before any upload started
                // by the merge ends.
                syncFinished = true;
                setSyncState(context,fileOk);
            } else {
                syncFinished = true;
            }
        } catch (Exception ex) {
            syncFinished = true;
        }
    }

    /**
     * The merged record is stored remotely, recorded as state 3.
     */
    private static void onUploadSuccess(Context context, Void ignored) {
        setSyncState(context,3);
    }

    /**
     * A failed upload is recorded as 4, which resumeSync treats as a reason to try again.
     */
    private static void onUploadFailure(Context context, Exception e) {
        setSyncState(context,4);
    }


}
