/*
 * Runs the game loop on its own thread. After a short start-up pause, each pass while running is
 * true sets setNoSalir(true) on the view, advances its state, draws it only when it reports a
 * redraw is needed, posts the canvas and then clears the flag. Calling setRunning(false) ends the
 * loop after the current pass.
 */
package com.nordatra.tetrico;

import android.graphics.Canvas;
import android.os.Build;
import android.view.SurfaceHolder;

/*
RenderThread actualiza el estado de la vista y la dibuja mientras isRunning() sea cierto.
*/

class RenderThread
		extends Thread {
	private final SurfaceHolder holder;
	private final TetricoView view;
	private boolean running;
	
	boolean isRunning() {
		return running;
	}
	
	void setRunning(boolean running) {
		this.running = running;
	}
	
	RenderThread(SurfaceHolder holder, TetricoView view) {
		this.holder = holder;
		this.view = view;
	}
	
	@Override
	public void run() {
		try {
			sleep(100, 1);
		} catch (InterruptedException ie) { /* dummy */ }
		Canvas c;
		
		// From API 26 the canvas comes from lockHardwareCanvas; older versions use lockCanvas, and
		// the two loops are otherwise alike.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			while (running) {
				c = null;
				view.setNoSalir(true);
				try {
					synchronized (holder) {
						view.updateState();
						if (view.isRedrawNeeded()) {
							c = holder.lockHardwareCanvas();
							view.draw(c);
						}
					}
				} catch (Exception e) {
					// do nothing, cancel
				} finally {
					// Posting in finally releases a locked canvas even when updateState or draw
					// throws.
					if (c != null) {
						try {
							holder.unlockCanvasAndPost(c);
						} catch (Exception e) { /* salida */ }
					}
				}
				view.setNoSalir(false);
			}
		} else {
			while (running) {
				c = null;
				view.setNoSalir(true);
				try {
					synchronized (holder) {
						view.updateState();
						if (view.isRedrawNeeded()) {
							c = holder.lockCanvas();
							view.draw(c);
						}
					}
				} catch (Exception e) {
					// do nothing, cancel
				} finally {
					if (c != null) {
						try {
							holder.unlockCanvasAndPost(c);
						} catch (Exception e) { /* salida */ }
					}
				}
				view.setNoSalir(false);
			}
		}
	}
}
