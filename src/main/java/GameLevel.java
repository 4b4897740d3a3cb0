/*
 * Runs one level of a 3D arena game on the M3G scene graph. The constructor builds every model,
 * texture and scenery node once. startLevel places them for each play, and update then runs each
 * frame as a state machine driven by sceneStep and spawnCount: free play, scripted camera shots, a
 * boss phase once spawnCount reaches 14, and an ending at 15. spawnUnit is where spawnCount grows
 * and units are placed again. updateNodes and renderHud draw the result, onKey moves the script
 * forward, and release drops the level's references and unloads its assets.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * Most state used here, such as objects, sceneStep, spawnCount, the camera flags and the timers,
 * comes from GameScene and is shared with the code that drives it. A translation of 500 on every
 * axis is used throughout as a parking spot far outside the arena, which spans about ±46 on x and
 * z.
 */
public final class GameLevel extends GameScene
{
    /**
     * The exit gate is active only while its x translation is not 500. update parks it there once
     * the player has reached it, which ends the level.
     */
    private NodeTransform exitGate;
    /**
     * Four zeros, handed to TerrainData.patrolSegments in the constructor and cleared again in
     * release.
     */
    private float[] patrolSegments = {0f,0f,0f,0f};
    /**
     * blackTexture is put on both regular units at the start of each play. brownTexture replaces
     * it when spawnCount reaches 6.
     */
    private Texture2D blackTexture = null;
    private Texture2D brownTexture = null;
    /**
     * tempTransform and tempVertex are scratch space for step 50, where they carry a point in the
     * boss model into world space without allocating each frame.
     */
    private Transform tempTransform = new Transform();
    private float[] tempVertex = new float[4];
    /**
     * The sparkle's flags field works as its animation clock in milliseconds. update hides the
     * effect again after 400 ms.
     */
    private NodeTransform sparkleEffect = null;
    /**
     * ringTimer counts milliseconds toward the boss's next 2-health regain.
     */
    private float ringTimer;
    /**
     * lightTimer drives the lantern layout swaps during the boss phase.
     */
    private float lightTimer;

    /**
     * finished is set in step 33. From then on update runs only the orbiting end camera and
     * renderHud draws the end screen. The restart key in onKey clears it.
     */
    private boolean finished = false;
    /**
     * flickerFrame is the animation time used for the player model on the end screen. It advances
     * one frame after each fade and cycles through 14385 to 14393.
     */
    private int flickerFrame = 14385;
    /**
     * idleTimer counts milliseconds on the end screen: in update up to 10000 before a fade, then
     * in renderHud up to 500 while the screen is black.
     */
    private int idleTimer = 0;
    private float orbitAngle = 0.0f;
    private int[] cachedTable;
    private boolean fadingOut = false;
    private int scrollOffset = 0;
    /**
     * Starts at 3 so the approach block in update runs. Each run stores the whole-number distance
     * from objects[0] to the player, and once that is 1 or less the block is skipped for the rest
     * of the scene.
     */
    private int moveSteps = 3;

    /**
     * Builds every node the level needs. Positions for an actual play are set later in startLevel,
     * so this runs once per GameLevel object.
     */
    public GameLevel(PlayerController controller, byte variant)
    {
        // unitCount 3 covers two regular units in slots 0 and 1 plus the boss slot 2. Loops over
        // unitCount - 1 touch only the regulars.
        unitCount = 3;
        rings = new NodeTransform[2];
        lanterns = new NodeTransform[5];
        spawnCount = 0;
        boundZ = 47f;
        boundX = 47f;
        unitCap = 14;
                
        try
        {
            // Both PNGs become RGB textures. A load failure is only printed.
            Image image1 = Image.createImage("/sol_black.png");
            Image2D blackImage = new Image2D(Image2D.RGB,image1);
            blackTexture = new Texture2D(blackImage);
            image1 = Image.createImage("/sol_brown.png");
            Image2D brownImage = new Image2D(Image2D.RGB, image1);
            brownTexture = new Texture2D(brownImage);
        }
        catch (Exception ex)
        {
            System.out.println("Images   " + ex);
        }

        // FUNC_REPLACE makes the texture color replace the shaded material color instead of being
        // modulated by it.
        brownTexture.setBlending(Texture2D.FUNC_REPLACE);
        blackTexture.setBlending(Texture2D.FUNC_REPLACE);

        // Asset 6 is one template. Each regular unit gets its own duplicate() of the node so the
        // two can be moved and retextured independently, with variants 1 and 2.
        NodeTransform transform = new NodeTransform(AssetLoader.load(6));
        // objects, enemies and units are the same three-slot array, so a write under one name is
        // seen under the others.
        objects = enemies = units = new GameObject[3];

        for (byte i = 0; i < 2; i = (byte)(i + 1))
        {
            objects[i] = new GameObject((Node)((Object3D)transform.node).duplicate());
            objects[i].setVariant((byte)(i + 1));
        }

        applyTexture(objects[0], blackTexture, 2);
        applyTexture(objects[1], blackTexture, 2);

        // Slot 2 holds a ring model as a placeholder until spawnUnit builds the boss there at
        // spawnCount 14. triggered is set here and again on the boss, and the regain check in
        // update reads it.
        objects[2] = new GameObject(ModelLoader.load("/common/ring.m3g"));
        objects[2].triggered = true;

        TerrainData.patrolSegments = patrolSegments;
        player = controller;
        // playerMatrix refers to the controller's matrix. Throughout this class indices 3, 7 and
        // 11 are read as the x, y and z position, and indices 2 and 10 as the x and z of the
        // facing axis.
        playerMatrix = controller.matrix;
        controller.reset();
        renderer = new ObjectRenderer(objects, controller);
        gridWidth = 40;
        gridHeight = 40;
        boundX = 20f;
        boundZ = 20f;

        // One ring per regular unit, matched in spawnUnit by the unit's id minus one.
        for (byte i = 0; i < 2; i = (byte)(i + 1))
        {
            rings[i] = new NodeTransform(ModelLoader.load("/common/ring.m3g"));
        }

        // All five lanterns are built from asset 18 at 2.5 times scale. Their first layout is
        // placed here, and a second layout is used in the boss phase.
        transform = new NodeTransform(AssetLoader.load(18));

        for (byte j = 0; j < 5; j = (byte)(j + 1))
        {
            lanterns[j] = new NodeTransform(transform.node);
            lanterns[j].setScale(2.5f, 2.5f, 2.5f);
        }

        lanterns[0].setTranslation(-10f, 3f, -30f);
        lanterns[1].setTranslation(20f, 3f, -20f);
        lanterns[2].setTranslation(-25f, 3f, -5f);
        lanterns[3].setTranslation(1f, 3f, 10f);
        lanterns[4].setTranslation(18f, 3f, 25f);

        // The sky, clouds, fog, wave and windmill nodes start parked. Later steps move them in
        // when needed.
        sky = new NodeTransform(AssetLoader.load(10));
        sky.setTranslation(1000f, 1000f, 1000f);
        clouds = new NodeTransform(AssetLoader.load(17));
        clouds.setTranslation(500f, 500f, 500f);
        portalA = new NodeTransform(AssetLoader.load(20));
        portalA.setTranslation(-20f, 3f, 29f);
        exitGate = new NodeTransform(AssetLoader.load(20));
        exitGate.setTranslation(20f, 3f, -29f);
        pickup = new NodeTransform(AssetLoader.load(11));
        pickup.setScale(0.5f, 0.5f, 0.5f);
        // scale() is applied on top of the node's current scale, unlike the setScale calls above.
        sparkleEffect = new NodeTransform(ModelLoader.load("/SparkleEffect.m3g"));
        sparkleEffect.scale(0.4f, 0.4f, 0.4f);
        fog = new NodeTransform(AssetLoader.load(13));
        fog.setTranslation(500f, 500f, 500f);
        waveNode = new NodeTransform(AssetLoader.load(16));
        waveNode.setTranslation(500f, 500f, 500f);
        windmill = new NodeTransform(AssetLoader.load(14));
        windmill.setTranslation(500f, 500f, 500f);
    }

