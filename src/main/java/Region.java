/** Regions of Uni with properties **/
public final class Region extends BaseCanvas
{
	//Neighbors to the region
	private Region neighborA = null;
	private Region neighborB = null;
	private Region neighborC = null;
	private Region neighborD = null;
	private Region neighborE = null;
	private int flagX;	//X of the region's flag on the map
	private int defense;	//The defense power of the region
	private int flagY;	//Y of the region's flag on the map
	private int index;	//The region's index in the map's regions
	private int ships;	//The current number of ships in the region
	private String name;	//The name of the region
	private boolean ready;	//If the region has been reinforced this turn
	private boolean acted;	//If the region has acted this turn
	private int owner = -1;	//The id of the faction that owns the region

	/**
	 * Defense always starts at 15; flagX and flagY only place the region's flag.
	 */
	Region(String name, int flagX, int flagY, int index)
	{
		this.name = name;
		this.flagX = flagX;
		this.flagY = flagY;
		this.index = index;
		this.defense = 15;
		acted = false;
		ready = false;
	}

	/**
	 * Three-neighbour layout leaves neighbours C and D null.
	 */
	public final void linkNeighbors(Region a, Region b, Region e)
	{
		neighborA = a;
		neighborB = b;
		neighborE = e;
	}

	public final void linkNeighbors(Region a, Region b, Region c, Region d, Region e)
	{
		neighborA = a;
		neighborB = b;
		neighborC = c;
		neighborD = d;
		neighborE = e;
	}
	
	public final int getShips() {return ships;}
	
	public final void setShips(int num) {ships = num;}

	public final void setReady(boolean bool) {ready = bool;}
	
	public final void setActed(boolean bool) {acted = bool;}
	
	public final int getFlagX() {return flagX;}

	public final int getFlagY() {return flagY;}

	public final Region getNeighborA() {return neighborA;}

	public final Region getNeighborB() {return neighborB;}

	public final Region getNeighborC() {return neighborC;}

	public final Region getNeighborD() {return neighborD;}

	public final Region getNeighborE() {return neighborE;}

	public final int getOwner() {return owner;}

	public final void setOwner(final int owner) {this.owner = owner;}

	public final int getDefense() {return defense;}

	public final void setDefense(int defense)
	{
		this.defense = defense;
	}

	public final String getName() {return this.name;}

	/**
	 * Ships left at turn end add to defense, then the count resets to 1 and both turn flags clear.
	 */
	public final void endTurn()
	{
		this.defense += ships;
		ships = 1;
		ready = false;
		acted = false;
	}

	/** Reinforce a region with ships **/
	public final boolean reinforce()
	{
		if(ready == false)
		{
			ships += 4;
			ready = true;
			return true;
		}
		else return false;
	}

	public final int getIndex()
	{
		return index;
	}

	/**
	 * The first non-null neighbour sets count to 1, and each later one adds 1, so the result is
	 * the number of linked neighbours.
	 */
	public final int countNeighbors()
	{
		int count = 0;
		if(neighborA != null) count = 1;
		if(neighborB != null) count++;
		if(neighborC != null) count++;
		if(neighborD != null) count++;
		if(neighborE != null) count++;
		return count;
	}
	
	/**
	 * Always costs the target 10 defense and adds 10 ships here whatever support is passed.
	 */
	public final void sendSupport(final int support, Region target)
	{
		target.takeDamage(10);
		ships += 10;
		acted = true;
	}
	
	public final void takeDamage(final int damage) {defense -= damage;}

	public final boolean isReady() {return ready;}
	
	final boolean isActed() {return acted;}
}
