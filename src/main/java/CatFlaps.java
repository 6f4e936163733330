/*
 * Runs the game's MIDlet lifecycle. startApp builds the canvas, font and splash once, then starts
 * a thread whose run loop loads images and saved scores, advances the canvas each pass and reacts
 * to gameState values set by the canvas and the forms. pauseApp parks the current state in
 * savedState behind state 16, start restores it, and stop ends the loop by clearing loopThread.
 * Scores live in a five-entry table saved as one 73-byte record; a finished game passes through
 * checkHighScore to a name form, an optional upload form, and back to state 1. destroyApp saves
 * the scores and hands the exit to WRAPPER's license step.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Serves as its own Runnable for the loop thread and as the CommandListener for all three forms.
 */
public class CatFlaps extends MIDlet implements Runnable, CommandListener
{

  //main canvas
  public static int screenWidth = 200;
  /**
   * Holds a default until startApp reads the canvas size; run treats a canvas taller than this as
   * the real screen size becoming known.
   */
  public static int screenHeight = 200;
  /**
   * Shared state code read by the run loop and set by the canvas and the forms; values used here
   * include 1, 5, 9, 10 to 16 and 19.
   */
  public static int gameState = 0;
  public static boolean ready = false;

  public static String[] imagePaths =
  {"/res/gamesnax2wrsml.png", "/res/stinksplash.png", "/res/splashscreen.png", };

  public static int splashFramesLeft = 30;
  public static int splashIndex = 0;

  //game data
  // images
  public static Image titleImage;
  public static Image splashImage;
  public static Image[] catImages = new Image[4];
  public static Image gameOverImage;
  public static Image buttonImage;
  public static Image flapOpenImage;
  public static Image flapClosedImage;
  public static Image flapOverdrawImage;
  public static Image stinkyLogImage;
  public static Image[] iconImages = new Image[3];
  public static Image yesImage;
  public static Image noImage;
  public static Image hashImage;
  public static Image asterImage;
  // font
  public static BitmapFont font;
  private Image fontImage;
  // canvas
  private FlapGameCanvas gameCanvas;
  // random
  public static Random random = null;
  // highscore
  public static int[] topScores =      {50, 40, 30, 20, 10, };
  /**
   * Kept in descending score order, parallel to topScores, with each name exactly 10 characters
   * and space padded, because saveScores copies 10 bytes per name into fixed slots and run reads
   * them back the same way.
   */
  public static String[] topNames =  {"Alex      ", "FlapMaster", "FlapMaster", "FlapMaster", "FlapMaster", };
  //record
  private RecordStore recordStore;
  // misc
  public static int pendingScore = 0;
  /**
   * Set by the tell-friend Exit command and cleared by startApp; the run loop sees it and calls
   * destroyApp, so the exit happens on the loop thread.
   */
  public static boolean exitRequested = false;
  /**
   * Assigned in startApp, and vibrate relies on it, so vibrate depends on startApp having run.
   */
  private static Display display;
  public static int menuCatIndex = 0;
  /**
   * Holds the state that was active when pauseApp replaced it with 16; start puts it back.
   */
  public static int savedState = 0;

  // threads
  private Thread mainThread; //running thread
  /**
   * Its identity keeps run looping; stop clears it, and start creates a new thread only when it is
   * null.
   */
  private Thread loopThread; //main loop thread

  /**
   * Centers of three equal columns, filled by updateGridPositions.
   */
  public static int[] columnX = new int[3];
  /**
   * Three row positions spaced by a third of the canvas height less 8, filled by
   * updateGridPositions.
   */
  public static int[] rowY = new int[3];

  // state flags
  private boolean started;
  /**
   * False until the first run pass loads images and saved data; resetState clears it so that a
   * restart loads them again.
   */
  private boolean resourcesLoaded;

  /**
   * Score being ranked, set by checkHighScore and read by both forms and by the upload.
   */
  private int currentScore;
  /**
   * Zero-based slot in the score table for currentScore; 10 means the score did not place.
   */
  private int rankPosition;

