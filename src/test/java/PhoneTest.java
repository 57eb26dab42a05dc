import org.junit.After;

/** A test that drives the MIDlet through a Phone, stopped after the test. */
public abstract class PhoneTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        // Null when the test failed before starting its phone.
        if (phone != null) {
            phone.stop();
        }
    }
}
