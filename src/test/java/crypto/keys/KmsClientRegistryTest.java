/*
 * Tests the static client list in KmsClientRegistry. getClient must return the first client that
 * supports a URI, must match the keystore prefix regardless of case, must skip clients bound to
 * other keys, and must throw GeneralSecurityException naming the URI when no client fits.
 */
package crypto.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import keystore.KeystoreKmsClient;

import org.junit.After;
import org.junit.Test;

public class KmsClientRegistryTest {
    @After
    public void tearDown() {
        // The list is static, so clearing it keeps one test's clients out of the next test.
        KmsClientRegistry.clients.clear();
    }

    @Test
    public void keystoreUriGetsTheFirstClientThatSupportsIt() throws Exception {
        KeystoreKmsClient first = new KeystoreKmsClient();
        KmsClientRegistry.clients.add(first);
        KmsClientRegistry.clients.add(new KeystoreKmsClient());

        // The mixed-case prefix still matches, and of two unbound clients the first one registered
        // wins.
        assertSame(first, KmsClientRegistry.getClient("Android-Keystore://key1"));

        KmsClientRegistry.clients.clear();
        KeystoreKmsClient second = new KeystoreKmsClient("android-keystore://key2");
        KmsClientRegistry.clients.add(new KeystoreKmsClient("android-keystore://key1"));
        KmsClientRegistry.clients.add(second);
        assertSame("a client bound to another key is skipped", second,
                KmsClientRegistry.getClient("android-keystore://key2"));
    }

    @Test
    public void otherUriOrNoClientThrows() {
        GeneralSecurityException none = assertThrows(GeneralSecurityException.class,
                () -> KmsClientRegistry.getClient("android-keystore://key1"));
        // An empty registry throws with this message.
        assertEquals("No KMS client does support: android-keystore://key1", none.getMessage());

        KmsClientRegistry.clients.add(new KeystoreKmsClient());
        GeneralSecurityException other = assertThrows(GeneralSecurityException.class,
                () -> KmsClientRegistry.getClient("aws-kms://key1"));
        // An unbound keystore client accepts any URI on its own, so this refusal comes from the
        // registry's prefix check.
        assertEquals("No KMS client does support: aws-kms://key1", other.getMessage());
    }
}
