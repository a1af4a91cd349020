package app.model;

import app.dsc.Message2;
import app.dsc.PwData;

/**
 * A duplex series: the packet it was made from (its header and map are the packet's), the colour
 * frame shown with it and the PW data drawn beside it.
 */
public class EditableSeries extends Message2 {
	public Message2 colorPacket;
	public Message2 pwFrame;

	public EditableSeries(Message2 packet)
	{
		date = packet.date;
		type = packet.type;
		id = packet.id;
		source = packet.source;
		target = packet.target;
		data = packet.data;
	}

	public void setColorPacket(Message2 colorPacket)
	{
		this.colorPacket = colorPacket;
	}

	/**
	 * The colour frame of the series, null until one is set.
	 */
	public Message2 getFrame()
	{
		return colorPacket;
	}

	/**
	 * Keeps the PW data in a frame of its own under "pw_data", dated like the series.
	 */
	public void setPwData(PwData pwData)
	{
		pwFrame = new Message2();
		pwFrame.date = date;
		pwFrame.data.put("pw_data", pwData);
	}

	public Message2 getPwFrame()
	{
		return pwFrame;
	}
}
