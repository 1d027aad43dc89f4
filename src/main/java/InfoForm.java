/*
 * Shows a multi-page text screen that a Next command steps through before handing the display back
 * to the screen that opened it. Each constructor fills the first page, sets a starting page number
 * and makes the form current at once, so the caller only has to construct it. commandAction reads
 * page to choose what the next press shows: from 0 the stats, from 1 the credits, from 2 the
 * ranking list, and from 3 the previous screen again. Each page holds a single text item, which is
 * removed before the next page's text is appended.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class InfoForm extends Form implements CommandListener
{
	/**
	 * Stored so commandAction can put previous back on screen after the last page.
	 */
	private Display display;	//The display for this midlet
	/**
	 * Set once in each constructor and shown again when Next is pressed on page 3.
	 */
	private Displayable previous;	//The menu that last loaded this menu
	/**
	 * Static, so every InfoForm shares this one Command object, and commandAction recognises it by
	 * reference comparison rather than by label.
	 */
	private static Command nextCommand = new Command("Next", Command.OK, 0);	//next command
	/**
	 * Kept for the Current Stats page, which only the help constructor reaches by paging; the
	 * stats constructor appends it straight away instead.
	 */
	private String stats;	//Current User Stats
	/**
	 * The initializer is overwritten by every constructor, so the starting value always comes from
	 * the constructor. The value names what the next Next press will show, not the page currently
	 * on screen.
	 */
	private int page = 1;	//The page that is currently being viewed of this form

	/**
	 * Help-first tour: starting from page 0, successive Next presses show Help, Current Stats,
	 * About and Ranking System, then return to parent, four pages in all.
	 */
	InfoForm(Display display, Displayable parent, String stats)
	{
		super("Help", null);
		this.display = display;
		this.previous = parent;
		this.stats = stats;
		// Page 0 is the only start that passes through the stats and credits pages.
		page = 0;
		// The whole help text goes in as one string item, which, as the form's only item, sits at
		// index 0 for the first delete.
		append("Description: In a battle for control over Uni (a small yet vital portion of a galaxy), 4 factions: TIAN, IZM, SLIM, and EUW, fight in a war full of manipulation, betrayal, and destruction. Choose a faction and move up the ranks to become a General of your faction and help cease control of Uni by way of compromise or take over.\n\nNew Games: At the start of a NEW GAME you must choose your starting rank. This rank determines how much control you have over your factions forces and regions. You unlock new rankings by destroying enemies, winning battles, and conquering regions. You also choose which faction you want to represent. Your faction will not affect the gameplay at, but it does designate the color of your ships and flags.\n\nRegions: Depending on your ranking, either you or your computer controlled General will manage the regions of your faction. Each region is divided into two halves with each half able to be conquered by a different faction. You recieve 3 turns each round for performing specific actions. These actions include:\n\nAttack - Attacks an enemy region in close proximity to your region.\nRally - Assemble 10 ships from a relative region and move them to current region. (Ships are available next round)\nSpy -  Steal an enemy region's stats. (Results shown next round)\nAlliance - Befriend a faction. (Insures that you wont be attacked by a region)\nCapture Region - Conquers an empty Region with 10 ships.\n\nAttacking: It's easy to attack enemy factions. Before fighting a battle, you or your General set the number of ships your faction will attack with. You also set how many ships you want to retreat with. If you defeat all of the opponent's ships in that region, you conquer the opponent's region with your remaining ships.\n\n Defending: Beware. Enemy factions can attack your regions. When this happens the number of Ships in your current region is the number of ships you must use to battle with. If all of your ships are destroyed, your region will be conquered by the enemy faction's remaining ships.\n\n Battling: There are four main ships when battling an enemy faction: \nZio - A normal sized ship with decent acceleration, turning, and speed. It shoots missles at a slower rate but can take out any ship in two hits or less.\nMaged - A large and Heavy ship with slow acceleration and speed. It does turn quickly and its missle eliminates any ship except other Mageds in one hit. \nEaven -  This light and small ship has quick acceleration, turning, and speed. It also shoots missles quickly but the missles only do small amounts of damage. \nEl - This larger sized ship has fast acceleration and a decent speed. It turns at a normal rate and shoots decently powered missles at a steady rate.)\nAt the start of each battle you are given a random ship, and everytime your ship is destroyed you either have to wait for the next ship to spawn, or transfer to the next active ship. These options depend on your rank.\n\nControls: Controlling your cursor in Uni Region's Mode is simple. Navigate the regions using the up and down keys on your phone and press fire to select a region. From there you can navigate the menu's to perform specific actions.\nControlling ships in battle mode is only a tad more complicated. To accelerate and slow down, press the up and down keys on your phone. To turn your ship left and right, press the left and right keys on your phone. To fire a missle, press the fire key on your phone.\nFor every mode that you are in you can always press your phones soft key to pull up a menu allowing you to exit the game, navigate menus, and perform special rank specific functions.\n\nWinning: In order to win the game, you must either conquer all the regions of Uni or have an alliance with only one faction and defeat all others. If you lose control of all of your regions. You will lose the game.\n\nStats: For every action you perform in Uni, you recieve a certain number of points. These points are used to track your progress and determine when you will get your next promotion and move to your next rank.  \n\n");
		addCommand(nextCommand);
		this.setCommandListener(this);
	
		// The form replaces whatever was current as soon as it is built.
		this.display.setCurrent(this);	
	}

	/**
	 * Stats-first form: the stats string is the first page, and starting at page 2 sends the first
	 * Next straight to Ranking System, so the form shows two pages before returning to parent.
	 */
	InfoForm(Display display, Displayable parent, String stats, byte b)
	{
		super("Show Stats", null);
		this.display = display;
		this.previous = parent;
		this.stats = stats;
		// Page 2 skips the branches that would show the stats again and the credits.
		page = 2;
		append(stats);
		addCommand(nextCommand);
		this.setCommandListener(this);
	
		this.display.setCurrent(this);	
	}

	/**
	 * Help text under a caller-chosen title; like the stats form it starts at page 2, so Next
	 * leads to Ranking System and then back, leaving out the stats and credits pages.
	 */
	InfoForm(Display display, Displayable parent, String stats, String title)
	{
		super(title, null);
		this.display = display;
		this.previous = parent;
		this.stats = stats;
		page = 2;
		append("Description: In a battle for control over Uni (a small yet vital portion of a galaxy), 4 factions: TIAN, IZM, SLIM, and EUW, fight in a war full of manipulation, betrayal, and destruction. Choose a faction and move up the ranks to become a General of your faction and help cease control of Uni by way of compromise or take over.\n\nNew Games: At the start of a NEW GAME you must choose your starting rank. This rank determines how much control you have over your factions forces and regions. You unlock new rankings by destroying enemies, winning battles, and conquering regions. You also choose which faction you want to represent. Your faction will not affect the gameplay at, but it does designate the color of your ships and flags.\n\nRegions: Depending on your ranking, either you or your computer controlled General will manage the regions of your faction. Each region is divided into two halves with each half able to be conquered by a different faction. You recieve 3 turns each round for performing specific actions. These actions include:\n\nAttack - Attacks an enemy region in close proximity to your region.\nRally - Assemble 10 ships from a relative region and move them to current region. (Ships are available next round)\nSpy -  Steal an enemy region's stats. (Results shown next round)\nAlliance - Befriend a faction. (Insures that you wont be attacked by a region)\nCapture Region - Conquers an empty Region with 10 ships.\n\nAttacking: It's easy to attack enemy factions. Before fighting a battle, you or your General set the number of ships your faction will attack with. You also set how many ships you want to retreat with. If you defeat all of the opponent's ships in that region, you conquer the opponent's region with your remaining ships.\n\n Defending: Beware. Enemy factions can attack your regions. When this happens the number of Ships in your current region is the number of ships you must use to battle with. If all of your ships are destroyed, your region will be conquered by the enemy faction's remaining ships.\n\n Battling: There are four main ships when battling an enemy faction: \nZio - A normal sized ship with decent acceleration, turning, and speed. It shoots missles at a slower rate but can take out any ship in two hits or less.\nMaged - A large and Heavy ship with slow acceleration and speed. It does turn quickly and its missle eliminates any ship except other Mageds in one hit. \nEaven -  This light and small ship has quick acceleration, turning, and speed. It also shoots missles quickly but the missles only do small amounts of damage. \nEl - This larger sized ship has fast acceleration and a decent speed. It turns at a normal rate and shoots decently powered missles at a steady rate.)\nAt the start of each battle you are given a random ship, and everytime your ship is destroyed you either have to wait for the next ship to spawn, or transfer to the next active ship. These options depend on your rank.\n\nControls: Controlling your cursor in Uni Region's Mode is simple. Navigate the regions using the up and down keys on your phone and press fire to select a region. From there you can navigate the menu's to perform specific actions.\nControlling ships in battle mode is only a tad more complicated. To accelerate and slow down, press the up and down keys on your phone. To turn your ship left and right, press the left and right keys on your phone. To fire a missle, press the fire key on your phone.\nFor every mode that you are in you can always press your phones soft key to pull up a menu allowing you to exit the game, navigate menus, and perform special rank specific functions.\n\nWinning: In order to win the game, you must either conquer all the regions of Uni or have an alliance with only one faction and defeat all others. If you lose control of all of your regions. You will lose the game.\n\nStats: For every action you perform in Uni, you recieve a certain number of points. These points are used to track your progress and determine when you will get your next promotion and move to your next rank.  \n\n");
		addCommand(nextCommand);
		this.setCommandListener(this);
	
		this.display.setCurrent(this);	
	}

	/**
	 * Any command other than nextCommand does nothing. Exactly one branch runs per press, chosen
	 * by page; each content branch removes the current item, retitles the form, appends the new
	 * text and increments page.
	 */
	public final void commandAction(final Command cmd, final Displayable s)
	{
		if(cmd == nextCommand)
		{
			//Loop through menu pages
			if(page == 1)
			{
				// delete(0) removes only the first item, which clears the page because every page
				// appends exactly one; a page that added more items would leave the rest under the
				// new text.
				this.delete(0);
				this.setTitle("About");
				append("Uni - Galaxy at War\n\nJordan Reyes Productions\nhttp://games.example/\n\nCopyright 2009. Jordan Reyes. All Rights Reserved.Uni and the Uni logos are trademarks of of Acme Interactive. All Rights Reserved.\n\nDistribution of this application without the expressed written consent of Jordan Reyes is strictly prohibitted.");
				// Page becomes 2, so the next press shows the ranking list.
				page++;
			}
			else if(page == 0)
			{
				this.delete(0);
				this.setTitle("Current Stats");
				// The stats string passed to the constructor, not re-read at this point.
				append(stats);
				// Page becomes 1, so the following press shows the credits.
				page++;
			}
			else if(page == 2)
			{
				this.delete(0);
				this.setTitle("Ranking System");
                		append("Airman\nAirmen are beginner pilots ready to move up the ranks.\n\nSergeant:\nThe General may at times allow Sergeants to control owned regions.\n\nMaster Sergeant:\nThe General may at times allow Master Sergeants to interact with other regions.\n\nLieutenant\nThe General gives a Lieutenant control of the faction every first turn.\n\nCaptain\nThe General may at times give the Captian full control of the faction for the rest of the round.\n\nMajor\nThe General gives full control of the faction to a Major as long as there are more than two owned regions.\n\nColonel\nThe Colonel is the General's right hand man. The colonel has full control over the faction.\n\nGeneral\nA General has full control over the faction and may switch ships when battling or choose not to battle at all and watch the battle simulate.");
				// Page becomes 3, so the next press leaves the form.
				page++;
			}
				else if(page == 3)
				{
					// Page stays at 3, so if this form is shown again, the first Next press
					// returns to previous at once.
					display.setCurrent(previous);
				}
		}
	}
}