  // options
  public static boolean soundEnabled = false;
  public static boolean vibrateEnabled = true;

  private Form tellFriendForm;
  private StringItem introItem;
  private TextField friendNumberField;
  private TextField yourMessageField;
  private StringItem ourMessageItem;
  private Command exitCommand;
  private Command sendCommand;
  /**
   * Only this instance's ready flag is read here, polled in state 14; all other score calls go
   * through static methods.
   */
  private static ScoreManager scoreManager = new ScoreManager();
  private Ticker ticker;
  private TextField uploadNameField;
  private Form uploadForm;
  private Command uploadOkCommand;
  private Command uploadExitCommand;
  private ChoiceGroup uploadChoice;
  private Form topScoreForm;
  private StringItem topScoreLabel;
  private StringItem positionItem;
  private StringItem scoreItem;
  private TextField topNameField;
  private Command topOkCommand;

  /**
   * Returns the instance fields to their first-launch values, so that the next startApp rebuilds
   * everything; static fields such as gameState and the score table keep their values.
   */
  public final void resetState()
  {
    this.mainThread = null;
    this.loopThread = null;
    this.started = false;
    this.resourcesLoaded = false;
    this.currentScore = 0;
    this.rankPosition = 0;
  }

  public void startApp()
  {
    // The setup below runs once per instance; a resume after pauseApp skips it and only restarts
    // the loop.
    if(!this. started)
    {
      //seed random number generator with system time
      random = new Random(System.currentTimeMillis());
      this.gameCanvas = new FlapGameCanvas();
      screenWidth = this.gameCanvas.getWidth();
      screenHeight = this.gameCanvas.getHeight();
      try
      {
        splashImage  = Image.createImage(imagePaths[0]);
        // load font
	font = new BitmapFont();
	// Both dimensions must exceed 128 for the 8 by 8 glyph sheet, so a 176 by 128 screen still
	// gets the 6 by 8 one.
	if (screenWidth > 128 && screenHeight > 128)
	{
          fontImage  = Image.createImage("/res/font3.png");
          font.load(" !\"'£$#****+,-./0123456789:;(=)?ABCDEFGHIJKLMNOPQRSTUVWXYZ@", fontImage, 8, 8, true);
          font.spacing = font.glyphWidth - 1;
	}
	else
	{
          fontImage  = Image.createImage("/res/font1.png");
          font.load("_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!.,()#:-?@/+'*£$ ", fontImage, 6, 8, true);
          font.spacing = font.glyphWidth - 1;
	}
        // Menu widths depend on the font spacing, so this has to follow font loading.
        this.gameCanvas.updateMenuWidths(font.spacing);
      }
      catch(java.io.IOException e)
      {
        System.out.println(e.toString());
      }
      // Configures the static score service before any game can end; the URL comes from the
      // application descriptor property.
      ScoreManager.setGameId(49);
      ScoreManager.setUrl(getAppProperty("RumbleX-URL"));
      ScoreManager.setPlayerName("user0001");
      ScoreManager.setLevel(9);
      // State 9 keeps run from rebuilding the back buffer while the splash drawn below is on
      // screen.
      gameState = 9;
      this.started = true;
      this.gameCanvas.backGraphics.setColor(0xffffff);
      this.gameCanvas.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // Drawing at half the width and height with center anchors puts the splash in the middle of
      // the screen.
      this.gameCanvas.backGraphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      this.gameCanvas.detectSoftKeys();
      Display.getDisplay(this).setCurrent(this.gameCanvas);
      display = Display.getDisplay(this);
      this.updateGridPositions();
      this.gameCanvas.resetCats();
    }
    // set the splash countdown ready for start
    CatFlaps.splashFramesLeft = 30;
    // Applied on every start because it is outside the one-time setup.
    this.gameCanvas.setFullScreenMode(true);
    exitRequested = false;
    this.start();
  }

  public void pauseApp()
  {
    this.stop();
    // The loop is stopped first, then the current state is parked so that start can restore it
    // when it finds 16.
    CatFlaps.savedState = CatFlaps.gameState;
    CatFlaps.gameState = 16;
    this.notifyPaused();
  }

