/*
 * Runs a game MIDlet whose startup and exit go through VservManager ads. startApp shows the start
 * ad once; after VservManager.startMainApp becomes true, it calls startMainApp, which shows the
 * Input canvas and starts a thread running run. run polls the shared static gameState until
 * started is cleared. constructorMainApp must have run before startMainApp, because it creates the
 * display, canvas and thread that startMainApp uses. shutdown stops the loop, releases input and
 * assets, then calls destroyApp, which shows the end ad once.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements Runnable
{
	private static Display display = null;
	private Input canvas;
	/**
	 * Gates both the one-time launch in startMainApp and the loop in run.
	 */
	private boolean started;
	private Thread gameThread;
	public static int gameState = 0;
	public static int counter = 0;
	public static boolean vibrationEnabled = false;
        static MIDlet vservMidlet;
        static boolean isStartInstanceRunning=false;
        static boolean isEndInstanceRunning=false;
        static Hashtable configHashTable;
	public MainMIDlet()
	{

	}

	protected void startMainApp()
	{
		// A Thread may only be started once, so this guard keeps repeated startApp calls from
		// throwing IllegalThreadStateException.
		if (!started)
		{
			started = true;
			display.setCurrent(canvas);
			gameThread.start();
		}
	}

	protected void pauseMainApp()
	{

	}

	protected void destroyApp(boolean unconditional)
	{
             vservMidlet=  this;
     	// The flag is never cleared, so the end ad is configured and shown at most once.
     	if(!isEndInstanceRunning){
         isEndInstanceRunning= true;
       configHashTable = new Hashtable();
    configHashTable.put("staticAdOnlyOnFailure", "false"); 
    configHashTable.put("zoneId", "YOUR_ZONE_ID"); 
    configHashTable.put("viewMandatory", "true"); 
    configHashTable.put("staticAdResource", "Your_Resource_Name.Extention"); 
    configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90|240x320|320x240|360x640|640x360|352x416|176x208"); 
    configHashTable.put("staticAdPosition", "0");   
    configHashTable.put("staticAdTemplate", "staticAd_end.txt");
    configHashTable.put("showAds", "true"); 
    VservManager vservMgr = new VservManager(vservMidlet, configHashTable);
    vservMgr.showAtEnd();
}
                
        }

	public final void shutdown()
	{
		// Clearing started makes run leave its loop at the next condition check.
		started = false;
		gameThread = null;
		Input.cleanup();
		AssetLoader.unload();
		canvas = null;
		destroyApp(true);
	}

	public void run()
	{
		// Game loop: dispatch on the current state until stopped
		while (started)
		{

			// Any state other than 0 or 3 runs no update and only sleeps.
			if (gameState == 0)
			{
				this.canvas.update();
			}
			else if (gameState == 3)
			{
				this.canvas.updateAlternate();
			}

			try
			{
				// Each pass therefore takes the update time plus about 5 ms.
				Thread.sleep(5);
			}
			catch (Exception e)
			{
				System.out.println("Game Exception:  " + e);
			}
		}
	}

	public static void vibrate()
	{
		// display is null until constructorMainApp has run.
		if (vibrationEnabled)
			display.vibrate(200);

	}


	@Override
	protected void pauseApp() {
            // Until VservManager reports the main app as started, pause requests are ignored.
            if(!VservManager.startMainApp){
                return;
            }
		pauseMainApp();
	}

public void constructorMainApp()
	{
		this.canvas = null;
		this.started = false;
		this.gameThread = null;
		display = Display.getDisplay(this);
		this.gameThread = new Thread(this);
		this.canvas = new Input(this);
		gameState = 0;
	}

	@Override
	protected void startApp() {
     // Once the ad flow is done, every start or resume goes to startMainApp; before that, only the
     // first call builds the start-ad configuration.
     if(VservManager.startMainApp){
            startMainApp();
        return;
    }
    if(isStartInstanceRunning){
        return; 
    }
            isStartInstanceRunning= true;
           configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false"); 
        configHashTable.put("staticAdTemplate", "staticAd_start.txt"); 
        configHashTable.put("zoneId", "YOUR_ZONE_ID"); 
        configHashTable.put("viewMandatory", "true"); 
        configHashTable.put("staticAdPosition", "0"); 
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90|240x320|320x240|360x640|640x360|352x416|176x208");  
        configHashTable.put("showAds", "true"); 
    VservManager vservMgr = new VservManager(this, configHashTable);
    vservMgr.showAtStart();
        
    }
}
