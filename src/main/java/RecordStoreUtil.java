/*
 * Saves and loads one byte array as record 1 of a named MIDP record store, swallowing any failure.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {

    public static final void saveRecord(byte[] b, String name) {
        RecordStore r = null;
        try {
            // Deleting first leaves the reopened store empty, so addRecord runs and the data
            // becomes record 1. A store that does not exist is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        try {
            r = RecordStore.openRecordStore(name, true);
            if (r.getNumRecords() > 0) {
                r.setRecord(1, b, 0, b.length);
            } else {
                r.addRecord(b, 0, b.length);
            }
            r.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    public static final byte[] loadRecord(String name) {
        RecordStore r = null;
        byte[] ret = null;
        try {
            r = RecordStore.openRecordStore(name, true);
            // This throws on an empty store, and the result is then null.
            ret = r.getRecord(1);
            r.closeRecordStore();
        } catch (Exception e) {
        	String msg = "Exception: " + e.getMessage();
             System.out.println(msg);
        }
        return ret;
    }
}