  public void destroyApp(boolean unconditional)
  {
    this.stop();
    // Scores and options are written before the license exit step, which may end the MIDlet.
    this.saveScores();
    System.gc();
    Display.getDisplay(this).setCurrent(null);
    // For a WRAPPER instance this starts license verification instead of destroying the MIDlet at
    // once.
    WRAPPER.checkLicenseThenExit(this);
  }

  private synchronized void start()
  {
    // Only one loop thread runs at a time; a second start while it runs keeps the existing thread.
    if(this.loopThread == null)
    {
      this.loopThread = new Thread(this);
      this.loopThread.start();
    }
    // unpause if required
    if (gameState == 16)
    {
      gameState = savedState;
    }
  }

  /**
   * Clearing loopThread ends the run loop at its next check, as the loop's thread no longer matches.
   */
  private synchronized void stop()
  {
    this.loopThread = null;
    this.gameCanvas.stopSong();
  }

  public void run()
  {
    this.mainThread = Thread.currentThread();
    // The loop ends once stop sets loopThread to null or another thread replaces it, because the
    // identity check then fails.
    while(Thread.currentThread() == loopThread)
    {
      if(!this.resourcesLoaded)
      {
	// show intro
        this.gameCanvas.repaint();
        // Forces the pending repaint to finish, so the splash is on screen before the slow image
        // loading below blocks this thread.
        this.gameCanvas.serviceRepaints();
        System.gc();  //release temporary data
        // load sprites
        try
        {
          titleImage  = Image.createImage("/res/title.png");
          catImages[0]  = Image.createImage("/res/cat1.png");
          catImages[1]  = Image.createImage("/res/cat2.png");
          catImages[2]  = Image.createImage("/res/cat3.png");
          catImages[3]  = Image.createImage("/res/cat4.png");
          gameOverImage  = Image.createImage("/res/gameover.png");
          buttonImage  = Image.createImage("/res/button.png");
          flapOpenImage  = Image.createImage("/res/flapopen.png");
          flapClosedImage  = Image.createImage("/res/flapclosed.png");
          flapOverdrawImage  = Image.createImage("/res/flapoverdraw.png");
          stinkyLogImage  = Image.createImage("/res/stinkylog.png");
          iconImages[0]  = Image.createImage("/res/exitsk.png");
          iconImages[1]  = Image.createImage("/res/backsk.png");
          iconImages[2]  = Image.createImage("/res/pausesk.png");
          yesImage  = Image.createImage("/res/yes.png");
          noImage  = Image.createImage("/res/no.png");
          hashImage  = Image.createImage("/res/hash.png");
          asterImage  = Image.createImage("/res/aster.png");
        }
        catch(java.io.IOException e)
        {
          System.out.println(e.toString());
        }
	// restore scores / settings from record store
	try
	{
	  // Opened with create set to true, so a first launch gets an empty store and keeps the
	  // default table; any error leaves the defaults and whatever was already read.
	  this.recordStore = RecordStore.openRecordStore("catFlaps", true);
	  if (this.recordStore.getNumRecords() != 0)
	  {
            // Record 1 layout: bytes 0 to 19 hold five big-endian ints, 20 to 69 five 10-byte
            // names, 70 the sound flag and 71 the vibrate flag.
            byte[] recordData = this.recordStore.getRecord(1);
            int pos = 0;
            for (int c = 0; c < 20; c+=4)
            {
              // Masking with 0xff stops negative bytes from sign-extending; bytes 0, 0, 1, 44 give
              // (1 << 8) | 44 = 300.
              topScores[pos] =  (recordData[c] & 0xff)  << 24;
              topScores[pos] |= (recordData[c + 1] & 0xff) << 16;
              topScores[pos] |= (recordData[c + 2] & 0xff) << 8;
              topScores[pos] |= recordData[c + 3] & 0xff;
              pos++;
            }
            int np = 0;
            for (int c = 20; c < 70; c+=10)
            {
	      // Decoded with the platform default encoding, matching getBytes in saveScores.
	      topNames[np] = new String(recordData, c, 10);
	      np++;
            }
            // Any nonzero byte counts as on.
            if (recordData[70] == 0)
            {
              soundEnabled = false;
            }
            else
            {
              soundEnabled = true;
            }
            if (recordData[71] == 0)
            {
              vibrateEnabled = false;
            }
            else
            {
              vibrateEnabled = true;
            }
            this.gameCanvas.continueEnabled = false;
	  }
	  this.recordStore.closeRecordStore();
	}
	catch (Exception exRM)
	{
	}
	// position main menu
	layoutGame();

	// Set only after layout, so later passes skip loading and go straight to the per-frame checks.
	this.resourcesLoaded = true;
      }
      // Skipped in state 9, so the splash drawn into the current back buffer is not replaced;
      // afterwards a taller canvas leads to a new back buffer and grid.
      if ((this.gameCanvas.getHeight()  > screenHeight) && (gameState != 9))
      {
	// real screen size has become known
        screenWidth = this.gameCanvas.getWidth();
        screenHeight = this.gameCanvas.getHeight();
        this.gameCanvas.backBuffer = Image.createImage(this.gameCanvas.getWidth(), this.gameCanvas.getHeight());
        this.gameCanvas.backGraphics = this.gameCanvas.backBuffer.getGraphics();
        this.updateGridPositions();
      }
      if (gameState == 13)
      {
        // checkHighScore moves the state to 15 or 1, so this runs once per finished game.
        checkHighScore(pendingScore);
      }
      if (gameState == 14)
      {
        // Holds the game in state 14 until the upload reports ready, then returns to state 1.
        if (scoreManager.ready)
        {
          gameState = 1;
	  this.gameCanvas.screenState = 1;
        }
      }
      // Advances the canvas once per pass, after the state handlers above and before the form
      // check below.
      this.gameCanvas.updateGame();
      if (gameState == 19)
      {
        // The form and its parts are built on the first visit and reused later.
        if (this.tellFriendForm == null)
        {
          Item[] items = new Item[4];
          if (this.introItem == null)
          {
            this.introItem = new StringItem("Text a Friend :","Send a text message telling a friend about this game. The text has a link for your friend to download the game + your custom message.  Standard network text message rates apply.");
          }
          items[0] = this.introItem;
          if (this.friendNumberField == null)
          {
            this.friendNumberField = new TextField("Friends mobile number :",
                                             null, 120,
                                             TextField.PHONENUMBER);
          }
          items[1] = this.friendNumberField;
          if (this.yourMessageField == null)
          {
            this.yourMessageField = new TextField("Your message :",
                                             null, 95,
                                             TextField.ANY);
          }
          items[2] = this.yourMessageField;
          if (this.ourMessageItem == null)
          {
            this.ourMessageItem = new StringItem("Our message :","Get Cats in a Flap from http://games.example/sms/cats/");
          }
          items[3] = this.ourMessageItem;
          this.tellFriendForm = new Form("Tell a Friend", items);
          if (this.exitCommand == null)
          {
            this.exitCommand = new Command("Exit",
                                      Command.EXIT, 1);
          }
          this.tellFriendForm.addCommand(this.exitCommand);
          if (this.sendCommand == null)
          {
            this.sendCommand = new Command("Send",
                                      Command.OK, 1);
          }
          this.tellFriendForm.addCommand(this.sendCommand);
          this.tellFriendForm.setCommandListener(this);
        }
        // Shown once: showing it again every frame would take the focus from the field being typed in.
        if (display.getCurrent() != this.tellFriendForm)
        {
          display.setCurrent(this.tellFriendForm);
        }
      }
      // destroyApp runs on this loop thread; its stop clears loopThread, so the loop ends after
      // this pass.
      if (CatFlaps.exitRequested)
      {
	// exit the game
	destroyApp(true);
      }
    }
  }

