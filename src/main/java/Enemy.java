/**
 * Moves an enemy actor each tick and steps its animation through the ActionTable frame lists,
 * reading frame bounds from SpriteAssets. step first refreshes those bounds through loadFrame,
 * then applies the (dx, dy) motion under rules chosen by kind and actionType, turning, snapping or
 * switching action according to the viewport's isWalkable and canFly checks. tickAnimation
 * advances frameCounter. At the end of each frame cycle it fires effects keyed to the finished
 * actionType and selects the next action. The timers, flags and the GameWorld and Player2
 * references are static, so every Enemy reads and writes one shared copy.
 */
public final class Enemy extends Actor
{
    static GameWorld game;

    boolean active = false;

    long spawnTime;
    
    boolean hasTarget;
    
    byte phase;

    static byte cooldownTimer; static byte rainTimer; static byte shakeTimer; static byte hurtTimer;

    static boolean targetLocked = true;

    static byte animDelay;

	static byte stealthTimer;

	static short bossX;

	static byte volleyTicks;
	
	static boolean healthBelow1000;
	
	static boolean effectFinished;
	
	static boolean healthBelow500;

    static Player2 player;

	static byte firePattern; static byte dashPhase;
	static byte dashDelay;
	static byte attackCooldown; static byte attackBurst; static byte attackDelay;
	
	static boolean triggered;

    boolean chasing;

    byte marginX;

    byte marginY;
    byte wanderCounter;
    boolean flipped;
    boolean dead;

    static short dropX;
	static short dropY;
	/**
	 * Set only when an action 76 cycle ends, from the enemy's distance to the player; being
	 * static, the last enemy to finish that cycle decides the value for all.
	 */
	static short steerSpeed;
	static short steerFrames;

    public boolean visible = false;

    byte extraState;

    public Enemy(GameWorld gameWorld, Player2 playerRef)
    {
        // Only the first constructed enemy sets the shared world, but player is overwritten by
        // each construction, so the latest reference applies to all enemies.
        if (game == null) game = gameWorld;
        player = playerRef;
    }

    // resets the animation counters and switches to the given action type and, when non-negative, action id
    public final void setAction(int newType, int newId)
    {
        animPhase = 0;
        // With frameCounter at 0, the next tickAnimation reads frame 0 of the new action, provided
        // its frame list is not empty.
        frameCounter = frameIndex = 0;
		
       if (newId >= 0)
       {
           actionId = newId;
	   }
	   actionType = (byte) newType;
	}
    
    // loads the bounds of the current frame and computes the draw positions
    public final void loadFrame()
	{
		 // If getFrameData throws, the bounds keep their previous values, and drawPositions[2]
		 // below is still computed from them.
		 try
	      {
	         short[] frameData = SpriteAssets.getFrameData(this.objectId, this.actionId, this.frameIndex);

	         this.frameLeft = frameData[0];
	         this.frameTop = frameData[1];
	         this.frameWidth = frameData[2];
	         this.frameHeight = frameData[3];
	         // The fifth entry is stored negated. For example, entry 8 with width 20 facing right
	         // gives offsetY -8, drawPositions[0] = 2 and drawPositions[1] = 12.
	         this.offsetY = (short)(-frameData[4]);
	         this.drawPositions[0] = (short)(this.facingLeft ? this.frameLeft : (this.offsetY + (this.frameWidth / 2)));
	         this.drawPositions[1] = (short)(this.facingLeft ? this.frameLeft : (this.offsetY + this.frameWidth));
	      }
	      catch(Exception e)
	      {
             e.printStackTrace();
             System.out.println("@@@@@@@@@@@@@@@@@@@@@@@");
             System.out.println("objectId is  " + this.objectId + ", actionId is  " + this.actionId + ", frameIndex is " + this.frameIndex);
	      }
	
	      // Kind 20 reverses the facing rule for drawPositions[2], except while in action type 50.
	      if(this.kind == 20 && this.actionType != 50)
	      {
	         this.drawPositions[2] = (short)(this.facingLeft ? this.offsetY : this.frameLeft);
	      }
	      else
	      {
	         this.drawPositions[2] = (short)(this.facingLeft ? this.frameLeft : this.offsetY);
	      }
	   }

