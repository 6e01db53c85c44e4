/*
 * Runs a virtual pet as a MIDlet. The constructor shows a wait screen and starts run() on a
 * background thread, which loads or creates the saved PetState, builds the commands and list
 * menus, and shows a splash. Leaving the splash calls startTicking, which schedules the pet on
 * tickTimer; from then on the pet calls setPetState to swap in a ClipCanvas for the clip matching
 * its state. commandAction routes each command by comparing the source screen with the fields
 * holding each screen, and exitApp saves the pet to a record store before ending.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Tamagotchi extends MIDlet
    implements CommandListener, Runnable, CanvasHandler
{
    /**
     * Animation settings passed to ClipCanvas. Frames is the number of equal-width frames side by
     * side in the clip sheet. RepeatDelay is the extra hold in ms on the last frame. FrameDelay is
     * the delay per frame in ms.
     */
    public static  int              happyFrames        = 4;
    public static  int              happyRepeatDelay   = 0;
    public static  int              happyFrameDelay    = 100;
    
    public static  int              sadFrames          = 2;
    public static  int              sadRepeatDelay     = 0;
    public static  int              sadFrameDelay      = 100;
    
    public static  int              hungryFrames       = 2;
    public static  int              hungryRepeatDelay  = 0;
    public static  int              hungryFrameDelay   = 100;
    
    public static  int              sickFrames         = 2;
    public static  int              sickRepeatDelay    = 0;
    public static  int              sickFrameDelay     = 100;
    
    public static  int              playFrames         = 3;
    public static  int              playFrameDelay     = 100;
    public static  int              playRepeatDelay    = 0;
    
    public static  int              medicFrames        = 6;
    public static  int              medicFrameDelay    = 100;
    public static  int              medicRepeatDelay   = 0;
    
    public static  int              feedFrames         = 2;
    public static  int              feedFrameDelay     = 50;
    public static  int              feedRepeatDelay    = 0;
    
    public static  int              washFrames         = 3;
    public static  int              washFrameDelay     = 100;
    public static  int              washRepeatDelay    = 0;
    
    /**
     * leftFrames 1 with leftRepeatDelay 1500 gives a single frame that is held rather than cycled.
     */
    public static  int              leftFrames         = 1;
    /**
     * Held last frame: 1500 / leftFrameDelay 100 gives repeatCount 15 in ClipCanvas.
     */
    public static  int              leftRepeatDelay    = 1500;
    public static  int              leftFrameDelay     = 100;
    
    //standard: 120000
    public static  int              tickPeriod   = 120000;
    
    /**
     * Besides the vibration length, this sets how long an action clip plays: ClipCanvas computes
     * its end time from it, and a one-shot canvas then hands back to the pet's decay and
     * reactToState.
     */
    public static int               vibrationMs  = 3000;
    
    public static String playLabel = " Play";
    public static String exerciseLabel = " Exercise";
    public static String loveLabel = " Love";
    public static String washLabel = " Wash";
    public static String aboutText =
        "The Crazy Frog in your pocket! Look after your own Crazy Frog, make sure he has a balanced lifestyle and he will stay with you for a long time, neglect or abuse him and he'll get angry and sick and eventually leave you. There's nothing worse than an angry frog!\n\nCrazy Frog is brought to you by Larkspur Games, building the world of wireless pets.\n\nVisit Larkspur on the web at www.larkspur.example\n\n";
    public static String statusHelpText = 
    "You will need to check back on your Frog regularly to make sure he is strong and fit, to view his status select the Status option from the Options menu. The  status page shows you how he is feeling, and you can perform various actions from the Actions menu that affect his status.\n\n";
    public static String careHelpText =
    "To look after your crazy frog you can get him to perform a number of actions. You access these through the Options > Actions menu:\n\nExercise - Your Frog loves going out for a spin, be careful of exercising him too much or he'll get grubby and weak.\n\nPlay \u00ad- Make your Frog happy by playing with his \'belly button\', don\'t play with it too much or he\'ll get tired and dirty.\n\nLove - Your Frog will need a lot of lovin\' to make him happy, but be careful of spoiling him or he'll get sick.\n\nWash - Remember to keep your Frog clean, but don't wash him too much or you'll make him ill.\n\nIf you neglect your pet for too long he will get weak and eventually leave you.\n\n";
    public static String otherHelpText =
    "Other options that are available on the options menu are:\n\nSleep & Exit -  Puts the Frog to sleep, this means that you can suspend him until you start it up again (for example if you go on holiday)\n\nExit - Exits the application, but frog keeps on living in the background, you will need to check back regularly to make sure it is happy.\n\n";
    
    public static boolean           isRunning    = false;
    public boolean                  userNavigated = false;
    
    private Form                    infoForm;
        
    /**
     * ClipCanvas reads owner.clipImage in its constructor and in paint, not the image it is
     * passed, so this must hold the current sheet for as long as that canvas is shown.
     */
    public Image                   clipImage     = null;
    private ImageCanvas             splashCanvas;
    /**
     * Both counters travel in the pet's saved record; loadPet zeroes them before creating a new
     * pet so the first save writes zeros.
     */
    public int                      stateSequence = 0;
    public int                      stateCounter  = 0;
    
    public  Display                 display;
    
    public  Command                 replayCommand;
    public  Command                 skipCommand;
    public  Command                 okCommand;
    public  Command                 pauseCommand;
    public  Command                 exitCommand;
    public  Command                 backCommand;
    public  Command                 selectCommand;
    public  Command                 menuCommand;
    public  Command                 resetCommand;
    public  Command                 yesCommand;
    public  Command                 noCommand;
    
    private List                    actionsList;
    private List                    optionsList;
    private List                    helpList;
    
    public  ClipCanvas              petCanvas;
    
    public String unusedText = "";
    public String unusedText2 = "";
    /**
     * tickTimer is what runs the pet's decay; exitApp cancels it along with the other two.
     */
    public Timer tickTimer = new Timer();
    public Timer menuTimer = new Timer();
    public Timer idleTimer = new Timer();
    
    public PetState pet;
    
    private Form helpForm;
    private Form otherForm;
    private ImageCanvas waitScreen;
    private Image feedIcon;
    private Image playIcon;
    private Image medicIcon;
    private Image washIcon;
    private boolean listsReady = false;
    private boolean sleepRequested = false;
    private boolean exitRequested = false;
    /**
     * Saved and restored through PetState, which reads and writes this field directly.
     */
    boolean isAwake = true;
    
    /**
     * The wait screen goes up before the thread starts, so the display has content while run()
     * loads the pet and images.
     */
    public Tamagotchi()
    {
        display     = Display.getDisplay(this);
        
        
        //show a wait screen as soon as possible, in case our other 
        //init code takes a while
        waitScreen = new ImageCanvas("/wait.png");
        display.setCurrent(waitScreen);
        
        //do our heavy loading in a background thread
        //(so as not to freeze phone)
        new Thread(this).start();
    }

    /**
     * Screens are built by the constructor's thread and shown as they become ready, so nothing is
     * set up here.
     */
    protected void startApp() throws MIDletStateChangeException 
    {
    }
    
    /**
     * A new List is made on every call, and commandAction compares against the optionsList field,
     * so the list on screen must be the latest one built. Entry order fixes the indexes 0 to 4
     * handled in commandAction.
     */
    public void buildOptionsMenu()
    {
        optionsList = new List("Options",Choice.IMPLICIT);
        optionsList.addCommand(selectCommand);
        optionsList.addCommand(backCommand);
        optionsList.setCommandListener(this);
        
        //setup the menu options
        optionsList.append(" 1. Actions", null);
        optionsList.append(" 2. Status", null);
        optionsList.append(" 3. Help", null);
        optionsList.append(" 4. Sleep & Exit", null);
        optionsList.append(" 5. Exit", null);
    }
    
    public void run()
    {
        // The pet is loaded first, and the splash, whose commands start ticking, is shown only at
        // the end of this method, so pet is set before startTicking can use it.
        this.pet = loadPet("crazyfrog");
        
        // Menu, Back, Skip and Ok share the BACK type, but commandAction tells them apart by
        // identity, so each screen must carry the exact field instance it expects.
        exitCommand         = new Command("Exit",    Command.EXIT, 1);
        menuCommand         = new Command("Menu",    Command.BACK, 1);
        backCommand         = new Command("Back",   Command.BACK, 1);
        selectCommand       = new Command("Select",  Command.SCREEN, 2);
        skipCommand         = new Command("Skip",    Command.BACK, 1);
        replayCommand       = new Command("Replay",  Command.SCREEN, 2);
        pauseCommand        = new Command("Pause",   Command.SCREEN, 1);
        yesCommand          = new Command("Yes",     Command.SCREEN, 1);
        okCommand           = new Command("Ok",      Command.BACK, 1);
        noCommand           = new Command("No",      Command.CANCEL, 1);
        resetCommand        = new Command("Reset",   Command.SCREEN, 1);

        //build the options menu for the first time  
        buildOptionsMenu();
        
        //setup the menu options
        helpList = new List("Help Topics",Choice.IMPLICIT);
        helpList.addCommand(selectCommand);
        helpList.addCommand(backCommand);
        helpList.setCommandListener(this);
        helpList.append(" 1. About Your Pet", null);
        helpList.append(" 2. Caring for Your Pet", null);
        helpList.append(" 3. Other", null);
        
        actionsList = new List("Actions",Choice.IMPLICIT);
        actionsList.addCommand(selectCommand);
        actionsList.addCommand(backCommand);
        actionsList.setCommandListener(this);
        
        //setup the actions menu options
            loadIcons();
        // List order fixes the index handled in commandAction: 0 runs feed, labelled Exercise; 1
        // runs play; 2 runs medicine, labelled Love; 3 runs wash. Icons that failed to load are
        // null, and those entries show text only.
        actionsList.append(exerciseLabel, feedIcon);
        actionsList.append(playLabel, playIcon);
        actionsList.append(loveLabel, medicIcon);
        actionsList.append(washLabel, washIcon);

        listsReady = true;

        // Both the Continue command (through commandAction) and the canvas listener (through
        // handle) lead to startTicking.
        splashCanvas = new ImageCanvas("/splash.png");
        splashCanvas.addCommand(new Command("Continue", Command.BACK, 1));
        splashCanvas.setCommandListener(this);
        splashCanvas.setListener(this);
        
        display.setCurrent(splashCanvas);
        
    }
   
    /**
     * nextDelay runs first, so decay missed while the app was closed is applied before scheduling.
     * Example: last update 300000 ms ago with tickPeriod 120000 applies two decays, and the first
     * run comes 120000 ms later. reactToState shows the current clip without waiting for that run.
     */
    public void startTicking()
   {
       tickTimer.schedule(pet,pet.nextDelay(tickPeriod), tickPeriod);
       pet.reactToState();
   }
   /**
    * A failure stops at the icon that failed, leaving it and any later icons null; the error is
    * logged and startup continues.
    */
   protected void loadIcons()
    {
        try
        {
            feedIcon = Image.createImage("/ico/f.png");
            playIcon = Image.createImage("/ico/p.png");
            washIcon = Image.createImage("/ico/w.png");
            medicIcon = Image.createImage("/ico/m.png");
        } catch (Exception e)
        {
            logError(e.toString());
        }
    }
    
    /**
     * The old sheet is released and collected before the new one loads, so two sheets are not held
     * at once. Each state name selects a resource path and that state's frame settings. isAction
     * becomes ClipCanvas's oneShot, so action clips stop after vibrationMs and return control to
     * the pet. A name matching no branch leaves petCanvas as it was, and that canvas is shown
     * again.
     */
    public void setPetState(String petState, boolean isAction)
    {
        clipImage = null;
        System.gc();
        
        System.out.println("state: " + petState);
        if (petState.equals("play"))
        {
            try
            {
                clipImage = Image.createImage("/a/play/clip.png");
                
            } catch (Exception e)
            {
                clipImage = null;
            }
            petCanvas = new ClipCanvas(this,clipImage,playRepeatDelay,playFrames,isAction,playFrameDelay);
            
        } else if (petState.equals("wash"))
        {
            try
            {
                clipImage = Image.createImage("/a/wash/clip.png");
                
            } catch (Exception e)
            {
                clipImage = null;
            }
            petCanvas = new ClipCanvas(this,clipImage,washRepeatDelay,washFrames,isAction,washFrameDelay);
   	    } else if (petState.equals("feed"))
        {
            try
            {
                clipImage = Image.createImage("/a/feed/clip.png");
                
            } catch (Exception e)
            {
                clipImage = null;
            }
            petCanvas = new ClipCanvas(this,clipImage,feedRepeatDelay,feedFrames,isAction,feedFrameDelay);
   	    } else if (petState.equals("medic"))
        {
            try
            {
                clipImage = Image.createImage("/a/med/clip.png");
                
            } catch (Exception e)
            {
                clipImage = null;
            }
            petCanvas = new ClipCanvas(this,clipImage,medicRepeatDelay,medicFrames,isAction,medicFrameDelay);
        } else if (petState.equals("happy"))
        {
            try
            {
                clipImage = Image.createImage("/hap/clip.png");
                
            } catch (Exception e)
            {
                clipImage = null;
            }
            petCanvas = new ClipCanvas(this,clipImage,happyRepeatDelay,happyFrames,isAction,happyFrameDelay);
        } else if (petState.equals("sad"))
        {
            try
            {
                clipImage = Image.createImage("/sad/clip.png");
                
            } catch (Exception e)
            {
                clipImage = null;
            }
            petCanvas = new ClipCanvas(this,clipImage,sadRepeatDelay,sadFrames,isAction,sadFrameDelay);
        } else if (petState.equals("sick"))
        {
            try
            {
                clipImage = Image.createImage("/si/clip.png");
                
            } catch (Exception e)
            {
                clipImage = null;
            }
            petCanvas = new ClipCanvas(this,clipImage,sickRepeatDelay,sickFrames,isAction,sickFrameDelay);
        } else if (petState.equals("hungry"))
        {
            try
            {
                clipImage = Image.createImage("/hu/clip.png");
                
            } catch (Exception e)
            {
                clipImage = null;
            }
            petCanvas = new ClipCanvas(this,clipImage,hungryRepeatDelay,hungryFrames,isAction,hungryFrameDelay);
        } else if (petState.equals("left"))
        {
            try
            {
                clipImage = Image.createImage("/left/clip.png");
                
            } catch (Exception e)
            {
                clipImage = null;
            }
            petCanvas = new ClipCanvas(this,clipImage,leftRepeatDelay,leftFrames,isAction,leftFrameDelay);
        }
        
        if (petCanvas != null)
        {
            // By the time "left" is shown, reactToState has cancelled the pet's task, so the
            // canvas gets Exit instead of Menu; commandAction sends Exit on the pet canvas to
            // exitApp.
            if (!petState.equals("left"))
            {
                petCanvas.addCommand(menuCommand);
            } else
            {
                petCanvas.addCommand(exitCommand);
            }
            petCanvas.setCommandListener(this);
            Display.getDisplay(this).setCurrent(petCanvas);
            
        }
    }
    
    /**
     * Clears the pause flag and redraws the clip for the pet's current stats.
     */
    public void refreshPet()
    {
        pet.resume();
        pet.reactToState();
    }
    
    /**
     * setPetState is called with isAction true, so the clip is one-shot. Only "feed" vibrates, at
     * level 50 for vibrationMs, the same length the clip plays; a device that rejects vibration
     * only logs the error.
     */
    protected void startState(String stateName)
    {
        setPetState(stateName, true);
       
        if (stateName.equals("feed"))
        {
            try{
            DeviceControl.startVibra(50, vibrationMs);
            } catch (Exception e)
            {
                logError("vibra error");
            }
        }
            
        
    }
    
    public void collectGarbage(String label)
    {
        System.gc();
    }
 
    protected void logError(String text)
    {
        System.out.println("Error: " + text + "\n");
    }
    
    /**
     * Each call builds a fresh helpForm; the generic back branch of commandAction compares the
     * current screen with this field to return to helpList. Ids other than 1 to 3 change nothing.
     */
    protected void showHelpPage(int pageId)
    {   
        switch (pageId)
        {
            case 1:
                helpForm = new Form("About Your Pet");
                helpForm.addCommand(backCommand);
                helpForm.setCommandListener(this); 
                
                helpForm.append(statusHelpText);
                display.setCurrent(helpForm);
                break;
            case 2:
                helpForm = new Form("Caring For Your Pet");
                helpForm.addCommand(backCommand);
                helpForm.setCommandListener(this); 
                
                helpForm.append(careHelpText);
                display.setCurrent(helpForm);
                break;
            case 3:
                helpForm = new Form("Other");
                helpForm.addCommand(backCommand);
                helpForm.setCommandListener(this); 
                
                helpForm.append(otherHelpText);
                display.setCurrent(helpForm);
                break;
        }
        
    }
    
    /**
     * Branches are chosen by the source screen first; only a screen matching none of them, such as
     * a help form, reaches the generic Menu, Exit and Back handling at the end. Any command on the
     * splash starts ticking.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (displayable == splashCanvas)
        {
            this.startTicking();
        } else if (displayable == petCanvas)
        {
            
            if (command == menuCommand)
            {
                // showMenu clears petCanvas.thread, which ends the canvas's animation loop.
                petCanvas.releaseMemory();
                this.showMenu();
            } else if (command == exitCommand)
            {
                exitApp();
            }
        
        } else if (displayable == actionsList)
        {
            if ((command == List.SELECT_COMMAND) || (command == selectCommand))
            {
                userNavigated = true;
                switch (actionsList.getSelectedIndex())
                {
                    case 0:
                        // Each action changes the stats first; their reactToState shows a state
                        // clip, which startState then replaces at once with the one-shot action
                        // clip. When that clip ends, ClipCanvas calls decay and reactToState to
                        // return to the pet's state clip.
                        pet.pause();
                        pet.feed();
                        this.startState("feed");
                        
                        break;
                    case 1:
                        pet.pause();
                        pet.play();
                        this.startState("play");
                        
                        break;
                    case 2:
                        pet.pause();
                        pet.giveMedicine();
                        this.startState("medic");
                        
                        break;
                    case 3:
                        pet.pause();
                        pet.washPet();
                        this.startState("wash");
                        
                        break;
                }
            } else if (command == backCommand)
            { 
                this.showMenu();
            }
        } else if (displayable == infoForm)
        {
            if ((command == okCommand) || (command == backCommand) 
                || (command == menuCommand))
            {
                this.showMenu();
            }

        } else if (displayable == optionsList)
        {
            if ((command == List.SELECT_COMMAND) || (command == selectCommand))
            {
                switch (optionsList.getSelectedIndex())
                {
                case 0:
                    display.setCurrent(actionsList);
                    break;
                case 1:
                    this.showStatus();
                    break;
                case 2:
                    display.setCurrent(helpList);
                    break;
                case 3:
                    // The sleep flag is set before exitApp saves, so the next load skips the time
                    // spent away.
                    pet.sleep();
                    this.exitApp();
                    break;
                case 4:
                    this.exitApp();
                    break;
                }
            } else if (command == backCommand)
            {
                // Back from the options menu returns to the pet by redrawing the clip for its
                // current state.
                pet.reactToState();
            }
            
        } else if (displayable == helpList)
        {
            if ((command == List.SELECT_COMMAND) || (command == selectCommand))
            {
                switch (helpList.getSelectedIndex())
                {
                case 0:
                    showHelpPage(1);
                    break;
                case 1:
                    showHelpPage(2);
                    break;
                case 2:
                    showHelpPage(3);
                    break;
                }
            } else if (command == backCommand)
            {
                this.showMenu();
            }

        
        } else if (command == menuCommand)
        {
            display.setCurrent(optionsList);
        } else if (command == exitCommand)
        {
            exitApp();

        } else
        if ((command == noCommand) || (command == backCommand))
        {
            
            // Back on a help page returns to the help list; back on a submenu returns to options;
            // anything else shows the pet again.
            if (display.getCurrent() == helpForm)
            {
                display.setCurrent(helpList);
            } else if ((display.getCurrent() == actionsList) || (display.getCurrent() == helpList))
            {
                // a sub menu was current
                // return to main menu
                
                
                userNavigated = true;
                display.setCurrent(optionsList);
            } else {
                pet.reactToState();
            }
        } 
    }
    
    /**
     * Always writes record id 1, which loadPet creates on first run; setRecord fails on a store
     * without that record, and the error is only logged. The finally block closes the store even
     * when serializing or writing fails.
     */
    protected void savePet(PetState pet, String storeName)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try
            {
                byte[] block = pet.serialize();
                store.setRecord(1, block, 0, block.length);
            } finally
            {
                store.closeRecordStore();
            }
        
        } catch (Exception e)
        {
            logError(e.toString());
        }
    }
    
    /**
     * The store is created if missing. A non-empty store is read from record 1; an empty one gets
     * a fresh pet written at once, and the first record added to a new store gets id 1. On any
     * failure the error is logged and null is returned.
     */
    protected PetState loadPet(String storeName)
    {
        PetState loaded = null;
        try 
        { 
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            
            try
            {
                if(store.getNumRecords() > 0)
                {
                    byte[] block = store.getRecord(1);
                    loaded = new PetState(this,block);
                } else {
                    stateSequence = 0;
                    stateCounter = 0;
                    loaded = new PetState(this);
                
                    byte[] block = loaded.serialize();  
                    store.addRecord(block, 0, block.length);
                }
            } finally
            {
                store.closeRecordStore();
            }
    
        } catch (Exception e) 
        {
            logError("hier? " + e.toString());
        }
        return loaded;
    }
  
    //show the Tamagotchi menu
    public void showMenu()
    {
        // ClipCanvas.run loops while its thread field equals the running thread, so clearing it
        // ends the animation after the current wait.
        if (petCanvas != null)
        {
            petCanvas.thread = null;
            petCanvas = null;
        }
        
        if (menuTimer == null)
            menuTimer = new Timer();
        if (idleTimer == null)
            idleTimer = new Timer();

        System.out.println("show menu");
        System.gc();
        // Rebuilt each time so the field commandAction compares against is the list being shown.
        this.buildOptionsMenu();
        display.setCurrent(optionsList);
    }
 
    /**
     * infoForm is the field commandAction checks; Ok, Back or Menu on it return to the options
     * menu, and menuCmd decides which of these the form offers.
     */
    public void showMessage(String msg, Command menuCmd)
    {
       infoForm = new Form("Crazy Frog");
       infoForm.append(msg);
       infoForm.addCommand(menuCmd);
       infoForm.setCommandListener(this);        
       display.setCurrent(infoForm);
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so ticking can't restart with this same
     * PetState.
     */
    public void cancelTicks()
    {
        pet.cancel();
    }
    
    /**
     * Builds a still image: the status background plus 5 spare pixels of height, with red bars
     * that grow as the pet gets worse. Each bar is its value divided by 100 pixels; happiness 7000
     * gives a 30 px bar from (10000 - 7000) / 100, and neglect is divided by 220 so the 22000 cap
     * gives 100 px.
     */
    protected void showStatus()
    {
        clipImage = null;
        System.gc();
        try
        {
            clipImage = Image.createImage("/stat.png");
            
        } catch (Exception e)
        {
            System.out.println("AAAAH");
        }
        
        Image img = Image.createImage(clipImage.getWidth(),clipImage.getHeight() + 5);
        Graphics g = img.getGraphics();
        g.setColor(0x9eb6e6);
        g.fillRect(0,0,clipImage.getWidth(),clipImage.getHeight() + 5);
        g.drawImage(clipImage,0,0,Graphics.LEFT | Graphics.TOP);
        int w_happy = pet.happiness;
        if (w_happy > 10000) w_happy = 10000;
        int w_hunger = pet.hunger;
        if (w_hunger < 0) w_hunger = 0;
        
        //calculate pets age
        long timeDiff = pet.lastUpdate - pet.birthTime;
        long days  = timeDiff / (24 * 60 * 60 * 1000);
        long timeMinus = timeDiff - days * (24 * 60 * 60 * 1000);
        long hours = timeMinus / ( 60 * 60 * 1000);
        timeMinus -= hours * (60 * 60 * 1000);
        long minutes = timeMinus / (60 * 1000);
        
        
        
        g.setColor(0xff0000);
        g.fillRect(0,9,(10000 - w_happy) / 100,3);
        g.fillRect(0,25,(w_hunger) / 100,3);
        g.fillRect(0,41,(10000 - pet.health) / 100,3);
        g.fillRect(0,57,(pet.dirtiness) / 100,3);
        g.fillRect(0,73,(pet.neglect) / 220,3);
        
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
               
        g.setColor(0x000000);
        g.drawString(""+days+"d "+hours+"h "+minutes+"m",23,clipImage.getHeight() - font.getHeight() + 4,Graphics.LEFT | Graphics.TOP);
        // The immutable copy becomes clipImage, since ClipCanvas draws whatever owner.clipImage
        // holds.
        clipImage = Image.createImage(img);
        // A single frame with repeatDelay 1000 over frameDelay 1000 gives a held frame; with
        // oneShot false it stays until Menu, which the petCanvas branch of commandAction handles.
        petCanvas = new ClipCanvas(this,clipImage,1000,1,false,1000);
        if (petCanvas != null)
        {
            //give the petCanvas a menu command
                petCanvas.addCommand(menuCommand);
            
            petCanvas.setCommandListener(this);
            Display.getDisplay(this).setCurrent(petCanvas);
            
        }
    }
    
    /**
     * Ending the MIDlet goes through exitApp, so the pet is saved here as well.
     */
    protected void destroyApp(boolean unc) throws MIDletStateChangeException{
        exitApp();
    }
    
    protected void exitApp()
    {
        // Saving comes before the timers are cancelled and notifyDestroyed runs, so the record
        // holds the latest stats and sleep flag.
        savePet(pet,"crazyfrog");
        tickTimer.cancel();
        if (idleTimer != null)
        {    
            idleTimer.cancel();
        }
        if (menuTimer != null)
        {
            menuTimer.cancel();
        }
        notifyDestroyed();
    }
    
    /**
     * Going through showMenu stops the animation thread while paused. The wait screen and the
     * splash stay: the menus are built, and ticking starts, only once the splash is left.
     */
    protected void pauseApp()
    {
        Displayable current = display.getCurrent();
        if ((current != waitScreen) && (current != splashCanvas))
        {
            this.showMenu();
        }
    }

    /**
     * Called by the splash canvas as its listener; it leads to the same startTicking as the
     * splash's Continue command.
     */
    public void handle(Canvas cvs)
    {
        this.startTicking();
    }
    
  }
