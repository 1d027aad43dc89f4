/*
 * Draws a loading bar on its own thread while another thread reports progress through setProgress
 * and setStatus. setGraphics must be called before start, since run draws every frame into that
 * Graphics object. Each pass, about every 20 ms, clears the screen, draws the logo and an outline,
 * then fills a bar whose width tracks progress; the thread ends after drawing a frame at 100 or
 * more.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseCanvas implements Runnable
{
	private Graphics graphics;
	private int width;
	private int height;
	// Set by the loading thread while this one draws, so each pass reads it afresh.
	private volatile int progress = 0;
	private String status = "";
	private Image loadingImage;	
	private BigNumber value;
	private String displayText;
	private Thread thread;
	private boolean running = false;

	LoadingScreen(Uni game, boolean isPortraitMod, int width, int height)
	{
		this.width = width;
		this.height = height;
		try
		{
			loadingImage = Image.createImage("/sprites/spr_Loading.png");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	public final void start()
	{
		thread = new Thread(this);
		running = true;
		thread.start();
	}

	public final void run()
	{
		while(running)
		{
			//Scale the progress to the length of the loading bar; 0 percent draws no bar
			value = BigNumber.parse(String.valueOf(width / 2 * progress), 10).divide(BigNumber.parse("101", 10));
			// Worked example: width 240 and progress 50 give 120 * 50 = 6000, which divided by 101
			// is about 59.4; at 100 it is about 118.8, still inside the 120-pixel outline.
			value = BigNumber.normalize(value);
			displayText = value.toString();
			// Drops the fraction so parseInt below gets a whole number, 59 in the example.
			if(displayText.indexOf(".") != -1) displayText = displayText.substring(0, displayText.indexOf("."));
			graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.width, this.height);
			graphics.drawImage(loadingImage, this.width / 2, this.height / 3 - 32, Graphics.HCENTER | Graphics.TOP);
			graphics.setColor(255, 255, 255);
              	graphics.drawRect(this.width / 4, this.height / 2 + this.height / 4, this.width / 2, 32);
			// Yellow only while the status is exactly Saving, red for any other status.
			if(status.equals("Saving")) graphics.setColor(255, 255, 32);
			else graphics.setColor(255, 32, 32);
			graphics.fillRect(this.width / 4 + 1, this.height / 2 + this.height / 4 + 1, Integer.parseInt(displayText), 31);
				if(progress >= 100) running = false;
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public final void setProgress(int progressPct)
	{
		this.progress = progressPct;
	}

	public final int getProgress()
	{
		return this.progress;
	}

	public final void setStatus(String description)
	{
		this.status = description;
	}

	public final void setGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}
}
