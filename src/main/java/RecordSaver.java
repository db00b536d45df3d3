/*
 * Stores ScoreScreen.bestRecords as one record in the record store "JiTa". save writes three ints
 * per row and stores them as the first record, updating it if one exists. load reads ints back
 * into every column of each row and returns false on any failure or an empty store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordSaver {
	public static void save() {
		byte byteBlock[] = null;
		try {
			ByteArrayOutputStream bar = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bar);
			// Only columns 0 to 2 are written, while load fills every column, so the layouts match
			// only when each row holds three values.
			for (int i = 0; i < ScoreScreen.bestRecords.length; i++) {
				dout.writeInt(ScoreScreen.bestRecords[i][0]);
				dout.writeInt(ScoreScreen.bestRecords[i][1]);
				dout.writeInt(ScoreScreen.bestRecords[i][2]);
			}
			byteBlock = bar.toByteArray();
			bar.close();
			dout.close();

		} catch (Exception e) {
		}

		try {
			RecordStore rs = RecordStore.openRecordStore("JiTa", true);
			// The first record added gets ID 1, so later saves overwrite that same record.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, byteBlock, 0, byteBlock.length);
			} else {
				rs.addRecord(byteBlock, 0, byteBlock.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			return;
		}
	}

	public static boolean load() {
		try {
			RecordStore rs = RecordStore.openRecordStore("JiTa", true);

			if (rs.getNumRecords() <= 0) {
				rs.closeRecordStore();
				return false;
			}

			// If the record is shorter than the rows need, readInt throws and load returns false,
			// with the earlier rows already overwritten.
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dais = new DataInputStream(bais);

			for (int i = 0; i < ScoreScreen.bestRecords.length; i++) {
				for (int j = 0; j < ScoreScreen.bestRecords[i].length; j++) {
					ScoreScreen.bestRecords[i][j] = dais.readInt();
				}
			}
			dais.close();
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
