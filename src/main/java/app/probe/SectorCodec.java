/*
 * Splits one received buffer into a sector part and a table part, and keeps both for reading.
 * writeBuffer runs both filters on the same input. extractSectors keeps the 512-byte lines in the
 * first 4096 bytes that are not marked empty. extractTable keeps the 128-byte lines after them
 * that are not mostly 0xFF, and repeats the first one it keeps. readFirst returns the table result
 * and readSecond the sector result, so both hold data only after writeBuffer has run.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

/*
受信データをセクタ部とテーブル部に分割する。
*/
public class SectorCodec implements BufferSource2 {
	public byte[] sectorData;
	public byte[] tableData;

	@Override
	public byte[] readFirst() {
		return tableData;
	}

	@Override
	public byte[] readSecond() {
		return sectorData;
	}

	@Override
	public void writeBuffer(byte[] data) {
		// Null input leaves both fields null; input shorter than 4096 bytes makes the array copies
		// throw.
		sectorData = extractSectors(data);
		tableData = extractTable(data);
	}

	/*
       先頭4096バイトを512バイトのライン8本として扱い、
       8〜23バイト目がすべて0xFFのラインを除去する
       :PARAM data :元のデータ
       :RETURN :除去後のデータ
       */
	public byte[] extractSectors(byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] buf = new byte[512 * 8];
		//バッファの生成
		System.arraycopy(data, 0, buf, 0, 512 * 8);

		byte[] segBuf = new byte[512 * 8];
		int x = 0;
		for (int i = 0; i < 8; ++i) {
			int cnt = 16;
			for (int k = 8; k < 24; ++k) {
				if (buf[k + i * 512] != (byte) 0xFF) {
					//有効なライン
					break;
				}
				cnt--;
			}
			if (cnt > 0) {
				//有効なデータ
				System.arraycopy(buf, i * 512, segBuf, x * 512, 512);
				x++;
			}
		}

		byte[] eoData = new byte[512 * x];
		System.arraycopy(segBuf, 0, eoData, 0, 512 * x);
		return eoData;
	}

	/*
    4096バイト以降を128バイトのラインとして扱い、
    0xFFが120バイト以上あるラインを除去する
    :PARAM data :元のデータ
    :RETURN :除去後のデータ
    */
	public byte[] extractTable(byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] tableBuf = new byte[(data.length - 512 * 8)];
		List<byte[]> buf = new ArrayList<>();
		//バッファの生成
		System.arraycopy(data, 512 * 8, tableBuf, 0, data.length - 512 * 8);
		// Only whole 512-byte blocks are scanned, four 128-byte lines each; e.g. 5300 bytes give
		// wkSize 2 and 8 lines, and the trailing 180 bytes are ignored.
		int wkSize = (data.length - 512 * 8) / 512;
		boolean status = true;
		for (int i = 0; i < 4*wkSize; ++i) {
			int cnt = 0;
			for (int k = 0; k < 128; ++k) {
				if (tableBuf[k + i * 128] == (byte) 0xFF) {
					cnt++;
					if (cnt >= 30 * 4) {
						//無効なライン
						break;
					}
				}
			}
			// A line survives with fewer than 120 0xFF bytes; the first survivor goes in five
			// times in all, after which status stays false.
			if (cnt < 30 * 4) {
				//有効なデータ
				byte[] b = new byte[128];
				System.arraycopy(tableBuf, i * 128, b, 0, 128);
				buf.add(b);
				if (status) {
					//最初の有効ラインをさらに4回追加する
					for (int x = 0; x < 4; ++x) {
						b = new byte[128];
						System.arraycopy(tableBuf, i * 128, b, 0, 128);
						buf.add(b);
					}
				}
				status = false;
			}
		}

		//補正データの生成
		byte[] eoData = new byte[(buf.size()) * 128];
		for (int i = 0; i < buf.size(); ++i) {
			System.arraycopy(buf.get(i), 0, eoData, i * 128, 128);
		}
		return eoData;
	}
}