    // moves the enemy by (dx, dy) depending on its kind and current action
    public final void step(int dx, int dy)
    {
        // Refreshing the frame first makes frameHeight current for the ceiling probe below.
        this.loadFrame();
		
		 switch(this.kind)
	      {
	         case 3:
	         case 5:
	         case 7:
	         case 9:
	         case 10:
	         case 12:
	         case 13:
	         case 19:
	            // The probe point lies 10 pixels ahead in the old facing direction, and the second
	            // check tests one pixel above the frame top. After a flip, x still moves by dx on
	            // this tick.
	            if(GameWorld.viewport.isWalkable((this.x + dx) + (this.facingLeft?-10:10), this.y) || !GameWorld.viewport.canFly(this.x + dx, (this.y - this.frameHeight) - 1))
	            {
	               this.facingLeft = !this.facingLeft;
	            }
	
	            this.x = (short)(this.x + dx);
	            return;
	         case 6:
	            switch(this.actionType)
	            {
	               case 29:
	                  this.x = (short)(this.x + dx);
	                  this.y = (short)(this.y + dy);
	                  return;
	               case 30:
	                  // When the target is not walkable the action switches to type 5 id 4, yet
	                  // the move is still applied. Other action types of kind 6 do not move.
	                  if(!GameWorld.viewport.isWalkable(this.x + dx, this.y + dy))
	                  {
	                     this.setAction(5, 4);
	                  }
	
	                  this.x = (short)(this.x + dx);
	                  this.y = (short)(this.y + dy);
	                  break;
	            }
	
	            return;
	         case 31:
	            if(this.actionType == 31)
	            {
	               this.x = (short)(this.x + dx);
	               if(this.objectId == 2)
	               {
	                  // The shifted value is non-negative, so the remainder is 0..99 and y moves
	                  // by -dy or +dy with about equal odds.
	                  this.y = (short)(this.y + ((GameWorld.random.nextInt() >>> 1) % 100 < 50?-dy:dy));
					}
	            }
	            else if(this.actionType == 43)
	            {
	               if(!GameWorld.viewport.isWalkable(this.x, this.y + dy) && !GameWorld.viewport.canFly(this.x, this.y + dy))
	               {
	                  this.setAction(44, 6);
	                  // Snaps down to a multiple of 16 by integer division. For example, y + dy =
	                  // 37 gives 2 << 4 = 32.
	                  this.y = (short)(((this.y + dy) / 16) << 4);
	               }
	               else
	               {
	                  this.y = (short)(this.y + dy);
	               }
	            }
	            return;

	         // Kinds not listed here do not move, although their frame is still loaded.
	         case 32:
	            this.x = (short)(this.x + dx);
	            this.y = (short)(this.y + dy);
	      }
	   }

