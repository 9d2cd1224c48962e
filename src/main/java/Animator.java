/**
 * Per-sprite state advanced once per update call. The position moves toward the target, the frame
 * advances through a range or a list, and lift integrates step with accel.
 */
class Animator
{
	public short[] data;

	public int slot;
	public int speed;
	public int currentX;
	public int currentY;
	public int targetX;
	public int targetY;
	public int frame;
	public int frames[];
	public boolean visible;
	public boolean noShiftY;
	public boolean noShiftX;
	public int layer;
	public int startFrame;
	public int endFrame;
	public int sequencePos;
	public boolean active;
	public int step;
	public int accel;
	public int lift;

	public int count = 0;
	public int stride = 0;
	public int offset = 0;

	public Animator()
	{
		active = false;
		slot = 0;
		currentX = 0;
		currentY = 0;
		targetX = 0;
		targetY = 0;
		frame = 0;
		speed = 10;
	}

	/**
	 * Sets active and clears all animation. slot indexes the pair
	 * CutscenePlayer.imageSizes[slot*2] and [slot*2+1].
	 */
	public void reset(int newSlot)
	{
		active = true;
		slot = newSlot;
		frame = 0;
		speed = 10;
		startFrame = -1;
		endFrame = -1;
		sequencePos = -1;
		frames = null;
		layer = 1;
		noShiftX = false;
		noShiftY = false;
		visible = false;
		lift = 0;
		step = 0;
		accel = 0;

		count = 0;
		stride = 0;
		offset = 0;
		data = null;
	}

	public void setData(int anOffset, int aStride, int nCount, short[] aData){
		count = nCount;
		stride = aStride;
		offset = anOffset;
		data = aData;
	}

	public void setRange(int start, int end)
	{
		startFrame = start;
		endFrame = end;
		frame = start;
	}

	/**
	 * startFrame is set to -1 so update uses the frame list and not a range. Playback starts at
	 * the list's first entry.
	 */
	public void setFrames(int[] newFrames)
	{
		startFrame = -1;
		frame = 0;
		sequencePos = 0;
		frames = newFrames;
	}

	public void setFrame(int newFrame)
	{
		frame = newFrame;
		startFrame = -1;
		endFrame = -1;
		frames = null;
		sequencePos = -1;
	}

	public void setStep(int newStep, int newAccel)
	{
		lift = 0;
		step = newStep;
		accel = newAccel;
	}

	public void setPosition(int i, int j)
	{
		int k = (CutscenePlayer.imageSizes[slot * 2] * 1200) / CutscenePlayer.clipW;
		int l = (CutscenePlayer.imageSizes[slot * 2 + 1] * 1200) / CutscenePlayer.clipH;
		currentX = i;
		currentY = j;
		targetX = currentX;
		targetY = currentY;
	}

	public void setSpeed(int i)
	{
		speed = i;
	}

	public void setTarget(int i, int j)
	{
		int k = (CutscenePlayer.imageSizes[slot * 2] * 1200) / CutscenePlayer.clipW;
		int l = (CutscenePlayer.imageSizes[slot * 2 + 1] * 1200) / CutscenePlayer.clipH;
		targetX = i;
		targetY = j;
	}

	public void update()
	{
		if(!active)
			return;
		// Each axis moves by speed per call and clamps on overshoot. For example, with current 0,
		// target 25 and speed 10, it goes 10, 20, 25.
		if(targetX > currentX)
		{
			currentX += speed;
			if(targetX < currentX)
				currentX = targetX;
		}
		if(targetX < currentX)
		{
			currentX -= speed;
			if(targetX > currentX)
				currentX = targetX;
		}
		if(targetY > currentY)
		{
			currentY += speed;
			if(targetY < currentY)
				currentY = targetY;
		}
		if(targetY < currentY)
		{
			currentY -= speed;
			if(targetY > currentY)
				currentY = targetY;
		}
		// Range mode wraps around. With range 3..5, frame 5 goes back to 3. A frame below the
		// start snaps to the start.
		if(startFrame != -1)
		{
			frame++;
			if(frame > endFrame)
				frame = startFrame;
			if(frame < startFrame)
				frame = startFrame;
		} else
		if(frames != null)
		{
			// The frame is read before sequencePos advances, so sequencePos must be a valid index.
			// setFrames sets it to 0.
			frame = frames[sequencePos];
			sequencePos++;
			if(sequencePos >= frames.length)
				sequencePos = 0;
		}
		// With step 5 and accel -2, lift goes 5, 8, 9, 8, 5, 0. The next call would go to -7,
		// so all three values reset to 0.
		lift = lift + step;
		step = step + accel;
		if(lift < 0)
		{
			lift = 0;
			step = 0;
			accel = 0;
		}
	}
};
