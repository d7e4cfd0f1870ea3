public class UnitState
{
	public byte dx = 0;
	public byte pointsLeft = 0;
	public short[] neighbours = new short[4];
	public byte dy = 0;
	
	/**
	 * Sets pointsLeft to -1 and zeroes neighbours, while dx and dy keep their contents.
	 */
	public void reset()
	{
		pointsLeft = -1;
		neighbours[0] = 0;
		neighbours[1] = 0;
		neighbours[2] = 0;
		neighbours[3] = 0;
	}
}
