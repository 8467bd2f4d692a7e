/*
 * Loads the game's images and music into GameCanvas fields on a background thread. It raises
 * loadProgress in steps of ten so that progress can be tracked, and sets it to 100 at the end. It
 * first makes sure the score store exists and holds a starting score. An image that fails to load
 * ends the run with a printed message and leaves loadProgress below 100, while a music failure is
 * ignored.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader implements Runnable {
	
	private final GameCanvas canvas;

	public ResourceLoader(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
        try {
        	
        	StoreHolder data = new StoreHolder();
			try{
				data.recordStore = RecordStore.openRecordStore(data.storeName, true);

				String defaultScore = "15000";
				// The default score becomes record 1 only in a new store; addRecord appends.
				if (data.recordStore.getNumRecords() == 0) {
					data.recordStore.addRecord(defaultScore.getBytes(), 0, defaultScore.getBytes().length);
				}
				
				data.recordStore.closeRecordStore();
			}
			catch(Exception e){ 
				AppScreen.closeStore(data.recordStore);
			}
        	
            canvas.backgroundImage = Image.createImage("/drawable/back.png");
            canvas.loadProgress += 10;
            
            canvas.cursorImage = Image.createImage("/drawable/top.png");
            canvas.loadProgress += 10;
            
            
            
            canvas.tileImages = new Image[4];
            // These load bin0.png to bin3.png in slot order, and the same pattern holds for the
            // coin, nav and digit images below.
            for (int i = 0; i < canvas.tileImages.length; i++) {  
            	canvas.tileImages[i]=Image.createImage("/drawable/bin"+i+".png");
            }
            
            Image.createImage("/drawable/life.png");
            canvas.blockImages = new Image[4];
            for (int i = 0; i < canvas.blockImages.length; i++) {  
            	canvas.blockImages[i]=Image.createImage("/drawable/coin"+i+".png");
            }
            
            canvas.letterImages = new Image[26];
            canvas.letterImages[0]=Image.createImage("/drawable/a.png");
            canvas.loadProgress += 10;

            canvas.loadProgress += 10;

            canvas.digitImages = new Image[10];

            Image.createImage("/drawable/error.png");
            canvas.timerIcon = Image.createImage("/drawable/time.png");
            
            canvas.loadProgress += 10;

            

            canvas.softKeyImages = new Image[2];
            for (int i = 0; i < canvas.softKeyImages.length; i++) {  
            	canvas.softKeyImages[i]=Image.createImage("/drawable/nav"+i+".png");
            }
            
            // The music is optional: a missing file or an unsupported format leaves musicPlayer
            // unset. realize prepares the player without starting it, and the loop count applies
            // once it is started.
            try {
	            InputStream in = getClass().getResourceAsStream("/music.mid");
	            canvas.musicPlayer = Manager.createPlayer(in, "audio/midi");
	            canvas.musicPlayer.setLoopCount(10);
	            canvas.musicPlayer.realize();
            } catch (Exception e) {
            	
            }
            
            canvas.loadProgress += 10;

            for( int i =0; i < canvas.digitImages.length; i++ ) {
            	canvas.digitImages[i] = Image.createImage("/drawable/"+i+".png");
            }
            canvas.loadProgress += 10;

            canvas.loadProgress += 10;

            canvas.levelStartImage = Image.createImage("/drawable/start.png");
            canvas.levelClearImage = Image.createImage("/drawable/next.png");
            canvas.effectImages = new Image[2];
            canvas.effectImages[0] = Image.createImage("/drawable/correct.png");
            canvas.effectImages[1] = Image.createImage("/drawable/correct.png");
            canvas.footerImage = Image.createImage("/drawable/pause.png");
            
            // This holds progress short of 100 for two more seconds after every resource is ready.
            Thread.sleep(2000);
            
            canvas.loadProgress = 100;
            
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }
}
