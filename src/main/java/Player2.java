/**
 * Runs one player actor as a state machine on actionType: update() reads the static keys, picks a
 * step per state and passes it to move(), which resolves platforms, tile floors and side walls,
 * then clamps x to the view. advance() walks the ActionTable frame sequence and, when it ends,
 * switches state, handles death and respawn, or applies a pending Enemy.triggered. update() also
 * fires projectiles through GameWorld.spawnEffect at most once per 200 ms, chosen by variant and
 * the static aim selectors. cycleSlot() picks variant from owned slots in slotFlags, and
 * drawMuzzleFlash() draws at the prevX/prevY anchor that update() records.
 */
public final class Player2 extends Actor {
    /**
     * Shared world reference set by the constructor; because it is static, building another
     * Player2 repoints it for every instance and for the static helpers.
     */
    public static GameWorld game;
    /**
     * Y coordinate past which a fall in states 5 or 18 costs a life and switches to state 14,
     * except on ranks 2 and 3.
     */
    short fallLimit;
    /**
     * Selects the projectile pattern in update() and the muzzle-flash sprite row in
     * drawMuzzleFlash(), and is the current index into slotFlags that cycleSlot() moves between
     * owned slots.
     */
    byte variant;
    /**
     * One flag per variant, 1 meaning cycleSlot() may pick that slot; the length of 5 keeps any
     * variant chosen by cycleSlot() within 0..4.
     */
    byte[] slotFlags = new byte[5];

    boolean hurt;
    /**
     * Set by cycleSlot() when its flash argument is true.
     */
    boolean weaponFlashing;
    boolean hasExtraWeapon;
    /**
     * Running sum of dx added whenever move() snaps the actor onto a platform reported by
     * game.hitsGround, so it grows while the actor stands or moves on one.
     */
    short platformOffsetX;
    /**
     * Set to true, with blinkTimer set to 20, on each respawn in advance().
     */
    boolean blinking;
    int blinkTimer;
    /**
     * Lost on falling off the bottom of the view or past fallLimit; when a death animation (state
     * 30 or 38) finishes with this at 0 or below, advance() ends the game instead of respawning.
     */
    byte lives;

    /**
     * Added after y is snapped down to a 16-pixel tile boundary, so the feet rest 4 pixels into
     * the tile row: y + dy = 213 gives 208 + 4 = 212.
     */
    byte tileOffset = 4;
    /**
     * Static latch for the camera triggers of ranks 0, 1 and 2 in update(); clearing it stops
     * those triggers from firing again until something sets it back to true.
     */
    static boolean triggerArmed = true;
    /**
     * Marks a life lost by falling; the respawn in advance() then searches for solid ground near
     * the actor instead of only lifting it 60 pixels.
     */
    boolean fellOff;
    /**
     * Static sum of downward dy while falling in states 5 and 18; land() and the respawn reset it,
     * and move() sets fatigued once it reaches 220.
     */
    private static int airDistance;
    /**
     * When set, land() puts the actor into state 14 (pushed back and up each tick) instead of
     * standing and clears the flag, so a fall of 220 pixels or more never ends in a plain landing.
     */
    boolean fatigued;

    /**
     * Position after this tick's move, used by drawMuzzleFlash() as its anchor; update() zeroes
     * both before the state switch, so state 38 and any state without a case leave them at 0.
     */
    short prevX;
    short prevY;

    /**
     * Per-tick vertical step indexed by jumpStep: rising states count up from 0 and get 12, 11,
     * 10, 9, 8, 6, 4 and then 4 repeatedly, while falling states count down through the same table
     * so the fall speeds back up to 12.
     */
    byte[] jumpSpeeds = { 12, 11, 10, 9, 8, 6, 4 };
    /**
     * Index into jumpSpeeds, clamped to 0..6 whenever it is read; advance() sets it to 7 when a
     * rise ends so the following fall starts at index 6.
     */
    byte jumpStep;

