package keydata;

/**
 * Serialized key data, as a PrimitiveKeyManager takes it.
 */
public final class SerializedKeyData {
}
