package com.nordatra.tetrico;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/*
§ Adaptador para el ayudaGrid: muestra una miniatura del tablero de cada pantalla. Las pantallas
aún no disponibles se muestran en gris con un candado.
*/

class GridAdapter extends BaseAdapter {
	private final int[] levels;
	private final int currentLevel;
	private final int starLevel;
	private final int[][] currentBoard;
	private final int[][] starBoard;
	private final LevelData levelData;
	
	private final Context context;
	
	/**
	 * levels holds one entry per screen, and positions above curLev are locked. A board is drawn
	 * only when its [0][0] cell is 1; otherwise the level's initial design is shown.
	 */
	GridAdapter(Context ctx, int []levs, int curLev, int strLev, int[][] curBoard, int [][] strBoard) {
		context = ctx;
		currentLevel = curLev;
		levels = levs;
		starLevel = strLev;
		currentBoard = curBoard;
		starBoard = strBoard;
		levelData = new LevelData(context);
	}

	@Override
	public int getCount() {
		return levels.length;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	/**
	 * Indexed by cell value + 1, so values -1 to 8 map to these ten colours.
	 */
	private final int[] palette = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
									Color.GRAY, Color.MAGENTA, Color.argb(255, 166,123, 44), Color.DKGRAY};

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		ImageView iconoEstrella, imagenia, iconoCan;
		TextView textia;
		RelativeLayout fondoia;
		int estado;

