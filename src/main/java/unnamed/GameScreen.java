/*
 * Runs one play session of a tile-map game. Each constructor shows the loading state 81 and starts
 * a worker thread, and run() rebuilds the map, the actors and the player from a save, a fresh
 * start or a map change. In play, updateGame looks at the spot in front of the player, then either
 * opens a portal event or follows a map trigger. Event scripts run in state 98, and state 97 moves
 * on to the next script of events or back to play. Actors built by loadMap or createSprite join
 * sprites, the update list, while objects is the y-sorted draw list. The static flag, visitedFlag
 * and itemIds arrays record collected events, removed spawns and item states, and setState(76)
 * copies them into a SaveData.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import peltevel.PayHandler;
import peltevel.PayManager;

/**
 * Runs gameplay as a state machine on gameState: update, paint and keyPressed each dispatch on it.
 * Map and save loading run on a fresh thread through run(), and action picks the branch. Much of
 * the state is static and shared until cleanup() resets it.
 */
public final class GameScreen extends Game implements Runnable {
  /**
   * Created from mapId when key 0 is pressed in play, painted in state 66 and dropped when -7
   * closes that state.
   */
  private ShopScreen mapView;
  /**
   * Counts paints after an ending page has fully typed out in state 68; at 50 it turns the page
   * or, after the last page, moves to state 67.
   */
  private int endTimer;
  private Image endImage;
  /**
   * Loading progress, drawn in state 81 as a bar loadStage * 6 px wide. loadMap steps it through
   * 20 to 24, then up to 30 while reading actors, and ends at 40, a 240 px bar. It is static, so
   * every GameScreen shares it.
   */
  private static int loadStage;
  /**
   * Overlay alpha for the game-over fade in state 72, raised by 10 per update and capped at 255.
   * From 0 it reaches 250 on the 25th update; on the 26th it is clamped to 255, which switches to
   * state 71.
   */
  private int fadeAlpha;
  /**
   * Updates spent in state 71; when it reaches 15 the state becomes 62, the revive offer.
   */
  private int waitTimer;
  /**
   * Selects the mapInfo_<mapId>.dat resource read by loadMap, and is stored in SaveData as a byte.
   */
  private int mapId = 2;
  private String mapName = "";
  /**
   * First byte of the map info, forced to 0 when the second byte is nonzero, then passed to
   * TileMap.
   */
  private static int mapFlag = 1;
  /**
   * In updateGame this holds the pixel coordinates of the probed point. It then holds the
   * trigger's target tile, which run's "change" branch multiplies by tileSize. cleanup resets both
   * to -1.
   */
  private static short targetX = -1;
  private static short targetY;
  /**
   * The player actor, static so other classes can reach it; each "load" or "new" run replaces it.
   */
  public static Player2 player2 = null;
  /**
   * Set when createSprite builds a type 7 actor, so it names the last one created that way; type 7
   * actors read by loadMap are not stored here.
   */
  public BossEnemy boss = null;
  /**
   * Draw list for drawScene, kept ordered by center y through addSortedSprite; only actors passed
   * to that method are drawn.
   */
  private static Vector objects;
  /**
   * Update list walked by updateGame each play frame; loadMap and createSprite add actors only
   * here.
   */
  private static Vector sprites;
  public static TileMap map = null;
  /**
   * Current state code read by update, paint and keyPressed; it is static, so setPendingEvent and
   * openMenu can change it without an instance.
   */
  public static byte gameState = 4;
  public static Image selectArrowImage;
  /**
   * Map exits read by loadMap, matched by tile in hasEventAt and hasTriggerExact, and used to
   * choose the new map when triggerAhead fires.
   */
  private Vector trigger;
  /**
   * Tiles that carry an event Skill, read by loadMap and matched against the probed tile.
   */
  private Vector portal;
  /**
   * One byte per event id, set to 1 once that event is collected; isCollected reads it and
   * removeUnused sets it, so ids must stay below 256. The "load" branch takes the saved array by
   * reference, and cleanup replaces it with a zeroed one.
   */
  public static byte[] flag = new byte[256];
  public static Image[] tileImage;
  /**
   * Effects drawn by drawScene after the map and before the actors.
   */
  public static Vector effects;
  /**
   * Scripts of the event now running, stepped through by eventIndex in states 97 and 98.
   */
  private Vector events;
  public int eventIndex;
  /**
   * The running script; its owner is set to this screen before start, so the script can call back
   * into it.
   */
  private EventScript script;
  private Image smallItemsImage;
  private Image uiTopImage;
  private Image uiBarImage;
  private Image uiFrameImage;
  private Image bagMenuImage;
  private Image numberImage;
  private Image selectedMarkImage;
  private Image dangerImage;
  public static Image tipImage;
  /**
   * Bag cursor from 0 to 14 over five columns and three rows; keyPressed wraps it at the grid
   * edges in state 95.
   */
  private int selectedIndex;
  /**
   * Name and description of the item under the cursor, or null for an empty slot; drawBagMenu
   * types it out.
   */
  private String selectedInfo;
  private Image dialogImage;
  /**
   * Prompt of the confirm dialog shown in states 92 to 94, built from a verb and the item name.
   */
  private String dialogText;
  public static Image cursorImage;
  /**
   * Choice in the confirm dialog: key -3 sets yes and -4 sets no, and entering state 93 or 94
   * resets it to no.
   */
  private boolean confirmYes;
  /**
   * Selects the branch of run(): "load", "new", "change" or "eventChangeMap". It must be set
   * before each thread is started.
   */
  private String action;
  private static Image gameOverImage;
  /**
   * Spawn values passed to TileMap; after "eventChangeMap" the camera is moved to them.
   */
  private short spawnX;
  private short spawnY;
  /**
   * One byte per spawnId; a nonzero entry keeps loadMap from adding that actor, so ids must stay
   * below 256.
   */
  public static byte[] visitedFlag = new byte[256];
  /**
   * Projectiles, drawn above the actors in drawScene.
   */
  public static Vector extras = new Vector();
  private static Image fogImage;
  private static Image fogImage2;
  public static Image fiveImage;
  /**
   * When set, drawScene blacks out everything outside a window around the player and draws
   * fogImage over that window.
   */
  private static boolean fogEnabled;
  /**
   * Makes drawScene show fogImage2 instead of fogImage for four paints; the flag then clears
   * itself.
   */
  public static boolean fogFlash;
  private static int fogTimer;
  private Image gunImage;
  /**
   * Event queued by the static setPendingEvent; the next update in state 79 opens it.
   */
  private static Skill pendingEvent;
  /**
   * World position of the aim marker; drawScene subtracts the camera offset before drawing it.
   */
  public static int shootX;
  public static int shootY;
  public boolean eventRunning;
  public static Image bulletImage;
  /**
   * One byte per item id. loadMap gives any actor with a nonzero itemId this value, both as its
   * state and as its single userData byte.
   */
  public static byte[] itemIds = new byte[50];
  /**
   * Save panel built by setState(76) and shown in that state.
   */
  private SaveScreen statusPanel;
  private SaveData saveData;
  /**
   * Tutorial switches, where 1 means the tutorial event is still due. keyPressed clears
   * fireTutorial and aimTutorial as it loads events 23 and 24. These and the progress bytes travel
   * through SaveData, and "new" sets them all to 1.
   */
  private static byte fireTutorial = 1;
  private static byte aimTutorial = 1;
  public static byte hitTutorial = 1;
  public static byte progressB = 1;
  private static byte progressC = 1;
  private static byte progressD = 1;
  /**
   * Pause menu, created by openMenu or setState(73) and dropped when its command is 0.
   */
  private static MainMenu menuScreen;
  private boolean showingHint;
  /**
   * Paints the hint has been on screen; paint removes the hint at 20.
   */
  private int hintTimer;
  private String hintText;
  private Image hintImage;
  /**
   * While set, drawScene flashes dangerImage on 3 of every 9 paints.
   */
  private boolean flashing;
  private int flashTimer;
  /**
   * While set, the player takes onHit(10, 0, 0, 0) once every autoAttackInterval updates.
   */
  private boolean autoAttack;
  private int autoAttackTimer;
  private int autoAttackInterval;
  /**
   * Star-key presses since the bag opened; setState(95) resets it.
   */
  private int useCounter;
  /**
   * Shows the boss health bar at the bottom of drawScene; showBossBar loads its two images and
   * hideBossBar releases them.
   */
  private static boolean bossBarVisible;
  private static Image bossHPBarImage;
  private static Image bossHPImage;
  /**
   * Quit dialog of state 64; update reads its result each frame.
   */
  private Dialog dialogScreen;
  /**
   * Id of the last event started by loadEvent. If it is 3 when the menu closes with command 0,
   * music "4" starts.
   */
  private int eventId;
  /**
   * Set by a probe in updateGame and acted on in the following update.
   */
  private boolean triggerAhead;
  private boolean eventAhead;
  /**
   * startTime is fixed when the instance is created and frameTime is refreshed on each update, so
   * the 30 s limit counts from the creation of this screen.
   */
  private long frameTime = System.currentTimeMillis();
  private long startTime = System.currentTimeMillis();
  /**
   * Up to five text lines, drawn 20 px apart over the black screen of state 0.
   */
  private static String[] messageLines = new String[5];
  /**
   * Screen-sized image made with the instance; each constructor fetches its Graphics.
   */
  private Image bufferImage = Image.createImage(screenWidth, screenHeight);
  /**
   * State to restore when the menu closes with command 0. openMenu leaves it unchanged while the
   * menu is already open.
   */
  private static byte returnState;
  
