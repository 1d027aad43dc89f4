import java.util.Random;

import javax.microedition.lcdui.game.GameCanvas;

public class BaseCanvas extends GameCanvas{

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
	 * Returns a value in 0 to bigint-1; bigint must not be zero. Reseeding from the clock means
	 * calls in the same millisecond with the same argument repeat.
	 */
	public final static int randomBelow( int bigint )
	{
		return abs( (new Random( System.currentTimeMillis() + ( bigint * 100 ) ) ).nextInt() % bigint );
	}
}