  private void layoutGame()
  {
    // menuCatIndex is always 0 to 3.
    menuCatIndex  = (CatFlaps.random.nextInt() & 3);  // call random

    // States 10, 11 and 12 keep the current menu selection; otherwise the first item is picked, or
    // none (-1) when continue is enabled.
    if (gameState != 11 &&
        gameState != 12 &&
        gameState != 10)
    {
      // if first call then select first option, else select continue
      if (!this.gameCanvas.continueEnabled)
      {
        this.gameCanvas.selectedItem = 0;
      }
      else
      {
        this.gameCanvas.selectedItem = -1;
      }
    }
    // adjust centrex
    this.gameCanvas.centerX  = this.gameCanvas.getWidth() >> 1;
    this.gameCanvas.titleX = this.gameCanvas.centerX;
    // set title y
    if (this.gameCanvas.menuOffsetY > (titleImage.getHeight() + 15))
    {
      // With menuOffsetY 80 and a 40-pixel title, titleY is 25, leaving 15 pixels between the
      // title and the menu; with less room the title sits at y 2.
      this.gameCanvas.titleY = this.gameCanvas.menuOffsetY - (titleImage.getHeight() + 15);
    }
    else
    {
      this.gameCanvas.titleY = 2;
    }
    for (int c = 0; c < this.gameCanvas.menuX.length; c++)
    {
      // Centers each menu item: canvas width 176 and item width 60 give x 58.
      this.gameCanvas.menuX[c] = (this.gameCanvas.getWidth() - this.gameCanvas.menuWidths[c]) / 2;
    }
  }

