package app.probe;

import java.util.ArrayList;

/**
 * Filters 8-bit colour-flow frames: signed velocity, whose phase wraps at ±128, and unsigned
 * power. History fields persist between calls, so every frame passed to one instance feeds the
 * same mask and blend history.
 */
public class ColorFlowFilter
{

	public boolean bypassFilter = false;
	public boolean expandHeight = false;
	public boolean expandWidth = true;
	/**
	 * New frames weigh (averageWeight - 1) / averageWeight in both blends.
	 */
	public int averageWeight = 2;
	public int smoothing;
	public int mode = 0;
	public int threshold;
	public boolean thresholdEnabled;
	public float[] cosTable = new float[256];
	public float[] sinTable = new float[256];
	public boolean tablesReady = false;
	public boolean shiftEnabled = false;
	public int shiftAmount = 0;
	//Temporal mask history - tracks which pixels carried signal in recent frames
	public ArrayList<byte[]> maskHistory = new ArrayList<byte[]>();
	/**
	 * Number of frames kept in each mask buffer.
	 */
	private static final int MASK_HISTORY_SIZE = 5;
	//Voxel grid blend - track previous filtered velocity frame
	public byte[] previousVelocity = null;
	//Separate mask history used by the median pipeline
	public ArrayList<byte[]> maskHistoryAlt = new ArrayList<byte[]>();
	//Voxel grid blend for power - track previous filtered power frame
	public byte[] previousPower = null;

	public ColorFlowFilter()
	{

	}

	public void setExpandHeight(boolean expandHeight)
	{
		this.expandHeight = expandHeight;
	}

	public void setExpandWidth(boolean expandWidth)
	{
		this.expandWidth = expandWidth;
	}

