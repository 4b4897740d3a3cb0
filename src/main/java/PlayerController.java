/*
 * Drives the player node once per update from Input key bits. It picks a state code, hands it to
 * the inherited setState, and moves or turns the node by writing the inherited matrix directly.
 * Checks in update run in a fixed order: a scripted push while moveMode is 1, which returns; a
 * forced state 3 when the target enemy is in animState 5; the 0x100 key starting animation 11,
 * which returns; the attack chain on key 16; and otherwise direction keys. It reads and writes
 * shared fields of GameWorld.currentScene and GameScene.enemies.
 */
import javax.microedition.m3g.Node;

public final class PlayerController extends BaseObject {
    /**
     * -1 means no target; every enemies[targetIndex] read in update checks this first.
     */
    protected int targetIndex;
    protected boolean active;
    protected float turnRate;
    /**
     * Requested state code that update rebuilds and passes to setState: 0 with no accepted keys, 1
     * once a direction key is accepted.
     */
    private byte state;
    /**
     * Position at the start of the latest update, used by restoreTranslation.
     */
    protected float savedX;
    protected float savedZ;

    private boolean dodging;
    private boolean guarding;
    private boolean stunned;
    private int dodgeTimer;
    private Vector3 moveInput;
    private Vector3 aimDirection;
    private Vector3 signInput;
    /**
     * Bit 1 sets 0, bit 2 sets 2, bit 4 sets 3 and bit 8 sets 1. It becomes -1 once the facing has
     * snapped to aimDirection.
     */
    protected int turnDirection;
    protected boolean locked;
    private boolean pendingHit;

    public PlayerController(Node node) {
        super(node);
        this.targetIndex = -1;
        this.moveInput = new Vector3(0.0F, 0.0F, 0.0F);
        this.aimDirection = new Vector3(0.0F, 0.0F, -1.0F);
        this.signInput = new Vector3(0.0F, 0.0F, 0.0F);

        // Animation frame table, one row of five frame values per animation state.
        animTable = new int[][]{
            {0, 800, 0, 0, 0},
            {4659, 5559, 0, 0, 0},
            {801, 1415, 1100, 0, 0},
            {1416, 2066, 1900, 0, 0},
            {2067, 2666, 0, 0, 0},
            {5660, 7213, 0, 0, 0},
            {17785, 18432, 18050, 18200, 18250},
            {19052, 19640, 19480, 19600, 19600},
            {18433, 19050, 18650, 18800, 18844},
            {2667, 3768, 3140, 3450, 0},
            {3769, 4658, 4223, 4350, 4350},
            {7885, 10384, 8613, 8800, 0},
            {7214, 7884, 0, 0, 0},
            {10385, 11384, 0, 0, 0},
            {11385, 12384, 0, 0, 0},
            {14394, 15034, 0, 0, 0},
            {15035, 15784, 0, 0, 0},
            {12385, 14385, 0, 0, 0},
            {15785, 17784, 0, 0, 0},
            {7213, 7213, 0, 0, 0},
            {13300, 13300, 0, 0, 0},
            {14386, 14386, 0, 0, 0},
            {14387, 14387, 0, 0, 0},
            {14388, 14388, 0, 0, 0},
            {14389, 14389, 0, 0, 0},
            {14390, 14390, 0, 0, 0},
            {14391, 14391, 0, 0, 0},
            {14392, 14392, 0, 0, 0},
            {14393, 14393, 0, 0, 0},
            {14394, 14394, 0, 0, 0},
            {12385, 13300, 12785, 12985, 13085}
        };
    }

    public final void reset() {
        this.animState = 0;
        this.enabled = true;
        this.health = 59;
        this.setState(this.animState);
        BaseObject.resetGlobals();
        this.guarding = false;
        this.dodging = false;
        this.stunned = false;
    }

