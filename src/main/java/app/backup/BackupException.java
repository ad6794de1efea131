/*
 * An IOException that carries only a message, so backup failures reach callers through their
 * existing IOException handling.
 */
package app.backup;

import java.io.IOException;

public final class BackupException extends IOException {
	public BackupException(String message) {
		super(message);
	}
}
