/*
 * Holds per-pixel lookup taps and reusable byte buffers for a fixed height by width image, and
 * runs pixel passes over them. The sized constructor records the geometry, builds one Tap per
 * pixel and allocates the buffers. interpolate mixes a map with vertically blended samples from
 * two frames, while rotate resamples a frame along a sheared path into rotated. updateShadow draws
 * a faded band into shadow, and applyShadow merges a frame with the shaded rotated image. Each
 * pass returns a shared buffer that the next call overwrites.
 */
package app.probe;

public class ScanImage
{
  /* Interpolation taps for one output pixel: up to two source rows, each with a
     vertical blend fraction (out of 32) and a weight, plus a base weight for the
     pixel of the current map. */
  public class Tap
  {
    /**
     * sources counts the base pixel plus each valid row, so it runs from 1 to 3; interpolate never
     * reads it.
     */
    public int sources, row1, column1, fraction1;
    public int row2, column2, fraction2, weight1;
    public int baseWeight, weight2;
  }

  /**
   * One Tap per pixel, indexed row by row as y * width + x.
   */
  public Tap  taps[];
  public int  height,width;
  public float lateralSpacing;
  public float tilt;
  public float axialSpacing;
  /**
   * All buffers are row-major with height * width bytes and are allocated only by the sized
   * constructor.
   */
  public byte blended[];
  public byte rotated[];
  public byte shadow[];
  /**
   * offset and steerAngle keep the last updateShadow arguments so an unchanged call can return
   * early.
   */
  public float offset;
  public int steerAngle;
  public byte output[];

  public ScanImage()
  {
    height = 0;
    width = 0;
    lateralSpacing = 0;
    tilt = 0;
    axialSpacing = 0;
  }
/**
 * Where shadow is zero the frame pixel is copied; elsewhere the rotated pixel is scaled by
 * shade/16 and the brighter value wins. Example: shade 8, rotated 200 and frame 90 give 100, but
 * frame 120 gives 120. Reads rotated as the last rotate call left it.
 */
public byte[] applyShadow(byte[] frame)
{
	if (frame == null || shadow == null || rotated == null)
		return null;
	
	for (int i = 0; i < height * width; i++)
	{ 
		if (shadow[i] == 0)
		{
			output[i] = frame[i];
		}
		else
		{
			int shade = shadow[i]&0xff;
			int pixel = rotated[i]&0xff;
			pixel = (shade * pixel)/16;
			pixel &= 0xff;
			if (pixel > (frame[i]&0xff))
				output[i] = (byte) pixel;
			else
				output[i] = (byte)(frame[i]&0xff);
		}
	}
	
return output;
}

  /**
   * Each pixel averages pdmap, weighted by baseWeight, with up to two blended samples weighted by
   * weight1 and weight2. buildTaps sets baseWeight to 16, so the divisor is never zero.
   */
  public byte[] interpolate(byte[] frame1, byte[] pdmap, byte[] frame2)
  {
    int index = 0;
    int blend, gain, weight;

    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++, index++)
      {
        Tap t = taps[index];

        gain = (pdmap[index]&0xff) * t.baseWeight;
        weight = t.baseWeight;

        // a negative row means the tap has no source in that frame
        if (t.row1 >= 0)
        {
          // fraction1/32 of the upper pixel plus the rest of the row below; fraction1 24 with
          // pixels 100 and 200 gives (2400 + 1600) / 32 = 125.
          blend = frame1[t.row1 * width + t.column1]&0xff;
          blend *= t.fraction1;
          blend += (frame1[t.row1 * width + t.column1 + width]&0xff) * (32 - t.fraction1);
          blend /= 32;

          if (blend > 255)
          	blend = 255;
          blend *= t.weight1;
          gain += blend;
          weight += t.weight1;
        }

        if (t.row2 >= 0)
        {
          blend = (frame2[t.row2 * width + t.column2 + 0]&0xff);
          blend *= t.fraction2;
          blend += (frame2[t.row2 * width + t.column2 + width]&0xff) * (32 - t.fraction2);
          blend /= 32;

          if (blend > 255)
          	blend = 255;
          blend *= t.weight2;
          gain += blend;
          weight += t.weight2;
        }

        gain /= weight;

        if (gain > 255)
        	gain = 255;
        blended[index] = (byte) (gain & 0xff);
      }