  /**
   * Turns on the boss bar and loads its frame and fill images; drawScene draws the fill
   * Sentry.barWidth px wide inside the frame.
   */
  public static void showBossBar() {
    bossBarVisible = true;
    bossHPBarImage = Game.loadImage("bossHPBar");
    bossHPImage = Game.loadImage("bossHP");
  }
  
  /**
   * Hides the bar and drops both images; cleanup calls it too.
   */
  public static void hideBossBar() {
    bossBarVisible = false;
    bossHPBarImage = null;
    bossHPImage = null;
  }
  
  /**
   * The timer restarts, so the first hit lands interval updates after the call. With interval 30,
   * the player is hit on the 30th play update and every 30th update after that.
   */
  public final void setAutoAttack(boolean b, int interval) {
    autoAttackInterval = interval;
    autoAttackTimer = 0;
    autoAttack = b;
  }
  
  /**
   * Restarting the timer makes a new flash begin with the overlay visible.
   */
  public final void setFlashing(boolean b) {
    flashing = b;
    flashTimer = 0;
  }
  
  /**
   * Loads the hint frame and shows the text over the current state for 20 paints.
   */
  private void showHint(String text) {
    hintImage = Game.loadImage("dailog2");
    hintText = text;
    hintTimer = 0;
    showingHint = true;
  }
  