    // handles animation tick and action type effects
	public final void tickAnimation(int nextType, int nextId)
	{
		 if(this.frameCounter >= ActionTable.frames[this.objectId][this.actionId].length)
	      {
	         this.frameCounter = 0;
	         this.frameIndex = ActionTable.frames[this.objectId][this.actionId][this.frameCounter];
			
	         // && binds tighter than ||, so the kind 19 and kind 20 clauses are grouped, and the
	         // whole disjunction then requires actionType 14.
	         if((this.kind == 21 || this.kind == 17 || this.kind == 19 && this.variant == 0 || this.kind == 20 && (this.actionId == 10 || this.actionId == 18) || this.kind == 18) && this.actionType == 14)
	         {
	            this.triggered = true;
	            if(this.kind == 19)
	            {
	               GameWorld.spawnEffect(this.x, this.y - 32, (byte)0, (byte)0, (byte)23, (byte)0, (byte)0);
				}
	         }
	         else if(this.actionType == 60)
	         {
	            this.attackCooldown = 48;
	            this.attackBurst = 6;
	            // The shift keeps the value non-negative, so the delay is 0..14.
	            this.attackDelay = (byte)((GameWorld.random.nextInt() >>> 1) % 15);
	         }
	         else if((this.kind == 31 || this.kind == 30) && (this.actionType == 14 || this.actionType == 43))
	         {
	            game.spawnTimer = 0;
	         }
	         else if(this.variant == 1 && this.actionType == 37)
	         {
	            this.shakeTimer = 50;
	         }
	         else if(this.variant == 1 && this.actionType == 40)
	         {
	            this.shakeTimer = 20;
	         }
	         else if(this.kind == 19 && this.variant == 1 && this.actionType == 14)
	         {
	            game.cameraXLocked = false;
			}
			else if(this.actionType == 68)
			{
				this.hurtTimer = 12;
			}
			else if(this.actionType == 69)
	         {
	            this.x = 1880;
	         }
	         else if(this.actionType == 76)
	         {
	            if(Math.abs(player.x - this.x) < 15)
	            {
	               this.steerSpeed = 0;
	               this.steerFrames = 5;
	            }
	            else if(Math.abs(player.x - this.x) < 45)
	            {
	               this.steerSpeed = (short)(this.x >= player.x?-2:2);
	               this.steerFrames = 5;
	            }
	            else if(Math.abs(player.x - this.x) < 85)
	            {
	               this.steerSpeed = (short)(this.x >= player.x?-4:4);
	               this.steerFrames = 4;
	            }
	            else
	            {
	               this.steerSpeed = (short)(this.x >= player.x?-5:5);
	               this.steerFrames = 3;
	            }
	
	            this.facingLeft = this.x > player.x;
	         }
	
	         // -1 keeps the current action. -2 to -5 advance actionId in place without resetting
	         // the counters until a cap is hit. For example, with -2 an actionId of 3 becomes 4
	         // and falls back to setAction(0, 4).
	         if(nextType != -1)
	         {
	            if(nextType == -2)
	            {
	               ++this.actionId;
	               if(this.actionId >= 4)
	               {
	                  this.setAction(0, 4);
	               }
	            }
	            else if(nextType == -3)
	            {
	               ++this.actionId;
	               if(this.actionId >= 19)
	               {
	                  this.setAction(15, 19);
	               }
	            }
	            else if(nextType == -4)
	            {
	               ++this.actionId;
	               if(this.actionId >= 11)
	               {
	                  this.setAction(15, 11);
	               }
	            }
	            else if(nextType == -5)
	            {
	               ++this.actionId;
	               if(this.actionId >= 5)
	               {
	                  this.setAction(55, 0);
	               }
	            }
	            else
	            {
	               // setAction zeroes frameCounter here, but the increment after this block makes
	               // it 1, so the new action resumes at its frame 1 on the next tick.
	               this.setAction(nextType, nextId);
	            }
	         }
	
	         // Once a boss shot has hit the player, the boss switches to action 62, id 1, unless
	         // action 61 still has attack cooldown left; the flag is cleared once it has been used.
	         if(game.bossScoredHit && (this.actionType != 61 || this.attackCooldown <= 0))
	         {
	            this.setAction(62, 1);
				game.bossScoredHit = false;
			}
	
	      }
	      else
	      {
	         // Between wraps, frameIndex follows the list entry at the current counter, and
	         // loadFrame uses it to fetch the bounds.
	         this.frameIndex = ActionTable.frames[this.objectId][this.actionId][this.frameCounter];
		  }

		  // frameCounter is incremented on both paths, so after a wrap the next tick reads frame 1.
		  ++this.frameCounter;
	   }




}
