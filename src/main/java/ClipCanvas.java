import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one horizontal strip of frameCount equal-width frames. The loop thread starts on first
 * paint and stops when the thread field no longer points to it.
 */
public class  ClipCanvas extends Canvas implements Runnable
{
    private int frameIndex;
    private int drawX;
    private int drawY;
    private int clipWidth; 
    private int clipHeight;
    private int repeatCount = 0;
    private int holdCounter = 0;
    private boolean oneShot = false;
    private int frameDelay = 50;
    private int frameCount = 1;
    private int frameWidth;
    private long endTime;
    private Tamagotchi owner;
    public Thread thread = null;

    public  ClipCanvas(Tamagotchi owner, Image clipSheet, 
                       int repeatDelay, int frameCount, boolean oneShot,
                       int frameDelay)
    {
        // Action clips end vibrationMs, 3000 ms, after construction.
        endTime = System.currentTimeMillis() + Tamagotchi.vibrationMs;        
        this.oneShot = oneShot;
        this.owner = owner;
        this.frameDelay = frameDelay;
        
        //calculate how many extra ticks the last frame
        //of each animation is held
        this.repeatCount = repeatDelay / frameDelay;
        
        this.frameCount = frameCount;
        this.frameWidth = owner.clipImage.getWidth() / this.frameCount;
        
        clipWidth = this.frameWidth;
        clipHeight = owner.clipImage.getHeight();
        
        //center image on (this) canvas no matter what the phones native w & h are
        drawX = this.getWidth() / 2 - frameWidth / 2;
        drawY = this.getHeight() / 2 - owner.clipImage.getHeight() / 2;
        System.out.println("rd: " + this.repeatCount);
    }
        
    protected void paint(Graphics g)
    {
        //clear canvas
        g.setColor(0x9eb6e6);
        g.fillRect(0,0,this.getWidth(),this.getHeight());

        //draw the current frame of the clip, clipped to one frame's area;
        //the sheet is shifted left so that the frame lands in place
        if (owner.clipImage != null)
        {
            int imageX = this.drawX - this.frameIndex * frameWidth;
	        g.setClip(drawX,drawY,clipWidth,clipHeight);
	        g.drawImage(owner.clipImage,imageX,this.drawY,
	                Graphics.LEFT | Graphics.TOP);
        }
 
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    private void advanceFrame(boolean doSignal)
    {
        // When a one-shot clip ends, one decay is applied and reactToState shows a new canvas;
        // clearing thread stops this loop.
        if ((oneShot) && (System.currentTimeMillis() > endTime))
        {
            owner.pet.decay();
            owner.pet.reactToState();
            thread = null;
        } else
        {
            // The last frame is held for frameCount + repeatCount extra ticks. For the left clip
            // that is 1 + 15 = 16 ticks of 100 ms.
            if ((this.frameIndex == this.frameCount - 1) &&
               (this.repeatCount > 0) &&
               (this.holdCounter < this.frameCount + this.repeatCount))
            {
                this.holdCounter++; 
            } else
            {
                this.frameIndex++;
                if (this.frameIndex >= this.frameCount)
                {
                    this.frameIndex = 0;
                    this.holdCounter = 0;
                }
            }
            
            //signal that the canvas needs to be redrawn
            this.repaint(this.drawX,this.drawY,clipWidth,clipHeight);

            // explicitly service the repaint
            this.serviceRepaints();
        }
    }
    
    public void run()
    {
        Thread us = Thread.currentThread();
        
        while (us == thread)
        {
            synchronized(this)
            {
                try
                {
                    this.advanceFrame(true);
                    // Waiting under the lock spaces frames by frameDelay ms.
                    this.wait(this.frameDelay);
                } catch (InterruptedException e)
                {
                }
            }
        }
    }
    
    public void resetFrames()
    {
        //reset frame index and hold counter to 0
        //otherwise next value might be off edge of clip
        this.frameIndex = 0;
        this.holdCounter = 0;
    }
    
    public void releaseMemory()
    {
        System.gc();
    }
}
