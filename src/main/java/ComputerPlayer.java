/*
 * Decides and carries out the moves of one computer-run faction on a map of regions. takeTurn does
 * at most one action per call, chosen from region defenses and from rolls weighted by the
 * aggression, friendliness and rally values, and then hands control back through game.advanceTurn.
 * The action methods share the candidates list and currentRegion as scratch state; they scan this
 * faction's regions and each region's neighbours A, B and E, plus C and D when it has more than
 * three neighbours. Spying records a target and its defense, and resetTurn later moves that
 * defense into attackTarget so a later turn can launch the attack. Battles involving the player's
 * faction open a BattleScreen behind a NextAlert, while fights between two computer factions go to
 * ConquestResolver.
 */
import java.util.Vector;

/**
 * randomBelow is called unqualified throughout and is not defined here, so it is inherited through
 * BaseCanvas.
 */
public final class ComputerPlayer extends BaseCanvas
{
    /**
     * Shared game state, used for turn order, region lookup by index, the other factions' players,
     * sound and the display.
     */
    private UniGameCanvas game;
    /**
     * The regions this player acts from: they are the ones reinforced, rallied into and used as
     * attack sources, and every scan starts from this list.
     */
    private Vector regions;
    /**
     * Scratch list reused by every action method; each method empties it before filling it, so
     * nothing in it survives from one action to the next.
     */
    private Vector candidates;
    /**
     * Faction number of this player, compared against region owners and against
     * game.getPlayerFaction().
     */
    private int faction;
    /**
     * Set by spyOnRegion or setSpying and cleared by resetTurn; while it is false, takeTurn stops
     * at the spy branch.
     */
    private boolean spying;
    /**
     * Used as a roll bound, so a larger value makes the branches that need a roll of 0 from
     * randomBelow(aggression) harder to hit.
     */
    private int aggression;
    private int friendliness;
    /**
     * Bound of the roll that lets takeTurn rally ships.
     */
    private int rally;
    
    /**
     * Index of the region being spied on, or -1; launchAttack attacks this index and clears it
     * afterwards.
     */
    private int spyTarget;
    /**
     * Copied from pendingTarget by resetTurn; a value above -1 lets takeTurn consider
     * launchAttack.
     */
    private int attackTarget;
    /**
     * Defense of the spied region as recorded by spyOnRegion, held until resetTurn copies it into
     * attackTarget.
     */
    private int pendingTarget;
    /**
     * Scratch reference shared by all methods; each loop overwrites it, so its value after a call
     * only says which region was touched last.
     */
    private Region currentRegion;
    
    /**
     * Lowest defense found so far during a build scan, paired with bestIndex; takeTurn and
     * resetTurn reset both before each scan.
     */
    private int bestScore = 999999;
    private int bestIndex = -1;
	
    /**
     * Faction number of the current ally, or -1; allied regions are skipped as spy and attack
     * targets.
     */
    private int allyTarget = -1;
    
    /**
     * Limits takeTurn to one alliance proposal between resetTurn calls.
     */
    private boolean allianceProposed = false;
    /**
     * Limits takeTurn to one vacant-region conquest from its first conquest branch between
     * resetTurn calls.
     */
    private boolean conquestOrdered = false;

