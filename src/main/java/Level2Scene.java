/*
 * Runs the second level as a grid of tile codes, 43 columns by 42 rows of 6-unit cells. The
 * constructor loads models and textures, builds three units, five props and seven spikes, and
 * fills the grid. Each update() frame paces time, picks the camera, sinks flagged spikes, moves
 * one platform block, plays the stage-12 script and clears frameFlags. checkPlayerTile maps the
 * player's x and z to a cell and applies that cell's rule; isUnitBlocked, canStepOn and
 * isPathBlocked answer grid questions for units and movement, and isBlockedAt fades huts between a
 * point and the player. stage counts spawnUnit calls and, with cameraMode, chooses which
 * checkpoint startLevel restores from the respawn points, health backups and section swaps that
 * tiles write. release() drops every reference and unloads the level's assets.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;

public final class Level2Scene extends GameScene {
      /**
       * Hut tile codes that isBlockedAt looks for in a column; the same code is the user ID by
       * which the matching mesh is found in hutsGroup, so the grid codes and the model's IDs must
       * agree.
       */
      private byte[] blockTiles = null;
      /**
       * Hut codes used once the level has switched to the tower section (gate tile 5 or tile 32),
       * when blockTiles is pointed at this array and hutsGroup at towerGroup together.
       */
      private byte[] altBlockTiles = null;
      /**
       * Position in blockTiles of the hut isBlockedAt has faded, or -1 when none is faded. Only
       * one can be faded at a time because every fade edits the same Appearance and
       * CompositingMode.
       */
      private byte selectedBlockIndex;
      /**
       * World width of one column: 2 * halfWidth / gridCols = 258 / 43 = 6.0. Set once in the
       * constructor and used by every world-to-cell conversion.
       */
      private float tileStepX;
      /**
       * World depth of one row: 2 * halfDepth / gridRows = 252 / 42 = 6.0.
       */
      private float tileStepZ;
      /**
       * Spike slots. The constructor fills 0 to 6 and tile 37 fills 7 to 9; updateNodes draws only
       * the first spikeCount entries, and the walkway tiles index slots 0 to 9 directly.
       */
      private NodeTransform[] spikeNodes = new NodeTransform[10];
      /**
       * Group drawn as the huts. At the tower switch it is pointed at towerGroup, so from then on
       * both updateNodes and the hut fade work on the tower model.
       */
      private NodeTransform hutsGroup;
      /**
       * Tower model; also the target of hutsGroup after the switch.
       */
      private NodeTransform towerGroup;
      /**
       * Group that the gate tile installs as GameScreen.model; updateNodes draws it itself only in
       * phase 1.
       */
      private NodeTransform doorGroup;
      /**
       * GameScreen.model as it was when this scene was built; drawn next to hutsGroup in the
       * ending's phase 8.
       */
      private NodeTransform stageNode;
      /**
       * The one CompositingMode isBlockedAt switches between ALPHA with depth writes off and
       * REPLACE with depth writes on.
       */
      private CompositingMode compositingMode = null;
      /**
       * Appearance the hut fade edits. It is the huts mesh's own appearance, so a compositing
       * change shows at once; the tower switch replaces it with alternateAppearance.
       */
      private Appearance currentAppearance = null;
      private Appearance alternateAppearance = null;
      /**
       * Gates traps in both directions: tiles 7 and 8 kill only while it is true, tile 30 only
       * while it is false. Platform blocks in update clear it while a piece is below -2 and set it
       * after the 3000 ms pause; tiles 37, 38, 61, the gate and stage 10 also write it.
       */
      private boolean playable = true;
      /**
       * Set by walkway tiles 9 and 18. While true, update keeps lowering every spike whose
       * triggerFlags entry is 1, and tiles 8 and 29 flag slot 0.
       */
      private boolean unitsTriggered;
      /**
       * Set when the player stands on a walkway tile whose spike has dropped below 6; update then
       * lowers the player and kills them at height 3.
       */
      private boolean alarmed;
      /**
       * Toggled by neighbouring walkway tiles so that triggerTimer restarts each time the player
       * steps onto the next tile; tile 37 also uses it as a one-time switch for its rebuild.
       */
      private boolean timerRunning;
      /**
       * One entry per spike slot; 1 means update lowers that spike while unitsTriggered is true.
       * Cleared by startLevel and tile 37.
       */
      private byte[] triggerFlags = new byte[10];
      /**
       * Milliseconds on the current walkway tile; above 1000 that tile's own spike is flagged.
       */
      private int triggerTimer = 0;
      /**
       * Camera and section selector. startLevel treats values below 2 as the hut section, 2 to 4
       * as the tower and above 4 as the bridge, and renderHud mirrors the minimap from 2 upward;
       * stage 12 sets 7 and then 0.
       */
      private byte cameraMode;
      /**
       * Count of filled spikeNodes slots: 7 after the constructor, 10 after the tile-37 rebuild,
       * and set back to 7 by the bridge checkpoint.
       */
      private byte spikeCount = 0;
      /**
       * Starts true. The first stage-12 frame clears it; the ending then flips it once per
       * scripted step.
       */
      private boolean firstVisit = true;
      /**
       * spawnCount saved at the gate and at the tile-37 rebuild, put back by the tower and bridge
       * checkpoints in startLevel.
       */
      private byte savedSpawnCount;
      /**
       * Selects what updateNodes draws: 0 huts, 1 huts, doors and tower, 3 tower without doors, 8
       * huts with stageNode. Tile 13 sets 1 and the ending sets 8.
       */
      private byte phase;
      /**
       * Shared through TerrainData.patrolSegments for as long as this scene lives; release() clears
       * both references.
       */
      private float[] patrolSegments = {
           -94.0F, 3.0F, -93.0F, -16.0F, -36.0F, -27.0F, -52.0F, -28.0F,
           -94.0F, -80.0F, -113.0F, -79.0F, -82.0F, -92.0F, -79.0F, -109.0F,
           -104.0F, -115.0F, -93.0F, -99.0F, 2.0F, -68.0F, -20.0F, -68.0F,
           115.0F, -54.0F, 115.0F, -71.0F, 102.0F, -51.0F, 102.0F, -72.0F,
           75.0F, -12.0F, 75.0F, 8.0F, -7.0F, 17.0F, 19.0F, 17.0F, 
           111.0F, 45.0F, 94.0F, 45.0F, 85.0F, 55.0F, 96.0F, 54.0F
      };
      /**
       * Unit texture for the unflipped look. Every applyTexture call here passes 2 with this
       * texture and 3 with brownTexture.
       */
      private Texture2D blackTexture = null;
      private Texture2D brownTexture = null;
      /**
       * Milliseconds a platform piece has waited at either end of its travel; shared by every
       * platform block in update and zeroed each time the direction turns.
       */
      private float pauseTimer;
      /**
       * While true the current platform piece moves down, while false up; it flips after each
       * pause at an end.
       */
      private boolean doorRising = true;
      /**
       * Decides which platform blocks run: the stage 2 and stage 8 blocks need it false, the stage
       * 3 to 5 and stage 10 blocks need it true.
       */
      private boolean doorOpen;
      /**
       * Trail effect placed and animated by update while showTrail is set, then parked again after
       * 400 ms.
       */
      private NodeTransform sparkleNode = null;
      /**
       * Progress counter. spawnUnit adds one per call; the gate writes 5, tiles 34 and 75 write 6,
       * and startLevel sets the checkpoint's value (0, 5 or 8).
       */
      private byte stage = 0;
      /**
       * Milliseconds the player has spent on gate tile 5 above height 0.
       */
      private int gateTimer;

       /**
        * Builds the level once: loads models and textures, creates the three units with their
        * rings, the props and the first seven spikes, fills the grid and links shared state
        * (playerPos, TerrainData.patrolSegments, GameScreen.model). The texture loads are wrapped
        * in try blocks that print any exception.
        */
       public Level2Scene(PlayerController parent, byte savedStage) {
         // unitCount and the three rings size the per-unit loops in update, renderHud, updateNodes
         // and startLevel.
         this.unitCount = 3;
         this.rings = new NodeTransform[3];
         this.props = new NodeTransform[5];
         this.spawnCount = 0;
         this.unitCap = 12;
         // Keeps the model GameScreen shows now; the gate tile later replaces GameScreen.model
         // with doorGroup, and the ending draws this saved one.
         this.stageNode = GameScreen.model;
         this.skyNode = new NodeTransform(AssetLoader.load(9));
         // (500, 500, 500) is the spot this class moves nodes to while they are not in use, far
         // outside the ±128 play square; the ending moves skyNode into view.
         this.skyNode.setTranslation(500.0F, 500.0F, 500.0F);

         Image image;
         Image2D texture2D;
         try {
            image = Image.createImage("/sol_black.png");
            texture2D = new Image2D(Image2D.RGB, image);
            this.blackTexture = new Texture2D(texture2D);
            image = Image.createImage("/sol_brown.png");
            texture2D = new Image2D(Image2D.RGB, image);
            brownTexture = new Texture2D(texture2D);
         } catch (Exception e) {
            // A failed image load is only printed here.
            System.out.println("Images   " + e);
         }

         // Texture2D.FUNC_REPLACE makes the texture colour replace the surface colour rather than
         // modulate it.
         brownTexture.setBlending(Texture2D.FUNC_REPLACE);
         this.blackTexture.setBlending(Texture2D.FUNC_REPLACE);
         // Created once and reused by isBlockedAt for every fade and restore.
         this.compositingMode = new CompositingMode();

         NodeTransform unitModel = new NodeTransform(AssetLoader.load(6));
         // enemies and units name the same three-element array, so a write through either is seen
         // through both.
         GameScene.enemies = GameScene.units = new GameObject[3];

         for (int n = 0; n < 3; ++n) {
            // Each unit gets its own duplicate of the loaded model so transform and animation are
            // per unit. Indices are 1-based, which is why spawnUnit uses index() - 1 for the ring.
            GameScene.units[n] = new GameObject((Node)((Object3D)unitModel.node).duplicate());
            GameScene.units[n].setIndex((byte)(n + 1));
            GameScene.units[n].animState = 0;
            // One ring model per unit, loaded separately for each.
            this.rings[n] = new NodeTransform(ModelLoader.load("/common/ring.m3g"));
         }

         // Unit 2 starts flipped with the brown texture. startLevel and setupStage switch units
         // between brown/flipped and black/unflipped, so keep these settings in step with them.
         GameScene.units[2].flipped = true;
         this.applyTexture(GameScene.units[0], this.blackTexture, 2);
         this.applyTexture(GameScene.units[1], this.blackTexture, 2);
         this.applyTexture(GameScene.units[2], this.brownTexture, 3);
         // Rows are indexed by tileZ and columns by tileX: 42 rows of 43 codes, the last four rows
         // all zero. checkPlayerTile, canStepOn, isUnitBlocked, isPathBlocked and isBlockedAt all
         // read these codes, and the gate and the tower checkpoint write wall code 1 into row 1 at
         // run time.
         byte[][] grid = new byte[][]{
              {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 106, 106, 106, 106, 106, 106, 106, 106,
              106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106, 106},
              {1, 67, 6, 6, 6, 6, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 5, 4, 3, 2, 0, 0,
              0, 17, 72, 72, 77, 17, 74, 74, 34, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
              {1, 67, 6, 6, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 1, 31, 31, 31, 31, 31, 31,
              31, 17, 72, 72, 77, 17, 74, 74, 34, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
              {1, 67, 6, 6, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 1, 31, 31, 31, 31, 31, 31,
              31, 17, 72, 72, 77, 17, 74, 74, 34, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
              {1, 67, 6, 6, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 1, 32, 32, 32, 32, 32, 32,
              32, 17, 28, 17, 27, 17, 28, 17, 34, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
              {1, 67, 6, 6, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 1, 32, 32, 32, 32, 32, 32,
              32, 17, 28, 17, 27, 17, 28, 17, 34, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
              {1, 67, 6, 6, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
              28, 17, 28, 17, 28, 17, 28, 17, 34, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
              {1, 43, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
              28, 17, 28, 17, 28, 17, 28, 17, 34, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
              {1, 42, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
              28, 17, 76, 17, 28, 17, 28, 17, 34, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
              {1, 41, 62, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
              28, 17, 71, 17, 28, 17, 28, 17, 34, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
              {1, 40, 62, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 70, 71, 71, 71, 71, 71,
              28, 17, 28, 17, 28, 17, 28, 17, 75, 17, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 1},
              {1, 62, 62, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 71, 71, 71,
              71, 71, 76, 17, 73, 73, 78, 17, 75, 0, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 38, 38, 38, 38, 1, 1, 1, 1, 71, 71, 71,
              71, 71, 76, 17, 73, 73, 78, 17, 75, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 38, 38, 38, 38, 1, 1, 1, 1, 71, 71, 71,
              71, 71, 76, 17, 73, 73, 78, 17, 75, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70, 1},
              {1, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 7, 7, 7, 1, 1, 1, 107, 107, 107,
              107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 7, 7, 7, 1},
              {1, 102, 102, 102, 0, 0, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70, 1, 107, 107, 107, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35, 35, 36, 36, 37, 37, 37, 37, 37, 1},
              {1, 102, 102, 102, 0, 0, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70, 1, 107, 107, 107, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35, 35, 36, 36, 37, 37, 37, 37, 37, 1},
              {1, 102, 102, 102, 0, 0, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70, 1, 107, 107, 107, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35, 35, 36, 36, 0, 0, 0, 0, 0, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70, 1, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35, 35, 36, 36, 0, 0, 0, 0, 0, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70, 1, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 108, 108, 108, 0, 35, 35, 36, 36, 0, 0, 0, 0, 0, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70, 1, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 108, 108, 108, 0, 35, 35, 36, 36, 0, 0, 0, 0, 0, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 70, 70, 70, 70, 70, 1, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 108, 108, 108, 0, 35, 35, 36, 36, 0, 0, 0, 0, 0, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35, 35, 36, 36, 0, 0, 0, 0, 0, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 70, 70, 70, 70,
              70, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35, 35, 36, 36, 0, 0, 1, 1, 1, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 70, 70, 70, 70,
              70, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35, 35, 36, 36, 0, 0, 1, 1, 1, 1},
              {1, 0, 0, 0, 0, 101, 101, 101, 0, 0, 0, 101, 101, 101, 0, 0, 0, 1, 70, 70, 70, 70,
              70, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35, 35, 36, 36, 0, 0, 1, 1, 1, 1},
              {101, 101, 101, 101, 101, 101, 101, 101, 39, 39, 39, 101, 101, 101, 101, 101, 101, 101, 7, 7,
              7, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
              {1, 0, 0, 0, 0, 101, 101, 101, 0, 0, 0, 101, 101, 101, 0, 0, 0, 1, 44, 44, 44, 44,
              1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 30, 30, 30, 30,
              1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 70, 70, 70, 70,
              1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 7, 7, 7, 7,
              1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 70, 70, 70, 70,
              1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 30, 30, 30, 30,
              1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 61, 61, 61, 61,
              1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 61, 61, 61, 61,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6, 6, 6, 6, 6, 6, 6, 1},
              {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 45, 46,
              47, 48, 29, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 33, 6, 6, 6, 6, 6, 6, 1},
              {1, 0, 0, 0, 0, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
              {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
              new byte[43],
              new byte[43],
              new byte[43],
              new byte[43]};
         // The writes into row 1 by the gate and startLevel stay in this array until the scene is
         // rebuilt.
         this.grid = grid;
         TerrainData.patrolSegments = this.patrolSegments;
         this.controller = parent;
         // playerPos is the controller's matrix itself, not a copy. Elements 3, 7 and 11 are read
         // as x, height and z, so every write to playerPos in the tile rules moves the player
         // directly.
         this.playerPos = this.controller.matrix;
         this.controller.reset();
         // The renderer receives the shared unit array, so units placed later by setupStage are
         // the ones it sees.
         this.renderer = new ObjectRenderer(GameScene.units, parent);
         this.blockTiles = new byte[]{100, 101, 102};
         this.altBlockTiles = new byte[]{106, 107, 108};
         this.selectedBlockIndex = -1;
         this.halfWidth = 129;
         this.halfDepth = 126;
         this.gridCols = 43.0F;
         this.gridRows = 42.0F;
         // Example: x = -107 maps to column (int)((-107 + 129) / 6) = (int)3.67 = 3.
         this.tileStepX = (float)(2 * this.halfWidth) / this.gridCols;
         // Example: z = 85 maps to row (int)((85 + 126) / 6) = (int)35.17 = 35, so the start
         // position (-107, 85) lies in cell (3, 35).
         this.tileStepZ = (float)(2 * this.halfDepth) / this.gridRows;

         // Five props wrapped around one loaded node, each scaled by 2.5; startLevel and tiles 16
         // and 37 move them between three layouts.
         NodeTransform propModel = new NodeTransform(AssetLoader.load(18));
         for(int i = 0; i < 5; ++i){
            this.props[i] = new NodeTransform(propModel.node);
            this.props[i].setScale(2.5F, 2.5F, 2.5F);
        }

         // Start layout of the props. The first branch of startLevel puts them back at the same
         // five points, so change both together.
         this.props[0].setTranslation(-60.0F, 3.0F, 53.0F);
         this.props[1].setTranslation(-97.0F, 3.0F, -20.0F);
         this.props[2].setTranslation(-35.0F, 3.0F, -25.0F);
         this.props[3].setTranslation(-112.0F, 3.0F, -69.0F);
         this.props[4].setTranslation(-78.0F, 13.0F, -115.0F);

         // Every spike is built on this one loaded spike node.
         NodeTransform spikeModel = new NodeTransform(AssetLoader.load(30));
         int xPos;

         // Only columns 8 to 14 of row 1 can hold tiles 9 to 15, so this loop makes exactly seven
         // spikes in slots 0 to 6. The start checkpoint in startLevel resets exactly those seven.
         for(xPos = 8; xPos < 15; ++xPos) {
            switch(grid[1][xPos]) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
               this.spikeNodes[this.spikeCount] = new NodeTransform(spikeModel.node);
               // tileToWorld gives the cell centre; for column 8 of row 1 that is x = 8 * 6 - 129
               // + 3 = -78 and z = 1 * 6 - 126 + 3 = -117.
               float[] vec = this.tileToWorld(xPos, 1);
               // 9.5 is the raised height, and setElement(7, 9.5F) in startLevel restores it. A
               // spike counts as sinking once it is below 6.0.
               this.spikeNodes[this.spikeCount].setTranslation(vec[0], 9.5F, vec[1]);
               ++this.spikeCount;
            }
         }

         // Ground, shadow, fog, pillar and overlay; all except ground and pillar start parked. The
         // pillar spot (111, 3, 4) is restored by the bridge checkpoint.
         this.groundNode = new NodeTransform(AssetLoader.load(11));
         this.groundNode.setScale(0.4F, 0.4F, 0.4F);
         this.shadowNode = new NodeTransform(AssetLoader.load(10));
         this.shadowNode.setTranslation(1000.0F, 1000.0F, 1000.0F);
         this.fogNode = new NodeTransform(AssetLoader.load(17));
         this.fogNode.setTranslation(500.0F, 500.0F, 500.0F);
         this.pillarNode = new NodeTransform(AssetLoader.load(20));
         this.pillarNode.setTranslation(111.0F, 3.0F, 4.0F);
         this.overlayNode = new NodeTransform(AssetLoader.load(13));
         this.overlayNode.setTranslation(500.0F, 500.0F, 500.0F);

         // Both section models share the huts image: it goes on the huts mesh, on the tower's
         // first mesh, and on appearance 0 of part 0 of asset 26 and of part 8 of asset 29, while
         // appearance 1 of those two parts gets the floor image.
         try {
            image = Image.createImage("/Level2/Level2Huts.png");
            texture2D = new Image2D(Image2D.RGB, image);
            this.hutsGroup = new NodeTransform(AssetLoader.load(27));
            AssetLoader.unload(27);
            this.towerGroup = new NodeTransform(AssetLoader.load(28));
            AssetLoader.unload(28);
            this.doorGroup = new NodeTransform(AssetLoader.load(29));
            // currentAppearance is the huts mesh's own appearance object, put back on the mesh
            // right after its texture is set, so later compositing changes in isBlockedAt show
            // immediately.
            this.currentAppearance = ((Mesh)((Group)this.hutsGroup.node).getChild(0)).getAppearance(0);
            this.currentAppearance.getTexture(0).setImage(texture2D);
            ((Mesh)AssetLoader.get(26, 0)).getAppearance(0).getPolygonMode().setCulling(PolygonMode.CULL_BACK);
            ((Mesh)((Group)this.hutsGroup.node).getChild(0)).setAppearance(0, this.currentAppearance);
            Image floorImage = Image.createImage("/Level2/Level2Floor.png");
            Image2D floorTexture = new Image2D(Image2D.RGB, floorImage);
            ((Mesh)AssetLoader.get(26, 0)).getAppearance(0).getTexture(0).setImage(texture2D);
            ((Mesh)AssetLoader.get(26, 0)).getAppearance(1).getTexture(0).setImage(floorTexture);
            ((Mesh)((Group)this.hutsGroup.node).getChild(2)).setTranslation(0.0F, -0.3F, 0.0F);
            // Held for the tower switch, where it replaces currentAppearance so the fade edits the
            // tower's material.
            this.alternateAppearance = ((Mesh)((Group)this.towerGroup.node).getChild(0)).getAppearance(0);
            this.alternateAppearance.getTexture(0).setImage(texture2D);
            ((Mesh)AssetLoader.get(29, 8)).getAppearance(0).getTexture(0).setImage(texture2D);
            ((Mesh)AssetLoader.get(29, 8)).getAppearance(1).getTexture(0).setImage(floorTexture);
         } catch (Exception e) {
            System.out.println("texture " + e);
         }

         // Sparkle trail effect, scaled to 0.8; update places and animates it while showTrail is
         // set.
         this.sparkleNode = new NodeTransform(ModelLoader.load("/SparkleEffect.m3g"));
         this.sparkleNode.scale(0.8F, 0.8F, 0.8F);
         this.effectNode = new NodeTransform(AssetLoader.load(16));
         this.effectNode.setTranslation(500.0F, 500.0F, 500.0F);
         this.cloudNode = new NodeTransform(AssetLoader.load(14));
         this.cloudNode.setTranslation(500.0F, 500.0F, 500.0F);
      }

      /**
       * Runs one frame. deltaTime is clamped and scaled first because every timer and movement
       * below scales with it; then super.update() runs, the camera is chosen from sceneStep,
       * flagged spikes and an alarmed player sink, at most one platform block moves, the stage-12
       * script runs, and frameFlags is cleared last.
       */
      public final void update() {
         // The 100 ms cap keeps one slow frame from moving a platform piece more than 0.7 units, a
         // spike more than 3 units or a sinking player more than 2 units.
         if (Display2.deltaTime > 100) {
            Display2.deltaTime = 100;
         }

         // While the controller is locked in animation 11, time runs at 30%: a 100 ms frame counts
         // as 30 ms for everything below.
         if (controller.locked && controller.animState == 11) {
            Display2.deltaTime = (int)((float)Display2.deltaTime * 0.3F);
         } else if (this.sceneStep == 100) {
            // Outside that slowed state a leftover sceneStep of 100 falls back to the follow
            // camera.
            this.sceneStep = 0;
         }

         // Once strikeLanded is set, the camera returns to sceneStep 0 after 100 ms and the flag
         // clears after 1000 ms.
         if (this.strikeLanded) {
            this.endTimer += (float)Display2.deltaTime;
            if (this.endTimer > 100.0F) {
               this.sceneStep = 0;
            }

            if (this.endTimer > 1000.0F) {
               this.strikeLanded = false;
               this.endTimer = 0.0F;
            }
         }

         // the units' strikes cost health in every section; tile 6 reads them in super.update()
         updateHud();
         super.update();
         if (showTrail) {
            // In controller animation 12 the sparkle sits 3 units behind the target unit along
            // that unit's third axis; when the target unit is in action state 1 it sits 2 units
            // behind the player instead. Height is fixed at 5.
            if (controller.animState == 12) {
               sparkleNode.setTranslation(GameScene.units[controller.targetIndex].matrix[3] - 3.0F * (GameScene.units[controller.targetIndex].matrix[2]), 5.0F, GameScene.units[controller.targetIndex].matrix[11] - 3.0F * (GameScene.units[controller.targetIndex].matrix[10]));
            } else if (GameScene.units[controller.targetIndex].actionState == 1) {
               sparkleNode.setTranslation(this.playerPos[3] - 2.0F * this.playerPos[2], 5.0F, this.playerPos[11] - 2.0F * this.playerPos[10]);
            }

            // flags serves as the effect's elapsed time: it drives animate() and ends the trail
            // once it passes 400 ms.
            this.sparkleNode.flags += Display2.deltaTime;
            if (this.sparkleNode.flags > 400) {
               this.sparkleNode.flags = 0;
               showTrail = false;
               this.sparkleNode.setTranslation(500.0F, 500.0F, 500.0F);
            }

            ((Object3D)this.sparkleNode.node).animate(this.sparkleNode.flags);
         }

         int discTimer = 0;

         // A unit below 20 distance that still has health switches to action state 1 when its
         // height is within 2 units of the player's. Units in state 10 are left alone.
         while(discTimer < this.unitCount) {
            if (GameScene.units[discTimer].distance < 20.0F && GameScene.units[discTimer].health > 0) {
               float dz = this.playerPos[7] - GameScene.units[discTimer].matrix[7];
               if (dz < 0.0F) {
                  dz = -dz;
               }

               if (dz < 2.0F && GameScene.units[discTimer].animState != 10) {
                  GameScene.units[discTimer].animState = 1;
               }
            }

            ++discTimer;
         }

         // sceneStep selects the camera. 0 follows through resetCamera. 1 and 2 watch the player
         // from +23 and -20 on z. 12 only retargets. 30 and the stage-12 values are handled
         // further down.
         if (sceneStep == 0) {
            this.resetCamera();
         } else if (sceneStep == 12) {
            Display2.camera.setTarget(this.cameraTarget[0], this.cameraTarget[1], this.cameraTarget[2]);
         } else if (sceneStep == 1) {
            Display2.camera.setPosition(this.playerPos[3], this.playerPos[7] + 10.0F, this.playerPos[11] + 23.0F);
            Display2.camera.setTarget(this.playerPos[3], this.playerPos[7] + 2.0F, this.playerPos[11]);
         } else if (sceneStep == 2) {
            Display2.camera.setPosition(this.playerPos[3], this.playerPos[7] + 10.0F, this.playerPos[11] - 20.0F);
            Display2.camera.setTarget(this.playerPos[3], this.playerPos[7] + 2.0F, this.playerPos[11]);
         }

         this.updatePhysics(5);
         int j;
         // Flagged spikes sink 0.03 units per ms until they pass -2. From 9.5 that takes about
         // 11.5 / 0.03 = 383 ms, and the drop below 6 that the walkway tiles treat as sunk comes
         // after 3.5 / 0.03 = about 117 ms.
         if (this.unitsTriggered) {
            for (j = 0; j < 10; ++j) {
               if (this.triggerFlags[j] == 1 && this.spikeNodes[j].getTranslationY() > -2.0F) {
                  this.spikeNodes[j].lowerY((float)Display2.deltaTime * 0.03F);
               }
            }
         }

         // alarmed means the player stands on a sunken spike. The player sinks 0.02 units per ms,
         // so dropping from 10 to 3 takes 350 ms. At height 3 or lower they are killed once; the
         // animState 5 and health checks stop repeats.
         if (this.alarmed) {
            if (this.playerPos[7] > 3.0F) {
               this.cameraLocked = false;
               controller.matrix[7] -= (float)Display2.deltaTime * 0.02F;
            } else if (controller.animState != 5 && GameScreen.playerHealth > 0) {
               GameScreen.playerHealth = 0;
               this.controller.respawnFlag = true;
               this.controller.setState((byte)5);
            }
         }

         Level2Scene scene = this;
         // moving platforms: only one of these blocks runs its movement per frame
         doors: {
         // Each platform block moves its piece down 0.007 units per ms while doorRising is true
         // and up while false, and refuses a step that would reach -6 or 0; break doors then skips
         // the rest. At the bottom it waits 3000 ms, turns back and sets playable; at the top it
         // waits 2500 ms. Stage 2 drives part 3 of asset 26 until tile 38 sets doorOpen. At the
         // 100 ms cap eight moves of 0.7 reach -5.6, the ninth is refused, and playable clears
         // once the piece is below -2.
         if (this.stage == 2 && !this.doorOpen) {
            float[] doorTrans = new float[3];
            ((Transformable)AssetLoader.get(26, 3)).getTranslation(doorTrans);
            if (scene.doorRising) {
               float newY = doorTrans[1] - (float)Display2.deltaTime * 0.007F;
               if (doorTrans[1] < -2.0F) {
                  scene.playable = false;
               }

               if (newY <= -6.0F) {
                  doorTrans[1] = -5.5F;
                  scene.pauseTimer += (float)Display2.deltaTime;
                  if (scene.pauseTimer > 3000.0F) {
                     scene.doorRising = false;
                     scene.pauseTimer = 0.0F;
                     scene.playable = true;
                  }

                  break doors;
               }

                ((Transformable)AssetLoader.get(26, 3)).translate(0.0F, -(float)Display2.deltaTime * 0.007F, 0.0F);
            } else if (!scene.doorRising) {
               float newY = doorTrans[1] + (float)Display2.deltaTime * 0.007F;
               if (newY >= 0.0F) {
                  doorTrans[1] = 0.0F;
                  scene.pauseTimer += (float)Display2.deltaTime;
                  if (scene.pauseTimer > 2500.0F) {
                     scene.doorRising = true;
                     scene.pauseTimer = 0.0F;
                  }

                  break doors;
               }

                ((Transformable)AssetLoader.get(26, 3)).translate(0.0F, (float)Display2.deltaTime * 0.007F, 0.0F);
            }
         }

         // In stages 3 to 5, with doorOpen set by tile 38, part 2 of asset 26 sinks once: near -6
         // it clears doorRising and doorOpen, so the block stays off until doorOpen is set again.
         // It moves only while the player is above height 3 and unit 2's height is not exactly 10.
         if ((scene.stage == 3 || scene.stage == 4 || scene.stage == 5) && GameScene.units[2].matrix[7] != 10.0F && scene.playerPos[7] > 3.0F) {
            if (scene.doorOpen) {
               float[] doorTrans = new float[3];
                ((Transformable)AssetLoader.get(26, 2)).getTranslation(doorTrans);
               if (scene.doorRising) {
                  float newY = doorTrans[1] - (float)Display2.deltaTime * 0.007F;
                  if (doorTrans[1] < -2.0F) {
                     scene.playable = false;
                  }

                  if (newY <= -6.0F) {
                     doorTrans[1] = -5.5F;
                     scene.doorRising = false;
                     scene.doorOpen = false;
                     break doors;
                  }

                   ((Transformable)AssetLoader.get(26, 2)).translate(0.0F, -(float)Display2.deltaTime * 0.007F, 0.0F);
               }
            }
         }

         // Stage 8 drives part 0 of asset 29 with the same timing as stage 2; tile 37 puts the
         // piece back at 0 and sets doorOpen, which stops this block.
         if (scene.stage == 8 && !scene.doorOpen) {
            float[] doorTrans = new float[3];
             ((Transformable)AssetLoader.get(29, 0)).getTranslation(doorTrans);
            if (scene.doorRising) {
               float newY = doorTrans[1] - (float)Display2.deltaTime * 0.007F;
               if (doorTrans[1] < -2.0F) {
                  scene.playable = false;
               }

               if (newY <= -6.0F) {
                  doorTrans[1] = -5.5F;
                  scene.pauseTimer += (float)Display2.deltaTime;
                  if (scene.pauseTimer > 3000.0F) {
                     scene.doorRising = false;
                     scene.pauseTimer = 0.0F;
                     scene.playable = true;
                  }

                  break doors;
               }

                ((Transformable)AssetLoader.get(29, 0)).translate(0.0F, -(float)Display2.deltaTime * 0.007F, 0.0F);
            } else if (!scene.doorRising) {
               float newY = doorTrans[1] + (float)Display2.deltaTime * 0.007F;
               if (newY >= 0.0F) {
                  doorTrans[1] = 0.0F;
                  scene.pauseTimer += (float)Display2.deltaTime;
                  if (scene.pauseTimer > 2500.0F) {
                     scene.doorRising = true;
                     scene.pauseTimer = 0.0F;
                  }

                  break doors;
               }

                ((Transformable)AssetLoader.get(29, 0)).translate(0.0F, (float)Display2.deltaTime * 0.007F, 0.0F);
            }
         }

         // Stage 10 moves four pieces together. Children 1 and 3 move like the tracked child 1;
         // children 2 and 4 move the opposite way. startLevel starts 2 and 4 at -5 and 1 and 3 at
         // 0, so the pairs trade heights. Only child 1's height decides when the direction turns.
         if (scene.stage == 10 && scene.doorOpen) {
            float[] doorTrans = new float[3];
             ((Transformable)AssetLoader.get(29, 1)).getTranslation(doorTrans);
            if (scene.doorRising) {
               float newY = doorTrans[1] - (float)Display2.deltaTime * 0.007F;
               if (doorTrans[1] < -2.0F) {
                  scene.playable = false;
               }

               if (newY <= -6.0F) {
                  doorTrans[1] = -5.5F;
                  scene.pauseTimer += (float)Display2.deltaTime;
                  if (scene.pauseTimer > 3000.0F) {
                     scene.doorRising = false;
                     scene.pauseTimer = 0.0F;
                     scene.playable = true;
                  }

                  break doors;
               }

                ((Transformable)AssetLoader.get(29, 1)).translate(0.0F, -(float)Display2.deltaTime * 0.007F, 0.0F);
                ((Transformable)AssetLoader.get(29, 3)).translate(0.0F, -(float)Display2.deltaTime * 0.007F, 0.0F);
                ((Transformable)AssetLoader.get(29, 2)).translate(0.0F, (float)Display2.deltaTime * 0.007F, 0.0F);
                ((Transformable)AssetLoader.get(29, 4)).translate(0.0F, (float)Display2.deltaTime * 0.007F, 0.0F);
            } else if (!scene.doorRising) {
               float newY = doorTrans[1] + (float)Display2.deltaTime * 0.007F;
               if (newY >= 0.0F) {
                  doorTrans[1] = 0.0F;
                  scene.pauseTimer += (float)Display2.deltaTime;
                  if (scene.pauseTimer > 2500.0F) {
                     scene.doorRising = true;
                     scene.pauseTimer = 0.0F;
                  }

                  break doors;
               }

                ((Transformable)AssetLoader.get(29, 1)).translate(0.0F, (float)Display2.deltaTime * 0.007F, 0.0F);
                ((Transformable)AssetLoader.get(29, 3)).translate(0.0F, (float)Display2.deltaTime * 0.007F, 0.0F);
                ((Transformable)AssetLoader.get(29, 2)).translate(0.0F, -(float)Display2.deltaTime * 0.007F, 0.0F);
                ((Transformable)AssetLoader.get(29, 4)).translate(0.0F, -(float)Display2.deltaTime * 0.007F, 0.0F);
            }
         }
         }

         // Key state is zeroed on every stage-12 frame; the ending's steps advance only through
         // onKey.
         if (stage == 12) {
            cameraLocked = false;
            Input.pressedKeys = 0;
            // First 3000 ms: on the first frame the player is placed at (99, 10, 60) in state 18
            // with the chase camera (sceneStep 30), and from 2000 ms the controller is held in
            // state 20. The minimap stays off throughout.
            if (bossTimer < 3000.0F) {
               minimapVisible = false;
               bossTimer += (float)Display2.deltaTime;
               if (bossTimer < 2000.0F) {
                  if (firstVisit) {
                     if (Display2.progress.musicState == 1) {
                        GameScreen.applyKeyEffect(12);
                     }

                     controller.setState((byte)18);
                     controller.setPosition(99.0F, 10.0F, 60.0F);
                     firstVisit = false;
                     sceneStep = 30;
                  }

                  cameraMode = 7;
               } else {
                  controller.setState((byte)20);
               }

               // The cloud follows the player, turns 3 degrees per frame and loops its animation
               // over about 1000 ms.
               cloudNode.setTranslation(playerPos[3], playerPos[7], playerPos[11]);
               cloudNode.rotate(3.0F, 0.0F, 1.0F, 0.0F);
               if (cloudNode.flags > 1000) {
                  cloudNode.flags = 0;
               }

               cloudNode.flags += Display2.deltaTime;
               ((Object3D)cloudNode.node).animate(cloudNode.flags);
            } else {
               // After 3000 ms the scripted ending runs, and onKey advances sceneStep. firstVisit
               // serves as a latch that flips once per step, so each step's setup runs only on its
               // first frame.
               cameraMode = 0;
               minimapVisible = true;
               phase = 8;
               cameraLocked = false;
               cloudNode.setTranslation(500.0F, 500.0F, 500.0F);
               // restartPending comes from startLevel; the first ending frame after a restart uses
               // it to begin at step 0.
               if (restartPending) {
                  restartPending = false;
                  sceneStep = 0;
               }

               // Below pending 1, the dialog is armed once, guarded by moveMode. Otherwise
               // the next mode is requested on every frame.
               if (Display2.progress.pending < 1) {
                  if (!Display2.progress.moveMode) {
                     Display2.progress.dialogActive = false;
                     Display2.progress.moveMode = true;
                     // GameScreen draws the end text and StageScreen takes its keys only while
                     // the scene is not active.
                     this.active = false;
                     Display2.progress.dialogDone = false;
                     Display2.progress.currentPos = 0;
                     Display2.progress.targetPos = 0;
                     Display2.progress.charIndex = 0;
                  }
               } else {
                  Display2.progress.resultCode = 2;
                  Display2.progress.menuIndex = 0;
               }

               // The player and skyNode are reset and placed again on every ending frame, so their
               // poses cannot drift; skyNode is reused as an animated node 10 units from the
               // player on x, facing the same way.
               controller.resetTransform();
               controller.setPosition(-84.0F, 0.0F, 56.0F);
               controller.rotate(90.0F, 0.0F, -1.0F, 0.0F);
               skyNode.identity();
               skyNode.setTranslation(-74.0F, 0.0F, 56.0F);
               skyNode.rotate(90.0F, 0.0F, -1.0F, 0.0F);
               skyNode.flags += Display2.deltaTime;
               // Steps 0 and 2: on entry firstVisit is false (the boss start cleared it), so the
               // animation restarts at 0 and the step becomes 2. Afterwards any time between 1000
               // and 6500 jumps to 6501, so the node plays 0 to 1000 once and then moves to its
               // tail.
               if (sceneStep == 0 || sceneStep == 2) {
                  if (!firstVisit) {
                     skyNode.flags = 0;
                     sceneStep = 2;
                     firstVisit = true;
                  } else if (skyNode.flags > 1000 && skyNode.flags < 6500) {
                     skyNode.flags = 6501;
                  }

                  Display2.camera.setPosition(-81.7F, 5.0F, 63.0F);
                  Display2.camera.setTarget(skyNode.matrix[3], 5.0F, skyNode.matrix[11]);
               }

               // sceneStep 4 and 6 face the player from (-77, 5, 60). On 4 the controller gets
               // state 13 and sceneStep moves to 6; on 6 it gets state 14.
               if (sceneStep != 4 && sceneStep != 6) {
                  // Steps 3 and 7 use a fixed camera and restart the animation on their first
                  // frame. Traced with the latch: step 2 leaves firstVisit true, so step 3
                  // restarts and clears it, step 4 sees false, sets state 13 and step 6 and sets
                  // it true, step 6 then does nothing more, and step 7 sees true and restarts
                  // again.
                  if (sceneStep != 3 && sceneStep != 7) {
                     if (sceneStep == 6) {
                        Display2.camera.setPosition(-80.0F, 5.0F, 57.0F);
                        Display2.camera.setTarget(playerPos[3], 5.0F, playerPos[11]);
                     }
                  } else {
                     Display2.camera.setPosition(-80.6F, 5.0F, 71.1F);
                     Display2.camera.setTarget(-80.2F, 5.0F, 66.1F);
                     if (firstVisit) {
                        skyNode.flags = 0;
                        firstVisit = false;
                     } else if (skyNode.flags > 1000 && skyNode.flags < 6500) {
                        skyNode.flags = 6501;
                     }
                  }
               } else {
                  Display2.camera.setPosition(-77.0F, 5.0F, 60.0F);
                  Display2.camera.setTarget(playerPos[3], 5.0F, playerPos[11]);
                  if (!firstVisit) {
                     if (sceneStep == 4) {
                        controller.setState((byte)13);
                        sceneStep = 6;
                     } else {
                        controller.setState((byte)14);
                     }

                     firstVisit = true;
                  }
               }

               // Time above 7300 wraps to 6501, so the node keeps looping the last 800 ms of its
               // animation.
               if (skyNode.flags > 7300) {
                  skyNode.flags = 6501;
               }

               ((Object3D)skyNode.node).animate(skyNode.flags);
            }
         }

         // Chase view for sceneStep 30, which the first stage-12 frame sets: 7 units back along the
         // player's third axis and 4 up.
         if (sceneStep == 30) {
            Display2.camera.setPosition(playerPos[3] - 7.0F * playerPos[2], playerPos[7] + 4.0F, playerPos[11] - 7.0F * playerPos[10]);
            Display2.camera.setTarget(playerPos[3], playerPos[7] + 3.0F, playerPos[11]);
         }

         // frameFlags holds the units' strikes of this frame and is cleared at the end of every
         // frame. Tile 6 resets sceneStep only while it is 0.
         updateDoors();
         frameFlags = 0;
      }

      /**
       * Each call advances stage by one and places units for the new stage through setupStage.
       * Reaching 11 sets stageDone. The stage values tested elsewhere (2, 5, 8, 10, 12) therefore
       * count these calls, apart from direct writes in checkPlayerTile and startLevel.
       */
      protected final void spawnUnit(GameObject unit) {
         unit.animState = 0;
         unit.active = true;
         unit.health = 120;
         unit.idleTime = 0;
         GameObject.ready = true;
         unit.visible = true;
         unit.alerted = false;
         ++this.spawnCount;
         ++this.stage;
         if (this.stage == 11) {
            this.stageDone = true;
         }

         unit.stepCount = 0;
         // setupStage first parks the unit at 1000; only stages 1, 2, 5, 8 and 10 place units
         // again, so any other stage leaves this unit parked, and updateNodes neither moves it nor
         // draws its ring.
         this.setupStage(this.stage, unit);
         // Unit indices start at 1, so index 1 uses ring 0.
         this.rings[unit.index() - 1].setTranslation(500.0F, 500.0F, 500.0F);
         this.shadowNode.setTranslation(500.0F, 500.0F, 500.0F);
         this.spawnFlag = true;
         this.overlayNode.setTranslation(500.0F, 500.0F, 500.0F);
         this.overlayNode.identity();
         unit.moving = false;
         unit.turning = false;
         unit.frameIndex = 0;
         this.playerHealthFlag = 0;
         unit.setAnim((byte)8);

         // All three velocity components are cleared so the respawned unit starts still.
         for(int i = 0; i < 3; ++i) {
            unit.velocity[i] = 0.0F;
         }
      }

      /**
       * Returns true to refuse the player's position and false to accept it. It also applies the
       * current tile's effects: height snap, respawn point, camera mode and traps. The tileX and
       * tileZ it sets are read by isPathBlocked, isBlockedAt and renderHud.
       */
      protected final boolean checkPlayerTile() {
         // Cell indices are computed before the bounds test; with 6-unit cells x = 128 gives (128
         // + 129) / 6 = 42, the last column, and z = 125 gives row (125 + 126) / 6 = 41.
         tileX = (int)((playerPos[3] + (float) halfWidth) / tileStepX);
         tileZ = (int)((playerPos[11] + (float) halfDepth) / tileStepZ);

         // Positions outside the play square are refused before the grid is indexed, which keeps
         // tileX and tileZ valid for the switch below.
         if (playerPos[3] < -128.0F || playerPos[3] > 128.0F || playerPos[11] < -125.0F || playerPos[11] > 125.0F) {
            return true;
         }

         // Each case either returns true to refuse or breaks to accept; many also snap
         // playerPos[7], which moves the player because playerPos is the controller's matrix.
         switch(grid[tileZ][tileX]) {

            // Open floor is refused while the player is above height 3 and otherwise snaps height
            // to 0. The follow camera returns here except in stage 12 and during scripted steps
            // 100, 115 and 116.
            case 0:
                if(playerPos[7]>3.0F)
                    return true;

                if (stage < 12 && sceneStep != 100 && sceneStep != 115 && sceneStep != 116) {
                    sceneStep = 0;
                }

                if (playerPos[7] <= 3.0F) {
                    playerPos[7] = 0.0F;
                }
                break;
            // Walls and every hut block code are always refused.
            case 1:
            case 100:
            case 101:
            case 102:
            case 106:
            case 107:
            case 108:
               return true;
            // Codes 2 to 5 and their alternates form steps at heights 2, 4, 6 and 8; each higher
            // step accepts only a player already above 1, 3 or 5 respectively. Example: from
            // height 2 the player may enter a code-3 cell and is set to 4, but from height 0 the
            // same cell is refused.
            case 2:
            case 40:
            case 45:
               playerPos[7] = 2.0F;
               if (grid[tileZ][tileX] == 40) {
                  respawnX = -118;
                  respawnZ = -92;
               } else if (grid[tileZ][tileX] == 45) {
                  respawnX = 91;
                  respawnZ = 85;
               }
               break;
            case 3:
            case 41:
            case 46:
               if(playerPos[7] > 1.0F){
                  playerPos[7] = 4.0F;
                  break;
               }else{
                  return true;
               }
            case 4:
            case 42:
            case 47:
               if(playerPos[7] > 3.0F){
                  playerPos[7] = 6.0F;
                  break;
               }else{
                  return true;
               }
            // Tile 5 is the gate. Standing on it for 2000 ms above height 0 switches the level to
            // the tower section and closes the tile-16 cell beside it. gateTimer is then set to
            // -10000, so it takes another 12000 ms to fire again. Health is saved in the backups
            // that startLevel restores.
            case 5:
            case 43:
            case 48:
               if (grid[tileZ][tileX] == 5 && playerPos[7] > 0.0F) {
                  cameraLocked = false;
                  gateTimer += Display2.deltaTime;
                  if (gateTimer > 2000) {
                     gateTimer = -10000;
                     grid[1][15] = 1;
                     direction = -1;
                     stage = 5;
                     GameScreen.model = doorGroup;
                     playable = true;
                     savedSpawnCount = spawnCount;
                     cameraMode = 3;
                     hutsGroup = towerGroup;
                     currentAppearance = alternateAppearance;
                     blockTiles = altBlockTiles;
                     Display2.menuResources.setState(5);
                     GameScreen.stageId = 3;
                     if (GameScreen.playerHealth > 0) {
                        playerHealthBackup = GameScreen.playerHealth;
                        enemyHealthBackup = GameScreen.enemyHealth;
                     }
                  }
               }

               // From here 5, 43 and 48 act as the top step at height 8, which also restores the
               // follow camera; 43 sets a respawn point as well.
               if(playerPos[7] > 5.0F){
                  playerPos[7] = 8.0F;
                  sceneStep = 0;
                  if (grid[tileZ][tileX] == 43) {
                     respawnX = -83;
                     respawnZ = -115;
                  }
                  break;
               }else{
                  return true;
               }
            // Above height 7 the player is set to 10. At exactly 0, code 6 refuses a circle of
            // radius about 2.65 around (-90, -89) since distanceSq < 7; e.g. (-89, -88) gives 1 +
            // 1 = 2 and is refused. Code 67 refuses any entry at height 0, and heights between 0
            // and 7 are accepted unchanged.
            case 6:
            case 67:

                if(playerPos[7] > 7.0F){
                    playerPos[7] = 10.0F;
                    if (stage < 12 && sceneStep != 100 && frameFlags == 0 && sceneStep != 115) {
                        sceneStep = 0;
                  }
                  break;
                }else if (playerPos[7]==0.0F) {
                   if (grid[tileZ][tileX] == 6) {
                      float distanceSq = (playerPos[3] + 90) * (playerPos[3] + 90) + (playerPos[11] + 89) * (playerPos[11] + 89);
                      if (distanceSq < 7)
                         return true;
                      break;
                   }else if (grid[tileZ][tileX] == 67)
                      return true;
                }
                break;

            // While playable is true this kills a living player and is refused; while false it is
            // accepted.
            case 7:
                if (playable) {
                    if (GameScreen.playerHealth > 0) {
                        GameScreen.playerHealth = 0;
                        controller.respawnFlag = true;
                    }
                    return true;
                }
                break;
            // Entry to the row-1 walkway above height 9: height 10, z pinned to -115, camera step
            // 1 and a respawn point. While playable is true it kills and refuses, so crossing
            // needs playable false, which the stage-2 platform causes while its piece is below -2;
            // the crossing path then sets doorRising.
            case 8:
                if(playerPos[7] > 9.0F){
                    playerPos[7] = 10.0F;
                    playerPos[11] = -115.0F;
                    sceneStep = 1;
                    if (unitsTriggered) {
                        triggerFlags[0] = 1;
                    }
                    respawnX = -34;
                    respawnZ = -115;
                    if (playable && GameScreen.playerHealth > 0) {
                        GameScreen.playerHealth = 0;
                        controller.respawnFlag = true;
                        return true;
                    }else{
                         doorRising = true;
                    }
                }
                break;

            // Walkway tiles 9 to 15 (z pinned to -115) and 18 to 24 (z pinned to 86.6) own spike
            // slots 0 to 6; tiles 25 to 27 own 7 to 9. From the second tile on, a tile flags the
            // previous slot at once and its own slot after 1000 ms. If its own spike is already
            // below 6, alarmed is set. Example: 1000 ms on tile 11 flags slot 2, and about 117 ms
            // later spike 2 is below 6, so the player falls.
            case 9:
            case 18:
                if(playerPos[7] > 9.0F){
                    unitsTriggered = true;
                    // Tile 9 also moves part 1 of asset 26 to (-5, -5, -5); the start checkpoint
                    // in startLevel puts it back at 0.
                    if (grid[tileZ][tileX] == 9) {
                        playerPos[11] = -115.0F;
                        ((Transformable)AssetLoader.get(26, 1)).setTranslation(-5.0F, -5.0F, -5.0F);
                    } else if (grid[tileZ][tileX] == 18) {
                        playerPos[11] = 86.6F;
                    }
                    // Codes 9, 11, 13, 15, 18, 20, 22, 24 and 26 set timerRunning and the others
                    // clear it, each change zeroing triggerTimer, so the 1000 ms is measured
                    // afresh on every tile.
                    if (!timerRunning) {
                        triggerTimer = 0;
                        timerRunning = true;
                    }

                    triggerTimer += Display2.deltaTime;
                    if (triggerTimer > 1000) {
                        triggerFlags[0] = 1;
                    }

                    if (spikeNodes[0].getTranslationY() < 6.0F) {
                        alarmed = true;
                    }
                    break;
                }else{
                    // Below the walkway only height exactly 0 is punished: state 2, respawn, 3
                    // health lost, a vibration if enabled, and the cell refused. Heights between 0
                    // and 9 are accepted.
                    if (playerPos[7] == 0.0F) {
                        controller.setState((byte)2);
                        controller.respawnFlag = true;
                        GameScreen.playerHealth -= 3;
                        if (Display2.progress.vibrateState == 1) {
                            MainMIDlet.vibrationEnabled = true;
                            MainMIDlet.vibrate();
                        }

                        return true;
                    }
                }
                break;
            case 10:
            case 19:
                if(playerPos[7] > 9.0F){
                    if (grid[tileZ][tileX] == 10) {
                        playerPos[11] = -115.0F;
                    } else if (grid[tileZ][tileX] == 19) {
                        playerPos[11] = 86.6F;
                    }
                    if (timerRunning) {
                        triggerTimer = 0;
                        timerRunning = false;
                    }

                    triggerFlags[0] = 1;
                    triggerTimer += Display2.deltaTime;
                    if (triggerTimer > 1000) {
                        triggerFlags[1] = 1;
                    }

                    if (spikeNodes[1].getTranslationY() < 6.0F) {
                        alarmed = true;
                    }
                    break;
                }else{
                    if (playerPos[7] == 0.0F) {
                        controller.setState((byte)2);
                        controller.respawnFlag = true;
                        GameScreen.playerHealth -= 3;
                        if (Display2.progress.vibrateState == 1) {
                            MainMIDlet.vibrationEnabled = true;
                            MainMIDlet.vibrate();
                        }

                        return true;
                    }

                }
                break;

            case 11:
            case 20:
                if(playerPos[7] > 9.0F){
                    if (!timerRunning) {
                        triggerTimer = 0;
                        timerRunning = true;
                    }

                    triggerFlags[1] = 1;
                    triggerTimer += Display2.deltaTime;
                    if (triggerTimer > 1000) {
                        triggerFlags[2] = 1;
                    }

                    if (grid[tileZ][tileX] == 11) {
                        playerPos[11] = -115.0F;
                    } else if (grid[tileZ][tileX] == 20) {
                        playerPos[11] = 86.6F;
                    }
                    if (spikeNodes[2].getTranslationY() < 6.0F) {
                        alarmed = true;
                    }    
                    break;                
                }else{
                if (playerPos[7]==0.0F) {
                    controller.setState((byte)2);
                    controller.respawnFlag = true;
                    GameScreen.playerHealth -= 3;
                    if (Display2.progress.vibrateState == 1) {
                       MainMIDlet.vibrationEnabled = true;
                       MainMIDlet.vibrate();
                    }

                    return true;
                }
            }
                break;
            case 12:
            case 21:

                if(playerPos[7]>9.0F){

                    if (timerRunning) {
                        triggerTimer = 0;
                        timerRunning = false;
                    }

                    triggerFlags[2] = 1;
                    triggerTimer += Display2.deltaTime;
                    if (triggerTimer > 1000) {
                        triggerFlags[3] = 1;
                    }

                    if (grid[tileZ][tileX] == 12) {
                        playerPos[11] = -115.0F;
                        // Tiles 12 and 13 switch to camera mode 1 and, before stage 5, call
                        // setupStage(5) early so all three tower units are already placed.
                        cameraMode = 1;
                        if (stage < 5) {
                        setupStage(5, GameScene.units[0]);
                    }

            } else if (grid[tileZ][tileX] == 21) {
                    playerPos[11] = 86.6F;
            }
                    if (spikeNodes[3].getTranslationY() < 6.0F) {
                        alarmed = true;
                    }    
                    break;
                }else{
                if (playerPos[7]==0.0F)
                {
                    controller.setState((byte)2);
                    controller.respawnFlag=true;
                    GameScreen.playerHealth-=3;
                    if (Display2.progress.vibrateState==1){
                    MainMIDlet.vibrationEnabled=true;
                    MainMIDlet.vibrate();
                    }
                    return true;
                }
            }
                break;

             case 13:
             case 22:
                            if(playerPos[7]>9.0F){

                                if (!timerRunning)
                                    {
                                    triggerTimer=0;
                                    timerRunning=true;
                                    }
                                triggerFlags[3]=1;
                                triggerTimer += Display2.deltaTime;
                                if (triggerTimer>1000)
                                    {
                                    triggerFlags[4]=1;
                                    }
                                if (grid[tileZ][tileX]==13)
                                    {
                                    playerPos[11]=-115.0f;
                                    cameraMode=1;
                                    // phase 1 makes updateNodes draw huts, doors and tower
                                    // together.
                                    phase=1;
                                    if (stage<5){
                                      setupStage(5, GameScene.units[0]);

                                        }
                                    }
                            else         if (grid[tileZ][tileX]==22)
                              playerPos[11]=86.6f;
                                      if (spikeNodes[4].getTranslationY() < 6.0F) {
                                          alarmed = true;
                                      }
                                      break;
                            }else{
                            if (playerPos[7]==0.0F)
                        {
                        controller.setState((byte)2);
                        controller.respawnFlag=true;
                        GameScreen.playerHealth-=3;
                        if (Display2.progress.vibrateState==1){
                        MainMIDlet.vibrationEnabled=true;
                        MainMIDlet.vibrate();
                        }
                        return true;
                    }
                }
                break;

               case 14:
               case 23:
                            if(playerPos[7]>9.0F){
                                if (timerRunning)
                                {
                                    triggerTimer=0;
                                    timerRunning=false;
                                }
                                triggerFlags[4]=1;
                                triggerTimer += Display2.deltaTime;
                                if (triggerTimer>1000)
                                    {
                                    triggerFlags[5]=1;
                                    }

                                if (grid[tileZ][tileX]==14)
                                    {
                                    playerPos[11]=-115.0f;
                                }else if (grid[tileZ][tileX]==23) {
                                    playerPos[11] = 86.6f;
                            }
                                if (spikeNodes[5].getTranslationY() < 6.0F) {
                                    alarmed = true;
                                }

                                break;
                            }else{
                            if (playerPos[7]==0.0F)
                            {
                            controller.setState((byte)2);
                            controller.respawnFlag=true;
                            GameScreen.playerHealth-=3;
                            if (Display2.progress.vibrateState==1)
                        {
                            MainMIDlet.vibrationEnabled=true;
                            MainMIDlet.vibrate();
                            }
                            return true;
                        }
                    }
                break;

              case 15:
              case 24:
                            if(playerPos[7]>9.0F){

                                if (!timerRunning)
                                    {
                                    triggerTimer=0;
                                    timerRunning=true;
                                    }

                                triggerFlags[5]=1;
                                triggerTimer += Display2.deltaTime;
                                if (triggerTimer>1000)
                                    {
                                    triggerFlags[6]=1;
                                    }

                                if (grid[tileZ][tileX]==15)
                                    {
                                    playerPos[11]=-115.0f;
                                    }
                                else if (grid[tileZ][tileX]==24)
                                    playerPos[11]=86.6f;
                                if (spikeNodes[6].getTranslationY() < 6.0F) {
                                    alarmed = true;
                                }

                                break;
                                }else{
                                if (playerPos[7] == 0.0F) {
                                    controller.setState((byte)2);
                                    controller.respawnFlag = true;
                                    GameScreen.playerHealth -= 3;
                                    if (Display2.progress.vibrateState == 1) {
                               MainMIDlet.vibrationEnabled=true;
                               MainMIDlet.vibrate();

                               }
                                return true;

                                }
                            }
                break;
             // End of the row-1 walkway. Whenever the tile does not refuse the player, the props
             // move to the tower layout, matching the tower branch of startLevel.
             case 16:
                     if(playerPos[7]>5.0F){
                       playerPos[11]=-115.0f;
                       triggerFlags[6]=1;
                       sceneStep=1;
                       playerPos[7]=10.0f;
                       cameraMode=1;
                       respawnX=112;
                       respawnZ=-35;
                       }else{
                       if (playerPos[7]==0.0F)
                        {
                        controller.setState((byte)2);
                        controller.respawnFlag=true;
                        GameScreen.playerHealth-=3;
                        if (Display2.progress.vibrateState==1){
                        MainMIDlet.vibrationEnabled=true;
                        MainMIDlet.vibrate();
                        }
                        return true;
                        }
                    }
                       props[0].setTranslation(15.0f,3.0f,-51.0f);
                       props[1].setTranslation(37.0f,3.0f,-48.0f);
                       props[2].setTranslation(63.0f,3.0f,-49.0f);
                       props[3].setTranslation(103.0f,3.0f,-98.0f);
                       props[4].setTranslation(48.0f,3.0f,-107.0f);

                       break;
             // Punishes and refuses at any height, with the same penalty as the walkway ground.
             case 17:
                  controller.setState((byte)2);
                  controller.respawnFlag=true;
                  GameScreen.playerHealth-=3;
                  if (Display2.progress.vibrateState==1){
                  MainMIDlet.vibrationEnabled=true;
                  MainMIDlet.vibrate();
                  }
                  return true;

              // Tiles 25 to 27 need height above 7 rather than 9 and have no ground penalty; 27
              // also switches to the view from -20 on z.
              case 25:
                            if(playerPos[7]>7.0F){

                                if (timerRunning)
                                    {
                                    triggerTimer=0;
                                    timerRunning=false;
                                    }
                                triggerFlags[6]=1;
                                triggerTimer += Display2.deltaTime;
                                if (triggerTimer>1000)
                                    {
                                    triggerFlags[7]=1;
                                    }
                                playerPos[11]=86.6f;
                                if (spikeNodes[7].getTranslationY() < 6.0F) {
                                    alarmed = true;
                                }
                                }
                            break;
              case 26:
                            if(playerPos[7]>7.0F){
                                if (!timerRunning)
                                    {
                                    triggerTimer=0;
                                    timerRunning=true;
                                    }
                                triggerFlags[7]=1;
                                triggerTimer += Display2.deltaTime;
                                if (triggerTimer>1000)
                                    {
                                    triggerFlags[8]=1;
                                    }
                                playerPos[11]=86.6f;
                                if (spikeNodes[8].getTranslationY() < 6.0F) {
                                    alarmed = true;
                                }
                            }
                           break;
              case 27:

                            if(playerPos[7]>7.0F){
                                if (timerRunning)
                                    {
                                    triggerTimer=0;
                                    timerRunning=false;
                                    }
                                triggerFlags[8]=1;
                                triggerTimer+=Display2.deltaTime;
                                if (triggerTimer>1000)
                                    {
                                    triggerFlags[9]=1;
                                    }
                                playerPos[11]=86.6f;
                                if (spikeNodes[9].getTranslationY() < 6.0F) {
                                    alarmed = true;
                                }
                                sceneStep=2;
                            }
                            break;
              // Sets camera mode 3 and respawn points. Tiles 34 and 75 set stage to 6 only while
              // stage is below 7, and set camera mode 4. startLevel uses that pair to choose the
              // tower checkpoint.
              case 28:
              case 34:
              case 71:

                      if (grid[tileZ][tileX]==28)
                                cameraMode=3;
                            if (grid[tileZ][tileX]==71)
                            {
                                cameraMode=3;
                                sceneStep=15;
                                respawnX=18;
                                respawnZ=-61;
                            }
                            if (grid[tileZ][tileX]==34)
                            {
                                 sceneStep=15;
                                 respawnX=54;
                                 respawnZ=-47;
                             }
                            if (grid[tileZ][tileX]==34&& stage<7){
                                 stage=6;
                                 cameraMode=4;
                               }
                           break;
             // Pins the player to the start of the second walkway: height 10, z 86.6, view from
             // -20 on z; slot 0 is flagged if unitsTriggered is set.
             case 29:
                                playerPos[7]=10.0f;
                                playerPos[11]=86.6f;
                                if (unitsTriggered)
                                    {
                                    triggerFlags[0]=1;
                                }
                                sceneStep=2;
                                break;
              // The reverse of code 7: it kills a living player only while playable is false.
              case 30:
                            if (!playable) {
                                if (GameScreen.playerHealth > 0) {
                                    GameScreen.playerHealth = 0;
                                    controller.respawnFlag = true;
                                    return true;
                                }
                            }
                            break;
              // Floor refused above height 3, with no height snap, and a respawn point.
              case 31:

                            if(playerPos[7]>3.0F)
                                return true;

                            respawnX=3;
                            respawnZ=-44;
                            break;
              // Switches to the tower section without the gate's stage, model and health changes;
              // while the player stays on it the same assignments repeat every frame.
              case 32:
                            playerPos[7]=0.0f;
                            direction=-1;
                            cameraMode=3;
                            hutsGroup=towerGroup;
                            currentAppearance=alternateAppearance;
                            blockTiles=altBlockTiles;
                            break;

              // End of the second walkway: height 10, the last slot flagged, follow camera and
              // respawn at (96, 30).
              case 33:
                            playerPos[7]=10.0f;

                            triggerFlags[9]=1;
                            sceneStep=0;
                            respawnX=96;
                            respawnZ=30;
                            break;
              // Floor tiles choosing camera modes 6 and 5; any camera mode above 4 makes
              // startLevel pick the bridge checkpoint when stage is 8 to 11.
              case 35:
                            playerPos[7]=0.0f;
                            cameraMode=6;
                            break;
              case 36:
                            playerPos[7]=0.0f;
                            cameraMode=5;
                            break;
              // Puts the stage-8 platform piece back at 0 and sets doorOpen, which stops the
              // stage-8 block and lets the stage-10 block run; all ten spike flags and
              // unitsTriggered are cleared.
              case 37:
                            playerPos[7]=0.0f;
                            sceneStep=0;
                            cameraMode=5;

                            ((Transformable)AssetLoader.get(29, 0)).setTranslation(0, 0, 0);
                            playable=true;
                            doorOpen=true;
                            doorRising=true;
                            unitsTriggered=false;
                            for (int i=0;i<10;i++)
                             {
                             triggerFlags[i]=0;
                             }
                             respawnX=-4;
                             respawnZ=39;
                             // timerRunning is true here only after an odd walkway tile, and
                             // clearing it makes the rebuild below run once. The rebuild adds
                             // three spikes in slots 7 to 9, so spikeCount must be 7 on entry.
                             // startLevel's bridge branch resets spikeCount to 7 and timerRunning
                             // to true so this can run again.
                             if (timerRunning)
                             {
                             timerRunning=false;
                             savedSpawnCount=spawnCount;
                             props[0].setTranslation(54.0f,3.0f,-24.0f);
                             props[1].setTranslation(30.0f,3.0f,14.0f);
                             props[2].setTranslation(-14.0f,3.0f,87.0f);
                             props[3].setTranslation(31.0f,13.0f,87.0f);
                             props[4].setTranslation(102.0f,13.0f,85.0f);
                             // Rebuild: the spike model is loaded again; slots 7 to 9 are placed
                             // at the centres of the row-35 cells holding codes 25 to 27 and
                             // turned 180 degrees, and slots 0 to 6 move to the row-35 cells
                             // holding codes 18 to 24, also turned.
                             final NodeTransform node=new NodeTransform(AssetLoader.load(30));
                             for (int i=32;i<35;i++)
                             {
                             switch (grid[35][i])
                                {

                             case 25:
                             case 26:
                             case 27:
                                  final NodeTransform nnodes=new NodeTransform(node.node);
                                  final float[] pos=this.tileToWorld(i,35);
                                  spikeNodes[spikeCount]=nnodes;
                                  nnodes.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                                  spikeNodes[spikeCount].setTranslation(pos[0], 9.5f, pos[1]);
                                  spikeCount++;
                                  break;
                                  }
                              }
                              // Slots 0 to 6 are reused rather than recreated, so the same objects
                              // serve both walkways.
                              for (int i=25;i<32;i++)
                              {
                                   final float[] pos=this.tileToWorld(i,35);

                                   switch (grid[35][i])
                                      {
                                      case 18:
                                          spikeNodes[0].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                                          spikeNodes[0].setTranslation(pos[0], 9.5f, pos[1]);
                                          break;
                                      case 19:
                                          spikeNodes[1].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                                          spikeNodes[1].setTranslation(pos[0], 9.5f, pos[1]);
                                          break;
                                      case 20:
                                          spikeNodes[2].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                                          spikeNodes[2].setTranslation(pos[0], 9.5f, pos[1]);
                                          break;
                                      case 21:
                                          spikeNodes[3].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                                          spikeNodes[3].setTranslation(pos[0], 9.5f, pos[1]);
                                          break;
                                      case 22:
                                          spikeNodes[4].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                                          spikeNodes[4].setTranslation(pos[0], 9.5f, pos[1]);
                                          break;
                                      case 23:
                                          spikeNodes[5].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                                          spikeNodes[5].setTranslation(pos[0], 9.5f, pos[1]);
                                          break;
                                      case 24:
                                          spikeNodes[6].rotate(180.0f, 0.0f, 1.0f, 0.0f);
                                          spikeNodes[6].setTranslation(pos[0], 9.5f, pos[1]);
                                          break;
                                      }
                                  }
                                  // Health is saved only while the player is alive. startLevel
                                  // restores it if they die later in this section.
                                  if (GameScreen.playerHealth>0){
                                     playerHealthBackup=GameScreen.playerHealth;
                                     enemyHealthBackup=GameScreen.enemyHealth;
                                    }
                              }
                              break;
                            // Puts the stage-2 platform piece back at 0 and sets doorOpen, which
                            // stops the stage-2 block and lets the stage 3 to 5 block run once.
                            case 38:
                                   playerPos[7]=0.0f;
                                    sceneStep=0;
                                    playable=true;
                                    doorRising=true;
                                    doorOpen=true;
                                    ((Transformable)AssetLoader.get(26, 3)).setTranslation(0, 0, 0);
                                respawnX=-120;
                                respawnZ=-62;
                                break;

                            // Codes 39 and 44 are ground tiles that snap height to 0 and set a
                            // respawn point.
                            case 39:
                                playerPos[7]=0.0f;
                            respawnX=-50;
                            respawnZ=-47;
                                break;
                            case 44:
                               playerPos[7]=0.0f;
                            respawnX=0;
                             respawnZ=87;
                                break;
                            // Clears playable and doorOpen and sets the four stage-10 pieces back
                            // to 0, so the stage-10 block stops with the pieces level.
                            case 61:
                                playable=false;
                                sceneStep=0;
                                ((Transformable)AssetLoader.get(29, 1)).setTranslation(0, 0, 0);                                
                                ((Transformable)AssetLoader.get(29, 3)).setTranslation(0, 0, 0);                                
                                ((Transformable)AssetLoader.get(29, 2)).setTranslation(0, 0, 0);                                
                                ((Transformable)AssetLoader.get(29, 4)).setTranslation(0, 0, 0);                                
                                doorOpen = false;
                                break;

                            // Behaves like open floor 0, plus a respawn point.
                            case 62:
                                    if(playerPos[7]>3.0F)
                                return true;

                                sceneStep=0;
                                if (playerPos[7]<=3.0F)
                                     playerPos[7]=0.0f;
                                respawnX=-120;
                                     respawnZ=-62;
                                break;
                            // Sets sceneStep 15 in stages 2, 8 and 10, and refuses the player above
                            // height 3.
                            case 70:
                                    if (stage==2||stage==8||stage==10)
                            {
                                sceneStep=15;

                            }
                                if(playerPos[7]>3.0F)
                                return true;

                                playerPos[7]=0.0f;
                                break;
                            // Codes 72 to 78 set respawn points; 72 to 74 also set camera mode 3.
                            case 72:
                                       respawnX=36;
                                        respawnZ=-107;
                                        cameraMode=3;
                                        break;
                            case 73:
                                        cameraMode=3;
                                       respawnX=42;
                                       respawnZ=-56;
                                       break;
                            case 74:
                                     cameraMode=3;
                                     respawnX=55;
                                     respawnZ=-104;
                                     break;
                            case 75:
                                     sceneStep=15;

                                    respawnX=112;
                                    respawnZ=-35;
                                    if (grid[tileZ][tileX]==75&& stage<7)
                                    {
                                            stage=6;
                                            cameraMode=4;
                                    }
                                    break;
                            case 76:
                                   respawnX=19;
                                    respawnZ=-117;
                                    break;
                            case 77:
                                   respawnX=32;
                                    respawnZ=-45;
                                    break;
                            case 78:
                                    respawnX=44;
                                    respawnZ=-117;
                                    break;
        }
        // Any code without a case, and every case that breaks, accepts the position.
        return false;
    }


      /**
       * Returns true when a wall (1), code 17 or any code from 100 up lies strictly between the
       * player's cell and (tx, tz); targets outside the grid give false. It reads the tileX and
       * tileZ that checkPlayerTile stored.
       */
      protected final boolean isPathBlocked(int tx, int tz) {
          int startX = 0;
          int endX = 0;
          int startZ = 0;
          int endZ = 0;
          int tileStepAmount = 0;
          if (tx < 0 || tx > 43) {
              return false;
          }
          if (tz < 0 || tz > 42) {
              return false;
          }

          // A range is set only when the target is at least two cells away on that axis; otherwise
          // start and end stay 0 and the loop for that axis runs no times.
          if (tx < tileX && tx != tileX - 1 && tx != tileX) {
              startX = tx;
              endX = tileX;
          } else if (tx > tileX && tx != tileX + 1 && tx != tileX) {
              startX = tileX;
              endX = tx;
          }

          if (tz < tileZ && tz != tileZ - 1 && tz != tileZ) {
              startZ = tz;
              endZ = tileZ;
          } else if (tz > tileZ && tz != tileZ + 1 && tz != tileZ) {
              startZ = tileZ;
              endZ = tz;
          }

          // side offset of the second scanned line next to the player's row or column
          if (tx != tileX + 1 && tz != tileZ + 1) {
              if (tx != tileX - 1 && tz != tileZ - 1) {
                  if (tx == tileX || tz == tileZ) {
                      tileStepAmount = 0;
                  }
              } else {
                  tileStepAmount = -1;
              }
          } else {
              tileStepAmount = 1;
          }

          // Target within one column: each row strictly between is checked in the player's column
          // and in the column offset by tileStepAmount. Example: player (10, 5), target (11, 9)
          // gives startZ 5, endZ 9 and offset 1, so rows 6 to 8 are checked in columns 10 and 11.
          if (tx == tileX + 1 || tx == tileX - 1 || tx == tileX) {
              for (int currentTileZ = startZ + 1; currentTileZ < endZ; ++currentTileZ) {
                  if (this.grid[currentTileZ][tileX] == 1 || this.grid[currentTileZ][tileX + tileStepAmount] == 1 || this.grid[currentTileZ][tileX] == 17 || this.grid[currentTileZ][tileX + tileStepAmount] == 17 || this.grid[currentTileZ][tileX] >= 100 || this.grid[currentTileZ][tileX + tileStepAmount] >= 100) {
                      return true;
                  }
              }
              return false;
          }

          // Target within one row: the same check along columns, on the player's row and the row
          // offset by tileStepAmount.
          if (tz == tileZ + 1 || tz == tileZ - 1 || tz == tileZ) {
              for (int currentTileX = startX + 1; currentTileX < endX; ++currentTileX) {
                  if (this.grid[tileZ][currentTileX] == 1 || this.grid[tileZ + tileStepAmount][currentTileX] == 1 || this.grid[tileZ][currentTileX] == 17 || this.grid[tileZ + tileStepAmount][currentTileX] == 17 || this.grid[tileZ][currentTileX] >= 100 || this.grid[tileZ + tileStepAmount][currentTileX] >= 100) {
                      return true;
                  }
              }
              return false;
          }

          // Otherwise every cell strictly inside the rectangle between the two cells is checked.
          if (tx > tileX || tz > tileZ || tx < tileX || tz < tileZ) {
              for (int currentTileX = startX + 1; currentTileX < endX; ++currentTileX) {
                  for (int currentTileZ = startZ + 1; currentTileZ < endZ; ++currentTileZ) {
                      if (this.grid[currentTileZ][currentTileX] == 1 || this.grid[currentTileZ][currentTileX] == 17 || this.grid[currentTileZ][currentTileX] >= 100) {
                          return true;
                      }
                  }
              }
              return false;
          }
          return false;
      }

      /**
       * Draws the minimap when minimapVisible is set: a 4-pixel square per unit below height 20,
       * then one for the player, each at its cell times getScreenScale near the bottom of the
       * screen.
       */
      protected final void renderHud() {
         if (minimapVisible) {
            float[] scale = getScreenScale();

            for(int i = 0; i < unitCount; ++i) {
               // Units above height 8 get one colour and the rest another.
               if (GameScene.units[i].matrix[7] > 8.0F) {
                  Display2.graphics.setColor(16776960);
               } else {
                  Display2.graphics.setColor(16711680);
               }

               if (GameScene.units[i].matrix[7] < 20.0F) {
                  // Hut section (stage up to 5 and camera mode below 2) maps cells directly, 40
                  // pixels above the bottom; the later sections (stage 5 and up, camera mode 2 and
                  // up) mirror both axes, e.g. tileX 10 becomes 43 - 10 = 33, and start 45 pixels
                  // up. Other combinations draw no dot.
                  if (stage <= 5 && cameraMode < 2) {
                     Display2.graphics.fillRect((int)((float)GameScene.units[i].tileX * scale[0]), GameConfig.height - 40 + (int)((float)GameScene.units[i].tileZ * scale[1]), 4, 4);
                  } else if (stage >= 5 && cameraMode >= 2) {
                     int x = (int)gridCols - GameScene.units[i].tileX;
                     int z = (int)gridRows - GameScene.units[i].tileZ;
                     Display2.graphics.fillRect((int)((float)x * scale[0]), GameConfig.height - 45 + (int)((float)z * scale[1]), 4, 4);
                  }
               }
            }

            // The player's dot is drawn after the units so it sits on top.
            Display2.graphics.setColor(65280);
            if (stage <= 5 && cameraMode < 2) {
               Display2.graphics.fillRect((int)((float)tileX * scale[0]), GameConfig.height - 40 + (int)((float)tileZ * scale[1]), 4, 4);
               return;
            }

            if (stage >= 5 && cameraMode >= 2) {
               int x = (int)gridCols - tileX;
               int z = (int)gridRows - tileZ;
               Display2.graphics.fillRect((int)((float)x * scale[0]), GameConfig.height - 45 + (int)((float)z * scale[1]), 4, 4);
            }
         }

      }

      /**
       * Returns true when the tile cannot be entered. That covers everything outside columns 0..41
       * or rows 0..40, walls, codes 15 to 17, 41 to 43 and 100 and up, and open floor (0) when posX
       * is above 3. All other tiles give false.
       */
      protected final boolean canStepOn(int tx, int tz, float posX) {
         if (tx >= 0 && !((float)tx >= gridCols - 1.0F)) {
            if (tz >= 0 && !((float)tz >= gridRows - 1.0F)) {
               if (this.grid[tz][tx] != 1 && this.grid[tz][tx] < 100 && this.grid[tz][tx] != 41 && this.grid[tz][tx] != 42 && this.grid[tz][tx] != 43 && this.grid[tz][tx] != 16 && this.grid[tz][tx] != 15 && this.grid[tz][tx] != 17) {
                  // Open floor blocks only when posX is above 3, the same threshold
                  // checkPlayerTile uses for code 0.
                  if (this.grid[tz][tx] == 0 && posX > 3.0F) {
                     return true;
                  } else {
                     return false;
                  }
               } else {
                  return true;
               }
            } else {
               return true;
            }
         } else {
            return true;
         }
      }

      /**
       * Returns true when the unit may not stand where it is. It also stores the unit's tile in
       * unit.tileX and unit.tileZ, which renderHud reads.
       */
      protected final boolean isUnitBlocked(GameObject unit) {
         // The bounds test comes first so the grid index is in range; the z limit here is 124, one
         // unit inside the player's 125.
         if (unit.matrix[3] < -128.0F || unit.matrix[3] > 128.0F || unit.matrix[11] < -124.0F || unit.matrix[11] > 124.0F) {
            return true;
         }
         // The cell is stored on the unit, for renderHud, and in unitTileX and unitTileZ, which
         // the tests below index.
         unitTileX = unit.tileX = (int)((unit.matrix[3] + (float) halfWidth) / tileStepX);
         unitTileZ = unit.tileZ = (int)((unit.matrix[11] + (float) halfDepth) / tileStepZ);

         // Units are kept off hut blocks, codes 40 to 43 and 33, walls, 17 and 7, off open floor
         // above height 4, and off code 67 at height exactly 0.
         if (grid[unitTileZ][unitTileX] >= 100 || grid[unitTileZ][unitTileX] >= 40 && grid[unitTileZ][unitTileX] <= 43 || grid[unitTileZ][unitTileX] == 33) {
             return true;
         }else if(grid[unitTileZ][unitTileX] == 0 && (unit.matrix[7] > 4.0F)){
             return true;
         }else if(grid[unitTileZ][unitTileX] == 1 || grid[unitTileZ][unitTileX] == 17 || grid[unitTileZ][unitTileX] == 7){
             return true;
         }else if(grid[unitTileZ][unitTileX] == 67 && unit.matrix[7] == 0.0F){
             return true;
        }
         return false;
    }

      /**
       * Both listed key codes go to startAfterHints; in the ending (stage 12 after 3000 ms) each
       * press also moves the script to the next sceneStep.
       */
      protected final void onKey(int keyCode) {
         switch(keyCode) {
            case -21:
            case -6:
               startAfterHints(keyCode);
               if (this.stage == 12 && this.bossTimer >= 3000.0F) {
                  ++this.sceneStep;
               }
            default:
         }
      }

      /**
       * Drops every reference the scene holds, empties the three unit slots, sets
       * GameScreen.returnToMenu and unloads the level's assets. The scene must not be updated or
       * drawn afterwards, since the fields its methods read are then null.
       */
      protected final void release() {
         this.blockTiles = null;
         this.altBlockTiles = null;
         this.spikeNodes = null;
         this.hutsGroup = null;
         this.towerGroup = null;
         this.doorGroup = null;
         this.stageNode = null;
         this.compositingMode = null;
         this.currentAppearance = null;
         this.alternateAppearance = null;
         this.triggerFlags = null;
         this.patrolSegments = null;
         this.blackTexture = null;
         this.brownTexture = null;
         this.sparkleNode = null;
         this.rings = null;
         this.props = null;
         this.skyNode = null;
         this.grid = null;
         TerrainData.patrolSegments = null;
         this.controller = null;
         this.playerPos = null;
         this.renderer = null;
         this.groundNode = null;
         this.shadowNode = null;
         this.fogNode = null;
         this.pillarNode = null;
         this.overlayNode = null;
         GameScene.units[0] = null;
         GameScene.units[1] = null;
         GameScene.units[2] = null;
         this.cloudNode = null;
         GameScreen.returnToMenu = true;
         AssetLoader.unload(1);
         AssetLoader.unload(6);
         AssetLoader.unload(7);
         AssetLoader.unload(8);
         AssetLoader.unload(9);
         AssetLoader.unload(10);
         AssetLoader.unload(11);
         AssetLoader.unload(12);
         AssetLoader.unload(13);
         AssetLoader.unload(14);
         AssetLoader.unload(26);
         AssetLoader.unload(27);
         AssetLoader.unload(28);
         AssetLoader.unload(29);
         AssetLoader.unload(30);
         AssetLoader.unload(31);
      }

      /**
       * While the in-game menu is open, units are only drawn, not moved, and rings are skipped. Otherwise a
       * unit at height 450 or more, such as one parked at 1000 by setupStage, neither moves nor
       * shows its ring.
       */
      protected final void updateNodes() {
         if (Display2.stage.menuOpen) {
            for(int i = 0; i < unitCount; ++i) {
               GameScene.units[i].render();
            }
         } else {
            for(int i = 0; i < 3; ++i) {
               if (GameScene.units[i].matrix[7] < 450.0F) {
                   GameScene.units[i].move();
                  this.rings[i].render();
               }
            }
         }

         // Only filled spike slots are drawn.
         for(int i = 0; i < spikeCount; ++i) {
            this.spikeNodes[i].render();
         }

         // Ground is drawn before stage 11 and only while ObjectRenderer.pending and activeDoor
         // are both -1.
         if (this.stage < 11 && ObjectRenderer.pending == -1 && this.activeDoor == -1) {
            this.groundNode.render();
         }

         this.skyNode.render();
         this.pillarNode.render();
         // After the tower switch hutsGroup points at towerGroup, so phase 0 then draws the tower.
         if (this.phase == 0 || this.phase == 1) {
            this.hutsGroup.render();
         }

         if (this.phase == 1 || this.phase == 3) {
            if (this.phase != 3) {
               this.doorGroup.render();
            }

            this.towerGroup.render();
            if (this.stage == 12) {
               this.cloudNode.render();
            }
         }

         if (this.phase == 8) {
            this.hutsGroup.render();
            this.stageNode.render();
         }

         this.overlayNode.render();

         int i = 0;
         while(i < 5) {
            this.props[i].render();
            ++i;
         }

         this.fogNode.render();
         this.shadowNode.render();
         this.sparkleNode.render();
         this.effectNode.render();
      }


      /**
       * Restores the level after a death or restart. Controller, camera fields and units are
       * reset, then one checkpoint is chosen by stage and cameraMode, and a common tail places the
       * camera and resets the stage-10 pieces. The tests overlap at stages 5 and 8, where the
       * first matching branch wins; a combination matching none skips the checkpoint part.
       */
      protected final void startLevel() {
         System.out.println("marlo level2 reset positions ");
         this.resetFlag = true;
         this.endTimer = 0.0F;
         this.controller.locked = false;
         minimapVisible = true;
         this.bossTimer = 0.0F;
         this.sparkleNode.setTranslation(100.0F, -1000.0F, 10000.0F);
         this.controller.resetTransform();
         ((Object3D)this.controller.model).animate(0);
         this.controller.animFrame = 0;
         this.controller.setState((byte)0);
         this.controller.respawnFlag = false;
         this.overlayNode.setTranslation(500.0F, 500.0F, 500.0F);
         this.overlayNode.identity();
         this.playerHealthFlag=0;
         this.trailVisible=false;
         (this).sceneStep = 0;
         ((Group)((Object3D)this.controller.model).find(3)).getChild(1).setRenderingEnable(true);
         ((Group)((Object3D)this.controller.model).find(5)).getChild(1).setRenderingEnable(false);
         ((Group)((Object3D)this.controller.model).find(5)).getChild(2).setRenderingEnable(false);
         this.controller.respawnFlag = false;
         this.bossTimer = 0.0F;
         (this).restartPending = true;

          // Clears velocityBuf, then each unit gets 120 health, animation 8, a parked ring and
          // distance 100.
          for(int i = 0; i < 3; ++i) {
              velocityBuf[i] = 0.0F;
          }

          for(int i = 0; i < unitCount; ++i) {
              units[i].reset();
              units[i].health = 120;
              units[i].stepCount = 0;
              units[i].animState = 0;
              this.rings[i].setTranslation(500.0F, 500.0F, 500.0F);
              units[i].setAnim((byte) 8);
              units[i].visible = true;
              units[i].distance = 100.0F;
          }

         // Start checkpoint: hut-section state is reset, including parts 1 to 3 of asset 26 at 0
         // and spikes 0 to 6 raised to 9.5 through matrix element 7, the height the rest of the
         // code reads.
         if (this.stage <= 5 && this.cameraMode < 2) {
               this.stage = 0;
               this.spawnCount = 0;
               this.sceneStep = 0;
               this.alarmed = false;
               this.unitsTriggered = false;
               this.timerRunning = false;
               direction = 1;
               this.doorOpen = false;
               ((Transformable)AssetLoader.get(26, 1)).setTranslation(0, 0, 0);                
               ((Transformable)AssetLoader.get(26, 2)).setTranslation(0, 0, 0);                
               ((Transformable)AssetLoader.get(26, 3)).setTranslation(0, 0, 0);
               this.doorRising = true;
               this.pillarNode.flags = 0;
               this.playable = true;

               for( int i = 0; i < 7; ++i) {
                  this.triggerFlags[i] = 0;
                  this.spikeNodes[i].setElement(7, 9.5F);
               }

               this.controller.resetTransform();
               // (-107, 0, 85) lies in cell (3, 35).
               this.controller.setPosition(-107.0F, 0.0F, 85.0F);
               GameScene.units[0].setPosition(-94.0F, 0.0F, -7.0F);
               GameScene.units[1].setPosition(-48.0F, 0.0F, -27.0F);
               GameScene.units[2].setPosition(-97.0F, 10.0F, -109.0F);
               GameScene.units[0].setSprite((byte)0, (byte)3);
               GameScene.units[1].setSprite((byte)4, (byte)3);
               GameScene.units[2].setSprite((byte)16, (byte)3);

               // Unit 2 takes the brown flipped look again, undoing what setupStage(5) set.
               applyTexture(GameScene.units[2], brownTexture, 3);
               GameScene.units[2].flipped = true;


               this.respawnX = -73;
               this.nextEvent = 7;
               this.respawnZ = 32;
               this.props[0].setTranslation(-60.0F, 3.0F, 53.0F);
               this.props[1].setTranslation(-97.0F, 3.0F, -20.0F);
               this.props[2].setTranslation(-35.0F, 3.0F, -25.0F);
               this.props[3].setTranslation(-112.0F, 3.0F, -69.0F);
               this.props[4].setTranslation(-78.0F, 13.0F, -115.0F);
               // With pending 1, both health values are set to 59. Otherwise the loader is
               // stopped.
               if (Display2.progress.pending != 1) {
                  AssetLoader.loader.stop();
               } else {
                  GameScreen.playerHealth = 59;
                  GameScreen.enemyHealth = 59;
               }
         } else if (this.stage >= 5 && this.stage <= 8 && this.cameraMode >= 2 && this.cameraMode < 5) {
            // Writes wall code 1 into row 1, column 16, so checkPlayerTile refuses that cell from
            // now on.
            this.grid[1][16] = 1;
            this.spawnCount = this.savedSpawnCount;
            this.props[0].setTranslation(15.0F, 3.0F, -51.0F);
            this.props[1].setTranslation(37.0F, 3.0F, -48.0F);
            this.props[2].setTranslation(63.0F, 3.0F, -49.0F);
            this.props[3].setTranslation(103.0F, 3.0F, -98.0F);
            this.props[4].setTranslation(48.0F, 3.0F, -107.0F);
            this.stage = 5;
            this.controller.setPosition(-5.0F, 0.0F, -100.0F);
            this.controller.rotate(180.0F, 0.0F, -1.0F, 0.0F);
            GameScene.units[0].setPosition(-11.0F, 0.0F, -68.0F);
            GameScene.units[0].setSprite((byte)20, (byte)3);
            GameScene.units[1].setPosition(111.4F, 0.0F, -65.6F);
            GameScene.units[1].setSprite((byte)24, (byte)3);
            GameScene.units[2].setPosition(101.0F, 0.0F, -62.0F);
            GameScene.units[2].setSprite((byte)28, (byte)3);

            applyTexture(GameScene.units[2], blackTexture, 2);
            
            GameScene.units[2].flipped = false;
            direction = -1;
            this.playable = true;
            this.doorRising = true;
            this.doorOpen = false;
            ((Transformable)AssetLoader.get(29, 0)).setTranslation(0, 0, 0);
            this.respawnX = 112;
            this.respawnZ = -35;
            if (GameScreen.playerHealth <= 0) {
               GameScreen.playerHealth = this.playerHealthBackup;
               GameScreen.enemyHealth = this.enemyHealthBackup;
            }
         } else if (this.stage >= 8 && this.stage < 12 && this.cameraMode > 4) {
            this.spawnCount = this.savedSpawnCount;
            this.props[0].setTranslation(54.0F, 3.0F, -24.0F);
            this.props[1].setTranslation(30.0F, 3.0F, 14.0F);
            this.props[2].setTranslation(-14.0F, 3.0F, 87.0F);
            this.props[3].setTranslation(31.0F, 13.0F, 87.0F);
            this.props[4].setTranslation(102.0F, 13.0F, 85.0F);
            direction = -1;
            this.controller.setPosition(113.0F, 0.0F, -33.0F);
            this.controller.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            this.pillarNode.identity();
            this.pillarNode.setTranslation(111.0F, 3.0F, 4.0F);
            this.stage = 8;
            GameScene.units[0].flipped = false;
            GameScene.units[1].flipped = false;
            setupStage(8, GameScene.units[0]);

            // Setting spikeCount back to 7 and timerRunning to true lets tile 37 rebuild slots 7
            // to 9. It also turns slots 0 to 6 by 180 degrees again, so their turn is undone here.
            this.spikeCount = 7;
            this.sceneStep = 0;
            this.alarmed = false;
            this.unitsTriggered = false;
            this.timerRunning = true;
            this.respawnX = -4;
            this.respawnZ = 39;

            for(int i = 0; i < 10; ++i) {
                this.triggerFlags[i] = 0;
                this.spikeNodes[i].setElement(7, 9.5F);
                this.spikeNodes[i].identity();
            }

            this.playable = true;
            this.doorRising = true;
            this.doorOpen = true;

            for(int i = 0; i < 2; ++i) {
               applyTexture(GameScene.units[i], blackTexture, 2);
            }

            if (GameScreen.playerHealth <= 0) {
               GameScreen.playerHealth = this.playerHealthBackup;
               GameScreen.enemyHealth = this.enemyHealthBackup;
            }
         }

         // Common tail run after any branch: flags 0 to 6 are cleared here (7 to 9 only by the
         // bridge branch), and the camera is placed 6 up and 11 units along direction on z, then
         // aimed from 12 units along it.
         this.unitsTriggered = false;

         for(int i = 0; i < 7; ++i) {
            this.triggerFlags[i] = 0;
         }

         this.triggerTimer = 0;
         Display2.camera.setPosition(this.playerPos[3], this.playerPos[7] + 6.0F, this.playerPos[11] + (float)direction * 11);
         Display2.camera.copyFrom(this.playerPos);
         ((Transformable)AssetLoader.get(29, 2)).setTranslation(0, -5, 0);                
         ((Transformable)AssetLoader.get(29, 4)).setTranslation(0, -5, 0);                 
         ((Transformable)AssetLoader.get(29, 1)).setTranslation(0, 0, 0);                 
         ((Transformable)AssetLoader.get(29, 3)).setTranslation(0, 0, 0);                 
         this.cloudNode.identity();
         this.cloudNode.setTranslation(500.0F, 500.0F, 500.0F);
         // slideX and slideZ start one unit off the player on x.
         this.controller.slideX = this.playerPos[3] - 1.0F;
         this.controller.slideZ = this.playerPos[11];
         // cameraTarget is what sceneStep 12 in update aims at: 5 above the player and 10 along z.
         this.cameraTarget[0] = this.playerPos[3];
         this.cameraTarget[1] = this.playerPos[7] + 5.0F;
         this.cameraTarget[2] = this.playerPos[11] + 10.0F;
         Display2.camera.lookAt(this.playerPos[3], this.playerPos[7] + 6.0F, this.playerPos[11] + (float)direction * 12, this.playerPos[3], this.playerPos[7] + 5.0F, this.playerPos[11], 0.0F, 1.0F, 0.0F);
      }

      /**
       * Fades a hut standing between a point and the player. For a point inside the play square
       * and not on code 1, 42 or 43, it scans the point's column from the point's row toward the
       * player's row; the first hut code found gets alpha blending, no depth writes and alpha
       * factor 0.3. Points on codes 16 or 5 are scanned only while the player is above height 0.
       * Every path returns true.
       */
      protected final boolean isBlockedAt(float worldX, float worldZ) {
         int col;
         int blockIndex;
         if (!(worldX < -128.0F) && !(worldX > 128.0F) && !(worldZ < -125.0F) && !(worldZ > 125.0F)) {
            col = (int)((worldX + (float) halfWidth) / tileStepX);
            blockIndex = (int)((worldZ + (float) halfDepth) / tileStepZ);
            if (this.grid[blockIndex][col] != 1 && this.grid[blockIndex][col] != 42 && this.grid[blockIndex][col] != 43) {
               if (this.grid[blockIndex][col] != 16 && this.grid[blockIndex][col] != 5 || this.playerPos[7] != 0.0F) {
               int i;
               boolean result;
               // counts down the tiles scanned between the point and the player, to restore the hut once it is out of view
               int remaining = this.blockTiles.length * ((blockIndex - tileZ) * direction + 1);
               result = true;
               // remaining counts 3 checks per row scanned; e.g. direction 1, point row 10, player
               // row 7 gives 3 * (3 + 1) = 12, reaching 0 on the last check of row 7. That happens
               // only when the scan found no hut, and then a faded hut not in the last cell gets
               // replace blending, depth writes and alpha 1 again.
               if (direction == 1) {
                  for (i = blockIndex; i >= tileZ && result; --i) {
                     for (int j = 0; j < this.blockTiles.length; ++j) {
                        remaining--;
                        if (this.grid[i][col] == this.blockTiles[j]) {
                           result = false;
                           if (this.selectedBlockIndex == -1) {
                              this.selectedBlockIndex = (byte)j;
                              this.compositingMode.setBlending(CompositingMode.ALPHA);
                              this.compositingMode.setDepthWriteEnable(false);
                              this.currentAppearance.setCompositingMode(this.compositingMode);
                              ((Mesh)((Group)this.hutsGroup.node).find(this.blockTiles[j])).setAppearance(0, this.currentAppearance);
                              this.setMeshAlpha(this.blockTiles[j], -1, 0.3F);
                           }
                           break;
                        }

                        if (remaining == 0 && this.selectedBlockIndex >= 0 && this.selectedBlockIndex != -1 && this.grid[i][col] != this.blockTiles[this.selectedBlockIndex]) {
                           this.compositingMode.setBlending(CompositingMode.REPLACE);
                           this.compositingMode.setDepthWriteEnable(true);
                           this.currentAppearance.setCompositingMode(this.compositingMode);
                           ((Mesh)((Group)this.hutsGroup.node).find(this.blockTiles[this.selectedBlockIndex])).setAppearance(0, this.currentAppearance);
                           this.setMeshAlpha(this.blockTiles[this.selectedBlockIndex], -1, 1.0F);
                           this.selectedBlockIndex = -1;
                        }
                     }
                  }
               }

               // direction is -1 after the tower switch; the scan then counts rows upward from the
               // point to the player's row.
               if (direction == -1) {
                  for (i = blockIndex; i <= tileZ && result; ++i) {
                     for (int j = 0; j < this.blockTiles.length; ++j) {
                        remaining--;
                        if (this.grid[i][col] == this.blockTiles[j]) {
                           result = false;
                           if (this.selectedBlockIndex == -1) {
                              this.selectedBlockIndex = (byte)j;
                              this.compositingMode.setBlending(CompositingMode.ALPHA);
                              this.compositingMode.setDepthWriteEnable(false);
                              this.currentAppearance.setCompositingMode(this.compositingMode);
                              ((Mesh)((Group)this.hutsGroup.node).find(this.blockTiles[j])).setAppearance(0, this.currentAppearance);
                              this.setMeshAlpha(this.blockTiles[j], -1, 0.3F);
                           }
                           break;
                        }

                        if (remaining == 0 && this.selectedBlockIndex >= 0 && this.selectedBlockIndex != -1 && this.grid[i][col] != this.blockTiles[this.selectedBlockIndex]) {
                           this.compositingMode.setBlending(CompositingMode.REPLACE);
                           this.compositingMode.setDepthWriteEnable(true);
                           this.currentAppearance.setCompositingMode(this.compositingMode);
                           ((Mesh)((Group)this.hutsGroup.node).find(this.blockTiles[this.selectedBlockIndex])).setAppearance(0, this.currentAppearance);
                           this.selectedBlockIndex = -1;
                        }
                     }
                  }
               }

               return true;
               }
               return true;
            } else {
               return true;
            }
         } else {
            return true;
         }
      }

      /**
       * Sets the alpha factor of the hutsGroup descendant whose user ID is partId.
       */
      private void setMeshAlpha(int partId, int reserved, float alpha) {
         ((Mesh)((Group)this.hutsGroup.node).find(partId)).setAlphaFactor(alpha);
      }

      /**
       * Places units for a stage. The given unit is parked at (1000, 1000, 1000) first; stages 1
       * and 2 then place that unit, while 5, 8 and 10 place fixed units. Any other stage leaves it
       * parked, which updateNodes treats as out of play (height 450 or more).
       */
      private void setupStage(int stageNum, GameObject unit) {
         unit.setPosition(1000.0F, 1000.0F, 1000.0F);
         if (stageNum == 1) {
            unit.setPosition(-82.0F, 0.0F, -92.0F);
            unit.setSprite((byte)12, (byte)3);
         }

         if (stageNum == 2) {
            unit.setPosition(-108.0F, 0.0F, -57.0F);
            unit.setSprite((byte)8, (byte)3);
         }

         if (stageNum == 5) {
            GameScene.units[0].setPosition(-11.0F, 0.0F, -68.0F);
            GameScene.units[0].setSprite((byte)20, (byte)3);
            GameScene.units[1].setPosition(111.4F, 0.0F, -65.6F);
            GameScene.units[1].setSprite((byte)24, (byte)3);
            GameScene.units[2].setPosition(101.0F, 0.0F, -62.0F);
            GameScene.units[2].setSprite((byte)28, (byte)3);

            applyTexture(GameScene.units[2], blackTexture, 2);
            GameScene.units[2].flipped = false;
         } else {
            // Stage 8 places units 0 and 1 only; unit 2 keeps its position.
            if (stageNum == 8) {
               GameScene.units[0].setPosition(75.0F, 0.0F, -3.0F);
               GameScene.units[0].setSprite((byte)32, (byte)3);
               GameScene.units[1].setPosition(16.0F, 0.0F, 11.0F);
               GameScene.units[1].setSprite((byte)36, (byte)3);
               return;
            }

            // Stage 10 puts units 0 and 1 at height 10 with the brown flipped look and sets
            // playable.
            if (stageNum == 10) {
               GameScene.units[0].setPosition(98.0F, 10.0F, 56.0F);
               applyTexture(GameScene.units[0], brownTexture, 3);
               GameScene.units[0].setSprite((byte)44, (byte)3);
               GameScene.units[1].setPosition(98.0F, 10.0F, 45.0F);
               GameScene.units[1].setSprite((byte)40, (byte)3);
               applyTexture(GameScene.units[1], brownTexture, 3);
               GameScene.units[0].flipped = true;
               GameScene.units[1].flipped = true;
               this.playable = true;
            }
         }
      }

      /**
       * Returns the world x and z of a cell's centre: tx * 6 - 129 + 3 and tz * 6 - 126 + 3. pos
       * and wantedPos are one array, so both half-step additions land in the result.
       */
      private float[] tileToWorld(int tx, int tz) {
         Level2Scene scene = this;
         float[] pos = new float[2];
         pos[0] = (float)tx * scene.tileStepX - (float) scene.halfWidth;
         pos[1] = (float)tz * scene.tileStepZ - (float) scene.halfDepth;
         float[] wantedPos = pos;
         pos[0] += tileStepX / 2.0F;
         wantedPos[1] += tileStepZ / 2.0F;
         return wantedPos;
      }
   }
