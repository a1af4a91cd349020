/*
 * Splits a raw packet into frame rows and extra rows. Each row is a 525-byte block whose 512 data
 * bytes start at offset 12; block 0 is skipped except for a status byte at offset 56. Frame rows
 * go to highData and extra rows to lowData. The getters copy them out, optionally flipping the row
 * order and averaging neighbouring rows.
 */
package ultrasound;

import java.util.Date;

public class RawFrameDecoder extends FrameReader {
	
	public byte[] lowData, highData;
	public byte status;
	
	public RawFrameDecoder(int rows, int padding) {
		status = 0;
		
		// Set up buffers
		frameRows = rows;
		extraRows = padding;
		bufferLimit = (frameRows + extraRows) * 2560;
		imageSize = (frameRows + extraRows) * 512;
		
		highData = new byte[bufferLimit];
		lowData = new byte[imageSize];
	}
    public RawFrameDecoder(int rows, int padding, int mode) {
        status = 0;

        // Set up buffers
        frameRows = rows;
        extraRows = padding;
        bufferLimit = (frameRows + extraRows) * 2560;
        imageSize = (frameRows + extraRows) * 512;
        this.mode = mode;

        highData = new byte[bufferLimit];
        lowData = new byte[imageSize];
    }
	@Override
	public int feedPacket(byte[] data) {
		int result = 0;
		
		// Only packets of exactly frameRows+1 blocks, or frameRows+extraRows+1 blocks, are
		// accepted. For example, 64 rows with no padding needs 65*525 = 34125 bytes; a remainder
		// under 525 bytes is dropped by the division. Any other size returns 0 and leaves the
		// buffers untouched.
		int rows = data.length / 525;
		
		if(rows == frameRows + extraRows + 1 || rows == frameRows + 1) {
			timestamp = new Date();
			
			// A result of 2 tells the caller a complete frame is ready.
			result = 2;
			status = data[56];
			for(int r = 1; r <= frameRows; r++) {
				System.arraycopy(data, r * 525 + 12, highData, (r - 1) * 512, 512);
			}
			
			// A packet without the extra blocks leaves the previous lowData in place.
			if(extraRows > 0 && rows == frameRows + extraRows + 1) {
				for(int r = frameRows + 1; r <= frameRows + extraRows; r++) {
					System.arraycopy(data, r * 525 + 12, lowData, (r - frameRows - 1) * 512, 512);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public byte getPacketType() {
		return status;
	}
	
	@Override
	public byte[] getFrameData() {
		byte[] data = new byte[frameRows * 512];
		System.arraycopy(highData, 0, data, 0, frameRows * 512);
		if(reversed) {
			data = flipRows(data, frameRows, 512);
		}
		
		if(smoothed) {
			return averageRows(data, frameRows, 512);
		}
		
		return data;
	}
	
	@Override
	public byte[] getDataBuffer() {
		byte[] data = null;
		if(extraRows>0) {
			data = new byte[extraRows * 512];
			System.arraycopy(lowData, 0, data, 0, extraRows * 512);
			if(reversed) {
				data = flipRows(data, extraRows, 512);
			}
		}
		return data;
	}
	
	/**
	 * Each row except the last becomes the mean of itself and the next row; for example, 200 and
	 * 101 give 150. The last row stays as copied. Output rows use a 512-byte stride whatever len
	 * is.
	 */
	public byte[] averageRows(byte[] data, int rows, int len) {
		byte[] buffer = new byte[512 * rows];
		System.arraycopy(data, 0, buffer, 0, rows * len);
		for(int r = 0; r < rows - 1; r++) {
			for(int c = 0; c < len; c++) {
				buffer[r * 512 + c] = (byte) (((data[r * len + c] & 0xFF) + (data[r * len + len + c] & 0xFF)) / 2 & 0xFF);
			}
		}
		return buffer;
	}
}
