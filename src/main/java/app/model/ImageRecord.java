/*
 * Holds a capture time and raw image bytes; both start null.
 */
package app.model;

import java.util.Date;

public class ImageRecord
{
	public Date capturedAt;
	public byte[] imageData;


	public ImageRecord()
	{
	}
}
