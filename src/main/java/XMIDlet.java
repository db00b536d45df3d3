/*
 * MIDlet entry point: the constructor builds the game canvas, shows it and starts a thread that
 * calls its tick repeatedly, aiming at one tick every frameDelay milliseconds. Setting
 * quitRequested ends the loop, which then destroys the app.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class XMIDlet extends MIDlet implements Runnable {

	  /**
	   * Target frame length in milliseconds. Screens may change it, as the menu screen sets 40.
	   */
	  public static int frameDelay = 100;
	  public static XMIDlet instance;
	  public static Display display;
	  public static boolean quitRequested = false;
	  public static GameCanvas gameView; //游戏的绘图控制类

      public XMIDlet() {
    	 // Config is initialised before the canvas is created.
    	 Config.init();
         System.out.println("Total Memory = " + (Runtime.getRuntime().totalMemory()/1024)+"(K byte)");
         gameView = new GameCanvas();
         XMIDlet.instance = this;
         display=Display.getDisplay(this);
         Display.getDisplay(this).setCurrent(gameView);
         new Thread(this).start();
      }

      public final void startApp()
      {
    	  System.out.println("App Start Free Memory = " + (Runtime.getRuntime().freeMemory()/1024)+"(K byte)");	    	
      }

      public final void pauseApp()
      {
      }

      public final void destroyApp(boolean unconditional)
      {
    	  System.out.println("App End Free Memory = " + (Runtime.getRuntime().freeMemory()/1024)+"(K byte)");
    	  this.notifyDestroyed();
      }


      public final void run() {
    	 long startTime;
    	 while (!quitRequested) {
        	 startTime	= System.currentTimeMillis();
        	 if(gameView!=null){
        		 gameView.tick();
        	 }
        	try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        	 try {
        		 
        		 // With frameDelay 40, a tick that takes 15 ms leaves a 25 ms sleep, and a tick
        		 // over 40 ms gets no extra sleep.
        		 long diff = System.currentTimeMillis() - startTime;
	                if (diff < frameDelay) {
	                    Thread.sleep(frameDelay - diff);
	                }
	            } catch (InterruptedException e) {
	            }
	        }
	        
	        gameView=null;
	        destroyApp(true);
      }
      
      public final void openPlatformUrl(String url) {
          try {
              // Prints platformRequest's result. True means the platform needs the MIDlet to exit
              // before it handles the URL.
              System.out.println(platformRequest(url));
          } catch (ConnectionNotFoundException ce) {
              ce.printStackTrace();
          }
      }
      
      
}
