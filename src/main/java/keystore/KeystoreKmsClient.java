package keystore;

/**
 * A KMS client for keys kept in the Android keystore, registered in KmsClientRegistry.clients.
 */
public class KeystoreKmsClient {
    /** The key URI this client is bound to, or null when it serves any keystore key. */
    private final String keyUri;

    public KeystoreKmsClient() {
        this(null);
    }

    public KeystoreKmsClient(String keyUri) {
        this.keyUri = keyUri;
    }

    /** The registry checks the android-keystore:// prefix; a bound client takes only its own key. */
    public boolean doesSupport(String uri) {
        return keyUri == null || keyUri.equals(uri);
    }
}
