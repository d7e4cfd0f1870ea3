/*
 * Keeps one named record store that holds an 8-byte header record and four 3200-byte save slots,
 * and moves data between it and the shared recordData buffer. openExisting, createNew or reopen
 * must set the store before readRecord or writeRecord is used. Callers fill recordData before
 * writeRecord and read it after readRecord. Slot n uses record id n + 1, so slot 0 is the header
 * record.
 */
import javax.microedition.rms.RecordStore;

public class SaveStore
{
	private RecordStore store;
	private String name;
	/**
	 * Shared buffer for every read and write; its size matches one save slot.
	 */
	byte[] recordData = new byte[3200];
	
	public SaveStore(String storeName)
	{	
		name = storeName;
	}
	
	private RecordStore getStore()
	{
		return store;
	}		
	
	private String getName()
	{
		return name;
	}
	
	public boolean openExisting() throws Exception
	{
		try
		{
			store = RecordStore.openRecordStore(name, false);
		}
		catch (Exception e)
		{
			store = null;
		}
		
		if (store == null) return false;
		return true;
	}
	
	public boolean createNew() throws Exception
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);
		}
		catch (Exception e){store = null;}
		
		if (store == null) return false;
		
		// The header starts with byte 1 followed by four -1 bytes. The four slot records written
		// after it are copies of this same buffer and are zero beyond byte 4.
		recordData[0] = 1;
		recordData[1] = -1;
		recordData[2] = -1;
		recordData[3] = -1;
		recordData[4] = -1;
		
		// In a new store these five adds get record ids 1 to 5, which the slot + 1 mapping relies
		// on.
		store.addRecord(recordData, 0, 8);
		store.addRecord(recordData, 0, 3200);
		store.addRecord(recordData, 0, 3200);
		store.addRecord(recordData, 0, 3200);
		store.addRecord(recordData, 0, 3200);
		
		return true;
	}
	
	public boolean reopen() throws Exception
	{
		try
		{
			store = RecordStore.openRecordStore(name, false);
		}
		catch (Exception e){store = null;}
		
		if (store == null) return false;
		return true;
	}
	
	public void close() throws Exception
	{
		if(store != null)
		{
			try{store.closeRecordStore();}
			catch(Exception e){}
		}
	}
	
	protected boolean readRecord(int saveSlot) throws Exception
	{
		int len = 0;
		try
		{
			// getRecord returns the number of bytes copied. If it throws, len stays 0 and the
			// method returns false.
			len = getStore().getRecord(saveSlot + 1, recordData, 0);
		}
		catch (Exception e){}
		if (len == 0) return false;
		return true;
	}
	
	
	public boolean writeRecord(int saveSlot) throws Exception
	{
		boolean success = false;
		try
		{
			// Slot 0 writes only the first 8 bytes, matching the header record's size.
			if (saveSlot == 0) getStore().setRecord(1, recordData, 0, 8);
			else getStore().setRecord(saveSlot + 1, recordData, 0, 3200);
			success = true;
		}
		catch (Exception e)
		{
		}
		return success;
	}
}
