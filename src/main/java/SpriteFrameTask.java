/*
 * Advances a sprite one frame per timer run; once the last frame is showing, the next run removes
 * the sprite from the layer manager and cancels the task, so the animation plays once.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

final class SpriteFrameTask extends TimerTask
{
	private Sprite sprite;
	private LayerManager layers;
	private SpriteAnimator animator;
        
	SpriteFrameTask(Sprite currentSprite, LayerManager layerManager, SpriteAnimator animator)
	{
		this.sprite = currentSprite;
		this.layers = layerManager;
		this.animator = animator;
	}

	public final void run()
	{
		if(sprite.getFrame() == (sprite.getFrameSequenceLength() - 1))
		{
			layers.remove(sprite);
			this.cancel();
		}
		else sprite.setFrame(sprite.getFrame() + 1);
	}
}