  /**
   * With a 240 by 208 canvas, hr is 66 and wr is 80, so rowY becomes 66, 132, 198 and columnX 40,
   * 120, 200, the centers of three equal columns.
   */
  private void updateGridPositions()
  {
    int h1 = this.gameCanvas.getHeight();
    int w1 = this.gameCanvas.getWidth();
    int hr = (h1 - 8) / 3;
    int wr = w1 / 3;
    // row y
    rowY[0] = hr;
    rowY[1] = hr + hr;
    rowY[2] = hr + hr + hr;
    // column x
    columnX[0] = wr >> 1;
    columnX[1] = columnX[0] + wr;
    columnX[2] = columnX[1] + wr;
  }

  /**
   * Handles the commands of all three forms, told apart by which Displayable fired.
   */
  public void commandAction(Command command, Displayable displayable)
  {  
    if (displayable == this.uploadForm)
    {
      if (command == this.uploadOkCommand)
      {
        // back to game canvas and submit score
        Display.getDisplay(this).setCurrent(this.gameCanvas);
        String name = this.uploadNameField.getString();
        // The score goes in as both a number and text before the upload starts; the run loop then
        // waits in state 14.
        gameState = 14;
        this.gameCanvas.screenState = 1;
        ScoreManager.submitScore(name, this.currentScore, String.valueOf(this.currentScore));
        scoreManager.upload();
      }
      else
      {
        // exit this screen
        gameState = 1;
        Display.getDisplay(this).setCurrent(this.gameCanvas);
        this.gameCanvas.screenState = 1;
      }
    }
    if (displayable == this.topScoreForm)
    {
      if (command == this.topOkCommand)
      {
        // insert high score
        if (this.rankPosition < 4)
        {
          // Moves lower entries down one slot and drops the last; rank 2 copies slot 3 into 4,
          // then 2 into 3. Rank 4 needs no shift and just overwrites the last entry.
          for (int c = 4; c > this.rankPosition; c--)
          {
            CatFlaps.topScores[c] = CatFlaps.topScores[c - 1];
            CatFlaps.topNames[c] = CatFlaps.topNames[c - 1];
          }
        }   
        CatFlaps.topScores[this.rankPosition] = this.currentScore;
        //trim name to fit screen
        String name = this.topNameField.getString();
        int l = name.length();
        if (l > 10) l = 10;
        byte[] nameData = name.getBytes();
        // The result is always 10 bytes, with up to 10 name characters over spaces, so Tom becomes
        // Tom plus seven spaces, the fixed width saveScores copies.
        byte[] tn = "          ".getBytes();
        for (int c = 0; c < l; c++)
        {
	  tn[c] = nameData[c];
        }
        CatFlaps.topNames[this.rankPosition] = new String(tn);
        // Saved at once, so the new entry persists whether or not the player goes on to upload.
        this.saveScores();
        // if player opts to upload score online then do not return to gamecanvas screen
        if (!this.uploadChoice.isSelected(0))
        {
          // exit this screen
          Display.getDisplay(this).setCurrent(this.gameCanvas);
	  gameState = 1;
	  this.gameCanvas.screenState = 1;
        }
        // upload score?
	if (this.uploadChoice.isSelected(0))
	{
          // if player opts to upload score online then ask for name or rumblex id
          Display.getDisplay(this).setCurrent(createUploadForm());
	}
      }
    }
    if (displayable == tellFriendForm)
    {
      if (command == sendCommand)
      {
        // send sms
        String number = "sms://" + friendNumberField.getString();
        MessageConnection smsConn = null;
        TextMessage textMsg;
        try
        {
          smsConn = (MessageConnection)Connector.open(number);
          textMsg = (TextMessage)smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
          textMsg.setPayloadText(yourMessageField.getString() + " " + ourMessageItem.getText());
          smsConn.send(textMsg);
        }
        catch (IOException e)
        {
            // On a failed open or send the form simply stays up; the finally block still closes
            // any connection that was opened.
            return;
        }
        finally
        {
          try
          {
            if (smsConn != null) smsConn.close();
          }
          catch (IOException e)
          {
          }
        }
      }
      else
      {
        // exit the game
        gameState = 5;
        // The loop thread performs the exit on its next pass.
        exitRequested = true;
      }
    }
  }

