/*
 * Groups a Message2 header, a MarkLayer body and a byte payload; body starts as a new MarkLayer
 * unless the two-argument constructor supplies one, and payload starts null.
 */
package app.model;

import app.dsc.Message2;
import app.measure.MarkLayer;

public class ReportBundle
{
	public Message2 header;
	public MarkLayer body = new MarkLayer();
	public byte[] payload;


	public ReportBundle()
	{
	}


	public ReportBundle(Message2 header, MarkLayer markLayer)
	{
		this.header = header;
		this.body = markLayer;
	}


	public ReportBundle(Message2 header)
	{
		this.header = header;
	}
}
