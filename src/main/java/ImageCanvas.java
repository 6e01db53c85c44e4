/*
 * Shows one image centred on a coloured background and hands every key press to an optional
 * handler. The background is filled only on the first paint after the canvas is shown, and
 * hideNotify clears that flag so the next showing fills it again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCanvas extends Canvas {
	private Image image = null;
	private boolean painted = false;
	private CanvasHandler listener = null;
	private int backgroundColor = 0x9EB6E6;
	private String label = null;

	public ImageCanvas() {
		super();
	}

	public ImageCanvas(String label, String file) {
		super();
		this.label = label;
		try {
			// If loading fails the image stays null, so paint draws only the background.
			this.image = Image.createImage(file);
		} catch (IOException e1) {
			System.out.println("Cannot load PNG: " + file);
		}
	}

	public ImageCanvas(String file) {
		super();
		loadImage(file);
	}

	public void loadImage(String file) {
		try {
			this.image = Image.createImage(file);
		} catch (IOException e) {
			System.out.println("Cannot load PNG: " + file);
		}
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setListener(CanvasHandler listener) {
		this.listener = listener;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public void resetBackgroundColor() {
		this.backgroundColor = 0x9EB6E6;
	}

	public void paint(Graphics g) {
		// The background is filled only once after the canvas is shown
		if (!painted) {
			g.setColor(this.backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			painted = true;
		}

		if (image != null) {
			// Shifts halve the sizes to centre the image, e.g. canvas width 240 and image width
			// 100 give x = 120 - 50 = 70; larger images get negative offsets.
			int x = (getWidth() >> 1) - (image.getWidth() >> 1);
			int y = (getHeight() >> 1) - (image.getHeight() >> 1);

			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void hideNotify() {
		this.painted = false;
	}

	/**
	 * Every key code leads to the same handler call; the key itself is not passed on.
	 */
	protected void keyPressed(int keyCode) {
		if (this.listener != null) {
			this.listener.handle(this);
		}
	}

}
