package com.nordatra.tetrico;

import android.content.Context;

/**
 * Parses the fixed-width level records of the string array.
 */
class LevelData {
	private final int levelCount;
	private final String[] levelStrings;
	private int score1;
	private int score2;
	private int score3;
	private int score4;
	private int bestTime;
	private int limit;
	private String cells;
	private int mode;

	/**
	 * nLevel counts from 1. Past the last level every field is reset: bestTime 999 and cells
	 * empty. nLevel 0 or below throws.
	 */
	void loadLevel(int nLevel) {
		String levelInfo;
		if (levelCount < nLevel) {
			score1		= 0;
			score2		= 0;
			score3		= 0;
			score4		= 0;
			bestTime	= 999;
			limit		= 0;
			cells		= "";
			mode		= 0;
		} else {
			// After 4 skipped characters come mode (1 digit), four 2-digit scores, bestTime (3),
			// limit (3), then the cells; the cells start at offset 19 of the record.
			levelInfo = levelStrings[nLevel - 1].substring(4);
			mode 	= Integer.parseInt(levelInfo.substring(0, 1));
			levelInfo = levelInfo.substring(1);
			score1 	= Integer.parseInt(levelInfo.substring(0, 2));
			levelInfo = levelInfo.substring(2);
			score2 	= Integer.parseInt(levelInfo.substring(0, 2));
			levelInfo = levelInfo.substring(2);
			score3 	= Integer.parseInt(levelInfo.substring(0, 2));
			levelInfo = levelInfo.substring(2);
			score4 	= Integer.parseInt(levelInfo.substring(0, 2));
			levelInfo = levelInfo.substring(2);
			bestTime = Integer.parseInt(levelInfo.substring(0, 3));
			levelInfo = levelInfo.substring(3);
			limit 	= Integer.parseInt(levelInfo.substring(0, 3));
			cells	= levelInfo.substring(3);
		}
	}
	
	int getBestTime() {
		return bestTime;
	}
	
	String getCells() {
		return cells;
	}
	
	int getScore1() {
		return score1;
	}

	int getScore2() {
		return score2;
	}

	int getScore3() {
		return score3;
	}

	int getScore4() {
		return score4;
	}

	int getLevelCount() {
		return levelCount;
	}

	int getLimit() {
		return limit;
	}
		
	LevelData(Context context) {
		levelStrings = context.getResources().getStringArray(R.array.cosos);
		levelCount = levelStrings.length;
	}

}
