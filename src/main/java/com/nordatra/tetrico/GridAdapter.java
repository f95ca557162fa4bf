/*
 * Supplies one grid cell per screen, each showing the screen number, coloured bands, a lock icon
 * and a 10x20 thumbnail of the board. getView picks a style from where the position falls against
 * currentLevel and repeatLevel, and from that screen's levels entry. It then fills a pixel array
 * either from a saved board or from the level's starting cells read through LevelData, and scales
 * it up tenfold into the preview. Views are recycled through a holder kept in the view's tag.
 */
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
Adaptador para el ayudaGrid: muestra una miniatura del tablero de cada pantalla. Las pantallas
aún no disponibles se muestran en gris con un candado.
*/

class GridAdapter extends BaseAdapter {
	private final int[] levels;
	private final int currentLevel;
	private final int repeatLevel;
	/**
	 * Boards are indexed [x][row]; getView reads columns 0 to 9 and rows 3 to 22, so each board
	 * needs at least 10 columns of 23 rows.
	 */
	private final int[][] currentBoard;
	private final int[][] repeatBoard;
	private final LevelData levelData;
	
	private final Context context;
	
	/**
	 * levels holds one entry per screen, and positions above currentLevel are locked. A board is drawn
	 * only when its [0][0] cell is 1; otherwise the level's initial design is shown.
	 */
	GridAdapter(Context context, int[] levels, int currentLevel, int repeatLevel, int[][] currentBoard, int[][] repeatBoard) {
		this.context = context;
		this.currentLevel = currentLevel;
		this.levels = levels;
		this.repeatLevel = repeatLevel;
		this.currentBoard = currentBoard;
		this.repeatBoard = repeatBoard;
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
	 * A cell value v is drawn with palette[v + 1], so -1 gives black, 0 red and 8 dark grey;
	 * values outside -1..8 throw ArrayIndexOutOfBoundsException.
	 */
	private final int[] palette = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
									Color.GRAY, Color.MAGENTA, Color.argb(255, 166,123, 44), Color.DKGRAY};

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		ImageView topBand, starsBand, preview, lockIcon;
		TextView label;
		RelativeLayout root;
		int estado;