    /**
     * Runs once per frame. The order matters: deltaTime is capped and possibly slowed first, then
     * script timers run, then super.update(), then AI states, the camera for the current
     * sceneStep, the boss and ending phases, the exit gate and the hazards.
     */
    public final void update()
    {
        // The cap is written back to the shared Display2.deltaTime, so no timer in this frame
        // advances by more than 100 ms after a stall. The lantern window of 500 to 600 relies on
        // it.
        if (Display2.deltaTime > 100)
        {
            Display2.deltaTime = 100;
        }

        if (!finished)
        {
            if (player.locked && player.animState == 11)
            {
                // Slow motion: the shared frame time is cut to 30% (100 ms becomes 30 ms). It is
                // written back to Display2.deltaTime, so super.update() and every timer after this
                // line use the reduced value this frame.
                Display2.deltaTime = (int)(Display2.deltaTime * 0.3f);
            }
            else if (sceneStep == 100)
            {
                sceneStep = 0;
            }

            // After a landed strike, the scene is forced back to step 0 once flashTimer passes 100
            // ms, and the flag clears after 1000 ms. With 30 ms frames, step 0 is forced from the
            // fourth frame (120 ms), and the flag clears on the 34th frame (1020 ms).
            if (strikeLanded)
            {
                flashTimer += (float)Display2.deltaTime;

                if (flashTimer > 100f)
                {
                    sceneStep = 0;
                }

                if (flashTimer > 1000f)
                {
                    strikeLanded = false;
                    flashTimer = 0f;
                }
            }

            // During free play in the boss phase, the boss regains 2 health for every 2000 ms
            // without a reset. Pressing the action key clears ringTimer (see onKey).
            // renderHud clamps health to 100.
            if (sceneStep == 0 && objects[2].triggered && spawnCount == 14 && !player.locked)
            {
                ringTimer += (float)Display2.deltaTime;

                if (ringTimer > 2000f)
                {
                    ringTimer = 0f;
                    objects[2].health += 2;
                }
            }

            super.update();

            // The sparkle is placed 3 units in front of the targeted unit along its facing axis
            // during player state 12, or 2 units in front of the player when the target's
            // actionState is 1, always at height 5. Its clock runs for 400 ms; for example, four
            // 100 ms frames bring it to 400, and the fifth reaches 500, which hides it and stops
            // the effect.
            if (sparkleActive)
            {
                if (player.animState == 12)
                {
                    sparkleEffect.setTranslation(objects[player.targetIndex].matrix[3] - objects[player.targetIndex].matrix[2] * 3f, 5f, objects[player.targetIndex].matrix[11] - objects[player.targetIndex].matrix[10] * 3f);
                }
                else if (objects[player.targetIndex].actionState == 1)
                {
                    sparkleEffect.setTranslation(playerMatrix[3] - playerMatrix[2] * 2f, 5f, playerMatrix[11] - playerMatrix[10] * 2f);
                }

                sparkleEffect.flags = sparkleEffect.flags + Display2.deltaTime;

                if (sparkleEffect.flags > 400)
                {
                    sparkleEffect.flags = 0;
                    sparkleActive = false;
                }

                ((Object3D)sparkleEffect.node).animate(sparkleEffect.flags);
            }

            // Before spawnCount reaches 14 only the two regulars are given states here. After that
            // the boss in slot 2 is included.
            int i = 0;

            if (spawnCount < 14)
            {
                for (i = 0; i < unitCount - 1; i++)
                {
                    // A unit within 20 units during free play takes this branch even when its
                    // height differs from the player's. It is then left unchanged, because only an
                    // exact height match sets state 1. State 10 is never overwritten here.
                    if (objects[i].distance < 20f && objects[i].health > 0 && sceneStep == 0)
                    {
                        float heightDiff = playerMatrix[7] - objects[i].matrix[7];

                        if (heightDiff < 0)
                        {
                            heightDiff = -heightDiff;
                        }

                        if (heightDiff == 0f && objects[i].animState != 10)
                        {
                            objects[i].animState = 1;
                        }
                    }
                    else if (objects[i].matrix[3] >= -46f && objects[i].matrix[3] <= 46f && objects[i].matrix[11] >= -47f && objects[i].matrix[11] <= 47f && objects[i].health > 0 && (sceneStep == 0 || sceneStep == 1))
                    {
                        objects[i].animState = 1;
                    }
                    else if (sceneStep == 0 && objects[i].health > 0)
                    {
                        objects[i].animState = 0;
                    }
                    else if (sceneStep == 22 && objects[2].health > 0)
                    {
                        objects[2].animState = 8;
                    }
                }
            }
            else
            {
                // This is the same state selection as the loop above, but it runs over all three
                // slots, boss included.
                for (i = 0; i < unitCount; i++)
                {
                    if (objects[i].distance < 20f && objects[i].health > 0 && sceneStep == 0)
                    {
                        float heightDiff = playerMatrix[7] - objects[i].matrix[7];

                        if (heightDiff < 0)
                        {
                            heightDiff = -heightDiff;
                        }

                        if (heightDiff == 0f && objects[i].animState != 10)
                        {
                            objects[i].animState = 1;
                        }
                    }
                    else if (objects[i].matrix[3] >= -46f && objects[i].matrix[3] <= 46f && objects[i].matrix[11] >= -47f && objects[i].matrix[11] <= 47f && objects[i].health > 0 && (sceneStep == 0 || sceneStep == 1))
                    {
                        objects[i].animState = 1;
                    }
                    else if (sceneStep == 0 && objects[i].health > 0)
                    {
                        objects[i].animState = 0;
                    }
                    else if (sceneStep == 22 && objects[2].health > 0)
                    {
                        objects[2].animState = 8;
                    }
                }

            }

            if (moveSteps > 1)
            {
                BaseObject object = objects[0];
                // The vector runs from the player to objects[0] on x and z, with y set to the
                // unit's own height. It is divided by the whole-number distance and negated, so it
                // points back toward the player. deltaTime >> 8 is deltaTime divided by 256,
                // rounded down.
                Vector3 vector = new Vector3(object.matrix[3] - playerMatrix[3], object.matrix[7], object.matrix[11] - playerMatrix[11]);
                moveSteps = (int)vector.length();
                vector.x = vector.x / (float)moveSteps;
                vector.y = vector.y / (float)moveSteps;
                vector.z = vector.z / (float)moveSteps;
                vector.negate();
                object.offsetPosition(vector.x * (Display2.deltaTime >> 8), vector.y * (Display2.deltaTime >> 8), vector.z * (Display2.deltaTime >> 8));
            }

            // In free play the camera follows the player and movement is allowed again.
            if (sceneStep == 0)
            {
                updateCamera();
                moveEnabled = true;
            }
                        
            // Opening shot: while unit 1 is still beyond z -4, control is frozen and the camera
            // sits 25 units behind it, looking down the arena toward z -52. Once it crosses,
            // control and the follow camera return and the short intro timer is set.
            if (sceneStep == 1)
            {
                if (objects[1].matrix[11] < -4f)
                {
                    moveEnabled = false;
                    inputEnabled = false;
                    Display2.resources.frozen = false;
                    Display2.menuResources.transitionReady = true;
                    Display2.camera.setPosition(0f, 7f, objects[1].matrix[11] + 25f);
                    Display2.camera.setTarget(0f, 6f, -52f);
                }
                else
                {
                    sceneStep = 0;
                    moveEnabled = true;
                    inputEnabled = true;
                    Display2.camera.copyFrom(playerMatrix);
                    introTimer = 12f;
                    // GameScreen draws the HUD and opens the in-game menu only while the scene is
                    // active, and the step texts only while it is not.
                    active = true;
                }
            }
            else if (sceneStep == 12)
            {
                Display2.camera.setTarget(cameraTarget[0], cameraTarget[1], cameraTarget[2]);
            }

            // Boss entrance, set up by spawnUnit at spawnCount 14. Every frame the player is held
            // at z -5 while the camera tracks the boss. Step 20 moves to 21 once the boss passes z
            // -34, and 21 moves to 22 (boss state 8) once it passes z -15.5.
            if (sceneStep == 20)
            {
                player.resetTransform();
                player.offsetPosition(0f, 0f, -5f);
                moveEnabled = false;
                Display2.camera.setPosition(-0.6f, 7f, objects[2].matrix[11] + 17f);
                Display2.camera.setTarget(0f, 6f, -52f);
                inputEnabled = false;

                if (objects[2].matrix[11] > -34f)
                {
                    sceneStep = 21;
                }
            }
            else if (sceneStep == 21)
            {
                player.resetTransform();
                player.offsetPosition(0f, 0f, -5f);
                Display2.camera.setPosition(objects[2].matrix[3] + 12.4f, 6f, objects[2].matrix[11] + 2f);
                Display2.camera.setTarget(objects[2].matrix[3], 6f, objects[2].matrix[11] + 2f);

                if (objects[2].matrix[11] > -15.5f)
                {
                    objects[2].animState = 8;
                    sceneStep = 22;
                }
            }
            else if (sceneStep == 22)
            {
                player.resetTransform();
                player.offsetPosition(0f, 0f, -5f);
                Display2.camera.setPosition(15f, 6f, -8.7f);
                Display2.camera.setTarget(0f, 6f, -9.5f);
                Display2.menuResources.transitionReady = true;
                Display2.resources.frozen = false;
                Display2.resources.needsInit = true;
                active = false;
            }
            else if (sceneStep == 23)
            {
                player.resetTransform();
                player.offsetPosition(0f, 0f, -5f);
                Display2.camera.setPosition(0f, 5.5f, -11f);
                Display2.camera.setTarget(objects[2].matrix[3], 5f, objects[2].matrix[11]);
            }
            else if (sceneStep == 24 || sceneStep == 30 || sceneStep == 32)
            {
                player.resetTransform();
                player.offsetPosition(0f, 0f, -5f);

                if (sceneStep == 30)
                {
                    finale.setTranslation(0f, 0f, -15f);
                }

                Display2.camera.setPosition(0f, 5.5f, -9f);
                Display2.camera.setTarget(playerMatrix[3], 5f, playerMatrix[11]);

                if (sceneStep == 30)
                {
                    Display2.menuResources.transitionReady = true;
                    Display2.resources.frozen = false;
                    Display2.resources.needsInit = true;
                    active = false;
                }
            }
            else if (sceneStep == 25 || sceneStep == 26)
            {
                player.resetTransform();
                player.offsetPosition(0f, 0f, -5f);
                Display2.camera.setPosition(3f, 5.5f, -8f);
                Display2.camera.setTarget(objects[2].matrix[3], 5f, objects[2].matrix[11]);
            }
            else if (sceneStep == 27)
            {
                player.resetTransform();
                player.offsetPosition(0f, 0f, -5f);
                Display2.camera.setPosition(2f, 5.5f, -11f);
                Display2.camera.setTarget(playerMatrix[3], 5f, playerMatrix[11]);
            }
            else if (sceneStep == 28)
            {
                sceneStep = 0;
                introTimer = 12f;
                Display2.menuResources.transitionReady = false;
                Display2.resources.frozen = false;
                Display2.camera.copyFrom(playerMatrix);
                objects[2].animState = 1;                                
                inputEnabled = true;
                moveEnabled = true;
                active = true;
            }
            else if (sceneStep == 31)
            {
                Display2.camera.setPosition(3f, 5.5f, -8f);
                Display2.camera.setTarget(finale.matrix[3], 5f, finale.matrix[11]);
                finale.flags = finale.flags + Display2.deltaTime;
                
                if (finale.flags < 6501 || finale.flags > 7300)
                {
                    finale.flags = 6501;
                }

                ((Object3D)finale.node).animate(finale.flags);
            }
            else if (sceneStep == 33)
            {
                ((Group)((Object3D)player.model).find(3)).getChild(1).setRenderingEnable(false);
                ((Group)((Object3D)player.model).find(5)).getChild(1).setRenderingEnable(true);
                ((Group)((Object3D)player.model).find(5)).getChild(2).setRenderingEnable(true);

                if (!finished)
                {
                    GameScreen.currentScene.hudVisible = false;
                }

                finished = true;
                moveEnabled = false;
                inputEnabled = false;
                active = true;
            }
      
            // Step 40 is a chase shot 8 units behind the player's facing axis and 4 units above
            // it. It is used during the first part of the ending.
            if (sceneStep == 40)
            {
                Display2.camera.setPosition(playerMatrix[3] - playerMatrix[2] * 8f, playerMatrix[7] + 4f, playerMatrix[11] - playerMatrix[10] * 8f);
                Display2.camera.setTarget(playerMatrix[3], playerMatrix[7] + 3f, playerMatrix[11]);
            }

 
            // The lantern swaps run only during free play in the boss phase. The timer stops in
            // cutscenes and resumes where it was.
            if (spawnCount == 14 && sceneStep == 0)
            {
                // lightTimer grows by 10 per second, so the lanterns swap layouts about every 50
                // s: at 500 the first layout is set and the timer jumps to 700, and at 1200 the
                // second layout is set and the timer returns to 0. With deltaTime capped at 100,
                // one frame adds at most 1, so the 500–600 window cannot be skipped.
                lightTimer += (float)Display2.deltaTime * 0.01f;

                if (lightTimer > 500f && lightTimer < 600f)
                {
                    lanterns[0].setTranslation(-10f, 3f, -30f);
                    lanterns[1].setTranslation(20f, 3f, -20f);
                    lanterns[2].setTranslation(-25f, 3f, -5f);
                    lanterns[3].setTranslation(1f, 3f, 10f);
                    lanterns[4].setTranslation(18f, 3f, 25f);
                    lightTimer = 700f;
                }
                else if (lightTimer > 1200f)
                {
                    lanterns[0].setTranslation(-19f, 3f, 12f);
                    lanterns[1].setTranslation(19f, 3f, 34f);
                    lanterns[2].setTranslation(40f, 3f, -2f);
                    lanterns[3].setTranslation(-26f, 3f, -39f);
                    lanterns[4].setTranslation(19f, 3f, -40f);
                    lightTimer = 0f;
                }
            }

            // Ending: input is blocked and pressed keys are cleared every frame. For the first
            // 2000 ms of bossTimer the player enters state 18 once, the finale model is loaded and
            // parked, and the chase shot starts. From 2000 to 3000 ms the player is in state 20.
            if (spawnCount == 15)
            {
                inputEnabled = false;
                Input.pressedKeys = 0;

                if (bossTimer < 3000f)
                {
                    hudVisible = false;
                    bossTimer += (float)Display2.deltaTime;

                    if (bossTimer < 2000f)
                    {
                        if (player.animState != 18)
                        {
                            if (Display2.resources.musicState == 1)
                            {
                                GameScreen.applyKeyEffect(15);
                            }

                            player.setState((byte)18);
                            finale = new NodeTransform(AssetLoader.load(9));
                            finale.setTranslation(500f, 500f, 500f);
                            sceneStep = 40;
                        }
                    }
                    else
                    {
                        player.setState((byte)20);

                        if (Display2.resources.pending > 0)
                        {
                            Display2.resources.resultCode = 2;
                            Display2.resources.menuIndex = 0;
                        }
                    }

                    // The windmill effect is pinned to the player, turned by 3 each frame, and
                    // animated on its own clock. The clock is reset before the add once it passes
                    // 1000, so it can briefly reach about 1100.
                    windmill.setTranslation(playerMatrix[3], playerMatrix[7], playerMatrix[11]);
                    windmill.rotate(3f, 0f, 1f, 0f);

                    if (windmill.flags > 1000)
                    {
                        windmill.flags = 0;
                    }

                    windmill.flags = windmill.flags + Display2.deltaTime;
                    ((Object3D)windmill.node).animate(windmill.flags);
                }
                else if (sceneStep == 40)
                {
                    sceneStep = 30;
                    moveEnabled = false;
                    hudVisible = true;
                    windmill.setTranslation(500f, 500f, 500f);
                }
            }

            // These checks run only until step 33 sets finished in this same frame.
            if (!finished)
            {
                playCue(5);
                updateBlocks();

                // The gate only reacts while it is active and the player is near the ground (y
                // below 1). distSq is the squared distance on x and z, so 10 means a radius of
                // about 3.16. For example, a gate at (20, -19) and a player at (18, -18) give 4 +
                // 1 = 5, which is close enough.
                if (exitGate.getTranslationX() != 500f && playerMatrix[7] < 1f)
                {
                    float distSq = (exitGate.getTranslationX() - playerMatrix[3]) * (exitGate.getTranslationX() - playerMatrix[3]) + (exitGate.getTranslationZ() - playerMatrix[11]) * (exitGate.getTranslationZ() - playerMatrix[11]);
                    exitGate.flags = exitGate.flags + Display2.deltaTime;

                    // The gate's clock restarts every 1000 ms while the player is away and not yet
                    // in state 16. It can only reach 1548, the level-complete threshold, once the
                    // player is close or has been captured.
                    if (exitGate.flags >= 1000 && distSq > 10f && player.animState != 16)
                    {
                        exitGate.flags = 0;
                    }

                    if (distSq <= 10f && exitGate.flags >= 1548)
                    {
                        exitGate.setTranslation(500f, 500f, 500f);
                        levelComplete = true;
                        GameScreen.enemyHealth = 59;                        
                    }

                    // Past 1000 ms the gate turns to the player. The player's facing axis is set
                    // opposite the gate's, its side axis is rebuilt at right angles in the ground
                    // plane, and state 16 locks this in.
                    if (exitGate.flags > 1000)
                    {
                        exitGate.lookAt(playerMatrix[3], playerMatrix[7], playerMatrix[11]);

                        if (player.animState != 16)
                        {
                            playerMatrix[2] = -exitGate.matrix[2];
                            playerMatrix[10] = -exitGate.matrix[10];
                            playerMatrix[0] = -exitGate.matrix[10];
                            playerMatrix[8] = exitGate.matrix[2];
                            player.setState((byte)16);
                        }
                    }

                    ((Object3D)exitGate.node).animate(exitGate.flags);

                    // Within a radius of about 1.73 units the player's translation is put back, so
                    // they cannot walk into the gate.
                    if (distSq <= 3f)
                    {
                        player.restoreTranslation();
                    }
                }

                updateHazards();

                // Boss defeat switches to step 50. It is checked every frame, so this also
                // overrides any cutscene step.
                if (objects[2].health <= 0)
                {
                    sceneStep = 50;
                }
            }

            // hitFrames is cleared once per frame after all hit checks.
            hitFrames = 0;

            // The camera target is the translation of the boss's child group 1 carried into world
            // space. w is set to 1 so the boss matrix's translation applies. The camera sits 10
            // units along the boss's side axis at height 8.
            if (sceneStep == 50)
            {
                ((Group)((Mesh)objects[2].model).find(1)).getTranslation(tempVertex);
                tempVertex[3] = 1f;
                tempTransform.set(objects[2].matrix);
                tempTransform.transform(tempVertex);
                Display2.camera.setPosition(objects[2].matrix[3] + objects[2].matrix[0] * 10f, 8f, objects[2].matrix[11] + objects[2].matrix[8] * 10f);
                Display2.camera.setTarget(tempVertex[0], tempVertex[1], tempVertex[2]);
            }
        }
        else
        {
            player.resetTransform();
            player.offsetPosition(0f, 0f, 0f);
            inputEnabled = false;
            Display2.camera.setTarget(playerMatrix[3], 3f, playerMatrix[11]);
            // 0.2 per frame divided by 5 gives 0.04 rad per frame on a radius of 7. One lap is
            // about 157 frames, so the speed follows the frame rate, not deltaTime.
            orbitAngle = (float)(orbitAngle + 0.2);
            double sinOffset = 7.0 * java.lang.Math.sin(orbitAngle / 5);
            double cosOffset = 7.0 * java.lang.Math.cos(orbitAngle / 5);
            Display2.camera.setPosition(playerMatrix[3] + (float)cosOffset, 5f, playerMatrix[11] + (float)sinOffset);
            moveEnabled = true;
            ((Object3D)player.model).animate(flickerFrame);

            // After 10 s without a fade, a fade starts. renderHud then counts the next 500 ms and
            // clears it.
            if (!fadingOut)
            {
                idleTimer += Display2.deltaTime;
            }

            if (idleTimer > 10000 & !fadingOut)
            {
                fadingOut = true;
                idleTimer = 0;
            }
        }
    }