		// Views are recycled, so the holder is built only when a view is first inflated.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.grid, parent, false);
			GridViewHolder holder = new GridViewHolder();
			holder.label = v.findViewById(R.id.grid_text);
			holder.preview = v.findViewById(R.id.grid_image);
			holder.iconA = v.findViewById(R.id.grid_imagea);
			holder.iconB = v.findViewById(R.id.grid_imagef);
			holder.lockIcon = v.findViewById(R.id.grid_candado);
			holder.root = v.findViewById(R.id.grid);
			v.setTag(holder);
		}

		GridViewHolder holder = (GridViewHolder) v.getTag();
		fondoia = holder.root;
		iconoEstrella = holder.iconA;
		textia = holder.label;
		imagenia = holder.preview;
		iconoCan = holder.lockIcon;

		textia.setText(String.format(Locale.ENGLISH, "%d", position + 1));

		int Cx, Cy, clie;
		// A 10x20 thumbnail, one pixel per cell, stored row by row at index 10*Cy+Cx.
		int[] curPixels = new int[200];

		// Locked screen: a fully transparent thumbnail, which needs ARGB_8888 to keep alpha, over
		// grey with a lock icon.
		if (position > currentLevel) {     // 1. Si la pantalla aún no está disponible
			iconoEstrella.setImageResource(R.drawable.gridgrisa);
			ImageView dummyPtr = v.findViewById(R.id.grid_imagef);
			dummyPtr.setImageResource(R.drawable.gridgris);
			textia.setTextColor(Color.BLACK);
			// Miniatura transparente
			for (Cy = 0; Cy < 20; Cy++) {
				for (Cx = 0; Cx < 10; Cx++) {
					clie = Color.argb(0, 255, 255, 255);
					curPixels[10 * Cy + Cx] = clie;
				}
			}
			fondoia.setBackgroundColor(Color.argb(255, 84, 84, 84));
			iconoCan.setImageResource(R.drawable.candado);
			Bitmap bmp = Bitmap.createBitmap(curPixels, 10, 20, Bitmap.Config.ARGB_8888);
			bmp = Bitmap.createScaledBitmap(bmp, 100, 200, true);
			imagenia.setImageBitmap(bmp);
		} else {
			iconoCan.setImageResource(R.drawable.candadot);
			textia.setTextColor(Color.WHITE);
			estado = 0;               // 0=diseño inicial, 1=tablero actual, 2=tablero de la solución estrella
			if (position == currentLevel) {
				iconoEstrella.setImageResource(R.drawable.gridactuala);
				ImageView dummyPtr = v.findViewById(R.id.grid_imagef);
				dummyPtr.setImageResource(R.drawable.gridactual);
				fondoia.setBackgroundColor(Color.argb(255, 127, 0, 0));
				estado = (currentBoard[0][0] == 1) ? 1 : 0;
			} else if (levels[position] == 99) {
				if (position != starLevel) textia.setTextColor(Color.BLACK);
				iconoEstrella.setImageResource(R.drawable.gridgrisa);
				((ImageView) v.findViewById(R.id.grid_imagef)).setImageResource(R.drawable.gridgris);
				fondoia.setBackgroundColor(Color.argb(255, 84, 84, 84));
			} else if (position == starLevel) {
				iconoEstrella.setImageResource(R.drawable.gridstarsva);
				ImageView dummyPtr = v.findViewById(R.id.grid_imagef);
				// levels value 1 picks the ...3 drawable, 2 to 3 picks ...2, 4 to 7 picks ...1,
				// and anything higher picks ...0.
				if (levels[position] == 1) dummyPtr.setImageResource(R.drawable.gridstarsv3);
				else if (levels[position] < 4) dummyPtr.setImageResource(R.drawable.gridstarsv2);
				else if (levels[position] < 8) dummyPtr.setImageResource(R.drawable.gridstarsv1);
				else dummyPtr.setImageResource(R.drawable.gridstarsv0);
				fondoia.setBackgroundColor(Color.argb(255, 45, 119, 173));
				estado = (starBoard[0][0] == 1) ? 2 : 0;
			} else {
				iconoEstrella.setImageResource(R.drawable.gridstarsa);
				ImageView dummyPtr = v.findViewById(R.id.grid_imagef);
				if (levels[position] == 1) dummyPtr.setImageResource(R.drawable.gridstars3);
				else if (levels[position] < 4) dummyPtr.setImageResource(R.drawable.gridstars2);
				else if (levels[position] < 8) dummyPtr.setImageResource(R.drawable.gridstars1);
				else dummyPtr.setImageResource(R.drawable.gridstars0);
				fondoia.setBackgroundColor(Color.argb(255, 0, 74, 127));
			}
			// Pinta la miniatura según el estado
			switch (estado) {
				case 0 : 			// Uno nuevo muestra el diseño inicial
					// Limpia TODAS las linias
					for (Cy = 0; Cy < 20; Cy++) {
						for (Cx = 0; Cx < 10; Cx++) {
							clie = (Cx == 0 || Cx == 9 || Cy == 0 || Cy == 19) ? Color.BLACK : Color.BLACK;
							curPixels[10 * Cy + Cx] = clie;
						}
					}
					levelData.loadLevel(position + 1);
					String pieces = levelData.getCells();
					while (pieces.length() > 0) {
						// cells is a run of 4-character groups: column, two-digit row, colour.
						// "5104" puts palette[5] at row 10-3=7, column 5, index 75. A length that
						// is not a multiple of 4 throws; an empty string leaves the board black.
						String chun = pieces.substring(3, 4);
						curPixels[10 * (Integer.parseInt(pieces.substring(1, 3)) - 3) + Integer.parseInt(pieces.substring(0, 1))] = palette[Integer.parseInt(chun) + 1];
						pieces = pieces.substring(4);
					}
					break;
				case 1:				// Pantalla actual: muestra el tablero actual
					for (Cy = 0; Cy < 20; Cy++) {
						for (Cx = 0; Cx < 10; Cx++) {
							// Boards are indexed [x][y]. Rows 3 to 22 are shown, so a board needs
							// 10 columns and at least 23 rows.
							curPixels[10 * Cy + Cx] = palette[currentBoard[Cx][Cy + 3] + 1];
						}
					}
					break;
				case 2:				// Muestra el tablero de la solución estrella
					for (Cy = 0; Cy < 20; Cy++) {
						for (Cx = 0; Cx < 10; Cx++) {
							curPixels[10 * Cy + Cx] = palette[starBoard[Cx][Cy + 3] + 1];
						}
					}
					break;
			}
			// RGB_565 has no alpha, so dimming goes through setImageAlpha. Scaling without
			// filtering keeps every cell a sharp 10x10 block.
			Bitmap bmp = Bitmap.createBitmap(curPixels, 10, 20, Bitmap.Config.RGB_565);
			if (levels[position] != 99) {
				imagenia.setImageAlpha(255);
		  	} else {
				imagenia.setImageAlpha(10);
		  	}
		  	bmp = Bitmap.createScaledBitmap(bmp, 100, 200, false);
		  	imagenia.setImageBitmap(bmp);
		}

		return v;
	}
	
	private static class GridViewHolder {
		RelativeLayout root;
		TextView label;
		ImageView preview;
		ImageView iconA;
		ImageView iconB;
		ImageView lockIcon;
	}
}