  /**
   * Runs on the worker thread started by a constructor, by startEventMap or by a trigger, with
   * action already set. Every branch finishes by setting the state that update and paint resume
   * from.
   */
  public final void run() {
    if (action.equals("load")) {
      // State 81 paints loadStage, so the bar restarts at 18 px while the map is rebuilt.
      loadStage = 3;
      extras = new Vector();
      effects = new Vector();
      loadUiImages();
      tileImage = new Image[50];
      objects = new Vector();
      sprites = new Vector();
      // These arrays are taken by reference from the save, not copied.
      flag = saveData.flags;
      visitedFlag = saveData.visitedFlags;
      itemIds = saveData.itemStates;
      mapId = saveData.mapId;
      player2 = new Player2(saveData.posX, saveData.posY, (byte) 18, (byte) 54, saveData.hp, saveData.facing, saveData.ownedItemIds, saveData.currentItemId);
      player2.target = null;
      // Counts and rounds are restored by item index, so the save's arrays need an entry for every
      // item the Player2 constructor created.
      for (int i = 0; i < player2.getItems().size(); i++) {
        player2.getItemAt(i).quantity = saveData.itemCounts[i];
        player2.getItemAt(i).durability = (short) saveData.itemRounds[i];
      }
      // The player is added after loadMap, so it comes last in sprites and takes its place in
      // objects by its center y.
      loadMap();
      sprites.addElement(player2);
      addSortedSprite(player2);
      // The camera is restored after loadMap, so the saved view replaces any placement made by the
      // new TileMap.
      TileMap.setCameraX(saveData.cameraX);
      TileMap.setCameraY(saveData.cameraY);
      setFog(saveData.fogEnabled);
      fireTutorial = saveData.fireTutorial;
      aimTutorial = saveData.aimTutorial;
      hitTutorial = saveData.hitTutorial;
      progressB = saveData.progressB;
      progressC = saveData.progressC;
      progressD = saveData.progressD;
      // Drops the save so it is not held for the rest of the session.
      saveData = null;
      // setState(96) clears the player's move target and userData and makes it visible.
      setState((byte) 96);
    }
    
    else if (action.equals("eventChangeMap")) {
        try {
          loadStage = 3;
          extras.removeAllElements();
          extras = new Vector();
          player2.resetAim();
          player2.target = null;
          effects.removeAllElements();
          effects = new Vector();
          for(int i=0;i<tileImage.length;i++)
          {tileImage[i]=null;}
          tileImage = new Image[50];
          // Old actors release their resources before both lists are replaced.
          for(int i=0;i<objects.size();i++)
          {
          ((Actor)objects.elementAt(i)).releaseResources();
          }
          for(int i=0;i<sprites.size();i++)
          {
          ((Actor)sprites.elementAt(i)).releaseResources();
          }
          objects= new Vector();
          sprites= new Vector();
          loadMap();
          // The camera moves to the spawn values given to startEventMap.
          TileMap.setCameraX(spawnX);
          TileMap.setCameraY(spawnY);
          // State 97 makes the next update step to the following script of the event that asked
          // for the change.
          setState((byte) 97);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    
    // The action values are distinct strings, so at most one of these branches runs per thread.
    if (action.equals("new")) {
      try {
        fireTutorial = 1;
        aimTutorial = 1;
        hitTutorial = 1;
        progressB = 1;
        progressC = 1;
        progressD = 1;
        loadStage = 3;
        extras = new Vector();
        effects = new Vector();
        loadUiImages();
        tileImage = new Image[50];
        objects = new Vector();
        sprites = new Vector();
        // Fifteen item slots: ids 1, 2 and 3 are filled and the rest are empty.
        short[] itemList = { 1, 2, 3,
          0, 0, 0, 0, 0, 0, 0, 0, 0,
          0, 0, 0 };
        // The player starts at (0, 0) with hp 100, facing 4 and item 1 in hand; this branch loads
        // no map.
        player2 = new Player2((short) 0, (short) 0, (byte) 18, (byte) 54, (byte) 100, (byte) 4, itemList, (byte) 1);
        player2.target = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Event 1 starts in state 98.
      loadEvent((short) 1);
    }
    
    // Map change through a trigger chosen in updateGame, which has already set mapId, the target
    // tile and state 81.
    if (action.equals("change")) {
      loadStage = 3;
      extras.removeAllElements();
      extras = new Vector();
      effects = new Vector();
      for(int i=0;i<tileImage.length;i++)
      {tileImage[i]=null;}
      tileImage = new Image[50];
      for(int i=0;i<objects.size();i++)
      {
      ((Actor)objects.elementAt(i)).releaseResources();
      }
      for(int i=0;i<sprites.size();i++)
      {
      ((Actor)sprites.elementAt(i)).releaseResources();
      }
      objects= new Vector();
      sprites = new Vector();
      // Trigger targets are in tiles. With a tileSize of 16, tile (10, 15) puts the player at
      // (160, 230).
      player2.x = (short) (targetX * tileSize);
      player2.y = (short) (targetY * tileSize - 10);
      player2.target = null;
      // The spawn tile passes through a byte cast, so only tiles 0 to 127 keep their value.
      spawnX = (byte) targetX;
      spawnY = (byte) targetY;
      // The player enters both lists before loadMap, so it is first in sprites.
      sprites.addElement(player2);
      addSortedSprite(player2);
      loadMap();
      // Play resumes once the new map is built.
      setState((byte) 96);
    }
  }
  
  /**
   * Turns fog on with both images and the flash cleared, or turns it off and drops the images;
   * drawScene reads fogEnabled.
   */
  public static void setFog(boolean b) {
    if (b) {
      fogImage = Game.loadImage("showDom");
      fogImage2 = Game.loadImage("showDom2");
      fogFlash = false;
      fogTimer = 0;
      fogEnabled = true;
      return;
    }
    fogImage = null;
    fogImage2 = null;
    fogEnabled = false;
  }
  
  /**
   * Resumes a saved game: state 81 shows the loading bar while the worker thread runs "load".
   */
  public GameScreen(SaveData d) {
    bufferImage.getGraphics();
    saveData = d;
    gameState = 81;
    loadStage = 3;
    action = "load";
    new Thread(this).start();
  }
  
  /**
   * Starts a new game the same way, through the "new" branch.
   */
  public GameScreen(byte slot) {
    bufferImage.getGraphics();
    gameState = 81;
    loadStage = 3;
    action = "new";
    new Thread(this).start();
  }
  
  /**
   * Reads /event/event_<id>.dat, makes its scripts the current events and starts the first one in
   * state 98. The event must hold at least one script.
   */
  final void loadEvent(short id) {
    eventId = id;
    DataInputStream in = new DataInputStream(
        getClass().getResourceAsStream("/event/event_" + id + ".dat"));
    Skill skill = Skill.load(id, in);
    try {
      // A failing close is printed and ignored, since the Skill is already loaded.
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    events = skill.getScripts();
    eventIndex = 0;
    script = (EventScript) events.elementAt(eventIndex);
    script.owner = this;
    script.start();
    setState((byte) 98);
  }
  
  /**
   * Loads map 3 on the calling thread with a five-slot tile array and no player, so play state
   * 96 is set without handing control to one.
   */
  public GameScreen() {
    bufferImage.getGraphics();
    effects = new Vector();
    loadUiImages();
    tileImage = new Image[5];
    objects = new Vector();
    sprites = new Vector();
    mapId = 3;
    targetX = 10;
    targetY = 15;
    loadMap();
    gameState = 96;
  }
  
  /**
   * x and y go to the player unscaled, unlike the "change" branch, which multiplies tile
   * coordinates by tileSize.
   */
  final void startEventMap(int mapId, short x, short y, short spawnX, short spawnY) {
    // The loading bar restarts from empty, and state 81 holds off play until run() sets state 97.
    loadStage = 0;
    gameState = 81;
    this.mapId = mapId;
    targetX = x;
    targetY = y;
    // The player moves now, before the worker thread loads the new map.
    player2.x = targetX;
    player2.y = targetY;
    this.spawnX = spawnX;
    this.spawnY = spawnY;
    action = "eventChangeMap";
    new Thread(this).start();
  }
  
  /**
   * True only when flag holds exactly 1 for this id.
   */
  private boolean isCollected(short flagId) {
    if (flag[flagId] == 1) {
      return true;
    }
    return false;
  }
  
  /**
   * Applies a script's settings to the player when id is 999, and otherwise to every sprite whose
   * spriteId equals id; the loop goes on past the first match. An hp or control of 0 keeps the
   * current value. mode, type and state are always overwritten, and a null data array leaves the
   * current one in place.
   */
  final void updateSprite(int type, int id, int state, int visible, byte[] spriteData, byte[] userData, int activate,
      int hp, int control, int mode) {
    if (id == 999) {
      Actor ac = player2;
      if (visible == 0) {
        ac.visible = false;
      } else {
        ac.visible = true;
      }
      if (activate == 1) {
        ac.activate();
      }
      if (hp != 0) {
        ac.hp = (short) hp;
      }
      if (control != 0) {
        ac.control = (short) control;
      }
      ac.mode = (byte) mode;
      ac.type = (byte) type;
      ac.setState(state);
      if (spriteData != null) {
        ac.setSpriteData(spriteData);
      }
      if (userData != null) {
        ac.userData = userData;
      }
    } else {
      for (int i = 0; i < sprites.size(); i++) {
        if (((Actor) sprites.elementAt(i)).spriteId == id) {
          Actor ac = (Actor) sprites.elementAt(i);
          if (visible == 0) {
            ac.visible = false;
          } else {
            ac.visible = true;
          }
          if (activate == 1) {
            ac.activate();
          }
          if (hp != 0) {
            ac.hp = (short) hp;
          }
          if (control != 0) {
            ac.control = (short) control;
          }
          ac.mode = (byte) mode;
          ac.type = (byte) type;
          ac.setState(state);
          if (spriteData != null) {
            ac.setSpriteData(spriteData);
          }
          if (userData != null) {
            ac.userData = userData;
          }
        }
      }
    }
  }
  
  /**
   * Builds an actor for an event script, loads its event list and entrance event, positions it,
   * applies the same settings as updateSprite and adds it to sprites. type picks the class, and
   * type 100 reuses the player instead of building a new actor.
   */
  final void createSprite(int type, int id, int x, int y, int mirror, int state, int placement,
      int visible, byte[] spriteData, byte[] userData, int activate, int hp, int control, int mode, String[] eventIds,
      short entranceId, short itemId) {
    Actor ac = null;
    switch (type) {
    case 0:
      ac = new Attacker((short) id);
      break;
    case 1:
      ac = new Monster((short) id);
      // For types 1 and 2 a nonzero mirror flips the image; MonsterB is set through the Monster
      // cast.
      if (mirror == 0) {
        ((Monster) ac).isMirrorImage = false;
        break;
      }
      ((Monster) ac).isMirrorImage = true;
      break;
    case 2:
      ac = new MonsterB((short) id);
      if (mirror == 0) {
        ((Monster) ac).isMirrorImage = false;
        break;
      }
      ((Monster) ac).isMirrorImage = true;
      break;
    case 3:
    case 4:
    case 5:
      ac = new Decor((short) id);
      break;
    case 6:
    case 8:
      ac = new Trap((short) id);
      break;
    case 7:
      // The boss goes into the public boss field as well as into sprites.
      boss = new BossEnemy((short) id);
      ac = boss;
      break;
    case 9:
      ac = new Sentry((short) id);
      break;
    case 10:
      ac = new Turret((short) id);
      break;
    case 11:
      ac = new Crate((short) id);
      break;
    case 12:
      ac = new Door((short) id);
      break;
    case 13:
      ac = new Switch((short) id);
      break;
    case 100:
      // The player is reused and unpaused, then added to sprites again at the end of this method.
      ac = player2;
      player2.paused = false;
      break;
    default:
      break;
    }
    // eventIds holds event ids as decimal strings, and an empty first entry means none. It must have
    // at least one element.
    if (!eventIds[0].equals("")) {
      Vector eventVector = new Vector();
      Skill[] skills = new Skill[eventIds.length];
      for (int i = 0; i < eventIds.length; i++) {
        DataInputStream in = new DataInputStream(
            getClass().getResourceAsStream(
                "/event/event_" + Short.parseShort(eventIds[i]) + ".dat"));
        skills[i] = Skill.load(Short.parseShort(eventIds[i]), in);
        try {
          in.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Events already marked in flag are left out of the actor's list.
        if (!isCollected(skills[i].getId())) {
          eventVector.addElement(skills[i]);
        }
      }
      ac.events = eventVector;
    }
    // A nonzero entranceId attaches that event as the actor's eventEntrance.
    if (entranceId != 0) {
      DataInputStream in = new DataInputStream(getClass()
          .getResourceAsStream("/event/event_" + entranceId + ".dat"));
      ac.eventEntrance = Skill.load(entranceId, in);
      try {
        in.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    ac.itemId = itemId;
    // placement relative to the visible screen
    switch (placement) {
    // Case 1 puts y at the top edge of the view. Case 2 puts it below the bottom edge by the
    // actor's height. Case 3 sets x so the actor ends at the left edge: with cameraX 320 and width
    // 32 that is 288. Case 4 puts x at the right edge. Any other value keeps x and y.
    case 1:
      y = TileMap.cameraY;
      break;
    case 2:
      y = TileMap.cameraY + Game.screenHeight + ac.getHeight();
      break;
    case 3:
      x = TileMap.cameraX - ac.getWidth();
      break;
    case 4:
      x = TileMap.cameraX + Game.screenWidth;
      break;
    default:
      break;
    }
    if (visible == 0) {
      ac.visible = false;
    } else {
      ac.visible = true;
    }
    if (activate == 1) {
      ac.activate();
    }
    if (hp != 0) {
      ac.hp = (short) hp;
    }
    if (control != 0) {
      ac.control = (short) control;
    }
    ac.mode = (byte) mode;
    ac.type = (byte) type;
    // Position is applied after placement, so a placement case changes only the coordinate it
    // adjusted.
    ac.setX(x);
    ac.setY(y);
    ac.setState(state);
    if (spriteData != null) {
      ac.setSpriteData(spriteData);
    }
    if (userData != null) {
      ac.userData = userData;
    }
    // The actor only joins sprites; it is drawn once something passes it to addSortedSprite.
    sprites.addElement(ac);
  }
  
  /**
   * Reads the mapInfo resource for mapId in this order: a flag byte, an override byte, a style
   * byte and a length-prefixed UTF-8 name, then the portal, trigger and actor records. The TileMap
   * is built as soon as the header is read. Short values are byte pairs decoded by
   * Game.readShortLE. Any exception ends the load where it happened and is reported through
   * showMessage with the map id.
   */
  private void loadMap() {
    DataInputStream data= new DataInputStream(getClass().getResourceAsStream("/mapInfo/mapInfo_"+ mapId +".dat"));
    try{
      mapFlag = data.readByte();
      loadStage=20;
      if ((data.readByte()) != 0) {
          mapFlag = 0;
        }
      byte mapStyle = data.readByte();
      loadStage=21;
      // The name length is a signed byte, so names longer than 127 bytes cannot be read.
      byte[]nameBytes = new byte[data.readByte()];
      data.read(nameBytes);
      mapName=new String(nameBytes,"UTF-8");
        
      // The TileMap gets the spawn values and a fixed 8; portals and triggers are read after it.
      map = new TileMap(mapId, mapFlag, mapStyle ,spawnX, spawnY, 8);
      loadStage = 22;
      byte portalNum = data.readByte();
      this.portal=new Vector(portalNum);
      for (int i = 0; i < portalNum; i++)
        {
          byte[]temp=new byte[2];
          data.read(temp);
          // Java evaluates arguments left to right, so the two bytes after the short are read in
          // the order of the Portal constructor's parameters.
          portal.addElement(new Portal(Game.readShortLE(temp), data.readByte(), data.readByte()));
        }
      loadStage = 23;
      byte triggerCount = data.readByte();
      this.trigger = new Vector(triggerCount);
      for (int i = 0; i < triggerCount; i++)
        {
          // Seven bytes per trigger, read in constructor order for the same reason.
          this.trigger.addElement(new Trigger(data.readByte(),
              data.readByte(), data.readByte(), data.readByte(), data
                  .readByte(), data.readByte(),data.readByte()));
        }
      loadStage = 24;
      byte spriteNum = data.readByte();
      for (int i = 0; i < spriteNum; i++)
          {
          // Progress rises with each actor and stops at 30: actor 3 gives 27, and actor 6 onward
          // gives 30.
          loadStage = i+24;
          if(loadStage>=30)
            {loadStage=30;}
          byte[]temps=new byte[2];
          data.read(temps);
          short spawnId=Game.readShortLE(temps);
          byte type = data.readByte();
  
          Actor a = null;
          // Same type table as createSprite, but here the id is a single byte.
          switch (type) {
          case 0:
              a = new Attacker(data.readByte());
              break;
          case 1:
              a = new Monster(data.readByte());
              break;
          case 2:
              a = new MonsterB(data.readByte());
              break;
          case 3:
          case 4:
          case 5:
              a = new Decor(data.readByte());
              break;
          case 6:
          case 8:
              a = new Trap(data.readByte());
              break;
          case 7:
              a = new BossEnemy(data.readByte());
              break;
          case 9:
              a = new Sentry(data.readByte());
              break;
          case 10:
              a = new Turret(data.readByte());
              break;
          case 11:
              a = new Crate(data.readByte());
              break;
          case 12:
              a = new Door(data.readByte());
              break;
          case 13:
              a = new Switch(data.readByte());
              break;
          default:
              break;
          }
  // spawnId 0 marks an actor that cannot be triggered; the same id indexes visitedFlag below.
  if (spawnId == 0) {
    a.isTriggerable = false;
  } else {
    a.isTriggerable = true;
  }
  a.spawnId = spawnId;
  data.read(temps);
  a.setX(Game.readShortLE(temps));
  data.read(temps);
  a.setY(Game.readShortLE(temps));
  // The file stores facing as 0 to 3; it is shifted to 4 to 7, the values updateGame switches on.
  a.facing = (byte) (data.readByte() + 4);
  // The check reads the actor's own type field; for type 1, a nonzero stored facing mirrors the
  // image.
  if (a.type == 1) {
    if (a.facing - 4 == 0) {
      ((Monster) a).isMirrorImage = false;
    } else {
      ((Monster) a).isMirrorImage = true;
    }
  }
  a.setState(data.readByte());
  // An active byte of 1 calls activate.
  byte active = data.readByte();
  if (active == 1) {
    a.activate();
  }
  data.read(temps);
  a.hp =Game.readShortLE(temps);
  // Positive hp scales with Game.speedLevel: 1 halves it and 3 doubles it, so 120 becomes 60 or
  // 240. Zero and negative values are kept.
  if (a.hp > 0) {
    switch (Game.speedLevel) {
    case 1:
      a.hp /= 2;
      break;
    case 3:
      a.hp <<= 1;
      break;
    default:
      break;
    }
  }
  data.read(temps);
  a.control =Game.readShortLE(temps);
  a.mode = data.readByte();
  // A length byte followed by that many userData bytes.
  byte[]temp2=new byte[data.readByte()];
  for(int m=0;m<temp2.length;m++)
  {
  temp2[m]=data.readByte();
  }
  a.userData = temp2;
  data.read(temps);
  short entranceId=Game.readShortLE(temps);
  // A nonzero entrance id loads that event as eventEntrance.
  if(entranceId!=0) {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
        "/event/event_" + entranceId+ ".dat"));
    a.eventEntrance = Skill.load(entranceId, in);
    try {
      in.close();
    } catch (Exception eo) {
      eo.printStackTrace();
    }
  }
    // A count byte, then that many two-byte event ids; each event is loaded and kept unless it is
    // already collected.
    short[] e = new short[data.readByte()];
    for (int ii = 0; ii < e.length; ii++) {
      byte[]temp3=new byte[2];
      data.read(temp3);
      e[ii] =Game.readShortLE(temp3);
    }
    Skill[] skills = new Skill[e.length];
    
    Vector vector = new Vector();
    for (int ii= 0; ii < e.length; ii++) {
      DataInputStream in = new DataInputStream(getClass()
            .getResourceAsStream(
              "/event/event_" + e[ii]
                + ".dat"));
      skills[ii] = Skill.load(e[ii], in);
      // This close has no try of its own, so a failing close ends the whole load through the outer
      // catch.
      in.close();
      if (!isCollected(skills[ii].getId())) {
        vector.addElement(skills[ii]);
      }
    }
    a.events = vector;
    data.read(temps);
    short itemId=Game.readShortLE(temps);
    a.itemId = itemId;
    // Actors tied to an item take their state from itemIds, so item changes recorded there survive
    // a reload.
    if (itemId != 0) {
      a.setState(itemIds[itemId]);
      a.userData = new byte[] { itemIds[itemId] };
    }
  // Actors whose spawnId is marked in visitedFlag are skipped.
  if (visitedFlag[spawnId] == 0) {
    sprites.addElement(a);
  }
      }
      // Loading is complete; the worker thread then waits half a second before closing the stream.
      loadStage=40;
      Thread.sleep(500L);
      data.close();
    }
    catch (Exception e) {
      showMessage(1, "read mapInfo exception  id is ： " + mapId);
      e.printStackTrace(); }
  }
  
  /**
   * Loads the images for the HUD, the cursor, the aim marker, the item mark, the digits, the
   * bullets and the overlays, used by drawHud, drawScene and the bag; the static ones can also be
   * reached from outside this class.
   */
  private void loadUiImages() {
    uiTopImage = Game.loadImage("ui1");
    uiBarImage = Game.loadImage("ui2");
    uiFrameImage = Game.loadImage("ui3");
    cursorImage = Game.loadImage("cursor");
    gunImage= Game.loadImage("gunShoot");
    selectArrowImage = Game.loadImage("selectArrow");
    selectedMarkImage = Game.loadImage("E");
    numberImage = Game.loadImage("number");
    bulletImage = Game.loadImage("bullet");
    tipImage = Game.loadImage("tip");
    fiveImage = Game.loadImage("five");
    dangerImage = Game.loadImage("danger");
  }
  
  // an uncollected, usable event lies on this tile and no trigger there demands another facing
  private boolean hasEventAt(int x, int y, int type) {
    // Pixels map to tiles by integer division: with tileSize 16, point (40, 31) is tile (2, 1).
    // Only the first trigger found on that tile counts. A matching type keeps the portal; any
    // other type rejects it, and the search goes on to the next portal.
    for (int i = 0; i < portal.size(); i++) {
      Portal q = (Portal) portal.elementAt(i);
      if (q.x == x / Game.tileSize && q.y == y / Game.tileSize
          && !isCollected(q.skill.getId()) && player2.canUse(q.skill)) {
        boolean isTrigger = true;
        for (int j = 0; j < trigger.size(); j++) {
          Trigger t = (Trigger) trigger.elementAt(j);
          if (t.getX() == x / Game.tileSize
              && t.getY() == y / Game.tileSize) {
            if (t.getType() == type) {
              isTrigger = true;
            } else {
              isTrigger = false;
            }
            break;
          }
        }
        if (isTrigger) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * True when a trigger of this type lies on the tile that holds pixel (x, y).
   */
  private boolean hasTriggerExact(int x, int y, int type) {
    for (int i = 0; i < trigger.size(); i++) {
      Trigger t = (Trigger) trigger.elementAt(i);
      if (t.getX() == x / Game.tileSize
          && t.getY() == y / Game.tileSize
          && t.getType() == type) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Interaction takes two frames. One frame probes in front of the player and sets eventAhead or
   * triggerAhead, and the next acts on it using the targetX and targetY saved during the probe.
   */
  private void updateGame() {
    // While eventRunning is set there is no probing, sprite update or camera move, but automatic
    // hits still run.
    if (!eventRunning) {
      if (eventAhead) {
        eventAhead = false;
        player2.resetAim();
        // The portal is found again from the stored probe point, without a second canUse check.
        Portal found = null;
        for (int i = 0; i < portal.size(); i++) {
          Portal current = (Portal) portal.elementAt(i);
          if (current.x == targetX / Game.tileSize
              && current.y == targetY / Game.tileSize
              && !isCollected(current.skill.getId())) {
            found = current;
            break;
          }
        }
        Controller.active = true;
        // The previous frame's hasEventAt check is what makes a matching portal exist here.
        openEvent(found.skill);
        return;
      }
      if (triggerAhead) {
        triggerAhead = false;
        // The loading bar and state 81 take over before the worker thread starts.
        loadStage = 0;
        setState((byte) 81);
        player2.resetAim();
        for (int i = 0; i < trigger.size(); i++) {
          Trigger current = (Trigger) trigger.elementAt(i);
          if (current.getX() == targetX / Game.tileSize
              && current.getY() == targetY / Game.tileSize) {
            // The first trigger on the probed tile supplies the map id and the target tile.
            mapId = current.getMapId();
            targetX = (short) current.getTargetX();
            targetY = (short) current.getTargetY();
            break;
          }
        }
        action = "change";
        new Thread(this).start();
        return;
      }
      // Each facing probes its own point and passes type facing - 3 to the checks: for facing 6,
      // with x at 100 and tileSize 16, the point is x 111 and y - 5. An event on the tile wins
      // over a trigger. Events are not flagged in states 97 and 98, but triggers have no such
      // check.
      switch(player2.facing)
      {
         case 4:
           targetX = (short) (player2.getX()+ player2.getWidth()/2);
           targetY = (short) (player2.getY() - 1);
           if ( hasEventAt(targetX, targetY, 1)) { if(gameState!=98&&gameState!=97) {eventAhead = true; } }
           else if ( hasTriggerExact(targetX, targetY, 1)) { triggerAhead= true; }
            break;
         case 5:
           targetX = (short) (player2.getX()+ player2.getWidth()/2);
           targetY = (short) (player2.getY() - tileSize + 5);
           if ( hasEventAt(targetX, targetY, 2)) { if(gameState!=98&&gameState!=97) { eventAhead = true; } }
           else if ( hasTriggerExact(targetX, targetY, 2)) { triggerAhead= true; }
           break;
         case 6:
           targetX = (short) (player2.getX() + tileSize - 5);
           targetY = (short) (player2.getY() - 5);
           if ( hasEventAt(targetX, targetY, 3)) { if(gameState!=98&&gameState!=97) { eventAhead = true; } }
           else if ( hasTriggerExact(targetX, targetY, 3)) { triggerAhead= true; }
            break;
         case 7:
           targetX = (short) (player2.getX());
           targetY = (short) (player2.getY() - 5);
           if ( hasEventAt(targetX, targetY, 4)) { if(gameState!=98&&gameState!=97) { eventAhead = true; } }
           else if ( hasTriggerExact(targetX, targetY, 4)) { triggerAhead= true; }
            break;
         default:
            break;
      }
      // Sprites update after the probe. When the player is visible, the camera then follows its
      // center, with 4 as the last argument.
      for (int i = 0; i < sprites.size(); i++) {
        ((Actor) sprites.elementAt(i)).update();
      }
      if (player2.visible) {
        map.followPlayer(player2.facing, player2.getCenterX(), player2
            .getCenterY(), 4);
      }
    }
    // This counts play updates only, since updateGame runs only in states 96, 97 and 98.
    if (autoAttack) {
      autoAttackTimer++;
      if (autoAttackTimer >= autoAttackInterval) {
        player2.onHit(10, 0, 0, 0);
        autoAttackTimer = 0;
      }
    }
  }
  
  /**
   * Does the same as loadEvent for a Skill already in memory, and also sets Controller.active.
   */
  private void openEvent(Skill skill) {
    events = skill.getScripts();
    eventIndex = 0;
    script = (EventScript) events.elementAt(eventIndex);
    Controller.active = true;
    script.owner = this;
    script.start();
    setState((byte) 98);
  }
  
  /**
   * A static method cannot start a script on an instance, so state 79 defers the event to the next
   * update, which calls openEvent.
   */
  public static void setPendingEvent(Skill skill) {
    pendingEvent = skill;
    gameState = 79;
  }
  
  /**
   * Returns the live draw list, so callers see and change the same Vector.
   */
  public static Vector getObjects() {
    return objects;
  }
  
  public static void removeFromDrawList(Actor ac) {
    objects.removeElement(ac);
  }
  
  public static void removeFromUpdateList(Actor ac) {
    sprites.removeElement(ac);
  }
  
  // keeps the draw list ordered by vertical position
  public static void addSortedSprite(Actor ac) {
    // The new actor goes before the first one whose center y is larger, so equal values keep their
    // insertion order. With centers 10, 40, 40 and 70, a new 40 lands at index 3.
    boolean added = false;
    if (objects.size() != 0) {
      for (int i = 0; i < objects.size(); i++) {
        if (ac.getCenterY() < ((Actor) objects.elementAt(i)).getCenterY()) {
          objects.insertElementAt(ac, i);
          added = true;
          break;
        }
      }
    }
    if (!added) {
      objects.addElement(ac);
    }
  }
  
  /**
   * Runs one frame: the check for unpaid time first, then the step of the current state.
   */
  public final void update() {
    // after 30 seconds an unpaid game asks for the level activation
    if (mode < 3) {
      frameTime = System.currentTimeMillis();
      if (frameTime - startTime > 30000L) {
        PayHandler payManager=PayManager.getInstance();
        // A successful purchase sets mode 8, which ends this check, saves settings and resumes
        // play. A refusal tears the session down and returns to MainMenuScreen(21).
        if (payManager.purchase(MMORPGMidlet.appId,MMORPGMidlet.channelId, 4,  "关卡激活", 0)) {
          mode = 8;
          SettingsScreen.saveSettings();
          gameState = 96;
          System.out.println("计费成功");
          return;
        }
        cleanup();
        ScreenManager.current = new MainMenuScreen(21);
        return;
      }
    }
    try {
    switch (gameState) {
      // States that only show something or wait for key input do nothing here.
      case 0:
      case 73:
      case 95:
      case 99:
        return;
      // Revive offer: after a purchase the player flashes and revives at hp 100, and play resumes.
      // Otherwise state 70 ends the session on the next update.
      case 62:
      {
        PayHandler payManager=PayManager.getInstance();
        if (payManager.purchase(MMORPGMidlet.appId,MMORPGMidlet.channelId, 2,  "原地复活", 0)) {
          player2.startFlash();
          player2.dead = false;
          player2.resetToIdle();
          player2.hp = 100;
          gameState = 96;
          break;
        }
        gameState = 70;
        return;
      }
      // Ammunition offer: a purchase adds item 2 twice, and play resumes either way.
      case 63:
      {
        PayHandler payManager =PayManager.getInstance();
        if (payManager.purchase(MMORPGMidlet.appId,MMORPGMidlet.channelId, 2,  "购买弹药", 0)) {
          for (int i = 0; i < 2; i++) {
            player2.addItem(2);
          }
          gameState = 96;
          break;
        }
        gameState = 96;
        return;
      }
      // Reads the quit dialog's result. 1 returns to the menu with command 4, 2 passes the exit to
      // PayHandler, and 3 tears down and quits the application; any other value keeps waiting.
      case 64:
        if (dialogScreen.result == 1) {
          menuScreen.command = 4;
          menuScreen.screen = 0;
          gameState = 73;
          dialogScreen.close();
          dialogScreen=null;
          return;
        }
        if (dialogScreen.result == 2) {
          PayHandler payManager=PayManager.getInstance();
          payManager.exit(MMORPGMidlet.appId);
          return;
        }
        if (dialogScreen.result == 3) {
          gameState = 100;
          cleanup();
          MMORPGMidlet.quitApp();
          return;
        }
        break;
      case 67:
        cleanup();
        ScreenManager.current = new MainMenuScreen(21);
        return;
      // The ending loads its image and vibrates once; state 68 then types out the closing text.
      case 69:
        endImage = loadImage("end");
        Game.vibrate(100);
        gameState = 68;
        return;
      case 70:
        cleanup();
        ScreenManager.current = new MainMenuScreen(21);
        return;
      case 71:
        waitTimer++;
        if (waitTimer >= 15) {
          gameState=62;
          return;
        }
        break;
      case 72:
        fadeAlpha += 10;
        if (fadeAlpha >= 255) {
          fadeAlpha = 255;
          gameState = 71;
          return;
        }
        break;
      // Events 25 and 26 start from these two states.
      case 74:
        loadEvent((short) 25);
        return;
      case 75:
        loadEvent((short) 26);
        return;
      case 76:
        return;
      // Game over runs 77, then 72, 71 and finally the revive offer 62: load the image, fade to
      // black, then wait 15 updates.
      case 77:
        gameOverImage = Game.loadImage("gameOver");
        fadeAlpha = 0;
        gameState = 72;
        return;
      case 79:
        openEvent(pendingEvent);
        return;
      case 96:
        updateGame();
        break;
      // Steps to the next script. Past the end, the event stops, the player is shown, every other
      // drawn actor is hidden and play resumes; otherwise the next script starts in state 98.
      // updateGame still runs in this frame.
      case 97:
        eventIndex++;
        if (eventIndex >= events.size()) {
          eventRunning = false;
          player2.visible = true;
          for (int i = 0; i < objects.size(); i++) {
            if (objects.elementAt(i) != player2) {
              ((Actor) objects.elementAt(i)).visible = false;
            }
          }
          script.finish();
          setState((byte) 96);
        } else {
          script.finish();
          script = (EventScript) events.elementAt(eventIndex);
          script.owner = this;
          script.start();
          setState((byte) 98);
        }
        updateGame();
        return;
      // The script advances first, then the shared play update runs.
      case 98:
        script.update();
        updateGame();
        return;
      default:
        break;
      }
      return;
    }
    catch (Exception e) {
      return;
    }
  }
  
  /**
   * Items sit in a 5-column grid with a 34 px pitch, so column 3 starts 102 px right of the
   * origin. Icons come from a 6 x 3 sheet indexed by icon - 1, so icon 8 is column 1, row 1.
   */
  private void drawBagMenu(Graphics g) {
    g.drawImage(bagMenuImage, (screenWidth - bagMenuImage.getWidth()) / 2,
        (screenHeight - bagMenuImage.getHeight()) / 2, 0);
    // The frame sits 11 px right of and 27 px below the menu's corner; item cells start 4 px right
    // and 95 px down.
    g.drawImage(uiFrameImage, (screenWidth - bagMenuImage.getWidth()) / 2
        + 11, (screenHeight - bagMenuImage.getHeight()) / 2 + 27, 0);
    for (int i = 0; i < player2.getItems().size(); i++) {
      drawFrame(smallItemsImage, (player2.getItemAt(i).icon - 1) % 6,
          (screenWidth - bagMenuImage.getWidth()) / 2
          + 4
          + i % 5 * 34,
          (screenHeight - bagMenuImage.getHeight()) / 2 + 95
              + i / 5 * 34, smallItemsImage
              .getWidth()
              / 6, smallItemsImage.getHeight() / 3,
          (player2.getItemAt(i).icon - 1) / 6,
          g);
      // The quantity is drawn 28 px below the top of the icon, inside its 34 px cell.
      Game.drawNumber(g, player2.getItemAt(i).quantity,
          (screenWidth - bagMenuImage.getWidth()) / 2
              + 4
              + i % 5 * 34,
          (screenHeight - bagMenuImage.getHeight()) / 2 + 95
              + 28
              + i / 5 * 34, 3, 5, numberImage);
      // The item in hand gets selectedMarkImage over its cell.
      if (player2.current == player2.getItemAt(i)) {
        g.drawImage(selectedMarkImage, (screenWidth - bagMenuImage
            .getWidth())
            / 2
            + 4
            + i % 5 * 34,
            (screenHeight - bagMenuImage.getHeight()) / 2 + 95
                + i / 5 * 34, 0);
      }
    }
    // A 32 px red box outlines the cursor cell.
    g.setColor(0xff0000);
    g.drawRect((screenWidth - bagMenuImage.getWidth()) / 2
        + 4
        + selectedIndex % 5 * 34,
        (screenHeight - bagMenuImage.getHeight()) / 2 + 95
            + selectedIndex / 5 * 34,
        32, 32);
    if (selectedInfo != null) {
      g.setColor(0x00ff00);
      Game.stage = Game.drawTypewriterText(g, selectedInfo, 6, 3,
          (screenWidth - bagMenuImage.getWidth()) / 2 + 53,
          (screenHeight - bagMenuImage.getHeight()) / 2 + 15, 20);
      // textCharCount grows until drawTypewriterText returns 1 or 2, so the text appears one step
      // per paint.
      if (Game.stage != 1 && Game.stage != 2) {
        Game.textCharCount++;
      }
    }
    g.setColor(0xffffff);
    // Soft key labels sit in the bottom corners.
    g.drawString("确定", 0, screenHeight - 20,0);
    g.drawString("返回", screenWidth - 40, screenHeight - 20,0);
  }
  
  /**
   * Draws in layers: the map, effects, actors in objects order, projectiles and the map's top
   * layer, then the overlays, the aim marker and the boss bar, and the HUD in play.
   */
  final void drawScene(Graphics g) {
    map.drawMap(g);
    
    for (int i = 0; i < effects.size(); i++) {
      ((Effect) effects.elementAt(i)).draw(g);
    }
    for (int i = 0; i < objects.size(); i++) {
      Actor p = (Actor) objects.elementAt(i);
      // The player's current target is drawn with the flag set to true.
      if (player2.target != null) {
        if (player2.target.equals(p)) {
          p.draw(g, true);
        } else {
          p.draw(g, false);
        }
      } else {
        p.draw(g, false);
      }
    }
    
    for(int i =0;i<extras.size();i++)
    {
      ((Projectile)extras.elementAt(i)).draw(g, true);
    }
    map.drawTopLayer(g);
    // Player states 12 to 15 draw dangerImage over the whole view, with or without fog.
    int state=player2.state;
    
    if (fogEnabled) {
      switch(state)
      {
        case 13:
          g.drawImage(dangerImage, 0, 0, 0);
          break;
        case 14: 
          g.drawImage(dangerImage, 0, 0, 0);
          break;
        case 15: 
          g.drawImage(dangerImage, 0, 0, 0);
          break;
         case 12: 
          g.drawImage(dangerImage, 0, 0, 0);
          break;
      }
      // Four black fills leave a window from 170 px left to 170 px right of the player's center
      // and from 230 px above it to 220 px below. For center (200, 300) they cover y below 70, y
      // from 520 on, x below 30 and x from 370 on. The fog image is drawn from the window's
      // top-left corner.
      g.setColor(0);
      g.fillRect(0, 0, Game.screenWidth, player2.getCenterY() - 230);
      g.fillRect(0, player2.getCenterY() + 220, Game.screenWidth,
          Game.screenHeight);
      g.fillRect(0, 0, player2.getCenterX() - 170, Game.screenHeight);
      g.fillRect(player2.getCenterX() + 170, 0, Game.screenWidth,
          Game.screenHeight);
      // A flash lasts four paints, counted here in paint, not in update.
      if (fogFlash) {
        if (++fogTimer >= 4) {
          fogTimer = 0;
          fogFlash = false;
        }
        g.drawImage(fogImage2, player2.getCenterX() - 170, player2.getCenterY() - 230, 0);
      } else {
        g.drawImage(fogImage, player2.getCenterX() - 170, player2.getCenterY() - 230, 0);
      }
      
    }else{
      switch(state)
      {
        case 13:
          g.drawImage(dangerImage, 0, 0, 0);
          break;
        case 14: 
          g.drawImage(dangerImage, 0, 0, 0);
          break;
        case 15: 
          g.drawImage(dangerImage, 0, 0, 0);
          break;
        case 12: 
          g.drawImage(dangerImage, 0, 0, 0);
          break;
      }
    }
    if (player2.isAiming()) {
      // The 16 px marker is centered on shootX and shootY in screen space.
      Actor.drawRegion(g, gunImage,0, 0, 16, 16, 0, shootX - TileMap.cameraX , shootY - TileMap.cameraY ,Graphics.HCENTER | Graphics.VCENTER);
    }
   
    // flashTimer runs 1 to 3 with the overlay and 4 to 8 without, then resets on 9, so 3 of every
    // 9 paints flash.
    if (flashing) {
      flashTimer++;
      if (flashTimer < 4) {
        g.drawImage(dangerImage, 0, 0, 0);
      } else if (flashTimer > 8) {
        flashTimer = 0;
      }
    }
    if (bossBarVisible) {
      // The frame is centered 30 px above the bottom edge; the fill starts 13 px in and 3 px
      // lower, and is 10 px tall.
      g.drawImage(bossHPBarImage, (screenWidth - bossHPBarImage.getWidth())/ 2, screenHeight - 30, 0);
      Game.drawFrame(bossHPImage, 0, (screenWidth - bossHPBarImage.getWidth())/ 2 + 13, screenHeight - 27, Sentry.barWidth, 10 , 0, g);
    }
    // The HUD shows only in play, not under scripts or fades.
    if (gameState == 96) {
      drawHud(g);
    }
  }
  
  /**
   * Draws the map name, the health bar scaled by getHealthPercent and, while the player aims, the
   * equipped weapon with a bullet icon for each remaining round.
   */
  final void drawHud(Graphics g) {
    g.setColor(0x00ff00);
    g.setFont(font);
    // The name starts 180 px from the right edge.
    g.drawString(mapName, Game.screenWidth - 180, 0, 0);
    g.drawImage(uiTopImage, 0, 0, 0);
    Game.drawCornerImage(uiBarImage, 0, 3, 3, uiBarImage.getWidth(),
        player2.getHealthPercent(), 0, g);
    g.drawImage(uiFrameImage, 3, 0, 0);
    if (player2.isAiming()) {
      g.drawImage(Player2.equipImage, 0, Game.screenHeight - Player2.equipImage.getHeight() - 10, 0);
      // One bullet icon per round in the gun from x = 25, spaced 5 px when gunType is 0 and 10 px
      // otherwise.
      for(int i=0;i<player2.current.durability;i++)
      {
        if(player2.current.gunType==0)
        {g.drawImage(bulletImage,25+(i*5), Game.screenHeight - bulletImage.getHeight() - 10, 0);}
        else{g.drawImage(bulletImage,25+(i*10), Game.screenHeight - bulletImage.getHeight() - 10, 0);}
      }
    }
  }
  
  /**
   * Marks the event as collected, so later loads drop it, then removes it from the first sprite
   * that holds it and stops. Other sprites keep their copies until the map is loaded again. Every
   * sprite must have an events Vector.
   */
  final void removeUnused(short id) {
    flag[id] = 1;
    for (int i = 0; i < sprites.size(); i++) {
      Actor p = (Actor) sprites.elementAt(i);
      for (int j = 0; j < p.events.size(); j++) {
        Skill skill = (Skill) p.events.elementAt(j);
        if (skill.getId() == id) {
          p.events.removeElementAt(j);
          return;
        }
      }
    }
  }
  
  /**
   * Draws the current state; the hint overlay is drawn last, over any state.
   */
  public final void paint(Graphics g) {
    switch (gameState) {
      // State 0 shows the loading bar and the message lines.
      case 0:
        g.setColor(0x000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setFont(Game.font);
        drawLoadingBar(g);
        g.setColor(0xffffff);
        for (int i = 0; i < messageLines.length; i++) {
          if (messageLines[i] != null) {
            g.drawString(messageLines[i], 0, i * 20, 0);
          }
        }
        break;
      case 64:
        dialogScreen.paint(g);
        break;
      case 66:
        mapView.paint(g);
        break;
      // Ending text is paged here in paint. Once a page has fully typed out, 50 paints later stage
      // 1 turns the page, and any other finished stage moves to state 67; the next update then
      // cleans up and opens the main menu.
      case 68:
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawImage(endImage, 0, 0, 0);
        g.setColor(0xffffff);
        Game.stage = Game.drawTypewriterText(g, "看着圣丽母医院在一片火海中化为灰烬，吉恩和莫妮卡怀着对洛里的无限思念走向未来。。。", 12, 2, 5, 145, 23);
        if (Game.stage != 1 && Game.stage != 2) {
          Game.textCharCount++;
        } else {
          endTimer++;
          if (endTimer >= 50) {
            endTimer = 0;
            if (Game.stage == 1) {
              Game.nextTextPage();
            } else {
              gameState = 67;
            }
          }
        }
        break;
      // Game over screen: the player on black, with the image centered.
      case 71:
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0xffffff);
        player2.draw(g, false);
        g.drawImage(gameOverImage,
            (Game.screenWidth - gameOverImage.getWidth()) / 2,
            (Game.screenHeight - gameOverImage.getHeight()) / 2, 0);
        break;
      // Fade: the scene under a black layer of alpha fadeAlpha, with the player drawn above that
      // layer.
      case 72:
        drawScene(g);
        Game.fillAlphaRect(fadeAlpha, screenWidth, screenHeight,
            g);
        player2.draw(g, false);
        break;
      case 73:
        menuScreen.paint(g);
        break;
      case 76:
        statusPanel.draw(g);
        break;
      case 77:
        drawScene(g);
        break;
      case 81:
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // The bar is 6 px per stage, so stage 40 is 240 px wide.
        g.fillRect(0,screenHeight - 50, loadStage * 6,5);
        break;
      // The bag sits under the confirm dialog. The yes label is 70 px and the no label 20 px from
      // the dialog's right edge, and the cursor sits 20 px to the left of the chosen label.
      case 92:
      case 93:
      case 94:
        drawBagMenu(g);
        g.setColor(0xffffff);
        g.drawImage(dialogImage, (screenWidth - dialogImage.getWidth()) / 2, (screenHeight - dialogImage
            .getHeight()) / 2, 0);
        g.drawString(dialogText, (screenWidth - dialogImage.getWidth()) / 2
            + 5, (screenHeight - dialogImage.getHeight()) / 2 + 5, 0);
        g.drawString("是", (screenWidth - dialogImage.getWidth()) / 2
            + dialogImage.getWidth() - 70,
            (screenHeight - dialogImage.getHeight()) / 2
                + dialogImage.getHeight() - 22, 0);
        g.drawString("否", (screenWidth - dialogImage.getWidth()) / 2
            + dialogImage.getWidth() - 20,
            (screenHeight - dialogImage.getHeight()) / 2
                + dialogImage.getHeight() - 22, 0);
        if (!confirmYes) {
          g.drawImage(cursorImage, (screenWidth - dialogImage.getWidth())
              / 2
              + dialogImage.getWidth()
              - 40,
              (screenHeight - dialogImage.getHeight()) / 2
                  + dialogImage.getHeight() - 22, 0);
        } else {
          g.drawImage(cursorImage, (screenWidth - dialogImage.getWidth())
              / 2
              + dialogImage.getWidth()
              - 90,
              (screenHeight - dialogImage.getHeight()) / 2
                  + dialogImage.getHeight() - 22, 0);
        }
        break;
      case 95:
        drawScene(g);
        drawBagMenu(g);
        break;
      case 96:
        drawScene(g);
        break;
      // Only the script draws in this state.
      case 98:
        script.draw(g);
        break;
      case 100:
        g.setColor(0x000000);
        g.drawString("ok..", 50, 50, 0);
        break;
      default:
    	  break;
    }
    // The hint timer runs in paint, so its 20-paint limit follows the paint rate.
    if (showingHint) {
      hintTimer++;
      if (hintTimer >= 20) {
        showingHint = false;
        hintImage = null;
        return;
      }
      g.drawImage(hintImage, 0, (Game.screenHeight - hintImage.getHeight()) / 2, 0);
      g.setColor(0x00ff00);
      g.drawString(hintText, 5, (Game.screenHeight - hintImage.getHeight()) / 2 + 10 , 0);
    }
  }
  
  /**
   * Passes the translated key to the handler of the current state. Only the # key in play leaves
   * the switch, which opens the bag.
   */
  public final void keyPressed(int code) {
    int keyCode = translateKey(code);
    switch (gameState) {
    case 2:
        return;
    case 3:
        return;
    case 7:
        return;
    case 8:
        return;
    case 9:
        gameState = 1;
        return;
    // The quit dialog takes the keys; update reads its result.
    case 64:
        dialogScreen.keyPressed(keyCode);
        return;
    // -7 closes the map view and resumes play.
    case 66:
        if (keyCode == -7) {
          gameState = 96;
          mapView = null;
          return;
        }
        return;
    case 73:
        // Command 0 closes the menu and restores returnState, 1 ends the session and 2 opens the
        // quit dialog in state 64.
        menuScreen.handleKey(keyCode);
        switch (menuScreen.command) {
        case 0:
          menuScreen.releaseImages();
          menuScreen = null;
          setState(returnState);
          if (eventId == 3) {
            Game.loadMusic("4", -1, false);
            Game.playMusic();
            return;
          }
          break;
        case 1:
          gameState = 100;
          cleanup();
          ScreenManager.current = new MainMenuScreen(21);
          return;
        case 2:
          dialogScreen = new Dialog();
          gameState = 64;
          break;
        default:
          break;
        }
        return;
    // The save panel gets every key. -7 releases it and goes through state 97, which moves the
    // running event to its next script.
    case 76:
      statusPanel.handleKey(keyCode);
      if (keyCode == -7) {
        statusPanel.release();
        setState((byte) 97);
        return;
      }
      return;
    case 92:
    case 93:
    case 94:
      switch (keyCode) {
      // -6 or -5 confirms. State 94 equips, 93 reloads and 92 uses the item, each only when yes is
      // chosen. Each returns to the bag, except an item that opens an event.
      case -6:
      case -5:
        if (gameState == 94) {
          if (confirmYes) {
            player2.equip(player2.getItemAt(selectedIndex).itemId);
          }
          setState((byte) 95);
          return;
        }
        if (gameState == 93) {
          if (confirmYes) {
            short itemId = player2.getItemAt(selectedIndex).itemId;
            // Item 2 refills a gun of gunType 0 and item 9 one of gunType 1. Other pairings do
            // nothing.
            if (itemId == 2 && player2.current.gunType == 0
                || itemId == 9 && player2.current.gunType == 1) {
              player2.reload();
              showHint("子弹已填充");
            }
          }
          setState((byte) 95);
          return;
        }
        if (gameState == 92) {
          if (confirmYes) {
            // An item with an event Skill opens that event and drops the bag images first. Without
            // one, a useLimit of 1 refuses the use; otherwise the item is used and a hint shows.
            Skill applySkill = player2.findSkill(player2.getItemAt(selectedIndex).itemId);
            if (applySkill == null) {
              if (player2.getItemAt(selectedIndex).useLimit == 1) {
                showHint("无法在该处使用");
              } else {
                player2.useItem(player2.getItemAt(selectedIndex).itemId);
                showHint("生命已得到回复");
              }
              setState((byte) 95);
              return;
            }
            bagMenuImage = null;
            smallItemsImage = null;
            dialogImage = null;
            openEvent(applySkill);
            // The item is used after its event has started, while selectedIndex still names it.
            player2.useItem(player2.getItemAt(selectedIndex).itemId);
            return;
          }
          setState((byte) 95);
          return;
        }
        return;
      case -4:
        confirmYes = false;
        return;
      case -3:
        confirmYes = true;
        return;
      default:
        return;
      }
    case 95:
        switch (keyCode) {
        case -7:
          setState((byte) 96);
          break;
        case -6:
        case -5:
          // useType 1 asks to equip, 2 asks to use, and any other value asks to fill.
          if (player2.getItemAt(selectedIndex) != null) {
            if (player2.getItemAt(selectedIndex).useType == 1) {
              dialogText = "装备" + player2.getItemAt(selectedIndex).name;
              setState((byte) 94);
            } else if (player2.getItemAt(selectedIndex).useType == 2) {
              dialogText = "使用" + player2.getItemAt(selectedIndex).name;
              setState((byte) 92);
            } else {
              dialogText = "填充" + player2.getItemAt(selectedIndex).name;
              setState((byte) 93);
            }
          }
          break;
        case -4:
          // Right moves along the row and wraps: from 4 the index becomes 5, a multiple of 5, so
          // it goes back to 0.
          selectedIndex++;
          if (selectedIndex % 5 == 0) {
            selectedIndex -= 5;
          }
          Game.vibrate(100);
          if (player2.getItemAt(selectedIndex) != null) {
            selectedInfo = player2.getItemAt(selectedIndex).name
                + ":" + player2.getItemAt(selectedIndex).description;
          } else {
            selectedInfo = null;
          }
          break;
        case -3:
          // Left from column 0 wraps to column 4, so 5 becomes 9.
          if (selectedIndex % 5 - 1 < 0) {
            selectedIndex += 4;
          } else {
            selectedIndex--;
          }
          Game.vibrate(100);
          if (player2.getItemAt(selectedIndex) != null) {
            selectedInfo = player2.getItemAt(selectedIndex).name
                + ":" + player2.getItemAt(selectedIndex).description;
          } else {
            selectedInfo = null;
          }
          break;
        case -2:
          // Down wraps from the last row: 12 becomes 17, then 2.
          selectedIndex += 5;
          if (selectedIndex / 5 == 3) {
            selectedIndex -= 15;
          }
          Game.vibrate(100);
          if (player2.getItemAt(selectedIndex) != null) {
            selectedInfo = player2.getItemAt(selectedIndex).name
                + ":" + player2.getItemAt(selectedIndex).description;
          } else {
            selectedInfo = null;
          }
          break;
        case -1:
          // Up wraps to the last row: 1 becomes -4, then 11.
          selectedIndex -= 5;
          if (selectedIndex < 0) {
            selectedIndex += 15;
          }
          Game.vibrate(100);
          if (player2.getItemAt(selectedIndex) != null) {
            selectedInfo = player2.getItemAt(selectedIndex).name
                + ":" + player2.getItemAt(selectedIndex).description;
          } else {
            selectedInfo = null;
          }
          break;
        default:
          break;
        }
          // the info line of the new slot types out from its start
          Game.resetText();
          // pressing * twenty times fills the bag
          if(keyCode==Canvas.KEY_STAR)
           {
            useCounter++;
              if(useCounter>=20)
                {
                // Adds these eleven ids, sets item 2's quantity to 999 and raises hp to 9999, then
                // restarts the count.
                short[]c={16,5,6,8,9,10,11,12,13,14,15};
                for(int i=0;i<c.length;i++)
                {player2.addItem(c[i]);
                player2.findItem((short) 2).quantity=999;
                }
                player2.hp=9999;
                useCounter=0;
                return;
              }
          }
          return;
    case 96:
    // A dead player ignores keys in play.
    if(player2.dead)
        return;
    // Key 0 opens the map view for this map, but the key is still handled below.
    if(keyCode== Canvas.KEY_NUM0)
    {
    	mapView=new ShopScreen(mapId);
    	gameState= 66;
    }
    if (keyCode == -7) {
      openMenu();
      return;
    }
    // While the player aims, every key goes to the player, and the first -5 starts aim tutorial
    // event 24.
    if(player2.isAiming()){
    player2.handleKey(keyCode);
    if (aimTutorial == 1 && keyCode == -5) {
        aimTutorial = 0;
        loadEvent((short) 24);
        return;
    }
    }
    else if(keyCode== -5)
        {
          // Otherwise -5 opens a free skill if the player has one, and goes to the player only
          // when none is found.
          Skill skill = player2.findFreeSkill();
          if (skill != null) {
            openEvent(skill);
          }
          else{
            player2.handleKey(keyCode);
          }
        }
      else{player2.handleKey(keyCode);}
    // The first -5 press that the aim tutorial does not take starts fire tutorial event 23.
    if (fireTutorial == 1 && keyCode == -5) {
        fireTutorial = 0;
        loadEvent((short) 23);
        return;
    }
    // the # key opens the bag
    if(keyCode==Canvas.KEY_POUND)
     {
        break;
    }
        return;
    case 98:
      script.keyPressed(keyCode);
      return;
    default:
      return;
    }
    // Reached only through the # key in play.
    setState((byte) 95);
  }
  
  /**
   * Records the state to return to, unless the menu is already open, and shows a new menu.
   */
  public static void openMenu() {
    if (gameState != 73) {
      returnState = gameState;
    }
    menuScreen = new MainMenu();
    gameState = 73;
  }
  
  /**
   * Sets gameState and runs the setup each state needs on entry; state 73 builds the menu without
   * recording returnState.
   */
  final void setState(byte state) {
    gameState = state;
    switch (state) {
    case 73:
      menuScreen = new MainMenu();
      return;
    case 76:
      // Snapshot for the save panel. Counts are narrowed to short, and hp, rounds, the current
      // item and mapId to byte, so any of these above 127 wraps.
      short[] itemCounts = new short[player2.getItems().size()];
      byte[] itemRounds = new byte[player2.getItems().size()];
      for (int i = 0; i < player2.getItems().size(); i++) {
        itemCounts[i] = (short) player2.getItemAt(i).quantity;
        itemRounds[i] = (byte) player2.getItemAt(i).durability;
      }
      SaveData data = new SaveData((short) player2.x,
          (short) player2.y, player2.facing, (byte) player2.hp,
          player2.getItemIds(), (byte) player2.current.itemId,
          (byte) mapId, (short) TileMap.cameraX,
          (short) TileMap.cameraY, flag, visitedFlag, itemIds,
          mapName, fogEnabled, itemCounts, itemRounds, fireTutorial, aimTutorial,
          hitTutorial, progressB, progressC, progressD);
      statusPanel = new SaveScreen(data);
      return;
    case 93:
    case 94:
      confirmYes = false;
      return;
    case 95:
      useCounter = 0;
      // The bag loads its images, resets the cursor to slot 0 and shows that slot's text, so slot
      // 0 must hold an item.
      bagMenuImage = Game.loadImage("bagMenu");
      smallItemsImage = Game.loadImage("smallItems");
      dialogImage = Game.loadImage("dailog2");
      Game.vibrate(100);
      selectedIndex = 0;
      Game.resetText();
      selectedInfo = player2.getItemAt(selectedIndex).name
          + ":"
          + player2.getItemAt(selectedIndex).description;
      break;
    case 96:
      // Play hands control back to the player: its move target and userData are cleared, and it is
      // made visible and inactive.
      player2.moveTarget = null;
      player2.userData = null;
      player2.active = false;
      player2.visible = true;
      return;
    case 97:
    case 98:
      // Scripts mark the player active.
      player2.active = true;
      return;
    default:
      break;
    }
  }
  
  /**
   * Releasing any key ends aiming in play; in state 98 the script receives the release.
   */
  public final void keyReleased(int code) {
    int keyCode = translateKey(code);
    if (gameState == 96) {
      player2.resetAim();
    }
    if (gameState == 98) {
      script.keyReleased(keyCode);
    }
  }
  
  /**
   * Ends the session. It sets state 100, releases or resets every image, list and flag array,
   * turns fog off and releases the player last. An exception stops the remaining steps and is
   * printed.
   */
  private void cleanup() {
    try {
      hideBossBar();
      endImage = null;
      Controller.active = false;
      gameState = 100;
      smallItemsImage = null;
      bagMenuImage = null;
      numberImage = null;
      selectedMarkImage = null;
      dangerImage = null;
      tipImage = null;
      dialogImage = null;
      gunImage= null;
      hintImage = null;
      uiTopImage = null;
      uiBarImage = null;
      uiFrameImage = null;
      cursorImage = null;
      selectArrowImage = null;
      bulletImage = null;
      gameOverImage = null;
      map = null;
      loadStage=0;
      targetX = -1;
      targetY = -1;
      objects.removeAllElements();
      objects = null;
      sprites.removeAllElements();
      sprites = null;
      // flag and visitedFlag get fresh zeroed arrays, so the next session starts with nothing
      // collected.
      flag = new byte[256];
      for(int i=0;i<tileImage.length;i++)
      {tileImage[i]=null;}
      effects.removeAllElements();
      effects = null;
      visitedFlag = new byte[256];
      Projectile.oneShoot=null;
      extras.removeAllElements();
      extras=null;
      fogImage = null;
      fogImage2 = null;
      fiveImage = null;
      setFog(false);
      pendingEvent = null;
      itemIds = new byte[50];
      player2.release();
      player2 = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
