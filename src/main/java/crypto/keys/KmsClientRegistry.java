/*
 * Finds the keystore KMS client for a key URI by checking each registered client in list order.
 */
package crypto.keys;

import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import keystore.KeystoreKmsClient;
import messages.MessageText;

public abstract class KmsClientRegistry {
    public static final CopyOnWriteArrayList<KeystoreKmsClient> clients = new CopyOnWriteArrayList<>();

    public static KeystoreKmsClient getClient(String keyUri) throws GeneralSecurityException {
        for (KeystoreKmsClient client : clients) {
            boolean supported;
            // The support check runs under the client's own lock
            synchronized (client) {
                supported = keyUri.toLowerCase(Locale.US).startsWith("android-keystore://")
                        && client.doesSupport(keyUri);
            }
            if (supported) {
                return client;
            }
        }
        throw new GeneralSecurityException(MessageText.concat("No KMS client does support: ", keyUri));
    }
}