  /**
   * Takes the first slot whose score this beats, so ties do not rank: with the default table, 35
   * lands in slot 2, 30 in slot 3, and 10 nowhere (rank 10).
   */
  private void checkHighScore(int score)
  {
    this.currentScore = score;
    // compare score to top scores
    this.rankPosition = 10;
    for (int c = 0; c < 5; c++)
    {
      if (score > CatFlaps.topScores[c] && this.rankPosition == 10)
      {
        this.rankPosition = c;
      }
    }
    if (this.rankPosition < 10)
    {
      // got a high score
      // goto get name screen
      gameState = 15;
      Display.getDisplay(this).setCurrent(createTopScoreForm());
    }
    else
    {
      // no high score
      gameState = 1;
      this.gameCanvas.screenState = 1;
    }
  }

  /**
   * Does nothing when the vibrate option is off.
   */
  public static void vibrate(int duration)
  {
    if (vibrateEnabled)
    {
      display.vibrate(duration);
    }
  }

	/**
	 * Writes the same 73-byte layout that run reads, from a 600-byte buffer of which only the
	 * first 73 bytes are stored; byte 72 is always 0. The first save adds the record, which
	 * becomes record 1, and later saves overwrite record 1.
	 */
	private void saveScores()
	{
	  // save scores to record store
	  try
	  {
	    this.recordStore = RecordStore.openRecordStore("catFlaps", true);
            byte[] recordData = new byte[600];
            int pos = 0;
            for (int c = 0; c < 5; c++)
            {
              // Big-endian split: 300 gives the bytes 0, 0, 1, 44.
              recordData[pos] =  (byte)(CatFlaps.topScores[c] >>> 24);
              recordData[pos + 1] = (byte)((CatFlaps.topScores[c] >> 16) & 255);
              recordData[pos + 2] = (byte)((CatFlaps.topScores[c] >> 8) & 255);
              recordData[pos + 3] = (byte)(CatFlaps.topScores[c] & 255);
              pos+=4;
            }
            for (int c = 0; c < 5; c++)
            {
              byte[] chunk = CatFlaps.topNames[c].getBytes();
              System.arraycopy(chunk, 0, recordData, pos, 10);
              pos+=10;
            }
           if (!soundEnabled)
            {
              recordData[70] = 0;
            }
            else
            {
              recordData[70] = 1;
            }
            if (!vibrateEnabled)
            {
              recordData[71] = 0;
            }
            else
            {
              recordData[71] = 1;
            }
	    recordData[72] = 0;

	    if (this.recordStore.getNumRecords() == 0)
	    {
              this.recordStore.addRecord(recordData, 0, 73);
	    }
	    else
	    {
              this.recordStore.setRecord(1, recordData, 0, 73);
	    }
	    this.recordStore.closeRecordStore();
	  }
	  catch (Exception exRM)
	  {
	    // Tries to close the store when an error came after it was opened.
	    try
	    {
	      this.recordStore.closeRecordStore();
	    }
	    catch (Exception e)
	    {
	    }
	  }
	}