	public void setSmoothing(int smoothing)
	{
		this.smoothing = smoothing;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setBypassFilter(boolean bypassFilter)
	{
		this.bypassFilter = bypassFilter;
	}

	public void setAverageWeight(int averageWeight)
	{
		this.averageWeight = averageWeight;
	}

	/**
	 * Shift velocity data horizontally by N columns.
	 * Columns that would be read from outside the row keep their original values.
	 */
	public final byte[] shiftColumns(byte[] data, int shift)
	{
		byte[] shifted = new byte[data.length];
		System.arraycopy(data, 0, shifted, 0, data.length
		);
		// Rows are 256 wide. Trailing bytes past the last full row are copied unchanged.
		int rows = shifted.length / 256;
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < 256; col++)
			{
				// A positive shift moves samples right. With shift 3, column 10 takes column 7,
				// and columns 0-2 keep their own values.
				int srcCol = col - shift;
				if (srcCol >= 0 && srcCol < 256)
				{
					shifted[row * 256 + col] = data[row * 256 + srcCol];
				}
			}
		}
		return shifted;
	}

	//implement a morphological filter
	//border cases are weird with this one
	public byte[] removeOutliers(byte[] data, int height, int width, int widthStart, int widthEnd)
	{
		// Reading from the snapshot stops a value written in this pass from spreading further
		// within the same pass.
		byte[] data_copy = new byte[data.length];
		System.arraycopy(data, 0, data_copy, 0, data.length);
		//jump = column
		for (int jump = 0; jump < height; jump++)
		{
			for (int point = widthStart; point <= widthEnd; point++)
			{
				// Both seeds start at 0, so this pass keeps the neighbour farthest from zero on
				// either side. A magnitude tie goes to the positive value, and -128 counts as 128
				// because Math.abs works on int.
				byte max = 0;
				byte min = 0;
				//first perform dilation
				for (int y = jump - 1; y <= jump + 1; y++)
				{
					//skip border points
					if (y < 0 || y >= height) continue;
					//point = row
					for (int x = point - 1; x <= point + 1; x++)
					{
						//skip border points
						if (x < widthStart || x > widthEnd) continue;
						int index = y * width + x;
						if (data_copy[index] < min)
						{
							min = data_copy[index];
						}
						if (data_copy[index] > max)
						{
							max = data_copy[index];
						}
					}
				}
				int max_index = jump * width + point;
				if (Math.abs(min) > (Math.abs(max)))
				{
					data[max_index] = min;
				}
				else
				{
					data[max_index] = max;
				}
			}
		}
		//reset data from changes made
		System.arraycopy(data, 0, data_copy, 0, data.length);
		//jump = column
		for (int jump = 0; jump < height; jump++)
		{
			for (int point = widthStart; point <= widthEnd; point++)
			{
				// Seeds of ±126 pick, on each side, the neighbour nearest zero. A side with no
				// nearer value stays at ±126, so a window of all 127 gives 126. Ties go to the
				// non-negative value.
				byte max = 126;
				byte min = -126;
				//then pick the neighbour values closest to zero
				for (int y = jump - 1; y <= jump + 1; y++)
				{
					//skip border points
					if (y < 0 || y >= height) continue;
					//point = row
					for (int x = point - 1; x <= point + 1; x++)
					{
						//skip border points
						if (x < widthStart || x > widthEnd) continue;
						int index = y * width + x;
						if (data_copy[index] < 0 && data_copy[index] > min)
						{
							min = data_copy[index];
						}
						else if (data_copy[index] >= 0 && data_copy[index] < max)
						{
							max = data_copy[index];
						}
					}
				}
				int max_index = jump * width + point;
				if (Math.abs(min) < (Math.abs(max)))
				{
					data[max_index] = min;
				}
				else
				{
					data[max_index] = max;
				}
			}
		}
		return data;
	}

	/**
	 * This is an unsigned 3x3 closing: a max pass, then a min pass over the max result, on columns
	 * widthStart..widthEnd only. One-pixel dips fill in, while single peaks survive.
	 */
	public byte[] dilate(byte[] data, int height, int width, int widthStart, int widthEnd)
	{
		byte[] data_copy = new byte[data.length];
		System.arraycopy(data, 0, data_copy, 0, data.length);
		//jump = column
		for (int jump = 0; jump < height; jump++)
		{
			for (int point = widthStart; point <= widthEnd; point++)
			{
				byte max = 0;
				//first perform dilation
				for (int y = jump - 1; y <= jump + 1; y++)
				{
					//skip border points
					if (y < 0 || y >= height) continue;
					//point = row
					for (int x = point - 1; x <= point + 1; x++)
					{
						//skip border points
						if (x < widthStart || x > widthEnd) continue;
						int index = y * width + x;
						// & 0xFF compares unsigned, so 200 (stored as -56) beats 100.
						if ((data_copy[index] & 0xFF) > (max & 0xFF))
						{
							max = data_copy[index];
						}
					}
				}
				int max_index = jump * width + point;
				data[max_index] = max;
			}
		}
		//reset data from changes made
		System.arraycopy(data, 0, data_copy, 0, data.length);
		//jump = column
		for (int jump = 0; jump < height; jump++)
		{
			for (int point = widthStart; point <= widthEnd; point++)
			{
				// (byte) 255 is the largest unsigned value, so any neighbour can lower it.
				byte min = (byte) 255;
				//then perform erosion
				for (int y = jump - 1; y <= jump + 1; y++)
				{
					//skip border points
					if (y < 0 || y >= height) continue;
					//point = row
					for (int x = point - 1; x <= point + 1; x++)
					{
						//skip border points
						if (x < widthStart || x > widthEnd) continue;
						int index = y * width + x;
						if ((data_copy[index] & 0xFF) < (min & 0xFF))
						{
							min = data_copy[index];
						}
					}
				}
				int max_index = jump * width + point;
				data[max_index] = min;
			}
		}
		return data;
	}

	/**
	 * Apply threshold to data based on values from mask.
	 * Expects 256-wide data rows and 512-wide mask rows.
	 */
	public final byte[] applyThreshold(byte[] data, byte[] mask, int sectorStart, int sectorEnd, int threshold)
	{
		// The comparison is unsigned and only the low 8 bits of threshold count, so 300 acts as
		// 44.
		byte th_byte = (byte) (threshold & 0xFF);
		byte[] data_copy = new byte[data.length];
		System.arraycopy(data, 0, data_copy, 0, data.length
		);
		byte[] mask_copy = new byte[mask.length];
		System.arraycopy(mask, 0, mask_copy, 0, mask.length
		);
		for (int jump = sectorStart; jump < sectorEnd; jump++)
		{
			for (int point = 0; point < 512; point++)
			{
				int mxProbePointIndex = jump * 512 + point;

				if ((mask_copy[mxProbePointIndex] & 0xFF) > (th_byte & 0xFF))
				{
					// Each data sample is covered by two mask points (point / 2), and data rows
					// count from sectorStart. Either mask point above the threshold zeroes the
					// sample.
					int i = (jump - sectorStart) * 256 + point / 2;
					data_copy[i] = (byte) (0);
				}
			}
		}
		// The result is written back into data, so the caller's array changes as well as being
		// returned.
		System.arraycopy(data_copy, 0, data, 0, data.length
		);

		return data;
	}

	public void setThreshold(boolean enabled, int threshold)
	{
		this.thresholdEnabled = enabled;
		// Disabling, or passing 0 or less, leaves the stored threshold as it was.
		if (enabled && threshold > 0)
		{
			this.threshold = threshold;
		}
	}

	public void setShift(boolean enabled, int shift)
	{
		this.shiftEnabled = enabled;
		this.shiftAmount = shift;
	}

	/**
	 * Voxel grid blend with phase-aware averaging.
	 * At voxel wraparound boundaries (where sign flips), average the unsigned phase.
	 * Returns raw bytes for velocity data.
	 */
	public byte[] blendVelocity(byte[] newVelocity, int height, int width, int widthStart, int widthEnd)
	{
		boolean needsReset = previousVelocity == null || previousVelocity.length != newVelocity.length;
		if (needsReset)
		{
			// On the first frame, or after a size change, the caller's array itself becomes the
			// history and is returned unblended.
			previousVelocity = newVelocity;
			return newVelocity;
		}
		// Pixels outside widthStart..widthEnd stay 0, both in the result and in the stored
		// history.
		byte[] blended = new byte[newVelocity.length];
		for (int jump = 0; jump < height; jump++)
		{
			for (int point = widthStart; point <= widthEnd; point++)
			{
				int i = jump * width + point;
				// A weight of 1 or less passes the new value through, and it also keeps the
				// division below from seeing 0.
				if (averageWeight <= 1)
				{
					blended[i] = newVelocity[i];
					continue;
				}
				int current = newVelocity[i];
				int previous = previousVelocity[i];
				// A zero on either side never counts as a flip.
				boolean signFlipped = (current > 0 && previous < 0) || (current < 0 && previous > 0);

				if (signFlipped)
				{
					if (current > previous)
					{
						// A gap over 128 means the pair straddles ±128, so the negative value is
						// lifted by 256. With averageWeight 2, 100 and -100 become 100 and 156,
						// giving 50 + 78 = 128, stored as -128. A gap of 128 or less is averaged
						// directly, so 10 and -10 give 0.
						if ((current - previous) > 128)
						{
							previous += 256;
						}
					}
					else
					{
						if ((previous - current) > 128)
						{
							current += 256;
						}
					}
					int blendedVal = (current * (averageWeight - 1)) / averageWeight + previous / averageWeight;
					if (blendedVal >= 128)
					{
						blendedVal -= 256;
					}
					blended[i] = (byte) blendedVal;
				}
				else if (Math.abs(current) < Math.abs(previous))
				{
					// A falling same-sign magnitude decays toward the new value. Each term
					// truncates separately, so current 10, previous 40 and weight 2 give 5 + 20 =
					// 25.
					int blendedVal = (current * (averageWeight - 1)) / averageWeight + previous / averageWeight;
					if (blendedVal >= 128)
					{
						blendedVal -= 256;
					}
					blended[i] = (byte) blendedVal;
				}
				else
				{
					// A magnitude that rises or holds is taken at once.
					blended[i] = newVelocity[i];
				}
			}
		}
		// The blended frame, not the raw input, is kept, so the decay compounds across frames.
		previousVelocity = blended;
		return blended;
	}

	/**
	 * Voxel grid blend for power data - standard linear blend.
	 * Power is unsigned so no phase wrapping needed.
	 */
	public byte[] blendPower(byte[] newPower, int height, int width, int widthStart, int widthEnd)
	{
		boolean needsReset = previousPower == null || previousPower.length != newPower.length;
		if (needsReset)
		{
			// The first frame, or a frame of a new size, is stored by reference and returned
			// unblended.
			previousPower = newPower;
			return newPower;
		}
		byte[] blended = new byte[newPower.length];
		for (int jump = 0; jump < height; jump++)
		{
			for (int point = widthStart; point <= widthEnd; point++)
			{
				int i = jump * width + point;
				// Rising power is taken at once, and falling power decays. New 100 and previous
				// 200 with weight 2 give 50 + 100 = 150. A weight of 1 holds the previous value,
				// and a weight of 0 passes the new value through.
				if (averageWeight == 0 || (newPower[i] & 0xFF) > (previousPower[i] & 0xFF))
				{
					blended[i] = newPower[i];
				}
				else
				{
					blended[i] = (byte) (((newPower[i] & 0xFF) * (averageWeight - 1)) / averageWeight + (previousPower[i] & 0xFF) / averageWeight);
				}
			}
		}
		previousPower = blended;
		return blended;
	}

	public int getSmoothing()
	{
		return smoothing;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Index k holds the angle 2πk/256, the same scale averagePhase maps back to. tablesReady stops
	 * the tables from being rebuilt.
	 */
	public final void init_tables()
	{
		if (!tablesReady)
		{
			tablesReady = true;
			for (int counter = 0; counter < 256; counter++)
			{
				cosTable[counter] = (float) Math.cos(Math.PI * counter * 2 / 256f);
				sinTable[counter] = (float) Math.sin(Math.PI * counter * 2 / 256f);
			}
		}
	}

	public byte[] upsampleHeightSigned(byte[] data, int height, int width, int startBoundary, int endBoundary)
	{
		// Source rows land on even output rows and odd rows are interpolated, so h rows become 2h
		// - 1. h must be at least 1, because 0 gives a negative array size.
		int newHeight = height * 2 - 1;

		byte[] newData = new byte[newHeight * width];

		int row = 0;

		for (int i = 0; i < height; i++)
		{
			// Only columns startBoundary..endBoundary are written; all other columns stay 0.
			for (int y = startBoundary; y <= endBoundary; y++)
			{
				newData[row * width + y] = data[i * width + y];
			}
			row += 2;
		}

		row = 1;

		while (row < newHeight)
		{
			for (int y = startBoundary; y <= endBoundary; y++)
			{

				// interpolate from the rows above and below, unwrapping across a sign flip
				int i = newData[(row - 1) * width + y];
				int j = newData[(row + 1) * width + y];

				int ii = i;
				int jj = j;

				if ((i > 0 && j < 0) || (i < 0 && j > 0))
				{
					// Each else binds to the nearest if. For a sign flip with a gap of 128 or
					// more, the negative side gets +256; a smaller gap is averaged as is. So 120
					// and -120 become 120 and 136, averaging 128, which is stored as -128, while
					// 100 and -20 give 40.
					if (i > j) if (i - j < 128) ii = i;
					else jj = j + 256;
					else if (j - i < 128) jj = j;
					else ii = i + 256;
				}
				// Integer division truncates toward zero, so -3 and 0 give -1.
				int xval = (ii + jj) / 2;
				if (xval >= 128) xval -= 256;
				newData[row * width + y] = (byte) xval;
			}
			row += 2;
		}
		return newData;
	}

	public byte[] upsampleWidthSigned(byte[] data, int height, int width, int startBoundary, int endBoundary)
	{

		// Source column y goes to output column 2y, and odd columns strictly between
		// 2·startBoundary and 2·endBoundary are interpolated. Column 2·endBoundary + 1 stays 0.
		int newWidth = width * 2;

		byte[] newData = new byte[height * newWidth];


		// Here row counts output columns within one row.
		int row = startBoundary * 2;

		int step = 2;


		for (int i = 0; i < height; i++)
		{
			row = startBoundary * 2;
			for (int y = startBoundary; y <= endBoundary; y++)
			{
				newData[i * newWidth + row] = data[i * width + y];
				row += step;
			}
			row = startBoundary * 2 + 1;

			while (row < endBoundary * 2)
			{

				// interpolate from the samples left and right, unwrapping across a sign flip
				int rowStart = i * newWidth;
				int index = rowStart + row;
				int prev = newData[index - 1];
				int next = newData[index + 1];

				int ii = prev;
				int jj = next;

				if ((prev > 0 && next < 0) || (prev < 0 && next > 0))
				{
					// Same unwrap as the height version: 120 and -120 give -128, and 100 and -20
					// give 40.
					if (prev > next) if (prev - next < 128) ii = prev;
					else jj = next + 256;
					else if (next - prev < 128) jj = next;
					else ii = prev + 256;
				}
				int val = (ii + jj) / 2;
				if (val >= 128) val -= 256;
				newData[index] = (byte) val;

				row += step;
			}
		}
		return newData;

	}

	public byte[] upsampleHeightUnsigned(byte[] data, int height, int width, int startBoundary, int endBoundary)
	{
		int newHeight = height * 2 - 1;

		byte[] newData = new byte[newHeight * width];

		int row = 0;
		for (int i = 0; i < height; i++)
		{
			for (int y = startBoundary; y <= endBoundary; y++)
			{
				newData[row * width + y] = data[i * width + y];
			}
			row += 2;
		}

		row = 1;

		while (row < newHeight)
		{
			for (int y = startBoundary; y <= endBoundary; y++)
			{
				// The unsigned mean truncates, so 255 and 0 give 127.
				newData[row * width + y] = (byte) (((newData[(row - 1) * width + y] & 0xFF) + (newData[(row + 1) * width + y] & 0xFF)) / 2 & 0xFF);
			}
			row += 2;
		}

		return newData;
	}

	public byte[] upsampleWidthUnsigned(byte[] data, int height, int width, int startBoundary, int endBoundary)
	{

		int newWidth = width * 2;

		byte[] newData = new byte[height * newWidth];

		int row = startBoundary * 2;

		int step = 2;


		for (int i = 0; i < height; i++)
		{
			row = startBoundary * 2;
			for (int y = startBoundary; y <= endBoundary; y++)
			{
				newData[i * newWidth + row] = data[i * width + y];
				row += step;
			}

			row = startBoundary * 2 + 1;

			while (row < endBoundary * 2)
			{
				newData[i * newWidth + row] = (byte) (((newData[i * newWidth + row - 1] & 0xFF) + (newData[i * newWidth + row + 1] & 0xFF)) / 2 & 0xFF);
				row += step;
			}
		}

		return newData;

	}

	/**
	 * Adds a frame to the mask history buffer.
	 * The mask marks pixels whose velocity is not near 0.
	 * Once five frames are collected, pixels that carried signal in fewer
	 * frames than the threshold are cleared.
	 * 
	 * @param velocity raw velocity data (centered at 0)
	 * @return copy of the velocity data with inconsistent pixels set to 0
	 */
	public byte[] applyMaskHistory(byte[] velocity, int height, int width, int widthStart, int widthEnd, int arrow_weight)
	{
		byte[] currentmask = new byte[velocity.length];

		for (int i = 0; i < height * width; i++)
		{
			// A pixel carries signal when its value lies outside -1..1.
			if (velocity[i] > -2 & velocity[i] < 2)
			{
				currentmask[i] = 0;
			}
			else
			{
				currentmask[i] = 1;
			}
		}

		// A frame of a different size makes the stored masks unusable, so the history starts over.
		if (maskHistory.size() > 0 && maskHistory.get(0).length != velocity.length)
		{
			maskHistory.clear();
		}


		maskHistory.add(currentmask);
		while (maskHistory.size() > MASK_HISTORY_SIZE)
		{
			maskHistory.remove(0);
		}

		// Until five frames are stored, the input array itself is returned unfiltered.
		if (maskHistory.size() < MASK_HISTORY_SIZE)
		{
			return velocity;
		}
		// The sum includes the current frame. With 2, a pixel lit only now is cleared; with 1
		// (arrow_weight 0), it is kept.
		int threshold = 2;
		if (arrow_weight == 0)
		{
			threshold--;
		}

		byte[] result = new byte[height * width];
		System.arraycopy(velocity, 0, result, 0, height * width);

		for (int j = 0; j < height * width; j++)
		{
			int sum = 0;
			for (int i = 0; i < MASK_HISTORY_SIZE; i++)
			{
				sum += maskHistory.get(i)[j];
			}

			if (sum < threshold)
			{
				result[j] = 0;
			}
		}

		return result;
	}
	
	/**
	 * Alternative mask history with its own buffer and a fixed threshold of 2 of 5 frames.
	 * Used for median processing.
	 */
	public byte[] applyMaskHistoryAlt(byte[] velocity, int height, int width, int widthStart, int widthEnd, int arrow_weight)
	{
		// Values are read as unsigned, so power bytes 0 and 1 count as no signal. The threshold
		// is fixed at 2, and arrow_weight does not change it.
		byte[] currentmask = new byte[velocity.length];
		for (int i = 0; i < height * width; i++)
		{
			if ((velocity[i] & 0xFF) < 2)
			{
				currentmask[i] = 0;
			}
			else
			{
				currentmask[i] = 1;
			}
		}

		if (maskHistoryAlt.size() > 0 && velocity.length != maskHistoryAlt.get(0).length)
		{
			maskHistoryAlt.clear();
		}

		maskHistoryAlt.add(currentmask);
		while (maskHistoryAlt.size() > MASK_HISTORY_SIZE)
		{
			maskHistoryAlt.remove(0);
		}

		if (maskHistoryAlt.size() < MASK_HISTORY_SIZE)
		{
			return velocity;
		}
		
		int threshold = 2;

		byte[] result = new byte[height * width];
		System.arraycopy(velocity, 0, result, 0, height * width);

		for (int j = 0; j < height * width; j++)
		{
			int sum = 0;
			for (int i = 0; i < MASK_HISTORY_SIZE; i++)
			{
				sum += maskHistoryAlt.get(i)[j];
			}

			if (sum < threshold)
			{
				result[j] = 0;
			}
		}

		return result;
	}

	public final byte[] averagePhase(byte[] reserve, int jumpSize, int width, int widthStart, int widthEnd, int passes, int halfWidth)
	{
		byte[] new_reserve = new byte[reserve.length];
		System.arraycopy(reserve, 0, new_reserve, 0, reserve.length);
		// 3 gives a radius of 1 (3x3 window) and 5 a radius of 2. Rows here are 256 wide
		// regardless of width.
		halfWidth /= 2;
		byte[] data_copy = new byte[reserve.length];
		for (int i = 0; i < passes; i++)
		{
			System.arraycopy(new_reserve, 0, data_copy, 0, reserve.length);
			for (int jump = 0; jump < jumpSize; jump++)
			{
				for (int sample = widthStart; sample <= widthEnd; sample++)
				{
					//ensure point does not go off the edge
					float sinTot = 0;
					float cosTot = 0;
					//jump = column
					for (int y = jump - halfWidth; y <= jump + halfWidth; y++)
					{
						//skip first border points
						if (y < 0 || y >= jumpSize) continue;
						//point = row
						for (int x = sample - halfWidth; x <= sample + halfWidth; x++)
						{
							//skip last border points
							if (x < widthStart || x > widthEnd) continue;
							//convert to unsigned byte for table index
							int val = data_copy[y * 256 + x];
							// Negative bytes become table indexes 128..255, so -1 reads the entry
							// for 255.
							if (val < 0) val += 256;
							cosTot += cosTable[val];
							sinTot += sinTable[val];
						}
					}
					// Averaging unit vectors instead of raw bytes respects the wrap. 120 and -120
					// sit on either side of ±128 and average to -128, where a plain mean would
					// give 0.
					double avg = Math.atan2(sinTot, cosTot);
					// atan2 gives -π..π. Adding π and dividing by 2π/256 maps that to 0..256, and
					// +0.5 rounds. Subtracting 128 puts angle 0 back at 0, so index 64 (π/2) comes
					// out as 64 and index 192 (-π/2) as -64.
					int avg_int = (int) ((avg + Math.PI) / (2 * Math.PI / 256f) + 0.5); // interpolated index;
					int new_avg_int = avg_int - 128;
					// An angle of exactly π maps to 256, i.e. 128, which is wrapped to -128.
					if (new_avg_int > 127) new_avg_int = avg_int - 256 - 128;
					if (new_avg_int < -128) new_avg_int += 256;
					int array_index = jump * 256 + sample;
					new_reserve[array_index] = (byte) new_avg_int;
				}

			}
		}
		byte[] avg_frame = new byte[reserve.length];
		System.arraycopy(new_reserve, 0, avg_frame, 0, reserve.length);
		return avg_frame;
	}

	public final byte[] boxAverage(byte[] reserve, int jumpSize, int width, int widthStart, int widthEnd, int passes, int halfWidth)
	{
		byte[] new_reserve = new byte[reserve.length];
		System.arraycopy(reserve, 0, new_reserve, 0, reserve.length);

		halfWidth /= 2;
		byte[] data_copy = new byte[reserve.length];
		for (int i = 0; i < passes; i++)
		{
			System.arraycopy(new_reserve, 0, data_copy, 0, reserve.length);
			for (int jump = 0; jump < jumpSize; jump++)
			{
				for (int sample = widthStart; sample <= widthEnd; sample++)
				{
					//ensure point does not go off the edge
					byte[] neighborhood = new byte[49];
					int neighborhoodcount = 0;
					//jump = column
					for (int y = jump - halfWidth; y <= jump + halfWidth; y++)
					{
						//skip first border points
						if (y < 0 || y >= jumpSize) continue;
						//point = row
						for (int x = sample - halfWidth; x <= sample + halfWidth; x++)
						{
							//skip last border points
							if (x < widthStart || x > widthEnd) continue;
							neighborhood[neighborhoodcount] = (byte) (data_copy[y * 256 + x] & 0x00FF);
							neighborhoodcount++;
						}
					}
					int avg_int = 0;
					for (int index = 0; index < neighborhoodcount; index++)
					{
						avg_int += (neighborhood[index] & 0x00FF);
					}
					// The window always contains the centre sample, so the count is at least 1.
					// The mean truncates, so 10 and 11 give 10.
					avg_int /= neighborhoodcount;
					int array_index = jump * 256 + sample;
					new_reserve[array_index] = (byte) (avg_int & 0x00FF);
				}

			}
		}
		byte[] avg_frame = new byte[reserve.length];
		System.arraycopy(new_reserve, 0, avg_frame, 0, reserve.length);
		return avg_frame;
	}

	/**
	 * Medoid filter - selects a neighbor value to replace whatever is there
	 */
	public byte[] medoidFilter(byte[] proj_phase, int jumpSize, int width, int widthStart, int widthEnd, int passes, int halfWidth)
	{
		byte[] new_median = new byte[proj_phase.length];
		System.arraycopy(proj_phase, 0, new_median, 0, proj_phase.length);
		// 3 gives a 3x3 window and 5 a 5x5. The 49-slot buffer holds at most a 7x7 window. Rows
		// are 256 wide regardless of width.
		halfWidth /= 2;
		byte[] data_copy = new byte[proj_phase.length];
		for (int i = 0; i < passes; i++)
		{
			// Each pass reads the previous pass's output from a snapshot, so a value written in
			// this pass does not feed its neighbours.
			System.arraycopy(new_median, 0, data_copy, 0, proj_phase.length);
			for (int jump = 0; jump < jumpSize; jump++)
			{
				for (int sample = widthStart; sample <= widthEnd; sample++)
				{
					//ensure point does not go off the edge
					byte[] neighborhood = new byte[49];
					int neighborhoodcount = 0;
					//jump = column
					for (int y = jump - halfWidth; y <= jump + halfWidth; y++)
					{
						//skip first border points
						if (y < 0 || y >= jumpSize) continue;
						//point = row
						for (int x = sample - halfWidth; x <= sample + halfWidth; x++)
						{
							//skip last border points
							if (x < widthStart || x > widthEnd) continue;
							if (y * 256 + x < data_copy.length)
								neighborhood[neighborhoodcount] = data_copy[y * 256 + x];
							neighborhoodcount++;
						}
					}
					// Find the medoid (the value that has the smallest sum of distances to all other values)
					int minSum = Integer.MAX_VALUE;
					int medoidIndex = 0;
					for (int j = 0; j < neighborhoodcount; j++)
					{
						int sum = 0;
						for (int k = 0; k < neighborhoodcount; k++)
						{
							if (j != k)
							{
								int diff = neighborhood[j] - neighborhood[k];
								if (diff < 0) diff = -diff;
								// Distance is measured around the 256-value circle, so 120 and
								// -120 are 16 apart, not 240.
								if (diff > 128) diff = 256 - diff;
								sum += diff;
							}
						}
						// Strict < keeps the earliest sample in window order when sums tie.
						if (sum < minSum)
						{
							minSum = sum;
							medoidIndex = j;
						}
					}
					int median_value = (neighborhood[medoidIndex]);
					int array_index = jump * 256 + sample;
					if (array_index < proj_phase.length)
						new_median[array_index] = (byte) (median_value);
				}

			}
		}
		byte[] median_frame = new byte[proj_phase.length];
		System.arraycopy(new_median, 0, median_frame, 0, proj_phase.length);
		return median_frame;
	}

	/**
	 * Only the four diagonal neighbours at distance 1 are dropped, so a 3x3 window becomes a
	 * five-point plus and a 5x5 keeps 21 points.
	 */
	public byte[] medoidFilterNoCorners(byte[] proj_phase, int jumpSize, int width, int widthStart, int widthEnd, int passes, int halfWidth)
	{
		byte[] new_median = new byte[proj_phase.length];
		System.arraycopy(proj_phase, 0, new_median, 0, proj_phase.length);
		halfWidth /= 2;
		byte[] data_copy = new byte[proj_phase.length];
		for (int i = 0; i < passes; i++)
		{
			System.arraycopy(new_median, 0, data_copy, 0, proj_phase.length);
			for (int jump = 0; jump < jumpSize; jump++)
			{
				for (int sample = widthStart; sample <= widthEnd; sample++)
				{
					//ensure point does not go off the edge
					byte[] neighborhood = new byte[49];
					int neighborhoodcount = 0;
					//jump = column
					for (int y = jump - halfWidth; y <= jump + halfWidth; y++)
					{
						//skip first border points
						if (y < 0 || y >= jumpSize) continue;
						//point = row
						for (int x = sample - halfWidth; x <= sample + halfWidth; x++)
						{
							//skip last border points
							if (x < widthStart || x > widthEnd) continue;
							if (!((y - jump) == -1 && (x - sample) == -1))
							{
								if (!((y - jump) == -1 && (x - sample) == 1))
								{
									if (!((y - jump) == 1 && (x - sample) == -1))
									{
										if (!((y - jump) == 1 && (x - sample) == 1))
										{
											neighborhood[neighborhoodcount] = data_copy[y * 256 + x];
											neighborhoodcount++;
										}
									}
								}
							}
						}
					}
					// Find the medoid (the value that has the smallest sum of distances to all other values)
					int minSum = Integer.MAX_VALUE;
					int medoidIndex = 0;
					for (int j = 0; j < neighborhoodcount; j++)
					{
						int sum = 0;
						for (int k = 0; k < neighborhoodcount; k++)
						{
							if (j != k)
							{
								int diff = neighborhood[j] - neighborhood[k];
								if (diff < 0) diff = -diff;
								if (diff > 128) diff = 256 - diff;
								sum += diff;
							}
						}
						if (sum < minSum)
						{
							minSum = sum;
							medoidIndex = j;
						}
					}
					int median_value = (neighborhood[medoidIndex]);
					int array_index = jump * 256 + sample;
					new_median[array_index] = (byte) (median_value);
				}

			}
		}
		byte[] median_frame = new byte[proj_phase.length];
		System.arraycopy(new_median, 0, median_frame, 0, proj_phase.length);
		return median_frame;
	}

	/**
	 * Simple median filter on 8-bit power data (unsigned)
	 * Used for filtering power to smooth out noise
	 */
	public byte[] medianFilter(byte[] power, int jumpSize, int width, int widthStart, int widthEnd, int passes, int neighborhoodsize)
	{
		int halfsize = neighborhoodsize / 2;
		int neighborhoodcount = 0;
		byte[] new_median = new byte[power.length];
		for (int i = 0; i < passes; i++)
		{
			// Each pass reads from a copy of power and writes into power, so the caller's array is
			// changed and returned, and every pass sees the one before.
			System.arraycopy(power, 0, new_median, 0, power.length);
			for (int jump = 0; jump < jumpSize; jump++)
			{
				for (int sample = widthStart; sample <= widthEnd; sample++)
				{
					//ensure point does not go off the edge
					byte[] neighborhood = new byte[49];
					neighborhoodcount = 0;
					//jump = column
					for (int y = jump - halfsize; y <= jump + halfsize; y++)
					{
						//skip first border points
						if (y < 0 || y >= jumpSize) continue;
						//point = row
						for (int x = sample - halfsize; x <= sample + halfsize; x++)
						{
							//skip last border points
							if (x < widthStart || x > widthEnd) continue;
							// Indexes use width as the row stride, unlike the phase filters, which
							// use 256.
							neighborhood[neighborhoodcount] = new_median[y * width + x];
							neighborhoodcount++;
						}
					}
					//find median
					for (int j = 0; j < neighborhoodcount - 1; j++)
					{
						for (int k = 0; k < neighborhoodcount - j - 1; k++)
						{
							if ((neighborhood[k] & 0x00FF) > (neighborhood[k + 1] & 0x00FF))
							{
								byte temp = neighborhood[k];
								neighborhood[k] = neighborhood[k + 1];
								neighborhood[k + 1] = temp;
							}
						}
					}
					// Sorting is unsigned. For an even count this picks the upper middle value, so
					// 0, 10, 20 and 30 give 20.
					int median = neighborhoodcount / 2;
					int median_value = (neighborhood[median]);
					int array_index = jump * width + sample;
					power[array_index] = (byte) (median_value);
				}

			}
		}
		return power;
	}

	public byte[] medianFilterNoCorners(byte[] power, int jumpSize, int width, int widthStart, int widthEnd, int passes, int neighborhoodsize)
	{
		int halfsize = neighborhoodsize / 2;
		byte[] new_median = new byte[power.length];
		for (int i = 0; i < passes; i++)
		{
			System.arraycopy(power, 0, new_median, 0, power.length);
			for (int jump = 0; jump < jumpSize; jump++)
			{
				for (int sample = widthStart; sample <= widthEnd; sample++)
				{
					//ensure point does not go off the edge
					byte[] neighborhood = new byte[49];
					int neighborhoodcount1 = 0;
					//jump = column
					for (int y = jump - halfsize; y <= jump + halfsize; y++)
					{
						//skip first border points
						if (y < 0 || y >= jumpSize) continue;
						//point = row
						for (int x = sample - halfsize; x <= sample + halfsize; x++)
						{
							//skip last border points
							if (x < widthStart || x > widthEnd) continue;
							if (!((y - jump) == -1 && (x - sample) == -1))
							{
								if (!((y - jump) == -1 && (x - sample) == 1))
								{
									if (!((y - jump) == 1 && (x - sample) == -1))
									{
										if (!((y - jump) == 1 && (x - sample) == 1))
										{
											int index = y * width + x;
											if (index < power.length)
											{
												neighborhood[neighborhoodcount1] = new_median[index];
											}
											neighborhoodcount1++;
										}
									}
								}
							}
						}
					}
					//find median
					for (int j = 0; j < neighborhoodcount1 - 1; j++)
					{
						for (int k = 0; k < neighborhoodcount1 - j - 1; k++)
						{
							if ((neighborhood[k] & 0x00FF) > (neighborhood[k + 1] & 0x00FF))
							{
								byte temp = neighborhood[k];
								neighborhood[k] = neighborhood[k + 1];
								neighborhood[k + 1] = temp;
							}
						}
					}
					int median = neighborhoodcount1 / 2;
					int median_value = (neighborhood[median]);
					int array_index = jump * width + sample;
					if (array_index < power.length)
					{
						power[array_index] = (byte) (median_value);
					}
				}
			}
		}
		return power;
	}
	
	/**
	 * Process Medoid mode - filters a signed velocity frame:
	 * medoid filter, mask history, optional upsampling, outlier removal and blending
	 */
	public byte[] processFrameMedoid(byte[] power, int jumpSize, int width, int widthStart, int widthEnd)
	{
		int jumpSize_f;
		// The row count is width - jumpSize + 1, so width 100 and jumpSize 20 give 81. With
		// expandHeight it is 50 - 10 + 1 = 41, which height upsampling turns back into 2·41 - 1 =
		// 81.
		if (expandHeight)
			jumpSize_f = width / 2 - jumpSize / 2 + 1;
		else
			jumpSize_f = width - jumpSize + 1;
		init_tables();

		int neighborhood_size = 3;
		int passes = 1;
		// Mode 1 runs 3x3 twice, mode 2 runs 5x5 once, and any other value runs 3x3 once.
		if (mode == 1)
		{
			neighborhood_size = 3;
			passes = 2;
		}
		else if (mode == 2)
		{
			neighborhood_size = 5;
			passes = 1;
		}
		int medpasses = 1;
		//row width of the frame, doubled by width upsampling
		int rowWidth = 256;
		//power to masked output and intermediate values
		byte[] data = power;
		// widthStart and widthEnd are 512-wide output columns, so the 256-wide stages take them
		// halved.
		data = medoidFilter(data, jumpSize_f, 256, widthStart / 2, widthEnd / 2, passes, neighborhood_size);
		data = applyMaskHistory(data, jumpSize_f, 256, widthStart / 2, widthEnd / 2, medpasses);

		//framebuffer interpolation
		int colStart = widthStart / 2;
		int colEnd = widthEnd / 2;
		if (expandWidth)
		{
			data = upsampleWidthSigned(data, jumpSize_f, 256, widthStart / 2, widthEnd / 2);
			rowWidth = 512;
			colStart = widthStart;
			colEnd = widthEnd;
		}
		if (expandHeight)
		{
			data = upsampleHeightSigned(data, jumpSize_f, rowWidth, colStart, colEnd);
			// This is updated only after upsampling, because upsampling needs the source row
			// count.
			jumpSize_f = 2 * jumpSize_f - 1;
		}
		// Later stages use rowWidth, so they match whichever upsampling actually ran.
		data = removeOutliers(data, jumpSize_f, rowWidth, colStart, colEnd);
		//voxel grid blend (when amount > 1, blends each voxel with its history)
		data = blendVelocity(data, jumpSize_f, rowWidth, colStart, colEnd);
		return data;
	}

	public byte[] processFrameMedoidWithReference(byte[] velocity, byte[] power, int jumpSize, int width, int widthStart, int widthEnd, int mask_passes)
	{
		init_tables();
		int jumpSize_f;
		if (expandHeight)
			jumpSize_f = width / 2 - jumpSize / 2 + 1;
		else
			jumpSize_f = width - jumpSize + 1;

		// Apply shift first to move signal away from edges
		byte[] shiftedVelocity = velocity;
		if (shiftEnabled)
		{
			shiftedVelocity = shiftColumns(velocity, shiftAmount);
		}

		int neighborhood_size = 3;
		int passes = 1;
		if (mode == 1)
		{
			neighborhood_size = 3;
			passes = 2;
		}
		else if (mode == 2)
		{
			neighborhood_size = 5;
			passes = 1;
		}
		//velocity to masked output and intermediate values
		byte[] masked_velocity;
		int passnum = 0;
		// Smoothing 1 or 2 sets the number of phase-averaging passes; any other value skips it.
		if (smoothing == 1)
		{
			passnum = 1;
		}
		else if (smoothing == 2)
		{
			passnum = 2;
		}

		// Apply threshold before filtering (zeroes velocity where power exceeds the threshold)
		byte[] dataToFilter = shiftedVelocity;
		if (thresholdEnabled)
		{
			// applyThreshold alters shiftedVelocity in place, which is velocity itself when the
			// shift is off. jumpSize and width serve as its first and end rows.
			dataToFilter = applyThreshold(shiftedVelocity, power, jumpSize, width, threshold);
		}

		// Bypass mode - single corner-free medoid pass
		if (bypassFilter)
		{
			// Bypass returns before the mask history and the blend, so neither history advances
			// while it is on. Width is always doubled here.
			byte[] bypassed = medoidFilterNoCorners(dataToFilter, jumpSize_f, 256, widthStart / 2, widthEnd / 2, 1, 3);
			bypassed = upsampleWidthSigned(bypassed, jumpSize_f, 256, widthStart / 2, widthEnd / 2);
			if (expandHeight)
			{
				bypassed = upsampleHeightSigned(bypassed, jumpSize_f, 512, widthStart, widthEnd);
			}
			return bypassed;
		}
		
		masked_velocity = medoidFilter(dataToFilter, jumpSize_f, 256, widthStart / 2, widthEnd / 2, passes, neighborhood_size);
		if (passnum > 0)
		{
			masked_velocity = averagePhase(masked_velocity, jumpSize_f, 256, widthStart / 2, widthEnd / 2, passnum, 3);
		}
		masked_velocity = applyMaskHistory(masked_velocity, jumpSize_f, 256, widthStart / 2, widthEnd / 2, mask_passes);
		// This path always doubles the width, whatever expandWidth says, and later stages assume
		// 512.
		masked_velocity = upsampleWidthSigned(masked_velocity, jumpSize_f, 256, widthStart / 2, widthEnd / 2);
		//framebuffer interpolation
		if (expandHeight)
		{
			masked_velocity = upsampleHeightSigned(masked_velocity, jumpSize_f, 512, widthStart, widthEnd);
			jumpSize_f = 2 * jumpSize_f - 1;
		}
		masked_velocity = removeOutliers(masked_velocity, jumpSize_f, 512, widthStart, widthEnd);
		//voxel grid blend (when amount > 1, blends each voxel with its history)
		masked_velocity = blendVelocity(masked_velocity, jumpSize_f, 512, widthStart, widthEnd);
		return masked_velocity;
	}

	/**
	 * Process Median mode - filters an unsigned power frame (0=none, 255=max power):
	 * median filter, mask history, optional upsampling using unsigned
	 * interpolation (simple averaging), morphological closing and blending
	 */
	public byte[] processFrameMedian(byte[] data, int jumpSize, int width, int widthStart, int widthEnd)
	{
		int jumpSize_f;
		if (expandHeight)
			jumpSize_f = width / 2 - jumpSize / 2 + 1;
		else
			jumpSize_f = width - jumpSize + 1;

		int neighborhood_size = 3;
		int passes = 1;
		if (mode == 1)
		{
			neighborhood_size = 3;
			passes = 2;
		}
		else if (mode == 2)
		{
			neighborhood_size = 5;
			passes = 1;
		}
		int medpasses = 1;
		//row width of the frame, doubled by width upsampling
		int rowWidth = 256;
		// medianFilter writes into data, so the caller's frame is changed.
		byte[] powerdata = medianFilter(data, jumpSize_f, 256, widthStart/2, widthEnd/2, passes, neighborhood_size);
		powerdata = applyMaskHistoryAlt(powerdata, jumpSize_f, 256, widthStart/2, widthEnd/2, medpasses);
		
		//framebuffer interpolation - upsample using unsigned interpolation
		int colStart = widthStart / 2;
		int colEnd = widthEnd / 2;
		if (expandWidth)
		{
			powerdata = upsampleWidthUnsigned(powerdata, jumpSize_f, 256, widthStart / 2, widthEnd / 2);
			rowWidth = 512;
			colStart = widthStart;
			colEnd = widthEnd;
		}
		if (expandHeight)
		{
			powerdata = upsampleHeightUnsigned(powerdata, jumpSize_f, rowWidth, colStart, colEnd);
			jumpSize_f = 2 * jumpSize_f - 1;
		}
		powerdata = dilate(powerdata, jumpSize_f, rowWidth, colStart, colEnd);
		//voxel grid blend (when amount > 1, blends each voxel with its history)
		powerdata = blendPower(powerdata, jumpSize_f, rowWidth, colStart, colEnd);
		return powerdata;
	}
	
	/**
	 * Process Median mode with reference - velocity as separate input
	 */
	public byte[] processFrameMedianWithReference(byte[] power, byte[] velocity, int jumpSize, int width, int widthStart, int widthEnd, int mask_passes)
	{
		int jumpSize_f;
		if (expandHeight)
			jumpSize_f = width / 2 - jumpSize / 2 + 1;
		else
			jumpSize_f = width - jumpSize + 1;

		// Apply shift first (same as medoid path)
		byte[] shiftedPower = power;
		if (shiftEnabled)
		{
			shiftedPower = shiftColumns(power, shiftAmount);
		}

		int neighborhood_size = 3;
		int passes = 1;
		if (mode == 1)
		{
			neighborhood_size = 3;
			passes = 2;
		}
		else if (mode == 2)
		{
			neighborhood_size = 5;
			passes = 1;
		}
		
		int passnum = 0;
		if (smoothing == 1)
		{
			passnum = 1;
		}
		else if (smoothing == 2)
		{
			passnum = 2;
		}

		// Apply threshold before filtering (zeroes power where the velocity byte exceeds the threshold)
		byte[] dataToFilter = shiftedPower;
		if (thresholdEnabled)
		{
			// The velocity bytes are compared unsigned here, so a velocity of -1 reads as 255 and
			// exceeds any threshold below 255.
			dataToFilter = applyThreshold(shiftedPower, velocity, jumpSize, width, threshold);
		}
		
		// Bypass mode - single corner-free median pass
		if (bypassFilter)
		{
			byte[] bypassed = upsampleWidthUnsigned(
				medianFilterNoCorners(dataToFilter, jumpSize_f, 256, widthStart/2, widthEnd/2, 1, 3), 
				jumpSize_f, 256, widthStart/2, widthEnd/2);
			if (expandHeight)
			{
				bypassed = upsampleHeightUnsigned(bypassed, jumpSize_f, 512, widthStart, widthEnd);
			}
			return bypassed;
		}

		byte[] filteredpowerdata = medianFilter(dataToFilter, jumpSize_f, 256, widthStart/2, widthEnd/2, passes, neighborhood_size);
		if (passnum > 0)
		{
			// Plain averaging suits power because its values do not wrap.
			filteredpowerdata = boxAverage(filteredpowerdata, jumpSize_f, 256, widthStart/2, widthEnd/2, passnum, 3);
		}
		filteredpowerdata = applyMaskHistoryAlt(filteredpowerdata, jumpSize_f, 256, widthStart/2, widthEnd/2, mask_passes);
		filteredpowerdata = upsampleWidthUnsigned(filteredpowerdata, jumpSize_f, 256, widthStart/2, widthEnd/2);
		
		if (expandHeight)
		{
			filteredpowerdata = upsampleHeightUnsigned(filteredpowerdata, jumpSize_f, 512, widthStart, widthEnd);
			jumpSize_f = 2 * jumpSize_f - 1;
		}
		filteredpowerdata = dilate(filteredpowerdata, jumpSize_f, 512, widthStart, widthEnd);
		filteredpowerdata = blendPower(filteredpowerdata, jumpSize_f, 512, widthStart, widthEnd);
		return filteredpowerdata;
	}

}
