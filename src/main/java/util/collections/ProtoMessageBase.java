/*
 * Abstract type with no members of its own beyond what it inherits from `Hex`.
 */
package util.collections;

import androidx.datastore.preferences.protobuf.Hex;

public abstract class ProtoMessageBase extends Hex {
}