    /**
     * Each call counts one more spawn in the byte spawnCount and puts the given unit back to a
     * fresh state. It is parked at 500 first, then placed from a table keyed by the new count.
     * Counts 2, 4, 9 and 13 have no entry, so the unit stays parked.
     */
    protected final void spawnUnit(GameObject object)
    {
        object.animState = 0;
        object.resetState();
        GameObject.needsRefresh = true;
        spawnCount = (byte)(spawnCount + 1);
        object.tick = 0;
        object.active = true;
        object.hidden = false;
        object.setPosition(500f, 500f, 500f);

        // The 14th spawn creates the boss in slot 2. It starts far away in state 8, with its own
        // animation table and 100 health. It also starts the entrance script at step 20, and the
        // lanterns take their second layout.
        if (spawnCount == 14)
        {
            bossIntro = true;
            showHealthBar = true;
            sceneStep = 20;
            inputEnabled = false;
            objects[unitCount - 1] = new GameObject(ModelLoader.load("/Level7/Ringba.m3g"));
            objects[unitCount - 1].setVariant((byte)3);
            objects[unitCount - 1].setSprite((byte)0, (byte)3);
            objects[unitCount - 1].setPosition(50000f, 500000f, 500000f);
            objects[unitCount - 1].animState = 8;
            objects[unitCount - 1].animTable = new int[][]{{2601, 3500, 0, 0}, {8601, 9600, 0, 0}, {8601, 9600, 0, 0}, {11401, 12400, 0, 0}, {11401, 12400, 0, 0}, {4801, 5800, 0, 0}, {12401, 13600, 0, 0}, {12401, 13600, 0, 0}, {12401, 13600, 0, 0}, {0, 1300, 630, 780}, 
                                                             {5801, 7200, 6580, 6730}, {7201, 8600, 8000, 8150}, {1301, 2600, 1870, 2030}, {3501, 4800, 4200, 4400}, {12110, 12800, 0, 0}, {13600, 13600, 0, 0}, {13600, 13600, 0, 0}, {13600, 13600, 0, 0}, {16201, 1700, 0, 0}, {13600, 13600, 0, 0}, 
                                                             {16601, 17500, 0, 0}};
            objects[unitCount - 1].triggered = true;
            objects[unitCount - 1].health = 100;
            lanterns[0].setTranslation(-19f, 3f, 12f);
            lanterns[1].setTranslation(19f, 3f, 34f);
            lanterns[2].setTranslation(40f, 3f, -2f);
            lanterns[3].setTranslation(-26f, 3f, -39f);
            lanterns[4].setTranslation(19f, 3f, -40f);
        }

        // The unit's ring is hidden through the boss spawn. At 15 the ring is left alone and the
        // ending is started by returning to free play, where update's spawnCount 15 branch takes
        // over.
        if (spawnCount <= 14)
        {
            rings[(object.getId() - 1)].setTranslation(500f, 500f, 500f);
        }

        if (spawnCount == 15)
        {
            sceneStep = 0;
        }

        // Sky, fog and the wave timer are cleared on every spawn, so these effects never carry
        // over to the next unit.
        sky.setTranslation(500f, 500f, 500f);
        dirty = true;
        fog.setTranslation(500f, 500f, 500f);
        fog.identity();
        waveTimer = 0;
        object.hit = false;
        object.hitTimer = 0;
        byte newPhase = spawnCount;
        BaseObject unit = object;
        byte level = newPhase;
        GameLevel scene = this;

        // For example, the third call sets spawnCount to 3, which puts both regulars back at z 60
        // and 80 in state 0. The sixth call also gives both the brown texture, turns on their mesh
        // 2, and flips them.
        if (level == 1)
        {
            unit.setPosition(0f, 0f, 85f);
        }

        if (level == 3)
        {
            objects[0].setPosition(-2f, 0f, 60f);
            objects[1].setPosition(3f, 0f, 80f);
            objects[0].animState = 0;
            objects[1].animState = 0;
        }

        if (level == 5)
        {
            unit.setPosition(0f, 0f, -65f);
        }

        if (level == 6)
        {
            scene.applyTexture(objects[0], scene.brownTexture, 3);
            ((Mesh)((Object3D)objects[0].model).find(2)).setRenderingEnable(true);
            scene.applyTexture(objects[1], scene.brownTexture, 3);
            ((Mesh)((Object3D)objects[1].model).find(2)).setRenderingEnable(true);
            objects[0].flipped = true;
            objects[1].flipped = true;
            unit.setPosition(-3f, 0f, 80f);
        }

        if (level == 7)
        {
            objects[0].setPosition(3f, 0f, -80f);
            objects[1].setPosition(-2f, 0f, -65f);
            objects[0].animState = 0;
            objects[1].animState = 0;
        }

        if (level == 8)
        {
            unit.setPosition(2f, 0f, 85f);
        }

        if (level == 10)
        {
            objects[0].setPosition(-2f, 0f, -65f);
            objects[1].setPosition(3f, 0f, -95f);
            objects[0].animState = 0;
            objects[1].animState = 0;
        }

        if (level == 11)
        {
            unit.setPosition(3f, 0f, 90f);
        }

        if (level == 12)
        {
            unit.setPosition(0f, 0f, -90f);
        }

        // At 14 the boss, just built at the far-away spot, is moved to z -55. From there step 20
        // tracks it until it passes z -34.
        if (level == 14)
        {
            objects[2].setPosition(0f, 0f, -55f);
            objects[2].animState = 0;
        }

        // The unit's state and all three velocity components are cleared last, after any placement
        // above.
        unit.animState = 0;

        for (int i = 0; i < 3; i++)
        {
            object.velocity[i] = 0f;
        }

    }

