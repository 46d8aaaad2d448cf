package keystore;

/**
 * A KMS client for keys kept in the Android keystore, registered in KmsClientRegistry.clients.
 */
public class KeystoreKmsClient {
}
