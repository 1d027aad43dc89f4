/*
 * Requests an AI turn from the game canvas whenever its timer fires.
 */
import java.util.TimerTask;

final class GameTickTask extends TimerTask
{
	private UniGameCanvas game;
        
	public GameTickTask(UniGameCanvas game)
	{
		this.game = game;
	}
        
	public final void run()
	{
		game.requestAiTurn();
	}
}
