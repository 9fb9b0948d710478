/*
 * Runs a full-screen game canvas whose own thread shows a timed splash sequence, then drives a
 * menu and an optional scene at about 50 ms per frame. The key handlers on the event thread put
 * one translated key in pendingKey, and the loop takes and clears it each frame. Each frame passes
 * that key to the scene, then to the menu, and repaints only when the scene is dirty or absent.
 * Painting happens only inside renderFrame, which opens the skipPaint gate for one synchronous
 * repaint. pause, resume, setScene and disposeScene change the shared scene and menu from outside
 * the loop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas for Nokia devices
public final class GameCanvas extends FullCanvas implements Runnable {
	//==========================================================================================
	//------------------------------------------------------------------------------------------
	// DEFINITIONS AND VARIABLES
	//------------------------------------------------------------------------------------------
	//==========================================================================================
	private GameMenu      gameView;
	/**
	 * Null means no scene is active; the loop then repaints every frame and paint draws the menu
	 * background in its place.
	 */
	public GameScene       scene;
	
	/**
	 * Stays false through the splash and is set only after gameView exists; the game loop runs
	 * while it is true, and stopRunning clears it.
	 */
	private boolean         running;
	private int             screenWidth, screenHeight;
	private int             sceneArg;
	
	/**
	 * Raw soft key codes, set to -6 and -7 in initialize; keyPressed and keyRepeated compare
	 * incoming codes against them.
	 */
	public static int       leftSoftKey;
	public static int       rightSoftKey;
		
	/**
	 * Holds the Graphics from the last accepted paint; initialize keeps rendering until this is
	 * non-null, which shows the canvas has painted once.
	 */
	private Graphics        currentGraphics;
	/**
	 * One-slot key buffer shared by the event thread and the loop thread under this object's
	 * monitor; 0 means no key, and a later press overwrites an untaken one.
	 */
	private int             pendingKey;
	
	public boolean          paused;
	/**
	 * The splash loop in run continues until animDone, splashDone and loadingDone are all true.
	 */
	public boolean          splashDone;
	public boolean			loadingDone;
			
	private Image           cmccLogo;
	private Image           logoImage;
	private Image[]         logoImages;
	
	public String          leftStatusText;
	public String          rightStatusText;
	/**
	 * Selects the drawSplash branch: 0 blank white, 1 first logo, 2 load screen, 3 logo animation.
	 */
	private int             splashState;
	private long            stateStartTime;
	
	private boolean         animDone;
	/**
	 * When true, paint returns at once, so only repaints requested through renderFrame draw
	 * anything.
	 */
	private boolean         skipPaint;
	
    //==========================================================================================
    //------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------------------------------------
    //==========================================================================================
	public GameCanvas() {
	    // Starts with painting blocked; images and screen size are set later on the run thread by
	    // initialize.
	    skipPaint = true;
	    running = false;
	    paused = false;
	    splashDone = false;
	    loadingDone = false;
	    leftStatusText = "";
	    rightStatusText = "";
	    splashState = 0;
	    stateStartTime = 0;
	    animDone = false;
	    pendingKey = 0;
	    // Two slots for the images that splash state 3 draws, one centred and one repeated at top
	    // and bottom.
	    logoImages = new Image[2];
	}
	
    //=========================================================================================
    //-----------------------------------------------------------------------------------------
    // INITIALISE - initialise the game canvas
    //-----------------------------------------------------------------------------------------
    //=========================================================================================
	private void initialize() {
		
		// do this first so we can draw graphics as quickly as possible
		splashState = 0;
		
		// Load failures are swallowed, leaving the image fields null.
		try {
			// Load static images
			ResourceLoader.init();		
			cmccLogo  = ResourceLoader.loadImage("/cmcc.png");
			logoImage = ResourceLoader.loadImage("/lm_logo0.png");
			logoImages[0] = ResourceLoader.loadImage("/lm_logo1.png");
			logoImages[1] = ResourceLoader.loadImage("/lm_logo2.png");
		}			
		catch (Exception e) {
		}
						
		// wait for canvas to be avialable
		skipPaint = true;
		// getWidth and getHeight below return fixed 176 and 208, so the wait loop condition is
		// false on entry.
		screenWidth  = getWidth();
		screenHeight = getHeight();
		while (0 >= screenWidth || 0 >= screenHeight) {
			repaint();
			serviceRepaints();
			screenWidth  = getWidth();
			screenHeight = getHeight();
		}
		
		// set the screen softkeys
		leftSoftKey  = -6;
		rightSoftKey = -7;
	
		// render a frame
		while (null == currentGraphics)
			renderFrame();
		
		// The state 0 paint just before this stamped stateStartTime, so the 1000 ms in state 2 is
		// counted from that moment.
		splashState = 2;
		renderFrame();
		renderFrame();	
	}
	
	
	//=========================================================================================
    //-----------------------------------------------------------------------------------------
    // PAINT - handle paint events - indicates screen is available
    //-----------------------------------------------------------------------------------------
    //=========================================================================================
	public final void paint(Graphics g) {
	    
		// A null Graphics is ignored so currentGraphics never becomes null after the first real
		// paint.
		if (null == g)
			return;
	
		// defer painting until we're ready (initialisation was successful)
		if (skipPaint)
			return;
		
		currentGraphics = g;
		// The clip is taken from the scene only while it is dirty, which is why the loop clears
		// the dirty flag after renderFrame, not before.
		if (null != scene && scene.isDirty()) {
		    // scene wants clipping region set
		    currentGraphics.setClip(scene.getClipX(), scene.getClipY(), scene.getClipWidth(), scene.getClipHeight());
		}
		
		// The scene or background is drawn first and the menu on top, so menu content overlays the
		// scene.
		if (running) {
	        if (null != scene)
	            scene.paint(currentGraphics);
	        else
	        	GameMenu.paintBackground(currentGraphics);
	       
	        if (null != gameView)
	            gameView.paint(currentGraphics);
		}
		else if (!animDone || !splashDone || !loadingDone) {
	        // Before running is set, paint draws only the splash, and only until all three splash
	        // flags are true.
	        drawSplash(currentGraphics);
		}
	}
	
	
	//=========================================================================================
    //-----------------------------------------------------------------------------------------
    // RENDER FRAME - request a repaint and wait for completion
    //-----------------------------------------------------------------------------------------
    //=========================================================================================
	public final void renderFrame(){
		// only render frames if we can be visible - otherwise the
		// serviceRepaints() method may not return until the canvas
		// is redisplayed
		if (isShown()) {
			// serviceRepaints blocks until paint returns, so skipPaint is false only for that one
			// synchronous paint.
			skipPaint = false;
	        repaint();
	        serviceRepaints();
	        skipPaint = true;
		}
	}
	
	//=========================================================================================
    //-----------------------------------------------------------------------------------------
    // RUN - game start mode - loop here until the scene begins
    //-----------------------------------------------------------------------------------------
    //=========================================================================================
	public final void run() {
				
		// initialise canvas
		initialize();
		
		// loop until the splash animation is complete
		while (!animDone || !splashDone || !loadingDone) {
			// Each splash frame is paced to about 50 ms, like the game loop below.
			long frameStartTime = System.currentTimeMillis();
	
			// render the splash screen 
			renderFrame();
			
			// make sure the frame does not occur too quickly - that the timer frequency matches the delay time
			try {
				// Example: a frame that took 20 ms gives delay 30 and a 30 ms sleep; one that took
				// 60 ms gives -10, so the thread only yields.
				long delay = 50 - (System.currentTimeMillis() - frameStartTime);
				if (0 >= delay) {
					Thread.yield();
				}
				else if (0 < delay && delay < 50) {
					Thread.sleep(delay);
				}
				else {
					// Reached when delay is exactly 50, that is when the frame took 0 ms, and then
					// it sleeps the full 50 ms.
					Thread.sleep(50);
				}
			}
			catch (Exception e) {
			}
		}	
		
		// create the menu view
		GMIDlet.setState(1);
		// The menu is created before running becomes true because pause and keyPressed use
		// gameView once the game is running.
		gameView = new GameMenu(this);
		running = true;
		
		// open the language menu if no language has been chosen yet
		if (!GMIDlet.hasLanguage() ){
			gameView.languageMenuOpen = true;
			
			// Index 0 is replaced with 1 before the settings are saved.
			if ( 0 == GMIDlet.languageIndex ) {
				GMIDlet.languageIndex = 1;
			}
			
			GMIDlet.saveSettings();
		}
		else{
			GMIDlet.saveSettings();
		}
		
		gameView.startGame(screenWidth, screenHeight);
		gameView.loading = false;
		running = true;
				
		// clear up splash resources since they are no longer needed
		cmccLogo = null;
		// The splash images are dropped and collected here because drawSplash is not called again
		// once running is true.
		logoImage = null;
		logoImages[0] = null;
		logoImages[1] = null;
		System.gc();
		
		if (null != gameView) {
			GameMenu.setSoftkeys(0, -1);
		}
				
		// the 'game loop'
		while (running) {
			long frameStartTime = System.currentTimeMillis();

			// take the pending key and clear it at once, so a key pressed during this frame waits
			// for the next one
			int key;
			// Reading and clearing under the same lock as keyPressed means a key stored between
			// the read and the clear cannot be lost.
			synchronized (this) {
				key = pendingKey;
				pendingKey = 0;
			}

			// do scene logic first
			if (null != scene)
				scene.update(key);
			
			// handle menu logic
			if (null != gameView) {
				if (null != scene) {
					// The menu gets the scene's state after this frame's update, so its key
					// handling sees the newest state.
					gameView.gameState = scene.getGameState();
				}
				gameView.handleKey(key);
			}
		
			// update the scene
			if (null != scene) {
			    // Rendering comes before clearDirty so that paint still sees the scene as dirty
			    // and applies its clip region.
			    if (scene.isDirty()) {
			        renderFrame();
			        scene.clearDirty();
			    }
			}
			else {
			    // With no scene the frame is redrawn every cycle, since nothing tracks dirtiness.
			    renderFrame();
			}	
				
			// set the screen timer frequency to 50ms
			try {
				long delay = 50 - (System.currentTimeMillis() - frameStartTime);
				if (0 >= delay) {
					Thread.yield();
				}
				else if (0 < delay && delay < 50) {
					Thread.sleep(delay);
				}
				else {
					Thread.sleep(50);
				}
			}
			catch (Exception e) {
			}
			
		} // end while(running)
		
		// clear up
		ResourceLoader.release();
		// Reached only after stopRunning clears running; the current frame finishes first.
		GMIDlet.quit();
	}
	
	
    //=========================================================================================
    //-----------------------------------------------------------------------------------------
    // SET STATUS TEXTS - sets the left and right hand status text
    //-----------------------------------------------------------------------------------------
    //========================================================================================= 
	private void setTextForKey(int key, String text) {
		// Both checks run, so a key equal to both soft key codes would set both texts.
		if (key == leftSoftKey)
			leftStatusText = text;
		if (key == rightSoftKey)
			rightStatusText = text;
	}
	
	/**
	 * With the soft key codes -6 and -7, this gives leftLabel to the left text and rightLabel to
	 * the right.
	 */
	public final void setStatusTexts(String leftLabel, String rightLabel) {
		setTextForKey(leftSoftKey,  leftLabel);
		setTextForKey(rightSoftKey, rightLabel);
	}
	
	
	/**
	 * Repeats of the soft keys, 5, star, pound and the -5 fire code are dropped; any other held
	 * key is fed through keyPressed again, so directions auto-repeat.
	 */
	public final void keyRepeated(int keyCode) {
    	try {
    		// don't repeat the softkeys, 5, *, # or fire
    		if (keyCode == leftSoftKey || keyCode == rightSoftKey || 
    			keyCode == KEY_NUM5 || keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == -5)
    			// stop key repeats
            	return;
            // repeat other 'normal' keys
            keyPressed(keyCode);                
    	}
    	catch (Exception ex) {
    	}        
    }
	
    
    /**
     * The canvas reports a fixed 176 by 208 size whatever the display is, and all layout and
     * splash drawing uses these values.
     */
    public final int getWidth() {
    	return 176;
    }
    
    public final int getHeight() {
    	return 208;
    }
    
    
    public final void keyPressed(int keyCode) {    	
    	
    	// swap the soft key codes while playing, outside a tutorial, once the scene is done
    	if(!paused){
    		// While playing, unpaused, outside a tutorial and with the scene done, the -6 and -7
    		// soft key codes are swapped before mapping.
    		if (GameMenu.playing == true){
    			// The -6 and -7 codes are swapped only if the game is not paused, GameMenu.playing
    			// is true, tutorial mode is off and isSceneDone returns true, which it also does
    			// when no scene exists.
    			if (!gameView.tutorialMode){
    				if (isSceneDone() ==true) {

    					if(keyCode == -6)
    						keyCode = -7;
    					else if (keyCode == -7) 
    						keyCode = -6;
    				}
    			}
    		}
				
    	}    	
    	
		
    	// A code not matched below leaves key at 0, and storing that 0 replaces any key the loop
    	// has not yet taken.
    	int key = 0;
    	try {		           
            // store key
    		if (keyCode == leftSoftKey || keyCode == rightSoftKey)
    			key = keyCode;
    		else if (keyCode == KEY_NUM0)
    			key = KEY_NUM0;
            else if (keyCode == KEY_NUM1)
                key = KEY_NUM1;
            else if (keyCode == KEY_NUM3)
                key = KEY_NUM3;
            else if (keyCode == KEY_NUM7)
                key = KEY_NUM7;
            else if (keyCode == KEY_NUM9)
                key = KEY_NUM9;
            else if (keyCode == KEY_NUM2)
                key = KEY_NUM2;
            else if (keyCode == KEY_NUM8)
                key = KEY_NUM8;
            else if (keyCode == KEY_NUM4)
                key = KEY_NUM4;
            else if (keyCode == KEY_NUM6)
                key = KEY_NUM6;
            else if (keyCode == KEY_NUM5)
                key = KEY_NUM5;
            else if (keyCode == KEY_STAR)
                key = KEY_STAR;
            else if (keyCode == KEY_POUND)
                key = KEY_POUND;
            else if(keyCode == -1)
            	key = UP;
    		else if(keyCode == -2)
            	key = DOWN;
    		else if(keyCode == -3)
            	key = LEFT;
    		else if(keyCode == -4)
            	key = RIGHT;
    		else if(keyCode == -5)
            	key = FIRE;
    	

            // Directional codes -1 to -5 are stored as Canvas game actions (UP, DOWN, LEFT, RIGHT,
            // FIRE), while soft keys and keypad keys keep their raw codes.
            synchronized (this) {
                pendingKey = key;
            }
    	}
    	catch (Exception ex) {
    	}
    }
    
    
    /**
     * Hiding the canvas pauses the game; before running is set this has no effect.
     */
    public final synchronized void hideNotify() {
    	pause();
    }
    
    /**
     * Showing the canvas again does not resume; paused stays set until resume is called.
     */
    public final synchronized void showNotify() {
    }
    
        
    //=========================================================================================
    //-----------------------------------------------------------------------------------------
    // STOP RUNNING - stop run() loop running (console exit command)
    //-----------------------------------------------------------------------------------------
    //=========================================================================================
    public final void stopRunning() {
        running = false;
    }
    
        
    
    /**
     * With no scene, both this and isSceneDone report true.
     */
    public final boolean isSceneReady() {
        if (null != scene)
            return scene.isReady();
        return true;
    }
    
    public final boolean isSceneDone() {
    	
    	if (null != scene){
            return scene.isDone();
        }
        return true;
    }
    
    
    public final void pause() {
		// The scene and menu are paused once per pause, but paused is set on every call while
		// running.
		if (running) {
	        if (!paused) {
	        	if (null != scene)
	        		scene.pause();
	        	gameView.pause();
	        }
	        paused = true;
        }
    }
    
    
    public final void resume() {
    	
        // When paused with no scene, the menu only refreshes its soft keys; paused is cleared on
        // every call, even when it was not set.
        if (paused) {
        	if (null != scene)
        		scene.resume();
        	else
        		gameView.updateSoftkeys();
        }
        paused = false;
    }
    
        
    //=========================================================================================
    //-----------------------------------------------------------------------------------------
    // SET SCENE - set the scene, initialise it and facilitate redraw
    //-----------------------------------------------------------------------------------------
    //=========================================================================================
    public final void setScene(int sceneType, int arg) {
        // Types 1 to 3 build a new scene; any other type leaves scene unchanged, so an existing
        // scene is initialised again with the new arg.
        switch (sceneType) {
            case 1:
                scene = new MenuScene();
                break;
            case 2:
                scene = new HelpScene();
                break;
            case 3:
            	scene = new OptionScene();
            	break;
            default:
            	break;
        }
        
        sceneArg = arg;
        if (null != scene) {
        	// gameState is 1 while the scene initialises and is then replaced by the scene's own
        	// state.
        	gameView.gameState = 1;
            scene.init(screenWidth, screenHeight, sceneArg);
            gameView.gameState = scene.getGameState();
        }
    }
    
    //=========================================================================================
    //-----------------------------------------------------------------------------------------
    // DISPOSE SCENE - destroy scene to return to menu
    //-----------------------------------------------------------------------------------------
    //=========================================================================================
	public final void disposeScene() {
		// A scene must be set before this is called, since dispose is invoked on it directly;
		// afterwards the loop redraws every frame.
		scene.dispose();
		scene = null;
	}
    
    //=========================================================================================
    //-----------------------------------------------------------------------------------------
    // SPLASH SCREEN ROUTINES
    //-----------------------------------------------------------------------------------------
    //=========================================================================================
    private void drawSplash(Graphics g) {
    
       // draw the entire splash screen
       switch (splashState) {
        // State 0 restamps stateStartTime on every paint, so the timers of later states start from
        // the last blank frame.
        case 0:
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);            
            stateStartTime = System.currentTimeMillis();
            break;
            
        case 1: 
        	// draw cmcc logo
        	g.setClip(0, 0, screenWidth, screenHeight);
        	g.setColor(0x00FFFFFF);                        
        	g.fillRect(0, 0, screenWidth, screenHeight);
        	g.drawImage(cmccLogo, screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
        	// After 1.5 s on the first logo, loadingDone is set and the load screen takes over
        	// with a fresh timer.
        	if (1500 < (System.currentTimeMillis() - stateStartTime)) {
        		stateStartTime = System.currentTimeMillis();
        		loadingDone = true;
        		splashState = 2;
        	}
        	break;	
            
        case 2:
        	// Load Screen
        	g.setClip(0, 0, screenWidth, screenHeight);
        	g.setColor(0x00FFFFFF);                        
        	g.fillRect(0, 0, screenWidth, screenHeight);
        	
        	g.drawImage(logoImage, screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
        	// After 1 s all three flags become true, which ends the splash loop in run; at 50 ms
        	// per frame that is about 20 frames.
        	if (1000 < (System.currentTimeMillis() - stateStartTime)) {
        		stateStartTime = System.currentTimeMillis();
        		loadingDone = true;
        		splashDone = true;
        		animDone = true;
        	}            
            break;	
           
        case 3:
        	// animation after loading screen
        	g.setClip(0, 0, screenWidth, screenHeight);
        	g.setColor(0x00FFFFFF);                        
        	g.fillRect(0, 0, screenWidth, screenHeight);
        	
        	// The first image is centred, and the second is drawn twice, anchored to the top and
        	// bottom edges 1 pixel in.
        	g.drawImage(logoImages[0], screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
        	g.drawImage(logoImages[1], screenWidth/2, 1, Graphics.HCENTER | Graphics.TOP);
        	g.drawImage(logoImages[1], screenWidth/2, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        	// After 1.5 s in this state, only animDone is set.
        	if (1500 < (System.currentTimeMillis() - stateStartTime)) {
        		stateStartTime = System.currentTimeMillis();
        		animDone = true;
        	}       
            break;
                
        }
	}
    
   
}
