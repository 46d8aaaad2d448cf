package util.collections;

import androidx.datastore.preferences.protobuf.c0;

/**
 * Declares no members of its own.
 */
public abstract class ProtoMessageBase extends c0 {
}
