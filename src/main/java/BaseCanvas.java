import java.util.Random;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class BaseCanvas extends GameCanvas implements PlayerListener{

	 public BaseCanvas(){
		super(false);
	}

	public static final int toInt( BigNumber rnum )
	{
		return Integer.parseInt( BigNumber.truncate( rnum ).toString() );
	}

	public static final BigNumber fromInt( int i )
	{
		return BigNumber.parse( Integer.toString( i ), 10 );
	}

	public final static int abs( int i )
	{
		if ( i < 0 )
			return 0 - i;

		return i;
	}

	/**
	 * Each sound's player is listened to here and closed once it has played to its end, which frees it.
	 */
	public void playerUpdate( Player player, String event, Object eventData )
	{
		if ( PlayerListener.END_OF_MEDIA.equals( event ) )
			player.close();
	}

	/**
	 * Returns a value in 0 to bound-1; bound must not be zero. Reseeding from the clock means
	 * calls in the same millisecond with the same argument repeat.
	 */
	public final static int randomBelow( int bound )
	{
		return abs( (new Random( System.currentTimeMillis() + ( bound * 100 ) ) ).nextInt() % bound );
	}
}
