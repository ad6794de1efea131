package app.backup2;

/**
 * Kinds of JSON container that the backup reader tracks on its nesting stack.
 */
public enum Section {
    DOCUMENT,
    ROOT,
    MMS,
    MESSAGES,
    MESSAGE,
    PARTS,
    PART,
    ADDRESSES,
    ADDRESS,
    SMS,
    CALLS,
    RECORD,
    RCS,
    CHATS,
    CHAT,
    FILES,
    FILE,
    OTHER,
}