    /**
     * Time of the last pass through the 200 ms firing gate in update(); it is refreshed on every
     * pass even when nothing is spawned.
     */
    long lastShotTime;
    /**
     * Limits the two outer spread projectiles of variant 3 to one pair per 1000 ms.
     */
    long lastEffectTime;
    /**
     * Static aim selectors read when firing: stance for states 0 and 24 (values 0 and 2 fire),
     * airAim for state 1 and aimDir for states 4 and 5 (values 0 to 2); stance also offsets
     * animation 10 and airAim offsets animation 13.
     */
    static byte stance;
    static byte airAim;
    static byte aimDir;
    /**
     * Static input flags, 1 while held: keys[0] and keys[1] set facing left and right, keys[2]
     * with a direction key updates facing in some states, keys[3] enters state 24 and keys[4]
     * drops through a floor from it.
     */
    static byte[] keys = { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Current frame of the muzzle-flash sequence, wrapped to 0 by drawMuzzleFlash() when it
     * reaches the sequence length.
     */
    private byte effectFrame;
    int targetIndex;

    /**
     * Stores world in the static game field and starts with sprite set 0 and targetIndex at -1.
     */
    public Player2(GameWorld world, int id) {

        game = world;
        targetIndex = -1;
        objectId = 0;
    }

    /**
     * Only ends a fall (states 18 and 5) and does nothing in any other state. A fatigued landing
     * goes to state 14 with animation 20 and clears fatigue; any other landing goes to standing
     * state 0 with animation 10. Both reset airDistance.
     */
    private void land() {
        if (actionType == 18 || actionType == 5) {
            if (fatigued) {
                fatigued = false;

                setAction(14, 20);
            } else {
                setAction(0, 10);
            }
            airDistance = 0;
        }
    }

    /**
     * Applies one tick of motion for the current state. Most states first test game.hitsGround,
     * which on a hit supplies groundX and groundY to snap onto; otherwise a solid tile at the new
     * feet snaps y to the tile grid and calls land(). Sideways steps are applied only when canFly
     * passes at two heights ahead of the body, and afterwards x is clamped to the view.
     */
    public final void move(int dx, int dy) {
        // Refreshes frame size and drawPositions from the current animation frame so every probe
        // below uses this tick's sprite box.
        this.loadFrame();
        switch (this.actionType) {
            case 0:
                // Holding keys[3] switches to state 24 and skips the floor checks for this tick.
                if (keys[3] == 1) {
                    this.setAction(24, 11);
                } else if (game.hitsGround(this.x, this.y, this.frameWidth, this.frameHeight)) {
                    this.y = game.groundY;
                    this.x = game.groundX;
                    this.x += dx;
                    this.platformOffsetX += dx;
                } else if (!GameWorld.viewport.isWalkable(this.x + dx, this.y + dy)) {
                    this.y = (short) (((this.y + dy) / 16 << 4) + this.tileOffset);
                    this.land();
                } else {
                    // Nothing under the feet and no platform: start falling in state 18 with
                    // animation 16.
                    this.setAction(18, 16);
                }
                break;
            case 1:
                if (game.hitsGround(this.x, this.y, this.frameWidth, this.frameHeight)) {
                    this.y = game.groundY;
                    this.x = game.groundX;
                    this.x += dx;
                    this.platformOffsetX += dx;
                    this.land();
                } else if (!GameWorld.viewport.isWalkable(this.x + dx, this.y + dy + 1)) {
                    this.y = (short) (((this.y + dy) / 16 << 4) + this.tileOffset);
                    this.land();
                } else if (GameWorld.viewport.isWalkable(this.x + dx, this.y + dy)) {
                    this.setAction(18, 16);
                } else {
                    this.y += dy;
                }

                // Front-edge probe: drawPositions[2] plus dx when facing left, or plus frameWidth
                // + dx when facing right, tested at mid-body and 5 pixels below the frame top;
                // both must pass for x to change.
                if (GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight / 2)
                        && GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight + 5))

                {
                    this.x += dx;
                    break;
                }
                // blocked sideways: the screen clamping below is skipped
                return;
            // State 4 rises with no ceiling or floor check; only the side probe limits x.
            case 4:
                this.y += dy;
                if (GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight / 2)
                        && GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight + 5)) {
                    this.x += dx;
                }
                break;
            // Falling through the jump table: a landing on a platform or a tile also resets
            // jumpStep to 0, so the next rise starts at 12.
            case 5:
                if (game.hitsGround(this.x, this.y, this.frameWidth, this.frameHeight)) {
                    this.y = game.groundY;
                    this.x = game.groundX;
                    this.x += dx;
                    this.platformOffsetX += dx;
                    this.land();
                    this.jumpStep = 0;
                } else if (!GameWorld.viewport.isWalkable(this.x + dx, this.y + dy)) {
                    this.y = (short) (((this.y + dy) / 16 << 4) + this.tileOffset);
                    this.land();
                    this.jumpStep = 0;
                } else {
                    this.y += dy;
                    // Only the downward steps of states 5 and 18 add to airDistance.
                    airDistance += dy;
                }

                if (GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight / 2)
                        && GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight + 5)) {
                    this.x += dx;
                }
                break;
            // State 13 ignores dy and lands only on platforms; tile floors are not checked.
            case 13:
                if (game.hitsGround(this.x, this.y, this.frameWidth, this.frameHeight)) {
                    this.y = game.groundY;
                    this.x = game.groundX;
                    this.x += dx;
                    this.platformOffsetX += dx;
                    this.land();
                }
                if (GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight / 2)
                        && GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight + 5)) {
                    this.x += dx;
                }
                break;
            // State 14 moves x behind the side probe and applies dy with no floor or ceiling
            // check.
            case 14:
                if (GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight / 2)
                        && GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight + 5)) {
                    this.x += dx;
                }

                this.y += dy;
                break;
            // Plain fall at the fixed step update() passes; the floor probe looks 5 pixels below
            // the current feet rather than at y + dy.
            case 18:
                if (game.hitsGround(this.x, this.y, this.frameWidth, this.frameHeight)) {
                    this.y = game.groundY;
                    this.x = game.groundX;
                    this.x += dx;
                    this.platformOffsetX += dx;
                    this.land();
                } else if (!GameWorld.viewport.isWalkable(this.x + dx, this.y + 5)) {
                    this.y = (short) (((this.y + dy) / 16 << 4) + this.tileOffset);
                    this.land();
                } else {
                    this.y += dy;
                    airDistance += dy;
                }
                // Side probe half a frame width ahead, from 10 pixels above the feet to 15 below
                // the top. When blocked, x snaps into its 16-pixel column, to the left edge facing
                // left or 8 pixels in facing right: x = 37 facing right becomes 32 + 8 = 40.
                if (GameWorld.viewport.canFly(this.x + (this.facingLeft ? -this.frameWidth / 2 : this.frameWidth / 2), this.y - 10) && GameWorld.viewport.canFly(this.x + (this.facingLeft ? -this.frameWidth / 2 : this.frameWidth / 2), this.y - this.frameHeight + 15)) {
                    this.x += dx;

                } else {
                    this.x = (short) ((this.x / 16 << 4) + (this.facingLeft ? 0 : 8));
                }
                break;
            // Releasing keys[3] returns to standing, but the checks below still run this tick.
            case 24:
                if (keys[3] != 1) {
                    this.setAction(0, 10);
                }
                // keys[4] scans down in 16-pixel steps from two tiles below the feet (y + 35, y +
                // 51, ...) while within cameraY + 288; the first solid tile starts a fall and
                // moves y down 16 so the actor leaves its current floor. With y = 212 and cameraY
                // = 0 it probes 247, 263 and 279, then stops at 295.
                if (keys[4] == 1) {
                    int height = TileMap.cameraY + 288;
                    byte y1 = 2;
                    while (this.y + (y1 << 4) + 3 <= height) {
                        if (!GameWorld.viewport.isWalkable(this.x, this.y + (y1 << 4) + 3)) {
                            this.setAction(18, 16);
                            this.y += 16;
                            break;
                        }
                        ++y1;
                    }
                }

                // With no platform and open space at the new feet the floor is gone, so the actor
                // falls.
                if (game.hitsGround(this.x, this.y, this.frameWidth, this.frameHeight)) {
                    this.y = game.groundY;
                    this.x = game.groundX;
                    this.x += dx;
                    this.platformOffsetX += dx;
                } else if (GameWorld.viewport.isWalkable(this.x + dx, this.y + dy)) {
                    this.setAction(18, 16);
                }
                break;
            // State 26 descends until the point 5 pixels below the feet is solid, then snaps and
            // switches to state 27 with animation 11.
            case 26:
                this.y += dy;
                if (!GameWorld.viewport.isWalkable(this.x + dx, this.y + 5)) {
                    this.y = (short) (((this.y + dy) / 16 << 4) + this.tileOffset);
                    this.setAction(27, 11);
                }
                break;
            // Same as state 26, but a landing goes to state 31 with animation 0.
            case 28:
                this.y += dy;
                if (!GameWorld.viewport.isWalkable(this.x + dx, this.y + 5)) {
                    this.y = (short) (((this.y + dy) / 16 << 4) + this.tileOffset);
                    this.setAction(31, 0);
                }
                break;
            // State 29 faces left on rank 3 and right otherwise, moves with no collision checks,
            // and is exempt from the screen clamps below.
            case 29:
                if (game.gameRank == 3) {
                    this.facingLeft = true;
                } else {
                    this.facingLeft = false;
                }
                this.x += dx;
                break;
            // Descends diagonally until the point 15 pixels below is solid, then switches to state
            // 33.
            case 32:
                this.x += dx;
                this.y += dy;

                if (!GameWorld.viewport.isWalkable(this.x, this.y + 15)) {
                    this.setAction(33, 1);
                }
                break;
            // Moves right until canFly fails 30 pixels ahead, then switches to state 34 and spawns
            // three effects around the contact point.
            case 33:
                this.x += dx;
                if (!GameWorld.viewport.canFly(this.x + 30, this.y)) {
                    this.setAction(34, 2);
                    GameWorld.spawnEffect(this.x + 30, this.y + 5, (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
                    GameWorld.spawnEffect(this.x + 20, this.y - 5, (byte) 0, (byte) 2, (byte) 23, (byte) 1, (byte) 0);
                    GameWorld.spawnEffect(this.x, this.y + 15, (byte) 0, (byte) 2, (byte) 23, (byte) 1, (byte) 0);
                }
                break;
            // State 35 moves with no checks at all; update() feeds it rising steps from the jump
            // table.
            case 35:
                this.x += dx;
                this.y += dy;
                break;
            // Lands when the point 7 pixels above the new feet is solid: y snaps to the tile row,
            // 7 is added back, and jumpStep is reset for the next rise.
            case 36:
                if (!GameWorld.viewport.isWalkable(this.x + dx, this.y + dy - 7)) {
                    this.y = (short) (((this.y + dy) / 16 << 4) + this.tileOffset);
                    this.setAction(0, 10);
                    this.y += 7;
                    this.jumpStep = 0;
                } else {
                    this.x += dx;
                    this.y += dy;
                }
                break;
            // State 37 moves x behind the side probe and applies dy unchecked; a landing counts
            // only while the new feet are above cameraY + 288, and it switches to state 30 with
            // animation 22.
            case 37:
                if (GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight / 2)
                        && GameWorld.viewport.canFly(this.x + this.drawPositions[2] + (this.facingLeft ? dx : this.frameWidth + dx), this.y - this.frameHeight + 5)) {
                    this.x += dx;
                }
                this.y += dy;
                if (!GameWorld.viewport.isWalkable(this.x + dx, this.y + dy) && this.y + dy < TileMap.cameraY + 288) {
                    this.y = (short) (((this.y + dy) / 16 << 4) + this.tileOffset);
                    this.setAction(30, 22);
                }
        }

        // While screenState is 9, x may not go below a third of the frame width.
        if (MainGameCanvas.screenState == 9 && this.actionType != 29) {
            this.x = (short) Math.max(this.frameWidth / 3, this.x);
        }

        // Keeps x at least 10 pixels inside each edge of a 240-pixel-wide view: with cameraX =
        // 100, x is held within 110..330. State 29 is exempt.
        if (this.x >= TileMap.cameraX + 240 - 10 && this.actionType != 29) {
            this.x = (short) (TileMap.cameraX + 240 - 10);
        } else if (this.x <= TileMap.cameraX + 10 && this.actionType != 29) {
            this.x = (short) (TileMap.cameraX + 10);
        }

        // Fatigue latches once the fall total reaches 220; land() or a respawn in advance() clears
        // it.
        if (airDistance >= 220 && !this.fatigued) {
            this.fatigued = true;
        }

    }

    /**
     * Runs one game tick for the actor. It checks for falling out of the view, updates facing,
     * world flags and camera triggers, steps the current state through move() and advance(), and
     * then fires projectiles if more than 200 ms have passed since the last firing check.
     */
    public final void update() {
        this.loadFrame();
        // Below the bottom of the view, state 37 moves on to state 38 instead of losing a life;
        // the next check excludes 37 and 38 as well as 14 and 30.
        if (this.y > TileMap.cameraY + TileMap.screenHeight && this.actionType == 37) {
            this.setAction(38, 22);
        }

        // Any other state below the view costs one life and starts state 14, marking fellOff so
        // the respawn searches for ground.
        if (this.y > TileMap.cameraY + TileMap.screenHeight && this.actionType != 14 && this.actionType != 30 && this.actionType != 37 && this.actionType != 38) {
            --this.lives;
            this.setAction(14, 20);
            this.fellOff = true;
        }
        // A direction key held together with keys[2] sets facing in states 0, 1, 8, 9 and 10; if
        // left and right are both held, right wins because it is checked second.
        if ((keys[0] == 1 || keys[1] == 1) && keys[2] == 1) {
            if (this.actionType == 0 || this.actionType == 10 || this.actionType == 1 || this.actionType == 9 || this.actionType == 8) {
                if (keys[0] == 1) {
                    this.facingLeft = true;
                }

                if (keys[1] == 1) {
                    this.facingLeft = false;
                }
            }
        }
        // inSpawnZone is true only while x lies strictly inside the range given for the current
        // rank, and always false on rank 0.
        if (game.gameRank != 0
                && this.x > game.spawnZones[game.gameRank][0]
                && this.x < game.spawnZones[game.gameRank][1]) {
            game.inSpawnZone = true;
        } else {
            game.inSpawnZone = false;
        }

        // flyerIndex steps through the rank's x thresholds in order. flyerDue is true only on the tick
        // a threshold is crossed, and the length check stops the index past the last one.
        if (game.flyerIndex < game.flyerThresholds[game.gameRank].length
                && this.x > game.flyerThresholds[game.gameRank][game.flyerIndex]) {
            game.flyerDue = true;
            ++game.flyerIndex;
        } else {
            game.flyerDue = false;
        }
        // Camera triggers per rank, guarded by triggerArmed. Rank 0 needs x past 1670, feet at 212
        // and cameraY at 104, then locks vertical scrolling and sets the left limit to 1600.
        if (game.gameRank == 0 && this.x > 1670 && this.y == 212 && TileMap.cameraY == 104 && triggerArmed) {
            game.cameraYLocked = true;
            game.cameraLeftLimit = 1600;
            triggerArmed = false;
        } else if (game.gameRank == 1 && TileMap.cameraX >= 1750 && this.y == 212 && triggerArmed) {
            game.cameraXLocked = true;
            game.cameraYLocked = true;
            triggerArmed = false;
            TileMap.scrollBackAllowed = true;
        } else if (game.gameRank == 2 && triggerArmed) {
            if (TileMap.cameraX >= 1056) {
                game.cameraLeftLimit = 1056;
                TileMap.scrollBackAllowed = true;
            }

            if (TileMap.cameraX >= 1718 && TileMap.cameraY == 0) {
                game.cameraXLocked = true;
                triggerArmed = false;
            }
        } else if (game.gameRank == 3) {
            if (this.y == 148 && TileMap.cameraX == 0) {
                game.cameraYLocked = true;
                game.cameraXLocked = true;
            }
        } else if (game.gameRank == 4 && TileMap.cameraX >= 1760) {
            game.cameraXLocked = true;
            TileMap.cameraX = 1760;
            MainGameCanvas.pendingExit = true;
        }

        // Cleared each tick; each moving state below records its position after move() so the
        // flash anchor follows the actor.
        this.prevY = this.prevX = 0;

        // Each state picks an animation id, a step for move(), and the state that advance()
        // switches to when the animation ends; -1 keeps the state and loops the animation.
        switch (this.actionType) {
            case 0:

                // The standing animation is 10 plus stance, so stance 2 selects animation 12.
                this.actionId = 10 + stance;
                this.move(0, 0);

                // move() switches to state 24 when keys[3] is held; in that case this tick
                // animates with id 11 and skips the direction keys.
                if (this.actionType == 24) {
                    this.advance(-1, 11);
                    break;
                }
                // A direction key starts running (state 1, animation 13) facing that way; left is
                // checked first.
                if (keys[0] == 1) {
                    this.facingLeft = true;
                    this.setAction(1, 13);
                } else if (keys[1] == 1) {
                    this.facingLeft = false;
                    this.setAction(1, 13);
                } else {
                    this.advance(-1, 10);
                }

                this.prevX = this.x;
                this.prevY = this.y;
                break;
            case 1:
                // The running animation is 13 plus airAim, and the step is 4 pixels in the facing
                // direction.
                this.actionId = 13 + airAim;
                this.move(this.facingLeft ? -4 : 4, 0);
                this.advance(-1, 13);
                this.prevX = this.x;
                this.prevY = this.y;
                break;
            case 4:
                this.actionId = 17;

                if (keys[0] == 1) {
                    this.facingLeft = true;
                    // The index is clamped to 0..6 before use and jumpStep is incremented
                    // afterwards, so successive ticks rise 12, 11, 10, 9, 8, 6 and then 4 for as
                    // long as the animation lasts.
                    this.move(-5, -this.jumpSpeeds[Math.min(Math.max(0, this.jumpStep++), this.jumpSpeeds.length - 1)]);
                } else if (keys[1] == 1) {
                    this.facingLeft = false;
                    this.move(5, -this.jumpSpeeds[Math.min(Math.max(0, this.jumpStep++), this.jumpSpeeds.length - 1)]);
                } else {
                    this.move(0, -this.jumpSpeeds[Math.min(Math.max(0, this.jumpStep++), this.jumpSpeeds.length - 1)]);
                }

                // When the rising animation ends, advance() sets jumpStep to 7 and switches to
                // falling state 5 with animation 17.
                this.advance(5, 17);
                this.prevX = this.x;
                this.prevY = this.y;
                break;
            case 5:
                this.actionId = 17;
                if (keys[0] == 1) {
                    this.facingLeft = true;
                    // Reads jumpStep and then decrements it: starting from 7 the fall goes 4, 4,
                    // 6, 8, 9, 10, 11, 12 and then stays at 12 while the index is clamped to 0.
                    this.move(-5, this.jumpSpeeds[Math.min(this.jumpSpeeds.length - 1, Math.max(this.jumpStep--, 0))]);
                } else if (keys[1] == 1) {
                    this.facingLeft = false;
                    this.move(5, this.jumpSpeeds[Math.min(this.jumpSpeeds.length - 1, Math.max(this.jumpStep--, 0))]);
                } else {
                    // The same move is wrapped so that an exception is printed together with the
                    // current jumpStep instead of propagating.
                    try {
                        this.move(0, this.jumpSpeeds[Math.min(this.jumpSpeeds.length - 1, Math.max(this.jumpStep--, 0))]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(new StringBuffer().append("ttttttttttttt  ").append(this.jumpStep).toString());
                    }
                }

                this.advance(-1, 0);
                this.prevX = this.x;
                this.prevY = this.y;
                // Falling past fallLimit costs a life, except on ranks 2 and 3.
                if (this.y > this.fallLimit && game.gameRank != 2 && game.gameRank != 3) {
                    --this.lives;
                    this.setAction(14, 20);
                    this.fellOff = true;
                }
                break;
            case 13:
                // Steps 3 pixels against the facing direction and returns to standing when the
                // animation ends.
                this.move(this.facingLeft ? 3 : -3, 0);
                this.prevX = this.x;
                this.prevY = this.y;
                this.advance(0, 10);
                break;
            case 14:
                this.actionId = 20;
                // Moves 8 pixels against the facing direction and 8 up each tick; when animation
                // 20 ends it continues as state 37 with animation 21.
                this.move(this.facingLeft ? 8 : -8, -8);
                this.advance(37, 21);
                this.prevX = this.x;
                this.prevY = this.y;
                this.animPhase++;
                break;
            case 18:
                // Falling shows frame 0 only: frameIndex is forced to 0 before and after advance()
                // so the looping animation never changes the frame.
                actionId = 16;

                frameIndex = 0;

                // Falls 9 pixels per tick and steers 3 pixels with a direction key, turning to
                // face it.
                if (keys[0] == 1) {
                    this.facingLeft = true;
                    this.move(-3, 9);
                } else if (keys[1] == 1) {
                    this.facingLeft = false;
                    this.move(3, 9);
                } else {
                    this.move(0, 9);
                }

                this.animPhase++;
                this.advance(-1, 0);
                frameIndex = 0;
                this.prevX = this.x;
                this.prevY = this.y;

                // Same fallLimit rule as in state 5.
                if (this.y > this.fallLimit && game.gameRank != 2 && game.gameRank != 3) {
                    --this.lives;
                    this.setAction(14, 20);
                    this.fellOff = true;
                }
                break;
            // State 24 stays in place; move() handles leaving it.
            case 24:
                this.actionId = 11;
                this.move(0, 0);
                this.advance(-1, 11);
                this.prevX = this.x;
                this.prevY = this.y;
                break;
            // States 26 and 28 fall 9 pixels per tick until move() lands them.
            case 26:
                this.actionId = 17;
                this.move(0, 9);
                this.advance(-1, 17);
                this.prevX = this.x;
                this.prevY = this.y;
                break;
            case 27:
                this.advance(-1, 11);
                this.prevX = this.x;
                this.prevY = this.y;
                break;
            case 28:
                this.actionId = 17;
                this.move(0, 9);
                this.prevX = this.x;
                this.prevY = this.y;
                this.advance(-1, 0);
                break;
            // Walks 4 pixels per tick in the facing direction that move() sets by rank.
            case 29:
                this.move(this.facingLeft ? -4 : 4, 0);
                this.prevX = this.x;
                this.prevY = this.y;
                this.advance(-1, 0);
                break;
            case 30:
                this.advance(-1, 0);
                this.prevX = this.x;
                this.prevY = this.y;
                break;
            // Holds position until its animation ends, then switches to state 29 with animation
            // 23.
            case 31:
                this.prevX = this.x;
                this.prevY = this.y;
                this.advance(29, 23);
                break;
            case 32:
                this.prevX = this.x;
                this.prevY = this.y;
                this.move(6, 6);
                this.advance(-1, 0);
                break;
            case 33:
                this.prevX = this.x;
                this.prevY = this.y;
                this.move(7, 0);
                this.advance(-1, 0);
                game.bob();
                break;
            // When its animation ends, advance() resets the sprite set to 0, lifts y by 15 and
            // switches to state 35 with animation 17.
            case 34:
                this.prevX = this.x;
                this.prevY = this.y;
                this.advance(35, 17);
                break;
            case 35:
                this.prevX = this.x;
                this.prevY = this.y;
                // Rises while moving 5 pixels right per tick through the jump table; when the
                // animation ends advance() sets jumpStep to 7 and switches to state 36, which
                // falls back down the table until move() lands it.
                this.move(5, -this.jumpSpeeds[Math.min(Math.max(0, this.jumpStep++), this.jumpSpeeds.length - 1)]);
                this.advance(36, 17);
                break;
            case 36:
                this.prevX = this.x;
                this.prevY = this.y;
                this.move(5, this.jumpSpeeds[Math.min(this.jumpSpeeds.length - 1, Math.max(this.jumpStep--, 0))]);
                this.advance(-1, 0);
                break;
            case 37:
                // Drifts 5 pixels against the facing direction and 6 down each tick until move()
                // lands it in state 30.
                this.move(this.facingLeft ? 5 : -5, 6);
                this.advance(-1, 0);
                this.prevX = this.x;
                this.prevY = this.y;
                break;
            // State 38 only animates; advance() handles what happens when its sequence ends.
            case 38:
                this.advance(-1, 0);
        }

        // Firing gate: at most one volley per 200 ms, and the timestamp is reset after every pass
        // even when the state or variant spawns nothing, as with variant 1, which has no case.
        if (System.currentTimeMillis() - this.lastShotTime > 200L) {
            switch (this.variant) {
                // Variant 0 makes one spawnEffect call with 26: from the ground (states 0 and 24)
                // stance 0 passes (17, 0) and stance 2 passes (0, -17); running uses airAim 0 to 2
                // and jumping or falling uses aimDir 0 to 2.
                case 0:
                    if (this.actionType == 0 || this.actionType == 24) {
                        if (stance == 0) {
                            // The muzzle sits 10 pixels ahead of x and a fixed distance below the
                            // frame top, one pixel higher in state 24 (8 instead of 9).
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -10 : 10), this.y - this.frameHeight + (this.actionType == 24 ? 8 : 9), 26, this.facingLeft, (short) 17, (short) 0, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 10);
                        } else if (stance == 2) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -5 : 4), this.y - this.frameHeight + 5, 26, this.facingLeft, (short) 0, (short) -17, (byte) 3, (byte) 3, (byte) 0, (byte) (this.variant == 0 ? 0 : 3), (byte) 0, GameWorld.projectiles, 10);
                        }
                        break;
                    } else if (this.actionType == 1) {
                        if (airAim == 0) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -12 : 12), this.y - this.frameHeight + 10, 26, this.facingLeft, (short) 17, (short) 0, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 10);
                        } else if (airAim == 1) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -6 : 7), this.y - this.frameHeight + 2, 26, this.facingLeft, (short) 13, (short) (this.facingLeft ? -7 : -8), (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 10);
                        } else if (airAim == 2) {
                            GameWorld.spawnEffect(this.x, this.y - this.frameHeight + 15, 26, this.facingLeft, (short) 13, (short) 9, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 10);
                        }
                        break;
                    } else if (this.actionType != 4 && this.actionType != 5) {
                        break;
                    } else {
                        if (aimDir == 0) {
                            GameWorld.spawnEffect(this.x, this.y - this.frameHeight + 8, 26, this.facingLeft, (short) 17, (short) 0, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 10);
                        } else if (aimDir == 1) {
                            GameWorld.spawnEffect(this.x, this.y - this.frameHeight + 8, 26, this.facingLeft, (short) 0, (short) -17, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 10);
                        } else if (aimDir == 2) {
                            GameWorld.spawnEffect(this.x, this.y - this.frameHeight + 8, 26, this.facingLeft, (short) 0, (short) 17, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 10);
                        }
                    }
                    break;
                // Variant 2 follows the same state and aim layout as variant 0, with 30 instead of
                // 26, other byte arguments and 20 as the last argument; its raised and lowered
                // running shots pass (12, -8) and (13, 9).
                case 2:

                    if (this.actionType == 0 || this.actionType == 24) {
                        if (stance == 0) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -10 : 10), this.y - this.frameHeight + (this.actionType == 24 ? 8 : 9), 30, this.facingLeft, (short) 17, (short) 0, (byte) 14, (byte) 3, (byte) 0, (byte) 3, (byte) 0, GameWorld.projectiles, 20);
                        } else if (stance == 2) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -5 : 4), this.y - this.frameHeight + 8, 30, this.facingLeft, (short) 0, (short) -17, (byte) 3, (byte) 14, (byte) 1, (byte) 3, (byte) 0, GameWorld.projectiles, 20);
                        }
                        break;
                    } else if (this.actionType == 1) {
                        if (airAim == 0) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -12 : 12), this.y - this.frameHeight + 10, 30, this.facingLeft, (short) 17, (short) 0, (byte) 14, (byte) 3, (byte) 0, (byte) 3, (byte) 0, GameWorld.projectiles, 20);
                        } else if (airAim == 1) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -14 : 15), this.y - this.frameHeight - 6, 30, this.facingLeft, (short) 12, (short) -8, (byte) 10, (byte) 10, (byte) 3, (byte) 3, (byte) 0, GameWorld.projectiles, 20);
                        } else if (airAim == 2) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -10 : 10), this.y - this.frameHeight + 25, 30, this.facingLeft, (short) 13, (short) 9, (byte) 10, (byte) 10, (byte) 2, (byte) 3, (byte) 0, GameWorld.projectiles, 20);
                        }
                        break;
                    } else if (this.actionType == 4 || this.actionType == 5) {
                        if (aimDir == 0) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -5 : 4), this.y - this.frameHeight + 8, 30, this.facingLeft, (short) 17, (short) 0, (byte) 14, (byte) 3, (byte) 0, (byte) 3, (byte) 0, GameWorld.projectiles, 20);
                        } else if (aimDir == 1) {
                            GameWorld.spawnEffect(this.x, this.y - this.frameHeight + 12, 30, this.facingLeft, (short) 0, (short) -17, (byte) 3, (byte) 14, (byte) 1, (byte) 3, (byte) 0, GameWorld.projectiles, 20);
                        } else if (aimDir == 2) {
                            GameWorld.spawnEffect(this.x, this.y - this.frameHeight + 22, 30, this.facingLeft, (short) 0, (short) 17, (byte) 3, (byte) 14, (byte) 1, (byte) 3, (byte) 0, GameWorld.projectiles, 20);
                        }
                    }
                    break;
                // Variant 3 fires a spread with 27: three calls per volley, 3 pixels apart, with
                // short pairs such as (17, -3), (18, 0) and (17, 3), plus two outer ones 6 pixels
                // out at most once per 1000 ms. The branch order is inverted: non-ground states
                // come first and ground states 0 and 24 are in the else.
                case 3:
                    if (this.actionType != 0 && this.actionType != 24) {
                        if (this.actionType == 1) {
                            if (airAim == 0) {
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -16 : 16), this.y - this.frameHeight + 11 - 3, 27, this.facingLeft, (short) 17, (short) -3, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -16 : 16), this.y - this.frameHeight + 11, 27, this.facingLeft, (short) 18, (short) 0, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -16 : 16), this.y - this.frameHeight + 11 + 3, 27, this.facingLeft, (short) 17, (short) 3, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                // The outer pair is added only when a full second has passed since
                                // the last pair, and the timer then restarts.
                                if (System.currentTimeMillis() - this.lastEffectTime >= 1000L) {
                                    GameWorld.spawnEffect(this.x + (this.facingLeft ? -14 : 14), this.y - this.frameHeight + 11 + 6, 27, this.facingLeft, (short) 16, (short) 6, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    GameWorld.spawnEffect(this.x + (this.facingLeft ? -14 : 14), this.y - this.frameHeight + 11 - 6, 27, this.facingLeft, (short) 16, (short) -6, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    this.lastEffectTime = System.currentTimeMillis();
                                }
                            } else if (airAim == 1) {
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -10 : 10), this.y - this.frameHeight, 27, this.facingLeft, (short) 11, (short) -11, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -12 : 12), this.y - this.frameHeight, 27, this.facingLeft, (short) 14, (short) -9, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -12 : 12), this.y - this.frameHeight, 27, this.facingLeft, (short) 16, (short) -6, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                if (System.currentTimeMillis() - this.lastEffectTime >= 1000L) {
                                    GameWorld.spawnEffect(this.x + (this.facingLeft ? -6 : 6), this.y - this.frameHeight + 1, 27, this.facingLeft, (short) 9, (short) -12, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    GameWorld.spawnEffect(this.x + (this.facingLeft ? -13 : 13), this.y - this.frameHeight + 2, 27, this.facingLeft, (short) 17, (short) -4, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    this.lastEffectTime = System.currentTimeMillis();
                                }
                            } else if (airAim == 2) {
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -10 : 10), this.y - this.frameHeight + 23 - 2, 27, this.facingLeft, (short) 15, (short) 7, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -10 : 10), this.y - this.frameHeight + 23, 27, this.facingLeft, (short) 13, (short) 9, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -8 : 8), this.y - this.frameHeight + 23 + 1, 27, this.facingLeft, (short) 11, (short) 11, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                if (System.currentTimeMillis() - this.lastEffectTime >= 1000L) {
                                    GameWorld.spawnEffect(this.x + (this.facingLeft ? -6 : 6), this.y - this.frameHeight + 23 + 2, 27, this.facingLeft, (short) 8, (short) 13, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    GameWorld.spawnEffect(this.x + (this.facingLeft ? -12 : 12), this.y - this.frameHeight + 18, 27, this.facingLeft, (short) 16, (short) 5, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    this.lastEffectTime = System.currentTimeMillis();
                                }
                            }
                            break;
                        } else if (this.actionType != 5 && this.actionType != 4) {
                            break;
                        } else {
                            if (aimDir == 0) {
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -8 : 8), this.y - this.frameHeight + 8 - 3, 27, this.facingLeft, (short) 17, (short) -3, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -8 : 8), this.y - this.frameHeight + 8, 27, this.facingLeft, (short) 18, (short) 0, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -8 : 8), this.y - this.frameHeight + 8 + 3, 27, this.facingLeft, (short) 17, (short) 3, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                if (System.currentTimeMillis() - this.lastEffectTime >= 1000L) {
                                    GameWorld.spawnEffect(this.x + (this.facingLeft ? -6 : 6), this.y - this.frameHeight + 8 + 6, 27, this.facingLeft, (short) 16, (short) 6, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    GameWorld.spawnEffect(this.x + (this.facingLeft ? -6 : 6), this.y - this.frameHeight + 8 - 6, 27, this.facingLeft, (short) 16, (short) -6, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    this.lastEffectTime = System.currentTimeMillis();
                                }
                            } else if (aimDir == 1) {
                                GameWorld.spawnEffect(this.x - 3, this.y - this.frameHeight + 2, 27, this.facingLeft, (short) (this.facingLeft ? 3 : -3), (short) -17, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x, this.y - this.frameHeight + 2, 27, this.facingLeft, (short) 0, (short) -18, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + 3, this.y - this.frameHeight + 2, 27, this.facingLeft, (short) (this.facingLeft ? -3 : 3), (short) -17, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                if (System.currentTimeMillis() - this.lastEffectTime >= 1000L) {
                                    GameWorld.spawnEffect(this.x + 6, this.y - this.frameHeight + 2 + 2, 27, this.facingLeft, (short) (this.facingLeft ? -6 : 6), (short) -16, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    GameWorld.spawnEffect(this.x - 6, this.y - this.frameHeight + 2 + 2, 27, this.facingLeft, (short) (this.facingLeft ? 6 : -6), (short) -16, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    this.lastEffectTime = System.currentTimeMillis();
                                }
                            } else if (aimDir == 2) {
                                GameWorld.spawnEffect(this.x - 3, this.y + 2, 27, this.facingLeft, (short) (this.facingLeft ? 3 : -3), (short) 17, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x, this.y + 2, 27, this.facingLeft, (short) 0, (short) 18, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + 3, this.y + 2, 27, this.facingLeft, (short) (this.facingLeft ? -3 : 3), (short) 17, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                if (System.currentTimeMillis() - this.lastEffectTime >= 1000L) {
                                    GameWorld.spawnEffect(this.x + 6, this.y + 2 - 2, 27, this.facingLeft, (short) (this.facingLeft ? -6 : 6), (short) 16, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    GameWorld.spawnEffect(this.x - 6, this.y + 2 - 2, 27, this.facingLeft, (short) (this.facingLeft ? 6 : -6), (short) 16, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                    this.lastEffectTime = System.currentTimeMillis();
                                }
                            }
                            break;
                        }
                    } else {
                        if (stance == 0) {
                            // On the ground the muzzle is 9 pixels below the frame top when
                            // standing and 8 in state 24.
                            byte endy = (byte) (this.actionType == 0 ? 9 : 8);
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -16 : 16), this.y - this.frameHeight + endy - 3, 27, this.facingLeft, (short) 17, (short) -3, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -16 : 16), this.y - this.frameHeight + endy, 27, this.facingLeft, (short) 18, (short) 0, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -16 : 16), this.y - this.frameHeight + endy + 3, 27, this.facingLeft, (short) 17, (short) 3, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                            if (System.currentTimeMillis() - this.lastEffectTime >= 1000L) {
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -14 : 14), this.y - this.frameHeight + endy + 6, 27, this.facingLeft, (short) 16, (short) 6, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x + (this.facingLeft ? -14 : 14), this.y - this.frameHeight + endy - 6, 27, this.facingLeft, (short) 16, (short) -6, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                this.lastEffectTime = System.currentTimeMillis();
                            }
                        } else if (stance == 2) {
                            // Upward ground shots shift the whole fan 5 pixels toward the facing
                            // side.
                            int shift = this.facingLeft ? -5 : 5;
                            GameWorld.spawnEffect(this.x - 3 + shift, this.y - this.frameHeight + 2, 27, this.facingLeft, (short) (this.facingLeft ? 3 : -3), (short) -17, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                            GameWorld.spawnEffect(this.x + shift, this.y - this.frameHeight + 2, 27, this.facingLeft, (short) 0, (short) -18, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                            GameWorld.spawnEffect(this.x + 3 + shift, this.y - this.frameHeight + 2, 27, this.facingLeft, (short) (this.facingLeft ? -3 : 3), (short) -17, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                            if (System.currentTimeMillis() - this.lastEffectTime >= 1000L) {
                                GameWorld.spawnEffect(this.x + 6 + shift, this.y - this.frameHeight + 2 + 2, 27, this.facingLeft, (short) (this.facingLeft ? -6 : 6), (short) -16, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                GameWorld.spawnEffect(this.x - 6 + shift, this.y - this.frameHeight + 2 + 2, 27, this.facingLeft, (short) (this.facingLeft ? 6 : -6), (short) -16, (byte) 8, (byte) 8, (byte) 0, (byte) 0, (byte) 0, GameWorld.projectiles, 6);
                                this.lastEffectTime = System.currentTimeMillis();
                            }
                        }
                    }
                    break;
                // Variant 4 makes two spawnEffect calls with 33 per volley, the second placed 8 to
                // 10 pixels further along the same direction on each axis that changes, for
                // example x ± 15 and x ± 23 for a straight ground shot.
                case 4:
                    if (this.actionType == 0 || this.actionType == 24) {

                        if (stance == 0) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -15 : 15), this.y - this.frameHeight + 16, 33, this.facingLeft, (short) 10, (short) 0, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -23 : 23), this.y - this.frameHeight + 16, 33, this.facingLeft, (short) 10, (short) 0, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                        } else if (stance == 2) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -3 : 3), this.y - this.frameHeight + 5, 33, this.facingLeft, (short) 0, (short) -10, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -3 : 3), this.y - this.frameHeight + 5 - 10, 33, this.facingLeft, (short) 0, (short) -10, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                        }
                        break;
                    } else if (this.actionType == 1) {
                        if (airAim == 0) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -16 : 16), this.y - this.frameHeight + 16, 33, this.facingLeft, (short) 11, (short) 0, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -26 : 26), this.y - this.frameHeight + 16, 33, this.facingLeft, (short) 11, (short) 0, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                        } else if (airAim == 1) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -7 : 7), this.y - this.frameHeight + 9, 33, this.facingLeft, (short) 11, (short) -8, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -17 : 17), this.y - this.frameHeight - 1, 33, this.facingLeft, (short) 11, (short) -8, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                        } else if (airAim == 2) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -11 : 11), this.y + 1, 33, this.facingLeft, (short) 10, (short) 8, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -21 : 21), this.y + 1 + 9, 33, this.facingLeft, (short) 10, (short) 9, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                        }
                        break;
                    } else if (this.actionType != 5 && this.actionType != 4) {
                        break;
                    } else {
                        if (aimDir == 0) {
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -10 : 10), this.y - this.frameHeight + 12, 33, this.facingLeft, (short) 10, (short) 0, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                            GameWorld.spawnEffect(this.x + (this.facingLeft ? -20 : 20), this.y - this.frameHeight + 12, 33, this.facingLeft, (short) 10, (short) 0, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                        } else if (aimDir == 1) {
                            GameWorld.spawnEffect(this.x, this.y - this.frameHeight + 6, 33, this.facingLeft, (short) 0, (short) -10, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                            GameWorld.spawnEffect(this.x, this.y - this.frameHeight + 6 - 10, 33, this.facingLeft, (short) 0, (short) -10, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                        } else if (aimDir == 2) {
                            GameWorld.spawnEffect(this.x, this.y + 18, 33, this.facingLeft, (short) 0, (short) 10, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                            GameWorld.spawnEffect(this.x, this.y + 18 - 10, 33, this.facingLeft, (short) 0, (short) 10, (byte) 10, (byte) 15, (byte) 0, (byte) 2, (byte) 0, GameWorld.projectiles, 12);
                        }
                        break;
                    }
            }
            this.lastShotTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets all eight input flags to 0; because keys is static, this affects every Player2.
     */
    static void resetInput() {
        for (int index = 0; index < keys.length; ++index) {
            keys[index] = 0;
        }
    }

    /**
     * Switches state and restarts its animation from the first frame; a negative id keeps the
     * current animation id. animPhase and frameCounter are reset as well, so advance() counts the
     * new sequence from its first entry.
     */
    public final void setAction(int type, int id) {
        this.animPhase = 0;
        this.frameCounter = 0;
        this.frameIndex = 0;
        if (id >= 0) {
            this.actionId = id;
        }

        this.actionType = (byte) type;
    }

    /**
     * Copies the current frame's box from SpriteAssets: left, top, width, height, and offsetY as
     * the negated fifth value. Facing left, all three drawPositions equal frameLeft; facing right
     * they are offsetY plus half the width, offsetY plus the full width, and offsetY alone, so
     * offsetY -10 with width 20 gives 0, 10 and -10. On an exception the old values are kept and
     * the ids are printed.
     */
    public final void loadFrame() {
        try {
            short[] frame = SpriteAssets.getFrameData(this.objectId, this.actionId, this.frameIndex);
            this.frameLeft = (short) frame[0];
            this.frameTop = (short) frame[1];
            this.frameWidth = (short) frame[2];
            this.frameHeight = (short) frame[3];
            this.offsetY = (short) (-frame[4]);
            this.drawPositions[0] = this.facingLeft ? this.frameLeft : (short) (this.offsetY + this.frameWidth / 2);
            this.drawPositions[1] = this.facingLeft ? this.frameLeft : (short) (this.offsetY + this.frameWidth);
            this.drawPositions[2] = this.facingLeft ? this.frameLeft : this.offsetY;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("11 ").append(this.objectId).append("  22  ").append(this.actionId).append("  ").append(this.frameIndex).toString());
        }
    }

    /**
     * Draws the muzzle flash for the current pose. The offset (rx, ry) from prevX and prevY
     * depends on actionId 10 to 15, and sometimes on variant and facing; any other animation id
     * draws at the anchor itself. The sprite row offX is 0 to 3 by pose for variants 0 and 3, 8
     * for variant 2, and 0 otherwise.
     */
    final void drawMuzzleFlash() {
        short rx = 0;
        short ry = 0;
        byte offX = 0;
        switch (this.actionId) {
            case 10:
                rx = (short) (this.facingLeft ? -22 : 22);
                ry = (short) (this.variant == 4 ? -20 : -23);
                break;
            case 11:
                rx = (short) (this.facingLeft ? -23 : 23);
                ry = (short) (this.variant == 2 ? -4 : -3);
                break;
            case 12:
                rx = (short) (this.facingLeft ? -5 : 5);
                ry = -45;
                break;
            case 13:
                rx = (short) (this.facingLeft ? -22 : 22);
                ry = -23;
                break;
            case 14:
                rx = (short) (this.facingLeft ? (this.variant == 2 ? -15 : -14) : (this.variant == 2 ? 15 : 13));
                ry = -37;
                break;
            case 15:
                rx = (short) (this.facingLeft ? (this.variant == 2 ? -13 : -12) : (this.variant == 2 ? 13 : 12));
                ry = (short) (this.facingLeft ? (this.variant == 2 ? -8 : -6) : (this.variant == 2 ? -9 : -7));
        }

        if (this.variant == 0 || this.variant == 3) {
            if (this.actionId == 10 || this.actionId == 11 || this.actionId == 13) {
                offX = 0;
            } else if (this.actionId == 14) {
                offX = 1;
            } else if (this.actionId == 15) {
                offX = 2;
            } else if (this.actionId == 12) {
                offX = 3;
            }
        } else if (this.variant == 2) {
            offX = 8;
        }

        // Wraps the flash frame before drawing so it stays within row offX of sprite set 41.
        if (this.effectFrame >= ActionTable.frames[41][offX].length) {
            this.effectFrame = 0;
        }

        try {
            // Errors raised while adding the sprite are printed with offX and the frame instead of
            // propagating.
            SpriteAssets.addEntitySprites(41, offX, this.prevX + rx, this.prevY + ry, this.effectFrame, !this.facingLeft, ActionTable.layers[5]);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(offX).append("  wwww  ").append(this.effectFrame).toString());
        }

        // The flash frame does not advance while screenState is 11, so it holds its current frame.
        if (MainGameCanvas.screenState != 11) {
            ++this.effectFrame;
        }
    }

    /**
     * Advances the animation by one tick. frameCounter indexes the sequence
     * ActionTable.frames[objectId][actionId], whose entries are frame numbers copied into
     * frameIndex. When the counter reaches the sequence length the animation has ended: the
     * counter wraps, end actions for the state run, and nextType (unless -1) becomes the new state
     * with nextId. frameCounter is incremented on every call, so after a wrap it resumes at 1.
     */
    public final void advance(int nextType, int nextId) {
        // Resets counters left past the end of the current sequence, which happens when actionId
        // is changed directly, as update() does, instead of through setAction().
        if (this.frameCounter > ActionTable.frames[this.objectId][this.actionId].length) {
            this.frameCounter = 0;
            this.frameIndex = 0;
        }

        if (this.frameIndex > ActionTable.frames[this.objectId][this.actionId].length) {
            this.frameIndex = 0;
        }

        if (this.frameCounter >= ActionTable.frames[this.objectId][this.actionId].length) {
            this.frameCounter = 0;

            this.frameIndex = ActionTable.frames[this.objectId][this.actionId][this.frameCounter];

            // States 30 and 38 end a life. With no lives left the last frame is held, outOfLives
            // is set and the canvas moves to screenState 10 with a transition; otherwise the actor
            // respawns.
            if (this.actionType == 30 || this.actionType == 38) {
                if (this.lives <= 0) {
                    this.frameIndex = (byte) (ActionTable.frames[this.objectId][this.actionId].length - 1);
                    this.outOfLives = true;
                    MainGameCanvas.firstRun = false;
                    MainGameCanvas.screenState = 10;
                    MainGameCanvas.startTransition();
                } else {

                    // Respawning drops the current non-zero slot, and cycleSlot(true, false) moves
                    // to the next owned slot above it, or to 0 if there is none.
                    if (this.variant != 0) {
                        this.slotFlags[this.variant] = 0;
                        this.cycleSlot(true, false);
                    }

                    this.speedX = 3;
                    int r;
                    int c;
                    // After a fall, searches rows r = 0..15 tiles up and columns c = 0..15 tiles
                    // to the right and then to the left for a solid tile inside the view, and
                    // places the actor 3 tiles above it and 6 pixels further out. Example: a solid
                    // tile at r = 0, c = 2 to the right moves x by 32 + 6 = 38 and y up by 48. If
                    // nothing is found only the nudge below changes x.
                    if (this.fellOff || this.actionType == 38) {
                        outer:
                        {
                            for (r = 0; r <= 15; ++r) {
                                for (c = 0; c <= 15; ++c) {
                                    if (!GameWorld.viewport.isWalkable(this.x + (c << 4), this.y - (r << 4))
                                            && this.y - (r << 4) < TileMap.cameraY + 288
                                            && this.x + (c << 4) > TileMap.cameraX
                                            && this.x + (c << 4) < TileMap.cameraX + 240) {
                                        this.x = (short) (this.x + (c << 4) + 6);
                                        this.y -= r + 3 << 4;
                                        break outer;
                                    }

                                    if (!GameWorld.viewport.isWalkable(this.x - (c << 4), this.y - (r << 4))
                                            && this.y - (r << 4) < TileMap.cameraY + 288
                                            && this.x - (c << 4) > TileMap.cameraX
                                            && this.x - (c << 4) < TileMap.cameraX + 240) {
                                        this.x = (short) (this.x - (c << 4) - 6);
                                        this.y -= r + 3 << 4;
                                        break outer;
                                    }
                                    // On rank 3 the search also accepts a spot over one of
                                    // game.pickups: a 10-pixel-wide box is tested against the
                                    // pickup narrowed by 30, and its middle must be above the
                                    // pickup's y minus 6; these placements get no 6-pixel side
                                    // offset.
                                    if (game.gameRank == 3) {
                                        for (int i = 0; i < game.pickups.length; ++i) {
                                            if (SpriteAssets.intersects(this.x + (c << 4),
                                                    this.y - (r << 4) - this.frameHeight / 2,
                                                    10,
                                                    this.frameHeight,
                                                    game.pickups[i].x,
                                                    game.pickups[i].y - game.pickups[i].height / 2,
                                                    game.pickups[i].width - 30,
                                                    game.pickups[i].height)
                                                    && this.y - (r << 4) - this.frameHeight / 2 < game.pickups[i].y - 6
                                                    && this.x + (c << 4) > TileMap.cameraX
                                                    && this.x + (c << 4) < TileMap.cameraX + 240) {
                                                this.x = (short) (this.x + (c << 4));
                                                this.y -= r + 3 << 4;
                                                break outer;
                                            }

                                            if (SpriteAssets.intersects(this.x - (c << 4),
                                                    this.y - (r << 4) - this.frameHeight / 2,
                                                    10,
                                                    this.frameHeight,
                                                    game.pickups[i].x,
                                                    game.pickups[i].y - game.pickups[i].height / 2,
                                                    game.pickups[i].width - 30,
                                                    game.pickups[i].height)
                                                    && this.y - (r << 4) - this.frameHeight / 2 < game.pickups[i].y - 6
                                                    && this.x - (c << 4) > TileMap.cameraX
                                                    && this.x - (c << 4) < TileMap.cameraX + 240) {
                                                this.x = (short) (this.x - (c << 4));
                                                this.y -= r + 3 << 4;
                                                break outer;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A death not caused by falling lifts the actor 60 pixels, but to no less
                        // than 10 pixels below the top of the view.
                        this.y = (short) Math.max(TileMap.cameraY + 10, this.y - 60);
                    }

                    // Nudges x 5 pixels against the facing direction, kept at least 10 pixels
                    // inside the view edge on that side.
                    this.x = (short) (this.facingLeft ? Math.min(this.x + 5, TileMap.cameraX + TileMap.screenWidth - 10) : Math.max(this.x - 5, TileMap.cameraX + 10));

                    // The respawn sets blinking with blinkTimer 20, restarts as falling state 5
                    // with animation 17, and clears the fall tracking so the new fall starts at
                    // step 12 without counting toward fatigue.
                    this.blinking = true;
                    this.blinkTimer = 20;
                    this.setAction(5, 17);
                    airDistance = 0;
                    this.fatigued = false;
                    this.jumpStep = 0;
                }
            }

            // A finished rise sets jumpStep to 7, one past the table, so the following fall reads
            // index 6 first.
            if (this.actionType == 4 || this.actionType == 35) {
                this.jumpStep = (byte) this.jumpSpeeds.length;
            } else if (this.actionType == 5) {
                // falling keeps its current step
            } else if (this.actionType == 34) {
                // Ending state 34 resets the sprite set to 0 and lifts the actor 15 pixels before
                // the switch to the next state.
                this.objectId = 0;
                this.y -= 15;
            } else if (this.actionType == 31) {
                if (game.gameRank == 3) {
                    this.facingLeft = true;
                } else {
                    this.facingLeft = false;
                }
            }

            if (nextType != -1) {
                this.setAction(nextType, nextId);
            }

            // A pending Enemy.triggered is consumed at the end of an animation, judged on the
            // state after the switch above: jumping or falling becomes state 28 without restarting
            // the animation, and any state other than 26, 27 and 14 restarts as 31; in those three
            // the flag stays set for a later end.
            if (Enemy.triggered) {
                if (this.actionType == 5 || this.actionType == 4) {
                    this.actionType = 28;
                    Enemy.triggered = false;
                } else if (this.actionType != 26 && this.actionType != 27 && this.actionType != 14) {
                    this.setAction(31, 0);
                    Enemy.triggered = false;
                }
            }
        } else {
            // Mid-sequence: show the frame number stored at the current counter.
            this.frameIndex = ActionTable.frames[this.objectId][this.actionId][this.frameCounter];
        }

        ++this.frameCounter;
    }

    /**
     * Chooses variant among slots whose flag is 1. Up searches the slots above variant and falls
     * back to 0 without checking slotFlags[0], setting game.showWarning either way. Down searches
     * below, then wraps and searches from the last slot downward, setting game.showHint; if no
     * slot is owned, variant is unchanged. Example: flags {0,1,0,1,0} with variant 1 goes up to 3,
     * and down also wraps to 3.
     */
    final void cycleSlot(boolean up, boolean flash) {
        byte offset = 1;
        if (flash) {
            this.weaponFlashing = true;
        }

        if (up) {
            while (this.variant + offset < this.slotFlags.length) {
                if (this.slotFlags[this.variant + offset] == 1) {
                    this.variant = (byte) (this.variant + offset);
                    game.showWarning = true;
                    return;
                }
                ++offset;
            }

            this.variant = 0;
            game.showWarning = true;
        } else {
            while (this.variant - offset >= 0) {
                if (this.slotFlags[this.variant - offset] == 1) {
                    this.variant = (byte) (this.variant - offset);
                    game.showHint = true;
                    return;
                }
                ++offset;
            }

            for (byte i = (byte) (this.slotFlags.length - 1); i >= 0; --i) {
                if (this.slotFlags[i] == 1) {
                    this.variant = i;
                    game.showHint = true;
                    return;
                }
            }
        }
    }
}