		// A freshly inflated view gets a holder with its child views looked up once. Recycled
		// views reuse it from the tag, so each branch below must set every band, colour and icon
		// again, or a recycled cell keeps the previous screen's look.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.grid, parent, false);
			GridViewHolder holder = new GridViewHolder();
			holder.label = v.findViewById(R.id.grid_text);
			holder.preview = v.findViewById(R.id.grid_image);
			holder.topBand = v.findViewById(R.id.grid_imagea);
			holder.starsBand = v.findViewById(R.id.grid_imagef);
			holder.lockIcon = v.findViewById(R.id.grid_candado);
			holder.root = v.findViewById(R.id.grid);
			v.setTag(holder);
		}

		GridViewHolder holder = (GridViewHolder) v.getTag();
		root = holder.root;
		topBand = holder.topBand;
		starsBand = holder.starsBand;
		label = holder.label;
		preview = holder.preview;
		lockIcon = holder.lockIcon;

		label.setText(String.format(Locale.ENGLISH, "%d", position + 1));

		int x, y;
		// A 10x20 thumbnail, one pixel per cell, stored row by row at index 10*y+x.
		int[] curPixels = new int[200];

		if (position > currentLevel) {     // 1. Si la pantalla aún no está disponible
			topBand.setImageResource(R.drawable.gridgrisa);
			starsBand.setImageResource(R.drawable.gridgris);
			label.setTextColor(Color.BLACK);
			// Miniatura transparente
			for (y = 0; y < 20; y++) {
				for (x = 0; x < 10; x++) {
					curPixels[10 * y + x] = Color.argb(0, 255, 255, 255);
				}
			}
			root.setBackgroundColor(Color.argb(255, 84, 84, 84));
			lockIcon.setImageResource(R.drawable.candado);
			// The pixels are fully transparent in an ARGB_8888 bitmap, so only the grey background
			// shows through the preview.
			Bitmap bmp = Bitmap.createBitmap(curPixels, 10, 20, Bitmap.Config.ARGB_8888);
			bmp = Bitmap.createScaledBitmap(bmp, 100, 200, true);
			preview.setImageBitmap(bmp);
		} else {
			lockIcon.setImageResource(R.drawable.candadot);
			label.setTextColor(Color.WHITE);
			estado = 0;               // 0=diseño inicial, 1=tablero actual, 2=tablero de la solución estrella
			// The current screen is tested first, so it gets this style even if its entry is 99 or
			// it equals repeatLevel. Its live board replaces the starting design only when
			// currentBoard[0][0] is 1.
			if (position == currentLevel) {
				topBand.setImageResource(R.drawable.gridactuala);
				starsBand.setImageResource(R.drawable.gridactual);
				root.setBackgroundColor(Color.argb(255, 127, 0, 0));
				estado = (currentBoard[0][0] == 1) ? 1 : 0;
			} else if (levels[position] == 99) {
				// An entry of 99 is tested before repeatLevel, so such a screen always gets the
				// grey bands and keeps estado 0. Its label stays white only when it is also the
				// repeat screen, and its thumbnail is later drawn at alpha 10.
				if (position != repeatLevel) label.setTextColor(Color.BLACK);
				topBand.setImageResource(R.drawable.gridgrisa);
				starsBand.setImageResource(R.drawable.gridgris);
				root.setBackgroundColor(Color.argb(255, 84, 84, 84));
			} else if (position == repeatLevel) {
				topBand.setImageResource(R.drawable.gridstarsva);
				// The strip comes from thresholds on the entry: 1 gives the v3 drawable, any other
				// value below 4 gives v2, 4 to 7 gives v1, and 8 or more gives v0. For example, an
				// entry of 5 shows gridstarsv1.
				if (levels[position] == 1) starsBand.setImageResource(R.drawable.gridstarsv3);
				else if (levels[position] < 4) starsBand.setImageResource(R.drawable.gridstarsv2);
				else if (levels[position] < 8) starsBand.setImageResource(R.drawable.gridstarsv1);
				else starsBand.setImageResource(R.drawable.gridstarsv0);
				root.setBackgroundColor(Color.argb(255, 45, 119, 173));
				estado = (repeatBoard[0][0] == 1) ? 2 : 0;
			} else {
				topBand.setImageResource(R.drawable.gridstarsa);
				// These are the same thresholds as the repeat screen, using the drawables without
				// the v.
				if (levels[position] == 1) starsBand.setImageResource(R.drawable.gridstars3);
				else if (levels[position] < 4) starsBand.setImageResource(R.drawable.gridstars2);
				else if (levels[position] < 8) starsBand.setImageResource(R.drawable.gridstars1);
				else starsBand.setImageResource(R.drawable.gridstars0);
				root.setBackgroundColor(Color.argb(255, 0, 74, 127));
			}
			// Pinta la miniatura según el estado
			switch (estado) {
				case 0 : 			// Uno nuevo muestra el diseño inicial
					// Limpia TODAS las linias
					for (y = 0; y < 20; y++) {
						for (x = 0; x < 10; x++) {
							curPixels[10 * y + x] = Color.BLACK;
						}
					}
					// loadLevel counts from 1; past the last record, cells comes back empty and
					// the thumbnail stays black.
					levelData.loadLevel(position + 1);
					String pieces = levelData.getCells();
					while (pieces.length() > 0) {
						// Each cell takes four digits: the column, a two-digit row and a colour,
						// with the row shifted by the same 3 used for the boards below. For
						// example, 5222 sets index 10*19+5 = 195 to palette[3], which is green.
						curPixels[10 * (Integer.parseInt(pieces.substring(1, 3)) - 3) + Integer.parseInt(pieces.substring(0, 1))] = palette[Integer.parseInt(pieces.substring(3, 4)) + 1];
						pieces = pieces.substring(4);
					}
					break;
				case 1:				// Pantalla actual: muestra el tablero actual
					for (y = 0; y < 20; y++) {
						for (x = 0; x < 10; x++) {
							// Thumbnail row y is board row y+3, so board rows 0 to 2 never appear.
							curPixels[10 * y + x] = palette[currentBoard[x][y + 3] + 1];
						}
					}
					break;
				case 2:				// Muestra el tablero de la solución estrella
					for (y = 0; y < 20; y++) {
						for (x = 0; x < 10; x++) {
							curPixels[10 * y + x] = palette[repeatBoard[x][y + 3] + 1];
						}
					}
					break;
			}
			// RGB_565 has no alpha channel, so the dimming for 99 entries is done with
			// setImageAlpha on the view, not in the pixels.
			Bitmap bmp = Bitmap.createBitmap(curPixels, 10, 20, Bitmap.Config.RGB_565);
			if (levels[position] != 99) {
				preview.setImageAlpha(255);
		  	} else {
				preview.setImageAlpha(10);
		  	}
		  	// Tenfold scaling without filtering keeps each cell a sharp 10x10 block.
		  	bmp = Bitmap.createScaledBitmap(bmp, 100, 200, false);
		  	preview.setImageBitmap(bmp);
		}

		return v;
	}
	
	/**
	 * Caches a cell's child views so they are looked up only when the view is first inflated.
	 */
	private static class GridViewHolder {
		RelativeLayout root;
		TextView label;
		ImageView preview;
		ImageView topBand;
		ImageView starsBand;
		ImageView lockIcon;
	}
}