    /**
     * Stores the shared references and starts with no spy, attack or pending target, then rolls
     * the personality values.
     */
    ComputerPlayer(UniGameCanvas game, Vector regions, int faction)
    {
        this.game = game;
        this.regions = regions;
        this.faction = faction;
		this.candidates = new Vector();
        spyTarget = -1;
        attackTarget = -1;
        pendingTarget = -1;

        try
        {
            // Compute Probabilities
            Thread.sleep(randomBelow(25));
            // aggression ends as 5 minus the roll, so a roll of 1 gives 4 and a roll of 3 gives 2.
            aggression = randomBelow(4);
            aggression = 5 - aggression;
            Thread.sleep(randomBelow(25));

            friendliness = randomBelow(4);
            friendliness = 2;
            Thread.sleep(randomBelow(25));

            // rally is derived the same way as aggression: a roll of 0 gives 5.
            rally = randomBelow(4);
            rally = 5 - rally;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Logs the final personality values, which is the only record of the rolls made above.
        System.out.println(factionName(faction) + ": "
                            + "Agress(" +aggression + ") "
                            + "Friend (" +friendliness + ") "
                            + "Rally (" + rally + ")");
    }
    
    /**
     * Replaces the list every later scan reads; callers use it when this faction's set of regions
     * changes.
     */
    public final void setRegions(Vector regions)
    {
        this.regions = regions;
    }

    /**
     * Setting this to true makes takeTurn skip spying and reach the later-round branches after the
     * spy check.
     */
    public final void setSpying(boolean spying)
    {
        this.spying = spying;
    }
    
    // --------------------------------------------------------------------------------------
    // takeTurn()
    // --------------------------------------------------------------------------------------
    public final void takeTurn()
    {
        // Resets the build scan so a region picked on an earlier turn cannot win this turn's
        // comparison.
        bestIndex = -1;
        bestScore = 99999;

        // Failsafe #1
        if (regions.size() <= 0)
        {
            // With no regions there is nothing to act from, but the turn still has to pass; the
            // return avoids the second advanceTurn call at the end.
            game.advanceTurn();
            return;
        }


        // In the early rounds, build as much as possible
        if (game.getRound() <= 2)
        {
            // Build ships on the smallest region
            for (int i = 0; i < regions.size(); ++i)
            {
                // Picks the weakest region that is not ready; the strict comparison keeps the
                // first of several regions with equal defense.
                currentRegion = (Region) regions.elementAt(i);

                if ((currentRegion.getDefense() < bestScore) && (!currentRegion.isReady()) )
                {
                    bestIndex = i;
                    bestScore = currentRegion.getDefense();
                }
            }

            // bestIndex stays -1 only when every region reports isReady, and then the remaining
            // choices are tried in order.
            if (bestIndex != -1)
            {
                currentRegion = (Region) regions.elementAt(bestIndex);

                currentRegion.reinforce();

                // Marks the reinforced region as selected in the game so it is the one shown.
                game.setSelectedRegion(currentRegion.getIndex());

                System.out.println(game.getActiveFactionName() + " is building ships in: "
                            + currentRegion.getName() + " (" + currentRegion.getDefense() + ")");
            }
            // aggression causes us to conquer regions
            else if ( (randomBelow(aggression) == 0) &&
                      (!conquestOrdered) )
            {
                // Runs only on a roll of 0 and only once before the next resetTurn, because
                // conquestOrdered stays set until then.
                conquerVacant();    // conquer one weak area and one vacant region
                conquestOrdered = true;
            }
            else if ((allyTarget == -1) &&
                     (regions.size() < 2) &&
                     (randomBelow(friendliness) == 0) &&
                     (!allianceProposed) )
            {
                // Only a faction with no ally and a single region proposes here, and the flag
                // blocks a second proposal until resetTurn.
                proposeAlliance();
                allianceProposed = true;    // only one proposal per turn we can make
            }
            else if ((attackTarget > -1) && (randomBelow(aggression) == 0) )
            {
                // attackTarget is above -1 only after a spy result was carried over by resetTurn;
                // launchAttack itself attacks spyTarget.
                launchAttack();
            }
            else if (!spying)
            {
                // Reached when every earlier branch failed and this faction is not already spying.
                spyOnRegion();  // otherwise we just randomly want to find somewhere to spy
            }
            else
            {
                // Spying is already under way and no other branch fired, so nothing is done this
                // turn.
                System.out.println(game.getActiveFactionName() + " Skipped a turn");
            }
        }
        else
        {
            // Only reinforce regions that are critically weak
            for (int i = 0; i < regions.size(); ++i)
            {
                // After round 2 only regions under 10 defense are reinforced: with defenses 8, 4
                // and 12 the scan picks the 4, and with all at 10 or more none is picked.
                currentRegion = (Region) regions.elementAt(i);

                if ((currentRegion.getDefense() < 10) &&
                    (currentRegion.getDefense() < bestScore) &&
                    (!currentRegion.isReady()) )
                {
                    bestIndex = i;
                    bestScore = currentRegion.getDefense();
                }
            }

            if (bestIndex != -1)
            {
                currentRegion = (Region) regions.elementAt(bestIndex);

                currentRegion.reinforce();

                game.setSelectedRegion(currentRegion.getIndex());

                System.out.println(game.getActiveFactionName() + " is building Critical ships in: "
                            + currentRegion.getName() + " (" + currentRegion.getDefense() + ")");
            }
            // aggression causes us to conquer regions
            else if ( (randomBelow(aggression + 4) == 0) &&
                      (!conquestOrdered) )
            {
                // The bound here is aggression + 4, so an aggression of 3 needs a roll of 0 from
                // randomBelow(7) instead of randomBelow(3).
                conquerVacant();    // conquer one weak area and one vacant region
                conquestOrdered = true;
            }
            else if ((allyTarget == -1) &&
                     (regions.size() < 2) &&
                     (randomBelow(friendliness + 2) == 0) &&
                     (!allianceProposed) )
            {
                // Same single-region, no-ally rule as in the early rounds, with a bound of
                // friendliness + 2.
                proposeAlliance();
                allianceProposed = true;    // only one proposal per turn we can make
            }
            else if ((attackTarget > -1) && (randomBelow(aggression) == 0) )
            {
                // Same spy-then-attack gate as in the early rounds.
                launchAttack();
            }
            else if (!spying)
            {
                // Every branch below this one is reached only when spying is already true as
                // takeTurn starts.
                spyOnRegion();  // otherwise we just randomly want to find somewhere to spy
            }
            else if ((allyTarget > -1) && (regions.size() > 1) && (randomBelow(aggression + 1) == 0))
            {
                // Ends the current alliance only while holding more than one region, so a
                // single-region faction keeps its ally.
                tryAlliance(-1, false);     // break off the current alliance
            }
            else if (randomBelow(aggression + 1) == 0)
            {
                // Attacks any bordering opponent, without needing a spy result first.
                randomAttack();
            }
            else if (randomBelow(aggression + 1) == 0)
            {
                // A second route to conquering a vacant region; this one is not limited by
                // conquestOrdered.
                conquerVacant();
            }
            else if ((allyTarget == -1) && (randomBelow(friendliness + 1) == 0))
            {
                // Unlike the earlier proposal branches this one ignores region count and
                // allianceProposed.
                proposeAlliance();
            }
            else if (randomBelow(rally) == 0)
            {
                // Moves ships between this faction's own regions instead of building new ones.
                rallyShips();
            }
            else
            {
                // nothing else to do, so build ships on the smallest region
                for (int i = 0; i < regions.size(); ++i)
                {
                    // Fallback build with no defense ceiling: the weakest region that is not ready
                    // gets the new ships.
                    currentRegion = (Region) regions.elementAt(i);

                    if ((currentRegion.getDefense() < bestScore) && (!currentRegion.isReady()) )
                    {
                        bestIndex = i;
                        bestScore = currentRegion.getDefense();
                    }
                }

                if (bestIndex != -1)
                {
                    currentRegion = (Region) regions.elementAt(bestIndex);

                    currentRegion.reinforce();

                    game.setSelectedRegion(currentRegion.getIndex());

                    System.out.println(game.getActiveFactionName() + " is building ships in: "
                                + currentRegion.getName() + " (" + currentRegion.getDefense() + ")");
                }
                else
                {
                    // Every region reported isReady, so nothing could be built.
                    System.out.println(game.getActiveFactionName() + " Skipped a turn");
                }
            }
        }

        // Every path except the empty-regions return ends here, so advanceTurn runs once per
        // takeTurn.
        game.advanceTurn();
    }

    // --------------------------------------------------------------------------------------
    // resetTurn()
    // --------------------------------------------------------------------------------------
    public final void resetTurn()
    {
        // transfer these over if we spied last turn
        if (spyTarget != -1)
        {
            // pendingTarget holds the spied region's defense, so a recorded defense of 0 or more
            // lets attackTarget pass takeTurn's above -1 test next turn.
            attackTarget = pendingTarget;           // transfer over
            pendingTarget = -1;
        }

        // Clearing both flags re-enables the once-per-turn proposal and conquest branches.
        allianceProposed = false;
        conquestOrdered = false;

        candidates.removeAllElements();
        // Clearing this lets takeTurn reach the spy branch again on the next turn.
        spying = false;

        // Uses the same start values as takeTurn, so a build scan behaves the same whichever ran
        // last.
        bestIndex = -1;
        bestScore = 99999;
    }

    public final int getFaction()
    {
        return faction;
    }

    public final int getAggression()
    {
        return aggression;
    }

    public final int getFriendship()
    {
        return friendliness;
    }

    public final int getRally()
    {
        return rally;
    }

    public final int getSpyTarget()
    {
        return spyTarget;
    }

    public final int getAttackTarget()
    {
        return attackTarget;
    }

    public final int getPendingTarget()
    {
        return pendingTarget;
    }

    public final void setSpyTarget(int target)
    {
        spyTarget = target;
    }

    public final void setAttackTarget(int target)
    {
        // A value above -1 makes launchAttack possible on a later takeTurn.
        attackTarget = target;
    }

    public final void setPendingTarget(int target)
    {
        pendingTarget = target;
    }

    public final void setFaction(int faction)
    {
        this.faction = faction;
    }

    public final void setAggression(int i)
    {
        aggression = i;
    }

    public final void setFriendship(int i)
    {
        friendliness = i;
    }

    public final void setRally(int i)
    {
        rally = i;
    }

    public final int getAllyTarget()
    {
        return allyTarget;
    }

    public final boolean tryAlliance(int faction, boolean silent)
    {
        // A faction of -1 ends the alliance and always succeeds, whatever the friendliness roll
        // would have given.
        if (faction == -1)
        {
            // this ends the alliance
            if (game.getPlayerFaction() == allyTarget)
            {
                // the player was our ally
                game.setTargetFaction(-1);
            }
            else if ( (allyTarget != -1) && (!silent) )
            {
                // The old ally is told with silent set, so it clears its own allyTarget without
                // calling back here, which keeps the two calls from bouncing forever.
                game.getFaction(allyTarget).tryAlliance(-1, true);
            }

            // Cleared in every ending case, including when there was no ally at all.
            allyTarget = -1;
            return true;
        }

        // A new partner is accepted on a roll of 0 from randomBelow(friendliness + 1), so
        // friendliness 2 needs randomBelow(3) to return 0, and asking for the current ally never
        // succeeds.
        if ( (randomBelow(friendliness+1) == 0) &&
             (faction != allyTarget) )
        {
            // If the player was the ally, only the game's target faction is cleared and the new
            // partner is not told here.
            if (game.getPlayerFaction() == allyTarget)
            {
                // the player was our ally
                game.setTargetFaction(-1);
            }
            else if ( (allyTarget != -1) && (!silent) )
            {
                // The old computer ally is dropped first and the new partner is then told with
                // silent set, so it records this faction without making further calls.
                game.getFaction(allyTarget).tryAlliance(-1, true);
                game.getFaction(faction).tryAlliance(this.faction, true);
            }
            else if ( (!silent) && (faction != game.getPlayerFaction()) )
            {
                // With no ally to drop, a computer partner is told the same way; the player's
                // alliance is kept by the map.
                game.getFaction(faction).tryAlliance(this.faction, true);
            }
            // The new ally is recorded in every accepting branch, including silent calls made by a
            // partner.
            allyTarget = faction;
            return true;
        }

        // A failed roll leaves allyTarget as it was.
        return false;
    }

    public final boolean isSpying()
    {
        return spying;
    }

    final int retreatLevel(Region r)
    {
		int level = 0;
		if (r.getDefense() >= 16)
		{
			// Only regions with a defense of 16 or more get a level; weaker ones get 0. For a
			// defense of 20 and a random roll of 2 the level is 20/4 + (6-2) = 9.
			level = r.getDefense()/4 + (6-randomBelow(aggression));
		}
		return level;
	}

    final int surrenderLevel(Region r)
    {
		int level = 0;
		if (r.getDefense() >= 16)
		{
			// Uses the same formula as retreatLevel, so for a defense of 20 and a roll of 2 the
			// level is also 5 + 4 = 9, and anything under 16 gives 0.
			level = r.getDefense()/4 + (6-randomBelow(aggression));
        }
		return level;
	}

    /**
     * Fixed labels for factions 0 to 3; any other number yields an empty name in the log and alert
     * text.
     */
    public static String factionName(int i)
    {
        if (i == 0) return "TIAN (RED)";
        else if (i == 1) return "SLIM (BLUE)";
        else if (i == 2) return "IZM (GREEN)";
        else if (i == 3) return "EUW (YELLOW)";

        return "";
    }


    // --------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------

    // Attack the spy target
    private void launchAttack()
    {
        // Gathers own regions that border the spied region and could attack it, then attacks from
        // one chosen at random.
        candidates.removeAllElements();

        // Attack the target
        for (int i = 0; i < regions.size(); ++i)
        {
            currentRegion = (Region)regions.elementAt(i);

            // The else-if chain takes at most one neighbour match per region, so each own region
            // is added at most once; C and D are checked only when a region has more than three
            // neighbours.
            if ( (currentRegion.getNeighborA().getIndex() == spyTarget) &&
                 (currentRegion.getNeighborA().getOwner() != allyTarget) &&
                 (currentRegion.getDefense() > 5))
            {
                // withinReach gets the target first and the attacking region second, and rejects
                // the attack when the target exceeds the attacker by more than 7.
                if (withinReach(currentRegion.getNeighborA(), currentRegion))
                    candidates.addElement(currentRegion);
            }
            else if ( (currentRegion.getNeighborB().getIndex() == spyTarget) &&
                 (currentRegion.getNeighborB().getOwner() != allyTarget) &&
                 (currentRegion.getDefense() > 5))
            {
                if (withinReach(currentRegion.getNeighborB(), currentRegion))
                    candidates.addElement(currentRegion);
            }
            else if ( (currentRegion.getNeighborE().getIndex() == spyTarget) &&
                 (currentRegion.getNeighborE().getOwner() != allyTarget) &&
                 (currentRegion.getDefense() > 5))
            {
                if (withinReach(currentRegion.getNeighborE(), currentRegion))
                    candidates.addElement(currentRegion);
            }
            else if (currentRegion.countNeighbors() > 3)
            {
                if ( (currentRegion.getNeighborC().getIndex() == spyTarget) &&
                     (currentRegion.getNeighborC().getOwner() != allyTarget) &&
                     (currentRegion.getDefense() > 5))
                {
                    if (withinReach(currentRegion.getNeighborC(), currentRegion))
                        candidates.addElement(currentRegion);
                }
                else if ( (currentRegion.getNeighborD().getIndex() == spyTarget) &&
                     (currentRegion.getNeighborD().getOwner() != allyTarget) &&
                     (currentRegion.getDefense() > 5))
                {
                    if (withinReach(currentRegion.getNeighborD(), currentRegion))
                        candidates.addElement(currentRegion);
                }
            }
        }

        // With no source region the attack is dropped, though the targets are still cleared below.
        if (candidates.size() > 0)
        {
            int i = randomBelow(candidates.size());
            currentRegion = (Region)candidates.elementAt(i);

            // A target the player does not own is fought either by the resolver or by the player,
            // depending on whose faction this is.
            if (game.getRegionFaction(spyTarget) != game.getPlayerFaction())
            {
                // Both sides are computer factions, so the resolver settles the fight without a
                // battle screen.
                if (faction != game.getPlayerFaction() )
                {
                    // 3rd party is conquering another computer faction
                    new ConquestResolver(game, currentRegion,
                                         game.getRegion(spyTarget), this, game.getFaction(game.getRegionFaction(spyTarget)));
                }
                else
                {
                    // this AI is conquering a player faction
                    BattleScreen battle = new BattleScreen(game.getHost(), game, -1);
                    // Attack type 2 puts the player on the attacking side, so prepareAttack is
                    // called as well, after prepareBattle, whose defender count it reads. The
                    // defending branch uses type 1 and calls only prepareBattle.
                    battle.setAttackType(2);

                    // As the attacking side, the player's region is this faction's source region
                    // and the opponent is the spied one.
                    battle.setPlayerRegion(currentRegion);
                    battle.setOpponentRegion(game.getRegion(spyTarget));
                    battle.prepareBattle();
                    battle.prepareAttack();

                    // The game is stopped before the alert opens, and the battle screen is passed
                    // to the alert to follow it.
                    game.stopRunning();

                    if (game.getSfxVolume() > 0)
                        game.playVslMusic();

                    new NextAlert("Attacking!",
                                  "Your General has ordered an attack on the "
                                  + game.getRegion(spyTarget).getName() + " Region"
                                  + "\n\nThis attack on " + factionName(game.getRegion(spyTarget).getOwner())
                                  + " will be using ships from the " + currentRegion.getName()
                                  + " region.",
                                  3000, game.getDisplay(), battle);
                }
            }
            else
            {
                // The spied region belongs to the player, so the player defends it.
                Region attacker = currentRegion;
                Region defender = game.getRegion(spyTarget);

                System.out.println(UniGameCanvas.factionNameOf(faction) +
                                " will attack " + game.getRegion(spyTarget).getName());

                BattleScreen battle = new BattleScreen(game.getHost(), game, -1);
                battle.setAttackType(1);

                // Here the player's region is the defender and the opponent is the attacking
                // computer region, the reverse of the type 2 setup.
                battle.setPlayerRegion(defender);
                battle.setOpponentRegion(attacker);
                battle.prepareBattle();

                game.stopRunning();

                if (game.getSfxVolume() > 0)
                 game.playBadMusic();

                new NextAlert("ATTACK!!!", "Your region " + defender.getName()
                                    + " is being attacked by " + attacker.getName()
                                    + "\n\nPrepare to defend your region from the " + factionName(faction)
                                    + " faction!",
                                    3000, game.getDisplay(), battle);
            } 
        } //end more than 0 candidates
        else
            System.out.println("No Regions to attack Spied Region");

        // Both targets are cleared whether or not an attack started, so a new spy is needed before
        // launchAttack can run again.
        spyTarget = -1;
        attackTarget = -1;
    }

    // --------------------------------------------------------------------------------------
    // RallyShips
    // --------------------------------------------------------------------------------------

    // Move ships from a strong neighbouring region of our own into our weakest region

    private void rallyShips()
    {
        // The list filled here is not read again below; the rally follows from the weakest-region
        // search.
        candidates.removeAllElements();

        for (int i = 0; i < regions.size(); ++i)
        {
            currentRegion = (Region)regions.elementAt(i);

            if ( (currentRegion.getNeighborA().getOwner() == faction) && (currentRegion.getNeighborA().getDefense() > 10) )
                candidates.addElement(currentRegion);
            else if ( (currentRegion.getNeighborB().getOwner() == faction) && (currentRegion.getNeighborB().getDefense() > 10) )
                candidates.addElement(currentRegion);
            else if ( (currentRegion.getNeighborE().getOwner() == faction) && (currentRegion.getNeighborE().getDefense() > 10) )
                candidates.addElement(currentRegion);
            else if (currentRegion.countNeighbors() > 3)
            {
                if ( (currentRegion.getNeighborC().getOwner() == faction) && (currentRegion.getNeighborC().getDefense() > 10) )
                    candidates.addElement(currentRegion);
                else if ( (currentRegion.getNeighborD().getOwner() == faction) && (currentRegion.getNeighborD().getDefense() > 10) )
                    candidates.addElement(currentRegion);
            }
        }

        // find smallest region
        int small = 0;
        // Starts above any expected defense so the first region always replaces it; the strict
        // comparison keeps the first of several equal minimums.
        int smallValue = 9999;

        for (int i = 0; i < regions.size(); ++i)
        {
            currentRegion = (Region)regions.elementAt(i);

            if (currentRegion.getDefense() < smallValue)
            {
                // small holds the game-wide region index, which is why the steps below look the
                // region up through game.getRegion.
                small = currentRegion.getIndex();
                smallValue = currentRegion.getDefense();
            }
        }

        // see if we can bring from A
        if ( (game.getRegion(small).getNeighborA().getDefense() > 10) &&
             (game.getRegion(small).getNeighborA().getOwner() == faction) )
        {
            // The first neighbour of our own with more than 10 defense is used and the method
            // returns, so at most one transfer of 10 happens per call, and nothing happens when no
            // neighbour qualifies.
            game.getRegion(small).sendSupport(10, game.getRegion(small).getNeighborA());

            System.out.println("10 Ships are being rallied to " + game.getRegion(small).getName()
                            + " from " + game.getRegion(small).getNeighborA().getName());

            return;
        }

        // see if we can bring from B
        if ( (game.getRegion(small).getNeighborB().getDefense() > 10) &&
             (game.getRegion(small).getNeighborB().getOwner() == faction) )
        {
            game.getRegion(small).sendSupport(10, game.getRegion(small).getNeighborB());

            System.out.println("10 Ships are being rallied to " + game.getRegion(small).getName()
                            + " from " + game.getRegion(small).getNeighborB().getName());

            return;
        }

        // see if we can bring from E
        if ( (game.getRegion(small).getNeighborE().getDefense() > 10) &&
             (game.getRegion(small).getNeighborE().getOwner() == faction) )
        {
            game.getRegion(small).sendSupport(10, game.getRegion(small).getNeighborE());

            System.out.println("10 Ships are being rallied to " + game.getRegion(small).getName()
                            + " from " + game.getRegion(small).getNeighborE().getName());

            return;
        }

        // C and D are checked only on regions with more than three neighbours, the same rule the
        // scans use.
        if ( (game.getRegion(small).countNeighbors() > 3) )
        {
            // see if we can bring from C
            if ( (game.getRegion(small).getNeighborC().getDefense() > 10) &&
                 (game.getRegion(small).getNeighborC().getOwner() == faction) )
            {
                game.getRegion(small).sendSupport(10, game.getRegion(small).getNeighborC());

                System.out.println("10 Ships are being rallied to " + game.getRegion(small).getName()
                                + " from " + game.getRegion(small).getNeighborC().getName());

                return;
            }

            // see if we can bring from D
            if ( (game.getRegion(small).getNeighborD().getDefense() > 10) &&
                 (game.getRegion(small).getNeighborD().getOwner() == faction) )
            {
                game.getRegion(small).sendSupport(10, game.getRegion(small).getNeighborD());

                System.out.println("10 Ships are being rallied to " + game.getRegion(small).getName()
                                + " from " + game.getRegion(small).getNeighborD().getName());

                return;
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // RANDOM Attack (any available opponent)
    // --------------------------------------------------------------------------------------

    private void randomAttack()
    {
		// Picks a random bordering opponent region, then looks for own regions able to attack it.
		System.out.print("Random Attack: ");
        candidates.removeAllElements();

        // Attack the target
        for (int i = 0; i < regions.size(); ++i)
        {
            currentRegion = (Region)regions.elementAt(i);

            // we can attack anyone not our same faction and not vacant or our ally
            if ( (currentRegion.getNeighborA().getOwner() != faction) &&
                 (currentRegion.getNeighborA().getOwner() != allyTarget) &&
                 (currentRegion.getNeighborA().getOwner() != -1))
            {
                // A region is added once per own region it borders, so an opponent region
                // bordering two of ours appears twice in the list.
                candidates.addElement(currentRegion.getNeighborA());
            }
            if ( (currentRegion.getNeighborB().getOwner() != faction) &&
                 (currentRegion.getNeighborB().getOwner() != allyTarget) &&
                 (currentRegion.getNeighborB().getOwner() != -1))
            {
                candidates.addElement(currentRegion.getNeighborB());
            }
            if ( (currentRegion.getNeighborE().getOwner() != faction) &&
                 (currentRegion.getNeighborE().getOwner() != allyTarget) &&
                 (currentRegion.getNeighborE().getOwner() != -1))
            {
                candidates.addElement(currentRegion.getNeighborE());
            }
            if (currentRegion.countNeighbors() > 3)
            {
                if ( (currentRegion.getNeighborC().getOwner() != faction) &&
                     (currentRegion.getNeighborC().getOwner() != allyTarget) &&
                     (currentRegion.getNeighborC().getOwner() != -1))
                {
                    candidates.addElement(currentRegion.getNeighborC());
                }
                if ( (currentRegion.getNeighborD().getOwner() != faction) &&
                     (currentRegion.getNeighborD().getOwner() != allyTarget) &&
                     (currentRegion.getNeighborD().getOwner() != -1))
                {
                    candidates.addElement(currentRegion.getNeighborD());
                }
            }
        }

        // No opponent borders this faction, so the method ends without an attack or further log
        // line.
        if (candidates.size() == 0)
            return;     // no opponent borders us
        int i = randomBelow(candidates.size());
        currentRegion = (Region)candidates.elementAt(i);
        // Only the index is kept because the list is emptied and reused for source regions next.
        int f = currentRegion.getIndex();    // find a random opponent

		// now we must find a region we even neighbor for a valid attack
        candidates.removeAllElements();
        // Unlike launchAttack this pass has no ally check, since allied regions were already left
        // out of the target list.
        for (i = 0; i < regions.size(); ++i)
        {
            currentRegion = (Region)regions.elementAt(i);

            if ( (currentRegion.getNeighborA().getIndex() == f) &&
                 (currentRegion.getDefense() > 5))
            {
                if (withinReach(currentRegion.getNeighborA(), currentRegion))
                    candidates.addElement(currentRegion);
            }
            else if ( (currentRegion.getNeighborB().getIndex() == f) &&
                 (currentRegion.getDefense() > 5))
            {
                if (withinReach(currentRegion.getNeighborB(), currentRegion))
                    candidates.addElement(currentRegion);
            }
            else if ( (currentRegion.getNeighborE().getIndex() == f) &&
                 (currentRegion.getDefense() > 5))
            {
                if (withinReach(currentRegion.getNeighborE(), currentRegion))
                    candidates.addElement(currentRegion);
            }
            else if (currentRegion.countNeighbors() > 3)
            {
                if ( (currentRegion.getNeighborC().getIndex() == f) &&
                     (currentRegion.getDefense() > 5))
                {
                    if (withinReach(currentRegion.getNeighborC(), currentRegion))
                        candidates.addElement(currentRegion);
                }
                else if ( (currentRegion.getNeighborD().getIndex() == f) &&
                     (currentRegion.getDefense() > 5))
                {
                    if (withinReach(currentRegion.getNeighborD(), currentRegion))
                        candidates.addElement(currentRegion);
                }
            }
        }

        if (candidates.size() > 0)
        {
            i = randomBelow(candidates.size());
            currentRegion = (Region)candidates.elementAt(i);

            // The player owns the chosen region, so the player defends it with a type 1 battle.
            if (game.getRegionFaction(f) == game.getPlayerFaction())
            {
                Region attacker = currentRegion;
                Region defender = game.getRegion(f);

                BattleScreen battle = new BattleScreen(game.getHost(), game, -1);
                battle.setAttackType(1);

                battle.setPlayerRegion(defender);
                battle.setOpponentRegion(attacker);
                battle.prepareBattle();

                game.stopRunning();

                if (game.getSfxVolume() > 0)
                 game.playBadMusic();

                new NextAlert("ATTACK!!!", "Your region " + defender.getName()
                                    + " is being attacked by " + attacker.getName()
                                    + "\n\nPrepare to defend your region from the " + factionName(faction)
                                    + " faction!",
                                    3000, game.getDisplay(), battle);
            }
            else
            {
                // Otherwise, as in launchAttack, two computer factions use the resolver and this
                // faction, when it is the player's, gets a type 2 attack screen.
                if (faction != game.getPlayerFaction() )
                {
                    // 3rd party is conquering another computer faction
                    new ConquestResolver(game, currentRegion,
                                         game.getRegion(f), this, game.getFaction(game.getRegionFaction(f)));
                }
                else
                {
                    // this AI is conquering a player faction
                    BattleScreen battle = new BattleScreen(game.getHost(), game, -1);
                    battle.setAttackType(2);

                    battle.setPlayerRegion(currentRegion);
                    battle.setOpponentRegion(game.getRegion(f));
                    battle.prepareBattle();
                    battle.prepareAttack();

                    game.stopRunning();

                    if (game.getSfxVolume() > 0)
                        game.playVslMusic();

                    new NextAlert("Attacking!",
                                  "Your General has ordered an attack on the "
                                  + game.getRegion(f).getName() + " Region"
                                  + "\n\nThis attack on " + factionName(game.getRegion(f).getOwner())
                                  + " will be using ships from the " + currentRegion.getName()
                                  + " region.",
                                  3000, game.getDisplay(), battle);
                }
            }
        }
        else
            System.out.println("No available regions to attack Opponent");
    }


    // --------------------------------------------------------------------------------------
    // ALLIANCE PROPOSAL
    // --------------------------------------------------------------------------------------

    private void proposeAlliance()
    {
        // Collects every neighbouring region owned by another faction, the current ally included,
        // and proposes to the owner of one chosen at random.
        candidates.removeAllElements();

        // collect neighbouring regions owned by other factions
        for (int i = 0; i < regions.size(); ++i)
        {
            currentRegion = (Region)regions.elementAt(i);

            if ( (currentRegion.getNeighborA().getOwner() != faction) &&
                 (currentRegion.getNeighborA().getOwner() != -1))
            {
                candidates.addElement(currentRegion.getNeighborA());
            }
            if ( (currentRegion.getNeighborB().getOwner() != faction) &&
                 (currentRegion.getNeighborB().getOwner() != -1))
            {
                candidates.addElement(currentRegion.getNeighborB());
            }
            if ( (currentRegion.getNeighborE().getOwner() != faction) &&
                 (currentRegion.getNeighborE().getOwner() != -1))
            {
                candidates.addElement(currentRegion.getNeighborE());
            }
            if (currentRegion.countNeighbors() > 3)
            {
                if ( (currentRegion.getNeighborC().getOwner() != faction) &&
                     (currentRegion.getNeighborC().getOwner() != -1))
                {
                    candidates.addElement(currentRegion.getNeighborC());
                }
                if ( (currentRegion.getNeighborD().getOwner() != faction) &&
                     (currentRegion.getNeighborD().getOwner() != -1))
                {
                    candidates.addElement(currentRegion.getNeighborD());
                }
            }
        }

        if (candidates.size() > 0)
        {
            int i = randomBelow(candidates.size());
            currentRegion = (Region)candidates.elementAt(i);

            // A proposal to the player is shown as an AllianceOffer unless the player is already
            // the ally; no reply is awaited here.
            if (currentRegion.getOwner() == game.getPlayerFaction())
            {
                // the player decides on the proposal, unless already allied
                if (allyTarget != game.getPlayerFaction())
                {
                    if (game.getSfxVolume() > 0)
                        game.playVictoryMusic();

                    // Passes this faction and its region count to the offer.
                    new AllianceOffer(this.faction, this.regions.size(), game.getDisplay(), game);
                }
            }
            else if (game.getFaction(currentRegion.getOwner()).tryAlliance(this.faction, false))
            {
                // The other faction's tryAlliance, called with silent false, is what informs this
                // faction in turn through a silent tryAlliance call, which makes its own
                // friendliness roll.
                System.out.println(UniGameCanvas.factionNameOf(currentRegion.getOwner()) +
                                " has accepted an alliance proposal made by " + factionName(this.faction));
            }
            else
            {
                System.out.println(UniGameCanvas.factionNameOf(currentRegion.getOwner()) +
                                " has rejected an alliance proposal made by " + factionName(this.faction));
            }
        }
        else
            System.out.println("No potential regions to propose alliance to." );
    }


    // --------------------------------------------------------------------------------------
    // CONQUER a vacant neighbouring region
    // --------------------------------------------------------------------------------------

    private void conquerVacant()
    {
        // First lists vacant neighbours, meaning owner -1, then checks that an own region strong
        // enough borders the chosen one.
        candidates.removeAllElements();

        // first find any vacant Region
        for (int i = 0; i < regions.size(); ++i)
        {
            currentRegion = (Region)regions.elementAt(i);

            if (currentRegion.getNeighborA().getOwner() == -1)
                candidates.addElement(currentRegion.getNeighborA());
            if (currentRegion.getNeighborB().getOwner() == -1)
                candidates.addElement(currentRegion.getNeighborB());
            if (currentRegion.getNeighborE().getOwner() == -1)
                candidates.addElement(currentRegion.getNeighborE());
            if (currentRegion.countNeighbors() > 3)
            {
                if (currentRegion.getNeighborC().getOwner() == -1)
                    candidates.addElement(currentRegion.getNeighborC());
                if (currentRegion.getNeighborD().getOwner() == -1)
                    candidates.addElement(currentRegion.getNeighborD());
            }
        }

        // then find a region we border it with that we can invade from
        if (candidates.size() > 0)
        {
            // A vacant region bordering several of ours is listed once per border, as in
            // randomAttack.
            int i = randomBelow(candidates.size());

			// now we must find a region we even neighbor for a valid attack; as in randomAttack the
			// target is kept as its region value, and the list is reused for our bordering regions
            int f = ((Region)candidates.elementAt(i)).getIndex();
            candidates.removeAllElements();

            for (i = 0; i < regions.size(); ++i)
            {
                currentRegion = (Region)regions.elementAt(i);

                // Sources need more than 10 defense here and there is no withinReach check, since
                // the target is vacant.
                if ( (currentRegion.getNeighborA().getIndex() == f) &&
                     (currentRegion.getDefense() > 10))
                {
                    candidates.addElement(currentRegion);
                }
                else if ( (currentRegion.getNeighborB().getIndex() == f) &&
                     (currentRegion.getDefense() > 10))
                {
                    candidates.addElement(currentRegion);
                }
                else if ( (currentRegion.getNeighborE().getIndex() == f) &&
                     (currentRegion.getDefense() > 10))
                {
                    candidates.addElement(currentRegion);
                }
                else if (currentRegion.countNeighbors() > 3)
                {
                    if ( (currentRegion.getNeighborC().getIndex() == f) &&
                         (currentRegion.getDefense() > 10))
                    {
                        candidates.addElement(currentRegion);
                    }
                    else if ( (currentRegion.getNeighborD().getIndex() == f) &&
                         (currentRegion.getDefense() > 10))
                    {
                        candidates.addElement(currentRegion);
                    }
                }
            }

            if (candidates.size() > 0)
            {
                // The vacant region is given a defense of 10 and handed to this faction.
                currentRegion = game.getRegion(f);
                currentRegion.setDefense(10);
                game.setRegionFaction(currentRegion, faction);

                System.out.println(factionName(faction)
                                + " has conquered the vacant Region " + currentRegion.getName());

                if (game.getSfxVolume() > 0)
                    game.playVictoryMusic();

                new NextAlert("Region Conquered",
                              factionName(faction) + " has conquered the vacant region "
                                    + currentRegion.getName(),
                              3000, game.getDisplay(), game);

                // Defense is set to 10 again just before reinforce, so reinforcement starts from
                // 10 whatever happened in between.
                currentRegion.setDefense(10);
                currentRegion.reinforce();

				// remove 10 ships from a random candidate region
                int i2 = randomBelow(candidates.size());
                // The 10 ships are taken from one random bordering source region, not from every
                // region that qualified.
                currentRegion = (Region)candidates.elementAt(i2);
                currentRegion.takeDamage(10);
            }
            else
                System.out.println("No available regions to Conquer available Region");
        }
        else
            System.out.println("No available regions to Conquer");
    }




    // means you are already within reach of the opponent
    private static boolean withinReach(Region own, Region other)
    {
        // The target may exceed the attacker by up to 7: a target of 19 against an attacker of 12
        // is in reach, while 20 is not.
        if ((own.getDefense()) > (other.getDefense() + 7))
            return false;

        return true;
    }


    // --------------------------------------------------------------------------------------
    // SPY on ANY neighboring area that isn't own faction or vacant or ally it has made
    // --------------------------------------------------------------------------------------

    private void spyOnRegion()
    {
		// Old targets are cleared first, so a failed search leaves no stale spy or attack target.
		spyTarget = -1;
        attackTarget = -1;
        pendingTarget = -1;

        candidates.removeAllElements();

        for (int i = 0; i < regions.size(); ++i)
        {
            currentRegion = (Region)regions.elementAt(i);

            if ( (currentRegion.getNeighborA().getOwner() != faction) &&
                 (currentRegion.getNeighborA().getOwner() != allyTarget) &&
                 (currentRegion.getNeighborA().getOwner() != -1))
            {
                candidates.addElement(currentRegion.getNeighborA());
            }
            if ( (currentRegion.getNeighborB().getOwner() != faction) &&
                 (currentRegion.getNeighborB().getOwner() != allyTarget) &&
                 (currentRegion.getNeighborB().getOwner() != -1))
            {
                candidates.addElement(currentRegion.getNeighborB());
            }
            if ( (currentRegion.getNeighborE().getOwner() != faction) &&
                 (currentRegion.getNeighborE().getOwner() != allyTarget) &&
                 (currentRegion.getNeighborE().getOwner() != -1))
            {
                candidates.addElement(currentRegion.getNeighborE());
            }
            if (currentRegion.countNeighbors() > 3)
            {
                if ( (currentRegion.getNeighborC().getOwner() != faction) &&
                     (currentRegion.getNeighborC().getOwner() != allyTarget) &&
                     (currentRegion.getNeighborC().getOwner() != -1))
                {
                    candidates.addElement(currentRegion.getNeighborC());
                }
                if ( (currentRegion.getNeighborD().getOwner() != faction) &&
                     (currentRegion.getNeighborD().getOwner() != allyTarget) &&
                     (currentRegion.getNeighborD().getOwner() != -1))
                {
                    candidates.addElement(currentRegion.getNeighborD());
                }
            }
        }

        // With no candidate, spying stays false and the branch can be tried again on a later turn.
        if (candidates.size() > 0)
        {
            int i = randomBelow(candidates.size());
            currentRegion = (Region)candidates.elementAt(i);

            spying = true;
            spyTarget = currentRegion.getIndex();
            // The defense is recorded now, and resetTurn turns it into attackTarget before the
            // next turn.
            pendingTarget = currentRegion.getDefense();

			System.out.println(game.getActiveFactionName() + " is now spying on " + currentRegion.getName());
        }
        else
            System.out.println("No Available Spyable Regions. Turn Skipped");
    }
}
