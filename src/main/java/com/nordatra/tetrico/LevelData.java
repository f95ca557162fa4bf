package com.nordatra.tetrico;

import android.content.Context;

/**
 * Parses the fixed-width level records of the string array.
 */
class LevelData {
	private final int levelCount;
	private final String[] levelStrings;
	private int oneLineCount;
	private int twoLineCount;
	private int threeLineCount;
	private int fourLineCount;
	private int boxCount;
	private int metalCount;
	private String cells;
	private int mode;

	/**
	 * nLevel counts from 1. Past the last level every field is reset: boxCount 999 and cells
	 * empty. nLevel 0 or below throws.
	 */
	void loadLevel(int nLevel) {
		String levelInfo;
		if (levelCount < nLevel) {
			oneLineCount = 0;
			twoLineCount = 0;
			threeLineCount = 0;
			fourLineCount = 0;
			boxCount = 999;
			metalCount = 0;
			cells = "";
			mode = 0;
		} else {
			// After 4 skipped characters come mode (1 digit), four 2-digit line goals, boxCount
			// (3), metalCount (3), then the cells; the cells start at offset 19 of the record.
			levelInfo = levelStrings[nLevel - 1].substring(4);
			mode = Integer.parseInt(levelInfo.substring(0, 1));
			levelInfo = levelInfo.substring(1);
			oneLineCount = Integer.parseInt(levelInfo.substring(0, 2));
			levelInfo = levelInfo.substring(2);
			twoLineCount = Integer.parseInt(levelInfo.substring(0, 2));
			levelInfo = levelInfo.substring(2);
			threeLineCount = Integer.parseInt(levelInfo.substring(0, 2));
			levelInfo = levelInfo.substring(2);
			fourLineCount = Integer.parseInt(levelInfo.substring(0, 2));
			levelInfo = levelInfo.substring(2);
			boxCount = Integer.parseInt(levelInfo.substring(0, 3));
			levelInfo = levelInfo.substring(3);
			metalCount = Integer.parseInt(levelInfo.substring(0, 3));
			cells = levelInfo.substring(3);
		}
	}
	
	int getBoxCount() {
		return boxCount;
	}
	
	String getCells() {
		return cells;
	}
	
	int getOneLineCount() {
		return oneLineCount;
	}

	int getTwoLineCount() {
		return twoLineCount;
	}

	int getThreeLineCount() {
		return threeLineCount;
	}

	int getFourLineCount() {
		return fourLineCount;
	}

	int getLevelCount() {
		return levelCount;
	}

	int getMetalCount() {
		return metalCount;
	}
		
	LevelData(Context context) {
		levelStrings = context.getResources().getStringArray(R.array.cosos);
		levelCount = levelStrings.length;
	}

}
