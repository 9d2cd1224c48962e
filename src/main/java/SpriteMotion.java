/**
 * Holds one cutscene sprite's state and advances it one tick per update. x and y step toward the
 * target by speed and are clamped onto it, for example x 0, target 25, speed 10 gives 10, 20, 25.
 * The last frame setter picks the mode: setFrameRange cycles minFrame to maxFrame, setFramePath
 * replays framePath in a loop, and setFrame holds one frame. Lift grows by velocity while velocity
 * changes by acceleration, and all three reset to zero once lift would go negative. reset must run
 * before use, since the constructor leaves active false and update then does nothing.
 */
class SpriteMotion 
{
	
	public boolean active;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int frame;
	public int spriteId;
	public int speed;
	public int minFrame;
	public int maxFrame;
	public boolean paused;
	public boolean locked;
	public boolean dirty;
	public int pathIndex;
	public int lift;
	public int velocity;
	public int acceleration;
	public int layer;
	
	public int[] framePath;
	
	public int count = 0;
	public int stride = 0;
	public int offset = 0;
	public short [] data;
	
	public SpriteMotion()
	{
		active = false;
		x = 0;
		y = 0;
		targetX = 0;
		targetY = 0;
		frame = 0;
		spriteId = 0;
		speed = 10;
	}
	
	public void reset(int newSpriteId)
	{
		active = true;
		spriteId = newSpriteId;
		frame = 0;
		speed = 10;
		minFrame = -1;
		maxFrame = -1;
		pathIndex = -1;
		framePath = null;
		layer = 1;
		locked = false;
		dirty = false;
		paused = false;
		lift = 0;
		velocity = 0;
		acceleration =0;

		count = 0;
		stride = 0;
		offset = 0;
		data = null;
	}
	
	public void setData( int newOffset, int newStride, int newCount, short[] newData )
	{
		count = newCount;
		stride = newStride;
		offset = newOffset;
		data = newData;		
	}
	
	public void setFrameRange(int newMin, int newMax)
	{
		minFrame = newMin;
		maxFrame = newMax;
		frame = minFrame;
	}
	
	public void setFramePath(int [] newPath)
	{
		minFrame = -1;
		frame = 0;
		pathIndex = 0;
		framePath = newPath;
	}
	
	public void setFrame(int newFrame)
	{
		frame = newFrame;
		minFrame = -1;
		maxFrame = -1;
		framePath = null;
		pathIndex = -1;
	}
	
	public void setStep(int newVelocity, int newAcceleration)
	{
		lift = 0 ;
		velocity = newVelocity;
		acceleration = newAcceleration;
	}
	
	/**
	 * Target equals position, so the sprite stays still until setTarget is called. imageSizes holds a
	 * width and height pair per spriteId.
	 */
	public void setPosition(int newX, int newY)
	{
		int spriteWidth = CutscenePlayer.imageSizes[spriteId*2] * 1200 / CutscenePlayer.clipW; 
		int spriteHeight = CutscenePlayer.imageSizes[spriteId*2+1] * 1200 / CutscenePlayer.clipH;
		
		x = newX;
		y = newY;
		
		targetX = x;
		targetY = y;
	}
	
	public void setSpeed(int newSpeed)
	{
		speed = newSpeed;
	}
	
	public void setTarget(int newX, int newY)
	{
		int spriteWidth = CutscenePlayer.imageSizes[spriteId*2] * 1200 / CutscenePlayer.clipW; 
		int spriteHeight = CutscenePlayer.imageSizes[spriteId*2+1] * 1200 / CutscenePlayer.clipH;

		targetX = newX;
		targetY = newY;
	}
	
	public void update()
	{
		if (!active)
			return;
		
		if (targetX > x)
		{
			x += speed;
			if (targetX < x)
				x = targetX;
		}
		if (targetX < x)
		{
			x -= speed;
			if (targetX > x)
				x = targetX;
		}
		
		if (targetY > y)
		{
			y += speed;
			if (targetY < y)
				y = targetY;
		}
		if (targetY < y)
		{
			y -= speed;
			if (targetY > y)
				y = targetY;
		}
		
		if (minFrame != -1)
		{
			frame ++;
			if (frame > maxFrame)
				frame = minFrame;
			if (frame < minFrame)
				frame = minFrame;
		}
		else if (framePath != null)
		{
			frame = framePath[pathIndex];
			pathIndex++;
			if (pathIndex >= framePath.length)
				pathIndex = 0;
		}
		
		// Lift grows by velocity, then velocity by acceleration; going below zero zeroes all
		// three, so a negative acceleration gives one bounce that ends at rest.
		lift = lift + velocity;		
		velocity = velocity + acceleration;
		if (lift < 0)
		{
			lift = 0;
			velocity = 0;
			acceleration = 0;
		}
		
	}
};
