/**
 * Resolves a fight between two regions entirely inside the constructor, trading random damage
 * until one side falls below its retreat or surrender level.
 */
final class ConquestResolver extends BaseCanvas
{
	public ConquestResolver(UniGameCanvas uni, Region a, Region b, ComputerPlayer player1, ComputerPlayer player2)
	{
		boolean end = false;
		boolean won = false;
		int cost1 = player1.retreatLevel(a);
		int cost2 = player2.surrenderLevel(b);
		// Each pass deals damage both ways; the loop ends on failure or on conquest.
		while(end == false && won == false)
		{
			try
			{
				a.takeDamage(randomBelow(player2.getAggression()));
				Thread.sleep(randomBelow(10));
				b.takeDamage(randomBelow(player1.getAggression()));
				Thread.sleep(randomBelow(10));
				// Attacker below its retreat level fails; this is checked before the defender, so a
				// pass where both drop favours failure.
				if(a.getDefense() < cost1)
				{
					System.out.println(a.getName() + " has failed to conquer " + b.getName());
					end = true;
				}
				else if(b.getDefense() < cost2)
				{
					new NextAlert("Region Conquered", UniGameCanvas.factionNameOf(a.getOwner()) + " has conquered " + b.getName(), 3000, uni.getDisplay(), uni);
					System.out.println(a.getName() + " has conquered " + b.getName());
					won = true;
					uni.moveRegion(b, a);
				}
				// A region pushed below zero is clamped to zero and released by its owner. A region
				// conquered in this pass is only clamped, since it now belongs to the attacker.
				if(a.getDefense() < 0)
				{
					System.out.println(UniGameCanvas.factionNameOf(a.getOwner()) + " has lost control of " + a.getName());
					a.setDefense(0);
					uni.releaseRegion(a);
				}
				if(b.getDefense() < 0 && won)
					b.setDefense(0);
				else if(b.getDefense() < 0)
				{
					System.out.println(UniGameCanvas.factionNameOf(b.getOwner()) + " has lost control of " + b.getName());
					b.setDefense(0);
					uni.releaseRegion(b);
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