    public final void update() {
        // pendingHit is set when animation 11 starts and cleared here, so strikeLanded is set once
        // per use, when animTime reaches 8575; animTime then jumps to 8586.
        if (this.animState == 11 && this.animTime >= 8575 && this.pendingHit) {
            this.animTime = 8586;
            GameWorld.currentScene.strikeLanded = true;
            this.pendingHit = false;
        }

        // Saved before any change this update, so restoreTranslation returns the node to where
        // this update began.
        this.savedX = this.matrix[3];
        this.savedZ = this.matrix[11];

        // While moveMode is 1, all input is ignored. The push runs from 100 past row 2's start to
        // its column 2, that is from 901 to 1100. With deltaTime 50 and a unit facing column, the
        // node moves 0.5 per update. Reaching 1100 ends the mode.
        if (this.moveMode == 1) {
            // Push forward along the facing direction during part of animation 2.
            if (this.animState == 2 && this.animTime >= this.animTable[2][0] + 100 && this.animTime <= this.animTable[2][2]) {
                this.matrix[3] -= this.matrix[2] * Display2.deltaTime * 0.01F;
                this.matrix[11] -= this.matrix[10] * Display2.deltaTime * 0.01F;
            } else if (this.animTime >= this.animTable[2][2]) {
                this.moveMode = 0;
            }
            return;
        }

        // The last clause holds for any animState up to 10. For 11 and above it needs animTime
        // past that row's column 2, for example 8613 for row 11. There is no return, so later
        // branches can still replace state 3.
        if (this.targetIndex != -1 && GameScene.enemies[this.targetIndex].animState == 5
                && this.animState != 3
                && ((this.animTime >= this.animTable[this.animState][2] && this.animState >= 6) || this.animState <= 10)) {
            this.state = 3;
            this.setState(this.state);
            GameWorld.currentScene.interrupted = true;
        }

        // The flags clear once the accumulated timer is no more than the time since row 11's start
        // of 7885. At animTime 7985 a timer of 50 clears them, since 50 <= 100.
        if (this.dodging) {
            this.dodgeTimer += Display2.deltaTime;
            if (this.dodgeTimer <= this.animTime - this.animTable[11][0]) {
                this.guarding = false;
                this.dodging = false;
                this.stunned = false;
                this.dodgeTimer = 0;
            }
        }

        // state still holds the previous update's value here, unless the enemy check above just
        // set it to 3.
        if (this.state == 0) {
            this.guarding = false;
            this.dodging = false;
            this.stunned = false;
        }

        // Starts animation 11 only when no such action is running, the scene allows input and
        // combat, both health checks pass, and the target is alive and closer than 8. pendingHit
        // arms the one-time strike above.
        if ((Input.heldKeys & 0x100) != 0 && !this.dodging && this.animState != 11 && GameWorld.currentScene.combatMode != 0
                && GameWorld.currentScene.inputEnabled && GameWorld.enemyHealth == 59
                && this.targetIndex != -1 && GameScene.enemies[this.targetIndex].distance < 8.0F
                && GameScene.enemies[this.targetIndex].health > 0
                && GameWorld.currentScene.sceneStep != 115
                && GameWorld.playerHealth > 0) {
            this.dodging = true;
            this.active = true;
            this.state = 11;
            this.pendingHit = true;
            GameWorld.currentScene.sceneStep = 100;
            this.locked = true;
            this.setState(this.state);
            // Faces the player along the enemy's facing column, negated unless the enemy is
            // flipped. Column 0 becomes (m10, -m2) of the new column 2, the same horizontal
            // perpendicular that lookAt builds.
            if (this.targetIndex != -1) {
                if (GameScene.enemies[this.targetIndex].flipped) {
                    this.matrix[2] = GameScene.enemies[this.targetIndex].matrix[2];
                    this.matrix[10] = GameScene.enemies[this.targetIndex].matrix[10];
                    matrix[0] = GameScene.enemies[targetIndex].matrix[10];
                    matrix[8] = -GameScene.enemies[targetIndex].matrix[2];
                } else {
                    this.matrix[2] = -GameScene.enemies[this.targetIndex].matrix[2];
                    this.matrix[10] = -GameScene.enemies[this.targetIndex].matrix[10];
                    matrix[0] = -GameScene.enemies[targetIndex].matrix[10];
                    matrix[8] = GameScene.enemies[targetIndex].matrix[2];
                }
            }
            return;
        }

        // Non-short-circuit &, so every operand is evaluated. Key 16 in animState 8 past column 4
        // (18844) chains to 7, and in animState 6 past column 4 (18250) it chains to 8, so
        // repeated presses run 6, 8, 7.
        boolean canAttack = this.animState == 8 & this.animTime >= this.animTable[this.animState][4]
                & (Input.pressedKeys & 16) != 0;
        if (canAttack) {
            Input.pressedKeys = 0;
            this.setState((byte) 7);
            GameWorld.currentScene.attackAvailable = false;
        } else {
            boolean canSpecial = this.animState != 8 & this.animState == 6 & this.animTime >= this.animTable[this.animState][4]
                    & (Input.pressedKeys & 16) != 0;
            if (canSpecial) {
                Input.pressedKeys = 0;
                this.setState((byte) 8);
                GameWorld.currentScene.attackAvailable = false;
            } else if (this.animBusy && this.animState > 1) {
                Input.pressedKeys = 0;
            } else if ((Input.pressedKeys & 16) != 0 && !this.guarding && GameWorld.currentScene.combatMode != 0
                    && GameWorld.currentScene.inputEnabled && GameWorld.currentScene.sceneStep != 115) {
                // Starts state 6, the first link of the chain above. dodging was just cleared, so
                // only animState 5 returns early, and by then guarding is already set and the
                // press consumed.
                Input.pressedKeys = 0;
                this.guarding = true;
                this.dodging = false;
                this.stunned = false;

                if (this.dodging || this.animState == 5) {
                    return;
                }
                if (this.targetIndex != -1) {
                    if (GameScene.enemies[this.targetIndex].flipped) {
                        this.matrix[2] = GameScene.enemies[this.targetIndex].matrix[2];
                        this.matrix[10] = GameScene.enemies[this.targetIndex].matrix[10];
                        matrix[0] = GameScene.enemies[targetIndex].matrix[10];
                        matrix[8] = -GameScene.enemies[targetIndex].matrix[2];
                    } else {
                        this.matrix[2] = -GameScene.enemies[this.targetIndex].matrix[2];
                        this.matrix[10] = -GameScene.enemies[this.targetIndex].matrix[10];
                        matrix[0] = -GameScene.enemies[targetIndex].matrix[10];
                        matrix[8] = GameScene.enemies[targetIndex].matrix[2];
                    }
                }
                this.state = 6;
                GameWorld.currentScene.attackAvailable = false;
                this.setState(this.state);
            } else {
                // Bit 1 gives -Z input and wins over bit 2. Bits 4 and 8 add X input
                // independently, and bit 8 wins if both are held. All are refused while locked or
                // once the target is dead.
                this.state = 0;
                if ((Input.heldKeys & 1) != 0 && GameWorld.currentScene.inputEnabled && !this.locked) {
                    if (this.targetIndex == -1 || GameScene.enemies[this.targetIndex].health > 0) {
                        this.state = 1;
                        this.moveInput.x = 0.0F;
                        this.moveInput.z = -GameWorld.currentScene.moveSpeed;
                        this.aimDirection.x = 0.0F;
                        this.aimDirection.z = -GameWorld.currentScene.moveSpeed;
                        this.turnDirection = 0;
                    }
                } else if ((Input.heldKeys & 2) != 0 && GameWorld.currentScene.inputEnabled && !this.locked
                        && (this.targetIndex == -1 || GameScene.enemies[this.targetIndex].health > 0)) {
                    this.state = 1;
                    this.moveInput.x = 0.0F;
                    this.moveInput.z = GameWorld.currentScene.moveSpeed;
                    this.aimDirection.x = 0.0F;
                    this.aimDirection.z = GameWorld.currentScene.moveSpeed;
                    this.turnDirection = 2;
                }

                if ((Input.heldKeys & 4) != 0 && GameWorld.currentScene.inputEnabled && !this.locked
                        && (this.targetIndex == -1 || GameScene.enemies[this.targetIndex].health > 0)) {
                    if (this.state == 0) {
                        this.state = 1;
                    }
                    this.moveInput.x = -GameWorld.currentScene.moveSpeed;
                    this.aimDirection.x = -GameWorld.currentScene.moveSpeed;
                    this.turnDirection = 3;
                    // Each update with bit 4 tilts the camera by 0.3, down to -2; bit 8 mirrors
                    // this up to 2.
                    GameWorld.currentScene.cameraTilt -= 0.3F;
                    if (GameWorld.currentScene.cameraTilt < -2.0F) {
                        GameWorld.currentScene.cameraTilt = -2.0F;
                    }
                }

                if ((Input.heldKeys & 8) != 0 && GameWorld.currentScene.inputEnabled && !this.locked
                        && (this.targetIndex == -1 || GameScene.enemies[this.targetIndex].health > 0)) {
                    if (this.state == 0) {
                        this.state = 1;
                    }
                    this.moveInput.x = GameWorld.currentScene.moveSpeed;
                    this.aimDirection.x = GameWorld.currentScene.moveSpeed;
                    this.turnDirection = 1;
                    GameWorld.currentScene.cameraTilt += 0.3F;
                    if (GameWorld.currentScene.cameraTilt > 2.0F) {
                        GameWorld.currentScene.cameraTilt = 2.0F;
                    }
                }

                float dotZ;
                int turnApplied = 0;
                // Compares the facing, the negated column 2, with the unnormalised aim. With
                // moveSpeed 1, facing (0, 0, -1) and aim (0, 0, -1), the product is 1 > 0.9, so
                // the facing snaps exactly to the aim and the aim is cleared.
                if (this.turnDirection != -1 && (dotZ = -this.matrix[2] * this.aimDirection.x
                        - this.matrix[10] * this.aimDirection.z) > 0.9F) {
                    this.turnDirection = -1;
                    this.aimDirection.normalize();
                    this.matrix[2] = -this.aimDirection.x;
                    this.matrix[10] = -this.aimDirection.z;
                    matrix[0] = -aimDirection.z;
                    matrix[8]= aimDirection.x;
                    this.aimDirection.x = 0.0F;
                    this.aimDirection.z = 0.0F;
                } else if (this.turnDirection != -1) {
                    // Otherwise the node turns 45 degrees about Y each update, on the side given
                    // by the sign of m10*ax - m2*az, until the test above passes.
                    if (matrix[10] * aimDirection.x > matrix[2] * aimDirection.z) {
                        this.rotate(45.0F, 0.0F, -1.0F, 0.0F);
                        turnApplied++;
                    } else {
                        this.rotate(45.0F, 0.0F, 1.0F, 0.0F);
                        turnApplied++;
                    }
                }

                // Movement is only applied on frames without a turning step.
                if (turnApplied == 0 && GameWorld.currentScene.sceneStep != 115) {
                    // The move is 0.02 per unit of deltaTime: moveSpeed 1 at deltaTime 50 moves
                    // 1.0.
                    this.matrix[3] += this.moveInput.x * Display2.deltaTime * 0.02F;
                    this.matrix[11] += this.moveInput.z * Display2.deltaTime * 0.02F;
                }

                // With no input and no turnRate, the camera closes in by 0.3 per update down to
                // minCameraDistance, skipped while turnDirection is 1 or 3. Any input pulls it out
                // by 0.8, up to 13.
                if (this.moveInput.z == 0.0F && this.moveInput.x == 0.0F && this.turnRate == 0.0F) {
                    if (this.moveInput.z == 0.0F && this.moveInput.x == 0.0F && this.turnDirection != 1
                            && this.turnDirection != 3 && this.turnRate == 0.0F) {
                        GameWorld.currentScene.cameraDistance -= 0.3F;
                        if (GameWorld.currentScene.cameraDistance < GameWorld.currentScene.minCameraDistance) {
                            GameWorld.currentScene.cameraDistance = GameWorld.currentScene.minCameraDistance;
                        }
                    }
                } else {
                    GameWorld.currentScene.cameraDistance += 0.8F;
                    if (GameWorld.currentScene.cameraDistance > 13.0F) {
                        GameWorld.currentScene.cameraDistance = 13.0F;
                    }
                }

                // signInput keeps the direction of this update's input, because moveInput is
                // zeroed right after and must be rebuilt from held keys each update.
                if (this.moveInput.x > 0.0F) {
                    signInput.x = 1.0F;
                } else if (this.moveInput.x < 0.0F) {
                    signInput.x = -1.0F;
                } else {
                    signInput.x = 0.0F;
                }

                if (this.moveInput.z > 0.0F) {
                    signInput.z = 1.0F;
                } else if (this.moveInput.z < 0.0F) {
                    signInput.z = -1.0F;
                } else {
                    signInput.z = 0.0F;
                }

                this.moveInput.x = 0.0F;
                this.moveInput.z = 0.0F;
                // Bit 512 overrides the direction state with 4 while combat is on.
                if ((Input.heldKeys & 512) != 0 && GameWorld.currentScene.inputEnabled && GameWorld.currentScene.combatMode != 0) {
                    this.state = 4;
                    this.setState(this.state);
                }

                // These checks can pass the same state to setState up to three more times in one
                // update: on entering or leaving state 0, and whenever no animation is busy.
                if (this.animState == 0 && this.state != 0) {
                    this.setState(this.state);
                }

                if (this.state == 0 && this.animState != 0) {
                    this.setState(this.state);
                }

                if (!this.animBusy) {
                    this.setState(this.state);
                }
            }
        }
    }

    /**
     * Undoes only X and Z; Y and rotation stay as they are.
     */
    protected final void restoreTranslation() {
        this.matrix[3] = this.savedX;
        this.matrix[11] = this.savedZ;
    }
}
