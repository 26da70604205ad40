/*
 * Stores the game's save data as one fixed-size byte record, record 1 of a record store opened
 * through CalraRel. initRecorder creates the store and that record with zeroed bytes, except for
 * the player level. getRecord reads one byte from the record, and saveRecord rewrites one byte of
 * it. saveRecord opens the store without creating it, so initRecorder must run before any save.
 * staticSuperCleaningRoutine clears the two static settings, and staticClinitSuperClone sets them
 * again to the same values the static initializer sets.
 */
package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.CalraRel;

public class Recorder
{
 private static String recordStoreName;
 private static int recordSize;

 static
 {
  CalraRel.classLoaded("game.Recorder");
  recordStoreName = "Raziel";
  recordSize = 15;
 }

  public static byte getRecord (int position)
  {
   byte returnbyte = 0;
   byte [] auxbyte=new byte[recordSize];
   RecordStore aux;

   try {
        aux=CalraRel.openRecordStore(recordStoreName, false, "game.Recorder");
        // An empty or freshly created store falls through and returns 0 instead of failing on a
        // missing record 1.
        if (aux.getNumRecords()>0)
            {
	     aux.getRecord(1,auxbyte,0);
	     // position must lie in 0..recordSize-1; an index outside that range throws, the generic
	     // catch absorbs it, and the method returns 0.
	     returnbyte = auxbyte[position];
            }
        aux.closeRecordStore();
   }
   catch (Exception e)
   {
    e.printStackTrace();
   }
   System.gc();
   return returnbyte;
  }

 public static void initRecorder ()
 {
  byte [] auxbyte=new byte[recordSize];
  RecordStore aux;

  try
  {
	aux=CalraRel.openRecordStore(recordStoreName, true, "game.Recorder");
	// Only an empty store is seeded, so existing save data is never overwritten when the game
	// starts again.
	if (aux.getNumRecords()==0)
	 {
	  for (int i=0;i<recordSize;i++)
			{
			 auxbyte[i]=0;
			}

		//Nivel del player
		auxbyte[GameScreen.RECORD_LEVEL]=2;

	  // Record IDs in a record store start at 1, so this first add becomes the record 1 that
	  // getRecord and saveRecord address.
	  aux.addRecord(auxbyte,0,recordSize);

	 }
        aux.closeRecordStore();
   }
  	catch (RecordStoreException e)
   {
    e.printStackTrace();
   }
 }

  public static void saveRecord (int position, byte value)
  {
   byte [] auxbyte=new byte[recordSize];
   RecordStore aux;

   try
   {
    aux=CalraRel.openRecordStore(recordStoreName, false, "game.Recorder");

    // The whole record is read and written back, so the other bytes keep their values and only the
    // byte at position changes.
    aux.getRecord(1,auxbyte,0);
    auxbyte[position]=value;
    aux.setRecord(1,auxbyte,0,recordSize);
    aux.closeRecordStore();
   }
   catch (Exception e)
   {
    e.printStackTrace();
   }
   System.gc();
  }

public static void staticSuperCleaningRoutine()
{

 recordStoreName=null;
 recordSize = 0;

}

public static void staticClinitSuperClone()
{

CalraRel.classLoaded("game.Recorder");


 recordStoreName = "Raziel";
 recordSize = 15;

}


}
