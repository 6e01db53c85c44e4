/*
 * Callback that receives the canvas which triggered it.
 */
import javax.microedition.lcdui.Canvas;

public interface CanvasHandler {
	public void handle(Canvas canvas);

}
