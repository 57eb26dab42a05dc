/*
 * Starts Heart2 three times, keeping the record store between runs, and checks the URL handed to
 * the platform each time. The first run has no records, the second has an account saved in
 * prefs01, and the third has a password full of reserved characters. The query parameters appear
 * only once an account is stored, and each value is percent-encoded from its UTF-8 bytes.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Heart2 opens the vendor page, with the stored account if there is one. */
public class Heart2Test extends PhoneTest {
    @Test
    public void opensTheVendorPageWithTheStoredAccountIfThereIsOne() throws Exception {
        // Clearing first means the first start sees no records.
        Phone.clearKeptRecords();
        phone = Phone.startKeepingRecords("Heart2");
        assertEquals("http://dl.vendor.example/ad/fwdkd.jsp", Phone.platformRequest());
        phone.stop();

        RecordStore store = RecordStore.openRecordStore("prefs01", true);   // the records as Heart saves them
        byte[] records = "usr:hero\npwd:secret\n".getBytes("UTF-8");
        store.addRecord(records, 0, records.length);
        store.closeRecordStore();
        phone = Phone.startKeepingRecords("Heart2");
        assertEquals("http://dl.vendor.example/ad/fwdkd.jsp?u=hero&p=secret", Phone.platformRequest());
        phone.stop();

        store = RecordStore.openRecordStore("prefs01", false);              // each value percent-encoded (UTF-8)
        records = "usr:hero\npwd:a&b c=密%\n".getBytes("UTF-8");
        // Overwrites record 1, which addRecord created above, so the store still holds a single
        // record.
        store.setRecord(1, records, 0, records.length);
        store.closeRecordStore();
        phone = Phone.startKeepingRecords("Heart2");
        // Here & becomes %26, the space %20, = %3D and % %25, and 密's three UTF-8 bytes become
        // %E5%AF%86.
        assertEquals("http://dl.vendor.example/ad/fwdkd.jsp?u=hero&p=a%26b%20c%3D%E5%AF%86%25", Phone.platformRequest());
    }
}
