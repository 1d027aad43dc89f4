import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays a one-shot sprite animation at a position, sharing one timer across repeated starts.
 */
final class SpriteAnimator
{
	private Timer timer = null;
	private TimerTask frameTask;
	private Sprite sprite;
	private LayerManager layers;

	public SpriteAnimator(Sprite currentSprite, int x, int y, LayerManager layerManager)
	{
		sprite = currentSprite;
		sprite.setFrame(0);
		sprite.setPosition(x, y);
		layers = layerManager;
		// Index 0 draws the sprite above all other layers.
		layers.insert(sprite, 0);
	}

	public final void start(int x, int y)
	{
		// One timer is created lazily and reused, so each start adds a task to the same timer
		// thread. A task still playing is stopped, so the new one alone moves the sprite.
		if(timer == null) timer = new Timer();
		if(frameTask != null) frameTask.cancel();
		sprite.setFrame(0);
		sprite.setPosition(x, y);
		frameTask = new SpriteFrameTask(sprite, layers, this);
		// Advances a frame every 100 ms after an initial 100 ms delay.
		timer.scheduleAtFixedRate(frameTask, 100, 100);
		layers.insert(sprite, 0);
	}
}