    /**
     * Tiles are 4 units wide from -46, truncated. For example, x -46 is tile 0 and x 45 is tile 22
     * (91 / 4 = 22.75). The result is true only when the player is beyond ±45 on x or z.
     */
    protected final boolean checkPlayerTile()
    {
        tileX = (int)((playerMatrix[3] + 46.0f) / 4.0f);
        tileZ = (int)((playerMatrix[11] + 46.0f) / 4.0f);

        if (playerMatrix[3] < -45.0f || playerMatrix[3] > 45.0f || playerMatrix[11] < -45.0f || playerMatrix[11] > 45.0f)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True when tileX is outside 0 to 21 or tileY is outside 0 to 23. The damage argument does not
     * affect the result.
     */
    protected final boolean isOutsideGrid(int tileX, int tileY, float damage)
    {
        if(tileX < 0 || tileX >= 22 || tileY < 0 || tileY >= 24)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * No tile ever blocks a path in this level.
     */
    protected final boolean isPathBlocked(int tileX, int tileZ)
    {
        return false;
    }

    /**
     * During play the boss bar is drawn at the top right, 100 pixels wide on screens wider than
     * 230 and 50 pixels wide otherwise. Health is clamped to 0 to 100 and written back to the
     * boss, and full health uses its own color. For example, 37 health on a narrow screen fills 18
     * pixels.
     */
    protected final void renderHud()
    {
        if (hudVisible)
        {
            if (showHealthBar)
            {
                if (GameConfig.width > 230)
                {
                    Display2.graphics.setColor(0);
                    Display2.graphics.drawRect(GameConfig.width - 105, 9, 102, 10);

                    if (objects[2].health >= 100)
                    {
                        objects[2].health = 100;
                        Display2.graphics.setColor(65280);
                    }
                    else
                    {
                        Display2.graphics.setColor(16711680);
                    }

                    if (objects[2].health <= 0)
                    {
                        objects[2].health = 0;
                    }

                    Display2.graphics.fillRect(GameConfig.width - 104, 10, objects[2].health, 8);
                }
                else
                {
                    Display2.graphics.setColor(0);
                    Display2.graphics.drawRect(GameConfig.width - 61, 9, 52, 10);

                    if (objects[2].health >= 100)
                    {
                        objects[2].health = 100;
                        Display2.graphics.setColor(65280);
                    }
                    else
                    {
                        Display2.graphics.setColor(16711680);
                    }

                    if (objects[2].health <= 0)
                    {
                        objects[2].health = 0;
                    }

                    Display2.graphics.fillRect(GameConfig.width - 60, 10, objects[2].health / 2, 8);
                }
            }
        }
        else if (finished)
        {
            moveEnabled = false;

            if (GameConfig.width > 230)
            {
                Display2.graphics.drawRegion(GameScreen.redFilter, 0, 0, 120, 162, 0, 0, 0, 0);
                Display2.graphics.drawRegion(GameScreen.redFilter, 0, 0, 120, 162, 2, GameConfig.width - 120, 0, 0);
                Display2.graphics.drawRegion(GameScreen.redFilter, 0, 0, 120, 162, 1, 0, GameConfig.height - 162, 0);
                Display2.graphics.drawRegion(GameScreen.redFilter, 0, 0, 120, 162, 3, GameConfig.width - 120, GameConfig.height - 162, 0);
            }
            else
            {
                Display2.graphics.drawRegion(GameScreen.redFilter, 0, 0, 120, 162, 0, -20, -20, 0);
                Display2.graphics.drawRegion(GameScreen.redFilter, 0, 0, 120, 162, 2, GameConfig.width - 100, -20, 0);
                Display2.graphics.drawRegion(GameScreen.redFilter, 0, 0, 120, 162, 1, -20, GameConfig.height - 142, 0);
                Display2.graphics.drawRegion(GameScreen.redFilter, 0, 0, 120, 162, 3, GameConfig.width - 100, GameConfig.height - 142, 0);
            }

            StageScreen.drawPanel(Display2.resources.panelLeft, Display2.resources.panelMid, Display2.resources.panelRight, GameConfig.height - 60, 1);

            // Twelve bar tiles 41 pixels apart cover rows at height - 60 and height - 25. That is
            // 492 pixels, enough for any screen up to that width.
            for (int i = 0; i < 12; i++)
            {
                Display2.graphics.drawImage(Display2.resources.barTile, i * 41, (GameConfig.height - 60), 0);
                Display2.graphics.drawImage(Display2.resources.barTile, i * 41, (GameConfig.height - 25), 0);
            }

            // Text 124 scrolls left 5 pixels per call from the right edge until it has fully left
            // the screen (its width plus the screen width), then starts again.
            Display2.scroller.drawText(124, (GameConfig.width - scrollOffset), (GameConfig.height - 48));

            if (scrollOffset < Display2.scroller.textWidth(124) + GameConfig.width)
            {
                scrollOffset += 5;
            }
            else
            {
                scrollOffset = 0;
            }

            Display2.scroller.drawText(34, (GameConfig.width - 88), (GameConfig.height - 17));

            // During a fade the screen is black. After 500 ms the fade ends and the player pose
            // moves on one frame. Starting at 14385, nine fades cycle through 14385 to 14393.
            if (fadingOut)
            {
                Display2.graphics.setColor(0);
                Display2.graphics.fillRect(0, 0, GameConfig.width, GameConfig.height);

                if (idleTimer > 500)
                {
                    fadingOut = false;
                    idleTimer = 0;

                    if (flickerFrame < 14393)
                    {
                        flickerFrame++;
                    }
                    else
                    {
                        flickerFrame = 14385;
                    }
                }
                else
                {
                    idleTimer += Display2.deltaTime;
                }
            }
        }
    }

    /**
     * Applies only to units below height 100 and records their tile. It returns true only for a
     * grounded unit (y exactly 0) in the border band just outside the arena. Otherwise it reshapes
     * the unit's height as it moves inward and returns false.
     */
    protected final boolean isUnitBlocked(GameObject object)
    {
        if (object.matrix[7] < 100.0f)
        {
            lastTileX = object.tileX = (int)((object.matrix[3] + 46.0f) / 4.0f);
            lastTileZ = object.tileZ = (int)((object.matrix[11] + 46.0f) / 4.0f);

            if ((object.matrix[3] < -46.0f && object.matrix[3] >= -50.0f || object.matrix[3] <= 50.0f && object.matrix[3] > 47.0f || object.matrix[11] < -47.0f && object.matrix[11] >= -51.0f || object.matrix[11] <= 51.0f && object.matrix[11] > 47.0f) && object.matrix[7] == 0.0f)
            {
                return true;
            }

            // Beyond ±50 on x or ±51 on z the unit is lifted to 2. In the band it drops to 1, and
            // inside the arena it returns to 0. For example, x 55 gives 2, x 49 gives 1, and x 46
            // gives 0, with false returned each time.
            if (object.matrix[3] < -50.0f || object.matrix[3] > 50.0f || object.matrix[11] < -51.0f || object.matrix[11] > 51.0f)
            {
                object.matrix[7] = 2.0f;
            }

            if ((object.matrix[3] < -46.0f && object.matrix[3] >= -50.0f || object.matrix[3] <= 50.0f && object.matrix[3] > 47.0f || object.matrix[11] < -49.0f && object.matrix[11] >= -51.0f || object.matrix[11] <= 51.0f && object.matrix[11] > 49.0f) && object.matrix[7] != 0.0f)
            {
                object.matrix[7] = 1.0f;
            }

            if (object.matrix[3] >= -46.0f && object.matrix[3] <= 46.0f && object.matrix[11] >= -48.0f && object.matrix[11] <= 48.0f)
            {
                object.matrix[7] = 0.0f;
            }
        }

        return false;
    }

    /**
     * Key codes are matched directly. Two keys reset the boss's regain timer during free play in
     * the boss phase, two advance the cutscene step, and two restart from the end screen.
     */
    protected final void onKey(int keyCode)
    {
        switch (keyCode)
        {
            case -53:
            case -5:
                if (spawnCount == 14 && sceneStep == 0 && player.animState != 2 && player.animState != 12)
                {
                    ringTimer = 0f;
                }
                break;

            case -6:
            case -21:
                // Step keys are ignored before step 22 while bossTimer is under 15. Otherwise each
                // press adds one to sceneStep, which moves through the shots from 22 to 28 and
                // from 30 to 33.
                if (bossTimer < 15 && sceneStep < 22)
                {
                    break;
                }

                sceneStep = (byte)(sceneStep + 1);
                break;

            case -22:
            case -7:
                if (finished)
                {
                    Display2.resources.resultCode = 2;
                    fadingOut = false;
                    moveEnabled = true;
                    finished = false;
                    Display2.resources.menuPending = true;
                    Display2.resources.pending = 1;
                    // Restart from the finished screen: the level state is cleared and reloading
                    // starts with pending set to 1, which startLevel reads to keep the loader
                    // running.
                    AssetLoader.loader.start();
                    Display2.resources.menuIndex = 0;
                }
                break;
        }

    }

    /**
     * Drops the level's node and array references, including the shared TerrainData array, flags
     * the return to the menu, and unloads the level's asset ids.
     */
    protected final void release()
    {
        patrolSegments = null;
        blackTexture = null;
        brownTexture = null;
        sparkleEffect = null;
        TerrainData.patrolSegments = null;
        finale = null;
        player = null;
        playerMatrix = null;
        cachedTable = null;
        renderer = null;
        sky = null;
        clouds = null;
        objects = null;
        portalA = null;
        exitGate = null;
        pickup = null;
        fog = null;
        rings[0] = null;
        rings[1] = null;
        lanterns = null;
        windmill = null;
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
        AssetLoader.unload(55);
        AssetLoader.unload(56);
    }

    /**
     * While the menu is open, the regular units only idle and nothing else is drawn here. During
     * play, units at height 450 or more are treated as parked and skipped. The boss is stepped
     * only while spawnCount is 14.
     */
    protected final void updateNodes()
    {
        if (Display2.stage.menuOpen)
        {
            for (int i = 0; i < unitCount - 1; i++)
            {
                objects[i].idle();
            }
        }
        else if (!finished)
        {
            for (int i = 0; i < unitCount - 1; i++)
            {
                if (objects[i].matrix[7] < 450)
                {
                    objects[i].step();
                    rings[i].render();
                }
            }

            if (spawnCount == 14 && objects[unitCount - 1].matrix[7] < 450)
            {
                objects[unitCount - 1].step();
            }

            if (sceneStep == 30 || sceneStep == 31)
            {
                finale.render();
            }

            for (int j = 0; j < 5; j++)
            {
                lanterns[j].render();
            }

            portalA.render();
            exitGate.render();
            clouds.render();
            sky.render();
            sparkleEffect.render();
            fog.render();
            waveNode.render();
        }

        // The windmill is drawn for the whole ending, even when the menu is open or the level is
        // finished.
        if (spawnCount == 15)
        {
            windmill.render();
        }
    }

    protected final void startLevel()
    {              
        // pending 1 keeps the loader running and resets both health counters to 59. Any other
        // value stops it.
        if(Display2.resources.pending != 1)
        {
            AssetLoader.loader.stop();
        }
        else
        {
            GameScreen.enemyHealth = 59;
            GameScreen.playerHealth = 59;
        }

        Display2.resources.needsInit = true;
        loaded = true;
        hudVisible = true;
        player.locked = false;
        showHealthBar = false;
        bossIntro = false;
        flashTimer = 0.0f;

        // Any pending value above 0 skips the opening shot and starts in free play. Otherwise step
        // 1 plays the intro.
        if(Display2.resources.pending > 0)
        {
            sceneStep = 0;
        }
        else
        {
            sceneStep = 1;
        }

        inputEnabled = true;

        // offsets is cleared, and the player goes back to the start at z 40 in state 0 with
        // animation time 0.
        for (int i = 0; i < 3; i++)
        {
            offsets[i] = 0.0f;
        }

        sparkleEffect.setTranslation(100f, -1000f, 10000f);
        player.resetTransform();
        player.offsetPosition(0f, 0f, 40f);
        ((Object3D)player.model).animate(0);
        player.setState((byte)0);
        player.animFrame = 0;
        spawnCount = 0;
        moveEnabled = true;
        banner = false;
        ((Group)((Object3D)player.model).find(3)).getChild(1).setRenderingEnable(true);
        ((Group)((Object3D)player.model).find(5)).getChild(1).setRenderingEnable(false);
        ((Group)((Object3D)player.model).find(5)).getChild(2).setRenderingEnable(false);
        fog.setTranslation(500f, 500f, 500f);
        // Regulars start ahead of the player at z -60 and -50. Slot 2 is parked far away until the
        // boss spawns.
        objects[0].setPosition(-2f, 0f, -60f);
        objects[1].setPosition(3f, 0f, -50f);
        objects[2].setPosition(5000f, 5000f, 5000f);

        // Index 2 is left out here, because the boss is created and set up in spawnUnit.
        for (int i = 0; i < unitCount - 1; i++)
        {
            objects[i].health = 120;
            objects[i].tick = 0;
            objects[i].animFrame = 0;
            rings[i].setTranslation(500f, 500f, 500f);
            objects[i].animState = 0;
            objects[i].setSprite((byte)0, (byte)3);
            objects[i].flipped = false;
            objects[i].active = true;
        }

        // The black texture is applied again here, because spawn 6 may have left the brown one on.
        applyTexture(objects[0], blackTexture, 2);
        applyTexture(objects[1], blackTexture, 2);
        lanterns[0].setTranslation(-10f, 3f, -32f);
        lanterns[1].setTranslation(20f, 3f, 0f);
        lanterns[2].setTranslation(-25f, 3f, -5f);
        lanterns[3].setTranslation(1f, 3f, 10f);
        lanterns[4].setTranslation(18f, 3f, 25f);
        // identity() clears any rotation left from the gate turning toward the player before the
        // gates are placed again.
        portalA.identity();
        exitGate.identity();
        portalA.setTranslation(-20f, 3f, 29f);
        exitGate.setTranslation(20f, 3f, -19f);
        windmill.identity();
        windmill.setTranslation(500f, 500f, 500f);
        // The camera starts from the player's matrix, is moved 6 units up and 11 behind, and is
        // aimed just above the player.
        Display2.camera.copyFrom(playerMatrix);
        Display2.camera.setPosition(playerMatrix[3], playerMatrix[7] + 6f, playerMatrix[11] + 11f);
        Display2.camera.lookAt(playerMatrix[3], playerMatrix[7] + 6f, playerMatrix[11] + 12f, playerMatrix[3], playerMatrix[7] + 5f, playerMatrix[11], 0f, 1.0f, 0f);
    }

    /**
     * Every position counts as blocked for this check in this level.
     */
    protected final boolean isBlockedAt(float x, float y)
    {
        return true;
    }
}