        /**
         * Builds the form on first use and reuses it afterwards; item 1 is replaced on every call
         * with the current rank, shown 1-based so that rank 0 reads Position 1.
         */
        private Form createTopScoreForm() {
		if (this.topScoreForm == null) {
			Item[] items = new Item[4];

			if (this.topScoreLabel == null) {
				this.topScoreLabel = new StringItem("Top Score", "Enter Your Name");
			}
			items[0] = this.topScoreLabel;
                        if (positionItem == null)
                        {
                          positionItem = new StringItem("Position " + String.valueOf(rankPosition + 1) , String.valueOf(currentScore));
                        }
                        items[1] = positionItem;

			if (this.topNameField == null) {
				this.topNameField = new TextField("Name:", "", 10, TextField.ANY);
			}
			items[2] = this.topNameField;

			if (this.uploadChoice == null) {
				this.uploadChoice = new ChoiceGroup("Upload score to RumbleX?", Choice.MULTIPLE, new String[] {"Yes..."}, new Image[] {null});
				// Ticked by default, so Ok leads to the upload form unless the player clears it.
				this.uploadChoice.setSelectedFlags(new boolean[] {true});
			}
			items[3] = this.uploadChoice;

			this.topScoreForm = new Form("Top Score", items);
			if (this.topOkCommand == null) {
				this.topOkCommand = new Command("Ok", Command.OK, 1);
			}

			this.topScoreForm.addCommand(this.topOkCommand);
			this.topScoreForm.setCommandListener(this);
		}
                try
                {
                // If the replacement fails, the error is ignored and the old item stays.
                this.topScoreForm.set(1, new StringItem("Position " + String.valueOf(rankPosition + 1) , String.valueOf(currentScore)));
                }
                catch (Exception e)
                {}
		return this.topScoreForm;
	}

        /**
         * Uses the same build-once pattern; item 0 is replaced on each call so that the score
         * shown matches currentScore.
         */
        private Form createUploadForm() {
		if (this.uploadForm == null) {
			Item[] items = new Item[2];

                        if (scoreItem == null)
                        {
                          scoreItem = new StringItem("Score " , String.valueOf(currentScore));
                        }
                        items[0] = scoreItem;

			if (this.uploadNameField == null) {
				this.uploadNameField = new TextField("Enter name or RumbleX.com ID:", "", 120, TextField.ANY);
			}
			items[1] = this.uploadNameField;

			this.uploadForm = new Form("Upload to RumbleX", items);
			if (this.uploadOkCommand == null) {
                          this.uploadOkCommand = new Command("Ok", Command.OK, 1);
			}
			this.uploadForm.addCommand(this.uploadOkCommand);
			if (this.uploadExitCommand == null) {
                          this.uploadExitCommand = new Command("Exit", Command.EXIT, 1);
			}
			this.uploadForm.addCommand(this.uploadExitCommand);
			this.uploadForm.setCommandListener(this);
			if (this.ticker == null) {
				this.ticker = new Ticker("Upload your score to RumbleX online high-score table, enter your name or Player ID. Log on to www.rumblex.com for more information...");
			}
			this.uploadForm.setTicker(this.ticker);
		}
                try
                {
                this.uploadForm.set(0, new StringItem("Score " , String.valueOf(currentScore)));
                }
                catch (Exception e)
                {}
		return this.uploadForm;
	}

}
