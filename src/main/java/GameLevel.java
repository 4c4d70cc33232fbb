/*
 * Runs one level of a scrolling capture game: it loads level data and images, moves a camera and
 * an on-screen 64-pixel frame each tick, and grades what sits inside the frame when a capture is
 * taken. loadStage must run phases 2, 3, 4 and 5 in that order, because each phase uses arrays or
 * images set up by the one before it. After that, update(diff) advances the state, render draws
 * it, and onKeyDown/onKeyUp set the movement and action flags that update reads. A capture
 * switches update into an end phase that scores the sprites near the frame, checks level
 * objectives, and records snapshots. exportState hands those snapshots out as flat int arrays, and
 * drawReplay draws them back into a small preview.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
	
	/**
	 * After phase 2 this holds a raw count from the level file; phase 4 multiplies it by the
	 * ground tile width, so from then on it is in pixels and scrollX wraps at levelWidth<<10.
	 */
	private int levelWidth;
	private int levelHeight;
	/**
	 * Read from the file and then multiplied by the background tile width in phase 4; enemyOffsetX
	 * wraps at this width.
	 */
	private int scrollWidth;
	/**
	 * camX and camY are scrollX and scrollY shifted right by 10, in whole pixels. altX takes the
	 * same horizontal movement as scrollX but is never wrapped here.
	 */
	public int camX,camY,altX;
	/**
	 * Camera scroll in fixed point, 1024 units per pixel. scrollX wraps around the level width,
	 * while scrollY is clamped to 0..(levelHeight - screenHeight)<<10.
	 */
	private int scrollX;
	private int scrollY;
	
	/**
	 * Fixed-point units per tick, clamped to -60..60 in update; position grows by velocity times
	 * diff.
	 */
	private int velX,velY;
	private boolean moveUp,moveDown,moveLeft,moveRight;
	
	/**
	 * Horizontal offset of the background tile row, advanced by the change in camX and wrapped at
	 * one tile width.
	 */
	private int bgOffsetX;
	private int extraX;
	private int extraY;
	private int enemyOffsetX;
	private int[] spawnIndices;
	private int elapsedTicks;
	private int totalTicks;
	private int skyTopColor;
	private int skyBottomColor;
	private int playerX,playerY;
	/**
	 * endPhase is true while a capture is being scored and shown. endSetupDone false means the
	 * next update must run the one-time scoring pass.
	 */
	private boolean endPhase,endSetupDone = true;
	private int endTimer,idleTimer;
	private boolean flashWhite = false;
	private boolean summaryReady = true;
	/**
	 * Coins won by the capture in progress; totalCoins is the banked sum and displayCoins is what
	 * the HUD prints, which render animates during the bonus tally.
	 */
	private int roundCoins;
	private int totalCoins;
	private int displayCoins;
	private int attemptsUsed;
	private boolean actionPending;
	private int bonusAttempts;
	private int milestoneCount;
	private int comboCount;
	/**
	 * Screen centre in fixed point (screenHeight << 9 is half the height shifted by 10), used as
	 * the frame's resting vertical position.
	 */
	private static int cameraHomeY;
	private int cameraHomeX;
	/**
	 * Vertical centre that the frame follows. It leaves cameraHomeY only when the map scroll is
	 * pinned at the top or bottom edge, by at most cameraLimit.
	 */
	private int cameraTargetY;
	/**
	 * Set in phase 5 to 12288, which is 12 pixels in fixed point: how far the frame may drift from
	 * its centre.
	 */
	private int followRange;
	private int cameraLimit;
	private boolean bonusActive;
	private int bonusTimer;
	private int alertState = 0;
	private int frameBorder;
	public static int frameExtra;
	private int levelIndex;
	public boolean exitRequested;
	private boolean gameOver;
	/**
	 * Counts down by diff each unpaused tick; reaching 0 ends the game, and the HUD meter draws
	 * fuel as a share of 100000.
	 */
	private int fuel = 100000;
	private int gameMode;
	private Image groundTile = null;
	private Image bgTile = null;
	private Image coinIcon = null;
	private Image lifeIcon = null;
	private Image selectionIcon = null;
	private int[][] objectDefs;
	private int[][] enemyDefs;
	private Image[] objectImages = null;
	private int[] objectSizes = null;
	private Image[] enemyImages = null;
	private Image digitSheet = null;
	private Image meterImage = null;
	private Image bannerImage = null;
	private int sparkleTimer = 0;
	/**
	 * One row per sparkle: x, y and a lifetime value from 0 to 9, filled at random when a capture
	 * is scored.
	 */
	private int[][] sparkles;
	/**
	 * One bit per sprite typeIndex that has ever been captured, exported as info[2].
	 */
	private int collectedMask;
	private boolean progressed;
	private boolean levelComplete;
	private boolean endSaved;
	public int stepIndex = 0;
	/**
	 * Steps needed to finish each level, indexed by getCurrentLevel(); stepIndex counts the steps
	 * done in this level.
	 */
	public int[] stepTargets = {
		1, 1, 1, 2, 2, 2, 1, 2, 
		3, 2, 3, 2, 5, 2, 4, 2, 
		2, 5
	};
	private int[][] spawnDefs;
	/**
	 * Shared with other classes; sized in phase 2 to the number of spawn records that pass
	 * matchesMode, and filled in phase 5.
	 */
	public static Creature[] sprites;
	public static int[] overlapSlots = new int[20];
	public static Random rng;
	private int screenOffsetX;
	private int screenOffsetY;
	private int bestCoins;
	/**
	 * Twelve-int layout: camX, camY, bgOffsetX, extraX, extraY, enemyOffsetX, frame left, frame
	 * top, coins, level number, frame size, mode. exportState and drawReplay both depend on this
	 * order.
	 */
	private int[] bestSnapshot = new int[12];
	private int[] endSnapshot = new int[12];
	private int[][] bestSpawns;
	private int[][] endSpawns;
	private Font font;
	private int nextMilestone = 1000;
	private int timeBonus = 30000;
	private int messageTimer = 0;
	private String[] messageLines;
	/**
	 * Every sprite, map object and enemy-layer object in one array, kept sorted by sortRenderables
	 * so render draws them back to front.
	 */
	public static Renderable[] drawables;
	/**
	 * Per item type 0..7, set by checkObjective for sprites inside the frame during one call and
	 * cleared by resetCollected at the end of that same call.
	 */
	private boolean[] collectedTypes = new boolean[8];
	private boolean[] touchedTypes = new boolean[8];
	private int specialItemCount = 0;
	private int bonusItemCount = 0;
	private int itemType;
	private static int blinkTimer = 0;
	/**
	 * Index in the exported info array that receives the end-phase flag; the array has four slots,
	 * so it must stay between 0 and 3.
	 */
	public static int stateSlot = 3;
	private int previewX;
	private int previewY;

    public GameLevel() {
    	// Shifting by 9 instead of 10 halves the value, so both homes are the screen centre in
    	// fixed point; for a 320-pixel-high screen cameraHomeY is 160 << 10 = 163840.
    	cameraHomeY = GameMIDlet.screenHeight << 9;
    	cameraHomeX = GameMIDlet.screenWidth << 9;
    	cameraTargetY = GameMIDlet.screenHeight << 9;
    	// Seeded from the clock, so sparkle layouts differ from run to run.
    	rng = new Random(System.currentTimeMillis());
    	font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public final void setLevel(int levelNum, int mode) {
    	// Callers pass a 1-based level number; the index is 0-based and is used to find this
    	// level's entry in the data table.
    	levelIndex = levelNum-1;
    	gameMode = mode;
    }

    /**
     * Each phase call does one slice of loading, and each slice depends on earlier ones. Phase 4
     * scales the widths using tiles from phase 2, and phase 5 needs spawnDefs, objectSizes and
     * enemyImages. Phase 4 must run only once, because running it again multiplies the widths a
     * second time.
     */
    public final void loadStage(int phase) {
        System.gc();
        blinkTimer = 0;
        switch( phase ) {
            // parse level data binary
            case 2:
                DataInputStream levelData = AssetLoader.openData(39);
                try {
                    levelData.readByte();
                    // The file begins with one byte and then a table of shorts, one per level.
                    // After skipping levelIndex shorts, the short that is read is a byte count
                    // skipped from just after it; for levelIndex 2 that is the third short.
                    levelData.skip(levelIndex * 2);
                    levelData.skip(levelData.readShort());
                    
                    levelWidth = levelData.read();
                    int n = levelData.read();
                    objectDefs = new int[n][4];
                    for( int i = 0; i < n; i++ ) {
                        objectDefs[i][0] = levelData.read();
                        // Positions and heights in the file are scaled by 12 here. Column 3 starts
                        // as a copy of column 2, and phase 5 reads both.
                        objectDefs[i][1] = (levelData.readShort()) * 12;
                        objectDefs[i][2] = (levelData.read()) * 12;
                        objectDefs[i][3] = objectDefs[i][2];
                    }

                    scrollWidth = levelData.read();
                    n = levelData.read();
                    enemyDefs = new int[n][4];
                    for( int i = 0; i < n; i++ ) {
                        enemyDefs[i][0] = levelData.read();
                        enemyDefs[i][1] = levelData.readShort() * 12;
                        enemyDefs[i][2] = (levelData.read()) * 12;
                        enemyDefs[i][3] = enemyDefs[i][2];
                    }

                    n = levelData.read();
                    spawnIndices = new int[n];
                    for( int i = 0; i < n; i++ ) {
                        spawnIndices[i] = levelData.read();
                    }

                    levelData.read();
                    levelData.read();
                    // The level height is scaled by 12 like the other file values, and the flips
                    // of y below measure against it.
                    levelHeight = levelData.read() * 12;

                    // The file always holds 24 spawn records of 7 bytes each. Only the accepted
                    // ones are packed into the front of spawnDefs, and spawnCount counts them.
                    spawnDefs = new int[24][7];
                    int spawnCount = 0;
                    int[] spawnBuf = new int[7];
                    for( int i = 0; i < 24; i++ ) {
                        // The type byte is stored one higher than the id, so a stored 0 becomes -1
                        // and that record is dropped by the test below.
                        spawnBuf[0] = (levelData.read() - 1);
                        spawnBuf[1] = levelData.read();
                        spawnBuf[2] = levelData.read();
                        spawnBuf[3] = (levelData.read()) * 12;
                        spawnBuf[4] = (levelData.read()) * 12;
                        spawnBuf[5] = (levelData.read()) * 12;
                        spawnBuf[6] = (levelData.read()) * 12;
                        // Turns a y measured from the bottom to the sprite's bottom into a
                        // top-down y for its top edge; with levelHeight 240, y 24 and height 36 it
                        // becomes 180.
                        spawnBuf[4] = levelHeight - (spawnBuf[4] + spawnBuf[6]);
                        if (spawnBuf[0] >= 0 && matchesMode(spawnBuf[0])) {
                        	for( int j = 0; j < spawnBuf.length; j++ ) {
                        		spawnDefs[spawnCount][j] = spawnBuf[j];
                        	}
                        	spawnCount++;
                        }
                    }
                    System.gc();
                    // The sprites array has one slot per accepted record; phase 5 fills them in
                    // the same order.
                    sprites = new Creature[spawnCount];
                } catch( IOException e ) {
                } finally {
                    try {
                        levelData.close();
                    } catch( IOException e ) {
                    }
                }
                SpongeBob.setLoadProgress( 22 );
                if( groundTile == null ) {
                    groundTile = (Image) SpongeBob.getResource( -2147483642 );
                }
                if( bgTile == null ) {
                    bgTile = (Image) SpongeBob.getResource( -2147483641 );
                }
                SpongeBob.setLoadProgress( 25 );
                // Each object type's image is fetched once and its width and height are cached at
                // type*2 and type*2+1, because drawObject and phase 5 read sizes from this table
                // rather than from the images.
                if( objectImages == null ) {
                    objectImages = new Image[24];
                    objectSizes = new int[48];
                    for( int i = 0; i < objectDefs.length; i++ ) {
                        if( objectImages[objectDefs[i][0]] == null ) {
                            objectImages[objectDefs[i][0]] = (Image) SpongeBob.getResource( getObjectImageId( objectDefs[i][0] ) );
                            objectSizes[ objectDefs[i][0] * 2 + 0] = objectImages[objectDefs[i][0]].getWidth();
                            objectSizes[ objectDefs[i][0] * 2 + 1] = objectImages[objectDefs[i][0]].getHeight();
                        }
                    }
                }
                SpongeBob.setLoadProgress( 35 );
                skyTopColor = 10868735;
                skyBottomColor = 21947;
                return;
            // per-enemy image load
            case 3:
            	// Enemy-layer images are indexed by type and loaded once per type that the level
            	// uses.
            	if( enemyImages == null ) {
            		enemyImages = new Image[21];
            		for( int i = 0; i < enemyDefs.length; i++ ) {
            			if (enemyImages[ enemyDefs[i][0] ] == null) {
            				enemyImages[ enemyDefs[i][ 0 ] ] = (Image) SpongeBob.getResource( getEnemyImageId( enemyDefs[i][0] ) );
            			}
            		}
            		return;
            	}
            	break;
            case 4:
            	SpongeBob.setLoadProgress( 65 );
            	SpongeBob.setLoadProgress( 70 );
            	if( lifeIcon == null ) {
            		lifeIcon = (Image) SpongeBob.getResource( 25 );
            	}
            	if( selectionIcon == null ) {
            		selectionIcon = (Image) SpongeBob.getResource( -1 );
            	}
            	if( coinIcon == null ) {
            		coinIcon = (Image) SpongeBob.getResource( 20 );
            	}
            	if( bannerImage == null ) {
            		bannerImage = (Image) SpongeBob.getResource( 21 );
            	}
            	if( digitSheet == null ) {
            		digitSheet = (Image) SpongeBob.getResource( -2147483626 );
            	}
            	SpongeBob.setLoadProgress( 75 );
            	if( meterImage == null ) {
            		meterImage = (Image) SpongeBob.getResource( 23 );
            	}
            	SpongeBob.getResource( 24 );
            	SpongeBob.setLoadProgress( 77 );
            	// The file gave widths in tiles. From here on levelWidth and scrollWidth are in
            	// pixels, so this block must run only once per load.
            	levelWidth *= groundTile.getWidth();
            	scrollWidth = scrollWidth * bgTile.getWidth();
            	return;
            
            case 5:
            	 int count = sprites.length;
 	             for( int j = 0; j < count; j++ ) {
 	            	int[] def = spawnDefs[j];
 	            	int groundHeight = groundTile.getHeight();
 	            	// Sprites take the spawn type, the ground height, the box from the record and
 	            	// the level bounds; their order matches spawnDefs.
 	            	sprites[j] = new Creature(def[0],groundHeight,def[3],def[4],def[5],def[6],levelWidth,levelHeight);
 	            	SpongeBob.setLoadProgress( 80+j * 2 );
 	             }
 	             // spawnDefs is not needed once the sprites exist, so it is dropped here; calling
 	             // phase 5 again would fail on the null.
 	             spawnDefs = null;
 	             System.gc();
 	             SpongeBob.setLoadProgress(95);
 	             // The frame starts at the screen centre; playerX and playerY are screen-relative
 	             // fixed-point coordinates, not world ones.
 	             playerX = cameraHomeX;
 	             playerY = cameraHomeY;
 	             frameBorder = 2;
 	             frameExtra = 7*frameBorder;
 	             followRange = 12288;
 	             // How far cameraTargetY may move from the centre when the map is pinned: half the
 	             // screen less 32 pixels (half the frame), less followRange and the border and
 	             // label thickness, all in fixed point.
 	             cameraLimit = ((GameMIDlet.screenHeight/2-32)<<10)-followRange-((frameBorder+frameExtra)<<10);
 	             exitRequested = false;
 	             // The camera starts at the bottom of the map, the largest scrollY that update
 	             // allows.
 	             scrollY = levelHeight-GameMIDlet.screenHeight<<10;
 	             // drawables is filled in a fixed order of sprites, then map objects, then
 	             // enemy-layer objects. Each MapObject keeps its row index so render can find its
 	             // def again.
 	             drawables = new Renderable[objectDefs.length + enemyDefs.length + sprites.length];
 	             int idx = 0;
 	             for( int i2 = 0; i2 < sprites.length; i2++ ) {
 	            	 drawables[idx] = sprites[i2];
 	            	 idx++;
 	             }
 	             for( int i2 = 0; i2 < objectDefs.length; i2++ ) {
 	            	 int objW = objectSizes[ objectDefs[i2][0] * 2 + 0];
 	            	 int objH = objectSizes[ objectDefs[i2][0] * 2 + 1];
 	            	 // x is moved to the object's horizontal centre. y uses column 3 and the depth
 	            	 // uses column 2, both flipped against levelHeight, and the sort orders on
 	            	 // these values.
 	            	 int objX = objectDefs[i2][1] + (objW >> 1);
 	            	 int objY = levelHeight-objectDefs[i2][3];
 	            	 int objZ = levelHeight-objectDefs[i2][2];
 	            	 drawables[idx] = new MapObject( i2, objX, objY, objW, objH, 1, getLayer( objectDefs[i2][0] ), isSolidObject( objectDefs[i2][0] ),objZ);
 	            	 idx++;
 	             }
 	             for( int i2 = 0; i2 < enemyDefs.length; i2++ ) {
 	            	 int enemyW = enemyImages[enemyDefs[i2][0]].getWidth();
 	            	 int enemyH = enemyImages[enemyDefs[i2][0]].getHeight();
 	            	 int enemyX = enemyDefs[i2][1] + (enemyW >> 1);
 	            	 int enemyY = levelHeight-enemyDefs[i2][3];
 	            	 int enemyZ = levelHeight-enemyDefs[i2][2];
 	            	 // Enemy-layer entries get kind 2 and layer 1; render and drawReplay send kind
 	            	 // 1 to drawObject and every other kind to drawEnemy.
 	            	 drawables[idx] = new MapObject( i2, enemyX, enemyY, enemyW, enemyH, 2, 1, isSolidEnemy( enemyDefs[i2][0] ),enemyZ);
 	            	 idx++;
 	             }
 	             // Entries record their own slot; the sort keeps that current only for those it moves.
 	             for( int i2 = 0; i2 < drawables.length; i2++ ) {
 	             	 drawables[i2].setSelfIndex(i2);
 	             }
 	             sortRenderables(drawables);
 	             // A zero-length update places the camera and frame and sorts once, so the first
 	             // render has valid state.
 	             update(0);
                 break;
            default:
                break;
        }
    }

    /**
     * For ids 0 to 0x11, even ids are kept only in modes 0 and 2 and odd ids only in modes 1 and
     * 3. mapItemType pairs each even id with the odd id after it, so both mode groups share the
     * same objectives.
     */
    private boolean matchesMode(int id) {
        switch( id ) {
            // mode 0 and 2 IDs
            case 0x00:
            case 0x02:
            case 0x04:
            case 0x06:
            case 0x08:
            case 0x0A:
            case 0x0C:
            case 0x0E:
            case 0x10:
                return this.gameMode == 0 || this.gameMode == 2;
            // mode 1 and 3 IDs
            case 0x01:
            case 0x03:
            case 0x05:
            case 0x07:
            case 0x09:
            case 0x0B:
            case 0x0D:
            case 0x0F:
            case 0x11:
                return this.gameMode == 1 || this.gameMode == 3;
            // other IDs: always match
            default:
                return true;
        }
    }

    /**
     * Returns 1 for every id, so every map object is built on layer 1.
     */
    private static int getLayer(int i) {
        return 1;
    }

    /**
     * The result is passed to the MapObject constructor as its solid flag; ids not listed, such as
     * 11, 12 and 14, are not solid.
     */
    private boolean isSolidObject(int id) {
        switch( id ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                return true;
            default:
                return false;
        }
    }

    private boolean isSolidEnemy(int id) {
        switch( id ) {
            case 1:
            case 3:
            case 4:
            case 6:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps an object type to the resource id passed to getResource. Ids in the second list give
     * -1, and any id in neither list gives 0.
     */
    private int getObjectImageId(int i) {
        int ret = 0;
        switch( i ) {
            case 0x00:
                ret = -2147483638;
                break;
            case 0x02:
                ret = -2147483637;
                break;
            case 0x03:
                ret = -2147483636;
                break;
            case 0x0C:
                ret = -2147483635;
                break;
            case 0x0D:
                ret = -2147483634;
                break;
            case 0x0E:
                ret = -2147483633;
                break;
            case 0x0F:
                ret = -2147483632;
                break;
            case 0x11:
                ret = -2147483631;
                break;
            case 0x12:
                ret = -2147483630;
                break;
            case 0x13:
                ret = -2147483629;
                break;
            case 0x01:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x10:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
                ret = -1;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Types 0 through 0x14 all give -1; any other type gives 0.
     */
    private int getEnemyImageId(int i) {
        int ret = 0;
        switch( i ) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x0C:
            case 0x0D:
            case 0x0E:
            case 0x0F:
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
                ret = -1;
                break;
            default:
                break;
        }
        return ret;
    }
    
    /**
     * Per tick, while not in the end phase, this step moves the camera and frame, updates the
     * sprites, re-sorts drawables and refreshes alertState. In the end phase it first scores the
     * capture once and then waits 1000 ticks before starting the bonus tally. diff is the time
     * step and scales every rate below.
     */
    public final void update(int diff) {
    	if (blinkTimer > 0) {
    		blinkTimer-=diff;
    	}
    	
    	totalTicks+=diff;
    	 if (!endPhase) {
    		 elapsedTicks+=diff;
    		 // Fuel runs down only while the game timer is not paused. Reaching 0 stops all
    		 // movement and sets exitRequested on this and every later tick.
    		 if (!SpongeBob.isTimerPaused() && fuel>0) {
    			 fuel-=diff;
    		 }
    		 if (fuel<=0 && !gameOver) {
    			 fuel=0;
    			 gameOver=true;
    			 moveUp=false;
    			 moveDown=false;
    			 moveLeft=false;
    			 moveRight=false;
    		 }
    		 if (gameOver) {
    			 exitRequested=true;
    		 }
    		 if (messageTimer>0) {
    			 messageTimer-=diff;
    		 }
    		 // The bonus tally lasts 2000 ticks; then the round's coins are banked. Game over
    		 // banks them at once.
    		 if (bonusActive) {
    			 bonusTimer+=diff;
    			 if (bonusTimer>2000 || gameOver) {
    				 totalCoins+=roundCoins;
    				 roundCoins=0;
    				 displayCoins=totalCoins;
    				 bonusActive=false;
    			 }
    		 }
    		 // diagonal input applies a reduced step to both axes
    		 if (moveUp && moveLeft) {
    			 // The basic step is diff*24/256, so diff 40 gives 960>>8 = 3. Diagonals add 1/2 +
    			 // 1/8 + 1/16 (0.6875) of that to each axis, which is 1 for a step of 3.
    			 int i4 = (2 * diff * 12) >> 8;
    			velX -= (i4 >> 1) + (i4 >> 3) + (i4 >> 4);
    			velY -= (i4 >> 1) + (i4 >> 3) + (i4 >> 4);
    		 } else if (moveDown && moveLeft) {
    			 int i4 = (2 * diff * 12) >> 8;
    			velX -= (i4 >> 1) + (i4 >> 3) + (i4 >> 4);
    			velY += (i4 >> 1) + (i4 >> 3) + (i4 >> 4);
    		 } else if (moveUp && moveRight) {
	 			int i4 = (2 * diff * 12) >> 8;
				velX += (i4 >> 1) + (i4 >> 3) + (i4 >> 4);
				velY -= (i4 >> 1) + (i4 >> 3) + (i4 >> 4);
    		 } else if (moveDown && moveRight) {
	 			int i4 = (2 * diff * 12) >> 8;
				velX += (i4 >> 1) + (i4 >> 3) + (i4 >> 4);
				velY += (i4 >> 1) + (i4 >> 3) + (i4 >> 4);
    		 } else if (moveUp) {
    			velY -= (2 * diff * 12) >> 8;
    		 } else if (moveDown) {
    			velY += (2 * diff * 12) >> 8;
    		 } else if (moveLeft) {
        		velX -= (2 * diff * 12) >> 8;
    		 } else if (moveRight) {
			   velX += (2 * diff * 12) >> 8;
    		 }
    		 // Both velocities are clamped to 60 fixed-point units per tick, about 2.3 pixels for
    		 // a tick of 40.
    		 if (velY>60) {
    			 velY=60;
    		 }
    		 if (velY<-60) {
    			 velY=-60;
    		 }
    		 if (velX>60) {
    			 velX=60;
    		 }
    		 if (velX<-60) {
    			 velX=-60;
    		 }
    		 // With no key held on an axis, that velocity decays by diff*12/64 per tick (7 for
    		 // diff 40) and stops at 0 instead of changing sign.
    		 if (!moveDown && velY>0) {
    			 velY -= (diff*12)>>6;
    			 if (velY<0) {
    				 velY=0;
    			 }
    		 }
    		 if (!moveUp && velY<0) {
    			 velY += (diff*12)>>6;
    			 if (velY>0) {
    				 velY=0;
    			 }
    		 }
    		 if (!moveRight && velX>0) {
    			 velX -= (diff*12)>>6;
    			 if (velX<0) {
    				 velX=0;
    			 }
    		 }
    		 if (!moveLeft && velX<0) {
    			 velX += (diff*12)>>6;
    			 if (velX>0) {
    				 velX=0;
    			 }
    		 }
    		 // Both scrolls move by velocity times diff; a velY of 60 over a diff of 40 moves 2400
    		 // units, about 2.3 pixels.
    		 scrollY += (velY * diff);
    		 scrollX += (velX * diff);
    		 altX += (velX * diff);
    		 // The change in whole pixels since the last tick is the new scrollX>>10 minus the old
    		 // camX, because camX is only updated further down. That order must be kept.
    		 bgOffsetX += (scrollX >> 10) - camX;
    		 int tileWidth = bgTile.getWidth();
    		 if (bgOffsetX>tileWidth) {
    			 bgOffsetX -= tileWidth;
    		 }
    		 if (bgOffsetX<0) {
    			 bgOffsetX = tileWidth+bgOffsetX;
    		 }
    		 // This is a second horizontal offset. It advances by the same delta
    		 // but wraps at scrollWidth instead of one background tile, and drawEnemy uses it as
    		 // the x scroll of the enemyDefs layer.
    		 enemyOffsetX += (scrollX >> 10) - camX;
    		 if (enemyOffsetX>=scrollWidth) {
    			 enemyOffsetX -= scrollWidth;
    		 }
    		 if (enemyOffsetX<0) {
    			 enemyOffsetX = scrollWidth+enemyOffsetX;
    		 }
    		 // At the top edge the map stops and the frame's target rises instead, to at most
    		 // cameraLimit above the centre, and the velocity is zeroed there. On the way back the
    		 // map stays pinned until the target has returned to cameraHomeY.
    		 if (scrollY<0) {
    			 scrollY = 0;
    			 if (cameraTargetY>cameraHomeY-cameraLimit) {
    				 cameraTargetY += (velY * diff);
    				 if (cameraTargetY<cameraHomeY-cameraLimit) {
    					 cameraTargetY=cameraHomeY-cameraLimit;
    					 velY=0;
    				 }
    			 }
    		 } else if (cameraTargetY<cameraHomeY) {
    			 scrollY = 0;
    			 cameraTargetY += (velY * diff);
    			 if (cameraTargetY>cameraHomeY) {
    				 cameraTargetY=cameraHomeY;
    			 }
    		 }
    		 // The bottom edge works like the top: the map is pinned at its lowest scroll and the
    		 // target moves down to at most cameraLimit below the centre.
    		 if (scrollY>levelHeight-GameMIDlet.screenHeight<<10) {
    			 scrollY=levelHeight-GameMIDlet.screenHeight<<10;
    			 if (cameraTargetY<cameraHomeY+cameraLimit) {
    				 cameraTargetY += (velY * diff);
    				 if (cameraTargetY > cameraHomeY+cameraLimit) {
    					 cameraTargetY=cameraHomeY+cameraLimit;
    					 velY=0;
    				 }
    			 }
    		 } else if (cameraTargetY>cameraHomeY) {
    			 scrollY = levelHeight-GameMIDlet.screenHeight<<10;
    			 cameraTargetY += (velY*diff);
    			 if (cameraTargetY<cameraHomeY) {
    				 cameraTargetY=cameraHomeY;
    			 }
    		 }
    		 // Horizontal scroll wraps, so moving left past 0 continues from the far end of the
    		 // level.
    		 if (scrollX<0) {
    			 scrollX=(levelWidth<<10)+scrollX;
    		 }
    		 if (scrollX>levelWidth<<10) {
    			 scrollX-=levelWidth<<10;
    		 }
    		 camX=scrollX>>10;
    		 camY=scrollY>>10;
    		 // The frame slides with the input only along the pressed axis and only inside
    		 // followRange. Velocity left over from the opposite direction is ignored, so the
    		 // frame does not move against the key.
    		 if (!moveUp && !moveDown) {
    			 if ((moveRight || moveLeft) && playerX<cameraHomeX+followRange && playerX>cameraHomeX-followRange) {
    				 int i4 = velX;
    				 if ((moveRight && i4<0) || (moveLeft && i4>0)) {
    					 i4=0;
    				 }
    				 playerX += i4*diff;
    			 }
    		 } else if (playerY>cameraTargetY-followRange && playerY<cameraTargetY+followRange) {
    			 int i4 = velY;
    			 if ((moveUp && i4>0) || (moveDown && i4<0)) {
    				 i4=0;
    			 }
    			 playerY += i4*diff;
    		 }
    		 // A frame outside its range is snapped back onto the edge. The else chain corrects at
    		 // most one axis per tick, and the vertical checks come first.
    		 if (playerY<cameraTargetY-followRange) {
    			 playerY=cameraTargetY-followRange;
    		 } else if (playerY>cameraTargetY+followRange) {
    			 playerY=cameraTargetY+followRange;
    		 } else if (playerX>cameraHomeX+followRange) {
    			 playerX=cameraHomeX+followRange;
    		 } else if (playerX<cameraHomeX-followRange) {
    			 playerX=cameraHomeX-followRange;
    		 }
    		 // Without a key pressing toward it, the frame eases back toward the target by 12/512
    		 // of its offset each tick; a 10-pixel offset (10240) shrinks by 240. The horizontal
    		 // pull always runs.
    		 if (!moveUp && playerY < cameraTargetY) {
    			 playerY -= (playerY - cameraTargetY) * 12 >> 9;
    		 }
    		 if (!moveDown && playerY > cameraTargetY) {
    			 playerY -= (playerY - cameraTargetY) * 12 >> 9;
    		 }
    		 playerX -= (playerX - cameraHomeX) * 12 >> 9;
    		 for( int i3 = 0; i3 < sprites.length; i3++ ) {
    			 // The action key puts each active, not-stopped sprite within 29 pixels of the
    			 // frame into state 0. That state is what checkObjective counts as touched.
    			 if (actionPending) {
    				 if (sprites[i3].active && !sprites[i3].stopped && isNear(sprites[i3],29)) {
    					 sprites[i3].setState(0);
    				 }
    			 }
    			 // The last two arguments are the frame centre in world pixels: camera position
    			 // plus the screen-relative frame position.
    			 sprites[i3].update(diff, camX,camY, camX + (playerX>>10), camY + (playerY>>10));
    		 }
    		 actionPending=false;
    		 sortRenderables(drawables);
    		 // alertState is rebuilt on every tick: checkObjective sets 1 when something is in the
    		 // frame or an objective is pending, and 2 here means the objective would be met.
    		 alertState=0;
    		 if (checkObjective() && !levelComplete && gameMode != 2 && gameMode != 3) {
    			 alertState=2;
    		 }
    		 return;
    	 }
    	 endTimer+=diff;
    	 idleTimer += diff;
    	 // One-time scoring of a capture. It records every active sprite near the frame,
    	 // multiplies the round total by the number captured, advances objectives or score steps,
    	 // seeds sparkles, and updates the best and end snapshots.
    	 if (!endSetupDone) {
    		 int[][] captured = new int[0][7];
    		 int arc=0;
    		 for( int i5 = 0; i5 < sprites.length; i5++ ) {
    			 if (sprites[i5].active) {
    				 // recordSprite returns a new, longer array whenever it captures, so its
    				 // result must be assigned back.
    				 captured = recordSprite(sprites[i5], i5, arc,29, captured, false, false);
    			 }
    		 }
    		 // Two sprites worth 30 and 20 give 50 coins, times a combo of 2, for 100; render
    		 // divides by the combo again to show 2.50.
    		 roundCoins *= comboCount;
    		 if (gameMode != 2 && gameMode != 3 && !levelComplete && checkObjective()) {
    			 stepIndex++;
    			 progressed=true;
    			 // A level is complete once stepIndex reaches stepTargets for the current level;
    			 // the round's coins are banked only at that point.
    			 if (stepTargets[SpongeBob.getCurrentLevel()] == stepIndex) {
    				 totalCoins+=roundCoins;
    				 levelComplete=true;
    			 }
    			 summaryReady=false;
    		 }
    		 // score thresholds that complete a step in modes 0 and 1
    		 if ((gameMode == 0 || gameMode == 1) && !levelComplete) {
    			 if (SpongeBob.getCurrentLevel()+1 == 1 && stepIndex+1 == 1) {
    				 if (totalCoins + roundCoins >= 500) {
    					 summaryReady = false;
    					 progressed=true;
    					 stepIndex++;
    					 totalCoins+=roundCoins;
    					 if (stepTargets[SpongeBob.getCurrentLevel()] == stepIndex) {
    						 levelComplete = true;
    					 }
    				 }
    			 } else if (SpongeBob.getCurrentLevel()+1 == 6 && stepIndex+1 == 1) {
    				 if (totalCoins + roundCoins >= 1500) {
    					 summaryReady=false;
    					 progressed=true;
    					 stepIndex++;
    					 totalCoins+=roundCoins;
    					 if (stepTargets[SpongeBob.getCurrentLevel()] == stepIndex) {
    						 levelComplete=true;
    					 }
    				 }
    			 } else if (SpongeBob.getCurrentLevel()+1 == 10 && stepIndex+1 == 2) {
    				 if (totalCoins + roundCoins >= 2500) {
    					 summaryReady=false;
    					 progressed=true;
    					 stepIndex++;
    					 totalCoins+=roundCoins;
    					 if (stepTargets[SpongeBob.getCurrentLevel()] == stepIndex) {
    						 levelComplete=true;
    					 }
    				 }
    			 } else if (SpongeBob.getCurrentLevel()+1 == 16 && stepIndex+1 == 1 && totalCoins + roundCoins >= 5000) {
    				 summaryReady=false;
    				 progressed=true;
    				 stepIndex++;
    				 totalCoins+=roundCoins;
    				 if (stepTargets[SpongeBob.getCurrentLevel()] == stepIndex) {
    					 levelComplete=true;
    				 }
    			 }
    		 }
    		 int sparkleCount;
    		 // One sparkle per 10 coins, none below 40 coins and at most 20; 75 coins gives 7 and
    		 // 30 gives none.
    		 if ((sparkleCount = roundCoins / 10) < 4) {
    			 sparkleCount = 0;
    		 } else if (sparkleCount > 20) {
    			 sparkleCount = 20;
    		 }
    		 sparkles = new int[sparkleCount][3];
    		 for( int i6 = 0; i6 < sparkles.length; i6++ ) {
    			 sparkles[i6][0] = Math.abs( rng.nextInt() ) % GameMIDlet.screenWidth;
    			 sparkles[i6][1] = Math.abs( rng.nextInt() ) % GameMIDlet.screenHeight;
    			 sparkles[i6][2] = Math.abs( rng.nextInt() ) % 10;
    		 }
    		 endSetupDone=true;
    		 endTimer = 0;
    		 // The best snapshot is replaced only by a strictly higher round total; a tie keeps
    		 // the earlier one.
    		 if (roundCoins > bestCoins) {
    			 bestCoins=roundCoins;
    			 // Frame size is the 64-pixel frame plus a border on each side plus the label
    			 // strip; with frameBorder 2 and frameExtra 14 it is 82.
    			 int frameSize = 64 + (frameBorder << 1) + frameExtra;
    			 bestSnapshot[0] = camX;
    			 bestSnapshot[1] = camY;
    			 bestSnapshot[2] = bgOffsetX;
    			 bestSnapshot[3] = extraX;
    			 bestSnapshot[4] = extraY;
    			 bestSnapshot[5] = enemyOffsetX;
    			 bestSnapshot[6] = (playerX>>10)-32;
    			 bestSnapshot[7] = (playerY>>10)-32;
    			 bestSnapshot[8] = bestCoins;
    			 bestSnapshot[9] = levelIndex+1;
    			 bestSnapshot[11] = gameMode;
    			 bestSnapshot[10] = frameSize;
    			 bestSpawns=captured;
    		 }
    		 // The end snapshot is written only once, for the capture that first completes the
    		 // level.
    		 if (!endSaved && levelComplete) {
    			 endSaved=true;
    			 int frameSize = 64+(frameBorder<<1)+frameExtra;
    			 endSnapshot[0] = camX;
    			 endSnapshot[1] = camY;
    			 endSnapshot[2] = bgOffsetX;
    			 endSnapshot[3] = extraX;
    			 endSnapshot[4] = extraY;
    			 endSnapshot[5] = enemyOffsetX;
    			 endSnapshot[6] = (playerX>>10)-32;
    			 endSnapshot[7] = (playerY>>10)-32;
    			 endSnapshot[8] = roundCoins;
    			 endSnapshot[9] = levelIndex+1;
    			 endSnapshot[11] = gameMode;
    			 endSnapshot[10] = frameSize;
    			 endSpawns=captured;
    		 }
    		 return;
    	 }
    	 // After 1000 ticks of showing the result, play resumes and the bonus tally starts with
    	 // the round's coins.
    	 if (endTimer>1000) {
    		 endPhase=false;
    		 bonusActive=true;
    		 bonusTimer=0;
    		 // nextMilestone steps by 1000 until it reaches the new total, so passing several
    		 // thousands at once counts as one crossing. Even-numbered crossings refill fuel by
    		 // timeBonus (30000, then 20000, then 10000), capped at 100000. Odd crossings, and
    		 // every crossing once timeBonus is 0, add an attempt.
    		 if (totalCoins+roundCoins>nextMilestone) {
    			 while (nextMilestone<totalCoins+roundCoins) {
    				 nextMilestone+=1000;
    			 }
    			 if (milestoneCount % 2 == 0 && timeBonus > 0) {
    				 // The message shows timeBonus in thousands, so 30000 shows 30.
    				 messageLines = TextWrapper.wrapText( AssetLoader.getString( 107, new String[]{ "" + (timeBonus / 1000) }), GameMIDlet.screenWidth, font );
    				 fuel+=timeBonus;
    				 if (fuel>100000) {
    					 fuel=100000;
    				 }
    				 timeBonus -= 10000;
    				 if (timeBonus < 0) {
    					 timeBonus=0;
    				 }
    				 messageTimer=4000;
    			 } else {
    				 bonusAttempts++;
    			 }
    			 milestoneCount++;
    		 }
    	 }
    }
    
    /**
     * Tests whether a sprite's foot point lies within range pixels of the frame centre on both
     * axes, with the bounds excluded. Both positions are in fixed point and are compared after
     * shifting to pixels.
     */
    private boolean isNear(Creature sprite, int range) {
    	int relX = (sprite.posX - scrollX);
    	int relY = (sprite.getFootY() - scrollY);
    	// When the camera is close to the right end of the level, sprites near the start are moved
    	// one level width ahead so they line up across the wrap seam.
    	if (camX > levelWidth - GameMIDlet.screenWidth && relX < levelWidth - GameMIDlet.screenWidth) {
    		relX+=(levelWidth<<10);
    	}
    	int diffX = playerX - relX;
    	int diffY = playerY - relY;
    	return diffX>>10 < range && diffX>>10 > -range && diffY>>10 < range && diffY>>10 > -range;
    }
    
    /**
     * Applies the same range test as isNear. A sprite that passes is appended as a 7-int row
     * (type, index, arc, x, y, frame, phase), counted toward the combo, scored, marked in
     * collectedMask and sent fleeing.
     */
    private int[][] recordSprite(Creature sprite, int spriteIndex, int arc, int range, int[][] captured, boolean rebuild, boolean collisionCheck) {
    	int relX = (sprite.posX - scrollX);
    	int relY = (sprite.getFootY() - scrollY);
    	if (camX > levelWidth - GameMIDlet.screenWidth && relX < levelWidth - GameMIDlet.screenWidth) {
    		relX+=(levelWidth<<10);
    	}
    	int diffX = playerX - relX;
    	int diffY = playerY - relY;
    	if (diffX>>10 < range && diffX>>10 > -range && diffY>>10 < range && diffY>>10 > -range) {
    		int count = captured.length;
    		// The array grows by exactly one row per capture, so with several sprites in the frame
    		// the copy repeats for each of them.
    		int[][] grown = new int[count+1][7];
    		for( int i = 0; i < count; i++ ) {
    			grown[i] = captured[i];
    		}
    		captured = grown;
    		captured[count][0] = sprite.typeIndex;
    		captured[count][1] = spriteIndex;
    		captured[count][2] = arc;
    		captured[count][3] = sprite.posX;
    		captured[count][4] = sprite.posY;
    		captured[count][5] = sprite.frame;
    		captured[count][6] = sprite.phase;
    		comboCount++;
    		int dist = SpongeBob.distance(diffX, diffY) >> 10;
    		int maxDist;
    		int closeness;
    		// closeness is maxDist - dist, where maxDist is distance(range, range). It is clamped
    		// at 0 so a sprite never lowers the score. The award is closeness/maxDist of the
    		// sprite's photoValue, so nearer sprites score more.
    		if ((closeness = (maxDist = SpongeBob.distance(range, range)) - dist) < 0) {
    			closeness = 0;
    		}
    		roundCoins += closeness * sprite.photoValue / maxDist;
    		collectedMask |= 1 << sprite.typeIndex;
    		sprite.startFlee();
    	}
    	return captured;
    }
    
    /**
     * Counts the sprites in the frame by item type, then checks the goal set for the current level
     * and step in modes 0 and 1. The counts are cleared before returning, so each call sees only
     * the sprites that are in the frame during that call. A level or step without a case never
     * reports success.
     */
    private boolean checkObjective() {
    	boolean objectiveMet = false;
    	for( int j3 = 0; j3 < sprites.length; j3++ ) {
    		if (sprites[j3].active) {
    			int diffX = (sprites[j3].posX-scrollX);
    			int diffY = (sprites[j3].getFootY()-scrollY);
    			if (camX > levelWidth-GameMIDlet.screenWidth && diffX < levelWidth-GameMIDlet.screenWidth) {
    				diffX+=(levelWidth<<10);
    			}
    			int rangeX = playerX-diffX;
    			int rangeY = playerY-diffY;
    			if (rangeX>>10 < 29 && rangeX>>10 > -29 && rangeY>>10 < 29 && rangeY>>10 > -29) {
        			alertState=1;
        			itemType=mapItemType(sprites[j3].typeIndex);
        			// Type 8 and type 9 are counted rather than flagged, so goals can ask for
        			// several of them; other types set a flag, and touchedTypes is set only when
        			// the sprite is in state 0.
        			if (itemType == 8) {
        				specialItemCount++;
        			} else if (itemType == 9) {
        				bonusItemCount++;
        			} else if (itemType != -1) {
        				collectedTypes[itemType] = true;
        				if (sprites[j3].state==0) {
        					touchedTypes[itemType] = true;
        				}
        			}
    			}
    		}
    	}
    	if ((gameMode == 0 || gameMode == 1) && !levelComplete) {
    		alertState=1;
    		if ((gameMode == 0 || gameMode == 1) && !levelComplete) {
    			switch( SpongeBob.getCurrentLevel() ) {
                case 1:
                    switch(stepIndex) {
                        case 0:
                            if (collectedTypes[1] && touchedTypes[1]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 2:
                    switch(stepIndex) {
                        case 0:
                            if (collectedTypes[5] && collectedTypes[3]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 3:
                    switch(stepIndex) {
                        case 0:
                            if (bonusItemCount >= 2) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[1] && collectedTypes[5] && touchedTypes[1] && touchedTypes[5]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 4:
                    switch(stepIndex) {
                        case 0:
                            if (collectedTypes[2] && touchedTypes[2]) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[1] && collectedTypes[4]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 5:
                    switch(stepIndex) {
                        // Only step 1 is tested here; this level's step 0 is reached by the
                        // 1500-coin rule in update.
                        case 1:
                            if (collectedTypes[3] && collectedTypes[0]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 6:
                    // This level's goal does not depend on stepIndex.
                    if (collectedTypes[0] && collectedTypes[2] && collectedTypes[1]) {
						objectiveMet = true;
					}
                    break;
                case 7:
                    switch(stepIndex) {
                        case 0:
                            if (collectedTypes[3]) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[0] && touchedTypes[0] && collectedTypes[2] && touchedTypes[2]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 8:
                    switch(stepIndex) {
                        case 0:
                            if (collectedTypes[5] && touchedTypes[5]) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[3] && touchedTypes[3] && collectedTypes[2] && touchedTypes[2]) {
    							objectiveMet = true;
    						}
                            break;

                        case 2:
                            if (collectedTypes[6]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 9:
                    switch(stepIndex) {
                        case 0:
                        	int ballCount = 0;
    						// Counts distinct item types 0..7 seen this call and adds the counts
    						// of types 8 and 9; three in total meets the step.
    						for( int j = 0; j < collectedTypes.length; j++ ) {
    							if (collectedTypes[j]) {
    								ballCount++;
    							}
    						}
    						if (ballCount + specialItemCount + bonusItemCount >= 3) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 10:
                    switch(stepIndex) {
                        case 0:
                            if (specialItemCount >= 1) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (specialItemCount >= 2) {
    							objectiveMet = true;
    						}
                            break;

                        case 2:
                            if (collectedTypes[4] && touchedTypes[4] && specialItemCount >= 1) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 11:
                    switch(stepIndex) {
                        case 0:
                            if (collectedTypes[5] && collectedTypes[1] && collectedTypes[4]) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[3] && touchedTypes[3] && collectedTypes[7] && touchedTypes[7]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 12:
                    switch(stepIndex) {
                        case 0:
                            if (collectedTypes[5] && touchedTypes[5]) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[3] && touchedTypes[3]) {
    							objectiveMet = true;
    						}
                            break;

                        case 2:
                            if (collectedTypes[4] && touchedTypes[4]) {
    							objectiveMet = true;
    						}
                            break;

                        case 3:
                            if (collectedTypes[0] && touchedTypes[0]) {
    							objectiveMet = true;
    						}
                            break;

                        case 4:
                            if (collectedTypes[1] && touchedTypes[1]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 13:
                    switch(stepIndex) {
                        case 0:
                            if (bonusItemCount >= 2) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[6]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 14:
                    switch(stepIndex) {
                        case 0:
                            if (collectedTypes[0] && specialItemCount >= 1) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[4] && specialItemCount >= 1) {
    							objectiveMet = true;
    						}
                            break;

                        case 2:
                            if (collectedTypes[2] && specialItemCount >= 1) {
    							objectiveMet = true;
    						}
                            break;

                        case 3:
                            if (collectedTypes[3] && specialItemCount >= 1) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 15:
                    switch(stepIndex) {
                        case 1:
                            if (collectedTypes[0] && touchedTypes[0] && collectedTypes[2] && touchedTypes[2]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 16:
                    switch(stepIndex) {
                        case 0:
                            if (bonusItemCount >= 3) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[0] && collectedTypes[2] && bonusItemCount >= 1) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                case 17:
                    switch(stepIndex) {
                        case 0:
                            if (collectedTypes[3]) {
    							objectiveMet = true;
    						}
                            break;

                        case 1:
                            if (collectedTypes[4] && collectedTypes[5]) {
    							objectiveMet = true;
    						}
                            break;

                        case 2:
                            if (collectedTypes[2]) {
    							objectiveMet = true;
    						}
                            break;

                        case 3:
                            if (collectedTypes[0]) {
    							objectiveMet = true;
    						}
                            break;

                        case 4:
                            if (collectedTypes[6]) {
    							objectiveMet = true;
    						}
                            break;

                        default:
                            break;
                    }
                    break;
                default:
                    break;

            }
    		}
    	}
    	resetCollected();
    	return objectiveMet;
    }
    
    /**
     * Pairs sprite type ids so that the mode-0/2 id and the mode-1/3 id of each pair give the same
     * item type; 0x13 joins the type-9 group, and unlisted ids give -1, which is ignored.
     */
    private int mapItemType(int srcType) {
    	switch( srcType ) {
            case 0x00:
            case 0x01:
                return 0;
            case 0x02:
            case 0x03:
                return 2;
            case 0x04:
            case 0x05:
                return 1;
            case 0x06:
            case 0x07:
                return 3;
            case 0x08:
            case 0x09:
                return 4;
            case 0x0A:
            case 0x0B:
            case 0x13:
                return 9;
            case 0x0C:
            case 0x0D:
                return 5;
            case 0x0E:
            case 0x0F:
                return 6;
            case 0x10:
            case 0x11:
                return 8;
            case 0x12:
                return 7;
            default:
                return -1;
        }
    }
    
    private void resetCollected() {
    	for( int i = 0; i < 8; i++ ) {
    		collectedTypes[i] = false;
    		touchedTypes[i] = false;
    	}
    	specialItemCount=0;
    	bonusItemCount=0;
    }
    
    /**
     * Draws the scene, then the frame overlay: a mask with a white-bordered frame and score during
     * the end phase, or the corner brackets and bonus banner during play. The HUD comes last: fuel
     * meter, step counter, coins, attempts and any message.
     */
    public final void render(Graphics mGraphics) {
    	drawBackground(mGraphics);
    	for( int i = 0; i < drawables.length; i++ ) {
    		if (drawables[i] instanceof Creature) {
    			((Creature)drawables[i]).drawAt(mGraphics,camX,camY,true);
    		} else {
    			MapObject mapObject = (MapObject) drawables[i];
    			if (mapObject.kind == 1) {
    				drawObject(objectDefs[mapObject.index],mGraphics);
    			} else {
    				drawEnemy(enemyDefs[mapObject.index],mGraphics);
    			}
    		}
    	}
        int frameX = (playerX>>10)-32;
        int frameY = (playerY>>10)-32;
        // A flash frame covers the whole screen in white and returns before the HUD, so each
        // action key press shows exactly one white frame.
        if (flashWhite) {
        	mGraphics.setColor(16777215);
        	mGraphics.fillRect(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
        	flashWhite=false;
        	return;
        }
        if (endPhase) {
        	// The mask appears once scoring has run and 200 ticks have passed, or at once when a
        	// step was just completed; until then the screen is white.
        	if (endSetupDone && idleTimer >= 200 || !summaryReady) {
        		mGraphics.setColor(86663);
        		// Four rectangles cover everything except the 64x64 frame, so only the captured
        		// area stays visible.
        		mGraphics.fillRect( 0, 0, GameMIDlet.screenWidth, frameY );
        		mGraphics.fillRect( 0, frameY, frameX, 64 );
        		mGraphics.fillRect( frameX + 64, frameY, GameMIDlet.screenWidth - frameX - 64, 64 );
        		mGraphics.fillRect( 0, frameY + 64, GameMIDlet.screenWidth, GameMIDlet.screenHeight - frameY - 64 );
        		int borderLeft = frameX - frameBorder;
        		int frameRight = frameX + 64;
        		int borderTop = frameY - frameBorder;
        		int frameBottom = frameY + 64;
        		mGraphics.setColor(16777215);
        		mGraphics.fillRect(borderLeft,borderTop,64+2*frameBorder,frameBorder);
        		mGraphics.fillRect(borderLeft,borderTop,frameBorder,64+2*frameBorder+frameExtra);
        		mGraphics.fillRect(frameRight,borderTop,frameBorder,64+2*frameBorder+frameExtra);
        		mGraphics.fillRect(borderLeft,frameBottom,64+2*frameBorder,frameBorder+frameExtra);
        		int labelX = borderLeft+32;
        		int labelY = frameBottom+(frameBorder+frameExtra >> 1);
        		StringBuffer sb = new StringBuffer("");
        		int coins = roundCoins;
        		// With a combo, the label prints the combo count, a dot and the per-sprite
        		// average; 100 coins at a combo of 2 shows 2.50.
        		if (comboCount > 1) {
        			sb.append("" + comboCount + ".");
        			coins /= comboCount;
        		}
        		sb.append("" + coins);
        		drawNumber(mGraphics, sb.toString(), labelX, labelY, Graphics.HCENTER | Graphics.VCENTER);
        		mGraphics.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
        		// Sparkles run only for the first 10 rendered frames of the result. Each sparkle
        		// is visible while the counter is within 4 below its lifetime value, and it drifts
        		// down 2 pixels per frame.
        		if (sparkleTimer < 10) {
        			sparkleTimer++;
        			for( int j = 0; j < sparkles.length; j++ ) {
        				if (sparkles[j][2] > sparkleTimer && sparkles[j][2]-4 < sparkleTimer) {
        					mGraphics.drawImage( (Image) SpongeBob.getResource( 24 ), sparkles[j][0], sparkles[j][1] + 2 * sparkleTimer, Graphics.TOP | Graphics.LEFT);
        				}
        			}
        		}
        	} else {
        		mGraphics.setColor(16777215);
        		mGraphics.fillRect(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
        	}
        } else if (!gameOver) {
        	// elapsedTicks / 500 % 2 alternates every 500 ticks, which gives the shared blink rate
        	// used for the icon, the brackets and the message.
        	if (alertState==2 && elapsedTicks / 500 %2 == 0) {
        		mGraphics.drawImage(coinIcon,frameX,frameY, Graphics.TOP | Graphics.LEFT);
        	}
         	if (blinkTimer <=0 || (blinkTimer>0 && elapsedTicks / 500 %2 == 0)) {
        		int frameRight = frameX+64;
        		int frameBottom = frameY+64;
        		if (alertState!=0) {
        			mGraphics.setColor(5636351);
        			mGraphics.drawRect(frameX+12,frameY+20,40,24);
        		}
        		mGraphics.setColor(5636351);
        		mGraphics.drawLine(frameX,frameY,frameX+16,frameY);
        		mGraphics.drawLine(frameX,frameY,frameX,frameY+16);
        		mGraphics.drawLine(frameRight,frameY,frameRight-16,frameY);
        		mGraphics.drawLine(frameRight,frameY,frameRight,frameY+16);
        		mGraphics.drawLine(frameX,frameBottom,frameX+16,frameBottom);
        		mGraphics.drawLine(frameX,frameBottom,frameX,frameBottom-16);
        		mGraphics.drawLine(frameRight,frameBottom,frameRight-16,frameBottom);
        		mGraphics.drawLine(frameRight,frameBottom,frameRight,frameBottom-16);
         		mGraphics.drawRect(frameX+24,frameY+24,16,16);
        	}
        	if (bonusActive) {
        		int bannerHalfHeight = bannerImage.getHeight() >> 1;
        		int bannerX = frameX+32-(bannerImage.getWidth() >> 1);
        		int bannerY = frameY+64+bannerHalfHeight;
        		if (bonusTimer / 500 % 2 == 1) {
        			mGraphics.setClip(bannerX+6,bannerY,bannerImage.getWidth()-6, bannerImage.getHeight());
        		}
        		mGraphics.drawImage(bannerImage,bannerX,bannerY, Graphics.TOP | Graphics.LEFT);
        		mGraphics.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
        		mGraphics.setColor(77697);
        		mGraphics.fillRoundRect(bannerX+18,bannerY+2,(36 * bonusTimer / 2000), 4, 0, 0 );
        		// The HUD coin count rises linearly while the bonus runs; at bonusTimer 1000 with
        		// 200 round coins it shows 100 more than the bank.
        		displayCoins = totalCoins + (roundCoins * bonusTimer / 2000);
        	}
        }
        int hudY = digitSheet.getHeight() >> 1;
        int secondsLeft = fuel / 1000;
        int meterWidth = meterImage.getWidth() >> 1;
        int meterHeight = meterImage.getHeight();
        int meterX = meterWidth >> 1;
        mGraphics.setClip(meterX, hudY, meterWidth, meterHeight);
        mGraphics.drawImage(meterImage,meterX, hudY, Graphics.TOP | Graphics.LEFT);
        // The meter image holds two frames side by side. The left frame is drawn whole, then the
        // right frame is drawn from fillTop down as the fill. Height 40 with fuel 25000 gives 10
        // filled pixels, so fillTop is top + 30. Below 10000 fuel, the meter shows full on every other
        // 500 units.
        int fillTop = hudY + meterHeight - fuel * meterHeight / 100000;
        if (secondsLeft < 10 && elapsedTicks / 500 % 2 == 0) {
       	 fillTop = hudY;
        }
        mGraphics.setClip(meterX, fillTop, meterWidth, meterHeight);
        mGraphics.drawImage(meterImage,meterX-meterWidth, hudY, Graphics.TOP | Graphics.LEFT);
        mGraphics.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
        mGraphics.drawImage(coinIcon,meterWidth+meterWidth+meterWidth,hudY, Graphics.TOP | Graphics.LEFT);
        // In modes 2 and 3 the step counter always shows the level's target as done, because
        // objectives are not tracked there.
        int stepsDone = ((gameMode == 0 || gameMode == 1) ? stepIndex : stepTargets[SpongeBob.getCurrentLevel()]);
        drawNumber( mGraphics, "" + stepsDone + "/" + stepTargets[SpongeBob.getCurrentLevel()], meterWidth*3+coinIcon.getWidth()*2+4, hudY+(coinIcon.getHeight()>>1), Graphics.VCENTER | Graphics.LEFT);
        drawNumber( mGraphics, "" + displayCoins, GameMIDlet.screenWidth-(meterWidth>>1), hudY, Graphics.TOP | Graphics.RIGHT );
        if ((blinkTimer <= 0 || (blinkTimer>0 && elapsedTicks / 500 %2 == 0)) && !endPhase) {
            mGraphics.drawImage(lifeIcon,5,GameMIDlet.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            // Attempts left are the base three plus bonuses, less those used by the action key.
            drawNumber( mGraphics, "" + (getAttemptsLeft() - attemptsUsed), (5 + lifeIcon.getWidth() + 8), GameMIDlet.screenHeight - 5 - (lifeIcon.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (messageTimer > 0 && elapsedTicks / 500 %2 == 0 && messageLines != null) {
       	 int gap = font.getHeight() >> 2;
       	 mGraphics.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
       	 mGraphics.setFont(font);
       	 // The block of lines is centred vertically, with gaps of a quarter line height between
       	 // lines, and each line is centred horizontally and drawn twice, offset by one pixel, for
       	 // a shadow.
       	 int lineY = GameMIDlet.screenHeight - ( font.getHeight() * messageLines.length + gap * ( messageLines.length - 1 ) ) >> 1;
       	 for( int j = 0; j < messageLines.length; j++ ) {
       		 int lineX = GameMIDlet.screenWidth - font.stringWidth( messageLines[ j ] ) >> 1;
       		 mGraphics.setColor(77697);
       		 mGraphics.drawString(messageLines[j],lineX+1,lineY+1, Graphics.TOP | Graphics.LEFT);
       		 mGraphics.setColor(16250624);
       		 mGraphics.drawString(messageLines[j],lineX,lineY, Graphics.TOP | Graphics.LEFT);
       		 lineY += font.getHeight() + gap;
       	 }
        }
     }

    /**
     * Fills the sky, then draws the background and ground rows as tiles repeated across the
     * screen. screenOffsetX and screenOffsetY are 0 in play and move the whole picture in
     * drawReplay.
     */
    private void drawBackground(Graphics gr) {
    	 int groundW = groundTile.getWidth();
    	 int bgW = bgTile.getWidth();
    	 int groundH = groundTile.getHeight();
    	 int bgH = bgTile.getHeight();
    	 // The modulus starts the first tile partly off the left edge; with a 32-pixel tile and
    	 // camX 70 it starts at -6.
    	 int groundX = -(camX%groundW);
    	 int bgX = -(bgOffsetX%bgW);
    	 // The ground row's bottom edge sits at the bottom of the level in screen space, and the
    	 // background row sits directly above it.
    	 int groundY = levelHeight-camY;
    	 int bgY = groundY-groundH;
    	 int top = groundY-groundH-bgH;
    	 gr.setColor(skyBottomColor);
    	 gr.fillRect(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
    	 int bottom = -camY+screenOffsetY;
    	 // sky gradient in four bands
    	 for( int band = 0; band < 4; band++ ) {
    		 int bandTop = top+band*((bottom-top)/4);
    		 int bandBottom = top+(band+1)*((bottom-top)/4);
    		 // Each colour channel is interpolated separately under its own mask, so carries
    		 // cannot spill into the next channel. Band n is n/4 of the way from the top colour
    		 // to the bottom one; a channel going from 0 to 200 is 100 in band 2.
    		 gr.setColor((skyTopColor&255)+band*(((skyBottomColor&255)-(skyTopColor&255))/4)&255|(skyTopColor&65280)+band*(((skyBottomColor&65280)-(skyTopColor&65280))/4)&65280|(skyTopColor&16711680)+band*(((skyBottomColor&16711680)-(skyTopColor&16711680))/4)&16711680);
    		 gr.fillRect(0,bandTop,GameMIDlet.screenWidth,bandTop-bandBottom);
    	 }
    	 while(bgX<GameMIDlet.screenWidth) {
    		 // Tiles are placed by their bottom edge. The background
    		 // row sits on top of the ground row.
    		 gr.drawImage(bgTile,bgX+screenOffsetX,bgY+screenOffsetY, Graphics.BOTTOM | Graphics.LEFT);
    		 bgX+=bgW;
    	 }
    	 gr.setColor(skyTopColor);
    	 gr.fillRect(0,bgY+screenOffsetY,GameMIDlet.screenWidth,GameMIDlet.screenHeight-bgY+screenOffsetY);
    	 while(groundX<GameMIDlet.screenWidth) {
    		 gr.drawImage(groundTile,groundX+screenOffsetX,groundY+screenOffsetY, Graphics.BOTTOM | Graphics.LEFT);
    		 groundX+=groundW;
    	 }
     }

    /**
     * Draws one map object from its def row, using the column-2 height as its bottom edge, and
     * skips it when its cached size rectangle lies fully off screen.
     */
    private void drawObject(int[] arr, Graphics gr) {
    	int objX = arr[1];
    	// Objects near the start of the level are moved one level width ahead when the camera is
    	// near the end, so they appear across the wrap seam.
    	if (camX > levelWidth - GameMIDlet.screenWidth && objX < GameMIDlet.screenWidth) {
    		objX+=levelWidth;
    	}
    	int screenX = objX-camX;
    	int screenY = levelHeight-arr[2]-camY;
    	int type = arr[0];
    	if (screenX + objectSizes[type*2+0] > 0 && screenX < GameMIDlet.screenWidth && screenY > 0 && screenY-objectSizes[type*2+1] < GameMIDlet.screenHeight) {
    		gr.drawImage(objectImages[type],screenX+screenOffsetX,screenY+screenOffsetY, Graphics.BOTTOM | Graphics.LEFT);
    	}
     }

     /**
      * Draws one enemy-layer object, which scrolls by enemyOffsetX and wraps at scrollWidth
      * instead of the level width. The two ground-height terms cancel, leaving the bottom edge at
      * levelHeight - camY - height.
      */
     private void drawEnemy(int[] arr, Graphics gr) {
    	int groundHeight = groundTile.getHeight();
    	int y = levelHeight-camY-groundHeight;
    	int x = arr[1];
    	if (enemyOffsetX > scrollWidth-GameMIDlet.screenWidth && x < GameMIDlet.screenWidth) {
    		x+=scrollWidth;
    	}
    	x-=enemyOffsetX;
    	y += -arr[2]+groundHeight;
    	if (isOnScreen(x,y,enemyImages[arr[0]].getWidth(),enemyImages[arr[0]].getHeight(),true)) {
    		gr.drawImage(enemyImages[arr[0]],x+screenOffsetX,y+screenOffsetY, Graphics.BOTTOM | Graphics.LEFT);
    	}
    }

     // draws text from the digit sheet; glyphs start at '.' and are 12 to a row
     private void drawNumber(Graphics mGraphics, String base, int x, int y, int anchor) {
    	char[] arrayStr = base.toCharArray();
    	int glyphWidth = digitSheet.getWidth()/12;
    	int glyphHeight = digitSheet.getHeight();
    	int offsetX = arrayStr.length*glyphWidth >> 1;
    	int offsetY = glyphHeight >> 1;
    	// TOP | RIGHT right-aligns the text below y; any other anchor centres it on (x,
    	// y).
    	if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
    		offsetX = arrayStr.length*glyphWidth;
    		offsetY = 0;
    	}
    	int clipX = mGraphics.getClipX();
    	int clipY = mGraphics.getClipY();
    	int clipWidth = mGraphics.getClipWidth();
    	int clipHeight = mGraphics.getClipHeight();
    	for( int j = 0; j<arrayStr.length; j++ ) {
    		mGraphics.clipRect(x-offsetX+j*glyphWidth,y-offsetY,glyphWidth,glyphHeight);
    		// The sheet is shifted so that glyph (char - 46) lands in slot j, and the clip shows
    		// only that slot; '0' is glyph 2. The saved clip is restored after each glyph.
    		mGraphics.drawImage(digitSheet,x-offsetX-(arrayStr[j]-46-j)*glyphWidth,y-offsetY, Graphics.TOP | Graphics.LEFT);
    		mGraphics.setClip(clipX,clipY,clipWidth,clipHeight);
    	}
    }

     /**
      * With flag true, y is the bottom edge (for images anchored at the bottom); otherwise it is
      * the top edge.
      */
     private boolean isOnScreen(int x, int y, int w, int h, boolean flag) {
    	 if (flag) {
    		if (x+w>0 && x<GameMIDlet.screenWidth && y>0 && y-h<GameMIDlet.screenHeight) {
    			return true;
    		}
    		return false;
    	 }
    	 if (x+w>0 && x<GameMIDlet.screenWidth && y+h>0 && y<GameMIDlet.screenHeight) {
    		 return true;
    	 }
    	 return false;
     }
     
     /**
      * info holds the banked coins, the result code (1 complete, 0 progressed, 2 neither), the
      * capture mask, and the end-phase flag at stateSlot. Rows 1 and 2 are the best and end
      * snapshots, each flattened as the 12-int header followed by 7 ints per captured sprite, or
      * null when not available.
      */
     public final int[][] exportState(boolean phase) {
    	 int[] info = new int[4];
    	 info[0]=totalCoins;
    	 info[2]=collectedMask;
    	 if (levelComplete) {
    		 info[1]=1;
    	 } else if (progressed) {
    		 info[1]=0;
    	 } else {
    		 info[1]=2;
    	 }
    	 if (endPhase) {
    		 info[stateSlot]=1;
    	 } else {
    		 info[stateSlot]=0;
    	 }
    	 int[][] ints = new int[3][];
    	 ints[0]=info;
    	 // The best snapshot is exported only after game over or when phase is true, and only if a
    	 // capture has been recorded.
    	 if (!gameOver && !phase || bestSpawns == null) {
    		 ints[1]=null;
    	 } else {
    		 int i2 = bestSpawns.length;
    		 int[] arr = new int[bestSnapshot.length+i2*7];
    		 for( int j = 0; j < bestSnapshot.length; j++ ) {
    			 arr[j] = bestSnapshot[j];
    		 }
    		 int pos = 0;
    		 for( int j = 0; j < i2; j++ ) {
    			 for( int j2 = 0; j2 < 7; j2++ ) {
    				 arr[bestSnapshot.length+pos] = bestSpawns[j][j2];
    				 pos++;
    			 }
    		 }
    		 ints[1]=arr;
    	 }
    	 if (levelComplete && (gameOver || phase) && endSpawns != null) {
    		 int size = endSpawns.length;
    		 int[] arr = new int[endSnapshot.length+size*7];
    		 for( int j = 0; j < endSnapshot.length; j++ ) {
    			 arr[j] = endSnapshot[j];
    		 }
    		 int pos = 0;
    		 for( int j = 0; j < size; j++ ) {
    			 for( int j2 = 0; j2 < 7; j2++ ) {
    				 arr[endSnapshot.length+pos]=endSpawns[j][j2];
    				 pos++;
    			 }
    		 }
    		 ints[2]=arr;
    	 } else {
    		 ints[2]=null;
    	 }
    	 return ints;
     }

    /**
     * Draws a snapshot from exportState as a 64x64 preview centred on (x, y). It saves the camera
     * fields, applies the snapshot's values, and places the frame's top-left at the preview corner
     * through screenOffsetX and screenOffsetY. It then puts the captured sprites at their recorded
     * positions, draws, and restores the saved fields. flag adds the label strip with the coin
     * count.
     */
    public final void drawReplay( int[] arr, int x, int y, Graphics gr, boolean flag ) {
    	int labelHeight = 0;
    	if (flag) {
    		labelHeight=frameExtra;
    	}
    	int h2 = 64+frameBorder+labelHeight;
    	int i3 = gr.getClipX();
    	int i4 = gr.getClipY();
    	int i5 = gr.getClipWidth();
    	int i6 = gr.getClipHeight();
    	previewX = x-32;
    	previewY = y-(h2>>1);
    	int i7 = camX;
    	int i8 = camY;
    	int i9 = bgOffsetX;
    	int i10 = extraX;
    	int i11 = extraY;
    	int i12 = enemyOffsetX;
    	camX = arr[0];
    	camY = arr[1];
    	bgOffsetX = arr[2];
    	extraX = arr[3];
    	extraY = arr[4];
    	enemyOffsetX = arr[5];
    	screenOffsetX = previewX-arr[6];
    	screenOffsetY = previewY-arr[7]+frameBorder;
    	bestCoins = arr[8];
    	gr.clipRect(previewX,previewY+frameBorder,64,64);
    	
     	// The sprite count is derived from the array length after the 12-int header; each 7-int
     	// row's second value is the sprite index and its fourth and fifth are the recorded
     	// position.
     	int i13 = (arr.length-12)/7;
     	Creature[] spArray = new Creature[i13];
     	for( int i = 0; i < i13; i++ ) {
     		int i15 = arr[12+i*7+1];
     		int i16 = arr[12+i*7+3];
     		int i17 = arr[12+i*7+4];
     		sprites[i15].posX = i16;
     		sprites[i15].posY = i17;
     		spArray[i]=sprites[i15];
     	}
     	// The sort runs again because the sprites were just moved, and the depth order has to
     	// match their recorded positions.
     	sortRenderables(drawables);
     	drawBackground(gr);
     	for( int i = 0; i < drawables.length; i++ ) {
     		if (drawables[i] instanceof Creature) {
     			// Only sprites listed in the snapshot are drawn, using their recorded position,
     			// frame and phase; other sprites are left out of the preview.
     			for( int j = 0; j < i13; j++ ) {
     				if (drawables[i].equals(spArray[j])) {
     					int i18 = arr[12+j*7+3];
     					int i19 = arr[12+j*7+4];
     					int i20 = arr[12+j*7+5];
     					int i21 = arr[12+j*7+6];
     					((Creature)drawables[i]).draw(gr,camX,camY,i18,i19,i20,i21,screenOffsetX,screenOffsetY);
     				}
     			}
     		} else {
     			MapObject mapObject = (MapObject) drawables[i];
     			if (mapObject.kind == 1) {
     				drawObject(objectDefs[mapObject.index],gr);
     			} else {
     				drawEnemy(enemyDefs[mapObject.index],gr);
     			}
     		}
     	}
     	int left = previewX;
     	int top = previewY;
     	int i14 = left-frameBorder;
     	int i15 = left+64;
     	int i16 = top;
     	int i17 = top+64+frameBorder;
     	gr.setColor(16777215);
     	// The caller's clip is restored before the border, so the white frame can extend outside
     	// the 64x64 preview area.
     	gr.setClip(i3,i4,i5,i6);
     	gr.fillRect(i14,i16,64+2*frameBorder,frameBorder);
     	gr.fillRect(i14,i16,frameBorder,64+2*frameBorder+labelHeight);
     	gr.fillRect(i15,i16,frameBorder,64+2*frameBorder+labelHeight);
     	gr.fillRect(i14,i17,64+2*frameBorder,frameBorder+labelHeight);
     	
     	if (flag) {
     		int labelX = i14+32;
     		int labelY = i17+(frameBorder+labelHeight>>1);
     		drawNumber(gr,""+bestCoins,labelX,labelY, Graphics.HCENTER | Graphics.VCENTER);
     	}
        // The live camera state is put back and the screen offsets reset to 0, which normal
        // rendering assumes.
        camX = i7;
        camY = i8;
        bgOffsetX = i9;
        extraX = i10;
        extraY = i11;
        enemyOffsetX = i12;
        screenOffsetX = 0;
        screenOffsetY = 0;
    }

    public final void clearProgress() {
    	progressed=false;
    }

    public final int getAttemptsLeft() {
    	// Three attempts plus one for each odd milestone crossing, and for every crossing once the
    	// time bonus has run out.
    	return 3+bonusAttempts;
    }
    
    /**
     * Every press clears all direction flags first, so only the latest direction or diagonal is
     * held. Key 5 starts a capture unless one is running or the tally is on; key 7 spends an
     * attempt to stir nearby sprites; key 8 banks the round and empties the fuel, which ends the
     * game on the next update.
     */
    public final void onKeyDown(int keyCode) {
    	if (!gameOver) {
    		moveDown=false;
    		moveLeft=false;
    		moveRight=false;
    		moveUp=false;
    		switch( keyCode ) {
                case 0x00:
                	moveUp=true;
                    return;
                case 0x01:
                	moveDown=true;
                    return;
                case 0x02:
                	moveLeft=true;
                    return;
                case 0x03:
                	moveRight=true;
                    return;
                case 0x05:
                	if (!endPhase && !bonusActive) {
                		endPhase=true;
                		endSetupDone=false;
                		roundCoins = 0;
                		comboCount = 0;
                		sparkleTimer = 0;
                		idleTimer=0;
                		summaryReady=true;
                	}
                    return;
                case 0x07:
                    // The attempt is counted only outside the unlimited and training settings, but
                    // the action and flash happen either way.
                    if (getAttemptsLeft()-attemptsUsed>0) {
                    	if (!SpongeBob.unlimitedAttempts && !SpongeBob.trainingMode) {
                    		attemptsUsed++;
                    	}
                    	actionPending=true;
                    	flashWhite=true;
                    }
                    break;
                case 0x08:
                	if (!endPhase) {
                		totalCoins+=roundCoins;
                		displayCoins=totalCoins;
                		roundCoins=0;
                		fuel=0;
                	}
                    return;
                default:
                    break;
            }
    		switch( keyCode ) {
                case 0x09:
                	moveRight=true;
                	moveUp=true;
                    return;
                case 0x0A:
                	moveRight=true;
                	moveDown=true;
                    return;
                case 0x0B:
                	moveLeft=true;
                	moveUp=true;
                    return;
                case 0x0C:
                	moveLeft=true;
                	moveDown=true;
                    break;
                default:
                    break;
            }
    	}
    }
    
    /**
     * All four flags are cleared before the switch, so releasing any key stops all movement; the
     * cases below only clear flags again.
     */
    public final void onKeyUp(int keyCode) {
    	moveDown=false;
    	moveLeft=false;
    	moveRight=false;
    	moveUp=false;
        if (!gameOver) {
            switch( keyCode ) {
                case 0x00:
                	moveUp=false;
                	return;
                case 0x01:
                	moveDown=false;
                    return;
                case 0x02:
                	moveLeft=false;
                    return;
                case 0x03:
                	moveRight=false;
                    return;
                case 0x09:
                	moveRight=false;
                	moveUp=false;
                    return;
                case 0x0A:
                	moveRight=false;
                	moveDown=false;
                    return;
                case 0x0B:
                	moveLeft=false;
                	moveUp=false;
                    return;
                case 0x0C:
                	moveLeft=false;
                	moveUp=false;
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Clears input with no key code, and unlike onKeyUp it works after game over.
     */
    public final void releaseAll() {
    	moveUp=false;
    	moveDown=false;
    	moveLeft=false;
    	moveRight=false;
    }

    // shell sort by depth keys, keeping each entry's stored index in sync
    private static void sortRenderables( Renderable[] arr ) {
        // Gaps halve from half the length down to 1, and the final gap-1 pass is an insertion
        // sort. Entries end in ascending order of pixel y, then y, then pixel x, so later entries
        // are drawn over earlier ones.
        for( int gap = arr.length >> 1; gap > 0; gap = gap == 2 ? 1 : gap >> 1 ) {
            for( int i = gap; i < arr.length; i++ ) {
                for( int j = i; j >= gap && (arr[j - gap].getPixelY() > arr[j].getPixelY() || arr[j - gap].getPixelY() == arr[j].getPixelY() && arr[j - gap].getY() > arr[j].getY() || arr[j - gap].getPixelY() == arr[j].getPixelY() && arr[j - gap].getY() == arr[j].getY() && arr[j - gap].getPixelX() > arr[j].getPixelX()); j -= gap ) {
                    Renderable tmp = arr[j];
                    arr[j] = arr[j - gap];
                    arr[ j ].setSelfIndex(j);
                    arr[j - gap] = tmp;
                    arr[ j - gap ].setSelfIndex(j - gap);
                }
            }
        }
    }
}
