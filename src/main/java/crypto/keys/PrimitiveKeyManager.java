/*
 * Contract for a key manager that names its key and primitive classes and builds primitives from
 * serialized key data.
 */
package crypto.keys;

import java.security.GeneralSecurityException;

import keydata.SerializedKeyData;

public interface PrimitiveKeyManager {
    Class getKeyClass();

    Class getPrimitiveClass();

    Object getPrimitive(SerializedKeyData keyData) throws GeneralSecurityException;
}
