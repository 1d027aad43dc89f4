/*
 * Runs as a two-stage list: stage 0 lists ranks from Airman up to the screen's earned rank, and
 * the first selection stores that index and refills the same list with the four factions. The
 * second selection builds a UniGameCanvas, passes it the faction index and chosen rank, and makes
 * it current. Both stages run through commandAction whichever command arrives.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lets the player pick a starting rank up to the one already earned, then a faction, and opens a
 * new map with both choices.
 */
final class RankSelector extends List implements CommandListener
{
	private Display display;	//The display for this midlet
	private GameScreen campaign;	//Game screen this menu relates to
	/**
	 * 0 while ranks are listed, 1 while factions are listed; it never goes past 1.
	 */
	private int stage;	//Current stage in selecting rank
	/**
	 * Holds the earned rank from the constructor, then the chosen one after stage 0.
	 */
	private int rank = 0;	//Selected rank
	private Uni midlet;

	RankSelector(Uni midlet, GameScreen screen, Display display, Displayable master)
	{
		super("Starting Rank", List.IMPLICIT);
		this.display = display;
		this.campaign = screen;
		this.midlet = midlet;
		stage = 0;
		rank = screen.getRank();
		// Each case lists rank + 1 entries in rank order, so a list index equals the rank number:
		// earned rank 2 gives Airman, Sergeant and Master Sergeant at indexes 0 to 2. A rank
		// outside 0 to 7 lists nothing.
		switch(rank)
		{
			case 7:
				append("Airman", null);
				append("Sergeant", null);
				append("Master Sergeant", null);
				append("Lieutenant", null);
				append("Captain", null);
				append("Major", null);
				append("Colonel", null);
				append("General", null);
			break;
			case 6:
				append("Airman", null);
				append("Sergeant", null);
				append("Master Sergeant", null);
				append("Lieutenant", null);
				append("Captain", null);
				append("Major", null);
				append("Colonel", null);
			break;
			case 5:
				append("Airman", null);
				append("Sergeant", null);
				append("Master Sergeant", null);
				append("Lieutenant", null);
				append("Captain", null);
				append("Major", null);
			break;
			case 4:
				append("Airman", null);
				append("Sergeant", null);
				append("Master Sergeant", null);
				append("Lieutenant", null);
				append("Captain", null);
			break;
			case 3:
				append("Airman", null);
				append("Sergeant", null);
				append("Master Sergeant", null);
				append("Lieutenant", null);
			break;
			case 2:
				append("Airman", null);
				append("Sergeant", null);
				append("Master Sergeant", null);
			break;
			case 1:
				append("Airman", null);
				append("Sergeant", null);
			break;
			case 0:
				append("Airman", null);
			break;
		}
		setCommandListener(this);
		display.setCurrent(this);
	}

	public final void commandAction(Command cmd, Displayable s)
	{
		if(stage == 0)
		{
			rank = getSelectedIndex();
			stage++;
			this.deleteAll();
			this.setTitle("Choose your faction");
			append("TIAN (RED)", null);
			append("SLIM (BLUE)", null);
			append("IZM(GREEN)", null);
			append("EUW (YELLOW)", null);
		}
		else if(stage == 1) 
		{
			UniGameCanvas uni = new UniGameCanvas(midlet, campaign.getLoader(), campaign, -1);
			// The index follows the append order: 0 TIAN, 1 SLIM, 2 IZM, 3 EUW.
			uni.setFaction(this.getSelectedIndex());
			uni.setPromotionLevel(rank);
			display.setCurrent(uni);
		}
	}
}
