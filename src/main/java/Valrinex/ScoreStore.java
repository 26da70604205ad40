/*
 * Keeps level progress and per-level scores in the JumbuckFootballScores record store. Progress is
 * one 5-byte record tagged 1 that holds a level number. Each score record is 13 bytes tagged 2,
 * holding level, score and ballTime as big-endian ints at offsets 1, 5 and 9. open must succeed
 * first; saveProgress then rewrites progress and loads that level's score record through
 * findRecord, and saveScore writes it back. A record ID of 0 means the record has not been added
 * yet, because record IDs start at 1.
 */
package Valrinex;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.CalraRel;

class ScoreStore {

	private RecordStore store;

	private int recordId = 0;

	private byte[] recordBuffer = new byte[5];

	private int scoreRecordId;

	private byte[] scoreBuffer;

	static { CalraRel.classLoaded("Valrinex.e"); }
	public ScoreStore()
	{
		recordBuffer[0] = 1;
		writeInt(recordBuffer, 1, 0);
		scoreRecordId = 0;
		scoreBuffer = new byte[13];
		scoreBuffer[0] = 2;
		writeInt(scoreBuffer, 1, 0);
	}

	boolean open()
	{
		boolean z;
		try {
			store = CalraRel.openRecordStore("JumbuckFootballScores", true, "Valrinex.e");
		} catch (RecordStoreException ex) {

		}

		if (store == null) return false;

		try {
			recordId = 0;
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int i = re.nextRecordId();
				// The first 5-byte record whose tag byte is 1 wins. getRecord fills recordBuffer
				// while scanning, so a match leaves its bytes there.
				if (store.getRecordSize(i) == 5
						&& store.getRecord(i, recordBuffer, 0) == 5
						&& recordBuffer[0] == 1) {
					recordId = i;
					break;
				}
			}
			z = true;
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			z = false;
		}

		return z;

	}

	boolean saveProgress(int levelNum)
	{
		// Both buffers take the level before the null check, so they change even when false is
		// returned.
		writeInt(recordBuffer, 1, levelNum);
		writeInt(scoreBuffer, 1, levelNum);
		if (store == null) {
			return false;
		} else {
			try {
				if (recordId == 0) {
					recordId = store.addRecord(recordBuffer, 0,
							recordBuffer.length);
				} else {
					store.setRecord(recordId, recordBuffer, 0,
							recordBuffer.length);
				}
			} catch (RecordStoreException ex) {
				CalraRel.out.println("RecordStoreException");
				ex.printStackTrace();
				return false;
			}
			// Loads this level's score record into scoreBuffer; the result of findRecord is not
			// checked.
			findRecord(levelNum);
			return true;
		}
	}

	boolean findRecord(int levelNum)
	{
		boolean z = false;

		try {
			scoreRecordId = 0;
			RecordEnumeration ree = store.enumerateRecords(null, null, false);
			while (ree.hasNextElement()) {
				int i = ree.nextRecordId();
				if (store.getRecordSize(i) == 13
						&& store.getRecord(i, scoreBuffer, 0) == 13
						&& scoreBuffer[0] == 2
						&& readInt(scoreBuffer, 1) == levelNum) {
					scoreRecordId = i;
					z = true;
					break;
				}
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			return false;
		}

		// With no record for this level, scoreBuffer becomes a fresh record with score and
		// ballTime 0. scoreRecordId stays 0, so the next saveScore adds a new record.
		if (!z) {
			scoreBuffer[0] = 2;
			writeInt(scoreBuffer, 1, levelNum);
			writeInt(scoreBuffer, 5, 0);
			writeInt(scoreBuffer, 9, 0);
		}
		return true;

	}

	private int readInt(byte[] bytes, int i)
	{
		// Reads big-endian: bytes 00 00 01 02 at i give (1<<8)|2 = 258, and ff ff ff ff gives -1.
		return (bytes[i + 0] & 0xff) << 24 | (bytes[i + 1] & 0xff) << 16
				| (bytes[i + 2] & 0xff) << 8 | bytes[i + 3] & 0xff;
	}

	private void writeInt(byte[] bytes, int i, int j)
	{
		bytes[i + 0] = (byte) (j >> 24 & 0xff);
		bytes[i + 1] = (byte) (j >> 16 & 0xff);
		bytes[i + 2] = (byte) (j >> 8 & 0xff);
		bytes[i + 3] = (byte) (j >> 0 & 0xff);
	}

	boolean saveScore(int score, int ballTime)
	{
		boolean flag;
		writeInt(scoreBuffer, 5, score);
		writeInt(scoreBuffer, 9, ballTime);
		try {
			if (scoreRecordId == 0) {
				scoreRecordId = store.addRecord(scoreBuffer, 0,
						scoreBuffer.length);
			} else {
				store.setRecord(scoreRecordId, scoreBuffer, 0,
						scoreBuffer.length);
			}
			flag = true;
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			flag = false;
		}
		return flag;

	}

	int getScore()
	{
		return readInt(scoreBuffer, 5);
	}

	public static void staticClinitSuperClone() { CalraRel.classLoaded("Valrinex.e"); }
	public static void staticSuperCleaningRoutine() {}
}
