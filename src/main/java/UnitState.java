public class UnitState
{
	public byte mode = 0;
	public byte timer = 0;
	public short[] values = new short[4];
	public byte phase = 0;
	
	/**
	 * Sets timer to -1 and zeroes values, while mode and phase keep their contents.
	 */
	public void reset()
	{
		timer = -1;
		values[0] = 0;
		values[1] = 0;
		values[2] = 0;
		values[3] = 0;
	}
}