    return blended;
  }

  /**
   * Converts offset from degrees to radians, then walks each output row from column 0, stepping
   * 1/cos columns and axialSpacing*tan/lateralSpacing rows per pixel. With 45 and equal spacings
   * that is about 1.414 columns and 1 row per step. Samples take the nearest pixel by adding 0.5
   * and truncating, and points outside the frame give 0.
   */
  public byte[] rotate(byte[] frame, int offset)
  {
    int index = 0;
    
    // This local tilt hides the field, which stays unchanged.
    float tilt = offset / 180.0f * (float) Math.PI;
    float cosh = 1.0f / (float) Math.cos(tilt);
    float sinh = axialSpacing * (float) Math.tan(tilt) / lateralSpacing;

    float _x;
    float _y;
    int xx, yy;
    
    for (yy = 0; yy < height; yy++)
    {
      _y = yy;
      _x = 0;
      for (xx = 0; xx < width; xx++, index++)
      {
        if (((int)(.5f + _x) >= 0) && ((int)(.5f + _x) < width) &&
            ((int)(.5f + _y) >= 0) && ((int)(.5f + _y) < height))
             rotated[index] = frame[((int)(.5f + _y)) * width + (int)(.5f + _x)];
        else rotated[index] = 0;
        
        _x = _x + cosh;
        _y = _y + sinh;
      }
    }

    return rotated;
  }
  
  /**
   * For pixel (x, y) the row shift is s = tan(tilt) * axialSpacing * x / lateralSpacing, and row1
   * = y + s and row2 = y - s are each truncated. Both rows use column round(x / cos(tilt)).
   * Example: tan 0.25, equal spacings and x = y = 10 give s 2.5, row1 12, row2 7 and frac 16.
   */
  public void buildTaps()
  {
    int index = 0;
    for (int image1_y = 0; image1_y < height; image1_y++)
    {
      for (int image1_x = 0; image1_x < width; image1_x++, index++)
      {
      	int i1,j1,w1,w2,id,count,frac;
        float linear_offset = axialSpacing * image1_x;
        float linear_tilt = (float) Math.tan(tilt) * linear_offset / lateralSpacing;
        // frac runs from 1 to 32, and a whole-number shift gives 32, so the upper row is used
        // alone. Floor keeps negative shifts right: -0.25 gives 8.
        frac = 32 - (int)((linear_tilt - (float) Math.floor(linear_tilt)) * 32.0f);
        float curveSpacing = linear_offset / (float) Math.cos(tilt);
        id = (int) (.5f + curveSpacing / axialSpacing);
        i1 = (int) (image1_y + linear_tilt);
        j1 = (int) (image1_y - linear_tilt);

        if (id < width && id >= 0)
        {
          if (i1 >= 0 && i1 < height - 1)
          {
            count = 3;
            // Weight is the distance to the nearer edge, capped at 16; with height 100, row 5 gets
            // 5, row 90 gets 9 and row 50 gets 16. A row is valid only below height - 1 because
            // interpolate also reads the next row.
            if (i1 < 16) w1 = i1;
            else if (i1 >= height - 16) w1 = height - 1 - i1;
            else w1 = 16;
          }
          else 
          	{count = 2; i1 = -1; w1 = 0;}
          if (j1 >= 0 && j1 < height - 1)
          {
            if (j1 < 16) w2 = j1;
            else if (j1 >= height - 16) w2 = height - 1 - j1;
            else  w2 = 16;
          }
          else  {count--; j1 = -1; w2 = 0;}
        }
        else
           {count = 1; i1 = j1 = -1; w1 = w2 = 0;}
        
       
        taps[index] = new Tap();
        taps[index].row1 = i1;
        taps[index].column1 = id;
        taps[index].fraction1 = frac;
        taps[index].row2 = j1;
        taps[index].column2 = id;
        // Mirrors fraction1 so the second frame blends the other way.
        taps[index].fraction2 = 32 - frac;
        taps[index].sources = count;
        taps[index].baseWeight = 16;
        taps[index].weight1 = w1;
        taps[index].weight2 = w2;
      }
    }
  }

/**
 * Otherwise clears shadow and, only for zone from -85 to -50, draws a band across every row; other
 * zones leave shadow all zero, so applyShadow copies the frame.
 */
public void updateShadow(float xpos, int zone)
{
	if ((offset == xpos) && (steerAngle == zone))
		return;
	
	offset = xpos;
	steerAngle = zone;
	
	for (int i = 0; i < width * height; i++)
		shadow[i] = 0;

	if ((zone < -85) || (zone > -50))
		return;
	
	// Columns per row; zone -60 with equal spacings gives tan 30 degrees, about 0.577.
	float step = (float) Math.tan(((zone+90)/180.0f)*(float) Math.PI) * lateralSpacing / axialSpacing;
	
     float dx = 0 - xpos; 
     dx -= (height/2.0f)*lateralSpacing;
     dx /= lateralSpacing;
     float dy = dx * step;
     
	for (int i = 0; i < height; i++, dy += step)
	{
		int idx = (int) (dy + 0.5);
		int value = 16;
		
		if ((idx >= 0) && (idx < width))
			shadow[i * width + idx] = 16;
		
		// Fills 50 columns on each side of the centre with 16, clamped to the image.
		int a1 = idx - 50;
		if (a1 <= 0) 
			a1 = 0;
		idx += 50;
		if (idx >= width)
			idx = width-1;
		
		for (int j = a1; j <= idx; j++)
		{
			shadow[i * width + j] = (byte)value;
		}
		
		// fade out on both sides of the band
		for (int j = a1; (j >= 0) && (value > 0); j--, value--)
		{
			// Column a1 - k gets 16 - k, so with a1 at 20, column 19 gets 15 and column 5 gets 1.
			if (j < width)
				shadow[i * width + j] = (byte)(value&0xff);
		}
		// The right fade restarts at 16 from the band's right edge.
		value = 16;
		for (int j = idx; j < width && (value > 0); j++, value--)
		{
			if (j >= 0)
				shadow[i * width + j] = (byte)(value&0xff);
		}
	}
}

  /**
   * buildTaps reads the spacings and the tilt (in radians) and writes into taps, so both must be
   * set first.
   */
  public ScanImage(int _height, int _width, float lspace, float tilt, float aspace)
  {
    height = _height;
    width = _width;
    lateralSpacing = lspace;
    this.tilt = tilt;
    axialSpacing = aspace;
    blended = new byte[height * width];
    taps = new Tap[height * width];

    buildTaps();
    
    rotated = new byte[height*width];
    shadow = new byte[height*width];
    output = new byte[height*width];
  }
}
