/*
 * Runs one level of the game: it loads the map and player start, builds the enemy and platform
 * lists from the per-rank tables, and each tick queues the tiles, player, effects, enemies,
 * pickups, shots, HUD and spikes for drawing through SpriteAssets. Four static Vectors hold plain
 * arrays: projectiles and hazards share an int[12] shot layout, effects use int[7] and flyers use
 * short[] records. checkCollisions and updateEffects link these lists to the player and enemies by
 * lowering health values and swapping actions. startLevel must run before the per-tick methods,
 * because checkCollisions reads enemies without a null test, and releaseLevel empties every list
 * before the next level.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
	/**
	 * Created once in the constructor with 240 by 288 and shared by every GameWorld instance.
	 */
	static TileMap viewport;
	static Player2 player;
	/**
	 * Level index 0 to 4, read from saveData[7]. It selects the enemy spawn row, the start
	 * position pair and the rank-only features such as platforms on 3 and spikes on 4.
	 */
	byte gameRank;
	Enemy[] enemies;
	SpriteRecord[] pickups;
	/**
	 * Holds the spawn rows only while spawnEnemies builds enemies, then it is nulled.
	 */
	private short[][] spawnData;
	/**
	 * Holds the platform rows only while loadPlatforms runs, then it is nulled.
	 */
	private short[][] pickupData;
	public static Random random = new Random();
	/**
	 * One-shot HUD flags. drawHud clears each one after one frame, but only while an extra weapon
	 * is held.
	 */
	boolean showHint;
	boolean showWarning;
	boolean cameraXLocked;
	boolean cameraYLocked;
	short cameraLeftLimit;
	short cameraRightLimit;
	/**
	 * Set when a kind-5 hazard or a kind-4 effect damages the player. Nothing in this class clears
	 * it.
	 */
	boolean bossScoredHit;
	boolean bossEnraged;
	/**
	 * Copy of saveData[8]. saveProgress writes it back, and a reset leaves that save slot
	 * unchanged.
	 */
	private byte difficulty;
	private MainGameCanvas gameState;
	boolean scrolling;
	short spawnTimer;
	private boolean bobDown;
	/**
	 * Frame counters for the HUD animations (weapon flash, resting health, hurt flash). Each wraps
	 * or clears its flag when its animation ends.
	 */
	private byte blinkFrame;
	private byte healthFrame;
	private byte hurtFlashFrame;
	byte nextFlyer;
	/**
	 * Player shots as int[12]: x, y, sprite, direction (+1 or -1), speedX, speedY, width, height,
	 * action, kind, frame, damage. Hazards use the same layout.
	 */
	static Vector projectiles = new Vector(20);
	static Vector hazards = new Vector(20);
	/**
	 * Dropped and flying items as short[]: weapon id, direction, x, y, state (0 flying, 1
	 * dropped), frame, landed flag.
	 */
	public static Vector flyers = new Vector(2);
	/**
	 * Effects as int[7]: x, y, frame, kind, sprite, action, flip.
	 */
	private static Vector effects = new Vector(10);
	short groundY;
	short groundX;
	boolean inSpawnZone;
	byte[][] spawnObjectIds;
	short[] tempPos;
	short[][] spawnZones;
	boolean flyerDue;
	byte flyerIndex;
	short[][] flyerThresholds;
	/**
	 * World x positions that drawSpikes draws on rank 4 at the fixed y 42.
	 */
	short[] spikeX;
	short[] dropPos;
	int dropTimer;
	/**
	 * Counted down once per paint. Setting it to n gives a white full-view flash on every even
	 * value from n - 1 down to 0.
	 */
	private byte cooldown;

	/**
	 * Fills the per-instance tables. It creates the static viewport and player only when they are
	 * null, so both survive a new GameWorld, and the player keeps the world it was first built
	 * with.
	 */
	public GameWorld(MainGameCanvas canvas) {
		this.spawnObjectIds = new byte[][] { new byte[0], { 2 }, { 6 }, { 2 }, { 12 } };
		this.tempPos = new short[2];
		this.spawnZones = new short[][] { { 448, 1568 }, { 288, 1744 }, { 224, 1600 }, { 176, 1424 },
				{ 240, 1600 } };
		this.flyerThresholds = new short[][] { { 816 }, { 272 }, { 240, 1344 }, { 240 }, { 80 } };
		this.spikeX = new short[] { 384, 704, 784, 944, 1104, 1296, 1328, 1600, 1696 };
		this.dropPos = new short[2];
		this.cooldown = 0;
		if (GameWorld.viewport == null) {
			GameWorld.viewport = new TileMap(240, 288);
		}
		if (GameWorld.player == null) {
			GameWorld.player = new Player2(this, -1);
		}
		this.gameState = canvas;
	}

	/**
	 * Moves cameraY by -1 on the first call and +1 on the next, so each pair of calls brings the
	 * camera back to where it started.
	 */
	public final void bob() {
		TileMap.cameraY += (this.bobDown ? 1 : -1);
		this.bobDown = !this.bobDown;
	}

	public final void paint(final Graphics graphics) {
		// Everything drawn after this uses world coordinates, which is why later draws add cameraX
		// and cameraY.
		graphics.translate(-TileMap.cameraX, -TileMap.cameraY);
		TileMap.drawStage(graphics, TileMap.cameraX, TileMap.cameraY, this);
		final TileMap viewport = GameWorld.viewport;
		if (TileMap.tileTypes != null) {
			// tileTypes is stored column by column, so an index is column * mapHeight + row. For
			// example, cameraX 40, cameraY 20 and mapHeight 18 give 2 * 18 + 1 = 37.
			final int firstTile = TileMap.cameraX / 16 * viewport.mapHeight + TileMap.cameraY / 16;
			// Two extra columns and rows cover the partly visible tiles at both edges of the
			// screen.
			for (int i = 0, columns = TileMap.screenWidth / 16 + 2, rows = TileMap.screenHeight / 16 + 2; i < columns; ++i) {
				final int columnStart = i * viewport.mapHeight + firstTile;
				for (int tileY = columnStart; tileY < columnStart + rows; ++tileY) {
					// Indexes outside the array and negative tile types, which mark empty cells,
					// are skipped.
					if (tileY < TileMap.tileTypes.length && tileY >= 0 && TileMap.tileTypes[tileY] >= 0) {
						// The pixel position is taken back from the index: column = index /
						// mapHeight and row = index % mapHeight, each times 16.
						SpriteAssets.addSprite(ActionTable.levelData[2 * TileMap.tileTypes[tileY]], tileY / viewport.mapHeight << 4,
								tileY % viewport.mapHeight << 4, 0, 0, 16, 16, 20, (byte) 0, 10,
								MainGameCanvas.screenState == 17);
					}
				}
			}
		}
		// Three cases follow. A player who is not blinking is drawn every tick. While blinkTimer
		// is above 0 the player is drawn on even ticks only. Once the timer has run out, blinking
		// is cleared.
		if (!GameWorld.player.blinking) {
			// Action types 32 to 34 draw sprite object 42 with the facing flag inverted, in place
			// of the player's own object.
			if (GameWorld.player.actionType == 32 || GameWorld.player.actionType == 33 || GameWorld.player.actionType == 34) {
				SpriteAssets.addEntitySprites(42, GameWorld.player.actionId, GameWorld.player.prevX, GameWorld.player.prevY,
						GameWorld.player.frameIndex, !GameWorld.player.facingLeft, ActionTable.layers[3] + 1);
			} else {
				// On rank 0, a fixed object-42 sprite is drawn at world position 308,244 while
				// cameraX is at most 345.
				if (TileMap.cameraX <= 345 && Player2.game.gameRank == 0) {
					SpriteAssets.addEntitySprites(42, 2, 308, 244, (byte) 0, true, ActionTable.layers[3] + 1);
				}
				try {
					// Action type 38 draws no player sprite at all.
					if (GameWorld.player.actionType != 38) {
						SpriteAssets.addEntitySprites(GameWorld.player.objectId, GameWorld.player.actionId, GameWorld.player.prevX,
								GameWorld.player.prevY, GameWorld.player.frameIndex, GameWorld.player.facingLeft, ActionTable.layers[3] + 1);
					}
				} catch (Exception ex) {
					System.out.println( new StringBuffer().append( "actionId  " ).append( (int)GameWorld.player.actionId ).append( "   frameIndex " ).append( (int)GameWorld.player.frameIndex ).toString() );
				}
				// Action ids 10 to 15 are the firing animations, so the muzzle flash is drawn each
				// frame one of them is drawn unless the weapon is 4.
				if (GameWorld.player.actionId >= 10 && GameWorld.player.actionId <= 15 && GameWorld.player.variant != 4) {
					GameWorld.player.drawMuzzleFlash();
				}
			}
		} else if (GameWorld.player.blinkTimer > 0) {
			// while invulnerable the player is drawn only every other frame
			if (GameWorld.player.blinkTimer % 2 == 0) {
				if (GameWorld.player.actionType == 32 || GameWorld.player.actionType == 33 || GameWorld.player.actionType == 34) {
					SpriteAssets.addEntitySprites(42, GameWorld.player.actionId, GameWorld.player.prevX, GameWorld.player.prevY,
							GameWorld.player.frameIndex, !GameWorld.player.facingLeft, ActionTable.layers[3] + 1);
				} else {
					SpriteAssets.addEntitySprites(GameWorld.player.objectId, GameWorld.player.actionId, GameWorld.player.prevX,
							GameWorld.player.prevY, GameWorld.player.frameIndex, GameWorld.player.facingLeft, ActionTable.layers[3] + 1);
				}
				if (GameWorld.player.actionId >= 10 && GameWorld.player.actionId <= 15 && GameWorld.player.variant != 4) {
					GameWorld.player.drawMuzzleFlash();
				}
			}
			// The timer is held while screenState is 11, so 20 blink ticks are counted only
			// outside that state.
			if (MainGameCanvas.screenState != 11) {
				GameWorld.player.blinkTimer--;
			}
		} else {
			GameWorld.player.blinking = false;
		}
		// Queue order here only decides insertion order. Each call passes its own layer value,
		// such as layers[3] for enemies and layers[4] for shots.
		this.updateEffects();
		this.drawEnemies();
		GameWorld.drawPickups();
		if (this.gameRank == 3) {
			this.drawPlatforms();
		}
		GameWorld.updateShots();
		this.drawHud(TileMap.cameraX, TileMap.cameraY);
		if (this.gameRank == 4) {
			this.drawSpikes();
		}
		// Anchors 20 and 24 are Graphics TOP|LEFT and TOP|RIGHT. The two images sit below the
		// 288-pixel play area, one at each side.
		graphics.drawImage(SpriteAssets.images[24], 0 + TileMap.cameraX, 288 + TileMap.cameraY, 20);
		graphics.drawImage(SpriteAssets.images[25], 240 + TileMap.cameraX, 288 + TileMap.cameraY, 24);
		final int cameraX = TileMap.cameraX;
		final int cameraY = TileMap.cameraY;
		final GameWorld gameWorld = this;
		// Example with cooldown 4: it becomes 3 (odd, no fill), then 2 (fill), 1, 0 (fill), then
		// -1, which resets it to 0. At rest, 0 goes to -1 and back to 0, so no flash is drawn.
		if (--gameWorld.cooldown >= 0) {
			if (gameWorld.cooldown % 2 == 0) {
				// The clip is widened to the whole 240 by 320 screen, but only the 288-pixel play
				// area is filled.
				graphics.setClip(TileMap.cameraX, TileMap.cameraY, 240, 320);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(cameraX, cameraY, 240, 288);
			}
		} else {
			gameWorld.cooldown = 0;
		}
	}

	/**
	 * Runs three passes: dropped items against the player, player shots against enemies and flying
	 * items, and hazards against the player. Each list is walked from the end so that
	 * removeElementAt never skips the next element.
	 */
	public final void checkCollisions() {
		for (int i = GameWorld.flyers.size() - 1; i >= 0; --i) {
			final short[] flyer = (short[]) GameWorld.flyers.elementAt(i);
			// a dropped item touching the player becomes the current weapon
			if (flyer[4] == 1 && SpriteAssets.intersects(
					GameWorld.player.x + GameWorld.player.drawPositions[2] + GameWorld.player.frameWidth / 2,
					GameWorld.player.y - GameWorld.player.frameHeight / 2, GameWorld.player.frameWidth - 15,
					GameWorld.player.frameHeight - 5, flyer[2], flyer[3], 20, 20)) {
				// flyer[0] is both the weapon slot in slotFlags and the new weapon id, so it
				// must lie within slotFlags.
				GameWorld.player.slotFlags[flyer[0]] = 1;
				GameWorld.player.variant = (byte) flyer[0];
				GameWorld.flyers.removeElementAt(i);
			}
		}
		for (int i = GameWorld.projectiles.size() - 1; i >= 0; --i) {
			final int[] shot = (int[]) GameWorld.projectiles.elementAt(i);
			// Only shots inside the 240 by 288 view can hit anything.
			if (shot[0] >= TileMap.cameraX && shot[0] <= TileMap.cameraX + 240 && shot[1] >= TileMap.cameraY
					&& shot[1] <= TileMap.cameraY + 288) {
				// rect holds the shot's current frame data. rect[1] shifts the box vertically, and
				// rect[4] shifts kind-3 shots when they face right.
				final short[] rect = SpriteAssets.getFrameData(shot[2], shot[8], shot[10]);
				for (int k = this.enemies.length - 1; k >= 0; --k) {
					final Enemy enemy = this.enemies[k];
					// Enemies in any of the listed action types cannot be hit, and neither can
					// those whose box misses the shot.
					if (enemy.actionType == 15 || enemy.actionType == 14 || enemy.actionType == 43 || enemy.actionType == 44
							|| enemy.actionType == 26 || enemy.actionType == 28 || enemy.actionType == 45 || enemy.actionType == 48
							|| enemy.actionType == 51 || enemy.actionType == 52 || enemy.actionType == 53 || enemy.actionType == 54
							|| enemy.actionType == 66 || enemy.actionType == 70
							|| !SpriteAssets.intersects(enemy.x + enemy.drawPositions[2] + enemy.frameWidth / 2,
									enemy.y + enemy.frameTop - enemy.frameHeight / 2, enemy.frameWidth, enemy.frameHeight,
									shot[9] == 3 ? (shot[3] == -1 ? shot[0] + shot[6] / 2 : shot[0] - rect[4] + shot[6] / 2) : shot[0],
									shot[1] - shot[7] / 2 + rect[1], shot[6], shot[7])) {
						continue;
					}
					// pick the impact animation from the shot sprite and its vertical direction
					int impactAction = 0;
					// Sprites 26 and 27 map to impact actions 0 to 2, sprite 30 to 3 to 5, and
					// sprite 33 to 6 to 8, picked by the sign of speedY. For example, sprite 30
					// moving up gives 5, and that effect is placed 12 px higher. Any other sprite
					// uses 0.
					if (shot[2] == 26 || shot[2] == 27) {
						if (shot[5] == 0) {
							impactAction = 0;
						} else if (shot[5] > 0) {
							impactAction = 1;
						} else {
							impactAction = 2;
						}
					} else if (shot[2] == 30) {
						if (shot[5] == 0) {
							impactAction = 3;
						} else if (shot[5] > 0) {
							impactAction = 4;
						} else {
							impactAction = 5;
						}
					} else if (shot[2] == 33) {
						if (shot[5] == 0) {
							impactAction = 6;
						} else if (shot[5] > 0) {
							impactAction = 7;
						} else {
							impactAction = 8;
						}
					}
					// The impact is an effect of kind 0, which updateEffects never checks against
					// the player.
					GameWorld.spawnEffect(shot[0], shot[2] == 30 && impactAction == 5 ? shot[1] - 12 : shot[1], (byte) 0,
							(byte) 0, (byte) 38, (byte) impactAction, (byte) (shot[3] == 1 ? 0 : 1));
					// An enemy's speedX works as its health and is lowered by the shot's damage,
					// shot[11].
					enemy.speedX -= shot[11];
					// At zero or below, the death action is chosen from the enemy's kind, and for
					// kind 31 also from its objectId.
					if (enemy.speedX <= 0) {
						if (enemy.kind == 17) {
							enemy.setAction(14, 5);
							enemy.y += 17;
						} else if (enemy.kind == 18) {
							enemy.setAction(14, 10);
						} else if (enemy.kind == 3 || enemy.kind == 10 || (enemy.kind == 31 && enemy.objectId == 6)) {
							enemy.setAction(14, 4);
						} else if (enemy.kind == 6) {
							enemy.setAction(14, 5);
						} else if (enemy.kind == 31 && (enemy.objectId == 2 || enemy.objectId == 12) || enemy.kind == 7
								|| enemy.kind == 32 || enemy.kind == 12) {
							enemy.setAction(14, 2);
						} else if (enemy.kind == 9) {
							enemy.setAction(14, 7);
						} else if (enemy.kind == 11) {
							enemy.setAction(14, 16);
						} else if (enemy.kind == 19) {
							enemy.setAction(41, 12);
							// drawEnemies reads this position to draw action 12 while the kind-19
							// enemy is in action type 14 or 15.
							Enemy.dropX = enemy.x;
							Enemy.dropY = enemy.y;
						} else if (enemy.kind == 20) {
							if (enemy.actionType != 49 && enemy.actionType != 50) {
								enemy.setAction(14, 8);
							} else {
								enemy.setAction(14, 16);
							}
						} else if (enemy.kind == 21) {
							enemy.setAction(14, 9);
							GameWorld.spawnEffect(enemy.x + 10, enemy.y - 20, (byte) 0, (byte) 2, (byte) 23, (byte) 0,
									(byte) 0);
							GameWorld.spawnEffect(enemy.x - 10, enemy.y - 25, (byte) 0, (byte) 2, (byte) 23, (byte) 0,
									(byte) 0);
							GameWorld.spawnEffect(enemy.x, enemy.y - 35, (byte) 0, (byte) 2, (byte) 23, (byte) 0,
									(byte) 0);
							// every remaining hazard explodes with the boss
							for (int h = GameWorld.hazards.size() - 1; h >= 0; --h) {
								final int[] hazard = (int[]) GameWorld.hazards.elementAt(h);
								GameWorld.spawnEffect(hazard[0], hazard[1], (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
								GameWorld.hazards.removeElementAt(h);
							}
						} else {
							enemy.setAction(14, 3);
						}
						if (enemy.kind == 15 || enemy.kind == 16) {
							enemy.dead = true;
						}
					}
					// Any hit, fatal or not, makes the enemy chase. The break means a shot damages
					// at most one enemy.
					enemy.chasing = true;
					GameWorld.projectiles.removeElementAt(i);
					break;
				}
				// This loop runs after the enemy test with the same shot, so one shot can both hit
				// an enemy and drop items.
				for (int k = GameWorld.flyers.size() - 1; k >= 0; --k) {
					final short[] flyer = (short[]) GameWorld.flyers.elementAt(k);
					// a flying item that is shot drops down
					if (flyer[4] == 0 && SpriteAssets.intersects(
							shot[9] == 3 ? (shot[3] == -1 ? shot[0] + shot[6] / 2 : shot[0] - rect[4] + shot[6] / 2) : shot[0],
							shot[1] - shot[7] / 2 + rect[1], shot[6], shot[7], flyer[2], flyer[3], 34, 15)) {
						flyer[4] = 1;
						flyer[5] = 0;
					}
				}
			}
		}
		for (int i = GameWorld.hazards.size() - 1; i >= 0; --i) {
			final int[] hazard = (int[]) GameWorld.hazards.elementAt(i);
			// Hazards only count while on screen. A kind-6 hazard's box is raised by half its
			// height.
			if (hazard[0] >= TileMap.cameraX && hazard[0] <= TileMap.cameraX + 240 && hazard[1] >= TileMap.cameraY
					&& hazard[1] <= TileMap.cameraY + 288
					&& SpriteAssets.intersects(GameWorld.player.x + GameWorld.player.drawPositions[2] + GameWorld.player.frameWidth / 2,
							GameWorld.player.y - GameWorld.player.frameHeight / 2, GameWorld.player.frameWidth - 1,
							GameWorld.player.frameHeight - 5, hazard[0], hazard[1] - (hazard[9] == 6 ? hazard[7] / 2 : 0),
							hazard[6], hazard[7])) {
				// While blinking, or in action types 14, 37, 30 or 38, the player takes no damage,
				// but the hazard is still removed at the end of this block.
				if (!GameWorld.player.blinking && GameWorld.player.actionType != 14 && GameWorld.player.actionType != 37
						&& GameWorld.player.actionType != 30 && GameWorld.player.actionType != 38) {
					// The player's speedX is the health value that drawHud shows.
					GameWorld.player.speedX--;
					GameWorld.player.hurt = true;
					// A kind-5 hazard sets bossScoredHit when it hits the player.
					if (hazard[9] == 5) {
						this.bossScoredHit = true;
					}
					// Example: health 2 drops to 1, which gives 20 blink ticks. Health 1 drops to
					// 0, which costs a life and sets action 14.
					if (GameWorld.player.speedX > 0) {
						GameWorld.player.blinking = true;
						GameWorld.player.blinkTimer = 20;
						// The hurt action 13 is skipped in action types 18, 4 and 5.
						if (GameWorld.player.actionType != 18 && GameWorld.player.actionType != 4 && GameWorld.player.actionType != 5) {
							GameWorld.player.setAction(13, 19);
						}
					} else if (GameWorld.player.speedX <= 0) {
						GameWorld.player.lives--;
						GameWorld.player.setAction(14, 20);
					}
				}
				GameWorld.hazards.removeElementAt(i);
			}
		}
	}

	/**
	 * Every HUD part is sprite object 36, drawn at the view's horizontal middle and 216 px down on
	 * layer 10.
	 */
	private void drawHud(final int x, final int y) {
		// Clamps health so that the action numbers computed from it below stay in range.
		if (GameWorld.player.speedX < 0) {
			GameWorld.player.speedX = 0;
		}
		final int hudY = y + 160 + 56;
		SpriteAssets.addEntitySprites(36, 0, x + 120, hudY, (byte) 0, true, ActionTable.layers[10]);
		// Variants 0 and 1 both give action 2, and a larger variant v gives 1 + v.
		SpriteAssets.addEntitySprites(36, 2 + (GameWorld.player.variant == 0 ? 0 : GameWorld.player.variant - 1), x + 120,
				hudY, (byte) 0, true, ActionTable.layers[10]);
		if (!GameWorld.player.weaponFlashing) {
			SpriteAssets.addEntitySprites(36, 6 + (GameWorld.player.variant == 0 ? 0 : GameWorld.player.variant - 1), x + 120,
					hudY, (byte) 0, true, ActionTable.layers[10]);
		} else {
			// The weapon flash plays action 1 for 7 frames and then clears weaponFlashing.
			SpriteAssets.addEntitySprites(36, 1, x + 120, hudY, this.blinkFrame++, true, ActionTable.layers[10]);
			if (this.blinkFrame >= 7) {
				this.blinkFrame = 0;
				GameWorld.player.weaponFlashing = false;
			}
		}
		if (GameWorld.player.hurt) {
			// The hurt animation uses action 28 - 2h, so health 2 gives 24 and 1 gives 26. Health
			// 0 and health 3 both end up on action 28, and it plays for 8 frames.
			if (GameWorld.player.speedX != 3 && GameWorld.player.speedX >= 0) {
				try {
					SpriteAssets.addEntitySprites(36, 23 + (6 - (GameWorld.player.speedX << 1) - 1), x + 120, hudY,
							this.hurtFlashFrame++, true, ActionTable.layers[10]);
				} catch (Exception ex) {
					System.out.println(new StringBuffer().append("ee ").append(GameWorld.player.speedX).append("    ")
							.append(this.hurtFlashFrame).toString());
				}
			} else {
				SpriteAssets.addEntitySprites(36, 28, x + 120, hudY, this.hurtFlashFrame++, true, ActionTable.layers[10]);
			}
			if (this.hurtFlashFrame >= 8) {
				this.hurtFlashFrame = 0;
				GameWorld.player.hurt = false;
			}
		} else {
			// With health h the resting health action is 29 - 2h; healthFrame wraps at that
			// animation's length, and health 0 stays on frame 0.
			if (this.healthFrame >= ActionTable.frames[36][23 + (6 - (GameWorld.player.speedX << 1))].length) {
				this.healthFrame = 0;
			}
			try {
				final int healthAction = 23 + (6 - (GameWorld.player.speedX << 1));
				final int hudX = x + 120;
				byte frame;
				if (GameWorld.player.speedX == 0) {
					frame = 0;
				} else {
					frame = this.healthFrame;
					this.healthFrame = (byte) (frame + 1);
				}
				SpriteAssets.addEntitySprites(36, healthAction, hudX, hudY, frame, true, ActionTable.layers[10]);
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println(new StringBuffer().append("rrrrrrrrr ").append(GameWorld.player.speedX).append("  ")
						.append(this.healthFrame).toString());
			}
		}
		// With no lives left, digit action 13 is drawn in both places.
		if (GameWorld.player.lives <= 0) {
			SpriteAssets.addEntitySprites(36, 13, x + 120, hudY, (byte) 0, true, ActionTable.layers[10]);
			SpriteAssets.addEntitySprites(36, 13, x + 120 + 5, hudY, (byte) 0, true, ActionTable.layers[10]);
		} else {
			// two digits of the remaining lives
			final byte livesShown = (byte) (GameWorld.player.lives - 1);
			final byte tens = (byte) (livesShown / 10 * 10);
			SpriteAssets.addEntitySprites(36, 13 + livesShown / 10, x + 120, hudY, (byte) 0, true, ActionTable.layers[10]);
			SpriteAssets.addEntitySprites(36, 13 + (livesShown - tens > 0 ? livesShown - tens : 0), x + 120 + 5, hudY,
					(byte) 0, true, ActionTable.layers[10]);
		}
		byte index;
		// Slot 0 is skipped. The first set flag in slot 1 or above draws action 10 and marks an
		// extra weapon as held.
		for (index = 1; index < GameWorld.player.slotFlags.length; index++) {
			if (GameWorld.player.slotFlags[index] == 1) {
				SpriteAssets.addEntitySprites(36, 10, x + 120, hudY, (byte) 0, true, ActionTable.layers[10]);
				GameWorld.player.hasExtraWeapon = true;
				break;
			}
		}
		// index reaches the array length only when the loop ends without a break, which means no
		// extra slot is set.
		if (index == GameWorld.player.slotFlags.length) {
			GameWorld.player.hasExtraWeapon = false;
		}
		if (this.showHint && GameWorld.player.hasExtraWeapon) {
			SpriteAssets.addEntitySprites(36, 11, x + 120, hudY, (byte) 0, true, ActionTable.layers[10]);
			this.showHint = false;
		}
		if (this.showWarning && GameWorld.player.hasExtraWeapon) {
			SpriteAssets.addEntitySprites(36, 12, x + 120, hudY, (byte) 0, true, ActionTable.layers[10]);
			this.showWarning = false;
		}
	}

	/**
	 * Restores a level from saveData. It loads the map, sets player defaults and the start
	 * position, builds enemies, and then overwrites weapon slots, lives and health with the saved
	 * values.
	 */
	public final void startLevel() {
		System.out.println(new StringBuffer().append("gameRank = ").append(this.gameRank).toString());
		// A restart resets saveData first. That sets saveData[7] to 0, so the level read next is
		// always rank 0, while difficulty in slot 8 is kept.
		if (MainGameCanvas.restartRequested) {
			this.saveProgress(true);
		}
		this.gameRank = MainGameCanvas.saveData[7];
		Runtime.getRuntime().freeMemory();
		GameWorld.viewport.loadMap(this.gameRank);
		final Player2 player = GameWorld.player;
		final byte rank = this.gameRank;
		// These defaults for health and lives are replaced from saveData[5] and [6] further down,
		// after spawnEnemies.
		player.speedX = 3;
		player.lives = 4;
		player.facingLeft = false;
		player.outOfLives = false;
		player.fellOff = false;
		player.fatigued = false;
		player.blinking = false;
		player.jumpStep = 0;
		player.variant = 0;
		player.hurt = false;
		player.weaponFlashing = false;
		// Rank 0 starts the player as object 42 in action type 32, and every other rank starts as
		// object 0 in action type 18.
		if (rank == 0) {
			player.objectId = 42;
			player.setAction(32, 0);
		} else {
			player.objectId = 0;
			player.setAction(18, 0);
		}
		// startPositions and boundTiles hold an (x, y) tile pair for each rank, at 2 * rank and 2 *
		// rank + 1; shifting by 4 converts tiles to pixels.
		player.x = (short) (ActionTable.startPositions[rank << 1] << 4);
		player.y = (short) (ActionTable.startPositions[(rank << 1) + 1] << 4);
		// This reads Player2.game's rank, which was just set from saveData only if that field
		// refers to this object; ranks 0 and 4 take fallLimit straight from the table, rank 1
		// sits one tile higher, and other ranks leave fallLimit as it was.
		if (Player2.game.gameRank != 0 && Player2.game.gameRank != 4) {
			if (rank == 1) {
				player.fallLimit = (short) ((ActionTable.boundTiles[(rank << 1) + 1] - 1) << 4);
			}
		} else {
			player.fallLimit = (short) (ActionTable.boundTiles[(rank << 1) + 1] << 4);
		}
		Runtime.getRuntime().freeMemory();
		TileMap.refreshScreen();
		// Runs after the player is placed, because Enemy construction receives this player.
		this.spawnEnemies(GameWorld.player);
		Runtime.getRuntime().freeMemory();
		// saveData holds the weapon slots from index 0, lives at 5, health at 6, rank at 7 and
		// difficulty at 8, which is the layout saveProgress writes.
		for (int i = 0; i < GameWorld.player.slotFlags.length; i++) {
			GameWorld.player.slotFlags[i] = MainGameCanvas.saveData[i];
		}
		GameWorld.player.lives = MainGameCanvas.saveData[5];
		GameWorld.player.speedX = MainGameCanvas.saveData[6];
		this.difficulty = MainGameCanvas.saveData[8];
		Runtime.getRuntime().freeMemory();
		this.inSpawnZone = false;
		this.spawnTimer = 0;
		this.flyerDue = false;
		this.nextFlyer = 0;
		this.flyerIndex = 0;
		this.scrolling = false;
		// These Enemy statics are shared by all enemies, so they are zeroed here to keep one
		// level's boss timers and flags out of the next.
		Enemy.cooldownTimer = 0;
		Enemy.rainTimer = 0;
		Enemy.shakeTimer = 0;
		Enemy.hurtTimer = 0;
		Enemy.targetLocked = true;
		Enemy.animDelay = 0;
		Enemy.stealthTimer = 0;
		Enemy.bossX = 0;
		Enemy.volleyTicks = 0;
		Enemy.healthBelow1000 = false;
		Enemy.effectFinished = false;
		Enemy.healthBelow500 = false;
		Enemy.firePattern = 0;
		Enemy.dashPhase = 0;
		Enemy.dashDelay = 0;
		Enemy.attackCooldown = 0;
		Enemy.attackBurst = 0;
		Enemy.attackDelay = 0;
		Enemy.triggered = false;
		Player2.resetInput();
		MainGameCanvas.fadeInDone = false;
		MainGameCanvas.pendingExit = false;
		MainGameCanvas.fadePhase = 0;
		MainGameCanvas.fadeOutDone = false;
		if (this.gameRank == 3) {
			TileMap.scrollBackAllowed = true;
		} else {
			TileMap.scrollBackAllowed = false;
		}
		this.cameraLeftLimit = 0;
		// Only rank 3 has platforms. hitsGround and drawPlatforms both do nothing while pickups is
		// null.
		if (this.gameRank == 3) {
			this.loadPlatforms();
		}
		// cameraRightLimit starts at the map's right edge in pixels; rank 3 uses a fixed 704.
		this.cameraRightLimit = (short) (GameWorld.viewport.mapSize[0] << 4);
		// Rank 2 moves only the horizontal camera center to 120, and rank 3 moves both.
		// releaseLevel puts both back to 100 and 164.
		if (this.gameRank == 2) {
			TileMap.centerX = 120;
		} else if (this.gameRank == 3) {
			TileMap.centerY = 120;
			TileMap.centerX = 120;
			this.cameraRightLimit = 704;
		}
		Runtime.getRuntime().freeMemory();
	}

	/**
	 * Empties the four shared lists, drops the enemy and platform arrays, and resets the camera
	 * limits, the centers and the Player2 input statics, so the next startLevel starts clean.
	 */
	public final void releaseLevel() {
		MainGameCanvas.firstRun = false;
		GameWorld.projectiles.removeAllElements();
		GameWorld.hazards.removeAllElements();
		GameWorld.effects.removeAllElements();
		GameWorld.flyers.removeAllElements();
		this.enemies = null;
		this.pickups = null;
		this.spawnData = null;
		this.pickupData = null;
		this.cameraLeftLimit = 0;
		// This cameraRightLimit is one screen width and 8 pixels short of the map's right edge.
		this.cameraRightLimit = (short) ((GameWorld.viewport.mapSize[0] << 4) - TileMap.screenWidth - 8);
		this.cameraYLocked = false;
		this.cameraXLocked = false;
		TileMap.centerX = 100;
		TileMap.centerY = 164;
		this.bossEnraged = false;
		Player2.triggerArmed = true;
		Player2.resetInput();
		System.gc();
		Player2.airAim = 0;
		Player2.stance = 0;
		Player2.aimDir = 0;
	}

	/**
	 * Builds one Enemy for each spawn row of the current rank. Row fields are kind, variant, tile
	 * x, tile y and patrol range, with positions converted from tiles to pixels.
	 */
	private void spawnEnemies(final Player2 owner) {
		this.enemies = null;
		this.spawnData = null;
		this.spawnData = ActionTable.enemySpawns[this.gameRank];
		if (this.spawnData != null) {
			this.enemies = new Enemy[this.spawnData.length];
			for (int i = 0; i < this.spawnData.length; i++) {
				this.enemies[i] = new Enemy(this, owner);
				final Enemy enemy = this.enemies[i];
				final short[] spawn = this.spawnData[i];
				enemy.kind = (byte) spawn[0];
				enemy.variant = (byte) spawn[1];
				// Kinds 15 and 18 are nudged inside their tile, and kind 21 always starts at x
				// 1880. Most kinds add the player's tileOffset to y, while kind 17 sits exactly on
				// the tile. Example: kind 15 at tile (10, 5) starts at (168, 87).
				if (enemy.kind == 15) {
					enemy.x = (short) ((spawn[2] << 4) + 8);
					enemy.y = (short) ((spawn[3] << 4) + 7);
				} else if (enemy.kind == 18) {
					enemy.x = (short) ((spawn[2] << 4) + 5);
					enemy.y = (short) ((spawn[3] << 4) + 5);
				} else if (enemy.kind == 21) {
					enemy.x = 1880;
					enemy.y = (short) ((spawn[3] << 4) - 8);
				} else if (enemy.kind != 17) {
					enemy.x = (short) (spawn[2] << 4);
					enemy.y = (short) ((spawn[3] << 4) + Enemy.player.tileOffset);
				} else {
					enemy.x = (short) (spawn[2] << 4);
					enemy.y = (short) (spawn[3] << 4);
				}
				// homeX records the spawn x, which patrolRange is presumably measured from.
				enemy.patrolRange = spawn[4];
				enemy.homeX = enemy.x;
				final short[][] stats = ActionTable.enemyStats;
				// Stats rows hold kind, a facing flag (0 means facing left), base health and
				// direction. There is no break, so a later row for the same kind overrides an
				// earlier one.
				for (int k = 0; k < stats.length; k++) {
					if (enemy.kind == stats[k][0]) {
						enemy.facingLeft = stats[k][1] == 0;
						// health grows with the saved difficulty level
						if (enemy.kind > 16 && enemy.kind != 31) {
							if (enemy.kind >= 17) {
								enemy.speedX = (short) (stats[k][2] + MainGameCanvas.saveData[8] * 400);
							}
						} else {
							enemy.speedX = (short) (stats[k][2] + MainGameCanvas.saveData[8] * 3);
						}
						enemy.direction = (byte) stats[k][3];
					}
				}
				Enemy.healthBelow1000 = false;
				Enemy.effectFinished = false;
				Enemy.healthBelow500 = false;
				// Sets the sprite object and starting action type per kind. Kinds 30 and 31 only
				// change marginX, and kinds not listed keep what the Enemy constructor gave them.
				switch (enemy.kind) {
					case 3:
						enemy.objectId = 1;
						enemy.actionType = 1;
						break;
					case 5:
						enemy.objectId = 3;
						enemy.actionType = 1;
						break;
					case 6:
						enemy.objectId = 4;
						enemy.actionType = 0;
						enemy.marginX = 30;
						enemy.marginY = 30;
						break;
					case 7:
						enemy.objectId = 5;
						enemy.actionType = 1;
						break;
					case 9:
						enemy.objectId = 7;
						enemy.actionType = 1;
						break;
					case 10:
						enemy.objectId = 8;
						enemy.actionType = 1;
						break;
					case 11:
						enemy.objectId = 9;
						enemy.actionType = 3;
						break;
					case 12:
						enemy.objectId = 10;
						enemy.actionType = 0;
						enemy.actionId = 0;
						break;
					case 13:
						enemy.objectId = 11;
						enemy.actionType = 1;
						break;
					case 15:
						enemy.objectId = 13;
						enemy.actionType = 3;
						enemy.actionId = 0;
						break;
					case 16:
						enemy.objectId = 14;
						// On rank 4, kind 16 starts in action type 78 with action 5 in place of
						// 26.
						if (Enemy.game.gameRank == 4) {
							enemy.actionType = 78;
							enemy.actionId = 5;
							break;
						}
						enemy.actionType = 26;
						break;
					case 17:
						enemy.objectId = 15;
						enemy.actionType = 28;
						enemy.actionId = 0;
						break;
					case 18:
						enemy.objectId = 16;
						enemy.actionType = 53;
						break;
					case 19:
						enemy.objectId = 17;
						enemy.actionType = 0;
						enemy.actionId = 0;
						enemy.marginX = 30;
						break;
					case 20:
						enemy.objectId = 18;
						enemy.actionType = 52;
						enemy.actionId = 0;
						enemy.marginX = 23;
						break;
					case 21:
						enemy.objectId = 19;
						enemy.actionType = 66;
						break;
					case 30:
						enemy.marginX = 10;
						break;
					case 31:
						enemy.marginX = 12;
						break;
					case 32:
						enemy.objectId = 43;
						// Kind 32 starts off the map at (-10, -10).
						enemy.y = -10;
						enemy.x = -10;
						break;
					default:
						break;
				}
			}
		}
		this.spawnData = null;
	}

	/**
	 * Builds rank 3's moving platforms from platformSpawns. Every platform is 62 by 24, and row
	 * fields 0 to 6 are x, y, group, dir, flags, hitType and state.
	 */
	private void loadPlatforms() {
		this.pickups = null;
		this.pickupData = null;
		this.pickupData = ActionTable.platformSpawns;
		if (this.pickupData != null) {
			this.pickups = new SpriteRecord[this.pickupData.length];
			for (int i = 0; i < this.pickupData.length; i++) {
				this.pickups[i] = new SpriteRecord();
				final SpriteRecord record = this.pickups[i];
				final short[] row = this.pickupData[i];
				record.width = 62;
				record.height = 24;
				record.x = row[0];
				record.y = row[1];
				record.group = (byte) row[2];
				record.dir = (byte) row[3];
				record.flags = (byte) row[4];
				record.hitType = (byte) row[5];
				record.state = (byte) row[6];
			}
		}
		this.pickupData = null;
		System.gc();
	}

	/**
	 * Draws the platforms that are within 32 px of the view horizontally and 16 px vertically.
	 * hitType 1 uses action 2, dir -1 uses action 1, and the rest use action 0, each alternating
	 * between frames 0 and 1.
	 */
	private void drawPlatforms() {
		if (this.pickups != null) {
			for (int i = 0; i < this.pickups.length; i++) {
				if (this.pickups[i].x > TileMap.cameraX - 32 && this.pickups[i].x < TileMap.cameraX + TileMap.screenWidth + 32
						&& this.pickups[i].y < TileMap.cameraY + TileMap.screenHeight + 16
						&& this.pickups[i].y > TileMap.cameraY - 16) {
					final SpriteRecord record = this.pickups[i];
					SpriteAssets.addEntitySprites(20, record.hitType == 1 ? 2 : record.dir == -1 ? 1 : 0, record.x,
							record.y, record.frame++, false, ActionTable.layers[1]);
					if (record.frame >= 2) {
						record.frame = 0;
					}
				}
			}
		}
	}

	private void drawEnemies() {
		if (this.enemies != null) {
			for (int i = 0; i < this.enemies.length; i++) {
				// Visibility is tested against the side facing the player: enemies on the left use
				// their right extent and those on the right their left extent.
				if (this.enemies[i].y - this.enemies[i].frameHeight < TileMap.cameraY + TileMap.screenHeight
						&& this.enemies[i].y > TileMap.cameraY
						&& (this.enemies[i].x <= GameWorld.player.x
								&& this.enemies[i].x + this.enemies[i].drawPositions[2] + this.enemies[i].frameWidth > TileMap.cameraX
								|| this.enemies[i].x > GameWorld.player.x && this.enemies[i].x
										+ this.enemies[i].drawPositions[2] - this.enemies[i].marginX < TileMap.cameraX + TileMap.screenWidth)) {
					final Enemy enemy = this.enemies[i];
					// Enemies in action types 15, 70, 28 or 53 are hidden unless their kind is in
					// this list. Kind 17 is still hidden in action type 28.
					if (enemy.actionType != 15 && enemy.actionType != 70 && enemy.actionType != 28 && enemy.actionType != 53 || enemy.kind == 5
							|| enemy.kind == 9 || enemy.kind == 10 || enemy.kind == 12 || enemy.kind == 16
							|| enemy.kind == 7 || enemy.kind == 20 || enemy.kind == 11
							|| enemy.kind == 17 && enemy.actionType != 28) {
						// Kind 20 is drawn mirrored except in action type 50.
						if (enemy.kind == 20 && enemy.actionType != 50) {
							SpriteAssets.addEntitySprites(enemy.objectId, enemy.actionId, enemy.x, enemy.y,
									enemy.frameIndex, !enemy.facingLeft, ActionTable.layers[3]);
						} else if (Enemy.game.gameRank != 4 || enemy.kind != 21 || MainGameCanvas.fadeInDone) {
							try {
								SpriteAssets.addEntitySprites(enemy.objectId, enemy.actionId, enemy.x, enemy.y,
										enemy.frameIndex, enemy.facingLeft, ActionTable.layers[3]);
							} catch (Exception ex) {
								System.out.println(new StringBuffer().append("objectId   ").append(enemy.objectId)
										.append(" actionId  ").append(enemy.actionId).append(" frameIndex ")
										.append(enemy.frameIndex).toString());
							}
						}
					}
					if (enemy.kind == 19 && (enemy.actionType == 14 || enemy.actionType == 15)) {
						SpriteAssets.addEntitySprites(enemy.objectId, 12, Enemy.dropX, Enemy.dropY, (byte) 0, true,
								ActionTable.layers[3]);
					}
				}
			}
		}
	}

	/**
	 * Moves every shot in the given list by one step and removes shots that leave the view.
	 * Vector.equals compares contents, and it is used here to give the projectiles list its own
	 * movement rules.
	 */
	public final void moveSprites(final Vector shots) {
		for (int i = shots.size() - 1; i >= 0; i--) {
			final int[] shot = (int[]) shots.elementAt(i);
			if (shots.equals(GameWorld.projectiles)) {
				// For projectiles, the two branches reduce to this: kinds 0, 2 and 3 move by
				// speedX times direction plus speedY, and other kinds do not move here.
				if (shot[9] != 0 && shot[9] != 3) {
					if (shot[9] != 1 && shot[9] == 2) {
						shot[0] += shot[4] * shot[3];
						shot[1] += shot[5];
					}
				} else {
					shot[0] += shot[4] * shot[3];
					shot[1] += shot[5];
				}
			} else {
				// For other lists, kinds 0, 3, 4 and 8 apply the direction sign. Kinds 1, 2, 5 and
				// 6 use speedX as a signed value directly, and any other kind stays still.
				if (shot[9] != 0 && shot[9] != 3 && shot[9] != 4 && shot[9] != 8) {
					if (shot[9] == 1 || shot[9] == 2 || shot[9] == 5 || shot[9] == 6) {
						shot[0] += shot[4];
						shot[1] += shot[5];
					}
				} else {
					shot[0] += shot[4] * shot[3];
					shot[1] += shot[5];
				}
				// A sprite-39 shot that reaches a non-walkable point becomes an effect of kind 5,
				// which updateEffects treats as harmful and which sets Enemy.effectFinished when
				// it ends. The effect is placed 10 px lower except on rank 4.
				if (shot[2] == 39 && !GameWorld.viewport.isWalkable(shot[0], shot[1])) {
					GameWorld.spawnEffect(shot[0], shot[1] + (this.gameRank == 4 ? 0 : 10), (byte) 0, (byte) 5, (byte) 23,
							(byte) 1, (byte) 0);
					shots.removeElementAt(i);
					continue;
				} else if (shot[9] == 4 && !GameWorld.viewport.isWalkable(shot[0], shot[1])) {
					// A kind-4 shot that reaches solid ground leaves a kind-0 impact, which cannot
					// hurt the player.
					GameWorld.spawnEffect(shot[0], shot[1], (byte) 0, (byte) 0, (byte) 38, (byte) 2, (byte) 0);
					shots.removeElementAt(i);
					continue;
				}
			}
			// Shots more than 10 px outside the view are dropped. Kind 8 is exempt from the right
			// edge only.
			if (shot[0] > TileMap.cameraX + 240 + 10 && shot[9] != 8 || shot[0] < TileMap.cameraX - 10
					|| shot[1] > TileMap.cameraY + 288 + 10 || shot[1] < TileMap.cameraY - 10) {
				shots.removeElementAt(i);
			}
		}
	}

	/**
	 * Queues hazards and projectiles for drawing and advances their frames. Frames are held while
	 * screenState is 11, and hazard kind 4 never advances.
	 */
	private static void updateShots() {
		for (int i = GameWorld.hazards.size() - 1; i >= 0; i--) {
			final int[] hazard = (int[]) GameWorld.hazards.elementAt(i);
			switch (hazard[9]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 8:
					SpriteAssets.addEntitySprites(hazard[2], hazard[8], hazard[0], hazard[1], (byte) hazard[10],
							hazard[2] != 37 || hazard[3] == -1, ActionTable.layers[4]);
					if (MainGameCanvas.screenState != 11 && hazard[9] != 4) {
						hazard[10]++;
					}
					if (hazard[10] >= ActionTable.frames[hazard[2]][hazard[8]].length) {
						// Kind-6 hazards play their animation once and are removed at its end,
						// while the other kinds loop.
						if (hazard[9] == 6) {
							GameWorld.hazards.removeElementAt(i);
							break;
						}
						hazard[10] = 0;
					}
					break;
				default:
					break;
			}
		}
		for (int i = GameWorld.projectiles.size() - 1; i >= 0; i--) {
			final int[] shot = (int[]) GameWorld.projectiles.elementAt(i);
			SpriteAssets.getFrameData(shot[2], shot[8], shot[10]);
			switch (shot[9]) {
				// Kinds 0 and 3 always show frame 0, kind 1 loops through 4 frames, and kind 2 is
				// removed after its sixth frame.
				case 0:
				case 3:
					SpriteAssets.addEntitySprites(shot[2], shot[8], shot[0], shot[1], (byte) 0, shot[3] != 1,
							ActionTable.layers[4]);
					break;
				case 1:
					SpriteAssets.addEntitySprites(shot[2], shot[8], shot[0], shot[1], (byte) shot[10], shot[3] != 1,
							ActionTable.layers[4]);
					if (MainGameCanvas.screenState != 11) {
						shot[10]++;
					}
					if (shot[10] >= 4) {
						shot[10] = 0;
					}
					break;
				case 2:
					SpriteAssets.addEntitySprites(shot[2], shot[8], shot[0], shot[1], (byte) shot[10], shot[3] != 1,
							ActionTable.layers[4]);
					if (MainGameCanvas.screenState != 11) {
						shot[10]++;
					}
					if (shot[10] >= 6) {
						GameWorld.projectiles.removeElementAt(i);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the int[12] shot record laid out as the projectiles field describes and appends it to
	 * the given list, which is projectiles or hazards. A flipped shot gets direction -1, and its
	 * frame starts at 0.
	 */
	public static void spawnEffect(int x, int y, int spriteId, boolean flipped, int speedX, int speedY, int width,
			int height, int actionId, int kind, int reserved, Vector shots, int damage) {
		final int[] shot = new int[12];
		shot[0] = x;
		shot[1] = y;
		shot[2] = spriteId;
		shot[3] = flipped ? -1 : 1;
		shot[4] = speedX;
		shot[5] = speedY;
		shot[6] = width;
		shot[7] = height;
		shot[8] = actionId;
		shot[9] = kind;
		shot[10] = 0;
		shot[11] = damage;
		shots.addElement(shot);
	}

	/**
	 * Draws flyers within 16 px of the view and moves them. Flying items use sprite 34 and dropped
	 * items sprite 35, and any flyer outside that margin is removed for good.
	 */
	private static void drawPickups() {
		for (int i = GameWorld.flyers.size() - 1; i >= 0; i--) {
			final short[] flyer = (short[]) GameWorld.flyers.elementAt(i);
			if (flyer[2] >= TileMap.cameraX - 16 && flyer[2] <= TileMap.cameraX + TileMap.screenWidth + 16
					&& flyer[3] >= TileMap.cameraY - 16 && flyer[3] <= TileMap.cameraY + TileMap.screenHeight + 16) {
				SpriteAssets.addEntitySprites(flyer[4] == 0 ? 34 : 35, flyer[0], flyer[2], flyer[3], (byte) flyer[5]++, true,
						ActionTable.layers[2]);
				if (flyer[5] >= ActionTable.frames[flyer[4] == 0 ? 34 : 35][flyer[0]].length) {
					flyer[5] = 0;
				}
				if (flyer[4] == 0) {
					// A flying item moves 5 px per frame in its direction, flyer[1].
					flyer[2] = (short) (flyer[2] + 5 * flyer[1]);
				} else if (flyer[6] == 0 && flyer[4] == 1) {
					// a dropped item falls until it lands on solid ground
					if (!GameWorld.viewport.isWalkable(flyer[2], flyer[3] + 12)) {
						// A landing snaps y to the middle of its tile row: y 45 becomes
						// 45 / 16 * 16 + 8 = 40; flyer[6] stays set so it never falls again.
						flyer[3] = (short) ((flyer[3] / 16 << 4) + 8);
						flyer[6] = 1;
					} else {
						flyer[3] = (short) (flyer[3] + 8);
					}
				}
			} else {
				GameWorld.flyers.removeElementAt(i);
			}
		}
	}

	/**
	 * Draws each effect, damages the player for kinds 3 to 5, and removes the effect once its
	 * animation has played.
	 */
	private void updateEffects() {
		if (GameWorld.effects.size() > 0) {
			for (int i = GameWorld.effects.size() - 1; i >= 0; i--) {
				final int[] effect = (int[]) GameWorld.effects.elementAt(i);
				// Sprite 22 action 1 is not drawn, but it is still advanced and still tested for
				// contact.
				if (effect[4] != 22 || effect[5] != 1) {
					SpriteAssets.addEntitySprites(effect[4], effect[5], effect[0], effect[1], (byte) effect[2],
							effect[6] == 0, ActionTable.layers[4]);
				}
				// these effect kinds hurt the player on contact
				if (effect[3] == 3 || effect[3] == 4 || effect[3] == 5) {
					// The effect's box comes from its current frame. Kind 5 is 12 px wider than
					// its frame.
					final short[] rect = SpriteAssets.getFrameData(effect[4], effect[5], effect[2]);
					if (SpriteAssets.intersects(GameWorld.player.x + GameWorld.player.drawPositions[2] + GameWorld.player.frameWidth / 2,
							GameWorld.player.y - GameWorld.player.frameHeight / 2, GameWorld.player.frameWidth - 5,
							GameWorld.player.frameHeight - 5, effect[0], effect[1] - rect[3] / 2,
							effect[3] == 5 ? rect[2] + 12 : rect[2], rect[3]) && !GameWorld.player.blinking
							&& GameWorld.player.actionType != 14 && GameWorld.player.actionType != 37 && GameWorld.player.actionType != 30
							&& GameWorld.player.actionType != 38) {
						GameWorld.player.speedX--;
						GameWorld.player.hurt = true;
						if (effect[3] == 4) {
							this.bossScoredHit = true;
						}
						if (GameWorld.player.speedX > 0) {
							GameWorld.player.blinking = true;
							GameWorld.player.blinkTimer = 20;
							if (GameWorld.player.actionType != 18 && GameWorld.player.actionType != 4 && GameWorld.player.actionType != 5) {
								GameWorld.player.setAction(13, 19);
							}
						} else if (GameWorld.player.speedX <= 0) {
							GameWorld.player.lives--;
							GameWorld.player.setAction(14, 20);
						}
					}
				}
				// A kind-5 effect ending sets Enemy.effectFinished.
				if (++effect[2] >= ActionTable.frames[effect[4]][effect[5]].length) {
					if (effect[3] == 5) {
						Enemy.effectFinished = true;
					}
					GameWorld.effects.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Appends an effect record starting at frame 0. A flip of 0 is drawn with the facing flag
	 * true.
	 */
	public static void spawnEffect(int x, int y, byte reserved, byte kind, byte spriteId, byte actionId, byte flip) {
		GameWorld.effects.addElement(new int[] { x, y, 0, kind, spriteId, actionId, flip });
	}

	/**
	 * Tests a 5 px wide column under the given box against each platform, and the player must be
	 * more than 6 px above the platform's y. On a hit it sets groundY to the platform's top edge
	 * and groundX so that the player rides along with the platform, and returns true at the first
	 * match.
	 */
	public final boolean hitsGround(int x, int y, int width, int height) {
		if (this.pickups != null) {
			for (int i = 0; i < this.pickups.length; i++) {
				if (SpriteAssets.intersects(x + GameWorld.player.drawPositions[2] + width / 2, y - height / 2, 5, height,
						this.pickups[i].x, this.pickups[i].y - this.pickups[i].height / 2, this.pickups[i].width,
						this.pickups[i].height) && y < this.pickups[i].y - 6) {
					// remember where on the platform the player landed so it carries the player along
					if (this.pickups[i].freshContact) {
						GameWorld.player.platformOffsetX = (short) (GameWorld.player.x - this.pickups[i].x);
					}
					this.groundY = (short) (this.pickups[i].y - this.pickups[i].height / 2);
					this.groundX = (short) (this.pickups[i].x + GameWorld.player.platformOffsetX);
					this.pickups[i].freshContact = false;
					return true;
				}
				// Platforms tested before the match, or all of them on a miss, are marked fresh,
				// so the next landing on them records a new offset.
				this.pickups[i].freshContact = true;
			}
		}
		return false;
	}

	/**
	 * Writes progress into saveData using the layout that startLevel reads. With reset, slot 0
	 * becomes 1, lives 5, health 3, rank 0 and the other slots 0, while difficulty at index 8 is
	 * kept.
	 */
	final void saveProgress(boolean reset) {
		if (reset) {
			for (int i = 0; i < MainGameCanvas.saveData.length; i++) {
				if (i == 5) {
					MainGameCanvas.saveData[i] = 5;
				} else if (i == 6) {
					MainGameCanvas.saveData[i] = 3;
				} else if (i == 0) {
					MainGameCanvas.saveData[i] = 1;
				} else if (i != 8) {
					MainGameCanvas.saveData[i] = 0;
				}
			}
			return;
		}
		for (int i = 0; i < GameWorld.player.slotFlags.length; i++) {
			MainGameCanvas.saveData[i] = GameWorld.player.slotFlags[i];
		}
		MainGameCanvas.saveData[5] = GameWorld.player.lives;
		MainGameCanvas.saveData[6] = (byte) GameWorld.player.speedX;
		MainGameCanvas.saveData[7] = this.gameRank;
		MainGameCanvas.saveData[8] = this.difficulty;
	}

	/**
	 * Draws sprite 44 at each spike x within 15 px of the view, one layer below the player and
	 * enemies.
	 */
	private void drawSpikes() {
		for (int i = 0; i < this.spikeX.length; i++) {
			if (this.spikeX[i] <= TileMap.cameraX + 240 + 15 && this.spikeX[i] >= TileMap.cameraX - 15) {
				SpriteAssets.addEntitySprites(44, 0, this.spikeX[i], 42, (byte) 0, true, ActionTable.layers[3] - 1);
			}
		}
	}
}
