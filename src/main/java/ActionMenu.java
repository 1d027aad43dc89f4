/*
 * Shows a region's action list and turns the player's choices into game changes: building,
 * rallying, capturing empty regions, alliances, spying and attacks. One object listens both to
 * itself and to each submenu it creates. The mode field records which list produced the current
 * command, so commandAction dispatches on mode, and each submenu step rewrites mode before it
 * shows the next list. Submenu rows map back to regions through regionIds, which is filled in the
 * same order the rows are appended. Most finished actions call advanceTurn and show a NextAlert,
 * while the attack path sets up a BattleScreen and shows it instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

//The list of various actions the player can take from the regional display menu
final class ActionMenu extends List implements CommandListener
{
    private Display display;
    private UniGameCanvas gameState;
    /**
     * Routing state for commandAction: -1, 0 or 2 for the first list, then 3, 4, 6, 7 or 8 once a
     * submenu is showing; any other value leaves the command unhandled.
     */
    private int mode;
    /**
     * Only read by the Show Info action, where it picks which faction's regions go to
     * RegionInfoForm.
     */
    private int originId;
    private int regionId;
    /**
     * Row position of the appended Back entry in the region submenus (modes 3, 4 and 6); it equals
     * the count of region rows, so region rows occupy 0 to backIndex-1.
     */
    private int backIndex;
    /**
     * Maps submenu row k to the region index shown on that row, sized for five rows; entries past
     * the current row count keep values from earlier lists.
     */
    private int[] regionIds=new int[5];
    /**
     * Holds the region chosen on the "Attack using Region" list, which later becomes the player's
     * side of the battle.
     */
    private int targetRegionId;
    /**
     * Ships committed to an attack, derived from the row picked in mode 7 and read again in mode
     * 8.
     */
    private int shipCount;
    private int retreatLimit;
    private List subMenu;
    private Vector regionList;

    //Constructor to set up the menu, and set local variables
    ActionMenu(Display display, UniGameCanvas gameState, int mode, int originId, int regionId)
    {
        // IMPLICIT means picking a row fires commandAction at once, so each row acts as a button.
        super("Action Menu", List.IMPLICIT);
        this.display=display;
        this.gameState=gameState;
        this.originId=originId;
        this.regionId=regionId;
        this.mode=mode;              //-1=capture,0-own,2-enemy

        // The row order built here fixes the indices that commandAction, handleOwnMenu and
        // handleEnemyMenu switch on, so the two must change together. Any mode other than these
        // three appends no rows.
        switch(mode)
        {
        case -1://Non-owner is making selection
            append("Capture Region", null);
            append("Back", null);
            break;
        case 0://Owner is making selection
            append("Build Ships", null);
            append("Rally Ships", null);
            append("Show Info", null);
            append("Back", null);
            break;
        case 2://Player is making selection
            // Each of the three rows swaps its label depending on whether the region's owner is
            // the allied target faction; handleEnemyMenu checks the owner again rather than
            // reading the label.
            if(gameState.getRegion(regionId).getOwner() != gameState.getTargetFaction())
                append("Attack", null);
            else
                append("Alliance (No Attack)", null);
            if(gameState.getRegion(regionId).getOwner() != gameState.getTargetFaction())
                append("Create Alliance", null);
            else
                append("Disband Alliance", null);
            if(gameState.getRegion(regionId).getOwner() != gameState.getTargetFaction())
                append("Spy", null);
            else
                append("Show Info", null);
            append("Back", null);
        }

        // The menu registers itself and becomes the visible screen as soon as it is built, so
        // creating the object is enough to open it.
        setCommandListener(this);
        display.setCurrent(this);
    }//constructor

    //Handle any command the user selects
    public final void commandAction(Command c, Displayable s)
    {
        // The region is looked up again from regionId on every command, so all submenu steps act
        // on the region this menu was opened for.
        Region cur=gameState.getRegion(regionId);

        if(mode==-1)//Non-owner is making selection
        {

            switch(getSelectedIndex())
            {
            // Builds the list of player-owned regions that can supply the capture, then switches
            // to mode 6 so the next pick lands in the conquer branch.
            case 0://Empty region menu {0=Conquer}
                int i,j=0;
                subMenu=new List("Conquer Region: ", List.IMPLICIT);
                regionList=gameState.getFactionRegions(gameState.getPlayerFaction());
                for(i=0;i<regionList.size();i++)
                {
                    Region next=(Region)regionList.elementAt(i);
                    // A source must touch the current region through one of its five neighbour
                    // links and hold more than 10 ships; for example, a neighbour with 10 ships is
                    // left out and one with 11 is listed.
                    if((next.getNeighborA()==cur || next.getNeighborB()==cur || next.getNeighborE()==cur || next.getNeighborC()==cur || next.getNeighborD()==cur) && next.getShips()>10)
                    {
                        subMenu.append(next.getName()+" - Ships: "+next.getShips(), null);
                        regionIds[j]=next.getIndex();
                        j++;
                    }
                }
                // Mode only changes when there is at least one source; otherwise the failure alert
                // is given this menu, so mode stays -1.
                if(subMenu.size()>0)
                {
                    backIndex=subMenu.size();
                    mode=6;//empty region conquered
                    subMenu.append("Back", null);
                    subMenu.setCommandListener(this);
                    display.setCurrent(subMenu);
                }
                else
                {
                    if(gameState.getSfxVolume()>0)
                        gameState.playVictoryMusic();
                    new NextAlert("Conquer Failed", "You need 11 or more ships in a region inorder to Conquer an empty region.\n\nPlease build more ships, or rally ships from a region.", 3000, display, this);
                }
                break;
            // Handing the listener back to gameState returns command handling to the map canvas.
            case 1://Back
                setCommandListener(gameState);
                display.setCurrent(gameState);
                break;
            }
        }//if(mode==-1) Non-owner is making selection
        else if(mode==0 || mode==1)//Owner is making selection
        {
            handleOwnMenu(cur);
        }//if(mode==0 || mode==1)
        else if(mode==2)//Player is making selection
        {
//Player menu
            handleEnemyMenu(cur);
        }//if(mode==2) Player is making selection
//Submenus
        else if(mode==3)//Player is selecting Target Region to Attack
        {
//Attack Menu [select region]
            if(subMenu.getSelectedIndex()==backIndex)
                display.setCurrent(gameState);
            else
            {
                // The picked row is turned back into a region through regionIds. The ship rows
                // that follow are limited by that source region's ship count.
                targetRegionId=regionIds[subMenu.getSelectedIndex()];
                Region target=gameState.getRegion(targetRegionId);
                subMenu=new List("Attack Using __ Ships:", List.IMPLICIT);
                // Rows are added in rising order with no gaps, so row k always means 5+10k ships.
                // A source with 30 ships gets the rows 5, 15, 25 and Cancel.
                subMenu.append("5", null);
                if(target.getShips()>14)
                    subMenu.append("15", null);
                if(target.getShips()>24)
                    subMenu.append("25", null);
                if(target.getShips()>34)
                    subMenu.append("35", null);
                if(target.getShips()>44)
                    subMenu.append("45", null);
                subMenu.append("Cancel", null);
                // Mode 7 expects Cancel to be the last row, not at backIndex, because the number
                // of rows varies.
                mode=7;
                subMenu.setCommandListener(this);
                display.setCurrent(subMenu);
            }
        }
        else if(mode==4)//Player is selecting source region to Rally troops from
        {
//Rally menu [select region]
            if(subMenu.getSelectedIndex()==backIndex)
                display.setCurrent(gameState);
            else
            {
                gameState.incShipsRallied();
                // As in the attack and conquer menus, the row index goes through regionIds,
                // because the rally list skips regions with 10 or fewer ships.
                Region rallyRegion=gameState.getRegion(regionIds[subMenu.getSelectedIndex()]);
                // Ten ships move from rallyRegion into cur. The turn is then advanced, so the
                // rally uses up the player's turn.
                cur.sendSupport(10, rallyRegion);
                gameState.advanceTurn();
                if(gameState.getSfxVolume()>0)
                    gameState.playVictoryMusic();
            //Display the Alert
                new NextAlert("Rallying Ships", "You are now Rallying 10 Ships from the "+rallyRegion.getName()+" Region to the "+cur.getName()+" Region.\n\nShips will be available next round.", 3000, display, gameState);
                System.out.println("Player is Ralling 10 Ships from the "+rallyRegion.getName()+" Region to the"+cur.getName()+"Region");
            }
        }
        //The next 2 submenu cases are for empty region conquering/attacking
        else if(mode==6)//Player is selecting an empty region to conquer
        {
            if(subMenu.getSelectedIndex()==backIndex)
                display.setCurrent(gameState);
            else
            {
                // The capture sets the new region's defense to 10 and takes 10 damage from the
                // chosen source region, so the same 10 appears on both sides.
                cur.setDefense(10);
                // The owner changes before refreshRegionSprites so that the redraw shows the new
                // owner.
                gameState.setRegionFaction(cur, gameState.getPlayerFaction());
                gameState.refreshRegionSprites();
                gameState.getRegion(regionIds[subMenu.getSelectedIndex()]).takeDamage(10);
                gameState.advanceTurn();
                if(gameState.getSfxVolume()>0)
                    gameState.playGoodMusic();
            //Display the Alert
                new NextAlert("Conquered Region", "You have conquered the "+cur.getName()+" Region.\n\nShips are available for use.", 3000, display, gameState);
                System.out.println("Player has conquered the "+cur.getName()+"Region");
                gameState.incEmptyCaptured();
            }
        }
        else if(mode==7)//Selecting Ships to Attack with
        {
            // Cancel is always the last row of the ship list, whatever number of ship rows came
            // before it.
            if(subMenu.getSelectedIndex()==subMenu.size()-1)
                display.setCurrent(gameState);
            else
            {
                // Reverses the row rule used when the ship list was built: row 0 gives 5, row 1
                // gives 15, row 2 gives 25.
                shipCount=5+(10*subMenu.getSelectedIndex());
                subMenu=new List("Set Retreat Limit:", List.IMPLICIT);
                subMenu.append("0", null);
                // A retreat limit row is only offered when it is below the attack size. With 15
                // ships the rows are 0, 10 and Cancel; with 5 ships only 0 and Cancel.
                if(shipCount>10)
                    subMenu.append("10", null);
                if(shipCount>20)
                    subMenu.append("20", null);
                subMenu.append("Cancel", null);
                mode=8;
                subMenu.setCommandListener(this);
                display.setCurrent(subMenu);
            }
        }
        else if(mode==8)//Select Ships to retreat at
        {
            if(subMenu.getSelectedIndex()==subMenu.size()-1)
                display.setCurrent(gameState);
            else
            {
                // Row k means a limit of 10k ships, so picking row 1 gives 10.
                retreatLimit=(10*subMenu.getSelectedIndex());
            //Create the battle screen
                BattleScreen b=new BattleScreen(gameState.getHost(), gameState, -1);
            //Now for the region
                Region target=gameState.getRegion(targetRegionId);
                // The player's side uses the source region stored in targetRegionId, and the
                // opponent is the region currently selected on the map.
                b.setPlayerAttack(shipCount);
            //Retreat for Player
                b.setPlayerRetreat(retreatLimit);
                b.setPlayerRegion(target);
                b.setOpponentRegion(gameState.getSelectedRegion());
                // prepareBattle runs after the attack size, retreat limit and both regions are
                // set, and before the attack type is set.
                b.prepareBattle();
                b.setAttackType(0);
                // The map is stopped before the battle screen takes the display.
                gameState.stopRunning();//stop the map from running
                display.setCurrent(b);//display the battle-screen
            }
        }
    }//commandAction()

    /**
     * Handles the first list for a region owned by another faction. Row meanings follow the
     * constructor's mode 2 layout: 0 attack, 1 alliance, 2 spy or info, 3 back.
     */
    private void handleEnemyMenu(Region cur)
    {
        switch(getSelectedIndex())
        {
        case 0://Select Target Region
        {
//Attack
            int i,j=0;
            subMenu=new List("Attack using Region: ", List.IMPLICIT);
            // Attack sources come from getCandidates instead of the player's own region list, and
            // each needs more than 4 ships, for example 5 or more.
            regionList=gameState.getCandidates();
            for(i=0;i<regionList.size();i++)
            {
                Region next=(Region)regionList.elementAt(i);
                if(next.getShips()>4)
                {
                    subMenu.append(next.getName()+" - Ships: "+next.getShips(), null);
                    regionIds[j]=next.getIndex();
                    j++;
                }
            }
            // The candidate list is built either way, but it is only shown when the region's owner
            // is not the allied faction. For an ally, row 0 does nothing and this menu stays on
            // screen.
            if(cur.getOwner() != gameState.getTargetFaction())
            {
                if(subMenu.size()>0)
                {
                    backIndex=subMenu.size();
                    mode=3;
                    subMenu.append("Back", null);
                    subMenu.setCommandListener(this);
                    display.setCurrent(subMenu);
                }
                else
                {
                    if(gameState.getSfxVolume()>0)
                        gameState.playVictoryMusic();
                    new NextAlert("Attack Failed", "You need 5 or more ships in a region inorder to attack an opponent region.\n\nPlease build more ships, or rally ships from a region.", 3000, display, this);
                }
            }
        }//case 0
        break;
        case 1://Alliance
        {
//Check if other player has an alliance
            if(gameState.getTargetFaction() != -1)
            {
                // Only one alliance is kept at a time, so an alliance with a different faction has
                // to be disbanded before this owner can be asked.
                if(gameState.getTargetFaction() != cur.getOwner())//prompt player to cancel the first one
                {
                    if(gameState.getSfxVolume()>0)
                        gameState.playVictoryMusic();
                    new NextAlert("Alliance Failed", "You are already have an alliance with "+UniGameCanvas.factionNameOf(gameState.getTargetFaction())+".\n\nPlease cancel that alliance first.", 3000, display, gameState);
                }
                else //cancel the alliance
                {
                    if(gameState.getSfxVolume()>0)
                        gameState.playVictoryMusic();
                //Display the Alert
                    new NextAlert("Disband Alliance", "You have canceled your alliance with "+UniGameCanvas.factionNameOf(cur.getOwner())+"", 3000, display, gameState);
                    System.out.println("Player has canceled Alliance with "+UniGameCanvas.factionNameOf(cur.getOwner()));
                    // The other faction is told the alliance is over before the player's side
                    // clears its target faction, and then the turn passes.
                    gameState.getFaction(cur.getOwner()).tryAlliance(-1, true);
                //Set target faction
                    gameState.setTargetFaction(-1);
                    gameState.advanceTurn();
                }
            }
            else//attempt to create an alliance
            {
                // tryAlliance reports whether the other faction accepted. A turn is spent whether
                // or not it accepts.
                if(gameState.getFaction(cur.getOwner()).tryAlliance(gameState.getPlayerFaction(), false))
                {
                    if(gameState.getSfxVolume()>0)
                        gameState.playVictoryMusic();
                //Display the Alert
                    new NextAlert("Create Alliance", "You have created an alliance with "+UniGameCanvas.factionNameOf(cur.getOwner())+"", 3000, display, gameState);
                    System.out.println("Player has created Alliance with "+UniGameCanvas.factionNameOf(cur.getOwner()));
                //Set target faction
                    gameState.setTargetFaction(cur.getOwner());
                    gameState.advanceTurn();
                }
                else
                {
                    if(gameState.getSfxVolume()>0)
                        gameState.playVictoryMusic();
                //Display the Alert
                    new NextAlert("Failed Alliance", ""+UniGameCanvas.factionNameOf(cur.getOwner())+" refuses to create an alliance with your faction.", 3000, display, gameState);
                    System.out.println(UniGameCanvas.factionNameOf(cur.getOwner())+" has refused alliance with Player");
//advance turn for next faction
                    gameState.advanceTurn();
                }
            }
        }//case 1
        break;
        case 2://Spy
        {
//Check to make sure we aren't already planning on spying
            if(!gameState.isOrderPending()&&cur.getOwner()!=gameState.getTargetFaction())//Region is enemy and no order is already set
            {
                if(gameState.getSfxVolume()>0)
                    gameState.playVictoryMusic();
    //Display the Alert
                new NextAlert("Spying on Enemy", "You are now spying on the "+cur.getName()+" Region.\n\nInformation will be available for retrieval next round.", 3000, display, gameState);
                System.out.println("Player is Spying on "+cur.getName());
    //Advance turn
                gameState.setPendingRegion(cur);
                gameState.advanceTurn();
    //Increment stats
                gameState.incRegionsSpied();
            }
            else//Region is allied, or an order is already set
            {
                // The allied case is checked first, so an ally always gets the info form even when
                // a spy order is pending; this form also receives the allied faction's ally
                // target.
                if(cur.getOwner()==gameState.getTargetFaction())
                    new RegionInfoForm(display, this, gameState.getSelectedRegion(), gameState.getRegionsOfFaction(gameState.getSelectedRegion().getOwner()), UniGameCanvas.factionNameOf(gameState.getSelectedRegion().getOwner()), gameState.getFaction(gameState.getTargetFaction()).getAllyTarget());
                else if(gameState.isOrderPending())//an order is already set
                {
                    if(gameState.getSfxVolume()>0)
                        gameState.playVictoryMusic();
                //Display the Alert
                    new NextAlert("Spy on Enemy Failed", "You are already spying on the "+gameState.getPendingRegion().getName()+" Region.\n\nYou may only spy on one region per round.", 3000, display, this);
                }
            }
        }//case 2
        break;
        case 3://Back
            setCommandListener(gameState);
            display.setCurrent(gameState);
            break;
        // Any unexpected row index behaves like Back and returns to the map.
        default:
            setCommandListener(gameState);
            display.setCurrent(gameState);
            break;
        }
    }//handleEnemyMenu()

    /**
     * Handles the first list for a region the player owns. Rows follow the constructor's mode 0
     * layout: 0 build, 1 rally, 2 info, 3 back.
     */
    private void handleOwnMenu(Region cur)
    {
        switch(getSelectedIndex())
        {
        case 0://Build
        {
            // A region that reports isReady is treated as already building, so a second build in
            // the same round is refused.
            if(!cur.isReady())
            {
                // The turn is advanced before reinforce and the stats update, so the build still
                // uses up the player's turn.
                gameState.advanceTurn();//to give up control to next faction
            //build
                gameState.incShipsBuilt();
                cur.reinforce();
                if(gameState.getSfxVolume()>0)
                    gameState.playVictoryMusic();
            //Display the Alert
                new NextAlert("Building Ships", "5 Ships new ships being assembled in the "+cur.getName()+" Region.\n\nShips will be made available at the start of the next round.", 3000, display, gameState);
                System.out.println("Player is Building Ships in "+cur.getName());
            }
            else
            {
                if(gameState.getSfxVolume()>0)
                    gameState.playVictoryMusic();
                new NextAlert("Build Failed", "Ships are already being assembled in the "+cur.getName()+" Region.\n\nPlease wait untill the next round starts.", 3000, display, this);
            }
        }//case 0
        break;
        case 1://Rally
        {
            int i,j=0;
            subMenu=new List("Rally from region: ", List.IMPLICIT);
            regionList=gameState.getCandidates();
            for(i=0;i<regionList.size();i++)
            {
                Region next=(Region)regionList.elementAt(i);
                // Rally sources need more than 10 ships, so that sendSupport's 10 can be taken. A
                // region with exactly 10 ships is not listed.
                if(next.getShips()>10)
                {
                    subMenu.append(next.getName(), null);
                    regionIds[j]=next.getIndex();
                    j++;
                }
            }
            // The submenu opens only when there is a source and the region has not acted yet;
            // otherwise one of the two alerts below explains which check failed.
            if(subMenu.size()>0 && !cur.isActed())
            {
                backIndex=subMenu.size();
                mode=4;
                subMenu.append("Back", null);
                subMenu.setCommandListener(this);
                display.setCurrent(subMenu);
            }
            else
            {
                // An empty list is reported first; a non-empty list that reaches this branch means
                // the region has already acted this round.
                if(subMenu.size()==0)
                {
                    if(gameState.getSfxVolume()>0)
                        gameState.playVictoryMusic();
                    new NextAlert("Rally Failed", "There are no nearby regions with 10 or more ships to rally from.\n\n \n\nPlease build more ships in nearby regions.", 3000, display, this);
                }
                else
                {
                    if(gameState.getSfxVolume()>0)
                        gameState.playVictoryMusic();
                    new NextAlert("Rally Failed", "Ships are already being rallied in the "+cur.getName()+" Region.\n\n "+"\n\nPlease wait untill the next round starts.", 3000, display, this);
                }
            }
        }//case 1
        break;
        case 2://Info
        {
            Region selected=gameState.getSelectedRegion();
            // The info form uses the map's selected region and originId's region list, not the cur
            // region passed in.
            new RegionInfoForm(display, this, selected, gameState.getRegionsOfFaction(originId), UniGameCanvas.factionNameOf(gameState.getSelectedRegion().getOwner()), gameState.getTargetFaction());
        }//case 2
        break;
        case 3://Back
            setCommandListener(gameState);
            display.setCurrent(gameState);
            break;
        default:
            setCommandListener(gameState);
            display.setCurrent(gameState);
            break;
        }
    }//handleOwnMenu()
}
