public abstract class Actor
{

	 public int objectId;
	 public int actionId;
	 public byte actionType;
	 
	 public boolean outOfLives; 
	 
	public short x;
    public short y;
    public short frameWidth;
    public short frameHeight;
    public short frameLeft;
    public short frameTop;
    public short offsetY;
    /**
     * Three draw positions filled by loadFrame; the array is allocated in the constructor and must
     * keep length 3.
     */
    public short drawPositions[];


    public short homeX;
    public short patrolRange;
    public short speedX;

    public boolean facingLeft;

    public byte direction;
	public byte animPhase;
	
	/**
	 * Step counter, incremented once per tick and wrapped back to 0 when it reaches
	 * frames[objectId][actionId].length.
	 */
	byte frameCounter;
	public byte frameIndex;//the frame number read from ActionTable for the current step, which loadFrame uses to fetch the frame bounds

	public byte kind;
	public byte variant;
	
	public Actor()
	{
		 drawPositions = new short[3];
        frameCounter = 0;
		homeX = patrolRange = speedX = 0;
		
	}

}
